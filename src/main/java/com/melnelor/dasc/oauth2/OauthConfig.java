/*
 * Holds the client-side settings for talking to an OAuth2 authorization server and turns them into
 * ready-to-use values once the container has set every property. Spring calls
 * setApplicationContext and the setters first, then afterPropertiesSet, which, only when enable is
 * true, joins each endpoint path onto the server prefix, parses the three mapping strings into
 * maps, converts token lifetimes to milliseconds and looks up the optional customizer bean.
 * Setters for request methods and parameter styles check their values at once and fall back to
 * POST or HEADER with a warning. Other code reads the derived URLs, maps and millisecond values
 * through getters and renames OAuth parameter names through the two convert methods.
 */
package com.melnelor.dasc.oauth2;

import com.melnelor.bdf.util.base.StringUtil;
import com.melnelor.bdf.util.ext.WebUtil;

import java.util.Map;

import org.apache.oltu.oauth2.common.OAuth;
import org.apache.oltu.oauth2.common.message.types.ParameterStyle;
import org.apache.oltu.oauth2.common.message.types.ResponseType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * OauthConfig
 * oauth2本地配置，连接认证服务器配置项目。
 */
public class OauthConfig implements InitializingBean, ApplicationContextAware {

    protected static final Logger log = LoggerFactory.getLogger(OauthConfig.class);

    /**
     * When false, afterPropertiesSet does nothing, so URLs stay as set, the maps, millisecond
     * values and customizer all stay null.
     */
    private boolean enable = false;
    private String clientId;
    private String clientSecret;
    /**
     * Absolute base for every server endpoint; the endpoint URL fields below are relative paths
     * until afterPropertiesSet joins them onto it.
     */
    private String clientCallServerUrlPrefix;
    private String accessTokenUrl;
    private String accessTokenRequestMethod = OAuth.HttpMethod.POST;
    private String accessTokenRequestParameterType = ParameterStyle.HEADER.name();
    private String refreshTokenUrl;
    private String refreshTokenRequestMethod = OAuth.HttpMethod.POST;
    private String refreshTokenRequestParameterType = ParameterStyle.HEADER.name();
    private String userInfoUrl;
    private String userInfoRequestMethod = OAuth.HttpMethod.POST;
    private String userInfoRequestParameterType = ParameterStyle.HEADER.name();
    private String logoutUrl;
    private String logoutRequestMethod = OAuth.HttpMethod.POST;
    private String logoutRequestParameterType = ParameterStyle.HEADER.name();
    private String clientUri;
    /**
     * Stored as the lowercase form of the Oltu ResponseType, "code" by default.
     */
    private String responseType = ResponseType.CODE.toString();
    /**
     * Defaults are 1800 seconds to expire and 1500 seconds before refreshing, so refresh is due
     * five minutes before expiry.
     */
    private Long accessTokenExpireSeconds = 30 * 60L;
    private Long accessTokenRefreshSeconds = 25 * 60L;
    /**
     * The three raw mapping strings are split on "," between entries and ":" inside an entry when
     * afterPropertiesSet runs; a blank string is passed on as null.
     */
    private String requestParameterNamesMapping;
    private String responseParameterNamesMapping;
    private String additionalHeaders;
    private String clientCustomizerBeanName;

    /**
     * Derived from the seconds fields in afterPropertiesSet; null until then or when the config is
     * disabled.
     */
    private Long accessTokenExpireMillis;
    private Long accessTokenRefreshMillis;

    private Map<String, String> requestParameterNamesMap;
    private Map<String, String> responseParameterNamesMap;
    private Map<String, String> additionalHeadersMap;

    private ApplicationContext applicationContext;
    private OauthClientCustomizer clientCustomizer;


    /**
     * Returns null without touching the context when the name is blank, which leaves the
     * customizer unset; a non-blank name that names no bean of that type makes the Spring lookup
     * throw and so fails startup.
     */
    private <T> T getBean(Class<T> beanClass, String beanName) {
        T bean = null;
        if (StringUtil.isNotBlank(beanName)) {
            bean = applicationContext.getBean(beanName, beanClass);
        }
        return bean;
    }


