// Stand-in for the foundation's token-applying service wrapper: a subclass proxy that applies the token before each call and, on an authentication failure, refreshes it and retries once.
package com.syratec.foundation.oauth2.support;

import java.util.function.BiConsumer;
import java.util.function.Predicate;

import com.syratec.foundation.oauth2.TokenManager;
import com.syratec.foundation.oauth2.model.Token;

import org.aopalliance.intercept.MethodInterceptor;
import org.springframework.aop.framework.ProxyFactory;
import org.springframework.aop.support.AopUtils;

public class TokenServiceWrapperFactory {

    private final TokenManager tokenManager;

    public TokenServiceWrapperFactory(TokenManager tokenManager) {
        this.tokenManager = tokenManager;
    }

    @SuppressWarnings("unchecked")
    public <S> S wrap(long tenantId, long tokenId, S target, BiConsumer<S, Token> applyToken,
                      Predicate<Throwable> isAuthFailure) {
        Token[] current = new Token[1];
        ProxyFactory proxyFactory = new ProxyFactory(target);
        proxyFactory.setProxyTargetClass(true);
        proxyFactory.addAdvice((MethodInterceptor) invocation -> {
            synchronized (current) {
                if (current[0] == null) {
                    current[0] = tokenManager.getToken(tenantId, tokenId);
                }
                if (current[0] != null) {
                    applyToken.accept(target, current[0]);
                }
            }
            try {
                return invocation.proceed();
            } catch (Throwable failure) {
                if (current[0] == null || !isAuthFailure.test(failure)) {
                    throw failure;
                }
                synchronized (current) {
                    current[0] = tokenManager.refreshToken(current[0]);
                    applyToken.accept(target, current[0]);
                }
                return AopUtils.invokeJoinpointUsingReflection(target, invocation.getMethod(), invocation.getArguments());
            }
        });
        return (S) proxyFactory.getProxy();
    }
}
