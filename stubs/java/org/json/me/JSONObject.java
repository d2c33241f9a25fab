// Stand-in for json-me (org.json.me, not served): hands on to android's org.json.JSONObject and turns its
// exceptions into org.json.me.JSONException.
package org.json.me;

public class JSONObject {
	public static final Object NULL = org.json.JSONObject.NULL;
	private final org.json.JSONObject object;

	/** A call into android's org.json. */
	interface Call<T> {
		T run() throws org.json.JSONException;
	}

	/** Runs the call, its org.json.JSONException turned into org.json.me.JSONException. */
	static <T> T handOn(Call<T> call) throws JSONException {
		try {
			return call.run();
		} catch (org.json.JSONException e) {
			throw new JSONException(e);
		}
	}

	public JSONObject() {
		object = new org.json.JSONObject();
	}

	public JSONObject(String source) throws JSONException {
		object = handOn(() -> new org.json.JSONObject(source));
	}

	JSONObject(org.json.JSONObject object) {
		this.object = object;
	}

	public boolean has(String key) {
		return object.has(key);
	}

	public boolean isNull(String key) {
		return object.isNull(key);
	}

	public String getString(String key) throws JSONException {
		return handOn(() -> object.getString(key));
	}

	public int getInt(String key) throws JSONException {
		return handOn(() -> object.getInt(key));
	}

	public long getLong(String key) throws JSONException {
		return handOn(() -> object.getLong(key));
	}

	public double getDouble(String key) throws JSONException {
		return handOn(() -> object.getDouble(key));
	}

	public boolean getBoolean(String key) throws JSONException {
		return handOn(() -> object.getBoolean(key));
	}

	public JSONObject getJSONObject(String key) throws JSONException {
		return new JSONObject(handOn(() -> object.getJSONObject(key)));
	}

	public JSONArray getJSONArray(String key) throws JSONException {
		return new JSONArray(handOn(() -> object.getJSONArray(key)));
	}

	/** A null value drops the key. */
	public JSONObject put(String key, Object value) throws JSONException {
		handOn(() -> object.put(key, value instanceof JSONObject ? ((JSONObject) value).object : value));
		return this;
	}

	public JSONObject put(String key, int value) throws JSONException {
		return put(key, Integer.valueOf(value));
	}

	public JSONObject putOpt(String key, Object value) throws JSONException {
		return key != null && value != null ? put(key, value) : this;
	}

	public String toString(int indentFactor) throws JSONException {
		return handOn(() -> object.toString(indentFactor));
	}

	@Override
	public String toString() {
		return object.toString();
	}
}
