/*
 * A one-method callback that receives an Intent, matching the signature of
 * TwitterProvider.Registered, which handles the OAuth callback intent.
 */
package com.elsarex.socialnetwork;

import android.content.Intent;

public interface TwitterRegisterCallback {
	void Registered(Intent intent);
}
