/*
 * Holds a JSON payload bound for ACD; toJSON returns null when built empty.
 */
package com.syratec.agentconsole.converters;

import org.json.JSONObject;

public class ACDMessage {	
    private JSONObject result = null;

	public ACDMessage() {
	}

	public ACDMessage(JSONObject result) {
		this.result = result;
	}

	public JSONObject toJSON() {
		return result;
	}
}
