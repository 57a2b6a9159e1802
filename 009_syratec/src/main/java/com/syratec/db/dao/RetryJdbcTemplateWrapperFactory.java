/*
 * Builds an F9JdbcTemplate that retries calls failing with DeadlockLoserDataAccessException.
 * create returns the given template unchanged when the retry count is 0. Otherwise it wraps the
 * template in a class-based Spring AOP proxy whose stateless retry interceptor reruns each
 * intercepted method call under a RetryTemplate with a fixed or zero back-off. Any other exception
 * propagates on its first occurrence.
 */
package com.syratec.db.dao;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.aopalliance.intercept.MethodInterceptor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.framework.ProxyFactory;
import org.springframework.dao.DeadlockLoserDataAccessException;
import org.springframework.retry.backoff.FixedBackOffPolicy;
import org.springframework.retry.backoff.NoBackOffPolicy;
import org.springframework.retry.backoff.Sleeper;
import org.springframework.retry.interceptor.RetryInterceptorBuilder;
import org.springframework.retry.policy.SimpleRetryPolicy;
import org.springframework.retry.support.RetryTemplate;

public class RetryJdbcTemplateWrapperFactory {

    private static final Logger LOGGER = LoggerFactory.getLogger(RetryJdbcTemplateWrapperFactory.class);

    /**
     * Exceptions mapped to TRUE are retried; the classifier also matches their subclasses.
     */
    private static final Map<Class<? extends Throwable>, Boolean> RETRYABLE_EXCEPTIONS;

    static {
        Map<Class<? extends Throwable>, Boolean> exceptionClassifierMap = new HashMap<>();
        exceptionClassifierMap.put(DeadlockLoserDataAccessException.class, Boolean.TRUE);
        RETRYABLE_EXCEPTIONS = Collections.unmodifiableMap(exceptionClassifierMap);
    }

    // Optional sleeper for the back-off policy; the default one is used when null
    static Sleeper sleeper = null;

    private final int maxRetries;

    private final long retryDelay;

    private final F9JdbcTemplate jdbcTemplate;

    public RetryJdbcTemplateWrapperFactory(int numRetries, long retryDelay,
                                           F9JdbcTemplate jdbcTemplate) {
        this.maxRetries = numRetries;
        this.retryDelay = retryDelay;
        this.jdbcTemplate = jdbcTemplate;
    }

    public F9JdbcTemplate create() {
        // Only exactly 0 skips the proxy; any other value goes on to build one.
        if (this.maxRetries == 0) {
            LOGGER.info("Retries not enabled for JDBC template, returning original template");
            return this.jdbcTemplate;
        }
        ProxyFactory proxyFactory = new ProxyFactory(jdbcTemplate);
        // Class-based proxying makes the proxy a subclass of F9JdbcTemplate, which the cast on
        // return requires.
        proxyFactory.setProxyTargetClass(true);

        RetryTemplate retryTemplate = new RetryTemplate();
        // A positive delay waits that many milliseconds before each retry, for example 500 waits
        // 500 ms between attempts; zero or negative retries at once.
        if (this.retryDelay > 0) {
            FixedBackOffPolicy backOffPolicy = new FixedBackOffPolicy();
            backOffPolicy.setBackOffPeriod(this.retryDelay);
            if (sleeper != null) {
                backOffPolicy.setSleeper(sleeper);
            }
            retryTemplate.setBackOffPolicy(backOffPolicy);
        } else {
            retryTemplate.setBackOffPolicy(new NoBackOffPolicy());
        }

        // The first argument is the maximum number of attempts including the first call, so
        // maxRetries 3 means at most three executions. The third argument (false) stops the policy
        // from inspecting wrapped causes. The fourth (false) makes exceptions not in the map
        // non-retryable.
        retryTemplate.setRetryPolicy(new SimpleRetryPolicy(this.maxRetries,
                RETRYABLE_EXCEPTIONS, false, false));
        retryTemplate.setThrowLastExceptionOnExhausted(true);
        // Stateless retry reruns the call inside the one intercepted invocation and keeps no state
        // between separate calls.
        MethodInterceptor interceptor = RetryInterceptorBuilder.stateless()
                .retryOperations(retryTemplate).build();
        proxyFactory.addAdvice(interceptor);
        LOGGER.info("Retries enabled for JDBC template: {} max retries with {}ms delay between "
                + "retries", this.maxRetries, this.retryDelay);
        return (F9JdbcTemplate)proxyFactory.getProxy();
    }

}
