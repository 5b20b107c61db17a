/*
 * A Shiro authentication failure that keeps the underlying cause, such as an
 * OAuthProblemException, available through getCause.
 */
package com.melnelor.dasc.oauth2;

import org.apache.shiro.authc.AuthenticationException;

/**
 * OauthAuthenticationException
 * 与认证服务器交互失败时抛出的认证异常，保留原始异常。
 */
public class OauthAuthenticationException extends AuthenticationException {

    public OauthAuthenticationException(String message, Throwable cause) {
        super(message, cause);
    }
}
