/*
 * Records a walking track and reports it to a social network and a server, running as an Android
 * service. While a track runs, a 100 ms timer task, GeoLocator location updates and the
 * accelerometer feed GPS points and per-axis acceleration changes into one shared static Game. On
 * stop the track is saved to the database, handed to the Game for sending, and deleted again only
 * if sending worked. Sign-in, profile lookups and wall posts go to one of five network providers
 * chosen by the currentNetwork string, and the name, photo, social id and server profile are
 * cached until cleared. Nearly all state is static, so the static methods act on the instance
 * stored in mService by onCreate, and onCreate must run before StartActivity because it builds the
 * locator and sensor manager. Background runnables resend stored tracks and then their photos,
 * reporting to the TabController view on its UI thread.
 */
package com.torvifen.shagomer.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.RemoteViews;

import com.elsarex.socialnetwork.FacebookProvider;
import com.elsarex.socialnetwork.GooglePlusProvider;
import com.elsarex.socialnetwork.OdnoklassnikiProvider;
import com.elsarex.socialnetwork.TwitterProvider;
import com.elsarex.socialnetwork.VkProvider;
import com.google.android.maps.GeoPoint;
import com.torvifen.shagomer.R;
import com.torvifen.shagomer.data.DatabaseProvider;
import com.torvifen.shagomer.model.ActivityTrack;
import com.torvifen.shagomer.model.Game;
import com.torvifen.shagomer.model.TrackResult;
import com.torvifen.shagomer.model.TrackStartPointsResult;
import com.torvifen.shagomer.model.UserInfo;
import com.torvifen.shagomer.model.interfaces.IAccelerometerListener;
import com.torvifen.shagomer.model.interfaces.IAuthorizeListener;
import com.torvifen.shagomer.model.interfaces.IGPSStateUpdater;
import com.torvifen.shagomer.model.interfaces.IGameMainView;
import com.torvifen.shagomer.model.units.AccelVector;
import com.torvifen.shagomer.utils.vk.OAuthListener;
import com.torvifen.shagomer.view.MainMenuActivity;
import com.torvifen.shagomer.view.TabController;

import java.util.Timer;
import java.util.TimerTask;

/**
 * The service object itself is the accelerometer SensorEventListener and the LocationListener
 * handed to GeoLocator, so sensor and location callbacks arrive on this instance.
 */
public class PepUpService extends Service implements IAccelerometerListener, LocationListener, SensorEventListener {

	private static final String TAG = "PepUpService";
	/**
	 * showNotify and closeNotification use the same id, so each reminder replaces the one before
	 * it and the delayed cancel removes whichever is showing.
	 */
	private static final int PEP_UP_NOTIFICATION = -199;
	/**
	 * These names are compared against currentNetwork throughout, and getCurrentNetworkId maps
	 * them in this order to 0 to 4. A network string restored from preferences matches nothing
	 * unless it equals one of them.
	 */
	public static final String FACEBOOK = "Facebook"; 
	public static final String TWITTER =  "Twitter"; 
	public static final String VK =  "Vkontakte";
	public static final String GOOGLEPLUS =  "Google"; 
	public static final String ODNOKLASSNIKI =  "Odnoklassniki"; 
	
	/**
	 * Many methods cast this to TabController to reach runOnUiThread, so those calls throw if a
	 * view of any other type is set.
	 */
	static IGameMainView mGameMainView; // main view
	/**
	 * Null before onCreate and after onDestroy; isAlive and StopActivity test it to tell whether
	 * the service is running.
	 */
	static PepUpService mService = null;
	/**
	 * Each start replaces these timers with new ones, because a java.util.Timer cannot be
	 * scheduled again after cancel.
	 */
	private static Timer timer = new Timer();
	private static Timer timerNotification1 = new Timer();
	private static Timer timerNotification2 = new Timer();
	/**
	 * Wall-clock start time and elapsed time of the current track, in milliseconds. UpdateTimeTask
	 * writes the elapsed time and getTrackTime and StopActivity read it.
	 */
	private static long mTrackDateStart = 0;
	private static long mTrackDateDuration = 0;
	private static double mTrackLength = 0;
	private static SensorManager accelSensorManager;
	private static Sensor accelSensor;
	/**
	 * One Game is shared by every track, and each start and stop of a recording goes through it.
	 */
	private static Game game = new Game();
	/**
	 * Bound to the looper of whichever thread first initializes this class. The screen-off
	 * receiver posts its wake-lock work through it.
	 */
	private static Handler handler = new Handler();
	/**
	 * Created once per process in onCreate, so later service instances reuse the locator built
	 * with the first instance as its context and listener.
	 */
	private static GeoLocator geoLocator;
	/**
	 * Sensor event timestamps. lastUpdate is set only by the first sample, which marks the
	 * baseline readings as seeded.
	 */
	private static long now = 0;
	private static long lastUpdate = 0;
	private static MainMenuActivity mainMenuActivity;
	/**
	 * Empty until Authorize or getAuthorisation sets it. An empty value matches no network, so
	 * per-network lookups leave their default results.
	 */
	private static String currentNetwork = "";
	/**
	 * Cached account data filled lazily by the request methods and cleared together by
	 * clearCachedAccount.
	 */
	static  UserInfo userInfo = null;
	static  String userName = null;
	private static  Bitmap userPhoto = null;
	private static  String mUserId = null;
	/**
	 * Tells StopActivity whether a reminder is on screen and needs its delayed close.
	 */
	private static  boolean isNotificationShowed = false;
	/**
	 * Localized display names loaded in onCreate. getCurrentNetworkName returns null for a known
	 * network if called before that.
	 */
	private static String fbNetwork;
	private static String vkNetwork;
	private static String twNetwork;
	private static String gpNetwork;
	private static String okNetwork;
	static DatabaseProvider mDatabaseProvider;
	
