/*
 * onCreate shows a progress dialog and starts the connect, and the client then calls back
 * onConnected or onConnectionFailed. A failure that has a resolution launches it under
 * REQUEST_CODE_RESOLVE_ERROR, and onActivityResult reconnects on success. So the cycle repeats
 * until a connect succeeds or the user cancels. The dialog also serves as a flag, since
 * onConnectionFailed starts a resolution only while the dialog is showing.
 */
package com.torvifen.shagomer.utils.googleplus;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.plus.PlusClient;
import com.torvifen.shagomer.utils.PepUpService;

/**
 * Connects a PlusClient asking for the plus.me scope, and shows a toast naming the signed-in
 * account once connected. Then fills GooglePlusDataStorage, tells PepUpService and finishes.
 */
public class GooglePlusAgent extends Activity implements GooglePlayServicesClient.ConnectionCallbacks,
									     GooglePlayServicesClient.OnConnectionFailedListener {

	private PlusClient plusClient;
	private ProgressDialog connectPrpogress ;
	private Activity activity;
	
	private ConnectionResult connectionResult;
	private static final int REQUEST_CODE_RESOLVE_ERROR = 9000;
	private static final String OAUTH2_PREFIX = "oauth2:";
	private static final String PLUS_WRITE_MOMENT = "https://www.googleapis.com/auth/plus.moments.write";

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		activity = this;
		// Both this arguments register the activity as connection and failure callback; the last
		// argument is the single scope requested.
		plusClient = new PlusClient(activity, this, this, "https://www.googleapis.com/auth/plus.me");
		
	 
		connectPrpogress = new ProgressDialog(activity);
		connectPrpogress.setMessage("Google+ signing in...");
		connectPrpogress.show();
		Log.v("GooglePlusAgent", "onCreate");
		Autorize(this);
	}

	public void Autorize(Context activity)
	{
			plusClient.connect();
			 Log.v("GooglePlusAgent", "autorize");
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		Log.v("GooglePlusAgent", "onConnectionFailed");
		// A failure reported after the dialog is gone only records the result and starts no
		// resolution.
		if(connectPrpogress.isShowing()){
			
			connectPrpogress.dismiss();
			
			if (result.hasResolution()){
				 try {
					result.startResolutionForResult(activity, REQUEST_CODE_RESOLVE_ERROR);
		           
				} catch (IntentSender.SendIntentException e) {
					// If the resolution intent cannot be sent, the connect is retried at once,
					// with the dialog already dismissed.
					plusClient.connect();
				}
			}
			
		}
		// Stored even when no resolution ran; onActivityResult clears it on a successful
		// resolution.
		connectionResult = result;
	}
	@Override
	 public void onActivityResult(int requestCode, int responseCode, Intent intent) {
	        // Only a successful resolution triggers a reconnect, with the progress dialog shown
	        // again so that a further failure starts its own resolution. A cancel leaves the client
	        // disconnected.
	        if (requestCode == REQUEST_CODE_RESOLVE_ERROR
	                && responseCode == Activity.RESULT_OK) {
	            connectionResult = null;
	            connectPrpogress.show();
	            plusClient.connect();
	            Log.v("GooglePlusAgent", "onActivityResult");
	        }
	    }

	@Override
	public void onConnected() {
		String accountName = plusClient.getAccountName();
		
		connectPrpogress.cancel();
		
		Toast.makeText(activity, accountName + " is connected.",
                Toast.LENGTH_LONG).show();
		Log.v("GooglePlusAgent", "connect");
		// The account name is stored as both the user name and the user id.
		GooglePlusDataStorage.setUserName(accountName);
		GooglePlusDataStorage.setUserId(accountName);
		GooglePlusDataStorage.setIsConnected(true);
		PepUpService.googlePlusAuthorized();
		// Runs last, after the storage and PepUpService have been updated, so nothing further
		// happens in this activity.
		finish();
	}
	@Override
	public void onDisconnected() {
		Log.v("GooglePlusAgent", "disconnected");
	}

	
}
