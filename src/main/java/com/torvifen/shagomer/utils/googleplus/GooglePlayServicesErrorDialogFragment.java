/*
 * Shows the Google Play Services error dialog as a DialogFragment, taking the error code and the
 * request code from its arguments bundle.
 */
package com.torvifen.shagomer.utils.googleplus;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.google.android.gms.common.GooglePlayServicesUtil;

public final class GooglePlayServicesErrorDialogFragment extends DialogFragment
{

	//==========================================================
	// Constants
	//==========================================================

	public static final String ARG_ERROR_CODE = "errorCode";
	public static final String ARG_REQUEST_CODE = "requestCode";

	//==========================================================
	// Methods for/from SuperClass/Interfaces
	//==========================================================

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// Arguments must be set with both keys before the fragment is shown, since Bundle.getInt
		// returns 0 for a missing key. The request code is what the activity's result callback
		// receives when the user acts on the dialog.
		final Bundle args = this.getArguments();
		return GooglePlayServicesUtil.getErrorDialog(args.getInt(ARG_ERROR_CODE), this.getActivity(), args.getInt(ARG_REQUEST_CODE));
	}
}
