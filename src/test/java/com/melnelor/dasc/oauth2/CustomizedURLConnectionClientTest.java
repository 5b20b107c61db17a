/*
 * Runs CustomizedURLConnectionClient through OauthUtils against an HttpServer on a free local
 * port. The server records the raw query, headers and body of the last request and answers 200
 * with the JSON body held in answer. The configuration renames client_id, code and access_token on
 * the way out and token/exp back to access_token/expires_in on the way in. It also adds an
 * X-Tenant header and installs a RecordingCustomizer, so the tests can check both directions of
 * the mapping and both customizer hooks.
 */
package com.melnelor.dasc.oauth2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;
import org.apache.oltu.oauth2.common.exception.OAuthProblemException;
import org.apache.oltu.oauth2.common.token.OAuthToken;
import org.apache.oltu.oauth2.common.utils.OAuthUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * CustomizedURLConnectionClient against a server in this test that keeps what it was sent and
 * answers with the body the test gives it.
 */
public class CustomizedURLConnectionClientTest {

    private HttpServer server;
    /**
     * Each test sets this before its call, because the handler reads it for every request; a null
     * answer would make the handler throw.
     */
    private String answer;
    private String query;
    private String body;
    private Headers headers;
    private final RecordingCustomizer customizer = new RecordingCustomizer();
    private OauthConfig config;

    @Before
    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            query = exchange.getRequestURI().getRawQuery();
            headers = exchange.getRequestHeaders();
            body = OAuthUtils.saveStreamAsString(exchange.getRequestBody());
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        config = OauthTestContext.oauthConfig(customizer, "enable", true, "clientId", "app", "clientSecret", "s3",
                "clientCallServerUrlPrefix", "http://127.0.0.1:" + server.getAddress().getPort(),
                "accessTokenUrl", "oauth/token", "userInfoUrl", "user/info", "refreshTokenUrl", "oauth/refresh",
                "logoutUrl", "oauth/logout", "clientUri", "callback", "accessTokenRequestParameterType", "BODY",
                "userInfoRequestParameterType", "QUERY",
                "requestParameterNamesMapping", "client_id:appId,code:authCode,access_token:accessToken",
                "responseParameterNamesMapping", "access_token:token,expires_in:exp",
                "additionalHeaders", "X-Tenant:t1", "clientCustomizerBeanName", "clientCustomizer");
    }

    @After
    public void stop() {
        server.stop(0);
    }

    @Test
    public void tokenRequestGoesOutMappedAndItsResponseIsReadThroughTheMapping() {
        // The server answers with its own names token and exp, and the response mapping turns them
        // back into access_token=abc and expires_in=1800 for Oltu to read.
        answer = "{\"token\":\"abc\",\"exp\":1800,\"refresh_token\":\"r1\"}";
        OAuthToken token = OauthUtils.retrieveTokenFromServer("c1", config.getAccessTokenUrl(), "/callback", config, "p1");

        // client_id and code go out as appId and authCode. client_secret has no mapping, so it
        // keeps its name.
        assertTrue(body, body.contains("appId=app") && body.contains("authCode=c1") && body.contains("client_secret=s3"));
        assertEquals("t1", headers.getFirst("X-Tenant"));
        // X-Custom is added by RecordingCustomizer.beforeSendRequest from the customParams "p1".
        assertEquals("p1", headers.getFirst("X-Custom"));
        assertEquals("abc", token.getAccessToken());
        assertEquals(Long.valueOf(1800), token.getExpiresIn());
        assertEquals("r1", token.getRefreshToken());
    }

    @Test
    public void resourceQueryIsMappedAndTheCustomizerSeesTheResponse() {
        answer = "{\"username\":\"alice\"}";
        String userinfo = OauthUtils.retrieveUserinfoFromServer("t-9", config.getUserInfoUrl(), config, "p2");

        // User info is sent in the query (QUERY type), and access_token is renamed to accessToken;
        // the query holds nothing else.
        assertEquals("accessToken=t-9", query);
        // Bearer responses are not renamed, so the user info comes back exactly as the server sent
        // it.
        assertEquals(answer, userinfo);
        assertEquals("p2", customizer.receivedCustomParams);
    }

    @Test
    public void nonJsonTokenBodyIsAnUnsupportedResponseType() {
        // HTML is not JSON, so the response mapping leaves it unchanged and the token response
        // rejects it. OauthUtils wraps the OAuthProblemException, which is checked through
        // getCause.
        answer = "<html>sign in</html>";
        OauthAuthenticationException e = assertThrows(OauthAuthenticationException.class,
                () -> OauthUtils.retrieveTokenFromServer("c1", config.getAccessTokenUrl(), "/callback", config, null));
        assertEquals("unsupported_response_type", ((OAuthProblemException) e.getCause()).getError());
    }
}