    /**
     * Rejects null and any value starting with "http" in any case, then ensures one leading slash,
     * so "token" becomes "/token" and "/token" is kept as is.
     */
    private String normalizeRelativePath(String uri, String name) {
        if (uri == null) throw new IllegalArgumentException(String.format("uri %s can not be null", name));
        if (uri.toLowerCase().startsWith("http"))
            throw new IllegalArgumentException(String.format("uri %s must be relative path , can't be absolute path : [%s]", name, uri));
        return uri.startsWith("/") ? uri : "/" + uri;
    }

    /**
     * Requires a value starting with "http" in any case and appends a trailing slash when absent,
     * so a prefix with no slash at the end gains one.
     */
    private String normalizeAbsolutePath(String url, String name) {
        if (url == null) throw new IllegalArgumentException(String.format("url %s can not be null", name));
        if (!url.toLowerCase().startsWith("http"))
            throw new IllegalArgumentException(String.format("url %s must be absolute path , can't be relative path : [%s]", name, url));
        return url.endsWith("/") ? url : url + "/";
    }

    @Override
    public void afterPropertiesSet() {
        if (enable) {
            // The prefix must be normalized first, because each endpoint line below is built from
            // its normalized value.
            clientCallServerUrlPrefix = normalizeAbsolutePath(clientCallServerUrlPrefix, "clientCallServerUrlPrefix");
            accessTokenUrl = WebUtil.concatUrl(clientCallServerUrlPrefix, normalizeRelativePath(accessTokenUrl, "accessTokenUrl"));
            userInfoUrl = WebUtil.concatUrl(clientCallServerUrlPrefix, normalizeRelativePath(userInfoUrl, "userInfoUrl"));
            refreshTokenUrl = WebUtil.concatUrl(clientCallServerUrlPrefix, normalizeRelativePath(refreshTokenUrl, "refreshTokenUrl"));
            logoutUrl = WebUtil.concatUrl(clientCallServerUrlPrefix, normalizeRelativePath(logoutUrl, "logoutUrl"));
            // Unlike the server endpoints, clientUri stays relative and is not joined to the
            // server prefix.
            clientUri = normalizeRelativePath(clientUri, "clientUri");

            requestParameterNamesMap = StringUtil.splitMapsString2map(StringUtil.isBlank(requestParameterNamesMapping) ? null : requestParameterNamesMapping, ",", ":");
            responseParameterNamesMap = StringUtil.splitMapsString2map(StringUtil.isBlank(responseParameterNamesMapping) ? null : responseParameterNamesMapping, ",", ":");
            additionalHeadersMap = StringUtil.splitMapsString2map(StringUtil.isBlank(additionalHeaders) ? null : additionalHeaders, ",", ":");


            // A null seconds value fails here with a NullPointerException on unboxing; with
            // defaults this gives 1,800,000 and 1,500,000 milliseconds.
            accessTokenExpireMillis = accessTokenExpireSeconds * 1000L;
            accessTokenRefreshMillis = accessTokenRefreshSeconds * 1000L;

            // Runs last and depends on setApplicationContext having been called, which Spring does
            // before afterPropertiesSet.
            clientCustomizer = getBean(OauthClientCustomizer.class, clientCustomizerBeanName);

        }
    }

    /**
     * Returns the name unchanged when mapping is disabled or has no entry; with an entry from
     * "client_id" to "appId", "client_id" becomes "appId".
     */
    public String convertRequestParameterName(String name) {
        if (requestParameterNamesMap == null) return name;
        String customizedName = requestParameterNamesMap.get(name);
        return customizedName == null ? name : customizedName;
    }

    /**
     * Same lookup as the request side but against the response map; the default getKillToken of
     * the customizer uses it to find the access token parameter in a logout request.
     */
    public String convertReceivedParameterName(String name) {
        if (responseParameterNamesMap == null) return name;
        String customizedName = responseParameterNamesMap.get(name);
        return customizedName == null ? name : customizedName;
    }

