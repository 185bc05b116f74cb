package wf.rosetta_nomap.ui;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TabHost;

import java.util.ArrayList;
import java.util.Stack;

/**
 * The TabPage - the base class of tab page object.
 */
public class TabPage {

	/** The current screen. */
	public Screen mCurrentScreen = null;
	/** The screen stack. */
	public Stack<Screen> mScreenStack = new Stack<Screen>();
	/** The urls. */
	public Stack<String> mUrls = new Stack<String>();
	/** The cache type. */
	public int mCacheType;
	/** The caches types. */
	public Stack<Integer> mCacheTypes = new Stack<Integer>();
	/** The UI states. */
	public Stack<Bundle> mUIStates = new Stack<Bundle>();
	/** The start url. */
	public String mStartUrl = null;
	/** The tab page name. */
	public String mName = "";
	/** The icon. */
	public Bitmap mIcon = null;
	/** The activation icon. */
	public Bitmap mIconActive = null;
	/** The tab spec. */
	public TabHost.TabSpec mTabSpec = null;
	/** The container. */
	public LinearLayout mContainer = null;
	/** The popup windows. */
	public ArrayList<Dialog> mPopupWindows = new ArrayList<Dialog>(5);
	/** The popup window screens. */
	public ArrayList<Screen> mPopupWindowScreens = new ArrayList<Screen>(5);
	/** The dispose element list. */
	public ArrayList<UIElement> mDisposeElements;

	/** The flag of data update. */
	public boolean mIsDataUpdate = false;

	/**
	 * Instantiates a new tab page.
	 * 
	 * @param c
	 *            the container
	 */
	public TabPage(LinearLayout c) {
		mContainer = c;
		mDisposeElements = new ArrayList<UIElement>(50);
	}

	/**
	 * Dispose the tab resource.
	 */
	public void dispose() {
		// The container is emptied and released only when a screen is showing; otherwise
		// mContainer is kept.
		if (mCurrentScreen != null) {
			mContainer.removeAllViews();
			mCurrentScreen.dispose();
			mContainer = null;
			mCurrentScreen = null;
		}
		Screen s;
		// Null entries on the stack are skipped.
		while (mScreenStack.size() > 0)
		{
			s = mScreenStack.pop();
			if (s != null)
				s.dispose();
		}
		// Afterwards the stacks and lists are null, so the page cannot be reused and a second
		// dispose() throws NullPointerException.
		mScreenStack = null;
		mUrls.clear();
		mUIStates.clear();
		ArrayList<UIElement> dpse = mDisposeElements;
		// Elements are disposed in reverse order of addition.
		for (int i = dpse.size() - 1; i >= 0; i--) {
			dpse.get(i).dispose();
		}
		dpse.clear();
		mDisposeElements = null;
		mIcon = null;
		mIconActive = null;
		// Dialogs are only dropped from the list, not dismissed.
		mPopupWindows.clear();
		mTabSpec = null;
		mUrls = null;
		mUIStates = null;
	}
}
