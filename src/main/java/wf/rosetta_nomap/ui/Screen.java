/*
 * Turns a parsed markup Document into an Android view tree with a header, a body and a footer,
 * plus options-menu toolbar items. constructUI reads the page title and builds the three sections,
 * and each section builder caches its view, so a repeated call returns the same one. The recursive
 * constructUIByElement asks the shared UIElementFactory for one UIElement per element and passes
 * text style, size and color down the tree. It lays inline content into rows through
 * addViewToContainer and addRowViewsToContainer, tracking the width left on a row in a one-element
 * array. The body can instead be built on a BuildBodyThread, which posts the finished view through
 * the UpdateUIHandler to replace a progress placeholder. getStateBundle and restoreState save and
 * reapply element values, and dispose releases the document, the views and every registered
 * element.
 */
package wf.rosetta_nomap.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

import wf.rosetta_nomap.app.RosettaController;
import wf.rosetta_nomap.backwardcompatible.Bitmap16;
import wf.rosetta_nomap.constants.UI;
import wf.rosetta_nomap.hardware.BackgroundAudio;
import wf.rosetta_nomap.html.Document;
import wf.rosetta_nomap.html.Element;
import wf.rosetta_nomap.html.Node;
import wf.rosetta_nomap.html.Utility;

/**
 * Renders a parsed document into Android views
 * 
 */
public class Screen {
    
	/**
	 * The id of first menu item on toolbar 
	 */
	public static final int BASE_MENU_ID = 1655;
	
	/**
	 * Reference screen width. Wherever cWidth differs from 320, toolbar icons are rescaled by
	 * cRatio and label text sizes are set in raw pixels instead of the default unit.
	 */
	public static int cWidth = 320;
	public static int cHeight = 480;
	/**
	 * Scale for toolbar icon bitmaps off the 320 baseline; for example, a 32x32 icon with cRatio
	 * 1.5 becomes 48x48.
	 */
	public static double cRatio = 1D;
	/**
	 * Multiplier for a text_size style value, so text_size 9 gives 9 × 2.2222… = 20.0.
	 */
	public static double cDpiRatio = 2.2222222222222223D;
	/**
	 * Read while building: a wf_style containing landscape is skipped in portrait, and one
	 * containing portrait is skipped in landscape.
	 */
	public static boolean cOrientationLandscape = false;
	public static Object cCurrentMap = null;
	public static ArrayList<UIImageElement> cProgressBar = new ArrayList<UIImageElement>();
	public static ArrayList<UILinkElement> cProgressText = new ArrayList<UILinkElement>();
	/**
	 * The system reserved padding space
	 */
	public static int cPaddingLeft = 10;
	public static int cPaddingRight = 10;
	public static int cPaddingTop = 10;
	public static int cPaddingBottom = 10;
	
	/**
	 * Bit flags combined with | into the text style value passed down the tree. SMALL and BIG are
	 * kept exclusive of each other, and SIZE_CUSTOM marks that parentTextSize carries an explicit
	 * size.
	 */
	public static int TEXT_NORMAL		= 0;
	public static int TEXT_SMALL 		= 1;
	public static int TEXT_BOLD 		= 2;
	public static int TEXT_ITALIC 		= 4;
	public static int TEXT_BIG			= 8;
	public static int TEXT_SIZE_CUSTOM	= 16;
	
	public static int INTENT_FILEINPUT = 1000;
	public static int INTENT_CAMERAINPUT = 1100;
	
	public static int INTENT_CONTACTINPUT = 1200;
	
	public static RosettaController cController = null;
	public static UIElementFactory cUIElementFactory = UIElementFactory.getInstance();
	
	public UpdateUIHandler mUpdateUIHandler;
	public ViewGroup mHeaderView;
	public ViewGroup mBodyView;
	public ViewGroup mFooterView;
	/**
	 * the view that has focus
	 */
	public View mCurrentFocusView = null;
	public OnNavigateListener mNavigator;
	public OnIntentListener mIntentor;
	/**
	 * Filled during construction through the factory. Its keys become the Bundle keys in
	 * getStateBundle and are matched again in restoreState.
	 */
	public Hashtable<String, UIElement> mUIElements;
	/**
	 * Every element in this list gets dispose() called when the screen is disposed, in reverse of
	 * the order it was added.
	 */
	public ArrayList<UIElement> mDisposeElements;
	public Document mDoc;
	public int mWidth;
	public int mHeight;
	public boolean mIsOutdated = false;
	public boolean mIsDataUpdate = false;
	/**
	 * the amount of pixels to be scrolled to
	 */
	public int mScrollTo = 0;
	public String mTitle;
	public String mRefreshUrl = null;
	/**
	 * element counter, passed by reference so that the change is shared
	 */
	public int[] mUIElementCounter = new int[]{0};
	public long mRefreshPeriod = -1;
	public String mRefreshWfStyle = null;
	/**
	 * Set from the body bgcolor attribute. The keyword transparent maps to this same default, and
	 * an unparsable color logs and leaves the previous value.
	 */
	public int mBgColor = android.R.color.transparent;
	public int mCacheType;
	/**
	 * true while the body is built in background
	 */
	public boolean mRendering = false;
	/**
	 * the key is element id
	 */
	public Hashtable<String, TextViewTextColor> mIDTextViews;
    /**
     * Like mIDTextViews, allocated only when the document reports elements with ids; otherwise
     * both stay null and null is passed through the whole build.
     */
    public Hashtable<String, UIElement> mIDUIElements;
	