    /**
     * Null when no customizer bean name was given or before afterPropertiesSet has run.
     */
    public OauthClientCustomizer getClientCustomizer() {
        return clientCustomizer;
    }

    public void setClientCustomizerBeanName(String clientCustomizerBeanName) {
        this.clientCustomizerBeanName = clientCustomizerBeanName;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public boolean isEnable() {
        return enable;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public void setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
    }

    public String getClientCallServerUrlPrefix() {
        return clientCallServerUrlPrefix;
    }

    public void setClientCallServerUrlPrefix(String clientCallServerUrlPrefix) {
        this.clientCallServerUrlPrefix = clientCallServerUrlPrefix;
    }

    /**
     * Before afterPropertiesSet this is the configured relative path; afterwards, when enabled, it
     * is the full URL built from the prefix.
     */
    public String getAccessTokenUrl() {
        return accessTokenUrl;
    }

    public void setAccessTokenUrl(String accessTokenUrl) {
        this.accessTokenUrl = accessTokenUrl;
    }

    public String getAccessTokenRequestMethod() {
        return accessTokenRequestMethod;
    }

    public void setAccessTokenRequestMethod(String accessTokenRequestMethod) {
        // The value is checked when set, so an invalid method is replaced by POST with a warning
        // rather than failing later.
        this.accessTokenRequestMethod = ensureRequestMethod(accessTokenRequestMethod, "accessTokenRequestMethod");
    }

    public String getAccessTokenRequestParameterType() {
        return accessTokenRequestParameterType;
    }

    public void setAccessTokenRequestParameterType(String accessTokenRequestParameterType) {
        // Stored as an upper-case ParameterStyle name, which is the form OauthUtils.createRequest
        // switches on.
        this.accessTokenRequestParameterType = ensureRequestParameterType(accessTokenRequestParameterType, "accessTokenRequestParameterType");
    }

    public String getRefreshTokenUrl() {
        return refreshTokenUrl;
    }

    public void setRefreshTokenUrl(String refreshTokenUrl) {
        this.refreshTokenUrl = refreshTokenUrl;
    }

    public String getRefreshTokenRequestMethod() {
        return refreshTokenRequestMethod;
    }

    public void setRefreshTokenRequestMethod(String refreshTokenRequestMethod) {
        this.refreshTokenRequestMethod = ensureRequestMethod(refreshTokenRequestMethod, "refreshTokenRequestMethod");
    }

    public String getRefreshTokenRequestParameterType() {
        return refreshTokenRequestParameterType;
    }

    public void setRefreshTokenRequestParameterType(String refreshTokenRequestParameterType) {
        this.refreshTokenRequestParameterType = ensureRequestParameterType(refreshTokenRequestParameterType, "refreshTokenRequestParameterType");
    }

    public String getUserInfoUrl() {
        return userInfoUrl;
    }

    public void setUserInfoUrl(String userInfoUrl) {
        this.userInfoUrl = userInfoUrl;
    }

    public String getUserInfoRequestMethod() {
        return userInfoRequestMethod;
    }

    public void setUserInfoRequestMethod(String userInfoRequestMethod) {
        this.userInfoRequestMethod = ensureRequestMethod(userInfoRequestMethod, "userInfoRequestMethod");
    }

    public String getUserInfoRequestParameterType() {
        return userInfoRequestParameterType;
    }

    public void setUserInfoRequestParameterType(String userInfoRequestParameterType) {
        this.userInfoRequestParameterType = ensureRequestParameterType(userInfoRequestParameterType, "userInfoRequestParameterType");
    }

    public String getClientUri() {
        return clientUri;
    }

    public void setClientUri(String clientUri) {
        this.clientUri = clientUri;
    }

    public String getLogoutUrl() {
        return logoutUrl;
    }

    public void setLogoutUrl(String logoutUrl) {
        this.logoutUrl = logoutUrl;
    }

    public String getLogoutRequestMethod() {
        return logoutRequestMethod;
    }

    public void setLogoutRequestMethod(String logoutRequestMethod) {
        this.logoutRequestMethod = ensureRequestMethod(logoutRequestMethod, "logoutRequestMethod");
    }

    public String getLogoutRequestParameterType() {
        return logoutRequestParameterType;
    }

    public void setLogoutRequestParameterType(String logoutRequestParameterType) {
        // The label passed for the warning differs from the property name used by the other
        // setters.
        this.logoutRequestParameterType = ensureRequestParameterType(logoutRequestParameterType, "logoutRequestType");
    }

    public Long getAccessTokenExpireSeconds() {
        return accessTokenExpireSeconds;
    }

    public void setAccessTokenExpireSeconds(Long accessTokenExpireSeconds) {
        this.accessTokenExpireSeconds = accessTokenExpireSeconds;
    }

    /**
     * Null unless afterPropertiesSet has run with enable true.
     */
    public Long getAccessTokenExpireMillis() {
        return accessTokenExpireMillis;
    }

    public void setAccessTokenRefreshSeconds(Long accessTokenRefreshSeconds) {
        this.accessTokenRefreshSeconds = accessTokenRefreshSeconds;
    }

    public Long getAccessTokenRefreshSeconds() {
        return accessTokenRefreshSeconds;
    }

    public Long getAccessTokenRefreshMillis() {
        return accessTokenRefreshMillis;
    }

    public void setRequestParameterNamesMapping(String requestParameterNamesMapping) {
        this.requestParameterNamesMapping = requestParameterNamesMapping;
    }

    public Map<String, String> getRequestParameterNamesMap() {
        return requestParameterNamesMap;
    }

    public String getResponseParameterNamesMapping() {
        return responseParameterNamesMapping;
    }

    public void setResponseParameterNamesMapping(String responseParameterNamesMapping) {
        this.responseParameterNamesMapping = responseParameterNamesMapping;
    }

    public Map<String, String> getResponseParameterNamesMap() {
        return responseParameterNamesMap;
    }

    public void setAdditionalHeaders(String additionalHeaders) {
        this.additionalHeaders = additionalHeaders;
    }

    public Map<String, String> getAdditionalHeadersMap() {
        return additionalHeadersMap;
    }

    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }


