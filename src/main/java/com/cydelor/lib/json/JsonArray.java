package com.cydelor.lib.json;

import org.json.JSONArray;

/**
 * A JSON array parsed from text; reading and writing are org.json's.
 */
public final class JsonArray extends JSONArray {

	public JsonArray(String json) {
		super(json);
	}

	/** The element at index as a JsonObject; throws when it is not an object. */
	public final JsonObject getObject(int index) {
		return new JsonObject(getJSONObject(index).toString());
	}
}
