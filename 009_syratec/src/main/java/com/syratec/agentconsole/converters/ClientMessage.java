/*
 * Holds a JSON payload for a client; toJSON returns null when built empty.
 */
package com.syratec.agentconsole.converters;

import org.json.JSONObject;

public class ClientMessage {
	private JSONObject result = null;

	public ClientMessage() {
	}

	public ClientMessage(JSONObject result) {
		this.result = result;
	}

	public JSONObject toJSON() {
		return result;
	}
}
