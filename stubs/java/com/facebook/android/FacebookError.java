// Stand-in for the legacy Facebook Android SDK (com.facebook.android, not served): an error the API reports.
package com.facebook.android;

/**
 * No message, type or code, unlike the SDK's FacebookError.
 */
public class FacebookError extends RuntimeException {
}
