package com.melnelor.dasc.oauth2;

import org.apache.oltu.oauth2.client.request.OAuthClientRequest;

/**
 * A customizer bean for the tests: marks each request with a header carrying customParams and
 * keeps what afterReceiveResponse was handed.
 */
public class RecordingCustomizer implements OauthClientCustomizer {

    Object receivedCustomParams;

    @Override
    public OAuthClientRequest beforeSendRequest(OAuthClientRequest request, Object customParams) {
        request.addHeader("X-Custom", String.valueOf(customParams));
        return request;
    }

    @Override
    public BearerOauthClientResponse afterReceiveResponse(OAuthClientRequest request, BearerOauthClientResponse response, Object customParams) {
        receivedCustomParams = customParams;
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
}
