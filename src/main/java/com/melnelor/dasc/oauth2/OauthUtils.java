/*
 * Carries out the client side of the OAuth2 exchanges: code-for-token, user info, token refresh
 * and logout. Each public retrieve method builds an Oltu request from OauthConfig values,
 * createRequest picks where the parameters go, and the request is sent through
 * CustomizedURLConnectionClient.execute together with the config and the caller's custom
 * parameters. The operations differ in failure handling: token and user-info errors become
 * OauthAuthenticationException, refresh errors become OAuthRuntimeException carrying the cause
 * message, and logout errors are only logged at debug level.
 */
package com.melnelor.dasc.oauth2;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.oltu.oauth2.client.request.OAuthBearerClientRequest;
import org.apache.oltu.oauth2.client.request.OAuthClientRequest;
import org.apache.oltu.oauth2.common.exception.OAuthProblemException;
import org.apache.oltu.oauth2.common.exception.OAuthRuntimeException;
import org.apache.oltu.oauth2.common.exception.OAuthSystemException;
import org.apache.oltu.oauth2.common.message.types.GrantType;
import org.apache.oltu.oauth2.common.token.BasicOAuthToken;
import org.apache.oltu.oauth2.common.token.OAuthToken;
import org.apache.shiro.authc.AuthenticationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * OauthUtils
 * 连接认证服务器功能辅助类。
 */
public class OauthUtils {

    private static final Logger log = LoggerFactory.getLogger(OauthUtils.class);

    /**
     * 生成uuid。
     *
     * @return
     */
    public static String generateId() {
        // Random type-4 UUID in its 36-character hyphenated text form.
        return UUID.randomUUID().toString();
    }

    /**
     * accessToken
     * oauth2客户端请求访问。
     *
     * @param request
     * @param requestMethod
     * @return
     * @throws OAuthSystemException
     * @throws OAuthProblemException
     */
    public static CustomizedOauthJsonAccessTokenResponse accessToken(OAuthClientRequest request, String requestMethod, OauthConfig oauthConfig, Object customParams) throws OAuthSystemException, OAuthProblemException {
        Map<String, String> headers = new HashMap<>();
        // Only the token call sets a form-encoded content type; resource calls pass null headers.
        headers.put("Content-Type", "application/x-www-form-urlencoded");
        return CustomizedURLConnectionClient.execute(request, headers, requestMethod, CustomizedOauthJsonAccessTokenResponse.class, oauthConfig, customParams);
    }

    /**
     * resource
     * oauth2客户端请求访问。
     *
     * @param request
     * @param requestMethod
     * @param responseClass
     * @param <T>
     * @return
     * @throws OAuthSystemException
     * @throws OAuthProblemException
     */
    public static <T extends BearerOauthClientResponse> T resource(final OAuthClientRequest request, String requestMethod, Class<T> responseClass, OauthConfig oauthConfig, Object customParams) throws OAuthSystemException, OAuthProblemException {
        return CustomizedURLConnectionClient.execute(request, null, requestMethod, responseClass, oauthConfig, customParams);
    }

    /**
     * createRequest
     *
     * @param builder
     * @param type
     * @return
     * @throws OAuthSystemException
     */
    public static OAuthClientRequest createRequest(OAuthClientRequest.OAuthRequestBuilder builder, String type) throws OAuthSystemException {
        // Case-sensitive on the upper-case names OauthConfig stores; "HEADER" and any other value
        // build a header message, and a null type throws NullPointerException from the string
        // switch.
        switch (type) {
            case "QUERY":
                return builder.buildQueryMessage();
            case "BODY":
                return builder.buildBodyMessage();
            default:
                return builder.buildHeaderMessage();
        }
    }

