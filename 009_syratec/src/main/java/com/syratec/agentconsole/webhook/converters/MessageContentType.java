/*
 * Lists the two content kinds that an event's contentType can carry.
 */
package com.syratec.agentconsole.webhook.converters;

public enum MessageContentType {
    TEXT, RICHTEXT
}
