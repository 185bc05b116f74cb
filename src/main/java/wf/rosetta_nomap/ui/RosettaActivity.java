package wf.rosetta_nomap.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import wf.rosetta_nomap.app.RosettaController;
import wf.rosetta_nomap.constants.UI;

/**
 * The RosettaActivity, for normal rosetta application, provide the starting url.
 */
public abstract class RosettaActivity extends Activity {

	/** The start url. */
	public String mStartUrl;
	
	/** The WF Activity Controller. */
	public RosettaController mController;

	/**
	 * Instantiates a new activity.
	 * 
	 * @param startUrl
	 *            the start url
	 * @param logo
	 *            the logo that shows on the splash screen
	 */
	public RosettaActivity(String startUrl, Bitmap logo) {
		this(startUrl, logo, false);
	}

	/**
	 * Instantiates a new activity.
	 * 
	 * @param startUrl
	 *            the start url
	 * @param logo
	 *            the logo that shows on the splash screen
	 * @param isEvaluation
	 *            the evaluation flag
	 */
	public RosettaActivity(String startUrl, Bitmap logo, boolean isEvaluation) {
		// Each activity builds its own controller from the same start url, logo and flag.
		this(startUrl, logo, isEvaluation, new RosettaController(startUrl, logo, isEvaluation));
	}
	
	/**
	 * Instantiates a new activity, with controller for derived class to initialize controller
	 * in before constructor (e.g. SmarToneActivity).
	 * 
	 * @param startUrl
	 *            the start url
	 * @param logo
	 *            the logo that shows on the splash screen
	 * @param isEvaluation
	 *            the evaluation flag
	 * @param controller
	 *            the activity controller
	 */	
	public RosettaActivity(String startUrl, Bitmap logo, boolean isEvaluation, RosettaController controller) {
		// mController must be set before assignResourceIdToLibrary() runs. That call happens
		// inside this constructor, before a subclass's field initializers and constructor body, so
		// implementations may use only mStartUrl and mController.
		mStartUrl = startUrl;
		mController = controller;
		mController.setActivity(this);
		assignResourceIdToLibrary();
	}

	/**
	 * Assign resource ids to the library. Subclasses must implement this.
	 */
	public abstract void assignResourceIdToLibrary();
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// -1 means keep the default theme. setTheme() must come before super.onCreate() to apply
		// to the views created afterwards.
		if (UI.Theme != -1)
			setTheme(UI.Theme);
		super.onCreate(savedInstanceState);

		// Unlike the other lifecycle callbacks, onCreate is handled by the framework before the
		// controller.
		mController.onCreate(savedInstanceState);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		// In the remaining lifecycle callbacks the controller is notified first, then the
		// framework.
		mController.onDestroy();
		super.onDestroy();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onStop()
	 */
	@Override
	protected void onStop() {
		mController.onStop();
		super.onStop();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() {
		mController.onPause();
		super.onPause();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		mController.onResume();
		super.onResume();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onStart()
	 */
	@Override
	protected void onStart() {
		mController.onStart();
		super.onStart();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreateDialog(int)
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		// A dialog from the controller takes precedence; null falls back to the framework.
		Dialog dlg = mController.onCreateDialog(id);
		if (dlg != null)
			return dlg;
		return super.onCreateDialog(id);
	}

	/**
	 * Passes an intent and its request code to the controller.
	 * 
	 * @param i
	 *            the intent
	 * @param requestCode
	 *            the request code
	 */
	public void onIntent(Intent i, int requestCode) {
		mController.onIntent(i, requestCode);
	}
	
	/**
	 * Delay refresh.
	 * 
	 * @param time
	 *            the time
	 * @param wfstyle
	 *            the wfstyle
	 */
	public void delayRefresh(long time, String wfstyle) {
		mController.delayRefresh(time, wfstyle);
	}

	/**
	 * Checks if is network roaming.
	 * 
	 * @return true, if is network roaming
	 */
	public boolean isNetworkRoaming() {
		return mController.isNetworkRoaming();
	}
	
	public void onPreLaunch() {
		mController.onPreLaunch();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onPrepareOptionsMenu(android.view.Menu)
	 */
	@Override
	public synchronized boolean onPrepareOptionsMenu(Menu menu) {
		// The returned value comes from the framework; the controller's call does not change it.
		boolean result = super.onPrepareOptionsMenu(menu);
		mController.onPrepareOptionsMenu(menu);
		return result;
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The controller sees every selection, but the framework's result is what gets returned.
		mController.onOptionsItemSelected(item);
		return super.onOptionsItemSelected(item);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results go only to the controller; the framework handler is not called.
		mController.onActivityResult(requestCode,resultCode,data);
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The framework saves its own state first; the controller then adds its state to the same
		// bundle.
		super.onSaveInstanceState(outState);
		mController.saveInstanceStateToBundle(outState);
	}	
	
	/*
	 * If key is handled by Controller then no further processing is done.
	 * @return true if handled. 
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// The controller gets the first chance at every key; a key it consumes never reaches the
		// framework.
		if (mController.dispatchKeyEvent(event))
			return true;
		return super.dispatchKeyEvent(event);
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onConfigurationChanged(android.content.res.Configuration)
	 */
	@Override
	public synchronized void onConfigurationChanged(Configuration newConfig) {
		mController.onConfigurationChanged(newConfig);
		super.onConfigurationChanged(newConfig);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onLowMemory()
	 */
	@Override
	public void onLowMemory() {
		mController.onLowMemory();
		super.onLowMemory();
	}
	
	/**
	 * Update UI for current screen.
	 * 
	 * @param obj
	 *            the update callback UI object
	 */
	public synchronized void updateUI(OnUpdateUIListener obj) {
		mController.updateUI(obj);
	}
}
