/*
 * Entry screen that either shows a social-network login page with a swipeable image guide or, once
 * a user is authorized, moves on to the main tabs. Each resume starts PepUpService, gives it this
 * activity, loads authorization and calls CheckAndStartNewGame. Each login button calls
 * PepUpService.Authorize with this activity as both listeners. The success paths
 * (OnSuccessfullyAuthorized, onLoginComplete, googlePlusAuthorized and an accepted callback
 * intent) all end in Register, which requests missing user data, starts TabController and finishes
 * this activity. On creation it offers to send any stored error files.
 */
package com.torvifen.shagomer.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.torvifen.shagomer.R;
import com.torvifen.shagomer.model.interfaces.IAuthorizeListener;
import com.torvifen.shagomer.utils.ErrorReporter;
import com.torvifen.shagomer.utils.PepUpService;
import com.torvifen.shagomer.utils.ShagomerApplication;
import com.torvifen.shagomer.utils.vk.OAuthListener;

/**
 * 
 * This activity shows login buttons and help information
 * 
 * It checks if a user is authorized and starts new game if so. Otherwise it asks for login.
 *
 */

public class MainMenuActivity extends Activity
implements IAuthorizeListener, OAuthListener { 
    /**
     * Set to this activity only on the unauthorized path; the button handlers read it when
     * clicked, not when attached.
     */
    private IAuthorizeListener mAuthListener; 
    /**
     * Initialized to this activity at construction and passed as the OAuth listener to every
     * Authorize call.
     */
    private OAuthListener listenervk= this; 
    private static final String TAG = "MainMenuActivity";  
    
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	Log.v(TAG, "main menu actitivty onCreate");
	// Must be assigned before ShowErrorDialogAndSendErrors, which passes mContext to ErrorReporter
	// and to the dialog builder.
	mContext = this;
	ShowErrorDialogAndSendErrors();
    }
    

    @Override
    protected void onPause() {
	super.onPause();
	Log.v(TAG, "main menu actitivty onPause");
    }

    @Override
    protected void onStop() {
	super.onStop();
	Log.v(TAG, "main menu actitivty onStop");
    }

    @Override
    protected void onDestroy() {
	super.onDestroy();
	Log.v(TAG, "main menu actitivty onDestroy");
	// If the user was already authorized no layout was ever set, so the lookup can yield null,
	// which unbindDrawables ignores.
	unbindDrawables(findViewById(R.id.RelativeLayout1));
    }

    /**
     * Walks the view tree depth first, detaching each background drawable's callback so the
     * drawable no longer refers to its view. Children are visited before removeAllViews, because
     * removing them first would make getChildCount zero and skip the recursion.
     */
    private void unbindDrawables(View view) {
        if (view != null) {
            if (view.getBackground() != null) {
                view.getBackground().setCallback(null);
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    unbindDrawables(((ViewGroup) view).getChildAt(i));
                }
                ((ViewGroup) view).removeAllViews();
            }
        }
    }


    @Override
    public void onStart() {
	super.onStart();
	Log.v(TAG, "main menu actitivty onStart");
    }


    @Override
    protected void onResume() {
    	super.onResume();
    	Log.v(TAG, "main menu actitivty onResume");

    	// The service is started on every resume and is given this activity before authorization
    	// is loaded and checked.
    	Intent serviceIntent = new Intent(this, PepUpService.class);
    	startService(serviceIntent);
    	PepUpService.setMainActivity(this);
    	PepUpService.getAuthorisation();
    	CheckAndStartNewGame();
    	Log.v(TAG, "isNetworkAvaliable " + PepUpService.isNetworkAvailable());
    	Log.v(TAG, "isGPSAvaliable " + PepUpService.isGPSAvaliable());
    }
    
    /**
     * Fills the switcher with five image pages and keeps only the current page and its direct
     * neighbours loaded. The bottom row of five indicators marks the current page; for example,
     * switching to screen 3 checks indicator 3, loads images 2, 3 and 4, and clears images 0 and
     * 1. The loop bound of 5 matches both id arrays.
     */
    private void showGid() {
        final RealViewSwitcher realViewSwitcher = (RealViewSwitcher)findViewById(R.id.realWiewSwitcher);

        // Initialization
        final int[] gidImageIds = {R.drawable.gid_0, R.drawable.gid_1, R.drawable.gid_2, R.drawable.gid_3, R.drawable.gid_4};

        // Add 5 ImageViews into ViewSwitcher, only the first two get their images right away
        for (int i = 0; i < 5; i++) {
            ImageView imageView = new ImageView(getApplicationContext());
            // Screen 0 is shown first, so only it and its neighbour 1 are loaded, the same rule
            // the listener applies later.
            if (i < 2) {
                imageView.setImageResource(gidImageIds[i]);
            }
            
            realViewSwitcher.addView(imageView);
        }
        
        realViewSwitcher.setOnScreenSwitchListener(new RealViewSwitcher.OnScreenSwitchListener(){

        	// Initialization
            private int[] bottomImageIds = {R.id.imBottom1, R.id.imBottom2, R.id.imBottom3, 
                             R.id.imBottom4, R.id.imBottom5};

			@Override
			public void onScreenSwitched(int screen) {
                for (int i = 0; i < bottomImageIds.length; i++) {
                    ImageView bottomImage = (ImageView)findViewById(bottomImageIds[i]);
                    bottomImage.setImageResource(
                            screen == i ? R.drawable.gid_im_checked : R.drawable.gid_im_unchecked);
                    
                    // Child index i matches image index i because the pages were added in order.
                    ImageView imageView = (ImageView)realViewSwitcher.getChildAt(i);
                    // Unload image which had been switched two or more screens ago
                    if (Math.abs(screen - i) <= 1) {
                    	imageView.setImageResource(gidImageIds[i]);
                    }
                    else {
                    	imageView.setImageDrawable(null);
                    }
            	}
    		}
        });
    }

    
    @Override
    public void onNewIntent(Intent intent) {
	super.onNewIntent(intent);
	// The flags must equal FLAG_ACTIVITY_BROUGHT_TO_FRONT exactly; an intent carrying any extra
	// flag is ignored. A data string containing oauth_token counts as acceptance. Anything else
	// removes the stored authorizations and saves an empty authorization.
	if (intent != null && intent.getFlags() == Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) {
	    if (intent.getDataString() != null && intent.getDataString().contains("oauth_token")) {
		Log.d("twitter callback", "accept");
		PepUpService.Registered(intent);
		Register();
	    } else {
		Log.d("twitter callback", "denied");
		PepUpService.removeAuthorisations();
		PepUpService.saveAuthorization("");
	    }
	}
    }
    
  
    /**
     * Public, and also run on every resume. When unauthorized it rebuilds the login layout; when
     * authorized it shows nothing and continues straight to registration.
     */
    public void CheckAndStartNewGame() {
	boolean userAuthorized = PepUpService.IsUserAuthorized();
	Log.v(TAG, "is User authorized " + userAuthorized );
	if (!userAuthorized) {
	    mAuthListener = this;
	    setContentView(R.layout.login_layout);	    
	    Button fbLoginButton = (Button) findViewById(R.id.fbLogButton);
	    // Each button is checked for null, so a layout without a given button still works.
	    if (fbLoginButton != null) {
		fbLoginButton.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
			PepUpService.Authorize(mAuthListener, listenervk, "Facebook");
		    }
		});
	    }
	    //twitter
	    Button twLoginButton = (Button) findViewById(R.id.twLogButton);
	    if (twLoginButton != null) {
		twLoginButton.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
			Log.v(TAG, "authorize by twitter");
			PepUpService.Authorize(mAuthListener, listenervk, "Twitter");
		    }
		});
	    }
	    //vkontakte
	    Button vkLoginButton = (Button) findViewById(R.id.vkLogButton);
	    if (vkLoginButton != null) {
		vkLoginButton.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
			PepUpService.Authorize(mAuthListener, listenervk, "Vkontakte");
		    }
		});
	    }
	    //google plus
	    Button gpLoginButton = (Button) findViewById(R.id.gpLogButton);
	    if (gpLoginButton != null) { 
		gpLoginButton.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
			PepUpService.Authorize(mAuthListener, listenervk, "Google");
		    }
		});
	    }	  
	    //Odnoklassniki
	    Button OKLoginButton = (Button) findViewById(R.id.OKLogButton);
	    // The Odnoklassniki button is made visible only when featuresEnabled is set, but its click
	    // handler is attached either way.
	    if (OKLoginButton!= null && ShagomerApplication.featuresEnabled == true) { 
	    	OKLoginButton.setVisibility(View.VISIBLE);
	    }
	    //Odnoklassniki
	    if (OKLoginButton != null) {
	    	OKLoginButton.setOnClickListener(new View.OnClickListener() {
	    		public void onClick(View v) {
	    			PepUpService.Authorize(mAuthListener, listenervk, "Odnoklassniki");
	    		}
	    	});
	    }
	    
	    showGid();
		
	    // When the service already names a current network, authorization for it starts at once
	    // without a button press.
	    if (!PepUpService.getCurrentNetwork().equals("")) {
	    	PepUpService.Authorize(mAuthListener, listenervk, PepUpService.getCurrentNetwork());
	    }
	} else {
	    OnSuccessfullyAuthorized();
	}
    }
    
    @Override
    public void didEndGettingUserInfo(String result) {
	// not needed here
    }


    /**
     * Leads to Register like the other success paths but, unlike OnSuccessfullyAuthorized, does
     * not call UIAuthorizationFinished.
     */
    public void googlePlusAuthorized() {
	Register();	
    }

    
    @Override
    public void OnSuccessfullyAuthorized() {
	// let the service know the UI authorization has finished
	PepUpService.UIAuthorizationFinished();
	Register();		
    }
    
    // request missing user data and switch to the main tabs
    private void Register() {
	// The name is resolved first because requestUserInfo takes it; when getUserName returns null,
	// the value returned by requestUserName is used instead.
	Log.v(TAG, "Register ");
	    String userNmL = PepUpService.getUserName();
	    if (userNmL == null ) {	    	
	    	userNmL = PepUpService.requestUserName();
	    }
	    if (PepUpService.getUserPhoto() == null)
	    	PepUpService.requestUserPhoto();
	    if (PepUpService.getUserInfo() == null)
	    	PepUpService.requestUserInfo(userNmL);
	    Intent i = new Intent(getApplicationContext(), TabController.class);
	    startActivity(i);
	    PepUpService.AllNetworksRegistered();
	    	
			       	    
	    // Finishing after starting TabController removes this screen from the back stack.
	    finish();
    }

    @Override
    public void onPostComplete(String result) {
    }

    @Override
    public void onPostError(String result) {
    }

    /**
     * Only login completion acts; the error and post callbacks are empty, so a failed login leaves
     * the login page in place.
     */
    @Override
    public void onLoginComplete(String result) {
	Register();
    }

    @Override
    public void onLoginError(String result) {
    }

    

    /**
     * Holds this activity; set in onCreate and used by the error-report dialog.
     */
    private Activity mContext;

    /**
     * Shows a dialog only when ErrorReporter finds an error file. The dialog cannot be cancelled,
     * so the user must pick a button. Yes calls CheckErrorAndSendMail with true and No calls it
     * with false.
     */
    private void ShowErrorDialogAndSendErrors() {
	// initialisation
	final ErrorReporter errorReporter = new ErrorReporter();
	errorReporter.Init(mContext);
	boolean IsThereError = errorReporter.IsThereAnyErrorFile();
	if (IsThereError) {
	    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
	    builder.setMessage("Whould you like to send the previous errors to developers?").setCancelable(false)
		    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			    errorReporter.CheckErrorAndSendMail(mContext, true);
			    dialog.cancel();
			}
		    }).setNegativeButton("No", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			    errorReporter.CheckErrorAndSendMail(mContext, false);
			    dialog.cancel();
			}
		    });
	    AlertDialog alert = builder.create();
	    alert.show();
	}
    }

}
