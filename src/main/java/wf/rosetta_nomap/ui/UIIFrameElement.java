/*
 * Shows another page inside the current one. constructUI returns an empty FrameLayout sized from
 * the width and height attributes and starts an asynchronous fetch of src with this object as
 * listener. onRequestSuccess parses the response, builds the body into views, wraps them in a
 * ScrollView when taller than the frame, and asks the update handler to run onUpdateUI, which
 * swaps the placeholder for the new view. With an auto_refresh style of N > 0 seconds, each
 * success or failure schedules a RefreshPage that fetches again, and a success schedules another
 * only while mView is set.
 */
package wf.rosetta_nomap.ui;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import java.io.Reader;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

import wf.rosetta_nomap.html.Document;
import wf.rosetta_nomap.html.Element;
import wf.rosetta_nomap.html.Node;
import wf.rosetta_nomap.html.Parser;
import wf.rosetta_nomap.http.OnResponseListener;
import wf.rosetta_nomap.http.RequestManager;

public class UIIFrameElement extends UIElement implements OnUpdateUIListener, OnResponseListener{
	public ViewGroup mIFrameView;
	private UpdateUIHandler mUpdateUIHandler;
	public OnNavigateListener mNavigator;
	public Hashtable<String, UIElement> mUIElements;
	public OnIntentListener mIntentor;
	public int[] mUIElementCounter;
	public ArrayList<UIElement> mDisposeElements;
	public Hashtable<String, Screen.TextViewTextColor> mIDTextViews;
	public Hashtable<String, UIElement> mIDUIElements;
	/**
	 * Refresh period in seconds; -1, or an unparsable style, turns refreshing off.
	 */
	public int mAutoRefresh = -1;
	public Context mContext;
	public int mWidth;
	/**
	 * Height limit for the frame; without a height attribute it is MATCH_PARENT (-1).
	 */
	public int mHeight;

	public UIIFrameElement(Element element, UIElement parentUIElement, OnNavigateListener nav, UpdateUIHandler updateUIHandler, Hashtable<String, UIElement> uiElements, OnIntentListener in, int[] counter, ArrayList<UIElement> disposeElements, Hashtable<String, Screen.TextViewTextColor> idTextViews, Hashtable<String, UIElement> idUIElements) {
		super(element, parentUIElement);
		mUpdateUIHandler = updateUIHandler;
		mNavigator = nav;
		mUIElements = uiElements;
		mIntentor = in;
		mUIElementCounter = counter;
		mDisposeElements = disposeElements;
		mIDTextViews = idTextViews;
		mIDUIElements = idUIElements;
		if (hasStyle("auto_refresh")){
			try{
				mAutoRefresh = Integer.parseInt(getStyle("auto_refresh"));
			}
			catch (NumberFormatException ex){
				ex.printStackTrace();
			}
		}
		mSupportReplaceContent = true;
	}
	
	
	public void dispose(){
		mNavigator = null;
		mUIElements = null;
		mIntentor = null;
		mDisposeElements = null;
		mIDTextViews = null;
		mIDUIElements = null;
		mIFrameView = null;
		super.dispose();
	}

	@Override
	public ViewGroup constructUI(Context context, int width) {
		
		mWidth = width;
		if (mElement.hasAttribute("width")){
			try{
				width = Integer.parseInt(mElement.getAttribute("width"));
			}
			catch (NumberFormatException ex){
				ex.printStackTrace();
			}
			mWidth = width;
		}
		else {
			// The frame fills its parent, while the sub-page is laid out in the width passed in
			// (mWidth). An unparsable width keeps the width passed in, and an unparsable height
			// falls back to 200.
			width = ViewGroup.LayoutParams.MATCH_PARENT;
		}
		
		
		
		// Without a height attribute every page is taller than -1, so the content always goes into
		// a scroll view.
		int height = ViewGroup.LayoutParams.MATCH_PARENT;
		if (mElement.hasAttribute("height")){
			try{
				height = Integer.parseInt(mElement.getAttribute("height"));
			}
			catch (NumberFormatException ex){
				ex.printStackTrace();
				height = 200;
			}
		}
		mHeight = height;
		
		Log.d("iframe", "Width i: " + Integer.toString(mWidth));
		Log.d("iframe", "Height i: " + Integer.toString(mHeight));
		
		FrameLayout mainView = new FrameLayout(context);
		mainView.setLayoutParams(new ViewGroup.LayoutParams(width, height));
		mainView.setPadding(0, 0, 0, 0);
		
		mView = mainView;

		mContext = context;
		
		// The content is loaded asynchronously and swapped in on success
		Log.d("IFrame", "Loading IFrame " + getSrc().toString());
		// The reply comes to onRequestFailed or onRequestSuccess on this object.
		RequestManager.getPage(getSrc(), null, mElement.mDocument.mUUID, OnNavigateListener.CACHE_NORMAL, null, this);

		return mainView;
	}
	
