/*
 * Modes for how a connector is shown, including not at all.
 */
package com.syratec.agentconsole.model;

public enum ConnectorDisplayMode {
    DO_NOT_DISPLAY,
    CURRENT_WINDOW,
    NEW_WINDOW
}
