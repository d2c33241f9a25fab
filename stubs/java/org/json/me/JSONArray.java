// Stand-in for json-me (org.json.me, not served): hands on to android's org.json.JSONArray.
package org.json.me;

public class JSONArray {
	private final org.json.JSONArray array;

	JSONArray(org.json.JSONArray array) {
		this.array = array;
	}

	public int length() {
		return array.length();
	}

	public JSONObject getJSONObject(int index) throws JSONException {
		return new JSONObject(JSONObject.handOn(() -> array.getJSONObject(index)));
	}
}