	@Override public void onRequestFailed(Uri uri, String reason){
		// On failure the fetch is retried after the refresh period, e.g. 30 gives 30000 ms.
		if (mAutoRefresh > 0){
			Timer tt = new Timer();
			tt.schedule(new RefreshPage(), mAutoRefresh * 1000);
			
		}
	}
	
	public void onRequestSuccess(Uri uri, Object response, Object userObj){
		// The next refresh is scheduled only while the element still has a view.
		if (mAutoRefresh > 0 && mView != null){
			Log.d("IFrame", "Refresh " + Integer.toString(mAutoRefresh));
			Timer tt = new Timer();
			tt.schedule(new RefreshPage(), mAutoRefresh * 1000);
		}
		
		// The response must be a Reader over the page HTML.
		Reader html = (Reader)response;
		Log.d("IFrame", "IFrame " + html);
		
        try {
        	// RequestManager is paused while the page is parsed and built and restarted after the
        	// try, so it restarts even when parsing fails.
        	RequestManager.stop();
        	Document doc = Parser.parse(html, uri);
        	int width = mWidth;
        	int maxHeight = mHeight;
	    	
	    	// A page without a body makes get(0) throw, which the catch below only logs.
	    	Node bodyTag = doc.getElementsByTagName("body").get(0);
	    	ViewGroup page = Screen.constructUIByElement(null, (Element)bodyTag, null, null, mContext, width, new int[] {width}, Screen.TEXT_NORMAL, mFontSize, mTextColor, mNavigator, mUpdateUIHandler, mUIElements, mIntentor, mUIElementCounter, mDisposeElements, mIDTextViews, mIDUIElements);
			int height = getHeight(page, mWidth);
			ViewGroup mainView = page;
			
			// Content taller than the frame gets wrapped in a scroll view
			if (height > maxHeight){
				mainView = new ScrollView(mContext);
				mainView.setVerticalFadingEdgeEnabled(false);
				mainView.addView(page);
			}
			else {
				// e.g. with a limit of 200, content 150 high gets a 150-high frame, while content
				// 300 high gets a 200-high scroll view.
				maxHeight = height;
			}
			

			mainView.setLayoutParams(new ViewGroup.LayoutParams(mWidth, maxHeight));
			
			Log.d("iframe", "Width: " + Integer.toString(mWidth));
			Log.d("iframe", "Height: " + Integer.toString(maxHeight));
			
			mIFrameView = mainView;
			
			if (mUpdateUIHandler != null){
	    		mUpdateUIHandler.updateUI(this);
	    	}
        } catch (Exception e){
        	e.printStackTrace();
        }
        
        RequestManager.start();
	}
	
	public Uri getSrc(){
		// Recomputed on each fetch, resolved against the document's base Uri.
		String src = wf.rosetta_nomap.html.Utility.xmlRestore(mElement.getAttribute("src"));
		return wf.rosetta_nomap.html.Utility.buildRelativeUrl(mElement.mDocument.mBaseUri, src);
	}
	
	/**
	 * Runs on the Timer's thread and reuses the outer element as listener.
	 */
	class RefreshPage extends TimerTask{

		@Override
		public void run() {
			// A disposed element (its view is gone with its screen) does not refresh.
			if (mView != null)
				RequestManager.getPage(getSrc(), null, mElement.mDocument.mUUID, OnNavigateListener.CACHE_NORMAL, null, UIIFrameElement.this);
		}
		
	}
	
	public void onUpdateUI(){
		// After the swap mView points to the new view, so the next refresh replaces it in turn.
		if (mView != null && mIFrameView != null){
			new Screen.ReplaceViewUIUpdater(mView, mIFrameView).onUpdateUI();
			mView = mIFrameView;
		}
	}
}
