/*
 * Callback for an action's outcome: success, or failure with an error code.
 */
package com.syratec.agentconsole.handler;

public interface ActionStatusReporter {
    void onSuccess();
    void onError(int errorCode);
}
