// Stand-in for the foundation's performance logging marker, placed on classes whose public methods are timed.
package com.syratec.foundation.performancelogger;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface PerformanceLogger {
}
