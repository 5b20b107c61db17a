/*
 * Runs each OauthUtils server call against an OauthServerStub started before each test, with no
 * customizer and no parameter mappings, so the standard names reach the stub. Sign-in goes through
 * authorize and then retrieveTokenFromServer. The tests check that a code works only once in both
 * BODY and QUERY modes, that user info belongs to the signed-in user, that refresh and logout each
 * end the old access token, and how refresh and logout behave with the server stopped.
 */
package com.melnelor.dasc.oauth2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import com.melnelor.dasc.oauth2.stub.OauthServerStub;
import org.apache.oltu.oauth2.common.exception.OAuthRuntimeException;
import org.apache.oltu.oauth2.common.token.OAuthToken;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Each of OauthUtils' server jobs against the authorization server stand-in.
 */
public class OauthUtilsServerTest {

    /**
     * The body the stub sends with 401 for an unknown token; user info returns it as a string
     * instead of throwing.
     */
    private static final String EXPIRED = "{\"error\":\"invalid_token\"}";

    /**
     * JUnit 4 creates a new test class instance for each test method, so each test gets its own
     * stub and token maps.
     */
    private final OauthServerStub server = new OauthServerStub("app", "s3");

    @Before
    public void start() throws IOException {
        server.start();
    }

    @After
    public void stop() {
        server.stop();
    }

    private OauthConfig wire(String accessTokenRequestParameterType) {
        return OauthTestContext.oauthConfig(null, "enable", true, "clientId", "app", "clientSecret", "s3",
                "clientCallServerUrlPrefix", server.getBaseUrl(), "accessTokenUrl", "oauth/token",
                "userInfoUrl", "user/info", "refreshTokenUrl", "oauth/refresh", "logoutUrl", "oauth/logout",
                "clientUri", "callback", "accessTokenRequestParameterType", accessTokenRequestParameterType);
    }

    private OAuthToken signIn(OauthConfig config, String username) {
        String code = server.authorize(username, config.getClientUri());
        return OauthUtils.retrieveTokenFromServer(code, config.getAccessTokenUrl(), config.getClientUri(), config, null);
    }

    private String userinfo(OauthConfig config, String accessToken) {
        return OauthUtils.retrieveUserinfoFromServer(accessToken, config.getUserInfoUrl(), config, null);
    }

    @Test
    public void codeIsTurnedIntoATokenOnce() {
        for (String type : new String[]{"BODY", "QUERY"}) {
            OauthConfig config = wire(type);
            String code = server.authorize("alice", config.getClientUri());
            OAuthToken token = OauthUtils.retrieveTokenFromServer(code, config.getAccessTokenUrl(), config.getClientUri(), config, null);

            // 36 is the length of the stub's UUID tokens, and 1800 is its fixed expires_in.
            assertEquals(36, token.getAccessToken().length());
            assertEquals(Long.valueOf(1800), token.getExpiresIn());
            // The stub removed the code on first use, so reusing it gets 400 invalid_grant, which
            // comes out as OauthAuthenticationException.
            assertThrows(OauthAuthenticationException.class,
                    () -> OauthUtils.retrieveTokenFromServer(code, config.getAccessTokenUrl(), config.getClientUri(), config, null));
        }
    }

    @Test
    public void userinfoIsThatUsersJson() {
        OauthConfig config = wire("BODY");
        assertEquals("{\"username\":\"bob\"}", userinfo(config, signIn(config, "bob").getAccessToken()));
    }

    @Test
    public void refreshGivesANewTokenAndEndsTheOldOne() {
        OauthConfig config = wire("BODY");
        OAuthToken token = signIn(config, "alice");
        String refreshed = OauthUtils.refreshTokenFromServer(token.getRefreshToken(), config.getRefreshTokenUrl(), config, null);

        // The new body must hold an access_token that differs from the old one.
        assertTrue(refreshed, refreshed.contains("\"access_token\"") && !refreshed.contains(token.getAccessToken()));
        // Refresh removed the old access token in the stub.
        assertEquals(EXPIRED, userinfo(config, token.getAccessToken()));
    }

    @Test
    public void logoutEndsTheToken() {
        OauthConfig config = wire("BODY");
        OAuthToken token = signIn(config, "alice");
        OauthUtils.logoutFromServer(token.getAccessToken(), config.getLogoutUrl(), config, null);

        assertEquals(EXPIRED, userinfo(config, token.getAccessToken()));
        // A new sign-in by the same user still works, because logout ends that one token, not the
        // user.
        assertNotEquals(EXPIRED, userinfo(config, signIn(config, "alice").getAccessToken()));
    }

    @Test
    public void serverDownFailsRefreshButNotLogout() {
        OauthConfig config = wire("BODY");
        server.stop();

        // With the server unreachable, logout returns without throwing, while refresh throws
        // OAuthRuntimeException.
        OauthUtils.logoutFromServer("t", config.getLogoutUrl(), config, null);
        assertThrows(OAuthRuntimeException.class,
                () -> OauthUtils.refreshTokenFromServer("r", config.getRefreshTokenUrl(), config, null));
    }
}
