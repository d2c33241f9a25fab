/*
 * Hosts the app's tabbed map screen. Once the user is authorized and the background service is
 * alive, it sets up a three-button tab bar whose buttons swap layouts into MainTabLayout:
 * recording controls, a map of tracks, and a profile menu. At start it shows a statistics screen
 * or a first-run personal-settings form. Recording starts and stops through PepUpService, and the
 * end-of-track screen stops the activity on a worker thread and reports the server result. Network
 * work runs on threads or async tasks, which touch views back on the UI thread. The selected tab
 * index lives in the "PepUpPrefsFile" preferences.
 */
package com.torvifen.shagomer.view;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.maps.MapActivity;
import com.torvifen.shagomer.R;
import com.torvifen.shagomer.model.DetailedTrackInfo;
import com.torvifen.shagomer.model.PhysiqueTestData;
import com.torvifen.shagomer.model.TrackResult;
import com.torvifen.shagomer.model.TrackStartPointsResult;
import com.torvifen.shagomer.model.TrainingScheduleDataAdapter;
import com.torvifen.shagomer.model.UserInfo;
import com.torvifen.shagomer.model.interfaces.IChallengeUserChoiceListener;
import com.torvifen.shagomer.model.interfaces.IGameMainView;
import com.torvifen.shagomer.model.interfaces.IGetFriendsListener;
import com.torvifen.shagomer.model.interfaces.IShowDetailedTrackListener;
import com.torvifen.shagomer.utils.JSONAgent;
import com.torvifen.shagomer.utils.PepUpService;
import com.torvifen.shagomer.utils.SettingsSaver;
import com.torvifen.shagomer.utils.ShagomerApplication;
import com.torvifen.shagomer.utils.facebook.FBFriend;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The friend-list and user-choice callbacks are accepted and do nothing; the IGameMainView
 * callbacks update whichever of their views the current layout contains.
 */