	/**
	 * Only stores the document and sizes; no view exists until constructUI. Collection capacities
	 * come from the document's element and id counts.
	 */
	public Screen(Document doc, int width, int height){
		mDoc = doc;
		mWidth = width;
		mHeight = height;
		mUIElements = new Hashtable<String, UIElement>();
		mDisposeElements = new ArrayList<UIElement>(doc.mCounter);
		if(doc.mIDCounter>0){
			mIDTextViews = new Hashtable<String, TextViewTextColor>(doc.mIDCounter);
	        mIDUIElements = new Hashtable<String, UIElement>(doc.mIDCounter);
		}
	}
    
	/**
	 * Releases the document, empties and drops the three view sections and unhooks listeners, then
	 * disposes the registered elements. Afterwards most fields are null, so the screen cannot be
	 * built again.
	 */
	public void dispose(){
		if(mDoc != null)
			mDoc.release();
		mDoc= null;
		mTitle = null;
		if(mBodyView != null)
			mBodyView.removeAllViews();
		mBodyView = null;
		if(mHeaderView != null)
			mHeaderView.removeAllViews();
		mHeaderView = null;
		if(mFooterView != null)
			mFooterView.removeAllViews();
		mFooterView = null;
		
		mNavigator = null;
		mUIElements.clear();
		mUpdateUIHandler = null;
		
		mIntentor = null;
		mCurrentFocusView = null;
		
		ArrayList<UIElement> disposeElements = mDisposeElements;
		Log.d("DISPOSE","dispose elements");
		Log.d("DISPOSE", Integer.toString(disposeElements.size()));
		for(int i = disposeElements.size() - 1; i >= 0; i--){
			disposeElements.get(i).dispose();
		}
		mDisposeElements.clear();
		mDisposeElements = null;
		if(mIDTextViews != null){
			mIDTextViews.clear();
			mIDTextViews = null;
		}
		if(mIDUIElements != null){
			mIDUIElements.clear();
			mIDUIElements = null;
		}
	}
    /**
     * Adds one menu item per toolbar button of the document, disabling every item while isLoading
     * is true.
     */
    public void buildToolbar(Menu menu, boolean isLoading){
    	Document doc = mDoc;
		ArrayList<UIElement> toolbarNodes = doc.mToolbarButtons;
		int length = toolbarNodes.size();
		for(int i = 0; i < length; i++){
			UIElement toolbarBtn = toolbarNodes.get(i);
			// While roaming, buttons styled hidden_on_roaming are left out, but i still advances,
			// so each remaining item keeps an id that matches its list position.
			if(cController != null && cController.isNetworkRoaming() && toolbarBtn.hasStyle("hidden_on_roaming")){
				//hidden while roaming
			}else{
				addToolbar(menu, i, toolbarBtn, isLoading);	
			}
		}
    }
    /**
     * 
     * @param id MenuItem.getItemId()
     */
    public void onClickToolbar(int id){
		ArrayList<UIElement> toolbarNodes = mDoc.mToolbarButtons;
    	// Menu ids are BASE_MENU_ID plus the list index, so id 1657 maps back to toolbar button 2.
    	// onClick receives no view.
    	toolbarNodes.get(id - BASE_MENU_ID).onClick(null);
    }
    /**
     * 
     * @param menu
     * @param i
     * @param toolbarBtn
     * @param isLoading disables the item while loading
     */
    public static void addToolbar(Menu menu, int i, UIElement toolbarBtn, boolean isLoading){
    	String title;
    	BitmapDrawable icon = null;
    	int iconRes = -1;
		boolean disabled = false;
		
		// An arrow style wins over the element type and uses a fixed message and a built-in icon.
		// Otherwise a submit uses its trimmed value, a link its text and optional icon, and any
		// other element its text content.
		if(toolbarBtn.hasStyle("toolbar_up_arrow")){
			title = UI.Message.MenuUpArrow;
			iconRes = UI.GoUpResId;
		}else if(toolbarBtn.hasStyle("toolbar_down_arrow")){
			title = UI.Message.MenuDownArrow;
			iconRes = UI.GoDownResId;
		}else if(toolbarBtn.hasStyle("toolbar_left_arrow")){
			title = UI.Message.MenuLeftArrow;
			iconRes = UI.GoLeftResId;
		}else if(toolbarBtn.hasStyle("toolbar_right_arrow")){
			title = UI.Message.MenuRightArrow;
			iconRes = UI.GoRightResId;
		}else if(toolbarBtn instanceof UISubmitInputElement){
			UISubmitInputElement submit = (UISubmitInputElement)toolbarBtn;
			title = submit.getValue().trim();
		}else if(toolbarBtn instanceof UILinkElement){
			UILinkElement link = (UILinkElement)toolbarBtn;
			Bitmap bm = link.getIcon();
			// The icon is rescaled only off the 320 baseline. DENSITY_NONE stops the drawable from
			// scaling the bitmap again for screen density.
			if(bm != null && cWidth != 320){
				bm = Bitmap.createScaledBitmap(bm, (int)(bm.getWidth() * cRatio), (int)(bm.getHeight() * cRatio), true);
				Bitmap16.setDensity(bm, Bitmap.DENSITY_NONE);
			}
			if(bm != null){
				icon = new BitmapDrawable(bm);
			}
			title = link.getLinkText();
		}else{
			title =  Utility.getText(toolbarBtn.mElement);
		}
		
		if(toolbarBtn.mElement.hasAttribute("disabled")){
			disabled = true;
		}
		
		// While a page loads, the item is disabled whatever the element says.
		if(isLoading){
			disabled = true;
		}
		
		// The id is i + BASE_MENU_ID and the order is i, so items appear in list order.
		MenuItem mi = menu.add(Menu.NONE, i + BASE_MENU_ID, i, title);
		if(icon != null){
			mi.setIcon(icon);
		}else if(iconRes != -1){
			mi.setIcon(iconRes);
		}
		
		if(disabled){
			mi.setEnabled(false);
		}
		
		// Submit and link elements keep a reference to the menu item created for them.
		if(toolbarBtn instanceof UISubmitInputElement){
			UISubmitInputElement submit = (UISubmitInputElement)toolbarBtn;
			submit.mMenuItem = mi;
		}else if(toolbarBtn instanceof UILinkElement){
			UILinkElement link = (UILinkElement)toolbarBtn;
			link.mMenuItem = mi;
		}
    }
    /**
     * 
     * @param act
     * @param nav
     * @param updateUIHandler
     * @param in
     * @param b saved state to restore, may be null
     * @param async
     */
    public void constructUI(
    		Activity act,
    		OnNavigateListener nav, 
    		UpdateUIHandler updateUIHandler,
    		OnIntentListener in, Bundle b,
    		boolean async
    		){
    	// Listeners are stored before any section is built because the builders pass these fields
    	// down to every UIElement.
    	Document doc = mDoc;
		mNavigator = nav;
		mUpdateUIHandler = updateUIHandler;
		mIntentor = in;
		//get the title from head
		ArrayList<Node> headNodes = doc.getElementsByTagName("head");
		if(headNodes.size() > 0){
			ArrayList<Node> titles = ((Element)headNodes.get(0)).getElementsByTagName("title");
			if(titles.size() > 0){
				mTitle = Utility.getText(titles.get(0)).trim();
			}
		}

		constructHeaderUI(act);
		
		// An async body is built on another thread with the same element list and counter, so
		// the footer is built before that thread starts.
		if(async){
			constructFooterUI(act);
		}
		constructBodyUI(act, async, b);
		
		// In the async case the footer already exists, so this call returns the cached view.
		constructFooterUI(act);
		
		// Weight 1, against the weight 0 given to header and footer, lets the body take the height
		// they leave.
		mBodyView.setLayoutParams(new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 
				ViewGroup.LayoutParams.MATCH_PARENT,
				1F));
		
