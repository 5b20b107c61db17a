package com.melnelor.dasc.oauth2.stub;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.apache.oltu.oauth2.common.utils.OAuthUtils;
import org.codehaus.jettison.json.JSONObject;

/**
 * OauthServerStub
 * 替代件：认证服务器的简单替身（没有公开仓库提供），只供测试和示例在127.0.0.1上使用，不随本库发布。
 * A plain stand-in for the OAuth2 authorization server, for one client, with the endpoints
 * oauth/token, user/info, oauth/refresh and oauth/logout. Tokens live in memory.
 */
public class OauthServerStub {

    private final String clientId;
    private final String clientSecret;
    /** code -> {username, redirect uri} */
    private final Map<String, String[]> codes = new ConcurrentHashMap<>();
    /** access token -> username */
    private final Map<String, String> accessTokens = new ConcurrentHashMap<>();
    /** refresh token -> access token */
    private final Map<String, String> refreshTokens = new ConcurrentHashMap<>();
    private HttpServer server;

    public OauthServerStub(String clientId, String clientSecret) {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/oauth/token", exchange -> token(exchange, parameters(exchange)));
        server.createContext("/user/info", exchange -> userInfo(exchange, parameters(exchange)));
        server.createContext("/oauth/refresh", exchange -> refresh(exchange, parameters(exchange)));
        server.createContext("/oauth/logout", exchange -> logout(exchange, parameters(exchange)));
        server.start();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Stands for the user's sign-in in the browser: a fresh one-time code for that user and
     * redirect URI.
     */
    public String authorize(String username, String redirectUri) {
        String code = UUID.randomUUID().toString();
        codes.put(code, new String[]{username, redirectUri});
        return code;
    }

    private void token(HttpExchange exchange, Map<String, Object> parameters) throws IOException {
        if (!clientId.equals(parameters.get("client_id")) || !clientSecret.equals(parameters.get("client_secret"))) {
            reply(exchange, 400, error("invalid_client"));
        } else if (!"authorization_code".equals(parameters.get("grant_type")) || parameters.get("code") == null) {
            reply(exchange, 400, error("invalid_request"));
        } else {
            String[] grant = codes.remove(parameters.get("code"));
            if (grant == null || !grant[1].equals(parameters.get("redirect_uri"))) {
                reply(exchange, 400, error("invalid_grant"));
            } else {
                reply(exchange, 200, issueToken(grant[0]));
            }
        }
    }

    private void userInfo(HttpExchange exchange, Map<String, Object> parameters) throws IOException {
        String username = accessTokens.get(String.valueOf(parameters.get("access_token")));
        Map<String, Object> userinfo = new HashMap<>();
        userinfo.put("username", username);
        reply(exchange, username == null ? 401 : 200, username == null ? error("invalid_token") : new JSONObject(userinfo));
    }

    private void refresh(HttpExchange exchange, Map<String, Object> parameters) throws IOException {
        String accessToken = refreshTokens.remove(String.valueOf(parameters.get("access_token")));
        String username = accessToken == null ? null : accessTokens.remove(accessToken);
        reply(exchange, username == null ? 401 : 200, username == null ? error("invalid_token") : issueToken(username));
    }

    private void logout(HttpExchange exchange, Map<String, Object> parameters) throws IOException {
        String accessToken = String.valueOf(parameters.get("access_token"));
        boolean known = accessTokens.remove(accessToken) != null;
        refreshTokens.values().remove(accessToken);
        reply(exchange, known ? 200 : 401, known ? new JSONObject() : error("invalid_token"));
    }

    private JSONObject issueToken(String username) {
        String accessToken = UUID.randomUUID().toString();
        String refreshToken = UUID.randomUUID().toString();
        accessTokens.put(accessToken, username);
        refreshTokens.put(refreshToken, accessToken);
        Map<String, Object> token = new HashMap<>();
        token.put("access_token", accessToken);
        token.put("token_type", "bearer");
        token.put("expires_in", 1800);
        token.put("refresh_token", refreshToken);
        return new JSONObject(token);
    }

    private static JSONObject error(String error) {
        Map<String, Object> body = new HashMap<>();
        body.put("error", error);
        return new JSONObject(body);
    }

    /**
     * The query and the form body, and a bearer token from the Authorization header as
     * access_token.
     */
    private static Map<String, Object> parameters(HttpExchange exchange) throws IOException {
        Map<String, Object> parameters = OAuthUtils.decodeForm(exchange.getRequestURI().getRawQuery());
        parameters.putAll(OAuthUtils.decodeForm(OAuthUtils.saveStreamAsString(exchange.getRequestBody())));
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization != null && authorization.startsWith("Bearer ")) {
            parameters.put("access_token", authorization.substring("Bearer ".length()));
        }
        return parameters;
    }

    private static void reply(HttpExchange exchange, int status, JSONObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