public class TabController extends MapActivity
		implements IGetFriendsListener, IChallengeUserChoiceListener, IGameMainView {
	private static final String TAG = "TabController";
	/**
	 * Tab indices, matching the order in which setMainView fills both drawable lists and
	 * InitTabButtonControllers fills mTabButtons; SetTabButtonSelected switches on them to pick
	 * the content.
	 */
	private static final int MAIN_BUTTON_INDEX = 0;
	private static final int MAP_BUTTON_INDEX = 1;
	private static final int ACCEL_BUTTON_INDEX = 2;

	/**
	 * Static, so every instance of this activity shares it; StopActivitySafe sets it before
	 * starting its stop thread and that thread clears it, so one stop at a time runs.
	 */
	private static Boolean isSomethingProcessing = false;
	/**
	 * Loaded from the fedra.otf asset in onCreate and applied to the number views; it is null
	 * until the first successful onCreate.
	 */
	public static Typeface textFont = null;

	private SettingsSaver mSettingsSaver;
	/**
	 * Static handle to the most recently created instance, assigned in onCreate and used as the
	 * context for inflating layouts, dialogs and async tasks.
	 */
	private static TabController mContext;
	/**
	 * Index of the shown tab, -1 meaning none; saved to and restored from the preferences under
	 * "TabButtonSelected".
	 */
	private int mTabButtonSelected = -1;

	/**
	 * Bound to the thread that constructs the activity, so time updates posted by setTimeUpdate
	 * from another thread are handled where views can be changed.
	 */
	private Handler mUpdateTimeHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// A message whose what is 0, meaning a track time of 0, is dropped, so the timer and
			// distance text keep their previous values.
			if (msg.what != 0) {
				updateTimeLength(msg.what, msg.arg1);
			}
		}
	};

	/**
	 * Built with the activity; the map methods add its view into MainTabLayout, and onDestroy
	 * closes its table.
	 */
	private MapTab mMapTab = new MapTab();

	/**
	 * Position i in this list and in both drawable lists belongs to the same tab. The buttons come
	 * from InitTabButtonControllers and the drawables from setMainView.
	 */
	private List<Button> mTabButtons = new ArrayList<Button>();
	private List<Integer> mTabDrawSelectedIndex = new ArrayList<Integer>();
	private List<Integer> mTabDrawIndex = new ArrayList<Integer>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// An unauthorized user is sent to the main menu, and this activity finishes without
		// building any UI.
		if (!PepUpService.IsUserAuthorized()) {
			Intent intent = new Intent(ShagomerApplication.getApplication(), MainMenuActivity.class);
			startActivity(intent);
			finish();
		} else {
			Log.v(TAG, "onCreate; service is alive" + PepUpService.isAlive());
			// checkPepupService returns true only after it has already opened the main menu and
			// finished this activity, so setup continues only while the service is alive.
			boolean res = checkPepupService();
			if (!res) {
				// Hands this activity to the service as its main game view, the role described by
				// the IGameMainView methods below.
				PepUpService.setMainGameView(this);
				PepUpService.saveAuthorization(PepUpService.getCurrentNetwork());

				textFont = Typeface.createFromAsset(getAssets(), "fedra.otf");

				// Failing to read the package's activity list is only printed; activitysList then
				// stays null.
				try {
					activitysList = getPackageManager()
							.getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES).activities;
					Log.v(TAG, "get activities list " + activitysList);
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}

				// mContext must be assigned before anything below inflates, builds dialogs or
				// starts tasks, because those calls go through it.
				mContext = this;
				mSettingsSaver = new SettingsSaver(mContext);

				// The restore runs before setMainView, so no tab buttons are registered yet and
				// MainTabLayout is not in the content view; the lasting effect is the stored index
				// in mTabButtonSelected.
				onRestoreInstanceStateSharedPref(getSharedPreferences("PepUpPrefsFile", Context.MODE_PRIVATE));

				// Sets the tab-bar layout and registers the tab buttons; every later view swap
				// replaces the children of MainTabLayout inside it.
				setMainView();
				// The first-run settings screen appears only when the "secondReleaseMessageShown"
				// key is absent and the user info reports no weekly workout count.
				// Otherwise the main statistics screen opens.
				if (getSharedPreferences("PepUpPrefsFile", Context.MODE_PRIVATE).contains("secondReleaseMessageShown")
						|| PepUpService.getUserInfo() == null || PepUpService.getUserInfo().getWorkoutsLeftThisWeek() != null) {
					StartMainScreen();
				} else {
					hideTabButtons();
					setPersonalSettingsView(1);
				}
			}
		}
	}

	/**
	 * Sets the content view, records the normal and selected drawables for each tab in tab-index
	 * order, and then wires the tab buttons. It runs once per onCreate, which keeps the lists at
	 * three entries.
	 */
	private void setMainView() {
		setContentView(R.layout.firststart_game_layout);

		// Each pair adds one tab: menu1 for MAIN_BUTTON_INDEX, menu2 for MAP_BUTTON_INDEX and
		// menu3 for ACCEL_BUTTON_INDEX, in normal and selected forms.
		mTabDrawIndex.add(R.drawable.menu1);
		mTabDrawSelectedIndex.add(R.drawable.menu1sel);
		mTabDrawIndex.add(R.drawable.menu2);
		mTabDrawSelectedIndex.add(R.drawable.menu2sel);
		mTabDrawIndex.add(R.drawable.menu3);
		mTabDrawSelectedIndex.add(R.drawable.menu3sel);

		InitTabButtonControllers();
	}

	private ActivityInfo[] activitysList;

	/**
	 * When the service is not alive, opens the main menu, finishes this activity and returns true;
	 * otherwise returns false and does nothing.
	 */
	private boolean checkPepupService() {
		boolean res = false;
		if (!PepUpService.isAlive()) {
			Log.v(TAG, "starting MainMenuActivity");

			Intent i = new Intent(getApplicationContext(), MainMenuActivity.class);
			startActivity(i);

			res = true;
			finish();
		}
		return res;
	}

	/**
	 * Last weekly workouts-left count read from the user info, written in showWorkoutsLeftText
	 * before it is shown.
	 */
	private int workoutsLeft = 0;

	/**
	 * Resets the stored tab to -1 on every resume. A later restore with no
	 * intervening save therefore selects no tab.
	 */
	private void resetSharedPrefs() {
		SharedPreferences.Editor editor = getSharedPreferences("PepUpPrefsFile", Context.MODE_PRIVATE)
				.edit();
		editor.putInt("TabButtonSelected", -1);
		editor.commit();
	}

	/**
	 * Re-checks the service on every start; when it is gone the activity finishes, and
	 * super.onStart still runs afterwards.
	 */
	@Override
	protected void onStart() {
		Log.v(TAG, "onStart TabControllerActivity");

		checkPepupService();
		super.onStart();
	}

	/**
	 * Formats a millisecond time as hours, minutes and seconds, and a length divided by 1000 with
	 * three decimals, into whichever of the two text views the current layout contains.
	 */
	public void updateTimeLength(int timer, int length) {
		TextView timerView = (TextView) findViewById(R.id.timerText);

		if (timerView != null) {
			int seconds = timer / 1000;
			int hours = seconds / 3600;
			// Minutes are what remains after whole hours. For a timer of 3725000, seconds is 3725,
			// hours is 1, mins is (3725-3600)/60 = 2 and seconds becomes 5, which shows as "01 :
			// 02 : 05".
			int mins = (seconds - hours * 3600) / 60;
			seconds = seconds % 60;

			timerView.setText(String.format("%02d : %02d : %02d", hours, mins, seconds));
		}

		TextView distanceView = (TextView) findViewById(R.id.distanceText);

		if (distanceView != null) {

			// A length of 1234 is shown as "1.234".
			distanceView.setText(String.format("%.3f", length / 1000f));
		}
	}

	/**
	 * Static copy of the last national step count fetched by StartMainScreen; it is logged before
	 * each refresh.
	 */
	private static long nationalShagomerSteps = 0;

	/**
	 * Builds the statistics screen in MainTabLayout. It triggers sending of the remaining
	 * activities, fills in the user's step and track totals and, when extra features are enabled,
	 * the national step count and a shortcut to the user's own tracks on the map. It then shows
	 * the workouts-left panel and the all-sent panel.
	 */
	private void StartMainScreen() {
		RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.MainTabLayout);
		if (mainLayout != null) {
			boolean passed = false;
			View v = null;

			// Inflation is attempted up to five times, and each exception is logged and printed
			// before the next try.
			for (int i = 0; i < 5; i++) {
				try {
					v = mContext.getLayoutInflater().inflate(R.layout.statistics_game_layout, null);
					passed = true;
					break;
				} catch (Exception e) {
					Log.d(TAG, "error boulding start_game_layout try=" + i);
					e.printStackTrace();
				}
			}

			// After five failures one last inflate runs outside any try, so a further exception
			// propagates to the caller.
			if (!passed) {
				v = mContext.getLayoutInflater().inflate(R.layout.statistics_game_layout, null);
			}
			if (v != null) {
				// The current screen is removed before the statistics layout is added, so the
				// views found by id below belong to it.
				mainLayout.removeAllViews();

				mainLayout.addView(v);

				// Runs each time the statistics screen is built.
				PepUpService.SendActivitiesRest();

				TextView yourSteps = (TextView) findViewById(R.id.yourSteps);

				TextView yourTracks = (TextView) findViewById(R.id.yourTracks);

				TextView twNationalShagomerSteps = (TextView) findViewById(R.id.nationaShagomerSteps);

				// Name and photo views are passed as null, so only the step and track totals are
				// filled in, either from cached data or by a background fetch.
				if (yourSteps != null && yourTracks != null) {
					setUserInfo(null, null, yourSteps, yourTracks);
					yourTracks.setTypeface(textFont);
					yourSteps.setTypeface(textFont);
				}
				Log.d(TAG, "NationalSteps == " + nationalShagomerSteps);
				// The national count is fetched and shown only when the view exists and
				// ShagomerApplication.featuresEnabled is set.
				if (twNationalShagomerSteps != null && ShagomerApplication.featuresEnabled) {
					nationalShagomerSteps = JSONAgent.getNationalShagomerSteps();
					twNationalShagomerSteps.setTypeface(textFont);
					twNationalShagomerSteps.setText(String.valueOf(nationalShagomerSteps));
				}

				TextView yourTracksText = (TextView) findViewById(R.id.yourTracksText);
				if (yourTracksText != null && ShagomerApplication.featuresEnabled) {
					// Opening the map this way first restricts it to the user's own tracks, then
					// switches the content to the map without changing the tab-button drawables.
					yourTracksText.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							mMapTab.getmMapView().setOnlyMineTracks(true);
							SetMapTabActive();
						}
					});
				}
				showWorkoutsLeftText();
				// Made visible here; showPostDelayedPanel and showNotNetworkDelayedText hide it
				// again while tracks are pending.
				RelativeLayout allSendedLayout = (RelativeLayout) findViewById(R.id.allSendedLayout);
				if (allSendedLayout != null) {
					allSendedLayout.setVisibility(View.VISIBLE);
				}

			}
		}
	}

	@Override
	public void updateTrackStepsAndTrackCount() {
		RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.MainTabLayout);
		if (mainLayout != null) {
			TextView yourSteps = (TextView) findViewById(R.id.yourSteps);

			TextView yourTracks = (TextView) findViewById(R.id.yourTracks);

			if (yourSteps != null && yourTracks != null) {
				setUserInfo(null, null, yourSteps, yourTracks);
			}
		}
	}

	private void showWorkoutsLeftText() {
		// Runs only when the service is alive and the user info carries a weekly count. The task's
		// background step is empty, so the real work happens in onPostExecute on the UI thread.
		if (PepUpService.isAlive() && PepUpService.getUserInfo() != null && PepUpService.getUserInfo().getWorkoutsLeftThisWeek() != null) {
			ActivitiesHandler.CustomAsyncTaskWithOutParams task = new ActivitiesHandler.CustomAsyncTaskWithOutParams(
					mContext, false) {

				@Override
				protected Void doInBackground(Void... params) {
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					super.onPostExecute(result);
					// The count is read again at post time, so it reflects the user info as it is
					// then, not as it was when the check above ran.
					workoutsLeft = PepUpService.getUserInfo().getWorkoutsLeftThisWeek();
					RelativeLayout workoutsLayout = (RelativeLayout) findViewById(R.id.rlWorkoutsLeft);
					if(workoutsLayout != null) {
						workoutsLayout.setVisibility(View.VISIBLE);
						TextView twWorkouts = (TextView) findViewById(R.id.twWorkouts);
						twWorkouts.setTypeface(textFont);
						twWorkouts.setText(String.valueOf(workoutsLeft));
					}
				}
			};
			task.execute();
		}
	}

	@Override
	public void showPostDelayedPanel() {
		RelativeLayout allSendedLayout = (RelativeLayout) findViewById(R.id.allSendedLayout);
		if (allSendedLayout != null) {
			allSendedLayout.setVisibility(View.GONE);
		}

		TextView noSendedTracks = (TextView) findViewById(R.id.noSendedTracks);
		if (noSendedTracks != null) {
			// The sending_to_server string is formatted with the service's current sent-activities
			// count.
			String sendingTracks = String.format(getString(R.string.sending_to_server),
					PepUpService.getSendedActivitisNumber());
			noSendedTracks.setText(sendingTracks);
		}

		TextView sendToServer = (TextView) findViewById(R.id.sendToServer);
		if (sendToServer != null) {
			sendToServer.setVisibility(View.VISIBLE);
		}

		ProgressBar sendToServerProgressBar = (ProgressBar) findViewById(R.id.sendToServerProgressBar);
		if (sendToServerProgressBar != null) {
			sendToServerProgressBar.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void updatePostDelayedText() {
		TextView noSendedTracks = (TextView) findViewById(R.id.noSendedTracks);

		TextView sendToServer = (TextView) findViewById(R.id.sendToServer);

		ProgressBar sendToServerProgressBar = (ProgressBar) findViewById(R.id.sendToServerProgressBar);

		Log.v(TAG, "send to server procedure " + noSendedTracks + "  " + sendToServer + " " + sendToServerProgressBar);
		Log.v(TAG, "send to server procedure 2 " + PepUpService.getSendedActivitisNumber());
		if (noSendedTracks != null) {
			noSendedTracks.setText(R.string.all_track_sended);
		}

		if (sendToServer != null) {
			sendToServer.setVisibility(View.GONE);
		}

		if (sendToServerProgressBar != null) {
			sendToServerProgressBar.setVisibility(View.GONE);
		}
	}

	@Override
	public void showNotNetworkDelayedText() {
		Log.v(TAG, "ts postDelayed showNotNetworkDelayedText() ");
		RelativeLayout allSendedLayout = (RelativeLayout) findViewById(R.id.allSendedLayout);
		if (allSendedLayout != null) {
			allSendedLayout.setVisibility(View.GONE);
		}

		Log.v(TAG, "ts postDelayed allSendedLayout.visibility " + allSendedLayout + " : "
				+ (allSendedLayout != null ? allSendedLayout.getVisibility() : "null"));
		TextView noSendedTracks = (TextView) findViewById(R.id.noSendedTracks);
		if (noSendedTracks != null) {
			String sendingTracks = String.format(getString(R.string.sending_to_server),
					PepUpService.getSendedActivitisNumber());
			noSendedTracks.setText(sendingTracks);
		}

		TextView sendToServer = (TextView) findViewById(R.id.sendToServer);
		if (sendToServer != null) {
			sendToServer.setVisibility(View.GONE);
		}

		ProgressBar sendToServerProgressBar = (ProgressBar) findViewById(R.id.sendToServerProgressBar);
		if (sendToServerProgressBar != null) {
			sendToServerProgressBar.setVisibility(View.GONE);
		}

		Log.v(TAG, "ts postDelayed allSendedLayout.visibility " + allSendedLayout + " : "
				+ (allSendedLayout != null ? allSendedLayout.getVisibility() : "null"));
	}

	@Override
	protected void onRestart() {
		Log.v(TAG, "onRestart TabControllerActivity");
		super.onRestart();
	}

	@Override
	protected void onResume() {
		Log.v(TAG, "onResume TabControllerActivity");

		// Writes -1 for the stored tab on every resume, so a later restore with no save in between
		// selects no tab.
		resetSharedPrefs();

		super.onResume();
		// Re-syncs the photo button and counter with the service after returning, for example from
		// the picture taker.
		UpdatePhotoNumber();
	}

	@Override
	protected void onPause() {
		Log.v(TAG, "onPause TabControllerActivity");
		super.onPause();
	}

	@Override
	protected void onStop() {
		Log.v(TAG, "onStop TabControllerActivity");

		super.onStop();
	}

	/**
	 * Writes the current mTabButtonSelected to "PepUpPrefsFile"; called from onDestroy and
	 * onBackPressed.
	 */
	public void SaveState()
	{
		onSaveInstanceStateSharedPref(getSharedPreferences("PepUpPrefsFile", Context.MODE_PRIVATE));
	}

	@Override
	protected void onDestroy() {
		Log.v(TAG, "onDestroy TabControllerActivity");

		// The tab is saved only when the system destroys the activity without it finishing; a
		// user-driven finish does not save it.
		if (!isFinishing()) {
			SaveState();
		}

		// Releases drawable callbacks and child views of the whole tab content before the map tab
		// is closed.
		unbindDrawables(findViewById(R.id.MainTabLayout));

		if (mMapTab != null) {
			mMapTab.closeTable();
		}
		// Only requests a collection; the runtime may ignore it.
		System.gc();

		super.onDestroy();
	}

	/**
	 * Walks the view tree depth-first, detaching each background drawable's callback, then empties
	 * every ViewGroup after its children have been visited.
	 */
	private void unbindDrawables(View view) {
		if (view != null) {
			if (view.getBackground() != null) {
				view.getBackground().setCallback(null);
			}
			// AdapterView is skipped because its removeAllViews throws
			// UnsupportedOperationException; its children are left in place.
			if (!(view instanceof AdapterView) && view instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
					unbindDrawables(((ViewGroup) view).getChildAt(i));
				}
				((ViewGroup) view).removeAllViews();
			}
		}
	}

	/**
	 * Shared listener bound to the start-recording button by SetGameView.
	 */
	View.OnClickListener OnStartRecordingClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			StartRecordingScreen();
		}
	};

	/**
	 * Starts a new recording when none is running and GPS is available, then flips the button into
	 * its stop state. When a recording is already running, the same toggle takes the stop path,
	 * which opens the end-of-track screen. Without GPS it only offers the location settings.
	 */
	public void StartRecordingScreen() {
		if (!PepUpService.IsRecordingStarted()) {
			if (PepUpService.isGPSAvaliable()) {
				// Each recording starts with an empty activity name, which is also written through
				// SettingsSaver when one exists.
				String activityName = "";
				PepUpService.SetActivityName(activityName);

				if (mSettingsSaver != null) {
					mSettingsSaver.SaveToFile(activityName);
				}

				PepUpService.StartActivity();

				checkStopButton();

			} else {
				showGPSUnavaliableDialog();
			}
		} else {
			checkStopButton();
		}
	}

	/**
	 * Non-cancelable dialog whose positive button opens the system location settings; the negative
	 * button only closes it.
	 */
	private void showGPSUnavaliableDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setMessage(R.string.gps_unavaliable_message).setCancelable(false)
				.setPositiveButton(R.string.open_gps_settings, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						startActivity(intent);
					}
				}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		final AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Returns a new array with first's elements followed by second's; {"a"} and {"b","c"} give
	 * {"a","b","c"}. A null array argument throws.
	 */
	String[] Concat(String[] first, String[] second) {
		List<String> both = new ArrayList<String>(first.length + second.length);
		Collections.addAll(both, first);
		Collections.addAll(both, second);
		return both.toArray(new String[] {});
	}

	/**
	 * Toggles the recording controls using the start button's selected state as the flag.
	 * Unselected means idle: it selects the button, shows the photo button and hides back.
	 * Selected means recording: it reverses all three and moves to the end-of-track screen. It
	 * does nothing when either main button is missing.
	 */
	private void checkStopButton() {
		Button startButton = (Button) findViewById(R.id.StartRecordingButton);
		Button photoButton = (Button) findViewById(R.id.PhotoButton);
		Button backButton = (Button) findViewById(R.id.backButton);
		Log.v(TAG, "backButton " + backButton);

		if (startButton != null && photoButton != null) {
			if (!startButton.isSelected()) {
				startButton.setSelected(true);
				photoButton.setVisibility(View.VISIBLE);
				if (backButton != null)
					backButton.setVisibility(View.GONE);
				Log.v(TAG, "is selected false " + backButton);
			} else {
				startButton.setSelected(false);
				photoButton.setVisibility(View.GONE);
				if (backButton != null)
					backButton.setVisibility(View.VISIBLE);
				Log.v(TAG, "is selected true " + backButton);
				SetEndTrackView();
			}
		}
	}

	/**
	 * saves mTabButtonSelected in the preferences
	 * 
	 * @param instanceState
	 */
	public void onSaveInstanceStateSharedPref(SharedPreferences instanceState) {
		SharedPreferences.Editor editor = instanceState.edit();

		editor.putInt("TabButtonSelected", mTabButtonSelected);

		editor.commit();
	}

	public void onRestoreInstanceStateSharedPref(SharedPreferences instanceState) {
		// With no stored value the tab index is -1, which SetTabButtonSelected treats as no tab.
		mTabButtonSelected = instanceState.getInt("TabButtonSelected", -1);

		RestoreApplicationState();
	}

	/**
	 * Re-applies mTabButtonSelected: the buttons are repainted and the matching content view is
	 * shown.
	 */
	public void RestoreApplicationState() {
		SetTabButtonSelected(mTabButtonSelected);
	}

	/**
	 * Shows the GPS-disabled notice and immediately replaces the content with the end-of-track
	 * screen, which stops the recording; the dialog stays on top until OK is pressed.
	 */
	public void SetEndTrackViewWhenGpsDisabled() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.gpsDisabled);
		builder.setCancelable(false).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		final AlertDialog alert = builder.create();
		alert.show();

		SetEndTrackView();
	}

	/**
	 * Builds the end-of-track screen from the service's time, length and step totals, then stops
	 * the recording through StopActivitySafe. The progress bar and text passed in are taken from
	 * this layout.
	 */
	public void SetEndTrackView() {
		RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.MainTabLayout);
		if (mainLayout != null) {
			boolean passed = false;

			View v = null;

			for (int i = 0; i < 5; i++) {
				try {
					v = mContext.getLayoutInflater().inflate(R.layout.finish_game_layout, null);
					passed = true;
					break;
				} catch (Exception e) {
					Log.d(TAG, "error boulding finish_game_layout try=" + i);
					e.printStackTrace();
				}
			}

			// After five failed attempts the statistics layout is inflated instead, so the timer,
			// distance, step and progress views may be absent; every lookup below is null-checked
			// for that reason.
			if (!passed) {
				v = mContext.getLayoutInflater().inflate(R.layout.statistics_game_layout, null);
			}

			if (v != null) {
				mainLayout.removeAllViews();

				mainLayout.addView(v);

				// Service time and length are cast to int before formatting; fractional length is
				// truncated.
				updateTimeLength((int) PepUpService.getTrackTime(), (int) PepUpService.getTrackLength());

				TextView timeView = (TextView) findViewById(R.id.timerText);

				if (timeView != null) {
					timeView.setTypeface(textFont);
				}

				TextView distanceView = (TextView) findViewById(R.id.distanceText);

				if (distanceView != null) {
					distanceView.setTypeface(textFont);
				}

				TextView stepsView = (TextView) findViewById(R.id.stepsText);

				if (stepsView != null) {
					stepsView.setText(String.format("%d", PepUpService.getTrackSteps()));
					stepsView.setTypeface(textFont);
				}

				// Found inside mainLayout, so a missing pair leaves StopActivitySafe without
				// progress UI while it still stops the activity.
				ProgressBar pb = (ProgressBar) mainLayout.findViewById(R.id.FinishProgressBar);
				TextView tw = (TextView) mainLayout.findViewById(R.id.FinishProgressText);

				StopActivitySafe(pb, tw);
			}
		}
	}

	/**
	 * Keeps the photo button, counter and red dot in step with the recording state. All three are
	 * hidden while not recording; while recording the button is shown, and the counter and dot
	 * appear only for a positive count. It does nothing if the photo button is absent.
	 */
	private void UpdatePhotoNumber() {
		Button photoButton = (Button) findViewById(R.id.PhotoButton);

		TextView photoCount = (TextView) findViewById(R.id.photoCount);
		ImageView redDot = (ImageView) findViewById(R.id.redDot);

		if (photoButton != null) {
			if (!PepUpService.IsRecordingStarted()) {
				photoButton.setVisibility(View.INVISIBLE);
				if (photoCount != null)
					photoCount.setVisibility(View.INVISIBLE);
				if (redDot != null)
					redDot.setVisibility(View.INVISIBLE);
			} else {
				photoButton.setVisibility(View.VISIBLE);
				if (redDot != null && photoCount != null) {
					// The shown count is the service's photo number minus one; a photo number of 3
					// shows "2", and a photo number of 1 or less hides the counter and dot.
					int num = PepUpService.getPhotoNumber() - 1;
					if (num > 0) {
						photoCount.setVisibility(View.VISIBLE);
						redDot.setVisibility(View.VISIBLE);
						photoCount.setText(num + "");
					} else {
						photoCount.setVisibility(View.INVISIBLE);
						redDot.setVisibility(View.INVISIBLE);
						photoCount.setText("");
					}
				}
			}
		}
	}

	/**
	 * Builds the recording screen: it applies the font to the timer and distance, binds start and
	 * photo buttons, and syncs the photo counter. When a recording is already running it
	 * pre-selects the start button and hides back, so the next press stops rather than starts.
	 * Unlike the statistics and end screens, inflation is not retried.
	 */
	private void SetGameView() {
		RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.MainTabLayout);
		if (mainLayout != null) {
			View v = mContext.getLayoutInflater().inflate(R.layout.game_layout, null);
			if (v != null) {
				mainLayout.removeAllViews();

				mainLayout.addView(v);

				TextView timeView = (TextView) findViewById(R.id.timerText);

				if (timeView != null) {
					timeView.setTypeface(textFont);
				}

				TextView distanceView = (TextView) findViewById(R.id.distanceText);

				if (distanceView != null) {
					distanceView.setTypeface(textFont);
				}

				Button startButton = (Button) mainLayout.findViewById(R.id.StartRecordingButton);
				if (startButton != null) {
					startButton.setOnClickListener(OnStartRecordingClick);
				}

				Button photoButton = (Button) mainLayout.findViewById(R.id.PhotoButton);
				if (photoButton != null) {
					photoButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Opens the picture taker with this activity as context; the counter
							// is refreshed by UpdatePhotoNumber when the activity resumes.
							ActivitiesHandler.StartPictureTaker(mContext);
						}
					});
				}

				UpdatePhotoNumber();

				Button backButton = (Button) mainLayout.findViewById(R.id.backButton);

				if (PepUpService.IsRecordingStarted()) {
					startButton.setSelected(true);
					if (backButton != null) {
						backButton.setVisibility(View.GONE);
					}
				}
				// Back returns to the statistics screen without changing the selected tab or its
				// drawables.
				if (backButton != null) {
					backButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							StartMainScreen();
						}
					});
				}
			}
		}
	}

	/**
	 * Builds the profile menu: the user's name, photo and total steps, plus buttons for the
	 * training schedule, personal settings, about, withdrawing agreement, clearing first-run state
	 * and logging out. Extra-feature buttons are hidden unless featuresEnabled is set.
	 */
	private void SetProfileView() {
		RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.MainTabLayout);
		if (mainLayout != null) {
			View v = mContext.getLayoutInflater().inflate(R.layout.profile_game_layout, null);
			if (v != null) {
				mainLayout.removeAllViews();
				mainLayout.addView(v);

				ImageView userPhoto = (ImageView) v.findViewById(R.id.userPhoto);

				TextView userNameTv = (TextView) v.findViewById(R.id.userName);

				TextView stepsText = (TextView) v.findViewById(R.id.stepsText);
				// No tracks view is passed, so only the name, photo and step total are filled in.
				if (userNameTv != null && userPhoto != null && stepsText != null) {
					setUserInfo(userNameTv, userPhoto, stepsText, null);

					stepsText.setTypeface(textFont);
				}

				Button trainingSchedulesButton = (Button) v.findViewById(R.id.trainingSchedule);
				if (trainingSchedulesButton != null) {
					trainingSchedulesButton.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// The confirmation screen appears when no user info is cached or the
							// user has not agreed; the schedule opens only for a cached user who
							// has agreed.
							if (PepUpService.getUserInfo() != null) {
								if (!PepUpService.getUserInfo().isAgree()) {
									setConfirmTrenerView();
								} else {
									setTrainingScheduleView();
								}
							} else {
								setConfirmTrenerView();
							}
						}
					});
				}
				Button personalSettingsButton = (Button) v.findViewById(R.id.personalSettings);
				if (personalSettingsButton != null) {
					personalSettingsButton.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// Mode 0 opens settings from this menu, so errors and completion
							// return to the profile tab.
							setPersonalSettingsView(0);
						}
					});
				}

				Button aboutButton = (Button) v.findViewById(R.id.aboutButton);
				if (aboutButton != null) {
					aboutButton.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							setAboutView();
						}
					});
				}
				Button disagreeButt = (Button) v.findViewById(R.id.disagreeButt);
				if (disagreeButt != null && !ShagomerApplication.featuresEnabled) {
					disagreeButt.setVisibility(View.GONE);
				}
				disagreeButt.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Posts the disagreement with no UI change afterwards; the local agree
						// flag is cleared only when the post succeeds and user info exists.
						ActivitiesHandler.CustomAsyncTaskWithOutParams task = new ActivitiesHandler.CustomAsyncTaskWithOutParams(
								mContext, true) {

							@Override
							protected Void doInBackground(Void... arg0) {
								// Posts the disagreement and, once the server took it, clears the
								// local agree flag. Both run on the worker thread.
								if (JSONAgent.postUserSettings(PepUpService.getShagomerUserId(), false)
										&& PepUpService.getUserInfo() != null)
									PepUpService.getUserInfo().setAgree(false);
								return null;
							}
						};
						task.execute();
					}
				});
				Button buttonClearPrefs = (Button) findViewById(R.id.clearPrefs);
				if (buttonClearPrefs != null) {
					// Hidden without extra features but still wired, so it works whenever the view
					// becomes visible.
					if (!ShagomerApplication.featuresEnabled) {
						buttonClearPrefs.setVisibility(View.GONE);
					}
					buttonClearPrefs.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							ActivitiesHandler.CustomAsyncTaskWithOutParams task = new ActivitiesHandler.CustomAsyncTaskWithOutParams(
									mContext, true) {
								@Override
								protected Void doInBackground(Void... params) {
									// Removing "secondReleaseMessageShown" lets onCreate show the
									// first-run settings again on a later start, when the user
									// info also reports no weekly count.
									if (getSharedPreferences("PepUpPrefsFile", Context.MODE_PRIVATE)
											.contains("secondReleaseMessageShown")) {
										SharedPreferences.Editor edit = getSharedPreferences("PepUpPrefsFile", Context.MODE_PRIVATE)
												.edit();
										edit.remove("secondReleaseMessageShown");
										edit.commit();
									}
									// Sends a physique record with every field set to -1, the
									// value this screen uses for unset fields.
									JSONAgent.SendPhysique(new PhysiqueTestData(PepUpService.getShagomerUserId(),
											-1, -1, -1, -1, -1, -1));
									return null;
								}
							};
							task.execute();
						}
					});
				}

				Button exitButton = (Button) v.findViewById(R.id.exitButton);
				if (exitButton != null) {
					exitButton.setOnClickListener(new View.OnClickListener() {
						// Logging out is refused while a recording is running. Otherwise a
						// confirmation dialog stops the service, drops stored authorizations,
						// saves an empty authorization, opens the main menu and finishes this
						// activity.
						public synchronized void onClick(View v) {
							if (PepUpService.IsRecordingStarted()) {
								ActivitiesHandler.ShowMessage(mContext, getResources().getString(R.string.errExitPepupActivityTrackIsRecording));
							} else {
								try {
									AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
									builder.setMessage(R.string.exit_acc).setCancelable(false).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											dialog.cancel();
											Intent i = new Intent(mContext, PepUpService.class);
											stopService(i);
											PepUpService.removeAuthorisations();
											PepUpService.saveAuthorization("");
											ActivitiesHandler.StartMainMenu(mContext);
											finish();
										}
									}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											dialog.cancel();
										}
									});
									final AlertDialog alert = builder.create();
									alert.show();
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
					});
				}
			}
		}
	}

	/**
	 * sets name, photo, steps of user if those are null, gets from pepUpService
	 * 
	 * @param userNameText
	 *            - sets name
	 * @param userPhotoImage
	 *            - sets user`s photo
	 * @param stepsText
	 *            - sets steps count
	 * @param tracksText
	 *            - sets tracks count
	 */
	private void setUserInfo(final TextView userNameText, final ImageView userPhotoImage, final TextView stepsText,
			final TextView tracksText) {
		// A null user name from the service becomes "", which forces the background fetch below.
		String userName = PepUpService.getUserName() == null ? "" : JSONAgent
				.convertFromUtfCodes(PepUpService.getUserName());
		Bitmap userPhoto = PepUpService.getUserPhoto();
		UserInfo userInfo = PepUpService.getUserInfo();

		// Cached values are used only when all three are present, a non-empty name, a photo and
		// user info; if any one is missing, all three are fetched again.
		if (!userName.equals("") && userPhoto != null && userInfo != null) {
			if (userNameText != null) {
				userNameText.setText(userName);
			}
			if (userPhotoImage != null) {
				userPhotoImage.setImageBitmap(userPhoto);
			}
			if (stepsText != null) {
				stepsText.setText(String.valueOf(userInfo.getTotalSteps()));
			}
			if (tracksText != null) {
				tracksText.setText(String.valueOf(userInfo.getTotalTracks()));
			}
		} else {
			// Requests name, photo and user info on a plain thread. The user info request takes
			// the decoded name. Any exception stops the fetch with a stack trace and leaves the
			// views unchanged.
			new Thread() {
				String userNmL;
				Bitmap userPhL;
				UserInfo userInfo;

				public void run() {
					try {
						userNmL = JSONAgent.convertFromUtfCodes(PepUpService.requestUserName());
						userPhL = PepUpService.requestUserPhoto();
						userInfo = PepUpService.requestUserInfo(userNmL);
						// Views are written on the UI thread, each only when its value arrived;
						// exceptions while setting them are swallowed.
						runOnUiThread(new Runnable() {
							public void run() {
								try {
									if (userNameText != null && userNmL != "") {
										userNameText.setText(userNmL);
									}
									if (userPhotoImage != null && userPhL != null) {
										userPhotoImage.setImageBitmap(userPhL);
									}
									if (userInfo != null && stepsText != null) {
										stepsText.setText(String.valueOf(userInfo.getTotalSteps()));
									}
									if (userInfo != null && tracksText != null) {
										tracksText.setText(String.valueOf(userInfo.getTotalTracks()));
									}
								} catch (Exception e) {

								}
							}
						});
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}.start();
		}

	}

	/**
	 * Sets confirm trainings view.
	 */
	private void setConfirmTrenerView() {
		// Shows the trainer-agreement screen with the tab bar hidden. Back restores the tabs and
		// the profile. Confirm posts agreement: success marks the cached user as agreed and opens
		// the schedule, failure shows an error and returns to the profile.
		hideTabButtons();
		RelativeLayout mainLayout = (RelativeLayout) mContext
				.findViewById(R.id.MainTabLayout);
		if (mainLayout != null) {
			View v = mContext.getLayoutInflater().inflate(
					R.layout.confirm_trener_layout, null);

			mainLayout.removeAllViews();
			mainLayout.addView(v);

			Button btnBack = (Button) v.findViewById(R.id.backButton);
			if (btnBack != null) {
				btnBack.setOnClickListener(new View.OnClickListener() {

					@Override
					public synchronized void onClick(View v) {
						showTabButtons();
						SetTabButtonSelected(ACCEL_BUTTON_INDEX);
					}
				});
			}
			final Button btnConfirm = (Button) v
					.findViewById(R.id.buttonConfirm);
			if (btnConfirm != null) {
				btnConfirm.setOnClickListener(new View.OnClickListener() {
					@Override
					public synchronized void onClick(View v) {
						ActivitiesHandler.CustomAsyncTaskWithOutParams task = new ActivitiesHandler.CustomAsyncTaskWithOutParams(
								mContext, true) {
							private boolean accepted_response;

							@Override
							protected Void doInBackground(Void... arg0) {
								// The server's answer is kept in a field so onPostExecute can
								// branch on it.
								accepted_response = JSONAgent.postUserSettings(
										PepUpService.getShagomerUserId(), true);
								return null;
							}

							protected void onPostExecute(Void result) {
								super.onPostExecute(result);
								if (accepted_response) {
									if (PepUpService.getUserInfo() != null)
										PepUpService.getUserInfo().setAgree(true);
									setTrainingScheduleView();
									showTabButtons();

								} else {
									ActivitiesHandler
											.ShowMessage(
													mContext,
													getResources()
															.getString(
																	R.string.errSendingData));
									showTabButtons();
									SetTabButtonSelected(ACCEL_BUTTON_INDEX);
								}
							}
						};
						task.execute();
					}
				});
				// The confirm button's enabled state follows the checkbox; it changes only when
				// the box is toggled.
				CheckBox confirmCheckBox = (CheckBox) findViewById(R.id.cbConfirm);
				if (confirmCheckBox != null) {
					confirmCheckBox
							.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
								@Override
								public void onCheckedChanged(
										CompoundButton buttonView,
										boolean isChecked) {
									btnConfirm.setEnabled(isChecked);
								}
							});
				}
			}

		}
	}

	/**
	 * Shows the training schedule. The layout is placed before the fetch so the screen changes at
	 * once. The result decides the outcome: on failure an error and a return to the profile; when
	 * weeks exist, the list with a rotating advice; when the schedule is empty, a prompt to fill
	 * in personal settings.
	 */
	private void setTrainingScheduleView() {
		ActivitiesHandler.CustomAsyncTaskWithOutParams task = new ActivitiesHandler.CustomAsyncTaskWithOutParams(
				mContext, true) {
			private TrainingScheduleDataAdapter adapter;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				RelativeLayout mainLayout = (RelativeLayout) mContext
						.findViewById(R.id.MainTabLayout);
				if (mainLayout != null) {
					View v = mContext.getLayoutInflater().inflate(
							R.layout.training_schedule, null);
					mainLayout.removeAllViews();
					mainLayout.addView(v);
				}
			}

			@Override
			protected Void doInBackground(Void... urls) {
				adapter = JSONAgent.GetTrainingSchedule(mContext,
						PepUpService.getShagomerUserId());
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);

				// A null adapter means the fetch failed; the profile tab is shown again after the
				// error message.
				if (adapter == null) {
					ActivitiesHandler
							.ShowMessage(mContext, getResources().getString(
									R.string.errGettingData));
					SetTabButtonSelected(ACCEL_BUTTON_INDEX);
				} else if (adapter.getCount() > 0) {
					RelativeLayout mainLayout = (RelativeLayout) mContext
							.findViewById(R.id.MainTabLayout);
					if (mainLayout != null) {
						String[] adviceArray = getResources().getStringArray(
								R.array.trenerAdvicesArray);
						// The advice array holds title, text pairs. With 6 entries there are 3
						// advices; an open count of 7 gives 7 % 3 = 1, so the title is entry 2 and
						// the text entry 3. An array with fewer than two entries makes adviceCount
						// 0, and the modulo throws.
						int adviceCount = adviceArray.length / 2;
						int adviceNumberToShow = ShagomerApplication
								.getTrainingScheduleOpenCount() % adviceCount;
						String adviceTitle = adviceArray[adviceNumberToShow * 2];
						String adviceText = adviceArray[(adviceNumberToShow * 2) + 1];
						TextView textViewAdviceTitle = (TextView) mContext
								.findViewById(R.id.textViewAdviceTitle);
						if (textViewAdviceTitle != null) {
							textViewAdviceTitle.setText(adviceTitle);
						}
						TextView textViewAdviceText = (TextView) mContext
								.findViewById(R.id.textViewAdviceText);
						if (textViewAdviceText != null) {
							textViewAdviceText.setText(adviceText);
						}

						ListView weekListView = (ListView) findViewById(R.id.trainingScheduleLvWeeks);
						weekListView.setAdapter(adapter);
						// Scrolls the week list to the adapter's current week.
						weekListView.setSelection(adapter
								.getCurrentWeekNumberPosition());

						Button btnBack = (Button) mContext
								.findViewById(R.id.backButton);
						if (btnBack != null) {
							btnBack.setOnClickListener(new View.OnClickListener() {
								@Override
								public synchronized void onClick(View v) {
									SetTabButtonSelected(ACCEL_BUTTON_INDEX);
								}
							});
						}

					} else {
						// Reached when MainTabLayout is missing at post time; it falls back to the
						// profile tab.
						SetTabButtonSelected(ACCEL_BUTTON_INDEX);
					}
				} else {
					// Empty schedule
					ActivitiesHandler.CustomDialog dialog = new ActivitiesHandler.CustomDialog(mContext){

						// OK leads to the personal settings from the menu (mode 0) so the test can
						// be filled in; close returns to the profile.
						@Override
						public void onButtonOkClicked() {
							setPersonalSettingsView(0);
						}

						@Override
						public void onButtonCloseClicked() {
							SetTabButtonSelected(ACCEL_BUTTON_INDEX);
						}
						
					};
					dialog.setText(getResources().getString(
							R.string.trainingSchedulePassTest));
					dialog.setButtonOkDrawable(R.drawable.but_data);
					dialog.show();
				}

			}

		};
		task.execute();
	}

	/**
	 * Sets personal settings view.
	 */
	private void setPersonalSettingsView(int mode) {
		// Loads the user's physique data and shows an editable form for sex, height, weight, age,
		// constitution and weekly workouts. Mode 0 comes from the profile menu and returns there.
		// Mode 1 is the first-run flow: the tab bar is hidden, OK and skip are shown, and
		// completion opens the statistics screen and records the first run as seen.
		final RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.MainTabLayout);
		if (mainLayout != null) {

			ActivitiesHandler.CustomAsyncTaskWithOutParams task = new ActivitiesHandler.CustomAsyncTaskWithOutParams(
					mContext, true) {

				private PhysiqueTestData testData = null;

				@Override
				protected Void doInBackground(Void... urls) {
					testData = JSONAgent.GetPhysique(PepUpService
							.getShagomerUserId());
					return null;
				}

				/*
				 * mode - 0 from menu Button; 1 - when registering new user
				 */
				protected void onPostExecute(Void result) {
					super.onPostExecute(result);

					// When loading fails, mode 0 shows an error and returns to the profile, while
					// mode 1 skips the form and goes straight to the main tab.
					if (testData == null) {
						if (mode == 0) {
							ActivitiesHandler.ShowMessage(
									mContext,
									getResources().getString(
											R.string.errGettingData));
							SetTabButtonSelected(ACCEL_BUTTON_INDEX);
						} else {
							showTabButtons();
							SetTabButtonSelected(MAIN_BUTTON_INDEX);
						}

					} else {

						View v = mContext.getLayoutInflater().inflate(
								R.layout.personal_settings, null);
						mainLayout.removeAllViews();
						mainLayout.addView(v);

						Button okButton = (Button) findViewById(R.id.okButton);
						Button skipButton = (Button) findViewById(R.id.skipButton);
						FrameLayout personalSettingsInvizibleFrame = (FrameLayout) findViewById(R.id.personalSettingsInvizibleFrame);
						// The first-run form hides the back control, shows OK and skip, shows the
						// frame named personalSettingsInvizibleFrame, and keeps the tab bar
						// hidden.
						if (mode == 1) {
							View include = findViewById(R.id.backInclude);
							if (include != null)
								include.setVisibility(View.GONE);
							if (okButton != null)
								okButton.setVisibility(View.VISIBLE);
							if (skipButton != null)
								skipButton.setVisibility(View.VISIBLE);
							if (personalSettingsInvizibleFrame != null)
								personalSettingsInvizibleFrame
										.setVisibility(View.VISIBLE);

							hideTabButtons();
						}
						if (mode == 0) {
							if (okButton != null)
								okButton.setVisibility(View.GONE);
							if (skipButton != null)
								skipButton.setVisibility(View.GONE);
						}

						SeekBar sbWorkoutTimes = (SeekBar) findViewById(R.id.personalSettingsSbSportTimes);
						// Workouts per week 0, 1 and 2 map to progress 0, 50 and 100. Any other
						// value starts at 0, which is read back as 0 workouts.
						switch (testData.getWorkOutsPerWeek()) {
						case 0:
							sbWorkoutTimes.setProgress(0);
							break;

						case 1:
							sbWorkoutTimes.setProgress(50);
							break;

						case 2:
							sbWorkoutTimes.setProgress(100);
							break;

						default:
							sbWorkoutTimes.setProgress(0);
							break;
						}
						sbWorkoutTimes
								.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
									@Override
									public void onStopTrackingTouch(
											SeekBar seekBar) {
										// On release the bar snaps to the nearest of the three
										// stops: 20 becomes 0, 60 becomes 50, 80 becomes 100.
										if (seekBar.getProgress() <= 25) {
											seekBar.setProgress(0);
										} else if (seekBar.getProgress() <= 75) {
											seekBar.setProgress(50);
										} else {
											seekBar.setProgress(100);
										}
									}

									@Override
									public void onStartTrackingTouch(
											SeekBar seekBar) {

									}

									@Override
									public void onProgressChanged(
											SeekBar seekBar, int progress,
											boolean fromUser) {

									}
								});

						RadioGroup rgConstitution = (RadioGroup) findViewById(R.id.rgConstitution);
						// Constitution 0, 1 and 2 check the thick, normal and fat buttons. Other
						// values leave the group unchecked, which later reports the field as
						// missing.
						switch (testData.getConstitution()) {
						case 0:
							((RadioButton) findViewById(R.id.rbThick))
									.setChecked(true);
							break;

						case 1:
							((RadioButton) findViewById(R.id.rbNormal))
									.setChecked(true);
							break;

						case 2:
							((RadioButton) findViewById(R.id.rbFat))
									.setChecked(true);
							break;

						default:
							break;
						}

						RadioGroup rgSex = (RadioGroup) findViewById(R.id.rgSex);
						// Installed before the stored sex is checked, so checking the female
						// button here also switches the constitution icons to their female set;
						// any other choice uses the male set.
						rgSex.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

							@Override
							public void onCheckedChanged(RadioGroup group,
									int checkedId) {
								switch (checkedId) {
								case R.id.rbFemale:
									((RadioButton) findViewById(R.id.rbThick))
											.setCompoundDrawablesWithIntrinsicBounds(
													0,
													R.drawable.radio_button_constitutuion1f,
													0, 0);
									((RadioButton) findViewById(R.id.rbNormal))
											.setCompoundDrawablesWithIntrinsicBounds(
													0,
													R.drawable.radio_button_constitutuion2f,
													0, 0);
									((RadioButton) findViewById(R.id.rbFat))
											.setCompoundDrawablesWithIntrinsicBounds(
													0,
													R.drawable.radio_button_constitutuion3f,
													0, 0);
									break;

								default:
									((RadioButton) findViewById(R.id.rbThick))
											.setCompoundDrawablesWithIntrinsicBounds(
													0,
													R.drawable.radio_button_constitutuion1m,
													0, 0);
									((RadioButton) findViewById(R.id.rbNormal))
											.setCompoundDrawablesWithIntrinsicBounds(
													0,
													R.drawable.radio_button_constitutuion2m,
													0, 0);
									((RadioButton) findViewById(R.id.rbFat))
											.setCompoundDrawablesWithIntrinsicBounds(
													0,
													R.drawable.radio_button_constitutuion3m,
													0, 0);
									break;
								}

							}
						});
						switch (testData.getSex()) {
						case 0:
							((RadioButton) findViewById(R.id.rbMale))
									.setChecked(true);
							break;

						case 1:
							((RadioButton) findViewById(R.id.rbFemale))
									.setChecked(true);
							break;

						default:
							break;
						}

						// Rejects an entire insertion when any character in it is neither a digit
						// nor an apostrophe, by returning ""; pasting "1a2" inserts nothing.
						// Returning null keeps the input as typed.
						final InputFilter integerOnyFilter = new InputFilter() {

							@Override
							public CharSequence filter(CharSequence source,
									int start, int end, Spanned dest,
									int dstart, int dend) {
								for (int i = start; i < end; i++) {
									if (!Character.isDigit(source.charAt(i))) {
										if (source.charAt(i) != '\'') {
											return "";
										}
									}
								}

								return null;
							}
						};

						final EditText etHeight = (EditText) findViewById(R.id.personalSettingsEtHeight);
						// Heights of 100 or more are shown with an apostrophe after the first
						// digit, so 175 appears as "1'75". An unset height (-1) shows as empty.
						if (testData.getHeight() != -1) {
							etHeight.setText(String.valueOf(testData
									.getHeight()));
							if (testData.getHeight() >= 100) {
								String ss = String.valueOf(testData.getHeight());
								CharSequence s = new StringBuilder(ss.substring(
										0, 1)).append("'").append(ss.substring(
										1, 3)).toString();
								etHeight.setText(s);
							}
						} else {
							etHeight.setText("");
						}
						// Four characters fit a three-digit height with its apostrophe, such as
						// "2'20".
						etHeight.setFilters(new InputFilter[] {
								integerOnyFilter, new InputFilter.LengthFilter(
										4) });
						etHeight.addTextChangedListener(new TextWatcher() {
							// Set just before the watcher's own setText, so the nested
							// onTextChanged call only clears it instead of reformatting again.
							boolean allGood = false;

							@Override
							public void onTextChanged(CharSequence s,
									int start, int before, int count) {
								if (!allGood) {

									int oldLen,
									newLen;
									int val = -1;
									String ss = s.toString();
									oldLen = ss.length();
									ss = ss.replaceAll("'", "");
									newLen = ss.length();
									// Text that lost characters when apostrophes were stripped is
									// rewritten without them; deleting from "1'75" to "1'7" leaves
									// "17".
									if (newLen < oldLen) {

										etHeight.setText(ss);
									} else {
										try {
											val = Integer.parseInt(ss);
										} catch (Exception e) {
										}
										// Typing "175" parses to 175, so the text becomes "1'75";
										// values below 100 and unparsable text are left as typed.
										if (val >= 100) {
											s = new StringBuilder(ss.substring(
													0, 1)).append("'").append(
													ss.substring(1, 3))
													.toString();
											allGood = true;
											etHeight.setText(s);
										}
									}
								} else {
									allGood = false;
								}

							}

							@Override
							public void beforeTextChanged(CharSequence s,
									int start, int count, int after) {
							}

							@Override
							public void afterTextChanged(Editable s) {
							}
						});

						EditText etWeight = (EditText) findViewById(R.id.personalSettingsEtWeight);
						// An unset weight or age (-1) shows as an empty field, and both are
						// limited to three digits or apostrophes.
						if (testData.getWeight() != -1) {

							etWeight.setText(String.valueOf(testData
									.getWeight()));
						} else {
							etWeight.setText("");
						}
						etWeight.setFilters(new InputFilter[] { integerOnyFilter,
								new InputFilter.LengthFilter(3) });

						EditText etAge = (EditText) findViewById(R.id.personalSettingsEtAge);
						etAge.setText(String.valueOf(testData.getAge()));

						if (testData.getAge() != -1) {
							etAge.setText(String.valueOf(testData.getAge()));

						} else {
							etAge.setText("");
						}
						etAge.setFilters(new InputFilter[] { integerOnyFilter,
								new InputFilter.LengthFilter(3) });

						Button btnBack = (Button) v
								.findViewById(R.id.backButton);
						// Validates the form and sends it; it is used by both the back button and
						// OK. Unparsable height, weight or age count as missing, and parsed values
						// outside their range become -1. Missing fields take priority over range
						// errors. On any error a dialog lets the user fix the form or send it
						// anyway; otherwise the data is sent and the screen moves on.
						View.OnClickListener onClickListener = new View.OnClickListener() {
							@Override
							public synchronized void onClick(View v) {
								hideKeyboard(mainLayout);

								int rbSexId = rgSex.getCheckedRadioButtonId();
								int sex = -1;
								switch (rbSexId) {
								case R.id.rbMale:
									sex = 0;
									break;
								case R.id.rbFemale:
									sex = 1;
									break;
								default:
									break;
								}

								// Apostrophes are stripped before parsing, so "1'75" reads as 175.
								// Empty text fails to parse and marks the height as missing.
								int heightVal = -1;
								int minHeightVal = 100;
								int maxHeightVal = 220;
								boolean heightIsNull = false;
								try {
									String heightStr = etHeight.getText().toString();
									heightVal = Integer.parseInt(heightStr.replaceAll("'", ""));
								} catch (Exception e1) {
									heightIsNull = true;
								}

								// Heights outside 100 to 220 become -1 while heightIsNull stays
								// false, so they are reported as out of range rather than missing.
								// "250" gives this case.
								if ((heightVal < minHeightVal)
										|| (heightVal > maxHeightVal)) {
									heightVal = -1;
								}

								int weightVal = -1;
								int minWeightVal = 35;
								int maxWeightVal = 200;
								boolean weightIsNull = false;
								try {
									weightVal = Integer.parseInt(etWeight
											.getText().toString());
								} catch (Exception e1) {
									weightIsNull = true;
								}
								if ((weightVal < minWeightVal)
										|| (weightVal > maxWeightVal)) {
									weightVal = -1;
								}

								int ageVal = -1;
								int minAgeVal = 13;
								int maxAgeVal = 80;
								boolean ageIsNull = false;
								try {
									ageVal = Integer.parseInt(etAge.getText()
											.toString());
								} catch (Exception e1) {
									ageIsNull = true;
								}
								if ((ageVal < minAgeVal)
										|| (ageVal > maxAgeVal)) {
									ageVal = -1;
								}

								int rbId = rgConstitution
										.getCheckedRadioButtonId();
								int constitution = -1;
								switch (rbId) {
								case R.id.rbThick:
									constitution = 0;
									break;
								case R.id.rbNormal:
									constitution = 1;
									break;
								case R.id.rbFat:
									constitution = 2;
									break;
								default:
									break;
								}

								// Only the exact stops 0, 50 and 100 map to a workout count; any
								// other progress sends -1.
								int workoutsPerWeek = -1;
								switch (sbWorkoutTimes.getProgress()) {
								case 0:
									workoutsPerWeek = 0;
									break;
								case 50:
									workoutsPerWeek = 1;
									break;
								case 100:
									workoutsPerWeek = 2;
									break;
								default:
									break;
								}
								String errText = null;
								View errView = null;

								// Missing fields are gathered in the order sex, height, weight,
								// age, constitution, each written as "<name>" and joined with ",
								// ". errView keeps the first missing field.
								if (sex == -1) {
									errText = "<"
											+ getResources().getString(
													R.string.sex) + ">";
									errView = rgSex;
									
								}
								if (heightVal == -1 && heightIsNull) {

									if (errText == null) {
										errText = "";
									} else {
										errText = new StringBuilder(errText)
												.append(", ").toString();
									}
									errText = new StringBuilder(errText)
											.append("<")
											.append(getResources().getString(
													R.string.height))
											.append(">").toString();
									if (errView == null)
										errView = etHeight;

								}
								if (weightVal == -1 && weightIsNull) {

									if (errText == null) {
										errText = "";
									} else {
										errText = new StringBuilder(errText)
												.append(", ").toString();
									}
									errText = new StringBuilder(errText)
											.append("<")
											.append(getResources().getString(
													R.string.weight))
											.append(">").toString();								
									if (errView == null)
										errView = etWeight;

								}
								if (ageVal == -1 && ageIsNull) {

									if (errText == null) {
										errText = "";
									} else {
										errText = new StringBuilder(errText)
												.append(", ").toString();
									}
									errText = new StringBuilder(errText)
											.append("<")
											.append(getResources().getString(
													R.string.age))
											.append(">").toString();
									if (errView == null)
										errView = etAge;

								}
								if (constitution == -1) {

									if (errText == null) {
										errText = "";
									} else {
										errText = new StringBuilder(errText)
												.append(", ").toString();
									}
									errText = new StringBuilder(errText)
											.append("<")
											.append(getResources()
													.getString(
															R.string.constitution))
											.append(">").toString();
									if (errView == null)
										errView = rgConstitution;

								}
								
								// The joined names are passed as the format argument of the
								// missing-values message. When nothing is missing, the range
								// checks below replace the message.
								errText = String
										.format(getResources()
												.getString(
														R.string.personalSettingsNullValError,
														errText));
								// With no missing field, the first out-of-range value, checked as
								// height, then weight, then age, chooses a message that quotes its
								// allowed bounds.
								if (errView == null) {
									if (heightVal == -1) {
										errText = String
												.format(getResources()
														.getString(
																R.string.personalSettingsHeightValError),
																minHeightVal,
																maxHeightVal);
										if (errView == null)
											errView = etHeight;
									} else if (weightVal == -1) {

										errText = String
												.format(getResources()
														.getString(
																R.string.personalSettingsWeightValError),
																minWeightVal,
																maxWeightVal);
										errView=etWeight;
									} else if (ageVal == -1) {

										errText = String.format(getResources()
												.getString(
														R.string.personalSettingsAgeValError),
														minAgeVal, maxAgeVal);
										errView=etAge;
									}
								}
								
								// OK closes the dialog so the user can correct the form. Cancel
								// still sends the data, with invalid fields as -1, and then
								// follows the same navigation as a successful save.
								if (errView != null) {
									final PhysiqueTestData notCompleteTestData = new PhysiqueTestData(
											PepUpService.getShagomerUserId(),
											sex, heightVal, weightVal, ageVal,
											workoutsPerWeek, constitution);
									
									
									
									AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
									builder.setMessage(errText);
									builder.setCancelable(true)
											.setPositiveButton(
													getResources().getString(R.string.ok),
													new DialogInterface.OnClickListener() {
														public void onClick(DialogInterface dialog,
																int id) {
															dialog.cancel();
														}
													})
											.setNegativeButton(
													getResources().getString(R.string.cancel),
													new DialogInterface.OnClickListener() {
														@Override
														public void onClick(
																DialogInterface dialog,
																int id) {
															final DialogInterface mDialog = dialog;
															ActivitiesHandler.CustomAsyncTaskWithOutParams task = new ActivitiesHandler.CustomAsyncTaskWithOutParams(
																	mContext, false) {
																@Override
																protected Void doInBackground(
																		Void... params) {
																	JSONAgent
																	.SendPhysique(notCompleteTestData);
																	return null;
																}
				
																@Override
																protected void onPostExecute(
																		Void result) {
																	super
																			.onPostExecute(result);
																	if (mode == 0)
																		SetTabButtonSelected(ACCEL_BUTTON_INDEX);
																	if (mode == 1) {
				
																		// Only the index is set for saving, so the tab
																		// drawables are not repainted. The
																		// "secondReleaseMessageShown" key is then written,
																		// so onCreate skips the first-run form next time.
																		mTabButtonSelected = MAIN_BUTTON_INDEX;
																		saveStateAlreadySeen();
				
																		ActivitiesHandler.CustomDialog dialog = new ActivitiesHandler.CustomDialog(	mContext);
																		dialog.setHeader(getResources()
																				.getString(
																						R.string.you_can_fill_test));
																		dialog.show();
				
																		showTabButtons();
																		StartMainScreen();
																	}
																	mDialog.cancel();
																}
															};
															task.execute();
														}
													});
									final AlertDialog alert = builder.create();
									alert.show();
								} else {
									// All fields are valid, so the complete record is sent. Mode 1
									// then shows the first-run message without an OK button before
									// opening the statistics screen.
									PhysiqueTestData testResData = new PhysiqueTestData(
											PepUpService.getShagomerUserId(), sex,
											heightVal, weightVal, ageVal,
											workoutsPerWeek, constitution);
									
									ActivitiesHandler.CustomAsyncTaskWithOutParams task = new ActivitiesHandler.CustomAsyncTaskWithOutParams(
											mContext, false) {
										@Override
										protected Void doInBackground(
												Void... params) {
											JSONAgent
													.SendPhysique(testResData);
											return null;
										}
		
										@Override
										protected void onPostExecute(Void result) {
											super.onPostExecute(result);
											if (mode == 0)
												SetTabButtonSelected(ACCEL_BUTTON_INDEX);
											if (mode == 1) {
		
												mTabButtonSelected = MAIN_BUTTON_INDEX;
												saveStateAlreadySeen();
		
												
												ActivitiesHandler.CustomDialog dialog = new ActivitiesHandler.CustomDialog(	mContext);
												dialog.setHeader(getResources()
														.getString(
																R.string.personalSettingsTwTitle));
												dialog
														.setText(getResources()
																.getString(
																		R.string.firstStartMessage));
												dialog.setTextMessageGravityCentr();
												dialog.setOkButtonVisible(false);
												dialog.show();
												
												
												showTabButtons();
												StartMainScreen();
											}
										}
									};
									task.execute();
								}
							}
						};
						if (btnBack != null) {

							btnBack.setOnClickListener(onClickListener);
						}
						if (skipButton != null) {

							// Skipping leaves the first-run flow without sending anything. It
							// still records the first run as seen and returns to the statistics
							// screen with the tab bar visible.
							skipButton.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									hideKeyboard(v);
									mTabButtonSelected = MAIN_BUTTON_INDEX;
									saveStateAlreadySeen();

									ActivitiesHandler.CustomDialog dialog = new ActivitiesHandler.CustomDialog(	mContext);
									dialog.setHeader(getResources().getString(R.string.you_can_fill_test));
									dialog.show();
									
									showTabButtons();
									StartMainScreen();
								}
							});
						}
						if (okButton != null) {
							okButton.setOnClickListener(onClickListener);
						}
					}
				}

			};
			task.execute();
		}
	}

	/**
	 * Closes the soft keyboard of the window that holds the given view.
	 */
	private void hideKeyboard(View v) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}

	/**
	 * Only the presence of this key matters: onCreate and the clear-preferences button test it
	 * with contains(), so the stored -1 is never read.
	 */
	private void saveStateAlreadySeen() {
		SharedPreferences.Editor editor = getSharedPreferences("PepUpPrefsFile", Context.MODE_PRIVATE)
				.edit();
		editor.putInt("secondReleaseMessageShown", -1);
		editor.commit();
	}

	/**
	 * Shows the about text with clickable links; back returns to the profile tab.
	 */
	private void setAboutView() {
		RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.MainTabLayout);
		if (mainLayout != null) {
			View v = mContext.getLayoutInflater().inflate(
					R.layout.about_layout, null);
			mainLayout.removeAllViews();
			mainLayout.addView(v);

			TextView twAbout = (TextView) findViewById(R.id.aboutText);
			if (twAbout != null) {
				twAbout.setMovementMethod(LinkMovementMethod.getInstance());
			}

			Button aboutButton = (Button) v.findViewById(R.id.backButton);
			if (aboutButton != null) {
				aboutButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public synchronized void onClick(View v) {
						SetTabButtonSelected(ACCEL_BUTTON_INDEX);
					}
				});
			}
		}
	}

	/**
	 * Stops the recording once. It shows the progress bar and a sending message, calls the
	 * service's StopActivity on a plain thread, then on the UI thread replaces the message with a
	 * linked success text carrying the track id or a failure text. Calls made while a stop is
	 * running are ignored.
	 */
	private void StopActivitySafe(final ProgressBar pb, final TextView tw) {
		if (!isSomethingProcessing) {
			// Set before the worker starts, so a second call made before it runs is ignored.
			isSomethingProcessing = true;
			Log.v(TAG, "pre " + pb + "|" + tw);

			if (pb != null && tw != null) {
				pb.setVisibility(View.VISIBLE);
				tw.setText(R.string.sent_to_server);
			}

			new Thread() {
				private TrackResult trackResult;

				public void run() {
					try {
						try {
							// finally clears the flag even when StopActivity throws.
							trackResult = PepUpService
									.StopActivity(false);
						} finally {
							isSomethingProcessing = false;
						}
					} catch (Exception e) {
					}

					// Only logs in mHandler; the final screen is built by the runOnUiThread block
					// below.
					mHandler.sendEmptyMessage(0);

					Log.v(TAG, "post " + String.valueOf(pb) + "|"
							+ String.valueOf(tw));

					runOnUiThread(new Runnable() {
						public void run() {
							if (pb != null && tw != null) {
								pb.setVisibility(View.GONE);
								String text;
								// A track id of 0 or less, or an exception in StopActivity, which
								// leaves trackResult null, shows the failure text.
								if (trackResult != null
										&& trackResult.getShagomerTrackId() > 0l) {
									String trackId = String
											.valueOf(trackResult
													.getShagomerTrackId());
									text = String.format(
											getString(R.string.tracks_sended),
											trackId);
								} else {
									text = getString(R.string.tracks_sended_failed);
								}
								// The result text is parsed as HTML and given a link movement
								// method so links in it can be tapped.
								Spanned sp = Html.fromHtml(text);
								tw.setText(sp);
								tw.setMovementMethod(LinkMovementMethod
										.getInstance());
								tw.setLinkTextColor(-6947009);
							}
						}
					});
				}
			}.start();
		}

	}

	/**
	 * Receives the stop thread's empty message and only logs it.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		public void handleMessage(Message m) {
			Log.v(TAG, "here must be SetStoppedView");
		}
	};

	public void SetFinalScreenHandlers(Boolean isChampion,
			Boolean isChallengeWinner) {
	}

	/**
	 * Wires the three tab buttons. Each click hides the keyboard, then selects its tab. The
	 * buttons are stored in index order, and a missing button is stored as null.
	 */
	public void InitTabButtonControllers() {
		Log.v(TAG, "init tab controllers");
		Button mainButton = (Button) findViewById(R.id.MainTabBut);

		if (mainButton != null) {
			mainButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					hideKeyboard(v);
					SetTabButtonSelected(MAIN_BUTTON_INDEX);
				}
			});

		}

		Button mapButton = (Button) findViewById(R.id.MapTabBut);
		if (mapButton != null) {
			mapButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					hideKeyboard(v);
					SetTabButtonSelected(MAP_BUTTON_INDEX);
				}
			});
		}
		Button accelButton = (Button) findViewById(R.id.AccelTabBut);
		if (accelButton != null) {

			accelButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					hideKeyboard(v);
					SetTabButtonSelected(ACCEL_BUTTON_INDEX);

				}
			});
		}

		// The list is cleared first, so repeated calls keep exactly three entries aligned with the
		// tab-index constants.
		mTabButtons.clear();
		mTabButtons.add(mainButton);
		mTabButtons.add(mapButton);
		mTabButtons.add(accelButton);
	}

	/**
	 * Replaces the content with the map. Its dialog opens a track's detailed view when one is
	 * chosen, and the track start points are loaded in the background.
	 */
	private void SetMapTabActive() {
		Log.v(TAG, "SetMapTabActive()");

		RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.MainTabLayout);
		if (mainLayout != null) {

			mainLayout.removeAllViews();

			if (mMapTab != null) {
				mMapTab.AddMapView(mainLayout, mContext);

				Log.v(TAG,
						"SetMapTabActive().mMapTab.AddMapView(mainLayout, mContext)");

				mMapTab.getMapDialog().setShowDetailedTrackListener(new IShowDetailedTrackListener() {

					@Override
					public void showDetailedTrack(String trackId) {
						SetDetailedMapTabActive(trackId);
					}
				});

				UpdateMapPoints();
			}
		}
	}

	/**
	 * Fetches track start points off the UI thread and hands them to the map on the UI thread. An
	 * exception in either step is printed and leaves the map's points as they were.
	 */
	private void UpdateMapPoints() {
		Log.v(TAG, "UpdateMapPoints()");
		new Thread() {
			public void run() {
				try {
					final TrackStartPointsResult points = PepUpService.GetTrackStartPoints(0, 0, 1000000000);

					runOnUiThread(new Runnable() {
						public void run() {
							try {
								mMapTab.setPoints(points.getTrackPoints());
								Log.v(TAG, "UpdateMapPoints().mMapTab.setPoints(points.getTrackPoints());");
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * Shows the map again and loads the chosen track's detailed line into it in the background.
	 */
	public void SetDetailedMapTabActive(String choosenTrackId) {
		Log.v(TAG, "SetDetailedMapTabActive");
		RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.MainTabLayout);
		if (mainLayout != null) {

			mainLayout.removeAllViews();

			if (mMapTab != null) {
				mMapTab.AddMapView(mainLayout, mContext);
				UpdateDetailedMapPoints(choosenTrackId);
			}
		}
	}

	/**
	 * A null result or any exception leaves the map without detailed points, with no message to
	 * the user.
	 */
	private void UpdateDetailedMapPoints(final String choosenTrackId) {
		Log.v(TAG, "UpdateDetailedMapPoints");
		new Thread() {
			public void run() {
				try {
					final DetailedTrackInfo detailedTrackInfo = JSONAgent
							.GetTrack(choosenTrackId);

					runOnUiThread(new Runnable() {
						public void run() {
							if (detailedTrackInfo != null) {
								mMapTab.setDetailedPoints(choosenTrackId,
										detailedTrackInfo);
								Log.v(TAG, "UpdateDetailedMapPoints trackId: "
										+ choosenTrackId);
								Log.v(TAG,
										"detailedTrackInfo points size"
												+ detailedTrackInfo
														.getDetailedLinePoints()
														.size());
							}
						}
					});

				} catch (Exception e) {
				}
			}
		}.start();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case 0: {
			switch (resultCode) {
			case 5:
				finish();
				break;
			}
			break;
		}
		}
	}

	/**
	 * Records the index, paints the chosen button with its selected drawable and the others with
	 * their normal ones, then swaps in that tab's content. Index 1 gives menu2sel on the map
	 * button and menu1 and menu3 on the others.
	 */
	private void SetTabButtonSelected(int selectedButtonIndex) {
		int drawableIndex;
		mTabButtonSelected = selectedButtonIndex;

		for (int i = 0; i < mTabButtons.size(); i++) {
			if (i == selectedButtonIndex) {
				drawableIndex = mTabDrawSelectedIndex.get(i);
			} else {
				drawableIndex = mTabDrawIndex.get(i);
			}

			mTabButtons.get(i).setBackgroundDrawable(
					getResources().getDrawable(drawableIndex));
		}

		// An index outside 0 to 2, such as -1, paints all buttons unselected and leaves the
		// content unchanged.
		switch (selectedButtonIndex) {
		case MAIN_BUTTON_INDEX:
			SetGameView();
			break;
		case MAP_BUTTON_INDEX:
			SetMapTabActive();
			break;
		case ACCEL_BUTTON_INDEX:
			SetProfileView();
			break;
		}
	}
	

	
	public void hideTabButtons() {
		// Hides the tab bar; the settings, confirmation and first-run screens call it, and
		// showTabButtons brings the bar back.
		final LinearLayout tabsLinearLayout = (LinearLayout) findViewById(R.id.TabsLinearLayout);
		tabsLinearLayout.setVisibility(View.GONE);
	}

	public void showTabButtons() {
		final LinearLayout tabsLinearLayout = (LinearLayout) findViewById(R.id.TabsLinearLayout);
		tabsLinearLayout.setVisibility(View.VISIBLE);
	}

	@Override
	protected boolean isRouteDisplayed() {
		return true;
	}

	@Override
	public void setTimeUpdate(long time, double length) {

		if (mUpdateTimeHandler != null) {
			Message msg = new Message();
			// Both casts truncate: a length of 1234.9 is posted as 1234. A time of exactly 0 is
			// dropped by the handler.
			msg.what = (int) time;
			msg.arg1 = (int) length;

			mUpdateTimeHandler.sendMessage(msg);
		}
	}

	/**
	 * Location and acceleration updates are accepted and ignored.
	 */
	@Override
	public void LocationChanged(int lattitude, int longitude) {

	}

	@Override
	public void AccelerationChanged(int x, int y, int z) {

	}
	
	
	@Override
	public void OnFriendsReceived(ArrayList<FBFriend> friends) {
		//do nothing
	}

	@Override
	public void UserChosen(String userId, String userName) {
		//do nothing
	}
	@Override
	public void onBackPressed() {
		SaveState();
		super.onBackPressed();
	}

}
