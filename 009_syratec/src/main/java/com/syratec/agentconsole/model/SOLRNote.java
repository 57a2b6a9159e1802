/*
 * Holds one note's fields as a name-to-value map, pre-seeded with objtype "note", which callers
 * fill and read through putField and getField using the fieldsNames enum names.
 */
package com.syratec.agentconsole.model;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SOLRNote {

    enum fieldsNames
    {
        id,creation_time,modification_time,note,social_item_id,author_id,name,agent_id,author
    }
    Map<String, String> mapOfFields = new ConcurrentHashMap<>();
    
   
    public SOLRNote()
    {
        mapOfFields.put("objtype","note");
    }
    
    
    
    public String getField(String name) {
        return mapOfFields.get(name);
    }

    /**
     * Null names or values are ignored because ConcurrentHashMap rejects nulls, so unset fields
     * read back as null.
     */
    public void putField(String name, String value) {
        if (name==null || value==null)
            return;
        mapOfFields.put(name, value);
    }
    /**
     * @return the mapOfFields
     */
    public Map<String, String> getMapOfFields() {
        return mapOfFields;
    }

    /**
     * @param mapOfFields the mapOfFields to set
     */
    public void setMapOfFields(Map<String, String> mapOfFields) {
        this.mapOfFields = mapOfFields;
    }
}
