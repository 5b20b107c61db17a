/*
 * Checks OauthConfig as Spring wires it. Wiring joins each endpoint to the absolute prefix with a
 * single slash, gives clientUri a leading slash, parses the mapping and header strings, turns
 * expiry seconds into milliseconds and looks the customizer up by bean name. It also rejects a
 * relative prefix or an absolute endpoint, and the setters fall back to defaults on values they
 * don't know.
 */
package com.melnelor.dasc.oauth2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;

public class OauthConfigTest {

    private final RecordingCustomizer customizer = new RecordingCustomizer();

    private OauthConfig wire() {
        return OauthTestContext.oauthConfig(customizer, "enable", true,
                "clientCallServerUrlPrefix", "http://127.0.0.1:8080/sso", "accessTokenUrl", "oauth/token",
                "userInfoUrl", "/user/info", "refreshTokenUrl", "oauth/refresh", "logoutUrl", "oauth/logout",
                "clientUri", "callback", "accessTokenExpireSeconds", 60L,
                "requestParameterNamesMapping", "client_id:appId, code:authCode",
                "responseParameterNamesMapping", "access_token:token,expires_in:exp",
                "additionalHeaders", "X-Tenant:t1", "clientCustomizerBeanName", "clientCustomizer");
    }

    @Test
    public void springWiringNormalizesUrlsAndParsesSettings() {
        OauthConfig config = wire();

        assertEquals("http://127.0.0.1:8080/sso/oauth/token", config.getAccessTokenUrl());
        // The endpoint's own leading slash is not doubled when it is joined to the prefix.
        assertEquals("http://127.0.0.1:8080/sso/user/info", config.getUserInfoUrl());
        assertEquals("http://127.0.0.1:8080/sso/oauth/logout", config.getLogoutUrl());
        assertEquals("/callback", config.getClientUri());
        assertEquals("appId", config.convertRequestParameterName("client_id"));
        // A name with no mapping is returned unchanged.
        assertEquals("grant_type", config.convertRequestParameterName("grant_type"));
        assertEquals("token", config.convertReceivedParameterName("access_token"));
        assertEquals("t1", config.getAdditionalHeadersMap().get("X-Tenant"));
        // 60 seconds from accessTokenExpireSeconds becomes 60 * 1000 = 60000 ms.
        assertEquals(Long.valueOf(60000L), config.getAccessTokenExpireMillis());
        assertEquals(Long.valueOf(1500000L), config.getAccessTokenRefreshMillis());
        assertSame(customizer, config.getClientCustomizer());
    }

    @Test
    public void relativePrefixAndAbsoluteEndpointAreRejected() {
        // There are two bad cases: a prefix with no scheme, and an endpoint that is absolute on
        // its own.
        for (String[] urls : new String[][]{{"sso", "oauth/token"}, {"http://127.0.0.1/sso", "http://127.0.0.1/oauth/token"}}) {
            OauthConfig config = new OauthConfig();
            config.setEnable(true);
            config.setClientCallServerUrlPrefix(urls[0]);
            config.setAccessTokenUrl(urls[1]);
            assertThrows(IllegalArgumentException.class, config::afterPropertiesSet);
        }
    }

    @Test
    public void settersFallBackOnUnknownValues() {
        OauthConfig config = new OauthConfig();
        // "PUT" falls back to POST, lower-case "query" is stored as QUERY, "cookie" falls back to
        // HEADER and "bogus" falls back to "code".
        config.setAccessTokenRequestMethod("PUT");
        config.setUserInfoRequestParameterType("query");
        config.setLogoutRequestParameterType("cookie");
        config.setResponseType("bogus");

        assertEquals("POST", config.getAccessTokenRequestMethod());
        assertEquals("QUERY", config.getUserInfoRequestParameterType());
        assertEquals("HEADER", config.getLogoutRequestParameterType());
        assertEquals("code", config.getResponseType());
    }

    @Test
    public void killTokenIsReadUnderItsMappedName() {
        OauthConfig config = wire();
        MockHttpServletRequest request = new MockHttpServletRequest();
        // With no parameter the result is null. The mapping access_token:token means the kill
        // token is read from the parameter named token.
        assertNull(customizer.getKillToken(request, config));
        request.addParameter("token", "t-1");
        assertEquals("t-1", customizer.getKillToken(request, config));
    }

    @Test
    public void generateIdGivesANewUuidEachCall() {
        String id = OauthUtils.generateId();
        // 36 is the length of a canonical UUID: 32 hex digits and 4 hyphens.
        assertEquals(36, id.length());
        assertNotEquals(id, OauthUtils.generateId());
    }
}