	/**
	 * The last list of unsent tracks read by delayedSendingThread; getSendedActivitisNumber
	 * reports its length.
	 */
	static ActivityTrack[] sendedActivitis;
	
	/**
	 * Latest raw accelerometer readings, the last reading kept per axis, and the scaled integer
	 * change per axis.
	 */
	private float x = 0;
	private float y = 0;
	private float z = 0;

	private float lastX = 0;
	private float lastY = 0;
	private float lastZ = 0;

	private int dx = 0;
	private int dy = 0;
	private int dz = 0;
	
	@Override
	public void onCreate() {
		super.onCreate();
		Log.v(TAG, "PepUpService.onCreate. started");
		// Published first so the static helpers and the locator built next already see a live
		// instance.
		mService = this;
		// Each service instance opens its own provider, which onDestroy closes.
		mDatabaseProvider = new DatabaseProvider();
		if (geoLocator == null) {
			geoLocator = new GeoLocator(mService, mService);
			// When GPS is switched off, the view is moved to the end-of-track screen; this needs
			// mGameMainView to be set and to be a TabController.
			geoLocator.setGPSStateUpdater(new IGPSStateUpdater() {
				
				@Override
				public void providerDisabled() {
					((TabController)mGameMainView).SetEndTrackViewWhenGpsDisabled();
				}}) ;
		}
		// Only screen-off broadcasts are received; the receiver reacts to them only while a track
		// is recording.
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
		registerReceiver(mReceiver, filter);
		// Needed by the screen-off receiver to create its wake lock.
		mPwrMgr = (PowerManager) getSystemService(Service.POWER_SERVICE);
		accelSensorManager = (SensorManager) getSystemService(Service.SENSOR_SERVICE);
		accelSensor = accelSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		
		fbNetwork = getString( R.string.fbNetwork);
		vkNetwork = getString( R.string.vkNetwork);
		twNetwork = getString( R.string.twNetwork);
		gpNetwork = getString( R.string.gpNetwork);
		okNetwork = getString( R.string.okNetwork);
		// Reset so a new instance does not schedule a close for a reminder it never showed.
		isNotificationShowed = false;
	}

	public static void setMainGameView(IGameMainView gameMainView) {
		mGameMainView = gameMainView;
	}
	
	public static Context getContext() {
		return mService;
	}

