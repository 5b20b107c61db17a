/*
 * Subclasses the Oltu client request only to carry one untyped custom-parameters value beside the
 * standard request data, set and read through a plain getter and setter.
 */
package com.melnelor.dasc.oauth2;

import org.apache.oltu.oauth2.client.request.OAuthClientRequest;

/**
 * CustomizedOauthClientRequest
 * 自定义oauth2客户端访问请求。增长自定义属性，便于实现业务特殊要求。
 */
public class CustomizedOauthClientRequest extends OAuthClientRequest {

    private Object customParams;

    protected CustomizedOauthClientRequest(String url) {
        super(url);
    }

    public Object getCustomParams() {
        return customParams;
    }

    public void setCustomParams(Object customParams) {
        this.customParams = customParams;
    }

}
