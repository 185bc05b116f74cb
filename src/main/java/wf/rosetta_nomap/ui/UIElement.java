/*
 * Wraps one parsed HTML element as a node in a tree of UI wrappers, builds its Android view and
 * handles its touch, focus and highlight behaviour. The constructor adds each wrapper to its
 * parent's mChildUIElements and classifies the element as inline, block or block container from
 * its tag and attributes. constructUI builds a vertical LinearLayout only for block containers.
 * The wf_style attribute is parsed lazily into a name/value table on the first style query.
 * Highlighting recurses down mChildUIElements and recolours mChildTextViews, and dispose nulls
 * both lists, so nothing should highlight a disposed element.
 */
package wf.rosetta_nomap.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import wf.rosetta_nomap.constants.UI;
import wf.rosetta_nomap.html.Element;
import wf.rosetta_nomap.html.Node;

public class UIElement implements View.OnClickListener, View.OnFocusChangeListener,
		View.OnTouchListener {
	/**
	 * Set by constructUI only for block containers, or by a subclass; otherwise it stays null,
	 * which the highlight and postConstructUI code checks for.
	 */
	protected ViewGroup mView;

	public Element mElement;
	public int mWidth;

	/**
	 * Stays null when the element has no wf_style attribute; hasStyle and getStyle then report no
	 * styles.
	 */
	private Hashtable<String, String> mStyles = null;

	protected boolean mStylesParsed = false;

	public boolean mIsBlock = true;
	public boolean mIsBlockContainer = false;

	public boolean mSupportReplaceContent = false;
	public UIElement mParentUIElement;
	public ArrayList<UIElement> mChildUIElements;
	public ArrayList<TextView> mChildTextViews;
	protected boolean mFocusable = false;
	/**
	 * Compared against android.R.color.transparent as the marker for "no background of its own";
	 * otherwise it holds a colour parsed from bgcolor.
	 */
	public int mBgColor = android.R.color.transparent;
	public int mTextColor = UI.TextColor;
	public float mFontSize = UI.TextSizeNormal;
	private boolean mIsHeightSet = false;

	public UIElement(Element element, UIElement parentUIElement) {
		mElement = element;
		mParentUIElement = parentUIElement;
		// Capacity is at least 5, and text views get five times that: 3 child nodes give
		// capacities 5 and 25.
		int length = element.mChildNodes.size();
		if (length < 5)
			length = 5;
		mChildUIElements = new ArrayList<UIElement>(length);
		mChildTextViews = new ArrayList<TextView>(length * 5);

		// This registration is what lets highlight and unHighlight on the parent reach this
		// element.
		if (parentUIElement != null)
			parentUIElement.mChildUIElements.add(this);

		if (cInlineTags.contains(element.mName))
			mIsBlock = false;

		// An inline tag can still become a container: a span with an align attribute has mIsBlock
		// false and mIsBlockContainer true.
		if (cBlockContainerTags.contains(element.mName)
				|| element.equals(element.mDocument.mHeaderElement)
				|| element.equals(element.mDocument.mFooterElement)
				|| element.hasAttribute("align")
				|| (element.mName.equals("div") && element.hasAttribute("bgcolor")))
			mIsBlockContainer = true;
	}

	/**
	 * Signify that you no longer will use this UIElement and allow it to be GC
	 */
	public void dispose() {
		// After dispose, hasStyle returns false and getStyle returns "" because mStylesParsed
		// stays true while mStyles is null.
		mChildTextViews.clear();
		mChildTextViews = null;
		mChildUIElements.clear();
		mChildUIElements = null;
		mParentUIElement = null;
		if (mStyles != null) {
			mStyles.clear();
			mStyles = null;
		}

		mView = null;
	}

	public boolean hasStyle(String style) {
		if (!mStylesParsed)
			parseStyles();

		return mStyles == null ? false : mStyles.containsKey(style);
	}

	public String getStyle(String style) {
		if (!mStylesParsed)
			parseStyles();

		// Returns "" both for a missing style and for one written without a colon, so use hasStyle
		// to tell them apart.
		return mStyles == null ? "" : mStyles.containsKey(style) ? mStyles
				.get(style) : "";
	}

	public boolean hasStylePrefix(String style) {
		if (!mStylesParsed)
			parseStyles();

		if (mStyles != null) {
			Enumeration<String> keys = mStyles.keys();
			while (keys.hasMoreElements()) {
				// indexOf == 0 is a prefix match: "popup" matches the key "popup_center".
				if (keys.nextElement().indexOf(style) == 0)
					return true;
			}
		}

		return false;
	}

	public void parseStyles() {
		if (!mStylesParsed) {
			// The flag is set first so that an element without wf_style is not checked again on
			// every query.
			mStylesParsed = true;
			if (mElement.mAttributes.containsKey("wf_style"))
				mStyles = parseStyle(mElement.mAttributes.get("wf_style"));
		}
	}

	public static Hashtable<String, String> parseStyle(String attribute) {
		Hashtable<String, String> wfStyles = new Hashtable<String, String>(5);
		// "button  selected:1 color:red" gives {button="", selected="1", color="red"}. Doubled
		// spaces leave empty tokens, which are skipped. A later duplicate name overwrites an
		// earlier one, and in "a:b:c" only "b" is kept.
		String[] styles = attribute.split(" ");
		for (String s : styles) {
			if (!s.isEmpty()) {
				String[] pair = s.split(":");
				String wfName = pair[0];
				String wfValue = pair.length > 1 ? pair[1] : "";
				wfStyles.put(wfName, wfValue);
			}
		}

		return wfStyles;
	}

	public static ViewGroup constructVerticalContainer(Context context,
			int width, Element element, UIElement uiElement) {
		LinearLayout mainView = new LinearLayout(context);
		mainView.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		mainView.setOrientation(LinearLayout.VERTICAL);

		boolean hasBackground = element.hasAttribute("bgcolor");
		try {
			// "transparent" in any case maps to the marker value. Any other unparseable string
			// makes Color.parseColor throw IllegalArgumentException, which leaves the container
			// without a background and mBgColor unchanged.
			if (hasBackground) {
				int color = element.getAttribute("bgcolor")
						.equalsIgnoreCase("transparent") ? android.R.color.transparent
						: Color.parseColor(element.getAttribute("bgcolor"));
				if (uiElement != null)
					uiElement.mBgColor = color;
				mainView.setBackgroundColor(color);
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}

		return mainView;
	}

	public ViewGroup constructUI(Context context, int width,
			Hashtable<String, Screen.TextViewTextColor> idTextViews,
			Hashtable<String, UIElement> idUIElements) {
		String id = mElement.getAttribute("wf_id");
		// Registers the element under its wf_id only when a subclass has set
		// mSupportReplaceContent and the element carries a wf_id.
		if (mSupportReplaceContent && idUIElements != null && id != null)
			idUIElements.put(id, this);

		return constructUI(context, width);
	}

	public ViewGroup constructUI(Context context, int width) {
		// Elements that are not containers get no view of their own and return null.
		if (mIsBlockContainer) {
			mView = constructVerticalContainer(context, width, mElement, this);
			return mView;
		}

		return null;
	}

	@Override
	public void onClick(View v) {
		Log.d("CLICK EVENT", mElement.mName);
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (hasFocus)
			highlight(true);
		else
			unHighlight(true);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Down highlights, and up or cancel restores. Returning false leaves the event unconsumed,
		// so the view's click and focus handling still run.
		if (event.getAction() == MotionEvent.ACTION_DOWN)
			highlight(true);
		else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
			unHighlight(true);
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			unHighlight(true);
		}
		Log.d("TOUCH EVENT", mElement.mName);
		return false;
	}

	/**
	 * The element that got the event (isRoot true) shows the selector. Descendants get false,
	 * which clears any non-transparent background. Every text view in the subtree switches to the
	 * highlight color.
	 */
	public void highlight(boolean isRoot) {
		if (isRoot && mView != null)
			mView
					.setBackgroundResource(android.R.drawable.list_selector_background);
		// Descendants with their own colour drop it so the root's selector shows through;
		// transparent descendants are left alone.
		if (!isRoot && mBgColor != android.R.color.transparent && mView != null)
			mView.setBackgroundColor(Color.TRANSPARENT);

		ArrayList<UIElement> children = mChildUIElements;
		int length = children.size();
		for (int i = 0; i < length; i++)
			children.get(i).highlight(false);

		ArrayList<TextView> tvs = mChildTextViews;
		length = tvs.size();
		for (int i = 0; i < length; i++)
			tvs.get(i).setTextColor(UI.HighlightTextColor);
	}

	public void unHighlight(boolean isRoot) {
		if (isRoot && mView != null)
			mView.setBackgroundColor(mBgColor);
		if (!isRoot && mBgColor != android.R.color.transparent && mView != null)
			mView.setBackgroundColor(mBgColor);

		ArrayList<UIElement> children = mChildUIElements;
		int length = children.size();
		for (int i = 0; i < length; i++)
			children.get(i).unHighlight(false);

		ArrayList<TextView> tvs = mChildTextViews;
		length = tvs.size();
		for (int i = 0; i < length; i++)
			tvs.get(i).setTextColor(mTextColor);
	}

	/**
	 * Makes this element the click, touch and focus listener for the view, and marks it focusable
	 * so that postConstructUI fixes its height.
	 */
	public void setFocusable(View view) {
		view.setFocusable(true);
		view.setClickable(true);
		view.setOnClickListener(this);
		view.setOnTouchListener(this);
		view.setOnFocusChangeListener(this);
		mFocusable = true;
	}

	public void preConstructUI(Context context, int width) {
		mWidth = width;
	}

	public int constructUIBeforeChildren(ViewGroup container,
			ArrayList<View> views, Context context, int width, int currentWidth) {
		// A block element that is not a container first flushes pending inline row views into the
		// container. It then resets the available width to the full width; otherwise currentWidth
		// is returned unchanged.
		if (mIsBlock && !mIsBlockContainer && views.size() > 0) {
			Screen.addRowViewsToContainer(container, views);
			currentWidth = width;
		}
		return currentWidth;

	}

	public void postConstructUI(Context context, int width) {
		if (mFocusable) {
			setFixedHeight();
		}

		// An empty container gets a zero-height placeholder child.
		if (mView != null && mView.getChildCount() == 0) {
			View tv = new View(context);
			mView.addView(tv, ViewGroup.LayoutParams.MATCH_PARENT, 0);
		}
	}

	public ArrayList<Node> getChildNodes() {
		return mElement.mChildNodes;
	}

	private void setFixedHeight() {
		// Measures once at mWidth and freezes the layout params to that size; mIsHeightSet
		// prevents a second measurement.
		if (!mIsHeightSet) {
			mIsHeightSet = true;
			if (mView != null)
				mView.setLayoutParams(new ViewGroup.LayoutParams(mWidth,
						getHeight(mView, mWidth)));
		}
	}

	public Object getValue() {
		return "";
	}

	public void setValue(Object value) {

	}

	public void replaceContent(Node node) {

	}

	public static int getHeight(View view, int maxWidth) {
		return getDimension(view, maxWidth)[1];
	}

	public static int getWidth(View view, int maxWidth) {
		return getDimension(view, maxWidth)[0];
	}

	public static int[] getDimension(View view, int maxWidth) {
		// The width is EXACTLY maxWidth and the height is UNSPECIFIED, so the result {width,
		// height} is the view's natural height at that width.
		int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(maxWidth,
				View.MeasureSpec.EXACTLY);
		int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0,
				View.MeasureSpec.UNSPECIFIED);
		view.measure(widthMeasureSpec, heightMeasureSpec);
		return new int[] { view.getMeasuredWidth(), view.getMeasuredHeight() };
	}

	// Maps the element's navigation styles to a navigation type code;
	// "update_screen" adds UPDATE_SCREEN to the code.
	public static int getNavigationType(UIElement uiElement) {
		// The first matching style in this order wins, so "popup_center data_update" gives
		// DATA_UPDATE. A background document always gives NAVIGATION_BACKGROUND.
		int navigationType = OnNavigateListener.NAVIGATION_PUSHED;
		if (uiElement.hasStyle("navigation_background")
				|| uiElement.mElement.mDocument.mIsBackground) {
			navigationType = OnNavigateListener.NAVIGATION_BACKGROUND;
		} else if (uiElement.hasStyle("data_update")) {
			navigationType = OnNavigateListener.DATA_UPDATE;
		} else if (uiElement.hasStyle("navigation_unchanged")) {
			navigationType = OnNavigateListener.NAVIGATION_UNCHANGED;
		} else if (uiElement.hasStyle("navigation_reset")) {
			navigationType = OnNavigateListener.NAVIGATION_RESET;
		} else if (uiElement.hasStyle("navigation_back")) {
			navigationType = OnNavigateListener.NAVIGATION_BACK;
		} else if (uiElement.hasStyle("browser_launched")) {
			navigationType = OnNavigateListener.BROWSER_LAUNCHED;
		} else if (uiElement.hasStyle("browser")) {
			navigationType = OnNavigateListener.BROWSER;
		} else if (uiElement.hasStyle("popup")
				|| uiElement.hasStyle("popup_bottom")) {
			navigationType = OnNavigateListener.POPUP_BOTTOM;
		} else if (uiElement.hasStyle("popup_center")) {
			navigationType = OnNavigateListener.POPUP_CENTER;
		} else if (uiElement.hasStyle("popup_pushed")
				|| uiElement.hasStyle("popup_pushed_bottom")) {
			navigationType = OnNavigateListener.POPUP_PUSHED_BOTTOM;
		} else if (uiElement.hasStyle("popup_pushed_center")) {
			navigationType = OnNavigateListener.POPUP_PUSHED_CENTER;
		}

		if (uiElement.hasStyle("update_screen")) {
			navigationType += OnNavigateListener.UPDATE_SCREEN;
		}

		return navigationType;
	}

	/**
	 * Checked against mName as is, so an upper-case "SPAN" is not treated as inline here, even
	 * though the factory lowercases names for its own dispatch.
	 */
	static List<String> cInlineTags = Arrays.asList("a", "abbr",
			"acronym", "b", "basefont", "bdo", "big", "cite", "code", "dfn",
			"em", "font", "tbody", "i", "img", "input", "kbd", "label", "q",
			"s", "samp", "select", "small", "span", "strike", "strong", "sub",
			"sup", "textarea", "tt", "u", "var");

	static List<String> cBlockContainerTags = Arrays.asList("td", "th",
			"tr", "body");
}
