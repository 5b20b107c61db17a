package com.melnelor.dasc.oauth2;

import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.context.support.GenericApplicationContext;

/**
 * Wires OauthConfig in a Spring context as the web application does: an OauthConfig bean given
 * property values, and the customizer, when there is one, as a bean named "clientCustomizer".
 */
public class OauthTestContext {

    /**
     * @param properties OauthConfig property names and values, in pairs
     */
    public static OauthConfig oauthConfig(OauthClientCustomizer customizer, Object... properties) {
        GenericApplicationContext context = new GenericApplicationContext();
        if (customizer != null) {
            context.registerBean("clientCustomizer", OauthClientCustomizer.class, () -> customizer);
        }
        BeanDefinitionBuilder config = BeanDefinitionBuilder.genericBeanDefinition(OauthConfig.class);
        for (int i = 0; i < properties.length; i += 2) {
            config.addPropertyValue((String) properties[i], properties[i + 1]);
        }
        context.registerBeanDefinition("oauthConfig", config.getBeanDefinition());
        context.refresh();
        return context.getBean(OauthConfig.class);
    }
}
