package com.melnelor.dasc.oauth2;

import javax.servlet.ServletRequest;

import org.apache.oltu.oauth2.client.request.OAuthClientRequest;
import org.apache.oltu.oauth2.common.OAuth;
import org.apache.oltu.oauth2.common.exception.OAuthSystemException;

/**
 * OauthClientCustomizer
 * 自定义oauth2客户端访问处理逻辑。用于实现业务特殊要求。,比如将业务数据封装至参数字段里等等。
 */
public interface OauthClientCustomizer {

    /**
     * 自定义访问请求，发送消息前。
     *
     * @param oAuthClientRequest
     * @param customParams
     * @return
     */
    OAuthClientRequest beforeSendRequest(OAuthClientRequest oAuthClientRequest, Object customParams) throws OAuthSystemException;

    /**
     * 自定义访问响应，接收消息后。
     *
     * @param oAuthClientRequest
     * @param bearerOAuthResponse
     * @return
     */
    BearerOauthClientResponse afterReceiveResponse(OAuthClientRequest oAuthClientRequest, BearerOauthClientResponse bearerOAuthResponse,Object customParams);

    /**
     * 自定义识别code。
     *
     * @param code
     * @return
     */
    String processAuthcode(String code);

    /**
     * 自定义用户信息。
     *
     * @param userinfoJson
     * @return
     */
    String processUserinfo(Object userinfoJson);

    /**
     * 自定义获取注销请求中的access_token。
     *
     * @param request
     * @param oauthConfig
     * @return
     */
    default String getKillToken(ServletRequest request, OauthConfig oauthConfig){
        // The parameter name goes through the received-name mapping, so a server that renames
        // access_token is read under its configured name. Returns null when the request has no
        // such parameter.
        return request.getParameter(oauthConfig.convertReceivedParameterName(
                OAuth.OAUTH_ACCESS_TOKEN));
    }

}
