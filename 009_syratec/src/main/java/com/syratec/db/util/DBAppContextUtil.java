package com.syratec.db.util;

import com.syratec.db.config.DBAccessConfig;
import com.syratec.db.interfaces.IDBAccessService;
import com.syratec.db.metrics.DBMetricMonitorRegistry;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * Static access to the database layer's beans for the classes that Spring does not create (DAOs,
 * caches, pool managers). Beans are looked up on each call, not held, so they can be created in
 * any order.
 */
@Component
public class DBAppContextUtil implements ApplicationContextAware {

    private static ApplicationContext applicationContext;

    @Override
    public void setApplicationContext(ApplicationContext context) {
        applicationContext = context;
    }

    public static DBMetricMonitorRegistry getMeterRegistry() {
        return applicationContext.getBean("meterRegistry", DBMetricMonitorRegistry.class);
    }

    public static DBAccessConfig getDBAccessConfig() {
        return applicationContext.getBean(DBAccessConfig.class);
    }

    public static IDBAccessService getDBAccessService() {
        return applicationContext.getBean("sccDBAccessService", IDBAccessService.class);
    }
}
