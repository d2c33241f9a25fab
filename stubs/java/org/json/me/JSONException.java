// Stand-in for json-me (org.json.me, not served): its checked exception.
package org.json.me;

public class JSONException extends Exception {
	public JSONException(Throwable cause) {
		super(cause.getMessage(), cause);
	}
}
