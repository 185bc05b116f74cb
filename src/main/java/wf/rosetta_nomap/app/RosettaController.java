package wf.rosetta_nomap.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.MimeTypeMap;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.nullwire.trace.ExceptionHandler;

import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpEntity;

import wf.rosetta_nomap.constants.OnLocationManagerListener;
import wf.rosetta_nomap.constants.UI;
import wf.rosetta_nomap.constants.Variable;
import wf.rosetta_nomap.db.DBManager;
import wf.rosetta_nomap.db.DBProvider;
import wf.rosetta_nomap.db.DBUILayout;
import wf.rosetta_nomap.hardware.BackgroundAudio;
import wf.rosetta_nomap.hardware.CalendarManager;
import wf.rosetta_nomap.hardware.ContactManager;
import wf.rosetta_nomap.hardware.DownloadImage;
import wf.rosetta_nomap.html.Document;
import wf.rosetta_nomap.html.Element;
import wf.rosetta_nomap.html.Node;
import wf.rosetta_nomap.html.Parser;
import wf.rosetta_nomap.html.TextNode;
import wf.rosetta_nomap.http.CacheProvider;
import wf.rosetta_nomap.http.FetchCacheProvider;
import wf.rosetta_nomap.http.ImageMemoryCacheManager;
import wf.rosetta_nomap.http.OnResponseListener;
import wf.rosetta_nomap.http.PermanentCacheManager;
import wf.rosetta_nomap.http.RequestManager;
import wf.rosetta_nomap.http.RequestThread;
import wf.rosetta_nomap.notepad.NotePadActivity;
import wf.rosetta_nomap.ui.NoTitleDialog;
import wf.rosetta_nomap.ui.OnIntentListener;
import wf.rosetta_nomap.ui.OnNavigateListener;
import wf.rosetta_nomap.ui.OnToastListener;
import wf.rosetta_nomap.ui.OnUpdateUIListener;
import wf.rosetta_nomap.ui.Screen;
import wf.rosetta_nomap.ui.TabPage;
import wf.rosetta_nomap.ui.UIAudioElement;
import wf.rosetta_nomap.ui.UICameraInputElement;
import wf.rosetta_nomap.ui.UIContactInputElement;
import wf.rosetta_nomap.ui.UIElement;
import wf.rosetta_nomap.ui.UIFileInputElement;
import wf.rosetta_nomap.ui.UIFormElement;
import wf.rosetta_nomap.ui.UIHiddenInputElement;
import wf.rosetta_nomap.ui.UIImageElement;
import wf.rosetta_nomap.ui.UILinkElement;
import wf.rosetta_nomap.ui.UISubmitInputElement;
import wf.rosetta_nomap.ui.UITabHost;
import wf.rosetta_nomap.ui.UITabWidget;
import wf.rosetta_nomap.ui.UITableElement;
import wf.rosetta_nomap.ui.UpdateUIHandler;
import wf.rosetta_nomap.ui.Utility;

