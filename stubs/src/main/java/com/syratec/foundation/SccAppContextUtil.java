// Stand-in for the foundation's static access to the Spring application context, held from the context's start.
package com.syratec.foundation;

import com.syratec.foundation.httpclient.HttpService;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextInitializer;
import org.springframework.context.ConfigurableApplicationContext;

public final class SccAppContextUtil {

    private static volatile ApplicationContext applicationContext;

    private SccAppContextUtil() {
    }

    /** Registered in META-INF/spring.factories, so the context is held before any bean is created. */
    public static class Initializer implements ApplicationContextInitializer<ConfigurableApplicationContext> {
        @Override
        public void initialize(ConfigurableApplicationContext context) {
            applicationContext = context;
        }
    }

    public static ApplicationContext getApplicationContext() {
        return applicationContext;
    }

    public static <T> T getService(Class<T> type) {
        return applicationContext.getBean(type);
    }

    public static SccAppConfigService getAppConfigService() {
        return getService(SccAppConfigService.class);
    }

    /** The default HttpService (the primary bean of that type). */
    public static HttpService getHttpService() {
        return getService(HttpService.class);
    }
}
