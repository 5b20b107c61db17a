/*
 * Runs the library's calls in order against OauthServerStub on a local port and prints each
 * result. A code from authorize is swapped for a token, the token reads the user info, and the
 * refresh token gets a new token. That new token is then logged out, and the user info is
 * requested again with the ended token. The anonymous customizer only prints what passes through
 * its two request hooks and returns everything unchanged. The server is stopped in finally, so its
 * port is released even when a call throws.
 */
package com.melnelor.dasc.oauth2;

import com.melnelor.dasc.oauth2.stub.OauthServerStub;
import org.apache.oltu.oauth2.client.request.OAuthClientRequest;
import org.apache.oltu.oauth2.common.token.OAuthToken;
import org.codehaus.jettison.json.JSONObject;
import org.springframework.mock.web.MockHttpServletRequest;

/**
 * OauthClientExample
 * 示例：对认证服务器替身依次调用本库的各项功能，并打印每次调用及其结果。
 * Usage: mvn -q test-compile exec:java -Dexec.args=alice
 */
public class OauthClientExample {

    public static void main(String[] args) throws Exception {
        // The first program argument is the username, and alice is used without one.
        String username = args.length > 0 ? args[0] : "alice";
        OauthServerStub server = new OauthServerStub("example-app", "example-secret");
        server.start();
        OauthClientCustomizer customizer = new OauthClientCustomizer() {
            @Override
            public OAuthClientRequest beforeSendRequest(OAuthClientRequest request, Object customParams) {
                System.out.println("  beforeSendRequest: " + request.getLocationUri() + " body=" + request.getBody() + " customParams=" + customParams);
                return request;
            }

            @Override
            public BearerOauthClientResponse afterReceiveResponse(OAuthClientRequest request, BearerOauthClientResponse response, Object customParams) {
                System.out.println("  afterReceiveResponse: " + response.getResponseCode() + " customParams=" + customParams);
                return response;
            }

            @Override
            public String processAuthcode(String code) {
                return code;
            }

            @Override
            public String processUserinfo(Object userinfoJson) {
                return String.valueOf(userinfoJson);
            }
        };
        OauthConfig config = OauthTestContext.oauthConfig(customizer, "enable", true,
                "clientId", "example-app", "clientSecret", "example-secret",
                "clientCallServerUrlPrefix", server.getBaseUrl(), "accessTokenUrl", "oauth/token",
                "userInfoUrl", "user/info", "refreshTokenUrl", "oauth/refresh", "logoutUrl", "oauth/logout",
                "clientUri", "callback", "accessTokenRequestParameterType", "BODY",
                "additionalHeaders", "X-Tenant:example", "clientCustomizerBeanName", "clientCustomizer");
        try {
            // The stub stores the code with the redirect URI "/callback" (clientUri gains a
            // leading slash in OauthConfig). The token call must send the same URI, or the stub
            // answers invalid_grant.
            String code = server.authorize(username, config.getClientUri());
            System.out.println("authorize(" + username + ") -> code " + code);
            // The last argument, such as "token-call", is the customParams that the printing
            // customizer shows in both hooks.
            OAuthToken token = OauthUtils.retrieveTokenFromServer(code, config.getAccessTokenUrl(), config.getClientUri(), config, "token-call");
            System.out.println("retrieveTokenFromServer -> access " + token.getAccessToken() + ", expires in " + token.getExpiresIn() + ", refresh " + token.getRefreshToken());
            System.out.println("retrieveUserinfoFromServer -> " + OauthUtils.retrieveUserinfoFromServer(token.getAccessToken(), config.getUserInfoUrl(), config, "userinfo-call"));
            // The stub ends the first access token when it refreshes, so from here on only the
            // token read from refreshed is used.
            String refreshed = OauthUtils.refreshTokenFromServer(token.getRefreshToken(), config.getRefreshTokenUrl(), config, "refresh-call");
            System.out.println("refreshTokenFromServer -> " + refreshed);
            // refreshTokenFromServer returns the raw JSON text, so the new access token is read
            // out of it here.
            String accessToken = new JSONObject(refreshed).getString("access_token");
            OauthUtils.logoutFromServer(accessToken, config.getLogoutUrl(), config, "logout-call");
            System.out.println("logoutFromServer(" + accessToken + ") -> done");
            // The stub answers 401 with an invalid_token error body, and the call prints that body
            // instead of throwing.
            System.out.println("retrieveUserinfoFromServer with the ended token -> " + OauthUtils.retrieveUserinfoFromServer(accessToken, config.getUserInfoUrl(), config, "userinfo-call"));
            MockHttpServletRequest logoutRequest = new MockHttpServletRequest();
            // This configuration sets no responseParameterNamesMapping, so the parameter keeps the
            // name access_token; OauthConfigTest reads it as token under its mapping.
            logoutRequest.addParameter("access_token", accessToken);
            System.out.println("getKillToken -> " + customizer.getKillToken(logoutRequest, config));
            System.out.println("generateId -> " + OauthUtils.generateId());
        } finally {
            server.stop();
        }
    }
}
