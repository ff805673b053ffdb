package com.cydelor.lib.json;

import org.json.JSONObject;

/**
 * A JSON object parsed from text; reading and writing are org.json's.
 */
public final class JsonObject extends JSONObject {

	public JsonObject(String json) {
		super(json);
	}
}
