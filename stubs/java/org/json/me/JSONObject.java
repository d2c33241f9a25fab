// Stand-in for json-me (org.json.me, not served): hands on to android's org.json.JSONObject and turns its
// exceptions into org.json.me.JSONException.
package org.json.me;

public class JSONObject {
	public static final Object NULL = org.json.JSONObject.NULL;
	private final org.json.JSONObject object;

	public JSONObject() {
		object = new org.json.JSONObject();
	}

	public JSONObject(String source) throws JSONException {
		try {
			object = new org.json.JSONObject(source);
		} catch (org.json.JSONException e) {
			throw new JSONException(e);
		}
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
		try {
			return object.getString(key);
		} catch (org.json.JSONException e) {
			throw new JSONException(e);
		}
	}

	public int getInt(String key) throws JSONException {
		try {
			return object.getInt(key);
		} catch (org.json.JSONException e) {
			throw new JSONException(e);
		}
	}

	public long getLong(String key) throws JSONException {
		try {
			return object.getLong(key);
		} catch (org.json.JSONException e) {
			throw new JSONException(e);
		}
	}

	public double getDouble(String key) throws JSONException {
		try {
			return object.getDouble(key);
		} catch (org.json.JSONException e) {
			throw new JSONException(e);
		}
	}

	public boolean getBoolean(String key) throws JSONException {
		try {
			return object.getBoolean(key);
		} catch (org.json.JSONException e) {
			throw new JSONException(e);
		}
	}

	public JSONObject getJSONObject(String key) throws JSONException {
		try {
			return new JSONObject(object.getJSONObject(key));
		} catch (org.json.JSONException e) {
			throw new JSONException(e);
		}
	}

	public JSONArray getJSONArray(String key) throws JSONException {
		try {
			return new JSONArray(object.getJSONArray(key));
		} catch (org.json.JSONException e) {
			throw new JSONException(e);
		}
	}

	/** A null value drops the key. */
	public JSONObject put(String key, Object value) throws JSONException {
		try {
			object.put(key, value instanceof JSONObject ? ((JSONObject) value).object : value);
		} catch (org.json.JSONException e) {
			throw new JSONException(e);
		}
		return this;
	}

	public JSONObject put(String key, int value) throws JSONException {
		return put(key, Integer.valueOf(value));
	}

	public JSONObject putOpt(String key, Object value) throws JSONException {
		return key != null && value != null ? put(key, value) : this;
	}

	public String toString(int indentFactor) throws JSONException {
		try {
			return object.toString(indentFactor);
		} catch (org.json.JSONException e) {
			throw new JSONException(e);
		}
	}

	@Override
	public String toString() {
		return object.toString();
	}
}
