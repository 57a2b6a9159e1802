/*
 * Lists the three parties that can end a conversation in a terminate event.
 */
package com.syratec.agentconsole.webhook.converters;

public enum TerminatedByType {
    AGENT, USER, SYSTEM
}
