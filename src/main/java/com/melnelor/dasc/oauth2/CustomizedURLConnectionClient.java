/*
 * Sends one OAuth2 request over HttpURLConnection and turns the reply into an Oltu response of the
 * requested class. execute lets the configured customizer replace the request first, then renames
 * query and body parameter names through OauthConfig. It adds headers in three layers: the
 * caller's map, then the request's own, then the configured extra headers, and a later layer
 * overwrites an earlier header of the same name. For every response class except
 * BearerOauthClientResponse and its subclasses, mapped JSON field names are renamed back to the
 * standard ones before Oltu parses the body; only bearer responses are passed to the customizer's
 * afterReceiveResponse.
 */
package com.melnelor.dasc.oauth2;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.oltu.oauth2.client.request.OAuthClientRequest;
import org.apache.oltu.oauth2.client.response.OAuthClientResponse;
import org.apache.oltu.oauth2.client.response.OAuthClientResponseFactory;
import org.apache.oltu.oauth2.common.OAuth;
import org.apache.oltu.oauth2.common.exception.OAuthProblemException;
import org.apache.oltu.oauth2.common.exception.OAuthSystemException;
import org.apache.oltu.oauth2.common.utils.OAuthUtils;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * CustomizedURLConnectionClient
 * 基于HttpURLConnection访问认证服务器：按OauthConfig转换参数名、附加请求头，并调用自定义处理逻辑。
 */
public class CustomizedURLConnectionClient {

    /**
     * execute
     * 发送请求并按responseClass构造响应。
     *
     * @param request
     * @param headers       extra request headers, may be null
     * @param requestMethod GET or POST
     * @param responseClass
     * @param oauthConfig
     * @param customParams  handed to the customizer as it is
     * @param <T>
     * @return
     * @throws OAuthSystemException  when the server can't be reached or read
     * @throws OAuthProblemException when the response is not what responseClass accepts
     */
    @SuppressWarnings("unchecked")
    public static <T extends OAuthClientResponse> T execute(OAuthClientRequest request, Map<String, String> headers, String requestMethod, Class<T> responseClass, OauthConfig oauthConfig, Object customParams) throws OAuthSystemException, OAuthProblemException {
        OauthClientCustomizer customizer = oauthConfig.getClientCustomizer();
        if (customizer != null) {
            // The request the customizer returns replaces the original, so the URI, body and
            // headers read below all come from it; the same customParams object later reaches
            // afterReceiveResponse.
            request = customizer.beforeSendRequest(request, customParams);
        }
        String responseBody;
        String contentType;
        int responseCode;
        try {
            String[] location = request.getLocationUri().split("\\?", 2);
            String url = location.length == 1 ? location[0] : location[0] + "?" + convertRequestParameterNames(location[1], oauthConfig);
            // A null body stays null, and then nothing is written below.
            String body = convertRequestParameterNames(request.getBody(), oauthConfig);
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            setRequestHeaders(connection, headers);
            setRequestHeaders(connection, request.getHeaders());
            setRequestHeaders(connection, oauthConfig.getAdditionalHeadersMap());
            connection.setRequestMethod(requestMethod);
            // The body is written only for POST, so a body on a GET request is dropped.
            // setDoOutput must be set before getOutputStream, which would otherwise throw a
            // ProtocolException.
            if (OAuth.HttpMethod.POST.equals(requestMethod) && body != null) {
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            responseCode = connection.getResponseCode();
            // For status 400 and above, getInputStream throws, so the error body is read from
            // getErrorStream instead; that stream can be null when the server sent no body, which
            // gives "".
            InputStream in = responseCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
            responseBody = in == null ? "" : OAuthUtils.saveStreamAsString(in);
            contentType = connection.getContentType();
        } catch (IOException e) {
            throw new OAuthSystemException(e);
        }
        // Bearer resource responses are handed back raw through getBody, so their field names stay
        // as the server sent them.
        if (!BearerOauthClientResponse.class.isAssignableFrom(responseClass)) {
            responseBody = convertReceivedParameterNames(responseBody, oauthConfig);
        }
        // Throws OAuthProblemException when the body does not suit responseClass, for example an
        // HTML page returned for a token request.
        T response = OAuthClientResponseFactory.createCustomResponse(responseBody, contentType, responseCode, responseClass);
        if (customizer != null && response instanceof BearerOauthClientResponse) {
            return (T) customizer.afterReceiveResponse(request, (BearerOauthClientResponse) response, customParams);
        }
        return response;
    }

    /**
     * A null map adds nothing; setRequestProperty replaces any value already set under the same
     * name.
     */
    private static void setRequestHeaders(HttpURLConnection connection, Map<String, String> headers) {
        if (headers == null) return;
        for (Map.Entry<String, String> header : headers.entrySet()) {
            connection.setRequestProperty(header.getKey(), header.getValue());
        }
    }

    /**
     * 按requestParameterNamesMapping转换"a=1&b=2"中的参数名，参数值不变。
     */
    private static String convertRequestParameterNames(String parameters, OauthConfig oauthConfig) {
        if (parameters == null) return null;
        StringBuilder converted = new StringBuilder();
        // Only the name before the first '=' is mapped; the '=' and the value are copied
        // unchanged. With client_id:appId, "client_id=app&grant_type=authorization_code" becomes
        // "appId=app&grant_type=authorization_code". A pair without '=' is mapped as a bare name.
        // Names are not URL-decoded, so a mapping matches only the encoded form.
        for (String pair : parameters.split("&")) {
            int index = pair.indexOf('=');
            String name = index < 0 ? pair : pair.substring(0, index);
            if (converted.length() > 0) converted.append('&');
            converted.append(oauthConfig.convertRequestParameterName(name)).append(index < 0 ? "" : pair.substring(index));
        }
        return converted.toString();
    }

    /**
     * 按responseParameterNamesMapping把令牌响应中的字段改回标准名称；非JSON响应原样返回。
     */
    private static String convertReceivedParameterNames(String body, OauthConfig oauthConfig) {
        // Each entry maps a standard name (the key) to the server's name (the value), and the
        // server's field is moved to the key. With access_token:token and expires_in:exp,
        // {"token":"abc","exp":1800} becomes {"access_token":"abc","expires_in":1800}. A field
        // already present under the standard name is overwritten.
        Map<String, String> names = oauthConfig.getResponseParameterNamesMap();
        if (names == null) return body;
        try {
            JSONObject json = new JSONObject(body);
            for (Map.Entry<String, String> name : names.entrySet()) {
                if (json.has(name.getValue())) json.put(name.getKey(), json.remove(name.getValue()));
            }
            return json.toString();
        } catch (JSONException e) {
            return body;
        }
    }
}
