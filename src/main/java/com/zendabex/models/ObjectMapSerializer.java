/*
 * Converts a feature's property map to and from JSON with Gson, turning known keys into their
 * model types and other values into plain ones. Key matching ignores case. Serializing writes
 * contact and openingHours as objects and every other value as its toString text. Deserializing
 * builds a HashMap in which "fields" is a HashMap of DataField, the shape MPLocation.getField
 * looks for first.
 */
package com.zendabex.models;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.reflect.TypeToken;
import com.zendabex.debug.dbglog;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ObjectMapSerializer implements JsonSerializer<Map<String,Object>>,JsonDeserializer<Map<String,Object>> {

	@Override
	public JsonElement serialize(Map<String, Object> src, Type typeOfSrc,
			JsonSerializationContext context) {
		JsonObject json = new JsonObject();
        // A plain Gson is used for nested values, so this adapter is not applied to them.
        Gson gson = new Gson();
        for(String key : src.keySet()){
        	// Every value other than contact or openingHours becomes a JSON string, so a number or
        	// boolean written here reads back as a String.
        	if(key.equalsIgnoreCase("contact"))
        		json.add(key, gson.toJsonTree(src.get(key),ContactModule.class));
        	else if(key.equalsIgnoreCase("openingHours"))
        		json.add(key, gson.toJsonTree(src.get(key),OpeningHoursModule.class));
        	else json.addProperty(key, src.get(key).toString() );
        }
        return json;
	}

	@Override
	public Map<String, Object> deserialize(JsonElement json, Type typeOfT,
			JsonDeserializationContext context) throws JsonParseException {
		Set<Map.Entry<String, JsonElement>> set = json.getAsJsonObject().entrySet();
		Map<String,Object> output = new HashMap<String,Object>();
		String key;
    	Gson gson = new Gson();
		for(Map.Entry<String, JsonElement> entry : set){
			// Each key is parsed on its own; a failure is logged and only that key is left out of
			// the output.
			try {
				key = entry.getKey();
				
				if(key.equalsIgnoreCase("contact"))
					output.put(entry.getKey(), gson.fromJson(entry.getValue(), ContactModule.class));
				else if(key.equalsIgnoreCase("openingHours"))
	    			output.put(key, gson.fromJson(entry.getValue(), OpeningHoursModule.class));
				else if(key.equalsIgnoreCase("aliases")){
					Type newType = new TypeToken<List<String>>(){}.getType();
					output.put(key, gson.fromJson(entry.getValue(), newType));
				}else if(key.equalsIgnoreCase("categories")){
					// Categories come back as a map from string to string.
					Type newType = new TypeToken<HashMap<String,String>>(){}.getType();
					output.put(key, gson.fromJson(entry.getValue(), newType));
				}else if(key.equalsIgnoreCase("fields")){
					Type newType = new TypeToken<HashMap<String,DataField>>(){}.getType();
					output.put(key, gson.fromJson(entry.getValue(), newType));
				}else if(key.equalsIgnoreCase("displayRule")){
	    			output.put(key, gson.fromJson(entry.getValue(), DisplayRule.class));
				}else{
					// For any other key, a quoted primitive becomes a String and true or false
					// becomes a Boolean; numbers, nulls and arrays add no entry, and nested
					// objects are read as generic Gson maps.
					JsonElement value = entry.getValue();
					if(value.isJsonPrimitive()){
						String str = value.toString();
						if(str.startsWith("\"")){
							output.put(key, gson.fromJson(value, String.class));
						}else if(str.equalsIgnoreCase("true") || str.equalsIgnoreCase("false")){
							output.put(key, gson.fromJson(value, Boolean.class));
						}
					}else if(value.isJsonObject()){
						output.put(key, gson.fromJson(value, Object.class));
					}
				}
					
					
			}catch(Exception e){ 
				dbglog.Log("Failed to parse key: "+entry.getKey()+"from: "+json);	
			}
		}
		return output;
	}


}
