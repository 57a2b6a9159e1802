package com.syratec.agentconsole.model;

import javax.xml.bind.annotation.XmlRootElement;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JAXB root element. JAXB binding needs the public no-arg constructor and the getter/setter pairs.
 */
@XmlRootElement
public class ConnectorInfo {

	private static final Logger LOGGER = LoggerFactory.getLogger(ConnectorInfo.class);

	private String id;
	private String connectorId;
	private String url;
	private ConnectorHttpMethod httpMethod;
	private String payload;
	private ConnectorDisplayMode displayMode;
	private ConnectorDisplayMode ctiDisplayMode;
	private String channel;
	private boolean reusedSingleTab;

	/**
	 * Required by JAXB. All fields start as null or false.
	 */
	public ConnectorInfo() {
	}

	/**
	 * @return the id
	 */
	public String getId() {
		return id;
	}

	/**
	 * @param id the id to set
	 */
	public void setId(String id) {
		this.id = id;
	}

	/**
	 * @return the connectorId
	 */
	public String getConnectorId() {
		return connectorId;
	}

	/**
	 * @param connectorId the connectorId to set
	 */
	public void setConnectorId(String connectorId) {
		this.connectorId = connectorId;
	}

	/**
	 * @return the url
	 */
	public String getUrl() {
		return url;
	}

	/**
	 * @param url the url to set
	 */
	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * @return the httpMethod
	 */
	public ConnectorHttpMethod getHttpMethod() {
		return httpMethod;
	}

	/**
	 * @param httpMethod the httpMethod to set
	 */
	public void setHttpMethod(ConnectorHttpMethod httpMethod) {
		this.httpMethod = httpMethod;
	}

	/**
	 * @return the payload
	 */
	public String getPayload() {
		return payload;
	}

	/**
	 * @param payload the payload to set
	 */
	public void setPayload(String payload) {
		this.payload = payload;
	}

	/**
	 * @return the displayMode
	 */
	public ConnectorDisplayMode getDisplayMode() {
		return displayMode;
	}

	/**
	 * @param displayMode the displayMode to set
	 */
	public void setDisplayMode(ConnectorDisplayMode displayMode) {
		this.displayMode = displayMode;
	}

	/**
	 * @return the ctiDisplayMode
	 */
	public ConnectorDisplayMode getCtiDisplayMode() {
		return ctiDisplayMode;
	}

	/**
	 * @param ctiDisplayMode the ctiDisplayMode to set
	 */
	public void setCtiDisplayMode(ConnectorDisplayMode ctiDisplayMode) {
		this.ctiDisplayMode = ctiDisplayMode;
	}

	public String getChannel() {
		return channel;
	}

	public void setChannel(String channel) {
		this.channel = channel;
	}

	/**
	 * @return the reusedSingleTab
	 */
	public boolean isReusedSingleTab() {
		return reusedSingleTab;
	}

	/**
	 * @param reusedSingleTab the reusedSingleTab to set
	 */
	public void setReusedSingleTab(boolean reusedSingleTab) {
		this.reusedSingleTab = reusedSingleTab;
	}

	/**
	 * Includes url and payload verbatim.
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("ConnectorInfo [id=").append(id).append(", connectorId=").append(connectorId).append(", url=")
				.append(url).append(", httpMethod=").append(httpMethod).append(", payload=").append(payload)
				.append(", displayMode=").append(displayMode).append(", ctiDisplayMode=").append(ctiDisplayMode)
				.append(", channel=").append(channel).append(", reusedSingleTab=").append(reusedSingleTab)
				.append("]");

		return builder.toString();
	}

	/**
	 * org.json removes a key when its value is null, so unset fields are absent from the result
	 * rather than null. If a put throws, the fields added before it are still returned.
	 */
	public JSONObject toJSON() {
		JSONObject lvJSON = new JSONObject();

		try {
			lvJSON.put("id", id);
			lvJSON.put("connectorId",connectorId);
			lvJSON.put("url",url);
			lvJSON.put("httpMethod",httpMethod);
			lvJSON.put("payload",payload);
			lvJSON.put("displayMode",displayMode);
			lvJSON.put("ctiDisplayMode",ctiDisplayMode);
			lvJSON.put("reusedSingleTab",reusedSingleTab);
			lvJSON.put("channel",channel);
		} catch (Exception e) {
            LOGGER.error("Unexpected error", e);
		}

		return lvJSON;
	}


}
