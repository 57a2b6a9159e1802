package com.syratec.agentconsole.listener;

/**
 * Constants carry no data; they differ only by name.
 */
public enum ListenerType {
  ACD,                  // ACD-only requests
  WEBAGENT,             // Processes all types of message received
  ASYNC;                // AC-only processes async requests
}
