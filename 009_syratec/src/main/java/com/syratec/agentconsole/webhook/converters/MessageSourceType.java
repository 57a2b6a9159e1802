/*
 * Lists the two sender kinds that an event's "from" attribute can carry.
 */
package com.syratec.agentconsole.webhook.converters;

public enum MessageSourceType {
    USER, SYSTEM
}
