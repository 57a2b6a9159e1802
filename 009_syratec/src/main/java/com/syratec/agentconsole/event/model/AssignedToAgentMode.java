/*
 * Declares the two assignment modes, ACD and CHERRY_PICK, carrying no data.
 */
package com.syratec.agentconsole.event.model;

public enum AssignedToAgentMode {
    ACD, CHERRY_PICK
}
