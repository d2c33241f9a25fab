/*
 * Static helpers shared by the app's activities: closing or killing the app, an OK-only alert, a
 * progress-dialog AsyncTask base, a custom two-button dialog, and navigation to the picture taker
 * and main menu. The MENU_ constants serve as request codes for startActivityForResult. The
 * navigation helpers finish the calling activity unless its class is exactly TabController.
 */
package com.torvifen.shagomer.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.torvifen.shagomer.R;
import com.torvifen.shagomer.utils.PictureTaker;

public class ActivitiesHandler 	{
	/**
	 * Sets result code 7 before finishing, so the activity that started this one sees 7 in
	 * onActivityResult.
	 */
	static public void FinishAll (Activity context) {
		context.setResult(7);
		context.finish();
	}
	
	public static final int
	MENU_MAIN = 1,
	MENU_TRACK = 2,
	MENU_SCORES = 3,
	MENU_ABOUT = 4,
	MENU_QUIT = 5,
	MENU_PICTURE_TAKER = 6,
	MENU_MENU_SCREEN =7;
	
	/**
	 * Finishes the activity, then kills the current process by its own pid, which ends every
	 * component running in it.
	 */
	public static void ExitApp (Activity mActivity) {
		Log.v("ActivityHandler","exit from activity "+mActivity.getClass());
		ActivitiesHandler.FinishAll(mActivity);
		int p = android.os.Process.myPid();
		android.os.Process.killProcess(p);
	}

	/**
	 * Shows an alert that cannot be cancelled and whose only OK button closes it; a null activity
	 * shows nothing.
	 */
	static public void ShowMessage(Activity mContext, String textToShow) {
		if (mContext != null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setMessage(textToShow).setCancelable(false)
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
			AlertDialog alert = builder.create();
			alert.show();
		}
	}

	/**
	 * Base for tasks that show an indeterminate please-wait dialog while they run; doInBackground
	 * here does no work and returns at once.
	 */
	static public class CustomAsyncTaskWithOutParams extends AsyncTask<Void, Void, Void>
	{
		private ProgressDialog dialog;
		private Activity mContext;
		private boolean cancelable;
		
		CustomAsyncTaskWithOutParams(Activity mContext, boolean cancelable) 
		{
			this.mContext = mContext;
			this.cancelable = cancelable;
		}	
		
		@Override
		protected void onPreExecute() 
		{
			super.onPreExecute();
			dialog = new ProgressDialog(mContext);
			dialog.setMessage(mContext.getResources().getString(R.string.please_wait));
			dialog.setIndeterminate(true);
			dialog.setCancelable(cancelable);
			// Back or outside taps reach this listener only when cancelable is true. cancel(true)
			// then interrupts the task, and onPostExecute is skipped because the cancel has
			// already closed the dialog.
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() 
			{
				
				@Override
				public void onCancel(DialogInterface dialog) 
				{
					if (cancelable)
						CustomAsyncTaskWithOutParams.this.cancel(true);
				}
			});
			dialog.show();
		}		   
		
		@Override
		protected Void doInBackground(Void... arg0) 
		{			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void unused) 
		{
			super.onPostExecute(unused);
			// A subclass that overrides onPostExecute must call super, or the dialog stays on
			// screen.
			dialog.dismiss();
		}
		
		/**
		 * Starts the task with a null argument array, so callers need not pass one.
		 */
		public void execute() 
		{
			this.execute((Void[]) null);
		}
	}


	/**
	 * Header and message stay hidden until they are given non-empty text; the OK and Close buttons
	 * run their hook first and then dismiss.
	 */
	static public class CustomDialog extends Dialog
	{
		private Button buttonOk;
		private TextView textViewHeader, textViewMessage;

		public CustomDialog(Context mContext)
		{
			super(mContext, R.style.ThemeDialogCustom);
			// requestWindowFeature must come before setContentView, which Android requires for
			// window features.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView (R.layout.dialog_layout);

			textViewHeader = (TextView) findViewById(R.id.textViewHeader);
			if (textViewHeader != null)
				textViewHeader.setVisibility(View.GONE);

			textViewMessage = (TextView) findViewById(R.id.textViewMessage);
			if (textViewMessage != null)
				textViewMessage.setVisibility(View.GONE);

			// buttonOk and buttonClose are not null-checked, so the layout must contain both.
			buttonOk = (Button) findViewById(R.id.buttonOk);
			buttonOk.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0)
				{
					onButtonOkClicked ();
					dismiss();
				}
			});

			Button buttonClose = (Button) findViewById(R.id.buttonClose);
			buttonClose.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0)
				{
					onButtonCloseClicked();
					dismiss();
				}
			});


		}

		/**
		 * Empty hooks that subclasses override; each runs before the dialog is dismissed.
		 */
		public void onButtonOkClicked() {}
		public void onButtonCloseClicked() {}

		public void setButtonOkDrawable (int resId) {
			buttonOk.setBackgroundResource(resId);
		}
		
		/**
		 * A null or empty header leaves the view as it was: hidden, or showing the previous text.
		 */
		public void setHeader(String header) {
			if (textViewHeader != null)
			if (header != null && header.length() != 0) {
				textViewHeader.setVisibility(View.VISIBLE);
				textViewHeader.setText(header);
			}
		}
		
		public void setText(String message) {
			if (textViewMessage != null)
			if (message != null && message.length() != 0) {
				textViewMessage.setVisibility(View.VISIBLE);
				textViewMessage.setText(message);
			}
		}

		public void setOkButtonVisible (boolean visible) {
			if (visible)
			buttonOk.setVisibility(View.VISIBLE);
			else
			buttonOk.setVisibility(View.GONE);
		}

		/**
		 * textViewMessage must exist in the layout, because this method does not apply the null
		 * check the setters use.
		 */
		public void setTextMessageGravityCentr () {
			textViewMessage.setGravity(Gravity.CENTER_HORIZONTAL);
		}

	}

	/**
	 * Starts PictureTaker with request code MENU_PICTURE_TAKER (6). The class test is an exact
	 * match, so a subclass of TabController is still finished.
	 */
	static public void StartPictureTaker(Activity mActivity)
	{
		Intent mIntent = new Intent(mActivity, PictureTaker.class);
		mActivity.startActivityForResult(mIntent, MENU_PICTURE_TAKER);

		if (!mActivity.getClass().equals(TabController.class))		// TabController не закрываем
			mActivity.finish();
	}

	/**
	 * Follows the same pattern with request code MENU_MENU_SCREEN (7).
	 */
	static public void StartMainMenu (Activity mActivity) {
		Intent myIntent = new Intent(mActivity, MainMenuActivity.class);
		mActivity.startActivityForResult(myIntent, MENU_MENU_SCREEN);
		if (!mActivity.getClass().equals(TabController.class))		// TabController не закрываем
			mActivity.finish();
	}
}