	/**
	 * Each call also initializes FacebookProvider, including the call with null from
	 * AllNetworksRegistered.
	 */
	public static void setMainActivity(MainMenuActivity mMainMenu) {
		mainMenuActivity = mMainMenu;
		FacebookProvider.init();
	}
	
	
	@Override
	public IBinder onBind(Intent intent) {
		// A new binder is returned on every bind. It exposes no methods, so clients use the static
		// methods instead.
		return new ServiceBinder();
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, " destroying service");
		// A track still recording is stopped so it gets saved and sent. This has to happen before
		// mService is cleared, since StopActivity does nothing without it.
		if (mService != null && game.IsRecordingStarted())
			StopActivity(false);
		// Pairs with the registerReceiver call in onCreate.
		unregisterReceiver(mReceiver);
		mDatabaseProvider.closeDB();
		mService = null;
		super.onDestroy();
	}
	
	public class ServiceBinder extends Binder {

	}

	public static boolean isAlive() {
		return mService != null;
	}

	private static void StopAccelerometerListening() {
		if (accelSensorManager != null)
			accelSensorManager.unregisterListener(mService);
	}

	/**
	 * Asks only the provider of the current network. An empty or unknown network gives false.
	 */
	public static Boolean IsUserAuthorized() {
		Boolean userAutorized = false;
		String tempNetwork = getCurrentNetwork();
		if (tempNetwork.equals(FACEBOOK)) {
			Log.e("IsUserAuthorized", "Facebook autorized "
					+ FacebookProvider.isUserAutorized());
			userAutorized = FacebookProvider.isUserAutorized();
		} else if (tempNetwork.equals(TWITTER)) {
			Log.e("IsUserAuthorized", "Twitter autorized "
					+ TwitterProvider.isUserAutorized());
			userAutorized = TwitterProvider.isUserAutorized();
		} else if (tempNetwork.equals(VK)) {
			Log.e("IsUserAuthorized", "Vk autorized "
					+ VkProvider.isUserAutorized());
			userAutorized = VkProvider.isUserAutorized();
		} else if (tempNetwork.equals(GOOGLEPLUS)) {
			Log.e("IsUserAuthorized", "GooglePlus autorized "
					+ GooglePlusProvider.isUserAutorized());
			userAutorized = GooglePlusProvider.isUserAutorized();
		} else if (tempNetwork.equals(ODNOKLASSNIKI)) {
			Log.e("IsUserAuthorized", "Odnoklassniki autorized "
					+ OdnoklassnikiProvider.isUserAutorized());
			userAutorized = OdnoklassnikiProvider.isUserAutorized();
		}
		return userAutorized;
	}

	/**
	 * The cached name, photo, id and profile are dropped first so data from an earlier account is
	 * not reused. The network is recorded only after the provider call returns. A Facebook
	 * exception is printed and leaves the previous network in place, and an unknown name clears
	 * the account without changing the network.
	 */
	public static void Authorize(IAuthorizeListener listener,OAuthListener oAuthListener, String socialNetworkName) {
		clearCachedAccount();
		Log.v(TAG, "authorizing");
		if (socialNetworkName.equals(FACEBOOK)) {
			try {
				FacebookProvider.Autorize(mainMenuActivity, listener);
				setCurrentNetwork(FACEBOOK);

			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} else if (socialNetworkName.equals(TWITTER)) {
			TwitterProvider.Autorize(mainMenuActivity);
			setCurrentNetwork(TWITTER);
		} else if (socialNetworkName.equals(VK)) {
			VkProvider.Autorize(mainMenuActivity,oAuthListener);
			setCurrentNetwork(VK);
		} else if (socialNetworkName.equals(GOOGLEPLUS)) {
			GooglePlusProvider.Autorize(mainMenuActivity);
			setCurrentNetwork(GOOGLEPLUS);
		} else if (socialNetworkName.equals(ODNOKLASSNIKI)){
			OdnoklassnikiProvider.Autorize(mainMenuActivity,oAuthListener);
			setCurrentNetwork(ODNOKLASSNIKI);
		}
	}

	private static void setCurrentNetwork(String networkName) {
		currentNetwork = networkName;
	}

	public static String getCurrentNetwork() {
		return currentNetwork;
	}

	/**
	 * Passes the Twitter sign-in result intent on to TwitterProvider.
	 */
	public static void Registered(Intent intent) {
		TwitterProvider.Registered(intent);
	}

	public static void UIAuthorizationFinished() {
		FacebookProvider.UIAutorizationFinished();
	}

	/**
	 * With a menu activity present, that activity handles the result. Otherwise the caches are
	 * filled with the name first, because requestUserInfo takes the name as an argument, and then
	 * the menu reference is dropped.
	 */
	public static void googlePlusAuthorized() {
		Log.v(TAG,"googlePlusAuthorized()");
		if (mainMenuActivity != null) {
			mainMenuActivity.googlePlusAuthorized();
		} else {
			String tempUserName = getUserName();
			if (tempUserName == null) {
				tempUserName = requestUserName();
			}
			if (getUserPhoto() == null) {
				requestUserPhoto();
			}
			if (getUserInfo() == null) {
				requestUserInfo(tempUserName);
			}
			AllNetworksRegistered();

		}
	}

	/**
	 * Drops the main menu reference through setMainActivity, which also re-runs
	 * FacebookProvider.init, then asks the VM for a garbage collection.
	 */
	public static void AllNetworksRegistered() {
		setMainActivity(null);
		System.gc();
	}

	public static UserInfo getUserInfo() {
		return userInfo;
	}
	/**
	 * Returns the cached profile, or fetches it from the server with the social id, the given name
	 * and the network. A null result is not cached, so the next call tries again.
	 */
	public static UserInfo requestUserInfo(String userName) {
		if (userInfo != null){
			return userInfo;
		} else {
			Log.v(TAG, "getUserName "+getSocialUserId()+" "+userName+" "+currentNetwork);
			userInfo =JSONAgent.GetUserInfo(getSocialUserId(),userName, currentNetwork);  
			return userInfo;
		}
	}
	
	/**
	 * Returns false without posting for Odnoklassniki and for an empty or unknown network; only
	 * the unknown case is logged.
	 */
	public static boolean postToWall (String message,String userReadebleScore ) {
		boolean result = false;
		if (getCurrentNetwork().equals(FACEBOOK)) {
			result = FacebookProvider.postToWall(message, userReadebleScore);
		} else if (getCurrentNetwork().equals(TWITTER)) {
			result = TwitterProvider.postToWall(message,	userReadebleScore);
		} else if (getCurrentNetwork().equals(VK)) {
			result = VkProvider.postToWall(message, userReadebleScore);
		} else if (getCurrentNetwork().equals(GOOGLEPLUS)) {
			result = GooglePlusProvider.postToWall(message, userReadebleScore);
		} else if (getCurrentNetwork().equals(ODNOKLASSNIKI)){
			// posting to Odnoklassniki is not supported
		} else {
			Log.v("PostToWall","Post message to wall: "+message + " | for cur network " + getCurrentNetwork());
		}
		
		return result;
	}
	
	/**
	 * Built from the cached social id. For example, VK with id 123 gives the profile URL ending in
	 * id123, and no network gives an empty string.
	 */
	public static String getUserInfoUrl() {
		if (getCurrentNetwork().equals(FACEBOOK)) {
			return "https://www.facebook.com/profile.php?id="+getSocialUserId();
		} else if (getCurrentNetwork().equals(TWITTER)) {
			return "https://twitter.com/intent/user?user_id="+getSocialUserId();
		} else if (getCurrentNetwork().equals(VK)) {
			return "http://vkontakte.ru/id"+getSocialUserId();
		} else if (getCurrentNetwork().equals(GOOGLEPLUS)) {
			return "https://plus.google.com/"+getSocialUserId();
		} else if (getCurrentNetwork().equals(ODNOKLASSNIKI)) {
			return "http://www.odnoklassniki.ru/profile/"+getSocialUserId();
		}  else {
			return "";
		}
	}

	/**
	 * The network is stamped at call time, so a later change of network does not alter this game.
	 */
	public static void SetActivityName(String activityName) {
		game.setActivityName(activityName);
		game.setSocialNetworkId(getCurrentNetwork());
	}

	/**
	 * The timer starts first so the start time is set before any tick. After the listeners and the
	 * game start, the last known fix is recorded as the first point. geoLocator must already exist
	 * from onCreate.
	 */
	public static void StartActivity() {
		StartTimer();
		geoLocator.StartListening();
		StartAccelerometerListening();
		game.StartActivity();
		doLocationChange( true, true);
	}

	public static Bitmap getUserPhoto() {
		return userPhoto;
	}
	
	/**
	 * Returns the cached photo, or asks the current network's provider for one. With no network
	 * the result stays null and the next call asks again.
	 */
	public static Bitmap requestUserPhoto() {
		if (userPhoto != null){
			return userPhoto;
		} else {
			if (getCurrentNetwork().equals(FACEBOOK)) {
				Log.v("PepUpService", "User photo from facbook" + FacebookProvider.getUserPhotos());
				userPhoto = FacebookProvider.getUserPhotos();
			}
			if (getCurrentNetwork().equals(TWITTER)) {
				Log.v("PepUpService", "User photo from twitter" + TwitterProvider.getUserPhotos());
				userPhoto = TwitterProvider.getUserPhotos();
			}
			if (getCurrentNetwork().equals(VK)) {
				Log.v("PepUpService", "User photo from vk" + VkProvider.getUserPhotos());
				userPhoto = VkProvider.getUserPhotos();
			}
			if (getCurrentNetwork().equals(GOOGLEPLUS)) {
				Log.v("PepUpService", "User photo from google" + GooglePlusProvider.getUserPhotos());
				userPhoto = GooglePlusProvider.getUserPhotos();
			}
			if (getCurrentNetwork().equals(ODNOKLASSNIKI)) {
				Log.v("PepUpService", "User photo from google" + GooglePlusProvider.getUserPhotos());
				userPhoto = OdnoklassnikiProvider.getUserPhotos();
			}
			return userPhoto;
		}
	}
	
	public static String getUserName() {
		return userName;
	}
	
	
	/**
	 * Same lazy pattern as the photo: cached value first, otherwise the current network's
	 * provider. A null answer is fetched again on the next call.
	 */
	public static String requestUserName() {
		if (userName != null){
			return userName;
		} else {
			if (getCurrentNetwork().equals(FACEBOOK)) {
				userName = FacebookProvider.getUserName();
			}
			if (getCurrentNetwork().equals(TWITTER)) {
				userName = TwitterProvider.getUserName();
			}
			if (getCurrentNetwork().equals(VK)) {
				userName = VkProvider.getUserName();
			}
			if (getCurrentNetwork().equals(GOOGLEPLUS)) {
				userName = GooglePlusProvider.getUserName();
			}
			if (getCurrentNetwork().equals(ODNOKLASSNIKI)) {
				userName = OdnoklassnikiProvider.getUserName();
			}
			return userName;
		}
	}

	public static String getSocialUserId() {
		// The id is cached after the first lookup and only cleared by Authorize and
		// removeAuthorisations, so a network change without either keeps the old id.
		if (mUserId != null){
			return mUserId;
		} else {
			if (getCurrentNetwork().equals(FACEBOOK)) {
				mUserId = FacebookProvider.getUserId();
			}
			if (getCurrentNetwork().equals(TWITTER)) {
				mUserId = TwitterProvider.getUserId();
			}
			if (getCurrentNetwork().equals(VK)) {
				mUserId = VkProvider.getUserId();
			}
			if (getCurrentNetwork().equals(GOOGLEPLUS)) {
				mUserId = GooglePlusProvider.getUserId();
			}
			if (getCurrentNetwork().equals(ODNOKLASSNIKI)) {
				mUserId = OdnoklassnikiProvider.getUserId();
			}
			return mUserId;
		}
	}

	/**
	 * 0 until the server profile has been fetched.
	 */
	public static Integer getShagomerUserId(){
		return userInfo!= null? userInfo.getUserId():Integer.valueOf(0);
	}
	public static int getPhotoNumber() {
		return game !=null?game.getPhotoNumber():0;
	}
	/**
	 * The photo is tagged with the current microdegree coordinate string, or an empty string
	 * without a fix, plus the time. That fix is also added to the track as a point.
	 */
	public static void addPhotoNumber() {
		if (game != null){
			String mPointCoord =doLocationChange( true, true);
			
			long now = System.currentTimeMillis();
			game.addPhotoNumber(mPointCoord,now);
		}
	}

	/**
	 * Returns null and does nothing if the service is not running. Data sources stop first so
	 * nothing arrives during saving. The name and profile are fetched before saving because the
	 * game's send needs the server id, social id and name. The track is written to the database
	 * before sending, so a failed send leaves it there for SendActivitiesRest.
	 */
	public static TrackResult StopActivity(Boolean isRepeat) {
		Log.d(TAG, "stopActivity");
		TrackResult sendingResult = null;
		if (mService != null) {
			Log.d(TAG, "mServiceContext != null");
			StopTimer();
			geoLocator.StopListening();
			StopAccelerometerListening();
			// The screen-off wake lock ends with the track; a later track's screen-off takes it again.
			if (mTurnBackOn != null)
				mTurnBackOn.release();
			mTurnBackOn = null;
			// Comes from the last timer tick, so it can trail the real stop time by up to 100 ms.
			game.setTrackDuration(mTrackDateDuration);
			if (getUserName()==null) {
				requestUserName();
			}
			if (getUserInfo() == null) {
				requestUserInfo(getUserName());
			}
			
			mDatabaseProvider.PushActivity(game.getActivityTrack());
		
			sendingResult = game.StopActivity(isRepeat,getShagomerUserId(),getSocialUserId(),getUserName()); 
			// Only a successful send adds the steps to the profile and deletes the stored copy. A
			// failure or null result keeps the track for delayed sending.
			if (sendingResult != null && !sendingResult.getHasError()) {
			
				
				if (userInfo != null){
					userInfo.addSteps(PepUpService.getTrackSteps());
					try {
						((TabController) mGameMainView).runOnUiThread(new Runnable() {
					            public void run() {
					            	mGameMainView.updateTrackStepsAndTrackCount();
					            }
					        });  
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				mDatabaseProvider.RemoveTrack(game.getInternalTrackId()); 
			}
			
			// The reminder is removed 10 seconds later, not at once.
			if (isNotificationShowed) {
				closeNotification();
			}
		}
		return sendingResult;
	}

	private static void StartAccelerometerListening() {
		if (accelSensorManager != null)
			accelSensorManager.registerListener(mService, accelSensor,
					SensorManager.SENSOR_DELAY_NORMAL);
	}
	
	// ////////////////////////////////////////////////////////////
	// LocationListener events
	// ////////////////////////////////////////////////////////////

	public void onLocationChanged(Location location) {
		// The location argument is ignored; the point is read from the locator's last combined
		// fix.
		doLocationChange(true, true);
	}

	/**
	 * withNetwork selects the combined GPS-and-network fix instead of the GPS-only fix. Degrees
	 * are scaled to integer microdegrees for GeoPoint, with the cast truncating toward zero, so
	 * latitude 55.7512449 becomes 55751244 and the returned text looks like (55751244;37618423).
	 * Without a fix nothing is added and the result is an empty string.
	 */
	public static String doLocationChange(boolean withNetwork,boolean isUpdatePoint) {

		String mPointCoord = "";
		Location location;
		if (withNetwork){
			 location = geoLocator.getLastGpsNetworkLocation();
		} else {
			 location = geoLocator.getLastGpsLocation();
		}
		if (location != null) {
			int latitude = (int) (location.getLatitude() * 1000000);
			int longitude = (int) (location.getLongitude() * 1000000);
			GeoPoint point = new GeoPoint(latitude, longitude);
			if( isUpdatePoint)
				game.AddGpsCoords(point);
			mPointCoord = String.format("(%d;%d)", latitude, longitude);
			if (mGameMainView != null)
				mGameMainView.LocationChanged(latitude, longitude);
		}
		return mPointCoord;
	}

	public void onProviderDisabled(String provider) {
	}

	public void onProviderEnabled(String provider) {
	}

	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	// ////////////////////////////////////////////////////////////
	// TimerTask implementation
	// ////////////////////////////////////////////////////////////

	private static void StartTimer() {
		// The start time and length are reset here, so every new track begins at zero.
		mTrackDateStart = System.currentTimeMillis();
		mTrackLength = 0;
		timer = new Timer();
		// The first tick runs at once, then every 100 ms.
		timer.schedule(new UpdateTimeTask(), 0, 100);
		startNotificationTimers();
	}
	
	/**
	 * 60*1000*60 is 3,600,000 ms, so the first reminder comes after one hour and the second after
	 * two.
	 */
	private static void startNotificationTimers(){
		long firstNotificationDelay = 60*1000*60;
		long twoHours = 2*firstNotificationDelay;
		timerNotification1 = new Timer();
		timerNotification1.schedule(new TimerTask() {
			@Override
			public void run() {
				showNotify(R.string.notification1);
			}
		},firstNotificationDelay);
		
		timerNotification2 = new Timer();
		
		timerNotification2.schedule(new TimerTask() {
			@Override
			public void run() {
				showNotify(R.string.notification2);
			}
		}, twoHours);

		// Also at two hours, the track is ended: the view gets the end-of-track screen on its UI
		// thread, or, with no view, the service stops itself and onDestroy stops the track.
		timerNotification2.schedule(new TimerTask() {
			@Override
			public void run() {
				if (mGameMainView == null){
					mService.stopSelf();
				}else
				((TabController) mGameMainView).runOnUiThread(new Runnable() {
					public void run() {
						((TabController) mGameMainView).SetEndTrackView();
					}
				});
			}
		}, twoHours);

	}

	/** Show a notification while this service is running. */
	@SuppressWarnings("deprecation")
	private static void showNotify(int notificationTextStringId) {
		// Set first so a later StopActivity knows a reminder needs closing.
		isNotificationShowed = true;
		Context context = ShagomerApplication.getApplication().getApplicationContext();
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		int icon = R.drawable.icon;
		CharSequence tickerText = context.getText(notificationTextStringId);
		long when = System.currentTimeMillis();

		// Uses the old Notification fields with a custom RemoteViews layout; tapping it opens
		// TabController.
		Notification notification = new Notification();
		notification.icon = icon;
		notification.tickerText = tickerText;
		notification.when = when;

		RemoteViews contentView = new RemoteViews(context.getPackageName(),
				R.layout.notification_layout);
		contentView.setTextViewText(R.id.notificationText, context
				.getResources().getString(notificationTextStringId));
		notification.contentView = contentView;
		Intent notificationIntent = new Intent(context, TabController.class);
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
				notificationIntent, 0);
		notification.contentIntent = contentIntent;
		// Sound and vibration are added to whatever defaults are already set.
		notification.defaults |= Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;

		notificationManager.notify(PEP_UP_NOTIFICATION, notification);
	}

	/** close a notification while this service is running. */
	private static void closeNotification() {
		isNotificationShowed = false;
		int delayToClose = 10;
    	// 10 * 1000 gives a 10,000 ms delay.
    	final int fullTime =delayToClose * 1000;
    	final Timer unshowTimer = new Timer();
    	TimerTask closeTask = new TimerTask() {

			@Override
			public void run() {
				NotificationManager notificationManager = (NotificationManager) ShagomerApplication
						.getApplication().getApplicationContext()
						.getSystemService(Context.NOTIFICATION_SERVICE);

				notificationManager.cancel(PEP_UP_NOTIFICATION);
				unshowTimer.cancel();
			}
		};

    	unshowTimer.schedule(closeTask, fullTime);
        
		
	}

	/**
	 * Cancels the 100 ms ticker and both reminder timers together.
	 */
	public static void StopTimer() {
		if (timer != null)
			timer.cancel();
		stopNotificationTimers();
	}

	private static void stopNotificationTimers(){
		if (timerNotification1 != null)
			timerNotification1.cancel();
		if (timerNotification2 != null)
			timerNotification2.cancel();
	}
	
	/**
	 * Runs on the timer's own thread, so setTimeUpdate is called off the UI thread.
	 */
	private static class UpdateTimeTask extends TimerTask {
		public void run() {
			mTrackDateDuration = System.currentTimeMillis() - mTrackDateStart;
			mTrackLength = PepUpService.getTrackLength();
			if (mGameMainView != null)
				mGameMainView.setTimeUpdate(mTrackDateDuration, mTrackLength);
		}
	}

	// ////////////////////////////////////////////////////////////
	// AccelerometerListener implementation
	// ////////////////////////////////////////////////////////////

	public void onAccelerationChanged(int x, int y, int z) {
		if (game != null)
			game.AddAccelerometerData(new AccelVector(x, y, z));
		if (mGameMainView != null)
			mGameMainView.AccelerationChanged(x, y, z);
	}

	public void onShake(float force) {

	}

	public static Boolean IsRecordingStarted() {
		return game != null ? game.IsRecordingStarted() : false;
	}

	public static String getInternalTrackId() {
		return game.getInternalTrackId();
	}

	public static double getTrackLength() {
		return game.getTrackLength();
	}

	public static int getTrackSteps() {
		return game.getTrackSteps();
	}

	public static TrackStartPointsResult GetTrackStartPoints(int latitude,
			int longitude, int radius) {
		return JSONAgent.GetTrackStartPoints(latitude, longitude, radius, getShagomerUserId());
	}

	public static long getTrackTime() {
		return mTrackDateDuration;
	}

	public static Location getLastGpsNetworkLocation() {
		return geoLocator != null ? geoLocator.getLastGpsNetworkLocation()
				: null;
	}

	public static Location getLastAnyLocationForMap() {
		return geoLocator != null ? geoLocator.getLastAnyLocationForMap()
				: null;
	}

	// ////////////////////////////////////////////////////////////
	// SensorEventListener implementation
	// ////////////////////////////////////////////////////////////

	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		
	}

	/**
	 * The first event seeds the baselines, so its changes are all zero. Each change is the
	 * absolute difference times 10, truncated. For example, lastX 9.81 and x 9.95 give 1.4, stored
	 * as 1. A baseline moves only when its axis change is nonzero, so slow drift adds up: two
	 * steps of 0.06 give 0 and then 1.2, stored as 1.
	 */
	public void onSensorChanged(SensorEvent event) {
		now = event.timestamp;
		
		x = event.values[0];
		y = event.values[1];
		z = event.values[2];
		
		if (lastUpdate == 0) {
        	lastUpdate = now;
        	lastX = x;
        	lastY = y;
        	lastZ = z;
        }
		
		float koef = 10;
		
        dx = Math.abs((int) ((lastX - x) * koef));
        dy = Math.abs((int) ((lastY - y) * koef));
        dz = Math.abs((int) ((lastZ - z) * koef));
        
		if(dx != 0)
			lastX = x;
		
		if(dy != 0)
			lastY = y;
		
		if(dz != 0)
			lastZ = z;
		
		onAccelerationChanged(dx, dy, dz);
	}

	/**
	 * 0 until delayedSendingThread has read the stored tracks.
	 */
	public static int getSendedActivitisNumber() {
		Log.v(TAG,"getSendedActivitisNumber "+ sendedActivitis);
		return sendedActivitis != null ? sendedActivitis.length :0;
	}

	/**
	 * Skipped while the flag is true. The flag is set inside the runnable itself.
	 */
	public static void SendActivitiesRest() {
		if ( !delayedSendingInProcess){
			Thread thread = new Thread(delayedSendingThread);
			thread.start();
		}
	}

	/**
	 * Only VK and Facebook get an explicit logout. Cookies are cleared afterwards for the
	 * web-based logins; CookieSyncManager.createInstance is needed before CookieManager on older
	 * Android versions.
	 */
	public static void removeAuthorisations() {
		if (getCurrentNetwork().equals(VK)) {
			VkProvider.logOut();
			Log.v("PepUpService","logout from vk");
		}
		if (getCurrentNetwork().equals(FACEBOOK)) {
			FacebookProvider.logOut();
		}
		CookieSyncManager.createInstance(ShagomerApplication.getApplication());
		CookieManager cookieManager = CookieManager.getInstance();
		Log.d(TAG,"has cookies = " + cookieManager.hasCookies()); 
	    if (cookieManager.hasCookies()) {
		cookieManager.removeAllCookie();
	    } 
		// With the network and the cached account cleared, the getters and per-network lookups
		// fall through to their empty or default results.
		setCurrentNetwork("");
		clearCachedAccount();
	}

	/** Forgets the signed-in account's name, photo, server profile and social id. */
	private static void clearCachedAccount() {
		userName = null;
		userPhoto = null;
		userInfo = null;
		mUserId = null;
	}

	/**
	 * Taken in onCreate and used only by the screen-off receiver.
	 */
	private static PowerManager mPwrMgr;;

	/**
	 * Held from a screen-off during recording until StopActivity or the next screen-off.
	 */
	private static PowerManager.WakeLock mTurnBackOn;

	/**
	 * On screen-off during recording, the posted task releases any earlier lock and takes a new
	 * dim screen lock with ACQUIRE_CAUSES_WAKEUP. This turns the screen back on dimmed and keeps
	 * it on until the lock is released, and it never leaves two locks held at once.
	 */
	public BroadcastReceiver mReceiver = new BroadcastReceiver() {

		public void onReceive(Context context, Intent intent) {

				if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {

					if (game != null && game.IsRecordingStarted()) {

						handler.post(new Runnable() {
							public void run() {
								
								if (mTurnBackOn != null)
									mTurnBackOn.release();
								if (mPwrMgr != null) {
									mTurnBackOn = mPwrMgr.newWakeLock(
											PowerManager.ACQUIRE_CAUSES_WAKEUP
													| PowerManager.SCREEN_DIM_WAKE_LOCK,
											"AccelOn");

									mTurnBackOn.acquire();
								}

							}
						});
					}
				}
		}
	};

	/**
	 * volatile so the checks in SendActivitiesRest and at the end of delayedSendingThread see
	 * writes made on other threads.
	 */
	static	volatile boolean delayedSendingInProcess = false;
	static	volatile boolean delayedPhotoSendingInProgress = false;
	/**
	 * Uploads photos only for stored tracks of the current network that already have a server
	 * track id above 0, and deletes a track once its photos are sent. Tracks without a server id
	 * are left for the track pass. delayedSendingThread runs it directly on its own thread.
	 */
	static final Runnable delayedPhotoSendingThread = new Runnable() {
        public void run() {
        	delayedPhotoSendingInProgress = true;
        	Log.v(TAG,"delay sending photo thread work");
    		if (mDatabaseProvider != null){

    			// -1 when no network is set.
    			int socNetworkId = getCurrentNetworkId();
    			final ActivityTrack[] unsendedActivitisTemp = mDatabaseProvider.GetActivities(socNetworkId);
    			
    			Log.v(TAG,"postDelayed isNetworkAvailable() != false " + PepUpService.isNetworkAvailable());
    			if (unsendedActivitisTemp != null)
    			if (unsendedActivitisTemp.length > 0){
    				Log.v(TAG,"track count = " + unsendedActivitisTemp.length);
    				String photoDirName = Constants.GetStorageDirectory(ShagomerApplication.getApplication());
    				boolean isPhotoSended = false;
    				for (int i = 0; i < unsendedActivitisTemp.length; i++) {
    					Log.d(TAG, 
    							unsendedActivitisTemp[i].getInternalTrackId() != null 
    							?unsendedActivitisTemp[i].getInternalTrackId()
    							:"trackId is null");
						if (unsendedActivitisTemp[i].getShagomerTrackId() > 0){
	    					isPhotoSended = JSONAgent.PostPhotos(photoDirName,unsendedActivitisTemp[i].getShagomerTrackId(), unsendedActivitisTemp[i].getInternalTrackId(),unsendedActivitisTemp[i]);
	    					Log.d(TAG, "photo to track number "+i+" sending is "+(isPhotoSended?"successfull":"fault"));
							if (isPhotoSended) {
								mDatabaseProvider.RemoveTrack(unsendedActivitisTemp[i].getInternalTrackId());
							}
						}
					}
    			}
    		}
        	delayedPhotoSendingInProgress = false;
        }
	};
	
	/**
	 * The pass needs a database, a social id other than the empty string, and a view. It makes
	 * sure a user name is known and shows the no-network text if one cannot be fetched. It then
	 * records the list, checks connectivity, shows the progress panel and posts each track. Sent
	 * tracks are deleted and their steps added, and the photo pass runs afterwards on the same
	 * thread.
	 */
	static	final Runnable delayedSendingThread = new Runnable() {
        public void run() {
        	delayedSendingInProcess = true;
        	
        	Log.v(TAG,"delay sending thread work");
    		if (mDatabaseProvider != null){
    			TabController tab = (TabController)mGameMainView;
    			// Only an empty id is rejected; a null id passes this test.
    			if (!"".equals(getSocialUserId()) && tab != null  ){
	    			ActivityTrack [] unsendedActivitisTemp = mDatabaseProvider.GetActivities(getCurrentNetworkId());
	    			int tracksCount =unsendedActivitisTemp.length;
	    			if (getUserName() == null || getUserName().equals("")){
	    				requestUserName();
		    			if (userName == null || userName.equals("")){
		    				//no internet connection
		    				try {
		    					tab.runOnUiThread(new Runnable() {
		    			            public void run() {
		    			            	mGameMainView.showNotNetworkDelayedText();
		    			            }
		    			        });  
		    				} catch (Exception e) {
		    					e.printStackTrace();
		    				}
		    				
		        			// Each early return clears the flag so a later SendActivitiesRest can
		        			// start a new pass.
		        			delayedSendingInProcess = false;
		        			return;
		    			}
	    			}
	    			
	    			Log.v(TAG,"postDelayed isNetworkAvailable() != false " + PepUpService.isNetworkAvailable());
	    			if (unsendedActivitisTemp != null) sendedActivitis = unsendedActivitisTemp;
	    			if (unsendedActivitisTemp.length > 0){ 
	    				if (!isNetworkAvailable()){
	    					Log.d(TAG, "show message that no internet");
	    					try {
	    						tab.runOnUiThread(new Runnable() {
	    				            public void run() {
    			            			mGameMainView.showNotNetworkDelayedText();
	    				            }
	    				        });  
	    					} catch (Exception e) {
	    						e.printStackTrace();
	    					}
	    					delayedSendingInProcess = false;
	    					return;
	    				} 
	    				try {
	    					tab.runOnUiThread(new Runnable() {
					            public void run() {
					            	mGameMainView.showPostDelayedPanel();
					            	Log.v(TAG,"set post delayed panel");
					            }
					        });  
	    				} catch (Exception e) {
	    					e.printStackTrace();
	    				}
	        			Log.v(TAG,"before track number is "+tracksCount);
	    				// The photo directory is resolved with the view as context.
	    				String photoDirName = Constants.GetStorageDirectory(tab);
	    				boolean noError = false;
	    				TrackResult trackPost;
	    				for (int i = 0; i < unsendedActivitisTemp.length; i++) {
	    					Log.d(TAG, 
	    							unsendedActivitisTemp[i].getInternalTrackId() != null 
	    							?unsendedActivitisTemp[i].getInternalTrackId()
	    							:"trackId is null");
	    					trackPost = JSONAgent.PostTrack(unsendedActivitisTemp[i],getShagomerUserId(),getSocialUserId(),getUserName(),photoDirName,true);
	    					// A null result counts as a failure, so the track stays stored.
	    					noError = trackPost!=null?!trackPost.getHasError():false;
	    					Log.d(TAG, "sending is "+(noError?"successfull":"fault"));
	    					Log.v(TAG,"params "+unsendedActivitisTemp[i]+" "+getShagomerUserId()+" "+getSocialUserId()+" "+getUserName()+" "+photoDirName);
	    					if (noError) {
	    							// Counts the tracks still unsent: with 3 stored and 2 sent, 1
	    							// remains and the final text update is skipped.
	    							tracksCount--;
									mDatabaseProvider.RemoveTrack(unsendedActivitisTemp[i].getInternalTrackId());
									
									if (userInfo != null){
										userInfo.addSteps(unsendedActivitisTemp[i].getSteps());
										try {
											tab.runOnUiThread(new Runnable() {
										            public void run() {
										            	mGameMainView.updateTrackStepsAndTrackCount();
										            }
										        }); 
										} catch (Exception e) {
											e.printStackTrace();
										} 
									}
							}
						}
	        			Log.v(TAG,"after track number is "+tracksCount);
	        			if (tracksCount < 1){
	        				try {
	        					tab.runOnUiThread(new Runnable() {
						            public void run() {
						            	mGameMainView.updatePostDelayedText();
						            } 
						        }); 
	        				} catch (Exception e) {
	        					e.printStackTrace();
	        				}
	        			}
	    			}
    			}
    		}
    		// Cleared before the photo pass, so a new track pass can start while photos upload.
    		delayedSendingInProcess = false;
    		
    		// Runs the photo pass inline, unless a photo pass is already marked in progress.
    		if (!delayedPhotoSendingInProgress) delayedPhotoSendingThread.run();
        }
		
	};
	
	
	/**
	 * Gives 0 to 4 in constant order, or -1 for none. This number selects the stored tracks in the
	 * database queries.
	 */
	public static int getCurrentNetworkId(){
		return (currentNetwork.equals(FACEBOOK)? 0 : 
			currentNetwork.equals(TWITTER)? 1 : 
				currentNetwork.equals(VK)? 2 : 
					currentNetwork.equals(GOOGLEPLUS)? 3 : 
						currentNetwork.equals(ODNOKLASSNIKI)? 4 : -1);
	}
	
	public static String getCurrentNetworkName (){
		return (currentNetwork.equals(FACEBOOK)? fbNetwork : 
			currentNetwork.equals(TWITTER)? twNetwork : 
				currentNetwork.equals(VK)? vkNetwork : 
					currentNetwork.equals(GOOGLEPLUS)? gpNetwork : 
						currentNetwork.equals(ODNOKLASSNIKI)? okNetwork : "");
	}
	
	/**
	 * Host names without a scheme; empty when no network is set.
	 */
	public static String getCurrentNetworkLink (){
		return (currentNetwork.equals(FACEBOOK)? "www.facebook.com" : 
			currentNetwork.equals(TWITTER)? "www.twitter.com" : 
				currentNetwork.equals(VK)? "www.vk.com" : 
					currentNetwork.equals(GOOGLEPLUS)? "www.plus.google.com" : 
						currentNetwork.equals(ODNOKLASSNIKI)? "www.odnoklassniki.ru" : "");
	}
	
	/**
	 * Stores the network name under SocialNetworkNameAuth; commit writes synchronously.
	 */
	public static void saveAuthorization(String socNetwork){
		Context context = ShagomerApplication.getApplication();
		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString("SocialNetworkNameAuth", socNetwork);
		editor.commit();
	}
	
	/**
	 * When the key exists, this also sets currentNetwork as a side effect. Otherwise it returns an
	 * empty string and leaves currentNetwork unchanged.
	 */
	public static String getAuthorisation(){
		Context context = ShagomerApplication.getApplication();
		String networkName = "";
		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		
		if (sharedPreferences.contains("SocialNetworkNameAuth")){
			currentNetwork = sharedPreferences.getString("SocialNetworkNameAuth", "");
			networkName = sharedPreferences.getString("SocialNetworkNameAuth", "");
		}
		return networkName;
	}

	/**
	 * True only when there is an active network and it reports connected.
	 */
	public static boolean isNetworkAvailable() {
		ConnectivityManager cm = (ConnectivityManager) ShagomerApplication
				.getApplication().getApplicationContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();

		// test for connection
		if (activeNetworkInfo != null
				&& activeNetworkInfo.isConnected()) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * LOCATION_PROVIDERS_ALLOWED holds a comma-separated list of the enabled location providers,
	 * so an empty string means none are enabled.
	 */
	public static boolean isGPSAvaliable(){
		return !Settings.Secure.getString(ShagomerApplication.getApplication().getContentResolver(),
				Settings.Secure.LOCATION_PROVIDERS_ALLOWED).equals("");
	}

	public static DatabaseProvider getDatabaseProvider() {
		return mDatabaseProvider;
	}
}
