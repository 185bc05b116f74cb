/*
 * Turns a link element into an Android control and carries out its navigation. preConstructUI must
 * run first: it makes a toolbar entry, an image button (when the link has the button style and
 * contains an img) or a text Button, and constructUIBeforeChildren then sizes and places whichever
 * widget was built. A click runs navigate, which resolves the href against the document's base
 * URI, asks the OnNavigateListener to load it, then runs any onclick expressions. The image
 * button's normal, focus and selected bitmaps arrive through RequestManager callbacks tagged by
 * state or through synchronous fetches, and touch, focus and selection swap between them.
 * replaceContent updates text, images, disabled state, style and href in place.
 */
package wf.rosetta_nomap.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import wf.rosetta_nomap.backwardcompatible.Bitmap16;
import wf.rosetta_nomap.constants.UI;
import wf.rosetta_nomap.html.Document;
import wf.rosetta_nomap.html.Element;
import wf.rosetta_nomap.html.Node;
import wf.rosetta_nomap.html.TextNode;
import wf.rosetta_nomap.html.Utility;
import wf.rosetta_nomap.http.OnResponseListener;
import wf.rosetta_nomap.http.RequestManager;

public class UILinkElement extends UIElement implements OnResponseListener, OnUpdateUIListener{
	/**
	 * Set when the text button has the progress style; the element is then registered in
	 * Screen.cProgressText and must be removed in dispose.
	 */
	public boolean mHasProgress = false;
	public boolean mDisabled = false;
	public MenuItem mMenuItem;
	public boolean mIsToolbarButton = false;
	
	public Button mButton = null;
	public PostLoadImageButton mImageButton = null;
	/**
	 * First img descendant of the link, set only when the image button is created; getImageWidth,
	 * getImageHeight and getSyncImage read it without a null check, so they need that branch to
	 * have run.
	 */
	private Element mImageNode = null;
	public int mPadding = cPadding;
	/**
	 * Raw href attribute text, empty when absent; getAbsoluteUri applies Utility.xmlRestore to it
	 * before resolving.
	 */
	private String mHref = "";
	/**
	 * Normal, focus and selected bitmaps; each setter keeps the first non-null value until
	 * replaceContent clears them.
	 */
	private Bitmap mImage;
	private Bitmap mOnFocusImage;
	private Bitmap mOnSelectedImage;
	public boolean mIsSelected = false;
	private OnNavigateListener mNavigator;
	private boolean mUnderline = false;
	/**
	 * Width passed to preConstructUI, kept so replaceContent can remeasure the text button later.
	 */
	public int mContainerWidth;
	/**
	 * Widest a loaded bitmap may be before the setters scale it down; stays 0 unless the image
	 * button branch set it.
	 */
	public int mMaxWidth;
	private UpdateUIHandler mUpdateUIHandler;
	public Context mContext;
	public static int cPadding = 5;
	
	public UILinkElement(Element element, UIElement parentUIElement, OnNavigateListener nav, UpdateUIHandler updateUIHandler){
        super(element, parentUIElement);
        mNavigator = nav;
        mUpdateUIHandler = updateUIHandler;
        // A resource id used here as a marker for no text colour chosen yet; preConstructUI
        // compares against it before applying colours.
        mTextColor = android.R.color.transparent;
        mSupportReplaceContent = true;
        
        String href = element.getAttribute("href");
        if(href != null){
        	mHref = href;
        }
	}
	
	@Override
	public void dispose(){
		if (mHasProgress) {
			// Undoes the registration made in preConstructUI for the progress style.
			Screen.cProgressText.remove(this);
		}
		
		mImage = null;		
		mOnFocusImage = null;
		mOnSelectedImage = null;
		mImageButton = null;
		mImageNode = null;
		mNavigator = null;
		mUpdateUIHandler = null;
		mContext = null;
		super.dispose();
	}
	
