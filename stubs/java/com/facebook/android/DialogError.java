// Stand-in for the legacy Facebook Android SDK (com.facebook.android, not served): a failed login dialog.
package com.facebook.android;

public class DialogError extends Throwable {
	public DialogError(String message, int errorCode, String failingUrl) {
		// Code and URL survive only in the message; the SDK's DialogError also has getters for
		// them.
		super(message + " (" + errorCode + ", " + failingUrl + ")");
	}
}