    /**
     * Matches in any case, so "query" is stored as "QUERY"; an unknown name falls back to HEADER
     * with a warning, while a null value throws NullPointerException from toUpperCase, which is
     * not caught.
     */
    private String ensureRequestParameterType(String type, String typeName) {
        try {
            return ParameterStyle.valueOf(type.toUpperCase()).name();
        } catch (IllegalArgumentException e) {
            log.warn("参数{}的值[{}]错误或暂不被支持，将使用默认值[{}]", typeName, type, ParameterStyle.HEADER.name());
            return ParameterStyle.HEADER.name();
        }
    }

    /**
     * The comparison is case-sensitive, so only the exact upper-case names pass; "get" is replaced
     * by POST with a warning, and null also gives POST.
     */
    private String ensureRequestMethod(String method, String methodName) {
        if (OAuth.HttpMethod.POST.equals(method) || OAuth.HttpMethod.GET.equals(method)) return method;
        log.warn("参数{}的值[{}]错误，将使用默认值", methodName, method);
        return OAuth.HttpMethod.POST;
    }

    public String getResponseType() {
        return responseType;
    }

    /**
     * Matches in any case. On an unknown value only a warning is logged and the field keeps its
     * current value, initially "code".
     */
    public void setResponseType(String responseType) {
        try {
            // A null argument throws NullPointerException from toUpperCase, which this catch does
            // not handle; "Token" is stored as "token".
            this.responseType = ResponseType.valueOf(responseType.toUpperCase()).toString();
        } catch (IllegalArgumentException e) {
            log.warn("参数responseType的值[{}]错误或暂不被支持，将使用默认值[{}]", responseType, ResponseType.CODE);
        }
    }
}
