/*
 * Immutable value of one attribute for a tenant, profile and item, set once in the constructor
 * with no setters, and written to JSON in two shapes.
 */
package com.syratec.agentconsole.model;

import org.json.JSONObject;

public class AttributeValue {

	private String id;
	private String attributeId;
	private Long tenantId;
	private Long profileId;
	private String attributeValue;
	private String itemId;

	public AttributeValue(String p_id, String p_attributeId, Long p_tenantId, Long p_profileId, String p_attributeValue,String p_itemId) {
		id = p_id;
		attributeId = p_attributeId;
		tenantId = p_tenantId;
		profileId = p_profileId;
		attributeValue = p_attributeValue;
		itemId = p_itemId;
	}

	/**
	 * Only id and attributeValue are written; org.json drops a key whose value is null, so a null
	 * id leaves no id key.
	 */
	public JSONObject toJSON() {
		try {
			JSONObject jsonobj = new JSONObject();
			jsonobj.put("id", id);
			jsonobj.put("attributeValue", attributeValue);
			return jsonobj;
		} catch (Exception ex) {

		}
		return null;
	}

	/**
	 * Pairs the attribute id with this value's own id, which is written under the name valueId.
	 */
	public JSONObject toJSONId_Id() {
		try {
			JSONObject jsonobj = new JSONObject();
			jsonobj.put("attributeId", attributeId);
			jsonobj.put("valueId", id);
			return jsonobj;
		} catch (Exception ex) {

		}
		return null;
	}

	
	public String getId() {
		return id;
	}

	public String getAttributeId() {
		return attributeId;
	}

	public Long getTenantId() {
		return tenantId;
	}

	public Long getProfileId() {
		return profileId;
	}

	public String getAttributeValue() {
		return attributeValue;
	}

	public String getItemId() {
		return itemId;
	}
}