    /**
     * retrieveTokenFromServer
     *
     * @param authcode
     * @param accessTokenUrl
     * @param clientUrl
     * @return
     * @throws AuthenticationException
     */
    public static OAuthToken retrieveTokenFromServer(String authcode, String accessTokenUrl, String clientUrl, OauthConfig oauthConfig, Object customParams) throws AuthenticationException {

        try {
            log.info("send getting access token request ：{}", accessTokenUrl);
            // Authorization-code grant: the client id and secret, the code and the redirect URI
            // all go into one token request.
            CustomizedOauthClientRequest.TokenRequestBuilder requestBuilder =
                    CustomizedOauthClientRequest.tokenLocation(accessTokenUrl)
                            .setGrantType(GrantType.AUTHORIZATION_CODE)
                            .setClientId(oauthConfig.getClientId())
                            .setClientSecret(oauthConfig.getClientSecret())
                            .setCode(authcode).setRedirectURI(clientUrl);

            // The configured parameter style decides whether these values are sent in the query,
            // the body or the header.
            OAuthClientRequest request = OauthUtils.createRequest(requestBuilder, oauthConfig.getAccessTokenRequestParameterType());
            CustomizedOauthJsonAccessTokenResponse oAuthResponse = OauthUtils.accessToken(request, oauthConfig.getAccessTokenRequestMethod(), oauthConfig, customParams);

            // The token getters read the parameters map filled by the customized setBody, so
            // fields missing from the response are null.
            return new BasicOAuthToken(oAuthResponse.getAccessToken(), oAuthResponse.getExpiresIn(), oAuthResponse.getRefreshToken(), oAuthResponse.getScope());
        } catch (Exception e) {
            throw new OauthAuthenticationException("从认证服务器获取访问令牌出错", e);
        }
    }

    /**
     * retrieveResourceFromServer
     * 服务端访问oauth2服务器。
     *
     * @param token
     * @param resourceUrl
     * @param requestMethod
     * @return
     * @throws OAuthSystemException
     * @throws OAuthProblemException
     */
    public static String retrieveResourceFromServer(String token, String resourceUrl, String requestMethod, String parameterType, OauthConfig oauthConfig, Object customParams) throws OAuthSystemException, OAuthProblemException {
        // The token is set as the bearer access token; refresh and logout pass their token through
        // this same method.
        OAuthBearerClientRequest requestBuilder = new OAuthBearerClientRequest(resourceUrl).setAccessToken(token);
        OAuthClientRequest request = OauthUtils.createRequest(requestBuilder, parameterType);
        BearerOauthClientResponse resourceResponse = OauthUtils.resource(request, requestMethod, BearerOauthClientResponse.class, oauthConfig, customParams);
        // Returns the raw response body without parsing, leaving interpretation to the caller.
        return resourceResponse.getBody();
    }

    /**
     * retrieveUserinfoFromServer
     * 服务端访问oauth2服务器。
     *
     * @param accessToken
     * @param userinfoUrl
     * @return
     * @throws AuthenticationException
     */
    public static String retrieveUserinfoFromServer(String accessToken, String userinfoUrl, OauthConfig oauthConfig, Object customParams) throws AuthenticationException {

        try {
            log.info("send getting user info request：{}", userinfoUrl);
            return OauthUtils.retrieveResourceFromServer(accessToken, userinfoUrl, oauthConfig.getUserInfoRequestMethod(), oauthConfig.getUserInfoRequestParameterType(), oauthConfig, customParams);
        } catch (Exception e) {
            throw new OauthAuthenticationException("从认证服务器获取用户信息出错", e);
        }
    }

    /**
     * refreshTokenFromServer
     *
     * @param refreshToken
     * @param refreshTokenUrl
     * @return
     */
    public static String refreshTokenFromServer(String refreshToken, String refreshTokenUrl, OauthConfig oauthConfig, Object customParams) {

        try {
            log.info("send refreshing access token request：{}", refreshTokenUrl);
            // The refresh token is sent as the bearer token to the refresh URL, and the raw body
            // is returned as the result.
            return OauthUtils.retrieveResourceFromServer(refreshToken, refreshTokenUrl, oauthConfig.getRefreshTokenRequestMethod(), oauthConfig.getRefreshTokenRequestParameterType(), oauthConfig, customParams);
        } catch (Exception e) {
            throw new OAuthRuntimeException(String.format("从认证服务器延期令牌失败：%s", e.getMessage()), e);
        }
    }

    /**
     * logoutFromServer
     *
     * @param accessToken
     * @param logoutUrl
     */
    public static void logoutFromServer(String accessToken, String logoutUrl, OauthConfig oauthConfig, Object customParams) {

        try {
            log.info("send logout request：{}", logoutUrl);
            OauthUtils.retrieveResourceFromServer(accessToken, logoutUrl, oauthConfig.getLogoutRequestMethod(), oauthConfig.getLogoutRequestParameterType(), oauthConfig, customParams);
        } catch (Exception e) {
            // Logout failures are swallowed and logged at debug level, so the caller's local
            // logout continues even when the server call fails.
            log.debug("从认证服务器登出失败：{}", e.getMessage());
        }
    }
}
