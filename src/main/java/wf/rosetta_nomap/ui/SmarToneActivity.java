package wf.rosetta_nomap.ui;

import android.os.Bundle;

import wf.rosetta_nomap.app.RosettaController;
import wf.rosetta_nomap.app.SmarToneController;

/**
 * The SmarToneActivity, it basically is the RosettaActivity, but use SmarToneController which 
 * additionally handles SmarTone's control messages.
 */
public abstract class SmarToneActivity extends RosettaActivity {

	/** The start url. */
	public String cStartUrl = "http://app.example/";
	/** The update link. */
	public String UPDATE_LOG = "";
	
	/** Preferance name. */
	public String PREFS_NAME = "SmarTonePref";
	
	/** The SmarToneController. */
	public SmarToneController mSController;

	/**
	 * Instantiates a new SmarToneActivity.
	 *
	 * @param packageName the package name, it is used to identify user preference settings. 
	 * @param startUrl the start url
	 * @param updateLink the update link
	 * @param c the activity controller
	 */
	public SmarToneActivity(String packageName, String startUrl, String updateLink, RosettaController c)
	{
		// super() calls assignResourceIdToLibrary() before the fields below and their initializers
		// are set, so the override goes through mController only.
		super(startUrl, null, false, c);
		cStartUrl = startUrl;
		UPDATE_LOG = updateLink;
		// The preference name is the prefix plus the package name, e.g. "SmarTonePref" + "com.x"
		// gives "SmarTonePrefcom.x".
		PREFS_NAME = PREFS_NAME + packageName;
		// Throws ClassCastException unless c is a SmarToneController.
		mSController = (SmarToneController) mController;
	}
	
	/**
	 * Instantiates a new smartone activity.
	 *
	 * @param packageName the package name, it is used to identify user preference settings. 
	 * @param startUrl the start url
	 * @param updateLink the update link
	 */
	public SmarToneActivity(String packageName, String startUrl, String updateLink)
	{
		this(packageName, startUrl, updateLink, new SmarToneController(packageName, updateLink, startUrl, null, false));
	}	
	
	/* (non-Javadoc)
	 * @see wf.rosetta_nomap.ui.RosettaActivity#assignResourceIdToLibrary()
	 */
	@Override
	public void assignResourceIdToLibrary() {
		((SmarToneController) mController).assignResourceIdToLibrary();
	}
	
	/**
	 * Sets the user agent. Subclasses must implement this.
	 */
	public abstract void setUserAgent();
	
	public void onPreLaunch()
	{
		mSController.onPreLaunch();
	}	
	
	/* (non-Javadoc)
	 * @see wf.rosetta_nomap.ui.RosettaActivity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs after the controller's onCreate.
		setUserAgent();
	}
}
