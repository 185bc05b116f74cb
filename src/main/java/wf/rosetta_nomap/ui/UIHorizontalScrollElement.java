/*
 * Builds a horizontally scrolling block from the element's first element child. constructUI sizes
 * an inner page, twice the given width by default or from the width attribute, lays the child out
 * in it through Screen.constructUIByElement, and puts it in a HorizontalScrollView. The screen's
 * shared tables, counter and handlers are passed straight through, so views built inside register
 * with the same screen.
 */
package wf.rosetta_nomap.ui;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;

import java.util.ArrayList;
import java.util.Hashtable;

import wf.rosetta_nomap.html.Element;
import wf.rosetta_nomap.html.Node;

public class UIHorizontalScrollElement extends UIElement{
	
	private UpdateUIHandler mUpdateUIHandler;
	private HorizontalScrollView mHSV;
	public ArrayList<ViewGroup> mDotContainers;
	public OnNavigateListener mNavigator;
	public Hashtable<String, UIElement> mUIElements;
	public OnIntentListener mIntentor;
	/**
	 * Shared array, so counts made while building the page update the caller's counter.
	 */
	public int[] mUIElementCounter;
	public ArrayList<UIElement> mDisposeElements;
	public Hashtable<String, Screen.TextViewTextColor> mIDTextViews;
	public Hashtable<String, UIElement> mIDUIElements;
	public Context mContext;

	public UIHorizontalScrollElement(Element element, UIElement parentUIElement, OnNavigateListener nav, UpdateUIHandler updateUIHandler, Hashtable<String, UIElement> uiElements, OnIntentListener in, int[] counter, ArrayList<UIElement> disposeElements, Hashtable<String, Screen.TextViewTextColor> idTextViews, Hashtable<String, UIElement> idUIElements) {
		super(element, parentUIElement);
		mUpdateUIHandler = updateUIHandler;
		mNavigator = nav;
		mUIElements = uiElements;
		mIntentor = in;
		mUIElementCounter = counter;
		mDisposeElements = disposeElements;
		mIDTextViews = idTextViews;
		mIDUIElements = idUIElements;
		mSupportReplaceContent = true;
	}
	
	public void dispose(){
		mNavigator = null;
		mUIElements = null;
		mIntentor = null;
		mDisposeElements = null;
		mIDTextViews = null;
		mIDUIElements = null;
		super.dispose();
	}
	
	@Override public ArrayList<Node> getChildNodes(){
		// Returns null instead of the real children, which are built only by constructUI.
		return null;
	}

	@Override
	public ViewGroup constructUI(Context context, int width) {

		// The first element child becomes the scrolled page
		Element divTag = null;
		ArrayList<Node> divTags = mElement.mChildNodes;
		int childCount = divTags.size();
		for (int i = 0; i < childCount; i++){
			// Leading text nodes are skipped. With no element child, no view is built.
			if (divTags.get(i).mNodeType == Node.ELEMENT_NODE){
				divTag = (Element)divTags.get(i);
				break;
			}
		}
		
		if (divTag == null)
			return null;
		HorizontalScrollView hsv = new HorizontalScrollView(context);
		hsv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		mHSV = hsv;
		
		mContext = context;
		
		if (hasStyle("hide_scrollbar"))
			hsv.setHorizontalScrollBarEnabled(false);

		// Default page width; a width of "150%" with width 400 gives 600, "300" gives 300, and an
		// unparsable value keeps 800.
		int newwidth = width * 2;
		
		if (mElement.hasAttribute("width")){
			try {
				String widthStr = mElement.getAttribute("width");
				if (widthStr.indexOf('%') >= 0)
					newwidth = (int)(((double)Integer.parseInt(widthStr.replace("%", ""))/100.0) * (width));
				else
					newwidth = Integer.parseInt(widthStr);
			}
			catch (NumberFormatException ex){
				ex.printStackTrace();
			}
		}

		// The container gets the outer width while its content is laid out at newwidth.
		ViewGroup page = UIElement.constructVerticalContainer(context, width, mElement, null);
		// The one-element array carries the width left on the current row, starting at the full
		// page width.
		Screen.constructUIByElement(page,	divTag, null, null, context, newwidth, new int[] {newwidth}, Screen.TEXT_NORMAL, mFontSize,	mTextColor, mNavigator, mUpdateUIHandler, mUIElements, mIntentor, mUIElementCounter, mDisposeElements, mIDTextViews, mIDUIElements);
		hsv.addView(page);
		
		return hsv;
	}
	
	
}
