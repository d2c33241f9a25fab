/*
 * Callback that receives a bitmap together with the URL it was loaded from.
 */
package com.torvifen.shagomer.imageholder;

import android.graphics.Bitmap;

public interface IPinLoadListener {
	public void onPinLoad(String url, Bitmap image);
}
