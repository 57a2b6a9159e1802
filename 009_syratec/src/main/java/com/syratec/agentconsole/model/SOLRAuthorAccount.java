/*
 * Holds one author account's fields as string pairs in a thread-safe map, seeded with a fixed
 * objtype entry, and turns them into a JSON object with camelCase keys. The typed getters and
 * toJSON all read through getField, while putField and setMapOfFields write the map.
 */
package com.syratec.agentconsole.model;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class SOLRAuthorAccount {
	Map<String,String> mapOfFields = new ConcurrentHashMap<String, String>();
	
	/**
	 * Constant names are the snake_case map keys; toJSON renames each to camelCase, so handle_name
	 * becomes handleName.
	 */
	public static enum  fieldsNames {
		id, 
		type, 
		handle_name, 
		handle_id, 
		image_url, 
		update_time, 
		relation, 
		profile_url
	}
	
	public SOLRAuthorAccount() {
		// objtype is not among the constants, so toJSON never emits it.
		mapOfFields.put("objtype", "account");
	}
	
	public JSONObject toJSON() {
		try {
			JSONObject lvJSON = new JSONObject();
			// With org.json, putting a null value removes the key, so unset fields are left out
			// instead of written as null.
			lvJSON.put("id", getField(fieldsNames.id.name()));
			lvJSON.put("type", getField(fieldsNames.type.name()));
			lvJSON.put("handleName", getField(fieldsNames.handle_name.name()));
			lvJSON.put("handleId", getField(fieldsNames.handle_id.name()));
			lvJSON.put("imageURL", getField(fieldsNames.image_url.name()));
			lvJSON.put("updateTime", getField(fieldsNames.update_time.name()));
			lvJSON.put("relation", getField(fieldsNames.relation.name()));
			lvJSON.put("profileURL", getField(fieldsNames.profile_url.name()));
			
			return lvJSON;
		} catch (Exception e) {
			// Any failure gives null, so callers must check for it.
			return null;
		}
		
	}
	
	public String getField(String name) {
		return mapOfFields.get(name);
	}
	
	public String getHandleId() {
		return getField(fieldsNames.handle_id.name());
	}
	
	public String getHandleName() {
		return getField(fieldsNames.handle_name.name());
	}
	
	public String getImageURL() {
		return getField(fieldsNames.image_url.name());
	}
	public String getUpdateTime() {
		return getField(fieldsNames.update_time.name());
	}
	
	public String getRelation() {
		return getField(fieldsNames.relation.name());
	}
	
	public String getProfileURL() {
		return getField(fieldsNames.profile_url.name());
	}

	public String getType() {
		return getField(fieldsNames.type.name());
	}
	
	
	public void putField (String name,String value) {
		// ConcurrentHashMap rejects null keys and values, so this guard drops such pairs instead
		// of throwing.
		if (name != null && value != null) {
			mapOfFields.put(name, value);
		}
	}
	
	/**
	 * @return the mapOfFields
	 */
	public Map<String, String> getMapOfFields() {
		// Returns the live map, so changes made through it change this account.
		return mapOfFields;
	}

	/**
	 * @param mapOfFields the mapOfFields to set
	 */
	public void setMapOfFields(Map<String, String> mapOfFields) {
		// Replaces the whole map, so the objtype entry stays only if the new map has it.
		this.mapOfFields = mapOfFields;
	}


}
