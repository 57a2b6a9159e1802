/*
 * Wraps each statement the pool creates in a dynamic proxy that forwards every call to the real
 * statement. When an execute call fails, the connection saved by reset is flagged as discarded,
 * and then the statement's own exception is rethrown. reset saves the connection when it is lent
 * and closeInvoked clears it, so a failure after close finds no connection and changes nothing.
 */
package com.syratec.db.interceptor;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.apache.tomcat.jdbc.pool.ConnectionPool;
import org.apache.tomcat.jdbc.pool.PooledConnection;
import org.apache.tomcat.jdbc.pool.interceptor.AbstractCreateStatementInterceptor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Pool interceptor (db.close_on_failed_query): when a statement of a borrowed connection fails to
 * execute, the connection is marked discarded, so the pool closes it when it is given back instead
 * of lending it again.
 */
public class FailedQueryConnectionClosureInterceptor extends AbstractCreateStatementInterceptor {

    private static final Logger LOGGER = LoggerFactory.getLogger(FailedQueryConnectionClosureInterceptor.class);

    /**
     * volatile, so a value set by reset or cleared by closeInvoked is seen by a statement proxy
     * running on another thread.
     */
    private volatile PooledConnection connection;

    @Override
    public void reset(ConnectionPool parent, PooledConnection con) {
        super.reset(parent, con);
        this.connection = con;
    }

    @Override
    public Object createStatement(Object proxy, Method method, Object[] args, Object statement, long time) {
        // The proxy implements only the interface the create method returns, such as
        // PreparedStatement for prepareStatement, so callers can cast to that type and no other.
        return Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {method.getReturnType()},
                (statementProxy, statementMethod, statementArgs) -> {
                    try {
                        return statementMethod.invoke(statement, statementArgs);
                    } catch (InvocationTargetException e) {
                        // Only failures of execute calls discard the connection; a failing setter
                        // or close leaves it to be reused.
                        if (isExecute(statementMethod, false)) {
                            discard();
                        }
                        // Unwrapping the cause means callers get the statement's own SQLException,
                        // not the reflection wrapper, just as they would without the proxy.
                        throw e.getCause();
                    }
                });
    }

    private void discard() {
        PooledConnection con = this.connection;
        // The check keeps the warning to one per connection, even when several statements fail.
        if (con != null && !con.isDiscarded()) {
            LOGGER.warn("A statement failed, the connection will be closed when it is returned to the pool");
            con.setDiscarded(true);
        }
    }

    @Override
    public void closeInvoked() {
        this.connection = null;
    }
}
