/*
 * Unchecked exception that carries a numeric id and an optional key-value context map. Its setters
 * return the same instance, so calls can be chained. The id starts at -1 and becomes 500 when only
 * a cause is given; the constructors that take an id overwrite it after delegating.
 */
package com.syratec.db.exception;

import java.util.HashMap;
import java.util.Map;

public class SccRuntimeException extends RuntimeException {
  private static final long serialVersionUID = 1L;

  private long id = -1;
  private Map<String, ?> context;

  public SccRuntimeException() {
    // Passing null here uses up the single initCause call Java allows, so a later initCause on
    // this instance throws IllegalStateException.
    super.initCause(null);
  }

  public SccRuntimeException(final String reasonText) {
    super(reasonText);
    super.initCause(null);
  }

  public SccRuntimeException(final Throwable cause) {
    super(cause);
    id = 500;
  }

  public SccRuntimeException(final long id, final Throwable cause) {
    this(cause);
    this.id = id;
  }

  public SccRuntimeException(final String msg, final Throwable cause) {
    super(msg, cause);
  }

  public SccRuntimeException(final long id, final String msg, final Throwable cause) {
    this(msg, cause);
    this.id = id;
  }

  public long getId() {
    return id;
  }

  public SccRuntimeException setId(final long id) {
    this.id = id;
    return this;
  }

  public Map<String, ?> getContext() {
    return context;
  }

  public SccRuntimeException setContext(final Map<String, Object> context) {
    this.context = context;
    return this;
  }

  public SccRuntimeException addContext(final String key, final Object value) {
    if (this.context == null) {
      // A Map<String, ?> cannot accept put, hence the raw cast below. Only the reference from
      // setContext is stored, so a map passed in there is written into directly.
      context = new HashMap<>();
    }
    ((Map) context).put(key, value);
    return this;
  }

  @Override
  public String toString() {
    final StringBuilder buf = new StringBuilder("SccRuntimeException[");
    buf.append("id:").append(id);
    if (getMessage() != null)
      buf.append(" msg:").append(getMessage());
    if ((context != null) && !context.isEmpty())
      buf.append(" context:").append(context);
    buf.append("]");
    return buf.toString();
  }

}
