/*
 * Four states telling whether a response is a first response, and of which kind.
 */
package com.syratec.agentconsole.model;

public enum FirstResponseState {
    NOT_FIRST_RESPONSE,
    FIRST_INTERACTION_RESPONSE,
    FIRST_AGENT_RESPONSE,
    FIRST_AGENT_RESPONSE_AFTER_TRANSFER
}
