/*
 * Tomcat pool properties subclass that adds only a serialization version.
 */
package com.syratec.db.tomcat;

import org.apache.tomcat.jdbc.pool.PoolProperties;

public class F9PoolProperties extends PoolProperties {
    private static final long serialVersionUID = 1L;
}