		// With async the body does not exist yet, unless the page has a map. BuildBodyThread
		// restores the state after building.
		if((!async || doc.mHasMap) && b != null){
			restoreState(b);
		}
    }
	  /**
	  * build the header ui
	  * @param act
	  */
 	 public View constructHeaderUI(Activity act){
 		ViewGroup headerView;
 		// Returns the cached header when it was already built, and null when the document has no
 		// header element.
 		if(this.mHeaderView != null){
 		    headerView = this.mHeaderView;
 		}else{
 		    Document doc = mDoc;
 		    Element headerElement = (Element)doc.mHeaderElement;
 		    if(headerElement == null){
 		    	headerView = null;
 		    }else{
 				ViewGroup headerContentView = constructUIByElement(
 				        null,
 				        headerElement, 
 						null, 
 						null,
 						act, 
 						mWidth, 
 						new int[]{mWidth},
 						TEXT_NORMAL,
 						UI.TextSizeNormal,
 						UI.TextColor, 
 						mNavigator, 
 						mUpdateUIHandler, 
 						mUIElements, 
 						mIntentor,
 						mUIElementCounter,
 						mDisposeElements,
 						mIDTextViews,
 						mIDUIElements
 						);
 				// The content is measured at full width. Above mHeight × UI.HeaderRatio it is
 				// wrapped in a ScrollView capped to that height; otherwise it keeps its measured
 				// height.
 				int height = UIElement.getHeight(headerContentView, mWidth);
 				if(height > mHeight * UI.HeaderRatio){
 					this.mHeaderView = new ScrollView(act);
 					this.mHeaderView.setVerticalFadingEdgeEnabled(false);
 					this.mHeaderView.setLayoutParams(new LinearLayout.LayoutParams(
 							ViewGroup.LayoutParams.MATCH_PARENT,
 							(int)(mHeight * UI.HeaderRatio), 
 							0));
 					this.mHeaderView.addView(headerContentView);
 				}else{
 					this.mHeaderView = headerContentView;
 					this.mHeaderView.setLayoutParams(new LinearLayout.LayoutParams(
 							ViewGroup.LayoutParams.MATCH_PARENT,
 							height, 
 							0));
 				}
 				headerView = this.mHeaderView;
 			}
 		}
 		return headerView;
 	}
	 /**
	  * build the body ui
	  * @param act
	  */
 	 public View constructBodyUI(Activity act, boolean async, Bundle b){
 		ViewGroup bodyView;
 		// A body that was already built is returned as is; the build runs at most once per screen.
 		if(this.mBodyView != null){
 		    bodyView = this.mBodyView;
 		}else{
 		    Document doc = mDoc;
 		    ArrayList<Node> bodys = doc.getElementsByTagName("body");
 		    if(bodys.size() > 0){
 		    	Element bodyElement = (Element)bodys.get(0);
 		    	
 		    	// A bad color string throws IllegalArgumentException, which is logged and leaves
 		    	// mBgColor unchanged.
 		    	if(bodyElement.hasAttribute("bgcolor")){
 		    		 try{
 		    			String bgcolor = bodyElement.getAttribute("bgcolor");
 		    			int color;
 		    			if(bgcolor.equalsIgnoreCase("transparent")){
 		    				color = android.R.color.transparent;
 		    			}else{
 		    				color = Color.parseColor(bodyElement.getAttribute("bgcolor"));
 		    			}
 		    			mBgColor = color;
 		    		 }catch (IllegalArgumentException e) {
							e.printStackTrace();
 		    		 }
 		    	}
     		
 				ViewGroup v;
 				// A page with a map is always built on this thread, even when async is requested.
 				// Otherwise the async path shows a centered 80x80 progress bar in a placeholder
 				// that BuildBodyThread later replaces.
 				if(async && !doc.mHasMap){
 					//vertical layout
 					v = UIElement.constructVerticalContainer(act, mWidth, bodyElement, null);
 					//add progress bar
 					((LinearLayout)v).setGravity(Gravity.CENTER_HORIZONTAL);
 					ProgressBar progressBar = new ProgressBar(act);
 					v.setPadding(20, 20, 20, 20);
 					v.addView(progressBar, 80, 80);
 					
 					// Stays true until the thread ends, whether the build succeeds or throws.
 					mRendering = true;
 					Thread thread = new BuildBodyThread(act, v, this, bodyElement, b);
     				thread.start();
 				}else{
					v = constructUIByElement(
							null,
							bodyElement, 
							null,
							null, 
							act, 
							mWidth, 
							new int[]{mWidth},//mutable pointer
							TEXT_NORMAL,
							UI.TextSizeNormal,
							UI.TextColor, 
							mNavigator, 
							mUpdateUIHandler, 
							mUIElements, 
							mIntentor,
							mUIElementCounter,
							mDisposeElements,
							mIDTextViews,
							mIDUIElements
							);
 				}
		 		
				// A body without a map is wrapped in a ScrollView; a map page uses the built
				// container directly.
				if(!doc.mHasMap){
					this.mBodyView = new ScrollView(act);
					this.mBodyView.setVerticalFadingEdgeEnabled(false);
					this.mBodyView.addView(v);
					if(bodyElement.hasAttribute("wf_style") && 
							bodyElement.getAttribute("wf_style").contains("scroll_bottom")){
						// A target far beyond any content height, so scrolling to it ends at the
						// bottom.
						this.mScrollTo = 1000000000;
					}
				}else{
					this.mBodyView = v;
				}
		 		bodyView = this.mBodyView;
 		    }else{
 		    	// Without a body tag, a FrameLayout holding a fixed message stands in for the
 		    	// body.
 		    	this.mBodyView = new FrameLayout(act);
 		    	TextView tv = new TextView(act);
 		    	tv.setText("No body tag");
 		    	this.mBodyView.addView(tv, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
 		    	bodyView = this.mBodyView;
 		    }
 		}
 		return bodyView;
 	}
 	
	 /**
	  * build the footer ui
	  * @param act
	  */
 	 public View constructFooterUI(Activity act){
 		ViewGroup footerView;
 		// A cached footer is returned; null is returned when the document has no footer element.
 		if(this.mFooterView != null){
 		    footerView = this.mFooterView;
 		}else{
 		    Document doc = mDoc;
 		    Element footerElement = (Element)doc.mFooterElement;
 		    if(footerElement == null){
 		    	footerView = null;
 		    }else{
 				ViewGroup footerContentView = constructUIByElement(
 				        null,
 						footerElement, 
						null, 
						null,
						act, 
						mWidth, 
						new int[]{mWidth},
						TEXT_NORMAL,
						UI.TextSizeNormal,
						UI.TextColor, 
						mNavigator, 
						mUpdateUIHandler, 
						mUIElements, 
						mIntentor,
						mUIElementCounter,
						mDisposeElements,
						mIDTextViews,
						mIDUIElements
						);
 				
 				int height = UIElement.getHeight(footerContentView, mWidth);
 				// The same cap as the header, but at mHeight / 3.5: with mHeight 480, a taller
 				// footer scrolls inside 137 px.
 				if(height > mHeight / 3.5F){
 					this.mFooterView = new ScrollView(act);
 					this.mFooterView.setVerticalFadingEdgeEnabled(false);
 					this.mFooterView.setLayoutParams(new LinearLayout.LayoutParams(
 							ViewGroup.LayoutParams.MATCH_PARENT,
 							(int)(mHeight / 3.5F), 
 							0));
 					this.mFooterView.addView(footerContentView);
 				}else{
 					this.mFooterView = footerContentView;
 					this.mFooterView.setLayoutParams(new LinearLayout.LayoutParams(
 							ViewGroup.LayoutParams.MATCH_PARENT,
 							height, 
 							0));
 				}
 				footerView = this.mFooterView;
 			}
 		}
 		return footerView;
 	}
 	
 	/**
 	 * Only values whose class is exactly String or byte[] are saved; null values and other types
 	 * are skipped.
 	 */
 	public Bundle getStateBundle(){
 		Bundle b = new Bundle();
 		
 		Enumeration<String> e=mUIElements.keys();
 		while (e.hasMoreElements()) {
			String key = e.nextElement();
			UIElement el = mUIElements.get(key);
			Object value = el.getValue();
			if(value != null){
				if(value.getClass().equals(String.class)){
					b.putString(key, (String)value);
				}else if(value.getClass().equals(byte[].class)){
					b.putByteArray(key, (byte[])value);
				}
			}
		}
 		
 		
 		return b;
 	}
 	
 	/**
 	 * Keys without a matching element are ignored, and the raw Bundle value goes to setValue
 	 * unchanged.
 	 */
 	public void restoreState(Bundle b){
 		Iterator<String> i = b.keySet().iterator();
 		while(i.hasNext()){
 			String key = i.next();
 			if(mUIElements.containsKey(key)){
 				mUIElements.get(key).setValue(b.get(key));
 			}
 		}
 	}
	/**
	 * design notice: because logically we represent all structures as tree, so use recursion
	 * 
	 * @return the view created for the element, or null if its content went into parentView
	 */
	public static ViewGroup constructUIByElement(
			ViewGroup parentView, 
			Element el, 
			UIElement parentUIElement, 
			ArrayList<View> parentRowViews, 
			Context context, 
			int width,
			int parentWidthLeft[], 
			int parentTextStyle,
			float parentTextSize,
			int parentTextColor,
			OnNavigateListener nav,
			UpdateUIHandler updateUIHandler,
			Hashtable<String, UIElement> uiElements, 
			OnIntentListener in, 
			int[] counter,
			ArrayList<UIElement> disposeElements,
			Hashtable<String, TextViewTextColor> idTextViews,
			Hashtable<String, UIElement> idUIElements
			){
		// parentWidthLeft is a one-element in/out cell with the width left on the current row, and
		// rowViews collects views for that row until it is flushed. A null parentRowViews gets a
		// fresh list only when the element has no container of its own.
		ArrayList<View> rowViews = parentRowViews;
		
		ViewGroup currentContainer = null;
		
		String tagName = el.mName;
		// Skipped branches leave currentContainer null, so scripts and a header or footer met
		// inside another element add nothing.
		if(tagName.equalsIgnoreCase("script")){
			//scripts are not rendered
		}else if(parentView != null && 
				(el.equals(el.mDocument.mHeaderElement) || 
				el.equals(el.mDocument.mFooterElement))){
   			//header and footer are built separately
		}else{
			//currently only check wf style during runtime
			if(el.hasAttribute("wf_style")){
				// Matching is by substring, so any wf_style containing one of these words hides
				// the element and its whole subtree for this build.
				String wfStyle = el.getAttribute("wf_style");
				if( !cOrientationLandscape && wfStyle.indexOf("landscape") >= 0){//don't render
					return null;
				}
				if( cOrientationLandscape && wfStyle.indexOf("portrait") >= 0){//don't render
					return null;
				}
				
				if(cController != null && cController.isNetworkRoaming() && wfStyle.indexOf("hidden_on_roaming")>=0){
					return null;
				}
	
				if(tagName.equalsIgnoreCase("div") && wfStyle.indexOf("popup") >= 0){
					return null;
				}
	
				if(wfStyle.indexOf("hidden_on_not_audio_playing") >= 0 && 
						!BackgroundAudio.getInstance(nav).isPlaying()){
					return null;
				}
				
				if(wfStyle.indexOf("hidden_on_audio_playing") >= 0 && 
						BackgroundAudio.getInstance(nav).isPlaying()){
					return null;
				}
			}
			
			// An element with wf_expand_source renders nothing here and is only logged.
			if(el.hasAttribute("wf_expand_source")){
				Log.d("DB", "Has expanded source: " + el.toString());
			}else{
	    	   ArrayList<Node> childNodes;
				//special ui construction: br
				if(tagName.equalsIgnoreCase("br")){
					//add an empty view so that it's height won't be 0
					if(rowViews.size() > 0){
						addRowViewsToContainer(parentView, rowViews);
					}else{
						View emptyRow = new View(context);
						emptyRow.setLayoutParams(new LinearLayout.LayoutParams(
								ViewGroup.LayoutParams.MATCH_PARENT, 14));
						rowViews.add(emptyRow);
						addRowViewsToContainer(parentView, rowViews);
					}
					// Content after the break starts on a fresh row with the full width.
					parentWidthLeft[0] = width;
				}else{
					String id = el.getAttribute("wf_id");
		            UIElement uiElement = cUIElementFactory.createUIElement(
		            		el, 
		            		parentUIElement, 
		            		nav, 
		            		updateUIHandler, 
		            		uiElements, 
		            		in, 
		            		counter,
		            		disposeElements,
		            		idTextViews,
		            		idUIElements
		            		);
		            
					//process text
					if(tagName.equalsIgnoreCase("small") ||
							uiElement.hasStyle("text_small")){
						if(isBig(parentTextStyle)){
							parentTextStyle -= TEXT_BIG;
						}
						parentTextStyle |= TEXT_SMALL;
					}else if(tagName.equalsIgnoreCase("b") ||
							uiElement.hasStyle("text_bold")){
						parentTextStyle |= TEXT_BOLD;
					}else if(tagName.equalsIgnoreCase("i") ||
							uiElement.hasStyle("text_italic")){
						parentTextStyle |= TEXT_ITALIC;
					}else if(tagName.equalsIgnoreCase("big") ||
							uiElement.hasStyle("text_big")){
						if(isSmall(parentTextStyle)){
							parentTextStyle -= TEXT_SMALL;
						}
						parentTextStyle |= TEXT_BIG;
					}
					//the inherited color is kept for the id text views
					int inheritedTextColor = parentTextColor;
					// normal resets to UI.TextColor, while an unparsable color logs and keeps the
					// inherited one. The result is also what children inherit.
					if(uiElement.hasStyle("text_color")){
						String tColor = uiElement.getStyle("text_color");
						if(tColor.equalsIgnoreCase("normal")){
							parentTextColor = UI.TextColor;
						}else{
							try{
							parentTextColor = Color.parseColor(tColor);
							}catch (IllegalArgumentException e) {
								e.printStackTrace();
							}
						}
					}
					uiElement.mTextColor = parentTextColor;
					//text size can be modified by text style first, and be set by style at last
					float fontSize = UI.TextSizeNormal;
					Typeface typeFace = Typeface.DEFAULT;
					// An inherited custom size beats small and big, so a subtree under a text_size
					// style keeps that size.
					if(isCustom(parentTextStyle)){
						fontSize = parentTextSize;
					}else if(isSmall (parentTextStyle)){
						fontSize = UI.TextSizeSmall;
					}else if(isBig (parentTextStyle)){
						fontSize = UI.TextSizeBig;
					}
					if(uiElement.hasStyle("text_size")){
						try{
							// The parsed value is multiplied by cDpiRatio, and TEXT_SIZE_CUSTOM
							// then passes this size to children through parentTextSize. A bad
							// number logs and keeps the size chosen above.
							fontSize = (float)(Float.parseFloat(uiElement.getStyle("text_size")) * cDpiRatio);
							parentTextStyle |= TEXT_SIZE_CUSTOM;
						}catch (NumberFormatException e) {
							e.printStackTrace();
						}
					}
					uiElement.mFontSize = fontSize;
					boolean bold = isBold(parentTextStyle);
					boolean italic = isItalic(parentTextStyle);
					if(bold && italic){
						typeFace = Typeface.defaultFromStyle(Typeface.BOLD|Typeface.ITALIC);
					}else if(bold){
						typeFace = Typeface.defaultFromStyle(Typeface.BOLD);
					}else if(italic){
						typeFace = Typeface.defaultFromStyle(Typeface.ITALIC);
					}
		            // A null container from constructUI means the element lays its content inline
		            // into parentView.
		            uiElement.preConstructUI(context, width);
		            currentContainer = uiElement.constructUI(context, width, idTextViews, idUIElements);//may still be null
		            //break line construction
		            int widthLeft = parentWidthLeft[0];
					// Inline case: content joins the parent's current row, so the width left on
					// the parent's row carries on.
					if (currentContainer == null){
						if(rowViews == null){
							rowViews = new ArrayList<View>();
						}
						currentContainer = parentView;
					}else{
						// A container starts its own rows and width: an explicit layout width
						// replaces the inherited one, and the padding style removes left plus
						// right padding, so 320 becomes 300 with the defaults.
						rowViews = new ArrayList<View>();
						
						if(currentContainer.getLayoutParams().width != ViewGroup.LayoutParams.MATCH_PARENT){
							width = currentContainer.getLayoutParams().width;
						}
						
						if(uiElement.hasStyle("padding")){
							currentContainer.setPadding(cPaddingLeft, cPaddingTop, cPaddingRight, cPaddingBottom);
							width -= cPaddingLeft + cPaddingRight;
						}
						
						widthLeft = width;
						//apply align
						if(currentContainer.getClass().equals(LinearLayout.class)){
							if(el.hasAttribute("align")){
								String align = el.getAttribute("align");
								LinearLayout mainView = ((LinearLayout)currentContainer);
								if(align.equalsIgnoreCase("left")){
									mainView.setHorizontalGravity(Gravity.LEFT);
								}else if(align.equalsIgnoreCase("right")){
									mainView.setHorizontalGravity(Gravity.RIGHT);
								}else if(align.equalsIgnoreCase("center")){
									mainView.setHorizontalGravity(Gravity.CENTER_HORIZONTAL);
								}else{
									mainView.setHorizontalGravity(Gravity.LEFT);//default is left
								}
							}
						}
					}
					// The element may add views of its own before its children; the updated width
					// left is returned.
					widthLeft = uiElement.constructUIBeforeChildren(currentContainer, rowViews, context, width, widthLeft);
					
					// Exact class match. An opaque table gets a 1px divider after every element
					// child, in the document separator color, or the system divider when that
					// color is -1.
					boolean isTable = uiElement.getClass().equals(UITableElement.class);
					boolean isTableTransparent = false;
					if(isTable){
						UITableElement uiTableElement = ((UITableElement)uiElement);
						isTableTransparent = uiTableElement.mIsTransparent;
					}
					int separatorColor = el.mDocument.mSeparatorColor;
					
					//visit children
				    childNodes = uiElement.getChildNodes();
				    
					boolean isPreserveLinebreak = uiElement.hasStyle("preserve_line_break");
				    
					if(childNodes != null){
						int length = childNodes.size();
						Node node;
						ViewGroup childView;
						Paint p = null;
						float[] w = new float[1];w[0] = 0F;
						
						for(int i = 0; i < length; i++){
							node = childNodes.get(i);
							switch (node.mNodeType) {
							case Node.ELEMENT_NODE:
								// Each child gets its own width cell. Only a child with no
								// container of its own writes back, and the value is read after the call.
								int[] curWidthLeft = new int[1];
								curWidthLeft[0] = widthLeft;
								childView = constructUIByElement(
		    							currentContainer, 
										(Element)node, 
										uiElement,
										rowViews, 
										context, 
										width,
										curWidthLeft,
										parentTextStyle, 
										fontSize, 
										parentTextColor,
										nav,
										updateUIHandler,
										uiElements,
										in,
										counter,
										disposeElements,
										idTextViews,
										idUIElements
										);//will keep the textStyle, size and color for it's children's default style
								// null means the child's content went into our rows, so its
								// updated width is taken back. Otherwise the returned view is
								// placed by its layout width, and MATCH_PARENT gives it a row of
								// its own.
								if(childView == null){
									widthLeft = curWidthLeft[0];
								}else{
									int childWidth = childView.getLayoutParams().width;
									if(childWidth == ViewGroup.LayoutParams.MATCH_PARENT){
										widthLeft = addViewToContainer(currentContainer, rowViews, childView, ViewGroup.LayoutParams.MATCH_PARENT, width, widthLeft);
									}else{
										widthLeft = addViewToContainer(currentContainer, rowViews, childView, childWidth, width, widthLeft);
									}
								}
								if(isTable && !isTableTransparent){
									//add border/separator
									FrameLayout divider = new FrameLayout(context);
									if(separatorColor == -1){
										divider.setBackgroundResource(android.R.drawable.divider_horizontal_dark);
									}else{
										divider.setBackgroundColor(separatorColor); 
									}
									divider.setLayoutParams(new LinearLayout.LayoutParams(width, 1));
									widthLeft = addViewToContainer(currentContainer, rowViews, divider, width, width, widthLeft);
								}
								break;
							case Node.TEXT_NODE:
								String txt = Utility.getText(node, isPreserveLinebreak, true);
								
								// Empty text makes no label. The Paint is created once per element
								// with its size and typeface, so breakText measures the text as
								// the labels will render it.
								if(txt.length() > 0){
									Log.d("TEXT", txt);
									if(p == null){
										p = new Paint();
										p.setTextSize(fontSize);
										p.setTypeface(typeFace);
									}
										int txtLength = txt.length();
										int le;//the length of text in a single label
										int b = 0;
										int actualLength = 0;
										boolean breakWorded = false;
										// Each pass emits one label of le characters starting at
										// b, sized to fill widthLeft; remaining text moves to a
										// new row at full width.
										while(b < txtLength){
											// A label with an id, or with preserved line breaks,
											// takes the whole text at once without measuring.
											if(id != null || isPreserveLinebreak){
												le = txtLength;
											}else{
												// breakText counts the characters that fit in
												// widthLeft and writes their width to w[0], which
												// later becomes the label's width in the row.
												le = p.breakText(txt, b, txtLength, true, widthLeft, w);
											}
											
											// Word handling runs only when the cut falls inside a
											// word, where the next char is a letter or digit, and
											// the container is at least 30px wide.
											if( b + le < txtLength &&
												 Character.isLetterOrDigit(txt.charAt(b + le)) &&
												 width >= 30 //don't break words if the width is too small
												){
												//look back for the start of the word being cut
												int j;
												// Walks back to the last char that is not a letter
												// or digit, or is an OTHER_LETTER such as a CJK
												// ideograph; a line may end after such a char.
												for(j = b + le - 1; j >= b; j--){
													char currentChar = txt.charAt(j);
													if(!Character.isLetterOrDigit(currentChar) || 
															Character.getType(currentChar) == Character.OTHER_LETTER){
														break;
													}
												}
												// b == j + 1 means the measured piece has no break
												// point and is part of one word. The first time, the
												// row is flushed and the same text is retried at
												// full width; continue skips advancing b.
												if(b == j + 1 && !breakWorded){
													//move the whole word to a new line once
													addRowViewsToContainer(currentContainer, rowViews);
													widthLeft = width;
													breakWorded = true;
													continue;
												}
												// Still one word on a fresh full row: le is extended
												// to the end of the word so the word is not split.
												if(b == j + 1){
													//the word doesn't fit in a whole line, keep it in one piece
													int wordEnd;
													for(wordEnd = b + le; wordEnd < txtLength; wordEnd++){
														char currentChar = txt.charAt(wordEnd);
														if(!Character.isLetterOrDigit(currentChar) || 
																Character.getType(currentChar) == Character.OTHER_LETTER
																){
															break;
														}
													}
													le = wordEnd - b;
												}else{
													// Otherwise the label ends just after the break
													// point, measured against the full width.
													le = p.breakText(txt, b, j + 1, true, width, w);
												}
											}
											
											TextView tv = new TextView(context);
											tv.setTypeface(typeFace);
											tv.setTextColor(parentTextColor);
											// Off the 320 baseline the size is applied in raw
											// pixels; at 320, setTextSize uses its default
											// scaled-pixel unit.
											if(cWidth != 320){
												tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
											}else{
												tv.setTextSize(fontSize);
											}
											
											if(id != null){
							    				tv.setEllipsize(TextUtils.TruncateAt.MARQUEE);
							    				tv.setSingleLine();
							    				tv.setSelected(true);//needed after the 2 lines above
											}
											
											// actualLength always equals b here, so this catches
											// le == 0, as when not even one character fits.
											// Forcing one character keeps the loop advancing.
											if(actualLength == b + le){
												le = 1;
											}
											tv.setText(txt.subSequence(actualLength, b + le));
											// A label with preserved line breaks spans the full
											// width; other labels wrap their content.
											if(isPreserveLinebreak){
												tv.setLayoutParams(new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));
											}else{
												tv.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
											}
											widthLeft = addViewToContainer(currentContainer, rowViews, tv, (int)w[0], width, widthLeft);
											uiElement.mChildTextViews.add(tv);
											
											// More text follows, so this row is closed and the
											// next starts at full width.
											if(b + le < txtLength){
												addRowViewsToContainer(currentContainer, rowViews);
												widthLeft = width;
											}
											actualLength = b + le;
											
											// Only for elements with an id. Each text node
											// overwrites the entry, pairing the label with the
											// color inherited from the parent before this
											// element's text_color.
											if(id != null && idTextViews != null){
												idTextViews.put(id, new TextViewTextColor(tv, inheritedTextColor));
											}
											
											b += le;
											breakWorded = false;
										}
								}
								break;
							default:
								break;
							}
						}
					}
					
					//flush the remaining row
					if(uiElement.mIsBlock && rowViews.size() > 0){
						addRowViewsToContainer(currentContainer, rowViews);
						widthLeft = width;
					}
					
		            uiElement.postConstructUI(context, width);
		            // When the element used the parent container, the width left is passed back
		            // through the cell and null is returned, so the caller does not add the
		            // container again.
		            if(currentContainer.equals(parentView)){
		            	parentWidthLeft[0] = widthLeft;
		            	currentContainer = null;
		            }
				}
			}
		}
		return currentContainer;
	}
	/**
	 * 
	 * @param container
	 * @param rowViews
	 * @param view
	 * @param viewWidth
	 * @param containerWidth
	 * @param widthLeft
	 * @return widthLeft after adding this view
	 * if viewWidth is not positive, the view's layout width is used; a match_parent view gets its own row
	 */
	public static int addViewToContainer(
			ViewGroup container, 
			ArrayList<View> rowViews, 
			View view, 
			int viewWidth, 
			int containerWidth, int widthLeft){
		
		// A positive width starts a new row if it does not fit. Example: widthLeft 100, view 120,
		// container 320; the row is flushed, the view starts the next row, and 200 is left.
		if(viewWidth > 0){
			if(widthLeft < viewWidth){
				addRowViewsToContainer(container, rowViews);
				widthLeft = containerWidth;
			}
			rowViews.add(view);
			widthLeft -= viewWidth;
		}else{
			// Otherwise the view's layout width decides, and a MATCH_PARENT view closes the row
			// and goes straight into the container, bypassing rowViews.
			int width = view.getLayoutParams().width;
			if(width == ViewGroup.LayoutParams.MATCH_PARENT){
				addRowViewsToContainer(container, rowViews);
				widthLeft = containerWidth;
				container.addView(view);
			}else{//wrap
				if(widthLeft < width){
					addRowViewsToContainer(container, rowViews);
					widthLeft = containerWidth;
				}
				rowViews.add(view);
				widthLeft -= width;
			}
		}
		
		return widthLeft;
	}
	
	/**
	 * it would include container.addView(view), so no need to handle container adding too
	 * @param container
	 * @param rowViews
	 */
	public static void addRowViewsToContainer(ViewGroup container, ArrayList<View> rowViews){
		// A lone view with layout params goes in directly. Several views are wrapped in a
		// horizontal LinearLayout centered vertically, so mixed heights line up. The list is
		// cleared for the next row, and an empty list does nothing.
		int length = rowViews.size();
		if(length > 0){
			if(length == 1 && rowViews.get(0).getLayoutParams() != null){
				container.addView(rowViews.get(0));
			}else{
				LinearLayout l=new LinearLayout(container.getContext());
				l.setOrientation(LinearLayout.HORIZONTAL);
				l.setLayoutParams(new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT, 
						ViewGroup.LayoutParams.WRAP_CONTENT
						));

				l.setGravity(Gravity.CENTER_VERTICAL);
				for (int i = 0; i < length; i++) {
					l.addView(rowViews.get(i));
				}
				container.addView(l);
			}
			rowViews.clear();
		}
	}
	
	/**
	 * Bit tests on the text style flags; for example, style 3 is small and not big.
	 */
	public static boolean isSmall(int parentTextStyle){
		return (TEXT_SMALL & parentTextStyle) > 0;
	}
	public static boolean isBig(int parentTextStyle){
		return (TEXT_BIG & parentTextStyle) > 0;
	}
	public static boolean isCustom(int parentTextStyle){
		return (TEXT_SIZE_CUSTOM & parentTextStyle) > 0;
	}
	public static boolean isBold(int parentTextStyle){
		return (TEXT_BOLD & parentTextStyle) > 0;
	}
	public static boolean isItalic(int parentTextStyle){
		return(TEXT_ITALIC & parentTextStyle) > 0;
	}
	
	
    /**
     * Swaps a placeholder for a finished view; onUpdateUI expects to run on the main thread.
     */
    public static class ReplaceViewUIUpdater implements OnUpdateUIListener{
    	
    	private ViewGroup mContainer;
    	private View mView;
    	
    	
	    public ReplaceViewUIUpdater(ViewGroup container, View v){
	    	mContainer = container;
	    	mView = v;
	    }
	
		@Override
		public void onUpdateUI() { //assume this method runs on main thread
			// With no parent, the view is added inside the placeholder itself. Otherwise it takes
			// the placeholder's index in the parent, keeping sibling order.
			ViewGroup parentView = (ViewGroup)mContainer.getParent();
			if(parentView == null){
				mContainer.addView(mView);
			}else{
				int i = parentView.indexOfChild(mContainer);
				parentView.removeViewAt(i);
				parentView.addView(mView, i);
			}
		}
    	
    }
    /**
     * Builds the body view in background and swaps it in for the placeholder
     *
     */
    
    public static class BuildBodyThread extends Thread {

        /**
         * The progress placeholder whose position the built body takes.
         */
        private ViewGroup mParentView;
        private Screen mScreen;
        private Element mBodyElement;
        private Context mContext;
        private Bundle mBundle;

        public BuildBodyThread(Context c, ViewGroup parentView, Screen s, Element bodyElement, Bundle b) {
            mParentView = parentView;
            mScreen = s;
            mBodyElement = bodyElement;
            mContext = c;
            mBundle = b;
        }

        /**
         * Builds the body off the main thread with the screen's shared tables and counter, then
         * posts the swap through the screen's handler. A failure is logged, and mRendering is
         * still cleared and the state still restored.
         */
        public void run() { //run on background thread
        	Screen s = mScreen;
        	try{
	        	ViewGroup v = constructUIByElement(
	        			null,
						mBodyElement, 
						null, 
						null, 
						mContext, 
						s.mWidth, 
						new int[]{s.mWidth},//mutable pointer
						TEXT_NORMAL,
						UI.TextSizeNormal,
						UI.TextColor, 
						s.mNavigator, 
						s.mUpdateUIHandler, 
						s.mUIElements, 
						s.mIntentor,
						s.mUIElementCounter,
						s.mDisposeElements,
						s.mIDTextViews,
						s.mIDUIElements
						);
	        	
	        	s.mUpdateUIHandler.updateUI(new ReplaceViewUIUpdater(mParentView, v));
	    		
        	}catch(Exception e){
        		e.printStackTrace();
        	}
        	
        	s.mRendering = false;
        	// The elements are registered once construction returns, so saved values can find
        	// their keys here.
        	if(mBundle != null){
        		s.restoreState(mBundle);
    		}

       }
    }
    
    /**
     * Pairs a label of an element with an id with the color it inherited, as stored in
     * idTextViews.
     */
    public static class TextViewTextColor{
    	public TextView mTextView;
    	public int mTextColor;
    	public TextViewTextColor(TextView tv, int tc){
    		mTextView = tv;
    		mTextColor = tc;
    	}
    }
    
}
