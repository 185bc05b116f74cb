package wf.rosetta_nomap.ui;

import android.net.Uri;
import android.os.Bundle;

/**
 * The Interface OnNavigateListener.
 */
public interface OnNavigateListener {
	
	/** The cache normal. */
	public static int CACHE_NORMAL = 0;
	
	/** The cache fetch. */
	public static int CACHE_FETCH = 1;
	
	/** The cache force fetch. */
	public static int CACHE_FORCE_FETCH = 2;

	/** The navigation unchanged. */
	public static int NAVIGATION_UNCHANGED = 0;
	
	/** The navigation pushed. */
	public static int NAVIGATION_PUSHED = 1;
	
	/** The navigation reset. */
	public static int NAVIGATION_RESET = 2;
	
	/** The browser. */
	public static int BROWSER = 3;
	
	/** The popup bottom. */
	public static int POPUP_BOTTOM = 4;
	
	/** The popup center. */
	public static int POPUP_CENTER = 5;
	
	/** The browser launched. */
	public static int BROWSER_LAUNCHED = 6;
	
	/** The data update. */
	public static int DATA_UPDATE = 7;
	
	/** The navigation background. */
	public static int NAVIGATION_BACKGROUND = 8;
	
	/** The navigation back. */
	public static int NAVIGATION_BACK = 9;
	
	/** The popup pushed bottom. */
	public static int POPUP_PUSHED_BOTTOM = 10;
	
	/** The popup pushed center. */
	public static int POPUP_PUSHED_CENTER = 11;

	/** The offset added to a navigation type to update the screen. */
	public static int UPDATE_SCREEN = 1000;

	/**
	 * On navigate.
	 * 
	 * @param target
	 *            the display target
	 * @param navigateUri
	 *            the navigation uri
	 * @param e
	 *            the ui element
	 * @param exec
	 *            execute screen changing
	 * @param cacheType
	 *            cache type
	 * @param data
	 *            the data for screen display
	 * @return true if screen changed
	 */
	public boolean onNavigate(String target, Uri navigateUri, UIElement e, int exec, int cacheType,
	        Bundle data);

	/**
	 * Show alert.
	 * 
	 * @param msg
	 *            the msg
	 */
	public void showAlert(String msg);

	/**
	 * Do wf command.
	 * 
	 * @param extraUri
	 *            the extra uri
	 * @return true, if successful
	 */
	public boolean doWFCommand(Uri extraUri);
}