public class RosettaController implements 
    OnNavigateListener, OnResponseListener, UpdateUIHandler,
    OnIntentListener, TabHost.TabContentFactory, 
    TabHost.OnTabChangeListener, OnLocationManagerListener,
    OnToastListener, DialogInterface.OnDismissListener{
	/**
	 * Dialog id for the activity's showDialog and dismissDialog; onCreateDialog answers it with
	 * the single shared progress dialog.
	 */
	public static final int DIALOG_PROGRESS = 0;
	/**
	 * Request code used by openNotePad; because it is neither -1 nor INTENT_MEDIA_PLAYER, onIntent
	 * starts the note pad for a result.
	 */
	public static final int INTENT_NOTEPAD = 900;

	// Messages
	public static final int CLOSE_SPLASH_SCREEN = 0;
	public static final int NEXT_TEST_CASE_ID = 0;
	public static final int TEST_SAVE_STATE = 2;
	public static final int MENU_EXIT = 3;
	/**
	 * The codes from here on are the what values handled by mHandler; each case runs on the thread
	 * that owns the handler's looper.
	 */
	public static final int UPDATE_UI = 1;
	public static final int CONSTRUCT_SCREEN = 2;
	public static final int BUILD_TAB = 3;
	public static final int DISABLE_PROGRESS_BAR = 4;
	public static final int ENABLE_PROGRESS_BAR = 5;
	public static final int SHOW_ALERT = 6;
	public static final int START_LOCATION_MANAGER = 7;
	public static final int STOP_LOCATION_MANAGER = 8;
	public static final int TOAST = 9;
	public static final int PRE_LAUNCH = 10;
	public static final int LOAD_STARTURL = 11;
	/**
	 * A request code for onIntent, not a handler message: it pauses BackgroundAudio and starts the
	 * activity without waiting for a result.
	 */
	public static final int INTENT_MEDIA_PLAYER = 11;
	public static final int CLOSE_ACTIVITY = 12;
	public static final int REFRESH_PAGE = 13;
	public static final int UPDATE_DATA = 14;
	public static final int SCROLL_TO_BOTTOM = 15;
	public static final int RELOAD_NAVIGATE_THREAD = 16;
	public static final int SHOW_ROAMING_ALERT = 17;
	public static final int SHOW_DATA_USAGE_ALERT = 18;
	public static final int REDIRECT = 19;

	/**
	 * Set to true when the user taps the positive button of the roaming alert or the data usage
	 * alert.
	 */
	public boolean mRoamingChecked = false;
	public boolean mDataUsageChecked = false;
	
	/**
	 * When true, onCreate shows mSplashImage in the main view before it posts CLOSE_SPLASH_SCREEN;
	 * otherwise the message is sent at once.
	 */
	public boolean mNeedSplashScreen = true;
	/**
	 * When true, goBack on an empty screen stack asks through showExitPrompt instead of closing
	 * straight away.
	 */
	public boolean mNeedPromptExit = false;
	/**
	 * Narrows full screens by 25 * Screen.cRatio pixels in displayDocument, and makes goBack
	 * finish the activity directly instead of calling closeApp.
	 */
	public boolean mIsPopup = false;
	/**
	 * Enables onNavigate to show a cached Screen from RosettaScreenManager at once for CACHE_FETCH
	 * navigations to a new path.
	 */
	public boolean mTemplateEffect = true;
	/**
	 * closeApp launches mCloseIntent instead of finishing only when this flag is set and
	 * mCloseIntent is not null.
	 */
	public boolean mCloseByGoingToIntent = false;
	public Intent mCloseIntent = null;
	/**
	 * First page loaded by LOAD_STARTURL; buildTab overwrites it with the tab document's base URI,
	 * navigationReset empties it, and saveInstanceStateToBundle stores it for restoreState.
	 */
	public String mStartUrl;

	public String PREFS_NAME_ROSETTA = "ROSETTA";
	
	public Activity mActivity;
	
	// Variables
	ProgressDialog mProgressDialog = null;

	/**
	 * Splash bitmap from the constructor; when null, onCreate decodes UI.SplashScreenResId
	 * instead.
	 */
	private Bitmap mSplashImage;
	/**
	 * Only created for evaluation copies; onStop cancels it and onStart replaces it with a new
	 * timer.
	 */
	private Timer mEvaluationTimer;
	
	// Shows the evaluation copy notice every 5 minutes when it is an evaluation copy
	final TimerTask mEvaluationCopyTask = new TimerTask(){

		@Override
		public void run() {
			// Runs on the timer's own thread; showError only sets fields and posts handler
			// messages, so the notice is shown on the UI thread. Like any error, it also clears
			// the loading flag.
			showError(null, UI.Message.EvaluationCopy);
		}
		
	};
	
	/**
	 * Animation played on text views whose element has the blink_on_update style when updateData
	 * changes their text; loaded in onResume when UI.BlinkResId is not -1 and cleared in onPause,
	 * so updates made while paused do not animate.
	 */
	Animation mShake = null;
	public RosettaController(String startUrl, Bitmap splashImage) {
		// A controller built this way never starts the evaluation timer.
		this(startUrl, splashImage, false);
	}
	public RosettaController(String startUrl, Bitmap splashImage, boolean isEvaluation) {
		super();
		mStartUrl = startUrl;
		// Derives a per-start-URL preferences name; see the example on the field.
		PREFS_NAME_ROSETTA = startUrl.replace(" ", "").replace(".", "").replace(":", "").replace("/", "").replace("?", "").replace("&", "").replace("=", "").replace("%", "").replace("_", "").replace("-", "").toUpperCase();
		mSplashImage = splashImage;
		if(isEvaluation){
			mEvaluationTimer = new Timer();
			// First notice after 1000 ms, then every 300000 ms, which is every five minutes.
			mEvaluationTimer.scheduleAtFixedRate(mEvaluationCopyTask, 1000, 300000);
		}  
		// The TIME logs keep only the millisecond count modulo 100000, the last 100 seconds, so
		// intervals read easily as long as they do not wrap.
		Log.d("TIME", "Constructor " + Long.toString(System.currentTimeMillis() % 100000));
	}
	/**
	 * Must be called before onCreate and every other forwarded callback, since they all use
	 * mActivity.
	 */
	public void setActivity(Activity act) {
		this.mActivity = act;
	}
	/**
	 * The first DIALOG_PROGRESS request builds an indeterminate, non-cancelable dialog; later
	 * requests return that same dialog, or null while it is already showing. Any other id yields
	 * null.
	 */
	public Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch(id) {
		case DIALOG_PROGRESS:  //loading dialog
			if(mProgressDialog == null){
				ProgressDialog progressDialog = new ProgressDialog(mActivity);
				progressDialog.setMessage(UI.Message.Loading);
				progressDialog.setIndeterminate(true);
				progressDialog.setCancelable(false);
				dialog = progressDialog;
				mProgressDialog = progressDialog;
			}else{
				dialog = mProgressDialog.isShowing()?null:mProgressDialog;
			}
			break;
		default:
			dialog = null;
		}
		return dialog;
	}
	public void onCreate(Bundle savedInstanceState) {
		Log.d("TIME", "onCreate " + Long.toString(System.currentTimeMillis() % 100000));
		Activity act = mActivity;
		// Android requires window features to be requested before setContentView, which follows
		// further down.
		this.mActivity.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		// Publishes this controller and the application context through static fields that the
		// location, toast, cache, database and Screen code read, so onCreate must run before those
		// parts are used.
		Variable.cLocationManListener = this;
		Variable.cToaster = this;
		Variable.cContext = act.getApplicationContext();
		CacheProvider.sContext = act.getApplicationContext();
		FetchCacheProvider.sContext = act.getApplicationContext();
		PermanentCacheManager.cContext = act.getApplicationContext();
		Screen.cController = this;
		DBProvider.sContext = act.getApplicationContext();
		// Records the starting orientation so onConfigurationChanged can tell a real orientation
		// change from any other configuration change.
		if (act.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
			Screen.cOrientationLandscape = true;
		}else {
			Screen.cOrientationLandscape = false;
		}
		Log.d("TIME", "onCreate before register " + Long.toString(System.currentTimeMillis() % 100000));
		ExceptionHandler.register(mActivity, "http://debug.example:8888/server.php");
		Log.d("TIME", "onCreate after register " + Long.toString(System.currentTimeMillis() % 100000));
		// HTMLView
		Log.d("State", "OnCreate");
		LinearLayout mainView = new LinearLayout(act);
		mainView.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		mainView.setOrientation(LinearLayout.VERTICAL);
		act.setContentView(mainView);
		mMainView = mainView;
		// Detect phone call
		mPhoneListener = new MyPhoneStateListener();
		// Listens for call state so MyPhoneStateListener can pause audio during a call; onDestroy
		// unregisters with LISTEN_NONE.
		TelephonyManager telephonyManager = (TelephonyManager)    this.mActivity.getSystemService(Context.TELEPHONY_SERVICE);
		telephonyManager.listen(mPhoneListener,PhoneStateListener.LISTEN_CALL_STATE);

		DisplayMetrics dm = Utility.getDisplayMetrics(act);
		int width = dm.widthPixels;
		int height = dm.heightPixels;
		// Swaps so that width is always the shorter side: a landscape 800x480 display gives width
		// 480 and height 800, so Screen.cWidth and cHeight always describe the portrait layout.
		if(width > height){
			int tmp = width;
			width = height;
			height = tmp;
		}
		Screen.cWidth = width;
		Screen.cHeight = height;
		// Reports the portrait size, such as "480x800", in the form the request code sends.
		RequestThread.UA_PIXELS = String.format("%dx%d", width, height);
		Log.d("State", Integer.toString(width));
		// UI Customization
		Log.d("State", "Before TextNormal:" + Float.toString(UI.TextSizeNormal));
		Log.d("State", "Before TextResized:" + Boolean.toString(UI.TextResized));
		// Scaling happens once per process because UI.TextResized is static. 320 pixels is the
		// baseline: at width 480 the ratio is 1.5, so paddings become 15 and 7 and all three text
		// sizes grow by 1.5; at 240 the ratio is 0.75, giving paddings 5 and 3. At exactly 320
		// nothing here changes, and cRatio is not assigned.
		if(width != 320 && !UI.TextResized) {
			Log.d("State", Integer.toString(width));
			UI.TextResized = true;
    	    double ratio = width / 320.0;
    	    if(width != 320){
    	    	Screen.cPaddingTop = ratio < 1.0 ? 5 : 15;
    	    	Screen.cPaddingBottom = ratio < 1.0 ? 5 : 15;
    	    	Screen.cPaddingLeft = ratio < 1.0 ? 5 : 15;
    	    	Screen.cPaddingRight = ratio < 1.0 ? 5 : 15;
		    	UILinkElement.cPadding = ratio < 1.0? 3:7;
		    	UISubmitInputElement.cPadding = ratio < 1.0? 3:7;
		    	UITableElement.TitlePadding = ratio < 1.0? 3: 7;
		    	
		    	UI.TextSizeBig = (float) (UI.TextSizeBig * ratio);
		    	UI.TextSizeNormal = (float) (UI.TextSizeNormal * ratio);
		    	UI.TextSizeSmall = (float) (UI.TextSizeSmall * ratio);
    	    }
	    	Screen.cRatio = ratio;
		}
		// density * 160 gives dots per inch, and dividing by 72 points per inch gives pixels per
		// point: density 1.5 yields 240 / 72, about 3.33.
		Screen.cDpiRatio = dm.density * 160.0 / 72.0;
		Log.d("State", "DPI: " + Float.toString(dm.xdpi));
		Log.d("State", "After TextNormal:" + Float.toString(UI.TextSizeNormal));
		Log.d("State", "After TextResized:" + Boolean.toString(UI.TextResized));
		
		// Without saved state the launching intent's extras are tried, so an intent may carry the
		// same keys that saveInstanceStateToBundle writes.
		if(savedInstanceState == null){
			savedInstanceState = act.getIntent().getExtras();
		}
        if(savedInstanceState != null)
        {
        	restoreState(savedInstanceState);
        	// Once the start page had been requested, restoreState has already scheduled the
        	// rebuild from the saved stacks, so the splash and LOAD_STARTURL path is skipped.
        	if(mStartUrlStartLoaded)
        		return;
        }
        // Show splash screen
		Log.d("TIME", "onCreate Before CLOSE_SPLASH_SCREEN " + Long.toString(System.currentTimeMillis() % 100000));
        if(mNeedSplashScreen){
        	ImageView imgView = new ImageView(act);
        	if(mSplashImage == null){
        		mSplashImage = BitmapFactory.decodeResource(act.getResources(), UI.SplashScreenResId);
        	}
        	imgView.setImageBitmap(mSplashImage);
        	if(UI.SplashScreenBgColor != 0)imgView.setBackgroundColor(UI.SplashScreenBgColor);
			mainView.addView(imgView, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
			Message msg = new Message();
			msg.what = CLOSE_SPLASH_SCREEN;
			// Even with zero delay the message runs only after onCreate returns, so the splash can
			// be drawn while the start URL begins loading.
			mHandler.sendMessageDelayed(msg, 0);
        }else{
        	mHandler.sendEmptyMessage(CLOSE_SPLASH_SCREEN);
		}
	}
	public void onDestroy(){
		((TelephonyManager) mActivity.getSystemService(Context.TELEPHONY_SERVICE)).listen(mPhoneListener, PhoneStateListener.LISTEN_NONE);
		// Disposes the tab pages while mActivity is still usable; the static hooks are cleared
		// afterwards.
		navigationReset();
		mProgressDialog = null;
		Variable.cLocationManListener = null;
		Variable.cToaster = null;
		// Screen.cController is cleared only if it still points to this instance, so a newer
		// controller that registered itself is left alone.
		if(Screen.cController != null && Screen.cController.equals(this))
			Screen.cController = null;
	}
	public void onPause() {
 		mShake = null;
	}

	public void onResume() {
		if(UI.BlinkResId != -1){
			mShake = AnimationUtils.loadAnimation(this.mActivity, UI.BlinkResId);
		}
		// Background audio resumes on every resume; the phone listener and onIntent are the code
		// here that pause it.
		BackgroundAudio.getInstance(this).start();
	}
	public void onStart() {
		// An evaluation copy shows its notice again once started after a stop. A cancelled Timer
		// or TimerTask cannot be scheduled again, so a new timer runs a new task.
		if( mEvaluationTimer != null){
			mEvaluationTimer.cancel();
			mEvaluationTimer = new Timer();
			mEvaluationTimer.scheduleAtFixedRate(new TimerTask(){
				@Override
				public void run() {
					mEvaluationCopyTask.run();
				}
			}, 1000, 300000);
		}
	}
	public void onStop() {
		// Releases the cache database helper and the permanent cache while stopped.
		CacheProvider.releaseDBHelper();
		// Stop evaluation copy
		if( mEvaluationTimer != null) mEvaluationTimer.cancel();
		PermanentCacheManager.release();
	}

	/**
	 * Synchronized on the controller and on mIsLoadingLock, so starting a request cannot
	 * interleave with the loading checks in onNavigate or onConfigurationChanged.
	 */
	public synchronized void requestUrl(NavigateThread nt, String method, Uri uri, HttpEntity postdata, NavigateObject navObj){
		// Threads cancelled by an orientation change are dropped here, even if they were already
		// past their own check.
		if(nt.mCancelled) return;
		synchronized(mIsLoadingLock){
			int navType = navObj.mNavType;
			// UPDATE_SCREEN is added to a navigation type as a flag offset; subtracting it
			// recovers the base type, so UPDATE_SCREEN + NAVIGATION_BACKGROUND is still treated as
			// a background load.
			if(navType >= UPDATE_SCREEN)navType -= UPDATE_SCREEN;
			// Background requests leave mIsLoading alone, so they can run beside a foreground load
			// and never block one.
			if(navType != NAVIGATION_BACKGROUND){
				// onNavigate should ensure there is only one loading while building the tabs
				
				if(mIsLoading) return;   // Prevent multiple navigate sent
				mIsLoading = true;
				
				Log.d("RequestURL", "Foreground " + uri.toString());
			}else{
				Log.d("RequestURL", "Background " + uri.toString());
				
			}
			Log.d("TIME", "requestUrl " + Long.toString(System.currentTimeMillis() % 100000));
			// The RequestThread is kept so onConfigurationChanged can trash an in-flight load. The
			// result comes back through onRequestSuccess or onRequestFailed, with navObj as the
			// user object.
			mLoadingThread = RequestManager.getPage(uri, postdata, navObj.mDocId, navObj.mCacheType, navObj, this);
		}
	}
	
	/**
	 * Built without a looper argument, so it binds to the looper of the thread that constructs the
	 * controller; all view work is funnelled through it. Many cases read _tmp fields set just
	 * before sending, so when two senders write the same field before the message runs, the later
	 * value is what the case sees.
	 */
	public final Handler mHandler = new Handler(){
		public void handleMessage(Message msg){
 			final RosettaController self = RosettaController.this;
            switch(msg.what){            	
            	case CLOSE_SPLASH_SCREEN:
            		WifiManager wfm = (WifiManager)RosettaController.this.mActivity.getSystemService(Context.WIFI_SERVICE);
            		
            		// onPreLaunch is called whatever the Wi-Fi state; it posts LOAD_STARTURL.
            		if(wfm.isWifiEnabled()){
           				self.onPreLaunch();
           				
            		}else{
           				self.onPreLaunch();
        			}
            		break;
            	case UPDATE_UI:
            		// Each listener is removed under the lock but called outside it, so onUpdateUI
            		// may itself queue more work through updateUI; those additions are drained in
            		// this same loop.
            		while(!mUIListeners.isEmpty()){
            			OnUpdateUIListener l;
            			synchronized(mUIListeners){
            				l = mUIListeners.remove(0);
            			}
        				l.onUpdateUI();
            		}
            		break;
            	case CONSTRUCT_SCREEN:
                	{
            			// Takes the screen built by displayDocument from _tmpScreen, with the
            			// navigation type in arg1, then clears the hand-off slot.
            			Screen s = _tmpScreen;
                    	if(s != null){
                    		displayScreen(s, msg.arg1, false);
                    	}
            			_tmpScreen = null;
                	}
                	break;
            	case BUILD_TAB:
            		{
            			// re-establish tab collections
            			if(_tmpNavType == NAVIGATION_RESET){
            				navigationReset();
            			}
            			self.buildTab(_tmpDoc, _tmpTabUrls, _tmpTabCacheTypes, _tmpTabBundles, _tmpSelectedIndex);
            			_tmpDoc = null;
            			_tmpTabUrls = null;
            			_tmpTabBundles = null;
            		}
            		break;
            	case DISABLE_PROGRESS_BAR:
            		// Invalidating the menu makes onPrepareOptionsMenu see the new loading state;
            		// the tab widget is re-enabled and every per-screen indicator is hidden.
            		self.mActivity.invalidateOptionsMenu();
            		if(mProgressDialog != null && mProgressDialog.isShowing()){
					  	self.mActivity.dismissDialog(DIALOG_PROGRESS);
					}
					if(mTabHost != null){
						mTabHost.setFocusable(true);
						mTabHost.getTabWidget().setFocusable(true);
						mTabHost.getTabWidget().setEnabled(true);
						mTabHost.setEnabled(true);
					}
					for(int i = Screen.cProgressBar.size() - 1; i >= 0; i--){
						Screen.cProgressBar.get(i).setVisibility(View.INVISIBLE);
					}
					for(int i = Screen.cProgressText.size() - 1; i >= 0; i--){
						Screen.cProgressText.get(i).setProgressVisibility(View.INVISIBLE);
					}
            		break;
            	case ENABLE_PROGRESS_BAR:
            		self.mActivity.invalidateOptionsMenu();
            		// The big dialog appears only when UI.HasLoading is set and the sender asked
            		// for it through _tmpShowBig; small per-screen indicators are shown in either
            		// case.
            		if(UI.HasLoading && _tmpShowBig){
            			try{
            				self.mActivity.showDialog(DIALOG_PROGRESS);
            			}catch(Exception e){
            				e.printStackTrace();
            				if(mProgressDialog != null){
            					mProgressDialog = null;
            					self.mActivity.showDialog(DIALOG_PROGRESS);
            				}
            			}
					}
					if(mTabHost != null){
						// Disabling the tab widget while loading keeps the user from switching
						// tabs; activateTab also refuses switches while mIsLoading is set.
						mTabHost.setFocusable(false);
						mTabHost.getTabWidget().setFocusable(false);
						mTabHost.getTabWidget().setEnabled(false);
						mTabHost.setEnabled(false);
					}
					for(int i = Screen.cProgressBar.size() - 1; i >= 0; i--){
						Screen.cProgressBar.get(i).setVisibility(View.VISIBLE);
					}
					for(int i = Screen.cProgressText.size() - 1; i >= 0; i--){
						Screen.cProgressText.get(i).setProgressVisibility(View.VISIBLE);
					}
            		break;
            	case SHOW_ALERT:
            		self.showAlertBox(_tmpReason);
            		break;
            	case START_LOCATION_MANAGER:
            		Variable.startLocationDetection();
            		break;
            	case STOP_LOCATION_MANAGER:
            		Variable.stopLocationDetection();
            		break;
            	case TOAST:
					Toast.makeText(RosettaController.this.mActivity, (String) msg.obj, msg.arg1).show();
            		break;
            	case PRE_LAUNCH:
           			self.onPreLaunch();
            		break;
            	case LOAD_STARTURL:
            		
            		Uri uri = Uri.parse(mStartUrl);
           			Log.d("TIME", "LOAD_STARTURL " + Long.toString(System.currentTimeMillis() % 100000));
           			// The start page is pushed with normal caching; mStartUrlStartLoaded then
           			// tells saved state and restoreState that the start page was requested.
           			self.onNavigate("get", uri, null, NAVIGATION_PUSHED, CACHE_NORMAL, null);
           			mStartUrlStartLoaded = true;
            		break;
            	case CLOSE_ACTIVITY:
            		self.mActivity.finish();
            		break;
            	case REFRESH_PAGE:
            		{
            			// Reloads the current screen from its mRefreshUrl, or else its base URI,
            			// with _tmpNavType and _tmpCacheType from the sender. The screen's state
            			// bundle is passed on so the rebuilt screen can restore its UI state. With
            			// no screen but a selected tab, the tab is activated instead.
            			Screen s = self.getCurrentScreen();
            			if(s != null){
            				if(s.mRefreshUrl == null){
            					self.onNavigate("get", s.mDoc.mBaseUri, null, _tmpNavType, _tmpCacheType, s.getStateBundle());
            				}else{
            					self.onNavigate("get", Uri.parse(s.mRefreshUrl), null, _tmpNavType, _tmpCacheType, s.getStateBundle());
            				}
            			}else{
            				if(self.mTabSelectedIndex >= 0){
            					self.activateTab(self.mTabSelectedIndex);
            				}
            			}
            		}
            		break;
            	case UPDATE_DATA:
            		{
            			Document localDoc = _tmpDoc;
            			// The screen was stored by displayDocument just before sending; only
            			// _tmpDoc is cleared here.
            			self.updateData(localDoc, _tmpScreen);
            			_tmpDoc = null;
            		}
            		break;
            	case SCROLL_TO_BOTTOM:
            		// Runs 250 ms after displayCurrentScreen so the body has been laid out before
            		// it scrolls to the end.
            		_tmpBodyView.fullScroll(ScrollView.FOCUS_DOWN);
        			_tmpBodyView = null;
            		break;
            	case RELOAD_NAVIGATE_THREAD:
            		// A Thread cannot be started twice, so the positive answer to the roaming
            		// alert starts a copy; mIgnoreRoaming keeps the copy from asking again.
            		if(_tmpReloadNavigateThread != null){
            			NavigateThread nt = new NavigateThread(_tmpReloadNavigateThread);
            			nt.mIgnoreRoaming = true;
            			nt.start();
            			synchronized(mNavigatingThreads){
            				mNavigatingThreads.add(nt);
            			}
            		}
            		break;
            	case SHOW_ROAMING_ALERT:
            		showNetworkRoamingAlert(_tmpMessagePos, _tmpMessageNeg, UI.Message.AskAllowUseDataRoamingTitle, UI.Message.AskAllowUseDataRoamingLinkMessage, UI.Message.AskAllowUseDataRoamingLinkYes, UI.Message.AskAllowUseDataRoamingLinkNo);
            		break;
            	case SHOW_DATA_USAGE_ALERT:
            		showDataUsageAlert();
            		break;
            	case REDIRECT:
            		{
            			// Builds a synthetic link in a document based on the current screen's URI,
            			// or the start URL when there is no screen. The navigation_unchanged style
            			// makes the redirect replace the current screen, and it goes through the
            			// same link navigation as a tapped link.
            			Screen curScreen = self.getCurrentScreen();
            			Document doc;
            			if(curScreen == null){
            				doc = new Document(Uri.parse(mStartUrl));
            			}else{
            				doc = new Document(curScreen.mDoc.mBaseUri);
            			}
    					Element el = new Element(doc, "a");
    					el.setAttribute("href", _tmpRedirectUrl);
    					el.setAttribute("wf_style", "navigation_unchanged");
    					new UILinkElement(el, null, self, self).navigate();
            		}
            		break;
            	default:
            		break;
            }
        }
	};
	
	/**
	 * Becomes true the first time displayCurrentScreen shows a screen; HandleActivityResultThread
	 * waits for it under mInitializedLock.
	 */
	private boolean mInitialized = false;
	private Object mInitializedLock = new Object();
	/**
	 * Delivers an activity result to the input element that asked for it, on its own thread so the
	 * wait below never blocks the UI.
	 */
	public class HandleActivityResultThread extends Thread {
		int mRequestCode, mResultCode;
		Intent mData;
		RosettaController mController;
		public HandleActivityResultThread(int requestCode, int resultCode, Intent data, RosettaController controller){
			this.mRequestCode = requestCode;
			this.mResultCode = resultCode;
			this.mData = data;
			this.mController = controller;
		}
		
		@Override
		public void run() {
			boolean initialized = false;
			int requestCode = mRequestCode;
			Intent data = mData;
			RosettaController act = mController;
			
			// Initialization is not finish, wait for it to finish first
			while(!initialized){
				
				synchronized(act.mInitializedLock){
					initialized = act.mInitialized;
				}
				if(!initialized){
					try {
						sleep(10);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			int rCode = -1;
	        // Request codes are a base plus the element's index from 0 to 99; for example
	        // INTENT_CAMERAINPUT + 7 is handed to the camera element stored under key "7" in the
	        // current screen.
	        if(requestCode >= Screen.INTENT_FILEINPUT && requestCode < Screen.INTENT_FILEINPUT + 100){
	 	    	   rCode = Screen.INTENT_FILEINPUT;
	        }else if(requestCode >= Screen.INTENT_CAMERAINPUT && requestCode < Screen.INTENT_CAMERAINPUT + 100){
	        	   rCode = Screen.INTENT_CAMERAINPUT;
	        }else if(requestCode >= Screen.INTENT_CONTACTINPUT && requestCode < Screen.INTENT_CONTACTINPUT + 100){
	        	   rCode = Screen.INTENT_CONTACTINPUT;
	        }else{
	        	   rCode = -1;
	        }
	        if(rCode == Screen.INTENT_FILEINPUT || rCode == Screen.INTENT_CAMERAINPUT || rCode == Screen.INTENT_CONTACTINPUT){
	        	
	        	// The element is looked up on the selected tab's current screen at the moment the
	        	// result is handled.
	        	final TabPage curTabPage = act.mTabPages.get(act.mTabSelectedIndex);
	        	int i = requestCode - rCode;// This must be a button as Camera Intent and File Input Intent should be from a button
	        	if(i < 0 || i >= 100) return;
	        	if(rCode == Screen.INTENT_CAMERAINPUT){
	            	UICameraInputElement el = (UICameraInputElement)curTabPage.mCurrentScreen.mUIElements.get(Integer.toString(i));
	            	el.onIntentResult(data);
	        	}else if(rCode == Screen.INTENT_CONTACTINPUT){
	            	UIContactInputElement el = (UIContactInputElement)curTabPage.mCurrentScreen.mUIElements.get(Integer.toString(i));
	            	el.onIntentResult(data);
	        	}else{
		        	UIFileInputElement el = (UIFileInputElement)curTabPage.mCurrentScreen.mUIElements.get(Integer.toString(i));
		        	el.onIntentResult(data);
	        	}
	        }
		}
		
	}
	public class NavigateThread extends Thread{
		String mMethod;
		Uri mUri;
		UIElement mElement;
		int mNavType;
		RosettaController mController;
		Bundle mBundle;
		/**
		 * Set by onConfigurationChanged; run checks it before calling requestUrl, and requestUrl
		 * checks it again.
		 */
		boolean mCancelled = false;
		public boolean mIgnoreRoaming = false;
		/**
		 * Defaults to true, so only onNavigate turns the alert on, by storing the inverse of the
		 * saved "don't prompt" choice.
		 */
		public boolean mIgnoreDataUsageAlert = true;
		int mCacheType;
		Screen mScreen;
		public NavigateThread(String method, Uri uri, UIElement element, int navType, int cacheType, RosettaController controller, Bundle bundle, Screen screen){
			mMethod = method;
			mUri = uri;
			mElement = element;
			mNavType = navType;
			mController = controller;
			mBundle = bundle;
			mCacheType = cacheType;
			mScreen = screen;
		}
		
		/**
		 * A fresh thread with the same request; the two flags return to their defaults and the
		 * caller sets them again.
		 */
		public NavigateThread(NavigateThread obj){
			this(obj.mMethod, obj.mUri, obj.mElement, obj.mNavType, obj.mCacheType, obj.mController, obj.mBundle, obj.mScreen);
		}
		
		@Override
		public void run() {
			String url = mUri.toString();
			// When the URL uses the gps variable, the big progress dialog is shown while
			// Variable.replace fills in variables, and hidden again afterwards.
			boolean showBigLoad = Variable.hasVariableName(url, "gps");
			if(showBigLoad){
				_tmpShowBig = true;
				mHandler.sendEmptyMessage(ENABLE_PROGRESS_BAR);
			}
			url = Variable.replace(url);
			if(showBigLoad){
				_tmpShowBig = true;
				mHandler.sendEmptyMessage(DISABLE_PROGRESS_BAR);
			}
			mUri = Uri.parse(url);
			// Check whether roaming is necessary
			if(mElement != null){
				// When the element asks for a roaming check and the phone is roaming, this thread
				// stops; a copy is kept in _tmpReloadNavigateThread and started by
				// RELOAD_NAVIGATE_THREAD if the user agrees.
				if(mElement.hasStyle("check_roaming") && !mIgnoreRoaming){
					if(mController.isNetworkRoaming()){
						_tmpMessagePos = RELOAD_NAVIGATE_THREAD;
						_tmpMessageNeg = -1;
						_tmpReloadNavigateThread = this;
						mController.mHandler.sendEmptyMessage(SHOW_ROAMING_ALERT);
						mController.mHandler.sendEmptyMessage(DISABLE_PROGRESS_BAR);
						synchronized(mNavigatingThreads){
							mNavigatingThreads.remove(this);
						}
						return;
					}
					
				}
				// The copy waits in _tmpNavigateThread with the alert turned off; the alert's
				// positive button starts it, and the negative button drops it.
				if(mElement.hasStyle("data_usage_alert") && !mIgnoreDataUsageAlert){
					_tmpNavigateThread = new NavigateThread(this);
					_tmpNavigateThread.mIgnoreDataUsageAlert = true;
					mController.mHandler.sendEmptyMessage(SHOW_DATA_USAGE_ALERT);
					mController.mHandler.sendEmptyMessage(DISABLE_PROGRESS_BAR);
					synchronized(mNavigatingThreads){
						mNavigatingThreads.remove(this);
					}
					return;
				}
			}
			if(url.indexOf("tel:") == 0){
				// Call
				url = url.replace("tel://", "tel:");
				Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
				mController.onIntent(intent, -1);
				synchronized(mNavigatingThreads){
					mNavigatingThreads.remove(this);
				}
			}else if(url.indexOf("sms:") == 0){
				//SMS
				url = url.replace("sms://", "sms:");
				url = url.replace("sms:", "smsto:");
				// Drop the query part after ?
				int q = url.indexOf('?');
				if(q >= 0)url = url.substring(0, q);

				Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
				String body = mUri.getQueryParameter("body");
				if(body != null){
					intent.putExtra("sms_body", body);
				}
				mController.onIntent(intent, -1);
				synchronized(mNavigatingThreads){
					mNavigatingThreads.remove(this);
				}
			}else if(url.indexOf("mailto:") == 0){
				Uri uri = Uri.parse(url);
				String email = uri.getAuthority();
				String subject = uri.getQueryParameter("subject");
				String body = uri.getQueryParameter("body");
				Intent intent;
				if(email == null){
					intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));					
				}else{
					intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email));
				}
				if(subject != null){
					intent.putExtra(Intent.EXTRA_SUBJECT, subject);
				}
				if(body != null){
					intent.putExtra(Intent.EXTRA_TEXT, body);
				}
				mController.onIntent(intent, -1);
				synchronized(mNavigatingThreads){
					mNavigatingThreads.remove(this);
				}
			}else if(url.indexOf("wf://") == 0){
				// Commands run on this worker thread; doWFCommand shows alerts through handler
				// messages.
				mController.doWFCommand(mUri);
				mController.mHandler.sendEmptyMessage(DISABLE_PROGRESS_BAR);
				synchronized(mNavigatingThreads){
					mNavigatingThreads.remove(this);
				}	
			}else if(mUri.getHost() != null && mUri.getHost().indexOf("youtube.com") >= 0){
				Intent intent = new Intent(Intent.ACTION_VIEW, mUri);
				mController.onIntent(intent, -1);
				synchronized(mNavigatingThreads){
					mNavigatingThreads.remove(this);
				}
			}else if(mNavType == BROWSER){
				// Wraps the URL in a generated page holding a webview div sized by getMaxHeight,
				// and feeds it straight to requestUrlComplete as a pushed page, with no network
				// request for the wrapper.
				String html = "<html><head><title></title></head><body><div wf_type=\"webview\" src=\"" + mUri.toString() + "\" height=\"" + Integer.toString(mController.getMaxHeight()) + "\"></div></body></html>";
				mController.requestUrlComplete(mUri, new StringReader(html), new NavigateObject(NAVIGATION_PUSHED, CACHE_NORMAL, 0, null, null));
				
				synchronized(mNavigatingThreads){
					mNavigatingThreads.remove(this);
				}
			}else if(mNavType == BROWSER_LAUNCHED){
				Intent intent = new Intent(Intent.ACTION_VIEW, mUri);
				mController.onIntent(intent, -1);
				synchronized(mNavigatingThreads){
					mNavigatingThreads.remove(this);
				}
			
			}
			else if(mElement != null && mElement.hasStyle("download_photo")){
				// The image download runs on its own thread instead of the request queue.
				DownloadImage t = new DownloadImage(mController, mController, url);
				t.start();
			}else{
				// Cancel if there is no activity to send this type of link
				String ext = MimeTypeMap.getFileExtensionFromUrl(mUri.toString());
				String u = mUri.toString();
				if(u.endsWith(".mp4") || u.endsWith(".wmv") || u.endsWith(".mp3")){
					ext = u.substring(u.length() - 3);
				}
				if(mUri.getScheme().equals("rtsp")){
					ext = "rtsp";
				}
				if(!ext.equals("")){
					try {
						String mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
						// "3gp" is forced to "video/3gpp", and the next step turns every video
						// type into "video/mp4", so a .3gp link is opened as video/mp4.
						if(ext.equals("3gp")){
							mimetype = "video/3gpp";
						}
						if(mimetype != null && (mimetype.indexOf("audio") >= 0 || mimetype.indexOf("video") >= 0)){
							if(mimetype.startsWith("video")){
								mimetype = "video/mp4";
							}
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setDataAndType(mUri, mimetype);
							mController.onIntent(intent, INTENT_MEDIA_PLAYER);
							synchronized(mNavigatingThreads){
								mNavigatingThreads.remove(this);
							}
							return;
						}else if(ext.equals("rtsp")){
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setData(mUri);
							mController.onIntent(intent, INTENT_MEDIA_PLAYER);
							synchronized(mNavigatingThreads){
								mNavigatingThreads.remove(this);
							}
							return;
						}
						
					} catch (ActivityNotFoundException e) {
						// hint what went wrong
						e.printStackTrace();
						_tmpReason = UI.Message.NoDefaultProgramError;
						mHandler.sendEmptyMessage(SHOW_ALERT);
						synchronized(mNavigatingThreads){
							mNavigatingThreads.remove(this);
						}
						return;
					}
				}
				try {
					int docId = 0;
					// The UUID of the requesting document travels with the request, the same id
					// that displayCurrentScreen and popScreen pass to RequestManager.
					if(mElement != null && mElement.mElement != null && mElement.mElement.mDocument != null){
						docId = mElement.mElement.mDocument.mUUID;
					}
					
					int navType = mNavType;
					if(navType >= UPDATE_SCREEN)navType -= UPDATE_SCREEN;
					// Check whether we need to show loading dialog
					if((mTabSelectedIndex >= 0 || UI.HasInitialLoading) && navType != NAVIGATION_BACKGROUND){
						if(navType == DATA_UPDATE && mController.getCurrentScreen() != null){
							_tmpShowBig = false;
						}else{
							_tmpShowBig = true;
						}
						Log.d("ProgressBar", mUri.toString());

						Log.d("RequestURL", "ENABLE_PROGRESS_BAR " + mUri.toString());
						mHandler.sendEmptyMessage(ENABLE_PROGRESS_BAR);
					}
					NavigateObject navObj;
					// GET keeps the requested cache type; the POST branch casts the element to a
					// form, always uses CACHE_NORMAL and sends the form's entity from
					// getHttpEntity(0).
					if(mMethod.equalsIgnoreCase("get")){
							navObj = new NavigateObject(mNavType, mCacheType, docId, mBundle, mScreen);
							if(!mCancelled)mController.requestUrl(this, "get", mUri, null, navObj);
					}
					else{
						UIFormElement f = (UIFormElement)mElement;
						navObj = new NavigateObject(mNavType, CACHE_NORMAL, docId, mBundle, mScreen);
						if(!mCancelled)mController.requestUrl(this, "post", mUri,f.getHttpEntity(0), navObj);
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				synchronized(mNavigatingThreads){
					mNavigatingThreads.remove(this);
				}
			}
		}
	}
	public void onRequestSuccess(Uri uri,	Object response, Object userObj ){
		// The user object is the NavigateObject given to RequestManager in requestUrl, and the
		// response is the page Reader.
		NavigateObject navObj = (NavigateObject)userObj;
		requestUrlComplete(uri, (Reader)response, navObj);
	}
	public void onRequestFailed(Uri uri,String reason) {
		showError(uri, UI.Message.ConnectionFail);
		// With no tab pages, no screen was ever shown, so after 200 ms the activity is closed.
		if(mTabPages.size() == 0){
			try {
				Thread.sleep(200);
				mActivity.finish();
			} catch (InterruptedException e) {
				mActivity.finish();
			}
		}
		Screen s = getCurrentScreen();
		// A failed automatic refresh is rescheduled with the screen's own period and style.
		if(s != null && s.mRefreshPeriod > 0){
			delayRefresh(s.mRefreshPeriod, s.mRefreshWfStyle);
		}
	}
	private void showError(Uri uri, String reason){
		// Hides progress, posts the alert, then clears the loading state so the next navigation is
		// accepted.
		mHandler.sendEmptyMessage(DISABLE_PROGRESS_BAR);
		_tmpReason = reason;
		mHandler.sendEmptyMessage(SHOW_ALERT);
		synchronized(mIsLoadingLock){
			mIsLoading = false;
			mLoadingThread = null;
		}
	}
	
	@Override
	public void showAlert(String message){
		showAlertBox(message);
	}
	public void showAlertBox(String message){
		// Shown as a long toast through the TOAST message, so it may be called from any thread.
		mHandler.sendMessage(mHandler.obtainMessage(TOAST, Toast.LENGTH_LONG, 0, message));
		
	}
	/**
	 * Runs on the UI thread from UPDATE_DATA. Each node with an id in the new document updates the
	 * matching text view, the matching UIElement and the stored node in the screen's own document,
	 * so later rebuilds and saved state see the new values.
	 */
	public void updateData(Document doc, Screen screen){
		if(mTabSelectedIndex < 0) return;
		if(doc == null){
			Log.d("UPDATE_DATA", "Doc is null");
			return;
		}
		Log.d("TIME", "updateData " + Long.toString(System.currentTimeMillis() % 100000));
		long startTime = System.currentTimeMillis() % 100000;
		ArrayList<Node> idNodes = doc.mIDNodes;
		screen.mIsDataUpdate = true;
		if(screen != null){
			Hashtable<String, Screen.TextViewTextColor> idTextViews = screen.mIDTextViews;
			Hashtable<String, UIElement> idUIElements = screen.mIDUIElements;
			Document curDoc = screen.mDoc;
			Hashtable<String, Node> idNodesDict = curDoc.mIDNodesDict;
			for(int i = idNodes.size() - 1; i >= 0; i--){
				Node n = idNodes.get(i);
				String id = n.mId;
				Screen.TextViewTextColor v = (idTextViews == null)?null:idTextViews.get(id);
				String txt = null;
				boolean needFeedback = false;
				UIElement uiEl;
				uiEl = (idUIElements == null)?null:idUIElements.get(id);
				if(uiEl != null && uiEl.hasStyle("blink_on_update")){
					needFeedback = true;
				}
				if(v != null){	
					TextView tv = v.mTextView;
					txt = n.getText();
					
					// Text is set and the blink played only when the text really changed.
					if(!tv.getText().equals(txt)){
						tv.setText(txt);
						if(needFeedback && mShake != null){
							tv.startAnimation(mShake);
						}
					}
					// text_color "normal" restores UI.TextColor; any other value goes through
					// Color.parseColor, such as "#ff0000", and an unreadable value is logged and
					// ignored. text_bold makes the view bold; without it the default typeface
					// returns.
					if(n.hasAttribute("wf_style")){
						Hashtable<String, String> styles = UIElement.parseStyle(n.getAttribute("wf_style"));
						String tColor = styles.get("text_color");
						if(tColor != null){
							if(tColor.equalsIgnoreCase("normal")){
								tv.setTextColor(UI.TextColor);
							}else{
								try {
									tv.setTextColor(Color.parseColor(tColor));
									
								} catch (IllegalArgumentException e) {
									e.printStackTrace();
								}
							}
						}
						
						if(styles.containsKey("text_bold")){
							tv.setTypeface(tv.getTypeface(), Typeface.BOLD);
						}else{
							tv.setTypeface(Typeface.DEFAULT);
						}
					}else{
						// With no wf_style, the view returns to the default typeface and the
						// colour recorded when the screen was built.
						if(tv.getTypeface().isBold()){
							tv.setTypeface(Typeface.DEFAULT);
						}
						if(tv.getTextColors().getDefaultColor() != v.mTextColor){
							tv.setTextColor(v.mTextColor);
						}
					}
					
					tv.setSingleLine();
					tv.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
				}
				if(uiEl != null)uiEl.replaceContent(n);
				Node el = (idNodesDict == null)?null:idNodesDict.get(id);
				if(el != null){
					// A stored node without element children gets its text replaced by one new
					// text node; a link also copies the attributes of its first img, so a changed
					// image source carries over.
					if(!el.hasElementChild()){
						if(txt == null){
							txt = n.getText(false);
						}
						el.mChildNodes.clear();
						el.mChildNodes.add(new TextNode(el.mDocument, txt));
					}
					el.updateAttributes(n);
					if(el.mName != null && "a".equalsIgnoreCase(el.mName)){
						ArrayList<Node> imgNodes = n.getElementsByTagNameInChildren("img");
						ArrayList<Node> imgElNodes = el.getElementsByTagNameInChildren("img");
						if(imgNodes.size() > 0 && imgElNodes.size() > 0){
							imgElNodes.get(0).updateAttributes(imgNodes.get(0));
						}
					}
				}
			}
		}
		Log.d("TIME", "updateData end " + Long.toString(System.currentTimeMillis() % 100000));
		Log.d("UPDATE_DATA", Long.toString(System.currentTimeMillis() % 100000 - startTime));
		mHandler.sendEmptyMessage(DISABLE_PROGRESS_BAR);
		// When the paths match, the screen adopts the new base URI, so "/p?a=1" becomes "/p?a=2"
		// for later refreshes and reloads.
		if(screen.mDoc.mBaseUri.getPath().equals(doc.mBaseUri.getPath())){
			screen.mDoc.mBaseUri = doc.mBaseUri;
		}
		// Runs the update document's actions and onload links before the document is released
		// below.
		onLoaded(doc);
		// Restart the request queue from a background thread
		Thread t = new Thread(){
			@Override
			public void run() {
				try {
					sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// Pairs with RequestManager.stop in requestUrlComplete, which paused the queue
				// while the page was parsed.
				RequestManager.start();
			}
		};
		t.start();
		doc.release();
	}
	/**
	 * Waits, polling every 10 ms, while an asynchronously rendered screen is still drawing, then
	 * runs its onload work, restarts the request queue and hides progress, unless another
	 * foreground load began meanwhile.
	 */
	public static class DisplayCompletedThread extends Thread {
		public Screen screen;
		public RosettaController controller;
		public DisplayCompletedThread(RosettaController c, Screen s){
			screen = s;
			controller = c;
		}
		@Override
		public void run() {
			if(screen != null){
				while(screen.mRendering){
					try {
						Log.d("DisplayCompletedThread", "Waiting");
						sleep(10);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				controller.onLoaded(screen.mDoc);
			}
			RequestManager.start();
			if(controller != null){
				synchronized(controller.mIsLoadingLock){
					if(controller.mIsLoading) return;
				}
				controller.mHandler.sendEmptyMessage(DISABLE_PROGRESS_BAR);
			}
			
		}
	}
	
	/**
	 * Carries per-request data through RequestManager as the user object, back to displayDocument.
	 */
	public static class NavigateObject {
		public int mNavType;
		public int mCacheType;
		public int mDocId;
		public Bundle mBundle;
		public Screen mScreen;
		public NavigateObject(int navType, int cacheType, int docId, Bundle b, Screen screen){
			mNavType = navType;
			mCacheType = cacheType;
			mDocId = docId;
			mBundle = b;
			mScreen = screen;
		}
	}
	/**
	 * Routes a parsed document. In order: background loads, tab documents arriving while tabs
	 * exist, tab documents that build tabs, in-place data updates, and ordinary screens. Every
	 * branch reaches the UI through mHandler.
	 */
	public void displayDocument(Document doc, NavigateObject navObj){
		int navType = navObj.mNavType;
		int cacheType = navObj.mCacheType;
		Bundle b = navObj.mBundle;
		Screen s = navObj.mScreen;
		if(cacheType == CACHE_FETCH || cacheType == CACHE_FORCE_FETCH){
			// Both fetch modes mark the document as CACHE_FETCH.
			doc.mCacheType = CACHE_FETCH;
		}
		Log.d("TIME", "end parse html " + Long.toString(System.currentTimeMillis() % 100000));
		doc.mIsUpdateScreen = false;
		if(navType >= UPDATE_SCREEN){
			doc.mIsUpdateScreen = true;
			navType -= UPDATE_SCREEN;
		}
		if(navType == NAVIGATION_BACKGROUND){
			// A background document is never displayed; its images are requested, its onload work
			// runs and the queue restarts.
			doc.mIsBackground = true;
			handleNavigationBackground(doc);
			
			onLoaded(doc);
			
			RequestManager.start();
		}else if(navType != NAVIGATION_RESET && doc.mTabElement != null && mTabSelectedIndex >= 0){
			showAlertBox(UI.Message.TabFail);
			mHandler.sendEmptyMessage(DISABLE_PROGRESS_BAR);
			synchronized(mIsLoadingLock){
				mIsLoading = false;
				mLoadingThread = null;
			}
			RequestManager.start();
		}else if(doc.mTabElement != null){
			mHandler.sendEmptyMessage(DISABLE_PROGRESS_BAR);
			synchronized(mIsLoadingLock){
				mIsLoading = false;
				mLoadingThread = null;
			}
			RequestManager.start();
			// Loading is cleared before the tabs are built, so activateTab, which refuses to
			// switch during a load, can select the first tab.
			_tmpNavType = navType;
			_tmpDoc = doc;
			_tmpTabUrls = null;
			_tmpTabBundles = null;
			_tmpSelectedIndex = -1;
			mHandler.sendEmptyMessage(BUILD_TAB);
		}else if(s != null && navType == DATA_UPDATE && (s.mDoc.mTemplate == null || doc.mTemplate == null || s.mDoc.mTemplate.equals(doc.mTemplate))){
			// Update screen itself
			synchronized(mIsLoadingLock){
				mIsLoading = false;
				mLoadingThread = null;
			}
			_tmpDoc = doc;
			_tmpScreen = s;
			Log.d("TIME", "start update data " + Long.toString(System.currentTimeMillis() % 100000));
			mHandler.sendEmptyMessage(UPDATE_DATA);
		}else{
			DisplayMetrics dm = Utility.getDisplayMetrics(this.mActivity);
			int width = dm.widthPixels;
			int height = dm.heightPixels;
			boolean async = UI.AsyncRender;
			if(navType == POPUP_CENTER || navType == POPUP_BOTTOM || navType == POPUP_PUSHED_CENTER || navType == POPUP_PUSHED_BOTTOM){
				// Popups are narrower and shorter: with cRatio 1.5, height 800 and PopupRatio 0.8,
				// the height becomes 640 - 37.5, truncated to 602. Popups always render
				// synchronously.
				width -= (25 * Screen.cRatio);
				height = (int)(height * UI.PopupRatio - 25.0 * Screen.cRatio);
				async = false;
			}else{
				if(mIsPopup){
					width -= (25 * Screen.cRatio);
				}
			}
			doc.mToolbarButtons.clear(); // clear the toolbar buttons from previous screen
			Screen screen = new Screen(doc, width, height); 
			if(navType == DATA_UPDATE){
				// A data update whose template changed replaces the screen it came from instead of
				// pushing; without an origin screen it keeps DATA_UPDATE and is pushed by
				// displayScreen.
				if(navObj.mScreen != null){
					navType = NAVIGATION_UNCHANGED;
				}
				screen.mIsDataUpdate = true;
			}
			saveMapState();
			Log.d("TIME", "start construct screen " + Long.toString(System.currentTimeMillis() % 100000));
			// The screen is built on the thread that delivered the response; only attaching it
			// happens on the UI thread, through CONSTRUCT_SCREEN.
			screen.constructUI(this.mActivity, this, this, this, b, async);
			Log.d("TIME", "end construct screen " + Long.toString(System.currentTimeMillis() % 100000));
			_tmpScreen = screen;
			mHandler.sendMessage(mHandler.obtainMessage(CONSTRUCT_SCREEN, navType, 0));
		}
	}
	public void requestUrlComplete(Uri uri, Reader html, NavigateObject navObj){
		try{
			// Pauses the request queue while parsing; every later path restarts it, including the
			// error path below.
			RequestManager.stop();

			Log.d("TIME", "start parse html " + Long.toString(System.currentTimeMillis() % 100000));
			Document doc = Parser.parse(html, uri);
			// Documents with wf source nodes are expanded by DBUILayout before display.
			if(doc.mHasWFSource)DBUILayout.expandSourceNode(doc);
			displayDocument(doc, navObj);
		}catch(Exception e){
			e.printStackTrace();
			RequestManager.start();
			showError(uri, UI.Message.ContentFormatFail);
		}
	}
	
	/**
	 * Starts loading each img of a background document without building any views.
	 */
	public void handleNavigationBackground(Document doc){
		ArrayList<Node> imgNodes = doc.getElementsByTagName("img", true);
		int size = imgNodes.size();
		for(int i = 0; i < size; i++){
			UIImageElement imgEl = new UIImageElement((Element)imgNodes.get(i), null, this);
			imgEl.getImage();
		}
	}
	/**
	 * Left empty here, like restoreMapState and onScreenDispose; a subclass can override these
	 * hooks around screen building and disposal.
	 */
	public void saveMapState(){
		
	}
	protected void buildTab(Document document, ArrayList<ArrayList<String>> urls, ArrayList<ArrayList<Integer>> cacheTypes, ArrayList<ArrayList<Bundle>> bundles, int tabSelectedIndex) {
		Activity act = mActivity;
		// The tab document becomes the new start URL, so saved state rebuilds the tabs from it.
		mStartUrl = document.mBaseUri.toString();
		UITabHost tabHost = new UITabHost(act);
		tabHost.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		LinearLayout contentView = new LinearLayout(act);
		contentView.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		contentView.setOrientation(LinearLayout.VERTICAL);
		UITabWidget tabWidget = new UITabWidget(act, this, (Element)document.mTabElement, urls, cacheTypes, bundles, tabSelectedIndex);
		mTabWidget = tabWidget;
		// TabHost.setup requires these two framework ids on the widget and the content frame.
		tabWidget.setId(android.R.id.tabs);
		contentView.addView(tabWidget, LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		FrameLayout contentLayout = new FrameLayout(act);
		contentLayout.setId(android.R.id.tabcontent);
		contentView.addView(contentLayout, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);

		tabHost.addView(contentView);
		tabHost.setup();
		// Reset to -1 so activateTab treats the chosen tab as newly selected and builds its
		// screen.
		mTabSelectedIndex = -1;
		if(tabSelectedIndex == -1){
			tabSelectedIndex = tabWidget.mDefaultIndex;
		}
		act.setContentView(tabHost);
		mTabHost = tabHost;
		// add tab views
		int length = tabWidget.mTabPages.size();
		for (int i = 0; i < length; i++) {
            LinearLayout mainView = new LinearLayout(act);
            mainView.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
            mainView.setOrientation(LinearLayout.VERTICAL);
            TabPage tabPage = tabWidget.mTabPages.get(i);
            tabPage.mContainer = mainView;
            mTabPages.add(tabPage);
            TabHost.TabSpec spec = tabHost.newTabSpec(Integer.toString(i));
            if(tabPage.mIcon != null){
            	spec.setIndicator(tabPage.mName, new BitmapDrawable(tabPage.mIcon));
            }else{
            	spec.setIndicator(tabPage.mName);
            }
            tabPage.mTabSpec = spec;
			// Each tab's content comes from createTabContent, which maps the tag, the tab's index
			// as a string, back to its page container.
			spec.setContent(this);
			tabHost.addTab(spec);
		}	
		tabHost.setOnTabChangedListener(this);
		tabHost.setCurrentUITab(tabSelectedIndex);	
		// The tab bar is measured at the portrait width; getMaxHeight subtracts this height.
		mTabHeight = UIElement.getHeight(mTabWidget, Screen.cWidth);
		activateTab(tabSelectedIndex);
	}
	@Override
	public View createTabContent(String tag) {
		int index = Integer.parseInt(tag);
		return mTabPages.get(index).mContainer;
	}
	@Override
	public void onTabChanged(String tabId) {
		int index = Integer.parseInt(tabId);
		activateTab(index);
	}
	
	/**
	 * Shows a tab: keeps the current state when the same tab is reselected, refuses during a load,
	 * saves the old tab's views and icon, then displays or loads the new tab's screen. Returns the
	 * page container, or null for an index beyond the tab count.
	 */
	public View activateTab(int tabIndex){
		if(tabIndex >= mTabPages.size()) return null;
		
			// A pending refresh belongs to the screen being left, so it is cancelled.
			mHandler.removeMessages(REFRESH_PAGE);
			TabPage curTabPage;
			TabPage tabPage;
			// avoid screen reload due to tabindex selected as well as home screen
			if(mTabSelectedIndex == tabIndex && mTabPages.get(tabIndex).mCurrentScreen != null){
				curTabPage = mTabPages.get(mTabSelectedIndex);
				return curTabPage.mContainer;
			}
			synchronized(mIsLoadingLock){
				if(mIsLoading){
					tabPage = mTabPages.get(tabIndex);
					// During a load the widget snaps back to the tab that is still selected.
					mTabHost.setCurrentUITab(mTabSelectedIndex);
					return tabPage.mContainer ;
				}
				
			}
			if(mTabSelectedIndex >= 0){	
				// Save previous tab states
				removeCurrentScreen();
				tabPage = mTabPages.get(mTabSelectedIndex);
				if(tabPage.mIconActive != null){
					UITabWidget tabWidget = (UITabWidget)mTabHost.getTabWidget();
					tabWidget.setIcon(mTabSelectedIndex, new BitmapDrawable(tabPage.mIcon));
				}
			}
			
			mTabSelectedIndex = tabIndex;
			curTabPage = mTabPages.get(tabIndex);			
			if(curTabPage.mIconActive != null){
				UITabWidget tabWidget = (UITabWidget)mTabHost.getTabWidget();
				tabWidget.setIcon(tabIndex, new BitmapDrawable(curTabPage.mIconActive));
			}
			if(curTabPage.mCurrentScreen == null){
				// A tab shown for the first time is seeded with its start URL and a null screen;
				// goBack then pops that entry, and the null screen makes popScreen navigate to the
				// URL.
				if(curTabPage.mUrls.size() == 0){
					curTabPage.mUrls.add(curTabPage.mStartUrl);
					curTabPage.mScreenStack.add(null);
					curTabPage.mCacheTypes.add(new Integer(curTabPage.mCacheType));
					curTabPage.mUIStates.add(null);
				}
				goBack();
				return curTabPage.mContainer;
			}else{
				displayCurrentScreen(curTabPage.mCurrentScreen);
				mTabHost.requestLayout();// This will redraw the tab
				// A screen marked outdated by updateScreen or refreshParent is fetched again with
				// its own cache type.
				if(curTabPage.mCurrentScreen.mIsOutdated){
					Screen s = curTabPage.mCurrentScreen;
					if(curTabPage.mUrls.size() == 0){
						if(curTabPage.mIsDataUpdate && !s.mIsOutdated)
							onNavigate("get", curTabPage.mCurrentScreen.mDoc.mBaseUri, null, DATA_UPDATE, s.mCacheType, null);
						else
							onNavigate("get", curTabPage.mCurrentScreen.mDoc.mBaseUri, null, NAVIGATION_UNCHANGED, s.mCacheType, null);
					}else{
						if(s.mIsDataUpdate && !s.mIsOutdated)
							onNavigate("get", s.mDoc.mBaseUri, null, DATA_UPDATE, s.mCacheType, null);
						else
							onNavigate("get", s.mDoc.mBaseUri, null, NAVIGATION_UNCHANGED, s.mCacheType, null);
					}
				}
				// Automatic refresh resumes for the shown screen.
				if(curTabPage.mCurrentScreen.mRefreshPeriod > 0){
					delayRefresh(curTabPage.mCurrentScreen.mRefreshPeriod, curTabPage.mCurrentScreen.mRefreshWfStyle);
				}
				return curTabPage.mContainer;
			}		

	}
	private void navigationReset(){
		// The current screen is removed while mTabSelectedIndex still points at a valid page.
		if(mTabPages.size() > 0) removeCurrentScreen();
		mStartUrl = "";
		int length = mTabPages.size();
		for(int i = 0; i < length; i++){
			TabPage tabPage = mTabPages.get(i);
			tabPage.dispose();
		}
		mTabPages.clear();
		mTabSelectedIndex = -1;
		mTabWidget = null;
		// The content view is replaced only when a tab host was in use; a single-page layout keeps
		// mMainView.
		if(mTabHost != null){
			mTabHost = null;
			LinearLayout mainView = new LinearLayout(mActivity);
			mainView.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
			mainView.setOrientation(LinearLayout.VERTICAL);
			mActivity.setContentView(mainView);
			mMainView = mainView;
		}
		// The static indicator lists hold views of disposed screens, so they are emptied.
		Screen.cProgressBar.clear();
		Screen.cProgressText.clear();
	}
	
	// Roaming Check Function

	public boolean isNetworkRoaming() {
		TelephonyManager manager = Variable.getTelephonyManager();
		return manager.isNetworkRoaming();
	}
	
	public void showNetworkRoamingAlert(){
		// The launch-time form: yes continues with PRE_LAUNCH and no closes the activity.
		this.showNetworkRoamingAlert(PRE_LAUNCH, CLOSE_ACTIVITY, UI.Message.AskAllowUseDataRoamingTitle, UI.Message.AskAllowUseDataRoamingMessage, UI.Message.AskAllowUseDataRoamingYes, UI.Message.AskAllowUseDataRoamingNo);
	}
	/**
	 * messagePos and messageNeg are handler codes to send on yes or no, or -1 for none. They sit
	 * in shared fields that are read when a button is tapped, not captured per dialog.
	 */
	public void showNetworkRoamingAlert(int messagePos, int messageNeg, String title, String message, String yes, String no){
		TextView tv = new TextView(mActivity);
		tv.setPadding(10, 10, 10, 10);
		tv.setTextSize(16);
		tv.setText(message);
		_tmpMessagePos = messagePos;
		_tmpMessageNeg = messageNeg;
		AlertDialog allowRoamingDialog = new AlertDialog.Builder(mActivity)
		.setView(tv)
		.setTitle(title)
		.setPositiveButton(yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				mRoamingChecked = true;
				if(_tmpMessagePos != -1)mHandler.sendEmptyMessage(_tmpMessagePos);
				
				dialog.dismiss();
			}
		})
		.setNegativeButton(no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				if(_tmpMessageNeg != -1)
					mHandler.sendEmptyMessage(_tmpMessageNeg);
				dialog.dismiss();
			}
		}).create();
		allowRoamingDialog.show();
	}
	
	public void setDataUsageDontPrompt(boolean dontPrompt){
		// Mode 0 is private. The file name comes from PREFS_NAME_ROSETTA, so the choice is kept
		// per start URL.
		SharedPreferences settings = this.mActivity.getSharedPreferences(PREFS_NAME_ROSETTA, 0);
	    SharedPreferences.Editor editor = settings.edit();
	    editor.putBoolean("dataUsageDontPrompt", dontPrompt);
	    editor.commit();
	}
	
	public boolean getDataUsageDontPrompt(){
		SharedPreferences settings = this.mActivity.getSharedPreferences(PREFS_NAME_ROSETTA, 0);
		return settings.getBoolean("dataUsageDontPrompt", false);
	}
	
	public void showDataUsageAlert(){
		showDataUsageAlert(-1, -1);
	}
	
	/**
	 * With -1 codes the positive button starts the deferred _tmpNavigateThread and the negative
	 * button drops it; a ticked box also stores "don't prompt" so later navigations skip the
	 * alert.
	 */
	public void showDataUsageAlert(int messagePos, int messageNeg){
		LinearLayout ll = new LinearLayout(mActivity);
		ll.setOrientation(LinearLayout.VERTICAL);
		TextView tv = new TextView(mActivity);
		tv.setPadding(10, 10, 10, 10);
		tv.setTextSize(16);
		tv.setText(UI.Message.DataUsageAlert);
		ll.addView(tv);
		_tmpMessagePos = messagePos;
		_tmpMessageNeg = messageNeg;
		CheckBox cb = new CheckBox(mActivity);
		cb.setText(UI.Message.DontPromptMeAgain);
		ll.addView(cb);
		AlertDialog dataUsageDialog = new AlertDialog.Builder(mActivity)
		.setView(ll)
		.setTitle(UI.Message.DataUsageAlertTitle)
		.setPositiveButton(UI.Message.DataUsageAlertYes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				mDataUsageChecked = true;
				
				dialog.dismiss();
				if(cb.isChecked()){
					setDataUsageDontPrompt(true);
				}
				if(_tmpMessagePos != -1)
					mHandler.sendEmptyMessage(_tmpMessagePos);
				else{
					_tmpNavigateThread.start();
					_tmpNavigateThread = null;
				}
			}
		})
		.setNegativeButton(UI.Message.DataUsageAlertNo, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
				if(_tmpMessageNeg != -1){
					mHandler.sendEmptyMessage(_tmpMessageNeg);
				}else{
					_tmpNavigateThread = null;
				}
			}
		}).create();
		dataUsageDialog.show();
	}
	
	public void onPreLaunch(){
		// Posted rather than called, so the start page always loads from the handler.
		mHandler.sendEmptyMessage(LOAD_STARTURL);
	}
	/**
	 * Guards mIsLoading and mLoadingThread; at most one foreground load is in flight while
	 * mIsLoading is true.
	 */
	private Object mIsLoadingLock = new Object();
	private boolean mIsLoading = false;
	private RequestThread mLoadingThread = null;
	/**
	 * True once LOAD_STARTURL has run; saved and restored so a recreated activity rebuilds its
	 * stacks instead of reloading the start page.
	 */
	private boolean mStartUrlStartLoaded = false;
	public void onToast(String msg, int duration) {
		// duration goes into arg1 and becomes the Toast length.
		mHandler.sendMessage(mHandler.obtainMessage(TOAST, duration, 0, msg));
	}
	
	/**
	 * May be called from any thread; the listener runs later on the UI thread when UPDATE_UI
	 * drains the queue.
	 */
	public void updateUI(OnUpdateUIListener obj) {
		synchronized(mUIListeners){
			mUIListeners.add(obj);
		}
		mHandler.sendEmptyMessage(UPDATE_UI);
	}
	private ArrayList<OnUpdateUIListener> mUIListeners = new ArrayList<OnUpdateUIListener>();
	/**
	 * The _tmp fields are single-slot hand-offs from worker threads to mHandler cases; each is set
	 * just before its message is sent.
	 */
	private Document _tmpDoc;
	public UITabWidget mTabWidget;
	private LinearLayout mMainView;
	public int mTabHeight;
	private UITabHost mTabHost;
	private Screen _tmpScreen;
	private ArrayList<ArrayList<String>> _tmpTabUrls;
	private ArrayList<ArrayList<Bundle>> _tmpTabBundles;
	private ArrayList<ArrayList<Integer>> _tmpTabCacheTypes;
	private int _tmpCacheType;
	private int _tmpNavType;
	private int _tmpSelectedIndex;
	private boolean _tmpShowBig = true;
	private String _tmpReason;
	private ScrollView _tmpBodyView;
	private NavigateThread _tmpReloadNavigateThread = null;

	/**
	 * Snapshot of the state the menu was last built for, so onPrepareOptionsMenu can skip
	 * rebuilding.
	 */
	private Menu mMenu = null;
	private int mMenuTabSelectedIndex = -1;
	private Screen mMenuScreen = null;
	private boolean mMenuIsLoading = false;
	/**
	 * Rebuilds the menu only when it is new or empty, or when the loading state, tab or screen
	 * changed. Without a tab only Close is shown; otherwise the screen's toolbar items come first
	 * and Close is ordered after them.
	 */
	public synchronized void onPrepareOptionsMenu(Menu menu){
		Screen curScreen = null;
		boolean isLoading = mIsLoading;
		int tabSelectedIndex = mTabSelectedIndex;
		if(tabSelectedIndex >= 0){
			TabPage curTabPage = mTabPages.get(mTabSelectedIndex);
			curScreen = curTabPage.mCurrentScreen;
		}
		// Rebuild the menu only when it is empty, or loading state, tab or screen has changed
		if(mMenu == null || menu.size() == 0 || mMenuIsLoading != isLoading || 
				mMenuTabSelectedIndex != mTabSelectedIndex || 
				(((mMenuScreen != null && !mMenuScreen.equals(curScreen))||(mMenuScreen == null && curScreen != null))) )
		
		{
			menu.clear();
			mMenu = menu;
			mMenuIsLoading = isLoading;
			mMenuTabSelectedIndex = tabSelectedIndex;
			mMenuScreen = curScreen;
			if(tabSelectedIndex < 0){
				menu.add(0, MENU_EXIT, 0, UI.Message.MenuClose).setIcon(android.R.drawable.ic_menu_close_clear_cancel);
			}else{
				if(curScreen != null){
					curScreen.buildToolbar(menu, isLoading);
				}
				menu.add(0, MENU_EXIT, menu.size() + 1, UI.Message.MenuClose).setIcon(android.R.drawable.ic_menu_close_clear_cancel);
			}
		}
		
	}
	
	public void onOptionsItemSelected(MenuItem item){
		int itemId = item.getItemId();
		if(itemId == MENU_EXIT){
			closeApp();
		}else if(itemId >= Screen.BASE_MENU_ID){
			final TabPage curTabPage = mTabPages.get(mTabSelectedIndex);
			if(curTabPage.mCurrentScreen != null)
				curTabPage.mCurrentScreen.onClickToolbar(itemId);
		}
	}
	
	/**
	 * Space left for a screen: for cHeight 800, a 38-pixel status bar, a 60-pixel tab bar and no
	 * title bar, the result is 800 - 38 - 1 - 60 - 0 = 701.
	 */
	public int getMaxHeight(){
		Rect rect = new Rect();
		Window window = mActivity.getWindow();
		window.getDecorView().getWindowVisibleDisplayFrame(rect);

		int statusBarHeight = rect.top;
		int titleBarHeight = 0;
		View titleView = window.findViewById(android.R.id.title);
		if(titleView != null) {
			titleBarHeight = ((View) titleView.getParent()).getMeasuredHeight();
		}
		int tabHeight = 0;
		if(mTabWidget != null) tabHeight = mTabHeight;
		int maxHeight = Screen.cHeight - statusBarHeight - 1 - tabHeight - titleBarHeight;
		
		Log.d("MaxHeight", Integer.toString(maxHeight));
		return maxHeight;
	}
	
	/**
	 * Marks every screen with this URL as outdated, in all tabs' stacks and in other tabs' current
	 * screens, so it reloads when shown again; the current tab's screen is reloaded now through
	 * REFRESH_PAGE.
	 */
	public synchronized void updateScreen(String url){
		TabPage curTabPage = mTabPages.get(mTabSelectedIndex);
		ArrayList<TabPage> tabPages = mTabPages;
		for(int j = tabPages.size() - 1; j >= 0; j--){
			TabPage tabPage = tabPages.get(j);
			Stack<Screen> screens = tabPage.mScreenStack;
			int len = screens.size();
			for (int i = 0; i < len; i++) {
				Screen s = screens.get(i);
				if(s != null && s.mDoc.mBaseUri.toString().equals(url)) s.mIsOutdated = true;
			}
			if(!tabPage.equals(curTabPage) && tabPage.mCurrentScreen != null){
				if(tabPage.mCurrentScreen.mDoc.mBaseUri.toString().equals(url))
					tabPage.mCurrentScreen.mIsOutdated = true;
			}
		}
		if(curTabPage.mCurrentScreen != null){
			if(curTabPage.mCurrentScreen.mDoc.mBaseUri.toString().equals(url)){
				_tmpNavType = NAVIGATION_UNCHANGED;
				_tmpCacheType = CACHE_NORMAL;
				mHandler.sendEmptyMessage(REFRESH_PAGE);
			}
		}
	}

	// return false to indicate do not navigate for now, shall not navigate
	@Override
	public synchronized boolean onNavigate(String method, Uri uri, UIElement element, int navType, int cacheType, Bundle b) {
		if(navType != NAVIGATION_BACKGROUND){
			synchronized(this.mIsLoadingLock){
				if(mIsLoading){
					return false;
				}
			}
		}
		// A non-form element is replaced by a plain UIElement over a cloned node, so the thread
		// works on a copy; forms are kept because a POST reads their fields through getHttpEntity.
		if(element != null && !(element instanceof UIFormElement)){
			Element clonedEl = (Element)Node.cloneNode(element.mElement.mDocument, element.mElement);
			element = new UIElement(clonedEl, null);
		}
		Log.d("RequestURL", "onNavigate: " + uri.toString());
		if(element != null && element.mElement != null && element.mElement.mDocument != null && element.mElement.mDocument.mBaseUri != null){
			Log.d("RequestURL", "from: " + element.mElement.mDocument.mBaseUri.toString());
		}
		Log.d("TIME", "onNavigate Start " + Long.toString(System.currentTimeMillis() % 100000));
		// Any new navigation cancels a pending automatic refresh.
		mHandler.removeMessages(REFRESH_PAGE);
		if(navType == NAVIGATION_BACK){
			goBack();
			return true;
		}
		Document doc = null;
		if(element != null) doc = element.mElement.mDocument;
		// An UPDATE_SCREEN link from a foreground page only marks matching screens outdated and
		// refreshes the current one; a navigation_background style or a background document loads
		// the page instead.
		if(doc != null && !doc.mIsBackground && (element != null && !element.hasStyle("navigation_background")) && navType >= UPDATE_SCREEN){
			updateScreen(Variable.replace(uri.toString()));
			Log.d("RequestURL", "Update Screen " + uri.toString());
			return true;
		}else{
			if(element != null && element.hasStyle("close_popup")){
				popPopup();
			}
			String hash = uri.getFragment();
			if(doc != null && hash != null && uri.getScheme().indexOf("http") >= 0){
				Uri baseUri = doc.mBaseUri;
				String baseUriStr = baseUri.toString();
				String uriStr = uri.toString();
				if(baseUri.getFragment() != null){
					baseUriStr = baseUriStr.replace(baseUri.getFragment(), "");
				}else{
					baseUriStr = baseUriStr + "#";
				}
				baseUriStr = baseUriStr + hash;
				if(baseUriStr.equals(uriStr)){
					Node popupDiv = wf.rosetta_nomap.html.Utility.findElementByTagAndAttribute(doc, "div", "name", hash);
					Log.d("HASH", hash);
					if(popupDiv != null){
						Log.d("Tree", "Before");
						popupDiv.printTree();
						Document newDoc = new Document(uri);
						popupDiv = Node.cloneNode(newDoc, popupDiv);
						popupDiv.mName = "body";
						Log.d("Tree", "After");						
						popupDiv.printTree();
						
						
						newDoc.appendChild(popupDiv);
						newDoc.searchHeaderFooter();
						int docId = 0;
						if(element != null && element.mElement != null && element.mElement.mDocument != null){
							docId = element.mElement.mDocument.mUUID;
						}
						NavigateObject navObj = new NavigateObject(navType, cacheType, docId, b, this.getCurrentScreen());
						displayDocument(newDoc, navObj);
						return true;
					}
				}
			}
		}
		Log.d("RequestURL", "NavType 1: " + Integer.toString(navType));
		Screen curScreen = getCurrentScreen();
		// For a CACHE_FETCH to a new path, a cached screen for that path is shown at once. If its
		// URI equals the requested one nothing more is loaded; otherwise a fresh copy is
		// requested, replacing the screen or merging its data when it has a template.
		if(this.mTemplateEffect && navType != NAVIGATION_BACKGROUND){
			if(cacheType == CACHE_FETCH){
				if(curScreen == null || !curScreen.mDoc.mBaseUri.getPath().equals(uri.getPath())){
					synchronized(mIsLoadingLock){
						if(mIsLoading){
							return false;
						}
					}
					// Try search old screen data
					Screen oldScreen = RosettaScreenManager.getScreen(uri.getPath());
					if(oldScreen != null){
						Log.d("RequestURL", "Show Old Screen");
						final int oldNavType = navType;
						// onload links navigate from worker threads, so the screen is shown on the UI thread
						mActivity.runOnUiThread(new Runnable(){
							public void run(){
								displayScreen(oldScreen, oldNavType, true);
							}
						});
						Log.d("RequestURL", "Old Screen uri " + oldScreen.mDoc.mBaseUri.toString());
						Log.d("RequestURL", "uri " + Variable.replace(uri.toString()));
						// Need not load fresh version if old screen and current screen has same uri
						if(oldScreen.mDoc.mBaseUri.toString().equals(Variable.replace(uri.toString())))return true;
						if(oldScreen.mDoc.mTemplate == null){
							navType = NAVIGATION_UNCHANGED;
						}else{
							navType = DATA_UPDATE;
						}
					}
				}
			}
				
		}
		Log.d("RequestURL", "NavType 2: " + Integer.toString(navType));
		// Background audio links toggle playback and never load a page.
		if(element != null && element.hasStyle("background_audio")){
			BackgroundAudio ba = BackgroundAudio.getInstance(this);
			ba.stopOrPlay(this, uri.toString());
			return true;
		}else{
			Log.d("TIME", "NavigateThread Start " + Long.toString(System.currentTimeMillis() % 100000));
			// The current screen travels with the request so a data update can merge into it; the
			// thread is registered so an orientation change can cancel it.
			NavigateThread nt = new NavigateThread(method, uri, element, navType, cacheType, this, b, getCurrentScreen());
			nt.mIgnoreDataUsageAlert = getDataUsageDontPrompt();
			synchronized(mNavigatingThreads)
			{
				mNavigatingThreads.add(nt);
			}
			nt.start();
			return true;
		}
	}
	/**
	 * Guarded by its own monitor; holds navigations that onConfigurationChanged can cancel.
	 */
	public ArrayList<NavigateThread> mNavigatingThreads = new ArrayList<NavigateThread>();
	public NavigateThread _tmpNavigateThread = null;
	@Override
	public void onIntent(Intent intent, int requestCode) {
		Log.d("onIntent", "Code: " + Integer.toString(requestCode));
		// Media playback pauses background audio first; -1 and media intents are started plainly,
		// and every other code expects a result.
		if(requestCode == INTENT_MEDIA_PLAYER){
			BackgroundAudio.getInstance(this).pause();
		}
		if(requestCode == -1 || requestCode == INTENT_MEDIA_PLAYER){
			mActivity.startActivity(intent);
		}else{
			mActivity.startActivityForResult(intent, requestCode);
		}
	}

	@Override
	public void onStartLocationManager() {
		mHandler.sendEmptyMessage(START_LOCATION_MANAGER);
	}

	@Override
	public void onStopLocationManager() {
		mHandler.sendEmptyMessage(STOP_LOCATION_MANAGER);
	}
	
	// Handle Activity callbacks
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled results are dropped; the rest are handled off the UI thread once a screen
		// exists.
		if(resultCode == Activity.RESULT_CANCELED) return;
        new HandleActivityResultThread(requestCode, resultCode, data, this).start();
	}
	
	/**
	 * Reads the keys written by saveInstanceStateToBundle. No tabs loads the start URL; one tab
	 * rebuilds its stacks with null screens and reopens the top entry; several tabs fetch the
	 * start page synchronously on the calling thread and rebuild them through BUILD_TAB.
	 */
	public void restoreState(Bundle state){
		mStartUrlStartLoaded = state.getBoolean("startUrlStartedLoaded");
        if(mStartUrlStartLoaded){
        	String startUrl = state.getString("startUrl");
			int numTabs = state.getInt("numTabs");
			int tabSelectedIndex = state.getInt("tabSelectedIndex");
			mTabPages = new ArrayList<TabPage>(numTabs);
			ArrayList<ArrayList<String>> urls = new ArrayList<ArrayList<String>>(numTabs);
			ArrayList<String> tabStartUrls = new ArrayList<String>(numTabs);
			ArrayList<ArrayList<Bundle>> bundles = new ArrayList<ArrayList<Bundle>>(numTabs);
			ArrayList<ArrayList<Integer>> tabCacheTypes = new ArrayList<ArrayList<Integer>>(numTabs);
			int[] tabCacheType = state.getIntArray("tabCacheType");
			for(int i = 0; i < numTabs; i++){
				ArrayList<String> us = state.getStringArrayList("tab" + Integer.toString(i));
				Log.d("State", "tab " + Integer.toString(i));
				for(int j = us.size() - 1; j >= 0; j--){
					if(us.get(j) == null){
						Log.d("State", "NULL");
					}else{
						Log.d("State", us.get(j));
					}
				}
				urls.add(us);
				tabStartUrls.add(state.getString("tab" + Integer.toString(i) + "StartUrl"));
				ArrayList<Integer> ts = state.getIntegerArrayList("tabCacheTypes" + Integer.toString(i));
				tabCacheTypes.add(ts);
				int sLen = us.size();
				ArrayList<Bundle> bs = new ArrayList<Bundle>(sLen);
				for(int j = 0; j < sLen; j++){
					Bundle b = state.getBundle("tab" + Integer.toString(i) + "UIState" + Integer.toString(j));
					bs.add(b);
				}
				bundles.add(bs);
			}
			mStartUrl = startUrl;
			Log.d("State", "tab selected index " + Integer.toString(tabSelectedIndex));
			// re-build the tab
			if(numTabs == 0){
				mHandler.sendEmptyMessage(LOAD_STARTURL);
			}else if(numTabs == 1){
				Log.d("State", "only 1 tab");
				Log.d("State", "start url " + startUrl);
				TabPage tabPage = new TabPage(mMainView);
				tabPage.mStartUrl = tabStartUrls.get(0);
				tabPage.mCacheType = tabCacheType[0];
				mTabPages.add(tabPage);
				ArrayList<String> urlStacks = urls.get(0);
				ArrayList<Bundle> bundleStacks = bundles.get(0);
				ArrayList<Integer> cacheTypeStacks = tabCacheTypes.get(0);
				Log.d("State", "url stack: " + Integer.toString(urlStacks.size()));
				// Saved index 0 is the bottom of the stack. goBack pops the last entry, which
				// saveInstanceStateToBundle wrote for the current screen, and its null screen
				// makes popScreen navigate to it.
				for(int i = 0; i < urlStacks.size(); i++){
					tabPage.mUrls.push(urlStacks.get(i));
					tabPage.mScreenStack.push(null);
					tabPage.mCacheTypes.push(cacheTypeStacks.get(i));
					tabPage.mUIStates.push(bundleStacks.get(i));
				}
				// An empty saved stack falls back to the tab's start URL.
				if(urlStacks.size() == 0){
					tabPage.mUrls.push(tabPage.mStartUrl);
					tabPage.mScreenStack.push(null);
					tabPage.mCacheTypes.push(new Integer(tabPage.mCacheType));
					tabPage.mUIStates.push(null);
				}
				mTabSelectedIndex = 0;
				goBack();
			}else{
				Uri uri = Uri.parse(startUrl);
				Log.d("State", startUrl);
				try {
					Reader html = RequestManager.getSyncPage(uri, null, "utf8");
					Document doc = Parser.parse(html, uri);
					_tmpNavType = NAVIGATION_RESET;
					_tmpDoc = doc;
					_tmpTabUrls = urls;
					_tmpTabCacheTypes = tabCacheTypes;
					_tmpTabBundles = bundles;
					_tmpSelectedIndex = tabSelectedIndex;
					mHandler.sendEmptyMessage(BUILD_TAB);
				} catch (Exception e) {
					showError(uri, UI.Message.ContentFormatFail);
				}
			}
        }
	}
	/**
	 * Writes, for each tab i, the keys "tab"+i for URLs, "tabCacheTypes"+i, "tab"+i+"UIState"+j
	 * and "tab"+i+"StartUrl". The current screen is appended as the last entry: a stack [A, B]
	 * with current C saves [A, B, C], with C's state bundle as UIState2.
	 */
	public void saveInstanceStateToBundle(Bundle outState){
		outState.putBoolean("startUrlStartedLoaded", mStartUrlStartLoaded);
		outState.putString("startUrl", mStartUrl);
		outState.putInt("numTabs", mTabPages.size());
		int[] cacheType = new int[mTabPages.size()];
		for(int i = 0; i < mTabPages.size(); i++){
			TabPage tab = mTabPages.get(i);
			int urlSize = tab.mUrls.size();
			ArrayList<String> urls = new ArrayList<String>(urlSize == 0?1:urlSize+1);
			ArrayList<Integer> cacheTypes = new ArrayList<Integer>(urlSize == 0?1:urlSize+1);
			cacheType[i] = tab.mCacheType;
			int j = 0;
			for(; j < urlSize; j++){
				urls.add(tab.mUrls.get(j));
				cacheTypes.add(tab.mCacheTypes.get(j));
				Screen screen = tab.mScreenStack.get(j);
				// Live stacked screens save their UI state; null entries get an empty bundle, so
				// each index has one.
				if(screen != null){
					outState.putBundle("tab" + Integer.toString(i) + "UIState" + Integer.toString(j), screen.getStateBundle());
				}else{
					
					outState.putBundle("tab" + Integer.toString(i) + "UIState" + Integer.toString(j), new Bundle());
				}
			}
			// With an empty stack but a shown screen, the tab's start URL is saved, not the
			// screen's URI.
			if(urlSize == 0 && tab.mCurrentScreen != null){
				urls.add(tab.mStartUrl);
				cacheTypes.add(new Integer(tab.mCacheType));
				outState.putBundle("tab" + Integer.toString(i) + "UIState" + Integer.toString(j), new Bundle());
				j++;
			}else if(tab.mCurrentScreen != null){
				urls.add(tab.mCurrentScreen.mDoc.mBaseUri.toString());
				cacheTypes.add(new Integer(tab.mCurrentScreen.mCacheType));
				outState.putBundle("tab" + Integer.toString(i) + "UIState" + Integer.toString(j), tab.mCurrentScreen.getStateBundle());
				j++;
			}
			outState.putIntegerArrayList("tabCacheTypes" + Integer.toString(i), cacheTypes);
			outState.putStringArrayList("tab" + Integer.toString(i), urls);
			outState.putString("tab" + Integer.toString(i) + "StartUrl", tab.mStartUrl);
		}
		outState.putIntArray("tabCacheType", cacheType);
		outState.putInt("tabSelectedIndex", mTabSelectedIndex);
	}
	
	public void closeApp(){
		if(mCloseByGoingToIntent && mCloseIntent != null){
			// Code 0 makes onIntent start the close intent for a result.
			this.onIntent(mCloseIntent, 0);
		}else{
			mActivity.finish();
		}
	}

	/**
	 * Handler codes for the positive and negative alert buttons, -1 meaning none; shared by all
	 * three alerts here.
	 */
	public int _tmpMessagePos = -1;
	public int _tmpMessageNeg = -1;
	public void showExitPrompt(){
		AlertDialog exitDialog = new AlertDialog.Builder(mActivity)
		.setTitle(UI.Message.ExitTitle)
		.setMessage(UI.Message.ExitMessage)
		.setPositiveButton(UI.Message.Exit, new DialogInterface.OnClickListener() {
			// Exit closes through closeApp; the negative button sends _tmpMessageNeg if set.
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
				closeApp();
			}
		})
		.setNegativeButton(UI.Message.DontExit, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				if(_tmpMessageNeg != -1)
					mHandler.sendEmptyMessage(_tmpMessageNeg);
				dialog.dismiss();
			}
		}).create();
		exitDialog.show();
	}
	/**
	 * Dismisses and disposes the topmost popup of the current tab, removing it from both parallel
	 * lists; automatic refresh of the screen beneath resumes once none remain. Returns true only
	 * if a popup existed.
	 */
	public boolean popPopup(){
		// return true if popup exist
		if(mTabSelectedIndex < 0) return false;
		if(mTabPages.size() == 0) return false;
		TabPage curTabPage = mTabPages.get(mTabSelectedIndex);
		ArrayList<Dialog> popupWindows = curTabPage.mPopupWindows;
		ArrayList<Screen> popupWindowScreens = curTabPage.mPopupWindowScreens;
		if(popupWindows.size() > 0){
			Dialog popupWindow = popupWindows.get(popupWindows.size() - 1);
			Screen popupWindowScreen = popupWindowScreens.get(popupWindows.size() - 1);
			
			popupWindow.dismiss();
			popupWindows.remove(popupWindow);
			popupWindowScreens.remove(popupWindowScreen);
			popupWindowScreen.dispose();
			if(popupWindows.size() == 0){
				// pop up all popup windows, can resume refresh
				Screen s = getCurrentScreen();
				if(s != null && s.mRefreshPeriod > 0){
					delayRefresh(s.mRefreshPeriod, s.mRefreshWfStyle);
				}
			}
			return true;
		}
		return false;
	}
	ArrayList<TabPage> mTabPages = new ArrayList<TabPage>(5);
	/**
	 * -1 until the first screen or tab exists; many methods return early or skip work on this
	 * value.
	 */
	int mTabSelectedIndex = -1;
	/**
	 * Back order: popups first, then the screen stack, then exit or the exit prompt. Returns false
	 * only when no tab page is selected.
	 */
	public boolean goBack(){
		// return true if it is handled by backward navigation
		if(mTabSelectedIndex < 0) return false;
		if(mTabPages.size() == 0) return false;
			// pop up all popup windows first
		
		if(popPopup())return true;
		
		
		// then pop the last screen as last
		
		TabPage curTabPage = mTabPages.get(mTabSelectedIndex);

		if(curTabPage.mScreenStack.size() == 0){
			if(mNeedPromptExit){
				showExitPrompt();
			}else{
				if(mIsPopup){
					mActivity.finish();
				}else{
					closeApp();
				}
			}
		}else{
			popScreen();
			Screen s = getCurrentScreen();
			if(s != null && s.mRefreshPeriod > 0){
				delayRefresh(s.mRefreshPeriod, s.mRefreshWfStyle);
			}
		}
		return true;
	}
	/**
	 * The four stacks are popped together and must stay the same length. A null screen is fetched
	 * again by URL, as a data update when it is the tab's last entry and the tab updates data; a
	 * live screen is shown again.
	 */
	private void popScreen(){
		final TabPage curTabPage = mTabPages.get(mTabSelectedIndex);
		if(curTabPage.mScreenStack.size() == 0) return;

		Screen screen = curTabPage.mScreenStack.pop();
		String url = curTabPage.mUrls.pop();
		Integer cacheType = curTabPage.mCacheTypes.pop();
		Bundle b = curTabPage.mUIStates.pop();
		if(screen == null){
			// That means we need to download and rebuild screen again
				int navType = NAVIGATION_UNCHANGED;
				if(mTabSelectedIndex >= 0 && curTabPage.mScreenStack.size() == 0 && curTabPage.mIsDataUpdate){
					navType = DATA_UPDATE;
				}
				
				onNavigate("get", Uri.parse(url), null, navType, cacheType, b);
		}else{
			removeCurrentScreen();
			// The departing screen's queued requests are dropped, and it goes to
			// RosettaScreenManager, where onNavigate's cached-screen path can reuse it.
			RequestManager.removeDocIdRequestFromRequestQueue(curTabPage.mCurrentScreen.mDoc.mUUID);
			onScreenDispose(curTabPage.mCurrentScreen);
			RosettaScreenManager.putScreen(curTabPage.mCurrentScreen);
			Log.d("RequestURL", "AssignOldScreen");
			curTabPage.mCurrentScreen = null;
			displayCurrentScreen(screen);
			if(screen.mIsOutdated){
				int navType = NAVIGATION_UNCHANGED;
				if(mTabSelectedIndex >= 0 && curTabPage.mScreenStack.size() == 0 && curTabPage.mIsDataUpdate){
					navType = DATA_UPDATE;
				}
				onNavigate("get", Uri.parse(url), null, navType, cacheType, null);
			}
		}
	}
	private void pushScreen(Screen screen){
		final TabPage curTabPage = mTabPages.get(mTabSelectedIndex);
		// Get and remove current screen
		Screen curScreen = curTabPage.mCurrentScreen;
		if(curScreen != null){
			// The live screen itself is stacked, so its UI state entry is null.
			curTabPage.mScreenStack.push(curScreen);
			curTabPage.mUrls.push(curScreen.mDoc.mBaseUri.toString());
			curTabPage.mCacheTypes.push(new Integer(curScreen.mCacheType));
			curTabPage.mUIStates.push(null);
			
			removeCurrentScreen();
			curTabPage.mCurrentScreen = null;
		}
		displayCurrentScreen(screen);
	}
	public Uri getCurrentUri(){
		// Assumes a selected tab with a current screen.
		final TabPage curTabPage = mTabPages.get(mTabSelectedIndex);
		return curTabPage.mCurrentScreen.mDoc.mBaseUri;
	}
	public Screen getCurrentScreen(){
		if(mTabSelectedIndex < 0) return null;
		final TabPage curTabPage = mTabPages.get(mTabSelectedIndex);
		return curTabPage.mCurrentScreen;
	}
	/**
	 * Attaches header, body and footer to the tab's container, restores the remembered focus or
	 * focuses the first focusable view, and reorders the request queue toward this document.
	 */
	private void displayCurrentScreen(Screen screen){
		mActivity.invalidateOptionsMenu();
		if(screen != null){
			final TabPage curTabPage = mTabPages.get(mTabSelectedIndex);
			curTabPage.mContainer.removeAllViews();
			ViewGroup headerScreen = screen.mHeaderView;
			ViewGroup bodyScreen = screen.mBodyView;
			ViewGroup footerScreen = screen.mFooterView;
			if(headerScreen != null) curTabPage.mContainer.addView(headerScreen);
			curTabPage.mContainer.addView(bodyScreen);
			if(footerScreen != null) curTabPage.mContainer.addView(footerScreen);
			StringBuffer sb = new StringBuffer();
			sb.append(screen.mTitle);
			mActivity.setTitle(sb.toString());
			if(screen.mBgColor != android.R.color.transparent){
				curTabPage.mContainer.setBackgroundColor(screen.mBgColor);
			}

			curTabPage.mCurrentScreen = screen;
			if(screen.mCurrentFocusView != null){
				screen.mCurrentFocusView.requestFocus();
			}else{
				ArrayList<View> focusViews = curTabPage.mContainer.getFocusables(ScrollView.FOCUS_DOWN);
				if(focusViews.size() > 0){
					focusViews.get(0).requestFocus();
				}
			}
			if(screen.mScrollTo > 0){
				_tmpBodyView = (ScrollView)bodyScreen;
				// A screen asking to scroll is scrolled 250 ms later, after layout, and its
				// request is then cleared.
				mHandler.sendEmptyMessageDelayed(SCROLL_TO_BOTTOM, 250);
				screen.mScrollTo = 0;
			}
			synchronized(mInitializedLock){
				// Unblocks any HandleActivityResultThread waiting for a screen.
				mInitialized = true;
			}
			RequestManager.rearrangeRequestQueue(screen.mDoc.mUUID);
			restoreMapState(screen);
		}
	}
	public void onScreenDispose(Screen s){
		
	}
	public void restoreMapState(Screen screen){
		
	}
	private void doAction(String cmd){
		if(cmd.equalsIgnoreCase("refresh_parent") || cmd.equalsIgnoreCase("refresh_parent_db")){
			refreshParent();
		}else if(cmd.equalsIgnoreCase("refresh_all")){
			refreshAll(true);
		}else if(cmd.indexOf("wf://") == 0){
			Uri uri = Uri.parse(Variable.replace(cmd).replace("+", "%20"));
			doWFCommand(uri);
		}
	}
	
	/**
	 * Schedules REFRESH_PAGE after delayTime milliseconds. The style uses '+' for spaces:
	 * "data_update+fetch" gives DATA_UPDATE with CACHE_FETCH, and fetch is chosen over
	 * force_fetch. The _tmp values are read only when the message runs.
	 */
	public void delayRefresh(long delayTime, String wfStyle){
		_tmpNavType = NAVIGATION_UNCHANGED;
		_tmpCacheType = CACHE_NORMAL;
		if(wfStyle != null){
			Log.d("WF_STYLE", wfStyle);
			Hashtable<String, String> wfStyleMap = UIElement.parseStyle(wfStyle.replace('+', ' '));
			if(wfStyleMap.containsKey("data_update")){
				_tmpNavType = DATA_UPDATE;
			}
			if(wfStyleMap.containsKey("fetch")){
				_tmpCacheType = CACHE_FETCH;
			}else if(wfStyleMap.containsKey("force_fetch")){
				_tmpCacheType = CACHE_FORCE_FETCH;
			}
		}
		Log.d("REFRESH_DELAY", Long.toString(delayTime));
		mHandler.sendEmptyMessageDelayed(REFRESH_PAGE, delayTime);
		
	}
	
	public void openNotePad(){
		Intent i = new Intent(this.mActivity, NotePadActivity.class);
		try{
			// The catch covers a missing note pad activity.
			this.onIntent(i, RosettaController.INTENT_NOTEPAD);
		}catch(ActivityNotFoundException e){
			e.printStackTrace();
		}
	}
	@Override
	public boolean doWFCommand(Uri uri){
		Log.d("WF", uri.toString());
		boolean isActioned = false;
		if(uri.getHost().equals("device")){
			List<String> pathSegments = uri.getPathSegments();
			
			if(pathSegments.size() > 0){
				String action = pathSegments.get(0);
				if(action.equalsIgnoreCase("db")){
					if(pathSegments.size() > 1){
						String dbaction = pathSegments.get(1);
						if(dbaction.equalsIgnoreCase("add")){
							DBManager.add(uri);
						}else if(dbaction.equalsIgnoreCase("delete")){
							DBManager.delete(uri);
						}else if(dbaction.equalsIgnoreCase("query")){
							DBManager.query(uri);
						}else if(dbaction.equalsIgnoreCase("reset")){
							Log.d("WF", "Reset DB");
							// Reset clears the image memory cache, both cache databases, the
							// permanent cache and the data store.
							ImageMemoryCacheManager.clear();
							CacheProvider.clearDB();
							FetchCacheProvider.clearDB();
							PermanentCacheManager.clear();
							DBManager.clear();
						}
					}
					isActioned = true;
				}else if(action.equalsIgnoreCase("vibrate")){
					vibrate();
					isActioned = true;
				}else if(action.equalsIgnoreCase("contact")){
					Log.d("D", "contact");
					String secondAction = pathSegments.get(1);
					if(secondAction.equalsIgnoreCase("add")){
						Log.d("D", "add");
						String name = uri.getQueryParameter("name");
						// A contact needs a non-empty name; otherwise only an error alert is
						// shown.
						if(name == null || name.length() == 0){
							showAlert(UI.Message.ContactNameError);
						}else{
						String phone = uri.getQueryParameter("phone");
						String email = uri.getQueryParameter("email");
						String birthday = uri.getQueryParameter("birthday");
						Log.d("D", ContactManager.addContact(this.mActivity, name, phone, email, birthday).toString());
						showAlert(UI.Message.ContactAdded);
						}
						isActioned = true;
					}
				}else if(action.equalsIgnoreCase("alert")){
					String message = uri.getQueryParameter("message");
					if(message == null){
						message = uri.getQueryParameter("prompt");
					}
					showAlert(message);
					isActioned = true;
				}else if(action.equalsIgnoreCase("calendar")){
					String calAction = pathSegments.get(1);
					if(calAction.equalsIgnoreCase("add")){
						isActioned = CalendarManager.add(this.mActivity, this, uri);
					}
				}else if(action.equalsIgnoreCase("refresh")){
					String delay = uri.getQueryParameter("seconds");
					try{
						// seconds=30 becomes 30000 ms and also becomes the screen's automatic
						// refresh period.
						long delayTime = Long.parseLong(delay) * 1000;
						if(delayTime > 0){
							Screen s = getCurrentScreen();
							s.mRefreshPeriod = delayTime;
							String wfStyle = uri.getQueryParameter("wf_style");
							s.mRefreshWfStyle = wfStyle;
							delayRefresh(s.mRefreshPeriod, s.mRefreshWfStyle);
						}
					}catch(NumberFormatException e){
						e.printStackTrace();
					}
				}
			}
		}else if(uri.getHost().equals("app")){
			List<String> pathSegments = uri.getPathSegments();
			if(pathSegments.size() > 0){
				String action = pathSegments.get(0);
				if(action.equalsIgnoreCase("close")){
					closeApp();
					isActioned = true;
				}else if(action.equalsIgnoreCase("alert")){
					String message = uri.getQueryParameter("message");
					if(message == null){
						message = uri.getQueryParameter("prompt");
					}
					showAlert(message);
					isActioned = true;
				}else if(action.equalsIgnoreCase("notepad")){
					openNotePad();
					isActioned = true;
				}
			}
		}

		try{
			String alertMessage = uri.getQueryParameter("alert");
			if(alertMessage != null && !alertMessage.equals("")){
				showAlert(alertMessage);
			}
			alertMessage = uri.getQueryParameter("prompt");
			if(alertMessage != null && !alertMessage.equals("")){
				showAlert(alertMessage);
			}			
		}catch(NullPointerException e){
			e.printStackTrace();
		}
		String redirect;
		// A redirect is posted to the UI thread, where a synthetic link navigates to it.
		if((redirect = uri.getQueryParameter("redirect")) != null){
			_tmpRedirectUrl = redirect;
			mHandler.sendEmptyMessage(REDIRECT);
		}
		return isActioned;
	}
	private void vibrate(){
		Vibrator v = (Vibrator) this.mActivity.getSystemService(Context.VIBRATOR_SERVICE);
		if(v != null){
			try{
				// One 1000 ms vibration; a failure is shown as an alert.
				v.vibrate(1000);
			}catch(Exception e){
				showAlert(e.getLocalizedMessage());
			}
		}
	}
	/**
	 * Marks every stacked screen of the current tab outdated, so popScreen and activateTab reload
	 * them when they are shown again.
	 */
	private void refreshParent(){
		final TabPage curTabPage = mTabPages.get(mTabSelectedIndex);
		Stack<Screen> screens = curTabPage.mScreenStack;
		for(int i = 0, len = screens.size(); i < len; i++){
			Screen s = screens.get(i);
			if(s != null) s.mIsOutdated = true;
		}
	}
	
	public String _tmpRedirectUrl = null;
	

	/**
	 * Marks every stacked screen outdated, and each other tab's current screen as well. With
	 * needScreenNull the entries become null and are disposed, so they are fetched again by URL.
	 * The current tab's shown screen is always kept.
	 */
	private synchronized void refreshAll(boolean needScreenNull){
		if(mTabSelectedIndex < 0) return;
		if(mTabPages.size() == 0) return;

		final TabPage curTabPage = mTabPages.get(mTabSelectedIndex);
		  ArrayList<TabPage> tabPages = mTabPages;
		  for(int j = tabPages.size() - 1; j >= 0; j--){
			  TabPage tabPage = tabPages.get(j);
			  Stack<Screen> screens = tabPage.mScreenStack;
			  for(int i = 0, len = screens.size(); i < len; i++){
				  Screen s = screens.get(i);
				  if(s != null){
					  s.mIsOutdated = true;
				  }
				  if(needScreenNull){
					  screens.set(i, null);
					  if(s != null) s.dispose();
				  }
			  }
			  if(!tabPage.equals(curTabPage)){
				  Screen s = tabPage.mCurrentScreen;
				  if(s != null){
					  s.mIsOutdated = true;
					  if(needScreenNull){
						  tabPage.mCurrentScreen = null;
						  s.dispose();
					  }
				  }
			  }
		  }
	}
	
	private void removeCurrentScreen(){
		final TabPage curTabPage = mTabPages.get(mTabSelectedIndex);
		if(curTabPage.mCurrentScreen != null){
			// Focus is remembered so displayCurrentScreen can restore it later.
			curTabPage.mCurrentScreen.mCurrentFocusView = curTabPage.mContainer.findFocus();
			if(curTabPage.mCurrentScreen.mCurrentFocusView != null)
				curTabPage.mCurrentScreen.mCurrentFocusView.clearFocus();
			curTabPage.mContainer.removeView(curTabPage.mCurrentScreen.mBodyView);
			if(curTabPage.mCurrentScreen.mHeaderView != null) curTabPage.mContainer.removeView(curTabPage.mCurrentScreen.mHeaderView);
			if(curTabPage.mCurrentScreen.mFooterView != null) curTabPage.mContainer.removeView(curTabPage.mCurrentScreen.mFooterView);
			curTabPage.mContainer.setBackgroundColor(Color.TRANSPARENT);
			ArrayList<Dialog> popupWindows = curTabPage.mPopupWindows;
			ArrayList<Screen> popupWindowScreens = curTabPage.mPopupWindowScreens;
			// Popups belong to the screen being removed, so they are dismissed and disposed.
			for(int i = popupWindows.size() - 1; i >= 0; i--){
				Dialog popupWindow = popupWindows.get(i);
				popupWindow.dismiss();
				Screen popupWindowScreen = popupWindowScreens.get(i);
				popupWindowScreen.dispose();
			}
			popupWindows.clear();
			popupWindowScreens.clear();
		}
	}

	/**
	 * Pauses page audio and background audio when a call goes off hook, and resumes them on the
	 * next state change after that; mNeedPause keeps a second off-hook event from pausing again.
	 */
	public class MyPhoneStateListener extends PhoneStateListener { 
		Context context;
	    @Override
	    public synchronized void onCallStateChanged(int state, String incomingNumber) {
	        if (state == TelephonyManager.CALL_STATE_OFFHOOK && mNeedPause) { 
	            // a call is in progress, pause all audio
	        	for(int i = UIAudioElement.cAudioElements.size() - 1; i >= 0; i--){
	        		UIAudioElement.cAudioElements.get(i).pause();
	        	}
	        	BackgroundAudio ba = BackgroundAudio.getInstance(RosettaController.this);
	        	ba.pause();
	        	mPaused = true;
	        	mNeedPause = false;
	        }else if(mPaused){
	        	for(int i = UIAudioElement.cAudioElements.size() - 1; i >= 0; i--){
	        		UIAudioElement.cAudioElements.get(i).start();
	        	}
	        	BackgroundAudio ba = BackgroundAudio.getInstance(RosettaController.this);
	        	ba.start();
	        	mNeedPause = true;
	        	mPaused = false;
	        }
	    } 
	}
	
	private MyPhoneStateListener mPhoneListener;
	boolean mNeedPause = true;
	boolean mPaused = false;
	/**
	 * Acts only when the orientation really differs from Screen.cOrientationLandscape. It cancels
	 * pending navigations, rebuilds the tab bar for the new width, drops cached screens, trashes
	 * an in-flight load and reloads the current screen through REFRESH_PAGE.
	 */
	public synchronized void onConfigurationChanged(Configuration newConfig){
		Log.d("Orientation", Integer.toString(mTabPages.size()));
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE && !Screen.cOrientationLandscape)
		{
			mHandler.sendEmptyMessage(DISABLE_PROGRESS_BAR);
			mHandler.removeMessages(REFRESH_PAGE);
			synchronized(mNavigatingThreads){
				for(int i = mNavigatingThreads.size() - 1; i >= 0; i--){
					 mNavigatingThreads.get(i).mCancelled = true;
				}
				mNavigatingThreads.clear();
			}
	        Log.d("CONFIG", "Change to landscape");
	        DisplayMetrics dm = Utility.getDisplayMetrics(this.mActivity);
	        int width = dm.widthPixels;
	        Screen.cOrientationLandscape = true;
			Log.d("Orientation", "Before refreshAll " + Integer.toString(mTabPages.size()));
			if(mTabWidget != null) mTabWidget.reconstructTab(width);
			Screen.cOrientationLandscape = true;
			Log.d("Orientation", "Before refreshAll " + Integer.toString(mTabPages.size()));
			refreshAll(true);
			Log.d("Orientation", "After refreshAll " + Integer.toString(mTabPages.size()));
			_tmpNavType = NAVIGATION_UNCHANGED;
			_tmpCacheType = CACHE_NORMAL;
			synchronized(mIsLoadingLock){
				if(mIsLoading){
					if(mLoadingThread != null){
						mLoadingThread.trashRequest();
						mLoadingThread = null;
					}
					mHandler.sendEmptyMessage(DISABLE_PROGRESS_BAR);
					mIsLoading = false;
				}
			}
			mHandler.sendEmptyMessage(REFRESH_PAGE);
			
		}else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT && Screen.cOrientationLandscape){
			mHandler.sendEmptyMessage(DISABLE_PROGRESS_BAR);
			mHandler.removeMessages(REFRESH_PAGE);
			synchronized(mNavigatingThreads){
				for(int i = mNavigatingThreads.size() - 1; i >= 0; i--){
					 mNavigatingThreads.get(i).mCancelled = true;
				}
				mNavigatingThreads.clear();
			}
			Log.d("CONFIG", "Change to Portrait");
			DisplayMetrics dm = Utility.getDisplayMetrics(this.mActivity);
	        int width = dm.widthPixels;
	        Screen.cOrientationLandscape = false;
	        Log.d("Orientation", "Before refreshAll " + Integer.toString(mTabPages.size()));
			if(mTabWidget != null) mTabWidget.reconstructTab(width);
			Screen.cOrientationLandscape = false;
			Log.d("Orientation", "Before refreshAll " + Integer.toString(mTabPages.size()));			
			refreshAll(true);
			Log.d("Orientation", "After refreshAll " + Integer.toString(mTabPages.size()));
			_tmpNavType = NAVIGATION_UNCHANGED;
			_tmpCacheType = CACHE_NORMAL;
			synchronized(mIsLoadingLock){
				if(mIsLoading){
					if(mLoadingThread != null){
						mLoadingThread.trashRequest();
						mLoadingThread = null;
					}
					mHandler.sendEmptyMessage(DISABLE_PROGRESS_BAR);
					mIsLoading = false;
				}
			}
			mHandler.sendEmptyMessage(REFRESH_PAGE);
		}
		
	}
	public void onLowMemory(){
		Log.d("LowMemory", "OnMemoryLow");
		// Drops every stacked screen and other tabs' current screens; they are fetched again when
		// shown.
		refreshAll(true);
	}
	/**
	 * Runs the document's actions in reverse order, then its onload links and forms in order,
	 * choosing by onload, onload_background or onload_foreground. A document flagged as a screen
	 * update finally refreshes the screens that show its URL.
	 */
	public void onLoaded(Document doc){
		if(doc != null){
			// run the commands of the page
			ArrayList<String> actions = doc.mActions;
			for(int i = actions.size() - 1; i >= 0; i--){
				String act = actions.get(i);
				doAction(act);
			}
			// run the onload elements
			ArrayList<Element> onloads = doc.mOnLoadElements;
			int size = onloads.size();
			boolean isBackground = doc.mIsBackground;
			for(int i = 0; i < size; i++){
				Element el = onloads.get(i);
				if(el.mName.equalsIgnoreCase("a")){
					UILinkElement uiElement = new UILinkElement(el, null, this, this);
					if(uiElement.hasStyle("onload") || (isBackground && uiElement.hasStyle("onload_background")) || (!isBackground && uiElement.hasStyle("onload_foreground"))){
						uiElement.navigate();
					}
					uiElement.dispose();
				}else if(el.mName.equalsIgnoreCase("form")){
					UIFormElement uiElement = new UIFormElement(el, null, this);
					if(uiElement.hasStyle("onload") || (isBackground && uiElement.hasStyle("onload_background")) || (!isBackground && uiElement.hasStyle("onload_foreground"))){
						ArrayList<Node> inputs = el.getElementsByTagName("input");
						ArrayList<UIHiddenInputElement> hiddenInputs = new ArrayList<UIHiddenInputElement>(inputs.size());
						for(int j = inputs.size() - 1; j >= 0; j--){
							// Each input of an onload form is wrapped as a hidden input element
							// under the form before submitting, and disposed afterwards.
							hiddenInputs.add(new UIHiddenInputElement((Element)inputs.get(j), uiElement, "hidden", 0));
						}
						uiElement.submit();
						for(int j = hiddenInputs.size() - 1; j >= 0; j--){
							hiddenInputs.get(j).dispose();
						}
					}
					uiElement.dispose();
				}
			}
			if(doc.mIsUpdateScreen){
				updateScreen(doc.mBaseUri.toString());
			}
		}
	}
	
	/**
	 * Back goes to goBack; up on a view whose next focus is a tab bar item, or with nothing
	 * focused, moves focus into the tab widget. Returns true when the key was consumed.
	 */
	public boolean dispatchKeyEvent(KeyEvent event) {

		int action = event.getAction();
		int keyCode = event.getKeyCode();
		if(action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK){
			if(goBack()){
				return true;
			}
		}else if(action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_UP && this.mTabWidget != null){
			Log.d("Focus", "ACTION_DOWN");
			// Check whether current focused view is at the top of the scroll view
			View v = mActivity.getCurrentFocus();
			if(v == null){
				Log.d("Focus","NULL");
				mTabWidget.focus();
				return true;
			}else{
				View nextFocus = v.focusSearch(View.FOCUS_UP);
				if(nextFocus != null && nextFocus.isFocusable()){
					Log.d("Focus", nextFocus.getClass().toString());
					if(nextFocus instanceof LinearLayout && nextFocus.getParent() instanceof UITabWidget){
						mTabWidget.focus();
						return true;
					}
				}
			}
		}
		return false;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// Ignores dismissals with no tab selected and of the progress dialog; only a dismissal of
		// the topmost popup removes and disposes it here.
		if(this.mTabSelectedIndex == -1) return;
		if(mProgressDialog == dialog) return;
		final TabPage curTabPage = mTabPages.get(mTabSelectedIndex);
		// If the top screen is the one to be dismissed, pop it
		int index = curTabPage.mPopupWindows.indexOf(dialog);
		if(index != -1 && index == curTabPage.mPopupWindows.size() - 1){
			curTabPage.mPopupWindows.remove(index);
			curTabPage.mPopupWindowScreens.remove(index).dispose();
		}
	}
	
	/**
	 * Shows a built screen either as a popup dialog or as the tab's current screen. isOldScreen
	 * marks a cached screen from onNavigate, which leaves the loading state and queue alone
	 * because no request belongs to it.
	 */
	public void displayScreen(Screen screen, int navType, boolean isOldScreen){
		Log.d("TIME", "in display screen " + Long.toString(System.currentTimeMillis() % 100000));
		if(navType == POPUP_CENTER || navType == POPUP_BOTTOM || navType == POPUP_PUSHED_BOTTOM || navType == POPUP_PUSHED_CENTER){
			// pop up a view
			final TabPage curTabPage = mTabPages.get(mTabSelectedIndex);
			ArrayList<Dialog> popupWindows = curTabPage.mPopupWindows;
			ArrayList<Screen> popupWindowScreens = curTabPage.mPopupWindowScreens;
			// Plain popups replace any open ones; the pushed variants stack on top of them.
			if(navType == POPUP_CENTER || navType == POPUP_BOTTOM){
				// Close previous pop ups
				for(int i = popupWindows.size() - 1; i >= 0; i--){
					Dialog popupWindow = popupWindows.get(i);
					popupWindow.dismiss();
					Screen popupScreen = popupWindowScreens.get(i);
					popupScreen.dispose();
				}
				popupWindows.clear();
				popupWindowScreens.clear();
			}
			Dialog popupWindow;
			if(UI.DialogTheme != -1){
				popupWindow = new NoTitleDialog(this.mActivity, UI.DialogTheme);
			}else{
				popupWindow = new NoTitleDialog(this.mActivity);
			}
			
			popupWindow.setOnDismissListener(this);
			LinearLayout linearLayout = new LinearLayout(this.mActivity);
			linearLayout.setId(9922992);
			linearLayout.setPadding(0, 0, 0, 0);
			linearLayout.setOrientation(LinearLayout.VERTICAL);
			popupWindow.setContentView(linearLayout);
			LinearLayout f = (LinearLayout) popupWindow.findViewById(9922992);
			f.removeAllViews();
			int height = 0;
			ViewGroup headerScreen = screen.mHeaderView;
			ViewGroup bodyScreen = screen.mBodyView;
			ViewGroup footerScreen = screen.mFooterView;
			if(headerScreen != null){
				f.addView(headerScreen);
				height += UIElement.getHeight(headerScreen, screen.mWidth);
			}
			f.addView(bodyScreen);
			height += UIElement.getHeight(bodyScreen, screen.mWidth);
			if(footerScreen != null){
				f.addView(footerScreen);
				height += UIElement.getHeight(footerScreen, screen.mWidth);
			}
			// Content height is capped at the screen height; the window is that height plus 25 *
			// cRatio, so 300 pixels of content at cRatio 1.5 gives 337.
			if(height > screen.mHeight) height = screen.mHeight;
			if(UI.PopupFixedHeight)
				popupWindow.getWindow().setLayout(LayoutParams.FILL_PARENT, (int)(screen.mHeight + 25 * Screen.cRatio));
			else
				popupWindow.getWindow().setLayout(LayoutParams.FILL_PARENT, (int)(height + 25 * Screen.cRatio));
			int gravity = Gravity.CENTER;
			if(navType == POPUP_BOTTOM || navType == POPUP_PUSHED_BOTTOM)gravity = Gravity.BOTTOM;
			popupWindow.getWindow().setGravity(gravity);
			popupWindows.add(popupWindow);
			popupWindowScreens.add(screen);
			
	        popupWindow.show();
	        if(!isOldScreen){
				synchronized(mIsLoadingLock){
					mIsLoading = false;
					mLoadingThread = null;
				}
				RequestManager.start();
				mHandler.sendEmptyMessage(DISABLE_PROGRESS_BAR);
	        }
		}else{
			// Use the screen as current screen
			if(navType == NAVIGATION_RESET){
				navigationReset();
			}
			// The first screen, or one shown after a reset, creates a single tab page over
			// mMainView.
			if(mTabPages.size() == 0 || mTabSelectedIndex == -1){
				TabPage tabPage = new TabPage(mMainView);
				tabPage.mCacheType = screen.mCacheType;
				tabPage.mStartUrl = screen.mDoc.mBaseUri.toString();
				mTabPages.add(tabPage);
				mTabSelectedIndex = 0;
			}
			// An unchanged navigation replaces the current screen and hands the old one to
			// RosettaScreenManager; every other type pushes.
			if(navType == NAVIGATION_UNCHANGED){
				final TabPage curTabPage = mTabPages.get(mTabSelectedIndex);
				Screen oldScreen = curTabPage.mCurrentScreen;
				removeCurrentScreen();
				this.displayCurrentScreen(screen);
				curTabPage.mCurrentScreen = screen;
				if(oldScreen != null){
					onScreenDispose(oldScreen);
					RosettaScreenManager.putScreen(oldScreen);
					Log.d("RequestURL", "AssignOldScreen");
				}
			}else{
				pushScreen(screen);
			}
			Log.d("TIME", "end display screen " + Long.toString(System.currentTimeMillis() % 100000));
			if(!isOldScreen){
				synchronized(mIsLoadingLock){
					mIsLoading = false;
					mLoadingThread = null;
				}
				// Onload work waits for rendering to finish in DisplayCompletedThread.
				new DisplayCompletedThread(this, screen).start();
			}
		}
	}
}
