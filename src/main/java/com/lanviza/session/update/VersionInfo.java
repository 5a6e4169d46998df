/*
 * Stores the last known app version as a nullable Long and converts it to and from JSON under the
 * key lastKnownVersion.
 */
package com.lanviza.session.update;

import com.lanviza.data.json.JsonObjectMap;

import org.json.JSONException;
import org.json.JSONObject;

public class VersionInfo {
	private Long lastKnownVersion;

	public VersionInfo(Long lastKnownVersion) {
		this.lastKnownVersion = lastKnownVersion;
	}

	/**
	 * A null or unparsable string, or one without the key, gives a null version; a key that is
	 * present is read with optLong.
	 */
	static public VersionInfo fromJson(String jsonString) {
		if (null == jsonString) {
			return new VersionInfo(null);
		}

		JSONObject jsonObject;

		try {
			jsonObject = new JsonObjectMap(jsonString);
		} catch (JSONException e) {
			jsonObject = new JsonObjectMap();
		}

		if (jsonObject.has("lastKnownVersion")) {
			long lastKnownVersion = jsonObject.optLong("lastKnownVersion");

			return new VersionInfo(lastKnownVersion);
		}

		return new VersionInfo(null);
	}

	public Long getLastKnownVersion() {
		return lastKnownVersion;
	}

	/**
	 * Writes the value under the same key that fromJson reads.
	 */
	public String toJson() {
		JsonObjectMap json = new JsonObjectMap();

		json.put("lastKnownVersion", lastKnownVersion);

		return json.toString();
	}
}
