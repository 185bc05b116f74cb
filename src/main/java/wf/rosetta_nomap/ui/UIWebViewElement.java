/*
 * Embeds a WebView with JavaScript enabled. constructUI creates a FrameLayout of the chosen height
 * and asks the handler to run onUpdateUI. On its first run, onUpdateUI creates the WebView and
 * either loads the element's text as HTML against the document base URI or loads "src" resolved
 * against that URI. In the inline case, UIWebViewClient wraps each followed URL in a new "a"
 * element and navigates through UILinkElement. onUpdateUI needs constructUI to have set mContext
 * and mView first.
 */
package wf.rosetta_nomap.ui;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.ArrayList;

import wf.rosetta_nomap.app.RosettaController;
import wf.rosetta_nomap.html.Element;
import wf.rosetta_nomap.html.Node;

public class UIWebViewElement extends UIElement implements OnUpdateUIListener {
	
	private WebView mWebView;
	private Context mContext;
	public OnNavigateListener mNavigator;
	private UpdateUIHandler mUpdateUIHandler;
	
	public UIWebViewElement(Element element, UIElement parentUIElement, 
			OnNavigateListener nav,
			UpdateUIHandler updateUIHandler) {
		super(element, parentUIElement);
		mNavigator = nav;
		mUpdateUIHandler = updateUIHandler;
	}
	
	/**
	 * A numeric "height" is used as is and an unparsable one gives 200; with none, the
	 * controller's maximum height is used, or FILL_PARENT when the navigator is not a
	 * RosettaController.
	 */
	private int getWebHeight() {
		int height;
		if (mElement.hasAttribute("height")) {
			try {
				height = Integer.parseInt(mElement.getAttribute("height"));
			} catch (NumberFormatException ex) {
				ex.printStackTrace();
				height = 200;
			}
		} else {
			if (mNavigator instanceof RosettaController) {
				height = ((RosettaController)mNavigator).getMaxHeight();
			} else {
				height = ViewGroup.LayoutParams.FILL_PARENT;
			}
		}
		
		Log.d("WebView", "Height: " + Integer.toString(height));
		
		return height;
	}
	
	@Override
	public ViewGroup constructUI(Context context, int width) {
		mContext = context;
		
		int height = getWebHeight();
		
		FrameLayout mainView = new FrameLayout(context);
		mainView.setLayoutParams(
				new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT, height));
		mView = mainView;
		
		if (mUpdateUIHandler != null) {
			mUpdateUIHandler.updateUI(this);
		}
		
		return mainView;
	}
	
	@Override
	public synchronized void onUpdateUI() {
		if (mWebView == null) {
			String src = "";
			int height = getWebHeight();
			
			if (mElement.hasAttribute("src")) {
				src = mElement.getAttribute("src");
			}
			
			mWebView = new WebView(mContext);
			mWebView.getSettings().setJavaScriptEnabled(true);
			
			mWebView.setLayoutParams(
					new LinearLayout.LayoutParams(
							ViewGroup.LayoutParams.FILL_PARENT, height));
			
			
			// Only the inline-HTML branch installs UIWebViewClient to catch link loads.
			if(src.equals("")) {
				
				mWebView.setWebViewClient(new UIWebViewClient(this));
				
				String baseUri = mElement.mDocument.mBaseUri.toString();
				Log.d("WEBVIEW", "BaseUri: " + baseUri);
				
				mWebView.loadDataWithBaseURL(baseUri, wf.rosetta_nomap.html.Utility.getText(mElement).trim(),
								"text/html",
								"utf-8",
								null);
			} else {
				// load url
				src = wf.rosetta_nomap.html.Utility.xmlRestore(src);
				// The src is passed through xmlRestore and then resolved against the document's
				// base URI before loading.
				mWebView.loadUrl(wf.rosetta_nomap.html.Utility.buildRelativeUrl(mElement.mDocument.mBaseUri, src).toString());
			}
		
			// mView is the FrameLayout created in constructUI.
			this.mView.addView(mWebView);
		}
	}
	
	@Override
	public ArrayList<Node> getChildNodes() {
		// Returns null instead of a list; the element's content serves only as inline HTML.
		return null;
	}
	
	class UIWebViewClient extends WebViewClient {
		
		UIWebViewElement mUIWebViewElement;
		
		public UIWebViewClient(UIWebViewElement uiElement) {
			this.mUIWebViewElement = uiElement;
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Log.d("WebView", url);
			Uri uri = Uri.parse(url);
			Element el = new Element(mUIWebViewElement.mElement.mDocument, "a");
			el.setAttribute("href", url);
			
			// A "wf_style" query parameter is copied onto the link with '+' turned into spaces, so
			// "a+b" becomes "a b".
			String wfStyle = uri.getQueryParameter("wf_style");
			if (wfStyle != null) {
				el.setAttribute("wf_style", wfStyle.replace('+', ' '));
			}
			UILinkElement linkEl = new UILinkElement(el, null, mUIWebViewElement.mNavigator, 
				mUIWebViewElement.mUpdateUIHandler);
			linkEl.navigate();
			// Returning true stops the WebView from loading the URL itself.
			return true;
		}
	}
}
