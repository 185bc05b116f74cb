/*
 * Turns an element with exactly two link descendants into a full-screen transparent popup holding
 * a left and a right arrow. constructUI builds the popup and one UILinkElement per link that lacks
 * a disabled attribute; constructUIBeforeChildren makes the container clickable only if the popup
 * already exists. Clicking the container shows the popup; an arrow click dismisses it and hands
 * the click to its link element, and a tap elsewhere on the popup just dismisses it.
 */
package wf.rosetta_nomap.ui;

import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import java.util.ArrayList;

import wf.rosetta_nomap.constants.UI;
import wf.rosetta_nomap.html.Element;
import wf.rosetta_nomap.html.Node;

public class UIOverlayLRToolbarElement extends UIElement implements
		OnUpdateUIListener {

	public OnNavigateListener mNavigator; // OnNavigateListener Listener
	public ViewGroup mParentView; // parent layout
	public ViewGroup mPopupView;
	public PopupWindow mPopupWindow;
	public UILinkElement mLeftLink, mRightLink;
	private UpdateUIHandler mUpdateUIHandler;
	private Context mContext;

	public UIOverlayLRToolbarElement( Element element, UIElement parentUIElement,
			OnNavigateListener navigator, UpdateUIHandler updateUIHandler ) {
		super(element, parentUIElement);
		mNavigator = navigator;
		mUpdateUIHandler = updateUIHandler;
	}

	/**
	 * Taps on the popup background outside the arrows close the popup without navigating.
	 */
	final public View.OnClickListener mDefaultPopupWindowClick = new View.OnClickListener() {
		@Override
		public void onClick( View v ) {
			mPopupWindow.dismiss();
		}
	};

	public final View.OnClickListener mLeftLinkClick = new View.OnClickListener() {
		@Override
		public void onClick( View v ) {
			// Dismisses the overlay first, then forwards the same view to the left link element's
			// click handling.
			mPopupWindow.dismiss();
			mLeftLink.onClick(v);
		}
	};

	public final View.OnClickListener mRightLinkClick = new View.OnClickListener() {
		@Override
		public void onClick( View v ) {
			mPopupWindow.dismiss();
			mRightLink.onClick(v);
		}
	};

	@Override
	public ViewGroup constructUI( Context context, int width ) {
		mContext = context;
		mPopupView = new RelativeLayout(context);
		mPopupView.setOnClickListener(mDefaultPopupWindowClick);
		mPopupView.setLayoutParams(new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));

		// get child elements <a> tags
		ArrayList<Node> atags = this.mElement
				.getElementsByTagName("a");
		// Any other number of links leaves mPopupWindow null, so no popup and no container click
		// listener. A disabled link only skips its arrow and leaves its link field null; the popup
		// is still built.
		if (atags.size() == 2) {
			// left arrow a
			Element el = (Element) atags.get(0);
			if (!el.hasAttribute("disabled")) {
				mLeftLink = new UILinkElement( el, this, mNavigator,
						mUpdateUIHandler);

				ImageView ivLeftArrow = new ImageView(context);
				
				RelativeLayout.LayoutParams llpLeftArrow = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				        RelativeLayout.LayoutParams.WRAP_CONTENT);
				// Pinned to the left edge and centred vertically.
				llpLeftArrow.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
				llpLeftArrow.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
				ivLeftArrow.setLayoutParams(llpLeftArrow);
				ivLeftArrow.setBackgroundResource(UI.TriangleArrowLeftResId);
				ivLeftArrow.setOnClickListener( mLeftLinkClick );
				ivLeftArrow.setPadding( 7, 2, 7, 2 );
				mPopupView.addView(ivLeftArrow);
			}

			// right arrow
			el = (Element) atags.get(1);
			if (!el.hasAttribute("disabled")) {
                mRightLink = new UILinkElement( el, this, mNavigator,
                    mUpdateUIHandler );
                
	            RelativeLayout.LayoutParams llpRightArrow = new RelativeLayout.LayoutParams(
	                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT );
	            
	            ImageView iv = new ImageView(context);
	            
                llpRightArrow.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                llpRightArrow.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
                iv.setLayoutParams(llpRightArrow);
                iv.setBackgroundResource(UI.TriangleArrowRightResId);
                iv.setOnClickListener( mRightLinkClick );
                iv.setPadding( 7, 2, 7, 2 );
                mPopupView.addView( iv );
			}
			// The popup is created only after both arrows are added, so its content is complete
			// when set.
			mPopupWindow = new PopupWindow(mContext);

			mPopupWindow.setContentView(mPopupView);
			// set focusable
			mPopupWindow.setFocusable(true);
			mPopupWindow.setBackgroundDrawable(mContext.getResources()
					.getDrawable(android.R.color.transparent));
			// Screen-sized, so the popup covers the whole screen and catches taps anywhere.
			mPopupWindow.setWidth(Screen.cWidth);
			mPopupWindow.setHeight(Screen.cHeight);

		}

		// No view is placed in the layout; the element's only UI is the popup.
		return null;
	}

	@Override
	public int constructUIBeforeChildren( ViewGroup currentContainer,
			ArrayList<View> rowViews, Context context, int width, int widthLeft ) {
		// Kept as the anchor whose window showAtLocation uses in onClick.
		mParentView = currentContainer;
		if (mPopupWindow != null)
			currentContainer.setOnClickListener(this);
		return super.constructUIBeforeChildren(currentContainer, rowViews,
				context, width, widthLeft);
	}

	@Override
	public void onClick( View v ) {
		// start popwindow
		mPopupWindow.showAtLocation(mParentView, Gravity.LEFT | Gravity.TOP, 0,
				0);
        Log.d("CLICK EVENT", "LRToolbar");
	}

	@Override
	public synchronized void onUpdateUI() {
	}

	@Override
	public ArrayList<Node> getChildNodes() {
		return null;// there are no child-nodes
	}
}
