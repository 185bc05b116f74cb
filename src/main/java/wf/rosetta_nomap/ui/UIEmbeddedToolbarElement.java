/*
 * Renders the links inside a toolbar div as a horizontally scrolling row of buttons, backed by one
 * UILinkElement per link, with one link marked selected. constructUI adds the "button" style to
 * each link before wrapping it, widens text buttons by their padding, and makes this element the
 * click listener of every button. After the row is built, the update handler is given this
 * element. onUpdateUI restores the shared scroll offset and, on its first call, schedules one more
 * update after 500 ms. onClick saves the current scroll offset to sScrollX before navigating the
 * clicked link, so that the next toolbar built can restore it.
 */
package wf.rosetta_nomap.ui;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Hashtable;

import wf.rosetta_nomap.html.Element;
import wf.rosetta_nomap.html.Node;

public class UIEmbeddedToolbarElement extends UIElement implements
		OnUpdateUIListener {
	private HorizontalScrollView mHSV;
	private int mSelectedIndex = -1;
	private ArrayList<View> mButtons;
	private ArrayList<UILinkElement> mLinks;
	public UILinkElement mOldLink, mNewLink;
	public Hashtable<String, Screen.TextViewTextColor> mIDTextViews;
	public Hashtable<String, UIElement> mIDUIElements;
	private OnNavigateListener mNavigator;
	private UpdateUIHandler mUpdateUIHandler;
	/**
	 * Static, so every toolbar instance shares one scroll offset and it outlives a rebuilt screen.
	 */
	public static int sScrollX = 0;

	public UIEmbeddedToolbarElement(Element element, UIElement parentUIElement,
			OnNavigateListener nav, UpdateUIHandler updateUIHandler,
			Hashtable<String, Screen.TextViewTextColor> idTextViews,
			Hashtable<String, UIElement> idUIElements) {
		super(element, parentUIElement);
		mNavigator = nav;
		mUpdateUIHandler = updateUIHandler;
		mIDTextViews = idTextViews;
		mIDUIElements = idUIElements;
	}

	@Override
	public void dispose() {
		mIDTextViews = null;
		mIDUIElements = null;
		mLinks = null;
		mHSV = null;
		mButtons = null;
		super.dispose();
	}

	public ViewGroup constructUI(Context context, int width) {
		ArrayList<Node> atags = mElement.getElementsByTagName("a");
		// With no links there is no toolbar view at all.
		if (atags.size() == 0)
			return null;

		HorizontalScrollView hsv = new HorizontalScrollView(context);
		hsv.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		mHSV = hsv;
		if (hasStyle("hide_scrollbar"))
			hsv.setHorizontalScrollBarEnabled(false);
		LinearLayout mainView = new LinearLayout(context);
		mainView.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		mView = mainView;
		Element el = mElement;
		String bgcolor = el.getAttribute("bgcolor");
		// A missing or "transparent" bgcolor gives the marker value. Any other value goes through
		// Color.parseColor, which throws on unparseable input with no catch here.
		int color = bgcolor != null && !bgcolor.equalsIgnoreCase("transparent") ? Color
				.parseColor(el.getAttribute("bgcolor"))
				: android.R.color.transparent;
		mBgColor = color;
		if (mBgColor == android.R.color.transparent)
			hsv.setBackgroundResource(android.R.drawable.menu_full_frame);
		else
			hsv.setBackgroundColor(color);

		mainView.setOrientation(LinearLayout.HORIZONTAL);

		UILinkElement uiLinkElement;
		View view;
		int len = atags.size();
		mButtons = new ArrayList<View>(len);
		mLinks = new ArrayList<UILinkElement>(len);
		// Defaults to the first link, and the last link styled "selected" wins: if links 1 and 3
		// are both selected, 3 is used.
		int selectedIndex = 0;
		for (int i = 0; i < len; i++) {
			Node atag = atags.get(i);
			String wfStyle = atag.getAttribute("wf_style");
			// The style is appended before the UILinkElement is created, so its lazily parsed
			// styles include "button"; "selected" becomes "selected button".
			if (wfStyle != null)
				atag.setAttribute("wf_style", wfStyle + " button");
			else
				atag.setAttribute("wf_style", "button");

			uiLinkElement = new UILinkElement((Element) atag, this, mNavigator,
					mUpdateUIHandler);
			uiLinkElement.preConstructUI(context, width);
			view = uiLinkElement.mButton == null ? uiLinkElement.mImageButton
					: uiLinkElement.mButton;
			if (uiLinkElement.mButton == null)
				view = uiLinkElement.mImageButton;
			else {
				// A text button measured at 80 with padding 10 gets width 80 + 10 + 10 = 100.
				int buttonWidth = getDimension(view, width)[0]
						+ uiLinkElement.mPadding + uiLinkElement.mPadding;
				view.setLayoutParams(new LinearLayout.LayoutParams(buttonWidth,
						LinearLayout.LayoutParams.WRAP_CONTENT));
			}

			if (uiLinkElement.hasStyle("selected"))
				selectedIndex = i;
			uiLinkElement
					.constructUI(context, width, mIDTextViews, mIDUIElements);
			mainView.addView(view);
			// Set after the link's constructUI, so this toolbar's handler is the click listener
			// left on the button.
			view.setOnClickListener(this);
			mButtons.add(view);
			mLinks.add(uiLinkElement);
		}
		hsv.addView(mainView);
		mSelectedIndex = selectedIndex;
		// Index 0 always exists here because the method returned early when there were no links.
		mLinks.get(selectedIndex).setSelected(true);

		mUpdateUIHandler.updateUI(this);

		return hsv;
	}

	/**
	 * Counts onUpdateUI calls; only the first one starts the delayed repeat.
	 */
	int mCount = 0;

	public void onUpdateUI() {
		// The repeat request reapplies the scroll position half a second later, and mCount limits
		// this to a single extra update.
		if (mCount < 1)
			new Thread() {
				public void run() {
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					mUpdateUIHandler.updateUI(UIEmbeddedToolbarElement.this);
				}
			}.start();
		// The later update may come after the screen, and this element, were disposed.
		if (mHSV != null)
			mHSV.scrollTo(sScrollX, 0);
		mCount++;
	}

	public ArrayList<Node> getChildNodes() {
		return null;
	}

	public synchronized void onClick(View view) {
		// Saved before navigating so that a rebuilt toolbar can scroll back to the same place.
		sScrollX = mHSV.getScrollX();

		Log.d("HAHA", Integer.toString(sScrollX));

		// The button index equals the link index because mButtons and mLinks are filled together
		// in constructUI.
		final int i = mButtons.indexOf(view);
		UILinkElement oldLink = mLinks.get(mSelectedIndex);
		UILinkElement newLink = mLinks.get(i);

		Uri uri = newLink.getAbsoluteUri();
		// Stops when the link has no URI or navigate returns false.
		if (uri == null || !newLink.navigate())
			return;

		if (!uri.getScheme().equals("http"))
			return;
	}
}