	public static Uri getAbsoluteUri(Document xmlDoc, String href){
    	String s = href;
    	// indexOf == 0 is a prefix test, so only tel:, sms: and mailto: links lose their spaces,
    	// e.g. "tel:12 34" becomes "tel:1234"; other hrefs are resolved as written.
    	if(s.indexOf("tel:") == 0 || s.indexOf("sms:") == 0 || s.indexOf("mailto:") == 0)
    		s = s.replace(" ", "");
    	
        return Utility.buildRelativeUrl(xmlDoc.mBaseUri, s);
    }
	
    public Uri getAbsoluteUri(){
    	Document xmlDoc = mElement.mDocument;
    	// Any exception from restoring or resolving the href is printed and turns into a null
    	// result, which makes navigate return false.
    	try{
    		String href = Utility.xmlRestore(mHref);
    		return getAbsoluteUri(xmlDoc, href);
           
        }
        catch(Exception e){
        	e.printStackTrace();
        }
        
        return null;
    }
    
	public void setProgressVisibility(int visibility){
		if(mButton != null){
			// While updating, the button shows UI.Message.Updating and wraps its content so the
			// new text is not cut to the old measured size; other values restore the element's
			// text.
			if (visibility == View.VISIBLE){
				mButton.setText(UI.Message.Updating);
				mButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT ,LinearLayout.LayoutParams.WRAP_CONTENT));
			}
			else{
				mButton.setText(mElement.getText());
			}
		}
	}
	
	public boolean onTouch(View v, MotionEvent event) {
	    switch (event.getAction()) {
	        case MotionEvent.ACTION_DOWN:
	            highlight(true);
	    		break;
	    	case MotionEvent.ACTION_UP:
	            unHighlight(true);
	            break;
	    }
		
		// Highlighting only adds a visual change; the event is still handed to the superclass.
		return super.onTouch(v, event);
    }
	
	public void highlight(boolean isRoot){
		if(mButton != null){
			mButton.setBackgroundResource(android.R.drawable.list_selector_background);
    	}
    	else if(mImageButton != null){
    		if(mOnFocusImage != null){
    			mImageButton.setImageBitmap(mOnFocusImage);
    		}
    		else{
    			mImageButton.setBackgroundResource(android.R.drawable.list_selector_background);
    		}
    		// A background drawable can carry its own padding, so the padding is set again after
    		// the change.
    		mImageButton.setPadding(mPadding, mPadding, mPadding, mPadding);
    	}
		
		super.highlight(false);
	}
	
	public void unHighlight(boolean isRoot){
		// Stays 0, a fully transparent colour value, when bgcolor is missing or fails to parse.
		int color = 0;
    	if (mElement.hasAttribute("bgcolor")) {
    		try{
    			if(mElement.getAttribute("bgcolor").equalsIgnoreCase("transparent"))
    				color = android.R.color.transparent;
    			else
    				color = Color.parseColor(mElement.getAttribute("bgcolor"));
    		}
			catch(IllegalArgumentException e){
				e.printStackTrace();
			}
    	}
		
    	if(mButton != null){
			mButton.setBackgroundColor(color);
    	}
    	else if(mImageButton != null){
    		// A selected button goes back to its selected bitmap; if only a focus bitmap was ever
    		// swapped in, the normal bitmap is restored; otherwise just the background is reset.
    		if(mIsSelected){
    			mImageButton.setImageBitmap(mOnSelectedImage);
    		}
    		else if(mOnFocusImage != null){
    			mImageButton.setImageBitmap(mImage);
    		}
    		else{
    			mImageButton.setBackgroundColor(color);
    		}
    		mImageButton.setPadding(mPadding, mPadding, mPadding, mPadding);
    	}
		
    	super.unHighlight(false);
	}
	
	public void onFocusChange(View v, boolean hasFocus){
		if(hasFocus){
			highlight(true);
		}
		else{
			unHighlight(true);
		}
	}
	
	public void preConstructUI(Context context, int width) {
		super.preConstructUI(context, width);
		
		mContext = context;
		mContainerWidth = width;
		
		// A wf_style prefix of toolbar makes the link a toolbar entry: it is added to the
		// document's toolbar list and gets no view of its own here.
		mIsToolbarButton = hasStylePrefix("toolbar");
		
		
		if(hasStyle("no_border")){
			mPadding = 0;
		}
		if(mElement.hasAttribute("disabled")){
			mDisabled = true;
		}
		if(mIsToolbarButton){
			Document xmlDoc = mElement.mDocument;
			xmlDoc.mToolbarButtons.add(this);
		}
		else if(hasStyle("button")){
			ArrayList<Node> nodes = mElement.getElementsByTagName("img");
			if(nodes.size() > 0){
				// The null checks keep a repeated preConstructUI call from building a second
				// widget.
				if(mImageButton == null){
					mImageNode = (Element)nodes.get(0);
					mImageButton = new PostLoadImageButton(context, this);
					mImageButton.setEnabled(!mDisabled);
					mImageButton.setFocusable(!mDisabled);
					
					mMaxWidth = width;
					int imgWidth = getImageWidth();
					int imgHeight = getImageHeight();
					// An image wider than the container is shrunk keeping its aspect ratio, e.g.
					// 400x300 in a 320 container gives 320x240, and with padding 5 the layout is
					// 330x250.
					if(imgWidth > width){
						imgHeight = (int)((double)imgHeight * (double)width / (double)imgWidth);
						imgWidth = width;
					}
					mMaxWidth = imgWidth;
					String bgcolor = "transparent";
					
					if(mElement.hasAttribute("bgcolor")){
						try{
							// An unparsable colour keeps the transparent background.
							Color.parseColor(mElement.getAttribute("bgcolor"));
							bgcolor = mElement.getAttribute("bgcolor");
						}
						catch(IllegalArgumentException e){
			    			e.printStackTrace();
			    		}
					}
				
					if(bgcolor.equalsIgnoreCase("transparent")){
						mImageButton.setBackgroundColor(Color.TRANSPARENT);
					}
					else{
						// Only reached after bgcolor parsed above, so this second parse gets a
						// valid colour.
						mImageButton.setBackgroundColor(Color.parseColor(mElement.getAttribute("bgcolor")));
					}
					
					mImageButton.setLayoutParams(new LinearLayout.LayoutParams(mPadding * 2 + imgWidth, mPadding * 2 + imgHeight));
					mImageButton.setOnFocusChangeListener(this);
	    			mImageButton.setOnTouchListener(this);
	    			
	    			mImageButton.setPadding(mPadding, mPadding, mPadding, mPadding);
	    			
	    			mImageButton.setMaxWidth(imgWidth);
	    			mImageButton.setMaxHeight(imgHeight);
	    			mImageButton.setOnClickListener(this);
				}
			}
			else{
				if(mButton == null){
					mButton = new Button(context);
					String text = getLinkText();
					mButton.setText(text);
					mButton.setEnabled(!mDisabled);
					mButton.setFocusable(!mDisabled);
					mButton.setOnClickListener(this);
					// At a screen width of 320 the size is given in scaled pixels; otherwise
					// mFontSize is used as raw pixels.
					if(Screen.cWidth != 320)
						mButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, mFontSize);
					else
						mButton.setTextSize(mFontSize);
					
					if(hasStyle("underline")){
						mUnderline = true;
						Spannable spannable = new SpannableString(text);
						spannable.setSpan(new UnderlineSpan(), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						mButton.setText(spannable, TextView.BufferType.SPANNABLE);
					}
					
					// Text containing a newline keeps several lines; anything else is forced onto
					// one line.
					if(text.indexOf("\n") >= 0){
						mButton.setSingleLine(false);
						Log.d("Link" , "hasEnter");
					}
					else{
						mButton.setSingleLine();
					}
					
					if(hasStyle("progress")){
						mHasProgress = true;
						Screen.cProgressText.add(this);
					}
					
					if(hasStyle("text_color")){
						String tColor = getStyle("text_color");
						if(tColor.equalsIgnoreCase("normal")){
							mTextColor = UI.TextColor;
						}
						else{
							try{
								mTextColor = Color.parseColor(tColor);
							}
							catch(IllegalArgumentException e){
				    			e.printStackTrace();
				    		}
								
						}
					}
					// Only an explicit colour from text_color is applied here; the marker and the
					// default colour are left for the bgcolor step below.
					if(mTextColor != android.R.color.transparent && mTextColor != UI.TextColor)
						mButton.setTextColor(mTextColor);
					
					if(mElement.hasAttribute("bgcolor")){
						try{
							// A transparent background with no explicit text colour falls back to
							// UI.TextColor.
							if(mElement.getAttribute("bgcolor").equalsIgnoreCase("transparent")){
								mButton.setBackgroundColor(Color.TRANSPARENT);
								if(mTextColor == android.R.color.transparent || mTextColor == UI.TextColor){
									mTextColor = UI.TextColor;
									mButton.setTextColor(mTextColor);
								}
							}
							else{
								int c = Color.parseColor(mElement.getAttribute("bgcolor"));
								mButton.setBackgroundColor(c);
								if(mTextColor == android.R.color.transparent || mTextColor == UI.TextColor){
									// With no explicit text colour the text takes the inverse of
									// the background, e.g. red 51, green 102, blue 153 gives text
									// of 204, 153, 102.
									mTextColor =  Color.argb(255, 255 - Color.red(c), 255 - Color.green(c), 255 - Color.blue(c));
									mButton.setTextColor(mTextColor);
								}
							}
							
			    			// Focus and touch listeners and the padding of 2 are set only once
			    			// bgcolor parses; a text button without a valid bgcolor keeps just the
			    			// click listener.
			    			mButton.setOnFocusChangeListener(this);
			    			mButton.setOnTouchListener(this);
			    			
			    			mPadding = 2;
			    		}
			    		catch(IllegalArgumentException e){
			    			e.printStackTrace();
			    		}
					}
				}
			}
		}
	}
	
	public int constructUIBeforeChildren(ViewGroup currentContainer, ArrayList<View> rowViews,
			Context context, int width, int widthLeft) {
		// A toolbar entry adds no view to the row and goes straight to the superclass.
		if(mIsToolbarButton){
			return super.constructUIBeforeChildren(currentContainer, rowViews, context, width, widthLeft);
		}
		else if(mButton != null){
			mButton.setPadding(mPadding, mPadding, mPadding, mPadding);
			
			// The two values from getDimension are used as width and height; the width gets four
			// times the padding, e.g. 100 with padding 2 gives 108, and is raised to the height
			// when smaller.
			int dimension[] = getDimension(mButton, width);
			int buttonWidth = dimension[0] + mPadding * 2 +mPadding * 2 ;
			if(buttonWidth < dimension[1])
				buttonWidth = dimension[1];
			// A width attribute of fill_parent overrides the measured width with the whole
			// container width.
			if(mElement.hasAttribute("width") && mElement.getAttribute("width").equals("fill_parent"))
				buttonWidth = width;
    		int buttonHeight = dimension[1];
			mButton.setLayoutParams(new LinearLayout.LayoutParams(buttonWidth, buttonHeight));
       		widthLeft = Screen.addViewToContainer(currentContainer, rowViews, mButton, buttonWidth, width, widthLeft);
		}
		else if(mImageButton != null){
			// The row is charged the image width plus four paddings, while the button's own layout
			// above used two.
			widthLeft = Screen.addViewToContainer(currentContainer, rowViews, mImageButton, 
    				getImageWidth() + mPadding * 4, width, widthLeft);

		}
		
		return super.constructUIBeforeChildren(currentContainer, rowViews, context, width, widthLeft);
	}
	
    public ArrayList<Node> getChildNodes(){
    	// When the link is drawn as a single widget or toolbar entry, null is returned in place of
    	// its child nodes.
    	if(mIsToolbarButton || mButton != null || mImageButton != null)
    		return null;
    	else
    		return super.getChildNodes();
	}
    
	public boolean navigate(){
		Log.d("UILink" , "Navigate");
        boolean actioned = false;
        // A disabled link and an href that cannot be resolved both return false without calling
        // the navigator.
        if(mDisabled)
			return false;
		
        Uri uri = getAbsoluteUri();
        if (uri == null) return false;
		
		// force_fetch wins if both styles are set.
		int cacheType = OnNavigateListener.CACHE_NORMAL;
		if(hasStyle("force_fetch")){
			cacheType = OnNavigateListener.CACHE_FORCE_FETCH;
		}
		else if(hasStyle("fetch")){
			cacheType = OnNavigateListener.CACHE_FETCH;
		}
		
		String onclick = null;
		// The listener is read into a local before onNavigate, so the onclick expressions still
		// get it if dispose clears mNavigator meanwhile.
		OnNavigateListener navigator = mNavigator;
		if(mElement.hasAttribute("onclick")){
			onclick = mElement.getAttribute("onclick");
		}
		
		// Navigation always happens before the onclick expressions, and its result alone is
		// returned.
		actioned = mNavigator.onNavigate("get", uri, this, getNavigationType(this), cacheType, null);
		
		if(onclick != null){
			String expressions[] = onclick.split(";");
			for(int i = 0; i < expressions.length; i++){
				runExpression(navigator, expressions[i].trim());
			}
		}
		
		return actioned;
	}
	
	@Override
	public void onClick(View view){
		navigate();
	}
	
	private static void runExpression(OnNavigateListener navigator , String exp){
		if(navigator != null){
			if(exp.indexOf("show_alert(") == 0) {
				// The prefix and closing quote are cut out, e.g. "show_alert('Hi')" shows "Hi";
				// expressions matching neither form are ignored.
				String str = exp.replace("show_alert('", "").replace("')", "");
				navigator.showAlert(str);
			}
			else
			if(exp.indexOf("wf://") == 0){
				navigator.doWFCommand(Uri.parse(exp));
			} 
		}
	}
	
	public String getLinkText(){
    	String value = Utility.getText(mElement).trim();
		// With no text, the first img's alt is used, then its title; with no img the result is
		// empty.
		if (value.length() == 0){
			ArrayList<Node> imgs = mElement.getElementsByTagName("img");
			if (imgs.size() == 0) return "";
			Node img = imgs.get(0);
			
			if (img.hasAttribute("alt")) value = img.getAttribute("alt").trim();
			if (value.length() == 0){
				if (img.hasAttribute("title")) value = img.getAttribute("title").trim();
			}
		}
		return value;
	}
	
	public Bitmap getIcon() {
        // Reads the first img's src directly, so it does not need mImageNode and also works for
        // toolbar entries.
        if (mElement == null) return null;
		ArrayList<Node> imgs = mElement.getElementsByTagName("img");
		if (imgs.size() == 0) return null;
		String src = Utility.xmlRestore(imgs.get(0).getAttribute("src"));
        return RequestManager.getSyncImage(Utility.buildRelativeUrl(mElement.mDocument.mBaseUri, src));
    }
	
	public int getImageWidth(){
        // An unparsable width attribute falls back to the loaded bitmap's width, and no src or no
        // bitmap gives 50.
        if (mImageNode.hasAttribute("width")){
        	try{    			
        		return Integer.parseInt(mImageNode.getAttribute("width"));
        	}
        	catch(NumberFormatException e){
        		Log.i("Number", "Conversion Exception");
        	}
        }
        
        Bitmap bm = getSyncImage();
        if(bm == null)
        	return 50;
        else
        	return bm.getWidth();
    }
	
	public int getImageHeight(){
        if (mImageNode.hasAttribute("height")){
        	try{    			
        		return Integer.parseInt(mImageNode.getAttribute("height"));
        	}
        	catch(NumberFormatException e){
        		Log.i("Number", "Conversion Exception");
        	}
        }
        
        Bitmap bm = getSyncImage();
        if(bm == null)
        	return 50;
        else
        	return bm.getHeight();
    }
	
	public Uri getSrc() {
        if (mImageNode == null) return null;
    	String src = Utility.xmlRestore(mImageNode.getAttribute("src"));
        return Utility.buildRelativeUrl(mElement.mDocument.mBaseUri, src);
    }
	
	public Uri getOnFocusSrc() {
        if (mImageNode == null) {
        	return null;
        }
        else if(!mImageNode.hasAttribute("wf_on_focus_src")){
        	return null;
        }
    	String src = Utility.xmlRestore(mImageNode.getAttribute("wf_on_focus_src"));
        return Utility.buildRelativeUrl(mElement.mDocument.mBaseUri, src);
    }
	
	public Uri getOnSelectedSrc() {
        if (mImageNode == null) {
        	return null;
        }
        else if(!mImageNode.hasAttribute("wf_on_selected_src")){
        	return null;
        }
    	String src = Utility.xmlRestore(mImageNode.getAttribute("wf_on_selected_src"));
        return Utility.buildRelativeUrl(mElement.mDocument.mBaseUri, src);
    }
	
	public synchronized void getImage(){
		// Requests are sent only while no normal bitmap is held; the last argument tags each reply
		// so onRequestSuccess knows which slot to fill.
		if(mImage == null){
			RequestManager.getImage(getSrc(), null, mElement.mDocument.mUUID, 
					mElement.mDocument.mCacheType, "normal", this);
			
			Uri onFocusUrl = getOnFocusSrc();
			if(onFocusUrl != null){
				RequestManager.getImage(onFocusUrl, null, mElement.mDocument.mUUID, 
						mElement.mDocument.mCacheType, "onfocus", this);
			}
			
			Uri onSelectedUrl = getOnSelectedSrc();
			if(onSelectedUrl != null){
				RequestManager.getImage(onSelectedUrl, null, mElement.mDocument.mUUID, 
						mElement.mDocument.mCacheType, "onselected", this);
			}
		}
	}
	
	private Bitmap getSyncImage(){
		if (!mImageNode.hasAttribute("src")) return null;
		
		// A held bitmap is returned as is; otherwise all three images are fetched through
		// RequestManager.getSyncImage, and setImage also notifies the update handler.
		if(mImage != null){
			return mImage;
		}
		else{
			Bitmap bm = RequestManager.getSyncImage(getSrc());
			bm = setImage(bm);
			
			Uri onFocusUrl = getOnFocusSrc();
			if(onFocusUrl != null){
				setOnFocusImage(RequestManager.getSyncImage(onFocusUrl));
			}
			
			Uri onSelectedUrl = getOnSelectedSrc();
			if(onSelectedUrl != null){
				setOnSelectedImage(RequestManager.getSyncImage(onSelectedUrl));
			}
			return bm;
		}
	}

	@Override
	public void onRequestSuccess(Uri uri, Object obj , Object userObj){
		Uri src = getSrc();
		String imgType = (String)userObj;
		if (src != null){
			// Any tag other than normal or onfocus is stored as the selected image.
			if(imgType.equals("normal")){
        		setImage((Bitmap)obj);
        	}
        	else if(imgType.equals("onfocus")){
        		setOnFocusImage((Bitmap)obj);
        	}
        	else{
        		setOnSelectedImage((Bitmap)obj);
        	}
		}
	}
	
	@Override
	public void onRequestFailed(Uri uri, String reason){
		Uri src = getSrc();
    	if (src != null){
        	// Failures carry no tag, so the slot is found by comparing URI strings, normal first;
        	// when two sources share a URL only the first match is cleared.
        	if(uri.toString().equals(src.toString())){
        		setImage(null);
        	}
        	else{
        		Uri onFocusUrl = getOnFocusSrc();
        		if(onFocusUrl != null && uri.toString().equals(onFocusUrl.toString())){
        			setOnFocusImage(null);
        		}
        		else{
        			Uri onSelectedUrl = getOnSelectedSrc();
        			if(onSelectedUrl != null && uri.toString().equals(onSelectedUrl.toString())){
            			setOnSelectedImage(null);
        			}
        		}
        	}
    	}
	}
	
	synchronized private Bitmap setImage(Bitmap bm){
		// The first non-null bitmap stays; callers must clear mImage before a new one can be
		// stored.
		if(mImage != null)
			return mImage;
		
        if (bm == null){
        	mImage = null;
        }
        else{
            mImage = bm;
            if(mMaxWidth >= bm.getWidth()){
                mImage = bm;
            }
            else{
                // Scales to mMaxWidth keeping the ratio, e.g. 400x300 with a limit of 200 becomes
                // 200x150.
                int w = mMaxWidth;
                int h = bm.getHeight() * w / bm.getWidth();
                
                try{
                	bm = Bitmap.createScaledBitmap(bm, w, h, true);
                	Bitmap16.setDensity(bm, Bitmap.DENSITY_NONE);
                }
                catch(OutOfMemoryError e){
        			e.printStackTrace();
        		}
                mImage = bm;
            }
        }
		// The handler is told even when the bitmap is null, so a failed load still updates the UI.
		if(mUpdateUIHandler != null)
			mUpdateUIHandler.updateUI(this);
		
		return mImage;
    }
	
	synchronized private void setOnFocusImage(Bitmap bm){
		// Unlike setImage, this setter scales without catching OutOfMemoryError and never notifies
		// the update handler.
		if(mOnFocusImage != null)
			return;
		
        if (bm == null){
        	mOnFocusImage = null;
        }
        else{
            mOnFocusImage = bm;
            if(mMaxWidth >= bm.getWidth()){
            	mOnFocusImage = bm;
            }
            else{
                int w = mMaxWidth;
                int h = bm.getHeight() * w / bm.getWidth();
                
                bm = Bitmap.createScaledBitmap(bm, w, h, true);
                Bitmap16.setDensity(bm, Bitmap.DENSITY_NONE);
            	mOnFocusImage = bm;
            }
        }
    }
	
	synchronized private void setOnSelectedImage(Bitmap bm){
		if(mOnSelectedImage != null)
			return;
		
        if (bm == null){
        	mOnSelectedImage = null;
        }
        else{
        	mOnSelectedImage = bm;
            if(mMaxWidth >= bm.getWidth()){
            	mOnSelectedImage = bm;
            }
            else{
                int w = mMaxWidth;
                int h = bm.getHeight() * w / bm.getWidth();
                
                bm = Bitmap.createScaledBitmap(bm, w, h, true);
                Bitmap16.setDensity(bm, Bitmap.DENSITY_NONE);
                mOnSelectedImage = bm;
            }
        }
    }

	@Override
	synchronized public void onUpdateUI() {
		if(mImageButton != null){
			// A selected button whose normal image failed shows the broken image instead of
			// fetching it again, since each failed fetch asks for another update.
			if(mIsSelected && mImage != null){
				// Clearing the flag first lets setSelected pass its change check and reapply the
				// selected bitmap and disabled state.
				mIsSelected = false;
				setSelected(true);
			}
			else{
				if(mImage == null)
					mImageButton.setImageResource(UI.BrokenImageResId);
				else
					mImageButton.setImageBitmap(mImage);
			}
		}
	}
	
	public void setSelected(boolean selected){
		Log.d("Link" , "setSelected: " + Boolean.toString(selected));
		// Only image buttons react, and only when the state changes; getSyncImage first makes sure
		// the bitmaps are loaded.
		if(mImageButton != null && mIsSelected != selected){
			Log.d("Link" , "setSelected 2: " + Boolean.toString(selected));
			getSyncImage();
			if(selected){
				if(mOnSelectedImage != null)
					mImageButton.setImageBitmap(mOnSelectedImage);
			}
			else{
				if(mImage != null)
					mImageButton.setImageBitmap(mImage);
			}
			mIsSelected = selected;
			
			// A selected button is disabled and unfocusable, so it cannot be clicked again until
			// deselected; deselecting restores the link's own disabled state.
			if(selected){
				mImageButton.setEnabled(false);
				mImageButton.setFocusable(false);
			}
			else if(mDisabled){
				mImageButton.setEnabled(false);
				mImageButton.setFocusable(false);
			}
			else{
				mImageButton.setEnabled(true);
				mImageButton.setFocusable(true);
			}
		}
	}
	
	public void replaceContent(Node node){
		if(mButton != null){
			String txt = node.getText();
			
			// The element's children are replaced by one text node, so getLinkText and
			// setProgressVisibility later see the new text.
			mElement.mChildNodes.clear();
			mElement.mChildNodes.add(new TextNode(mElement.mDocument, txt));
						
			mButton.setText(txt);
			// Remeasured the same way as in constructUIBeforeChildren, using the width saved in
			// preConstructUI.
			int dimension[] = getDimension(mButton, mContainerWidth);
			int buttonWidth = dimension[0] + mPadding * 2 +mPadding * 2 ;
			if(buttonWidth < dimension[1])
				buttonWidth = dimension[1];
			if(mElement.hasAttribute("width") && mElement.getAttribute("width").equals("fill_parent"))
				buttonWidth = mContainerWidth;
    		int buttonHeight = dimension[1];
            mButton.setLayoutParams(new LinearLayout.LayoutParams(buttonWidth, buttonHeight));
            
            // The disabled attribute on the new node decides the state; its absence enables the
            // button.
            if(node.getAttribute("disabled") == null){
            	mButton.setEnabled(true);
            	mButton.setFocusable(true);
            	mDisabled = false;
            }
            else{
            	mButton.setEnabled(false);
            	mButton.setFocusable(false);
            	mDisabled = true;
            }
		}
		else if(mImageButton != null){
			if(node.getAttribute("disabled") == null){
        		mImageButton.setEnabled(true);
        		mImageButton.setFocusable(true);
        		mDisabled = false;
    		}
    		else{
    			mImageButton.setEnabled(false);
        		mImageButton.setFocusable(false);
        		mDisabled = true;
    		}
			
			ArrayList<Node> nodes = node.getElementsByTagName("img");
			
	    	if(nodes.size() > 0){
            	Node imgNode = nodes.get(0);
            	// Only sources present on the new img overwrite the old ones; missing ones keep
            	// their previous values.
            	if(imgNode.hasAttribute("src"))
            		mImageNode.setAttribute("src", imgNode.getAttribute("src"));
            	if(imgNode.hasAttribute("wf_on_focus_src"))
            		mImageNode.setAttribute("wf_on_focus_src", imgNode.getAttribute("wf_on_focus_src"));
            	if(imgNode.hasAttribute("wf_on_selected_src"))
            		mImageNode.setAttribute("wf_on_selected_src", imgNode.getAttribute("wf_on_selected_src"));
            	
            	// The cached bitmaps must be cleared because the setters keep the first value and
            	// getImage sends requests only while mImage is null.
            	mImage = null;		
        		mOnFocusImage = null;
        		mOnSelectedImage = null;
            	getImage();	
    		}
		}
		else if(mIsToolbarButton){
			// A toolbar entry takes a copy of the whole new node, and its menu title follows the
			// new link text.
			mElement = (Element)Node.cloneNode(mElement.mDocument, node);
        	if(mMenuItem != null)
        		mMenuItem.setTitle(getLinkText());
		}
		String wfStyle = node.getAttribute("wf_style");
		if(wfStyle != null){
			mElement.setAttribute("wf_style", wfStyle);
			// Resetting the flag makes the new wf_style be parsed again.
			mStylesParsed = false;
		}
		String href = node.getAttribute("href");
		if(href != null){
			mHref = href;
		}
		else{
			// A new node without href leaves the link with an empty href rather than the old one.
			mHref = "";
		}
		super.replaceContent(node);
	}
}
