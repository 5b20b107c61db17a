package com.melnelor.dasc.oauth2;

import org.apache.oltu.oauth2.client.response.OAuthResourceResponse;

/**
 * BearerOauthClientResponse
 * 携带bearer令牌访问认证服务器的响应，调用方通过getBody()读取原始响应体。
 */
public class BearerOauthClientResponse extends OAuthResourceResponse {
}
