/*
 * HTTP methods a connector request can use.
 */
package com.syratec.agentconsole.model;

public enum ConnectorHttpMethod {
	GET,
	POST
}
