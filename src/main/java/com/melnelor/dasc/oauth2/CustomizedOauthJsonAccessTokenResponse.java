/*
 * Extends the Oltu JSON access-token response with an untyped custom-parameters holder and
 * overrides body parsing, so that a body that is not valid JSON surfaces as an OAuth problem
 * error.
 */
package com.melnelor.dasc.oauth2;

import org.apache.oltu.oauth2.client.response.OAuthJSONAccessTokenResponse;
import org.apache.oltu.oauth2.common.exception.OAuthProblemException;
import org.apache.oltu.oauth2.common.utils.JSONUtils;
import org.codehaus.jettison.json.JSONException;

/**
 * CustomizedOauthJsonAccessTokenResponse
 * 自定义oauth2客户端访问响应。增长自定义属性，便于实现业务特殊要求。
 */
public class CustomizedOauthJsonAccessTokenResponse extends OAuthJSONAccessTokenResponse {

    private Object customParams;

    public Object getCustomParams() {
        return customParams;
    }

    public void setCustomParams(Object customParams) {
        this.customParams = customParams;
    }


    @Override
    public void setBody(String body) throws OAuthProblemException {
        try {
            super.setBody(body);
            // Parses the raw body again into the inherited parameters map, from which the token
            // getters of the parent read their values.
            this.parameters = JSONUtils.parseJSON(body);
        } catch (JSONException e) {
            // A JSONException from parsing becomes an OAuthProblemException with error code
            // "unsupported_response_type", so callers only handle OAuth exceptions.
            throw OAuthProblemException
                    .error("unsupported_response_type",
                            "Invalid response! Response body is not application/json encoded");
        }
    }
}
