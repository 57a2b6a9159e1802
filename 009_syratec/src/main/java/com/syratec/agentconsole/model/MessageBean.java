/*
 * Serializable pair of a long delivery tag and a raw body byte array. The constructor and
 * accessors store and return the same array reference without copying it, so changes made by a
 * caller show through.
 */
package com.syratec.agentconsole.model;

import java.io.Serializable;

public class MessageBean implements Serializable {
  private static final long serialVersionUID = 1L;
  
  private long  deliveryTag;
  private byte[] body = null;

  public MessageBean(long deliveryTag, byte[] message) {
    this.deliveryTag = deliveryTag;
    this.body = message;
  }
  public long  getDeliveryTag() {
    return deliveryTag;
  }

  public byte[] getBody() {
    return body;
  }

  public void setDeliveryTag(long deliveryTag){
    this.deliveryTag = deliveryTag;
  }

  public void setBody(byte[] body) {
    this.body  = body;
  }
}
