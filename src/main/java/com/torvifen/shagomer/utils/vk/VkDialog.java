/*
 * Hosts an OAuth sign-in page in a full-window WebView and ends the dialog when the page reaches
 * the callback URL. The WebView client checks every URL it is about to load or starts loading; the
 * first one that begins with the callback URL is read for an error parameter and sent whole to
 * onComplete or, when an error is present, to onError. A load error also reports once through
 * onError. A shared flag ensures that the listener hears at most one outcome and that the dialog
 * closes at that point.
 */
package com.torvifen.shagomer.utils.vk;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * OAuth page in a WebView. The redirect to the callback URL is passed whole to the listener.
 */
public class VkDialog extends Dialog {
	private static final String TAG = "VkDialog";

	public interface VkDialogListener {
		void onComplete(String url);
		void onError(String description);
	}

	private String mUrl;
	private String mCallbackUrl;
	private VkDialogListener mListener;
	/**
	 * Shared by handleRedirect and onReceivedError: shouldOverrideUrlLoading and onPageStarted can
	 * both see the same redirect, and a load error can follow it, but only the first outcome
	 * reaches the listener.
	 */
	private boolean mIsHandled = false;

	public VkDialog(Context context, String url, VkDialogListener listener) {
		// The short form uses VkAgent's callback URL; other providers pass their own.
		this(context, url, VkAgent.CALLBACK_URL, listener);
	}

	public VkDialog(Context context, String url, String callbackUrl, VkDialogListener listener) {
		super(context);
		mUrl = url;
		mCallbackUrl = callbackUrl;
		mListener = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		WebView webView = new WebView(getContext());
		// The sign-in page needs JavaScript to run.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new VkWebViewClient());
		setContentView(webView, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		webView.loadUrl(mUrl);
	}

	/**
	 * True when url is the callback redirect; it is then handled once.
	 */
	private boolean handleRedirect(String url) {
		// A prefix test, so the callback URL with any fragment or query after it counts as the
		// redirect.
		if (url == null || !url.startsWith(mCallbackUrl))
			return false;
		if (!mIsHandled) {
			mIsHandled = true;
			Log.v(TAG, "redirect to callback");
			// The error arrives in the fragment, so '#' is turned into '?' before the parameter is
			// read; with no error the full URL, token included, goes to onComplete.
			String error = Uri.parse(url.replace('#', '?')).getQueryParameter("error");
			if (error == null)
				mListener.onComplete(url);
			else
				mListener.onError(error);
			dismiss();
		}
		// Still true on repeat calls, so the WebView does not load the callback page after the
		// outcome has been handled.
		return true;
	}

	private class VkWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning true stops the WebView from loading the callback URL itself.
			return handleRedirect(url) || super.shouldOverrideUrlLoading(view, url);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Covers redirects that reach onPageStarted without passing shouldOverrideUrlLoading;
			// loading is stopped so the callback page never shows.
			if (handleRedirect(url))
				view.stopLoading();
			else
				super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			Log.v(TAG, "onReceivedError " + description);
			if (!mIsHandled) {
				mIsHandled = true;
				mListener.onError(description);
				dismiss();
			}
		}
	}
}
