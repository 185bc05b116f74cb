/*
 * Builds one table row and, when exactly one cell holds nothing but a plain link, makes the whole
 * row act as that link. preConstructUI reads "bgcolor" and looks for that link. constructUI then
 * gives a focusable view to a linked row, or a coloured view when the row or table has a colour,
 * taking the table's colour when the row has none. postConstructUI sets each cell in mUICells to
 * its mWidth and mMaxHeight. The constructor expects its parent to be a UITableElement and keeps
 * the shared tables so it can pass them to the link elements it creates.
 */
package wf.rosetta_nomap.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Hashtable;

import wf.rosetta_nomap.html.Element;
import wf.rosetta_nomap.html.Node;

public class UITableRowElement extends UIElement {
	
	/**
	 * Set together with mRowLink only when exactly one qualifying link cell was found.
	 */
	private boolean mHasRowLink = false;
	private UILinkElement mRowLink;
	
	/**
	 * Stays -1 unless raised elsewhere; as a layout height, -1 is the value of FILL_PARENT.
	 */
	public int mMaxHeight = -1;
	
	public UITableElement mTableElement;
	public UpdateUIHandler mUpdateUIHandler;
	
	/**
	 * Sized to the row's td count; this class only reads it and never adds entries.
	 */
	public ArrayList<UITableCellElement> mUICells;
	
	private OnNavigateListener mNavigator;
	public Hashtable<String, UIElement> mUIElements;
	public OnIntentListener mIntentor;
	public int[] mUIElementCounter;
	public ArrayList<UIElement> mDisposeElements;
	public Hashtable<String, Screen.TextViewTextColor> mIDTextViews;
	public Hashtable<String, UIElement> mIDUIElements;
	
	public UITableRowElement(Element element, UIElement parentUIElement, 
			OnNavigateListener nav,
			UpdateUIHandler updateUIHandler, 
			Hashtable<String, UIElement> uiElements, 
			OnIntentListener in,
			int[] counter, 
			ArrayList<UIElement> disposeElements,
			Hashtable<String, Screen.TextViewTextColor> idTextViews,
			Hashtable<String, UIElement> idUIElements) {
		super(element, parentUIElement);
		
		// The cast throws when the parent is another UIElement type, while a null parent passes
		// and leaves mTableElement null.
		this.mTableElement = (UITableElement)parentUIElement;
		this.mUpdateUIHandler = updateUIHandler;
		this.mNavigator = nav;
		this.mUIElements = uiElements;
		this.mIntentor =  in;
		this.mUIElementCounter = counter;
		this.mDisposeElements = disposeElements;
		this.mIDTextViews = idTextViews;
		this.mIDUIElements = idUIElements;
		
		this.mUICells = new ArrayList<UITableCellElement>(
				element.getElementsByTagNameInChildren("td").size());
	}
	
	@Override
	public void dispose() {
		// Drops references to the shared tables before the base class disposes itself.
		this.mNavigator = null;
		this.mUIElements = null;
		this.mIntentor = null;
		this.mDisposeElements = null;
		this.mIDTextViews = null;
		this.mIDUIElements = null;
		
		super.dispose();
	}
	
	@Override
	public void preConstructUI(Context context, int width) {
		super.preConstructUI(context, width);
		
		boolean hasAttribute = mElement.hasAttribute("bgcolor");
		try {
			if (hasAttribute) {
				int color = android.R.color.transparent;
				// Same colour rule as the table: "transparent" keeps the marker, and a bad colour
				// is caught and ignored.
				if (!mElement.getAttribute("bgcolor").equalsIgnoreCase("transparent"))
					color = Color.parseColor(mElement.getAttribute("bgcolor"));
				mBgColor = color;
			}
		} catch (IllegalArgumentException e1) {
			e1.printStackTrace();
		}
		
		// find out whether exactly one cell of the row holds only a single link
		ArrayList<Node> tds = 
			mElement.getElementsByTagNameInChildren("td");
		
		if (tds.size() == 0) {
			tds = 
				mElement.getElementsByTagNameInChildren("th");
		}
		int tdChildLength;
		Node node;
		ArrayList<Node> tdChilds;
		int tdChildsLength;
		UIElement tmpChild;
		UILinkElement linkChild;
		UILinkElement link = null;
		int count = 0;
		int length = tds.size();

		for (int i = 0; i < length; i++) {
			Element td = (Element)tds.get(i);
			tdChildLength = 0;
			tdChilds = td.mChildNodes;
			tdChildsLength = tdChilds.size();
			linkChild = null;
			for (int j = 0; j < tdChildsLength; j++) {
				node = tdChilds.get(j);
				switch (node.mNodeType) {
				case Node.ELEMENT_NODE:
					// Every direct "a" child is turned into a UI element through the factory with
					// this row's shared state, and it is kept only if the result is a
					// UILinkElement.
					if (((Element)node).mName.equalsIgnoreCase("a")) {
						tmpChild = Screen.cUIElementFactory.createUIElement(
								(Element)node, null, this.mNavigator, 
								this.mUpdateUIHandler, this.mUIElements,
								this.mIntentor,
								this.mUIElementCounter, 
								this.mDisposeElements,
								this.mIDTextViews,
								this.mIDUIElements);
						
						if (tmpChild instanceof UILinkElement) {
							linkChild = (UILinkElement)tmpChild;
						}
					}
					// Any element child counts toward the cell's child total, whether it is a link
					// or not.
					tdChildLength++;
					break;
				case Node.TEXT_NODE:
					if (!wf.rosetta_nomap.html.Utility.getText(node).equals("")) {
						tdChildLength++;
					}
					break;
				}
			}
			// A cell qualifies only when its single child is a link without the "button" style or
			// a "toolbar" style prefix. Two such cells give count 2, and the row gets no link.
			if (tdChildLength == 1 && linkChild != null) {
				if (!linkChild.hasStyle("button") &&
						!linkChild.hasStylePrefix("toolbar")) {
					link = linkChild;					
					count++;
				}
			}
		}
		
		if (count == 1) {
			mHasRowLink = true;
			mRowLink = link;
		}
	}
	
	
	@Override
	public ViewGroup constructUI(Context context, int width) {
		if (mHasRowLink) {
			ViewGroup v = super.constructUI(context, width);
			setFocusable(v);
			// A linked row takes the table's colour only while its own colour is still the
			// transparent marker.
			if (mBgColor == android.R.color.transparent && 
					mTableElement.mBgColor != android.R.color.transparent) {
				v.setBackgroundColor(mTableElement.mBgColor);
				mBgColor = mTableElement.mBgColor;
				Log.d("UIElement", "TableRowElement: " + Integer.toString(mBgColor));
			}
			return v;
		} else if (mBgColor != android.R.color.transparent ||
				mTableElement.mBgColor != android.R.color.transparent) {
			ViewGroup v = super.constructUI(context, width);
			int color = mBgColor;
			if (color == android.R.color.transparent) {
				color = mTableElement.mBgColor;
			}
			v.setBackgroundColor(color);
			mBgColor = color;
			return v;
		} else {
			return null;
		}
	}
	
	@Override
	public int constructUIBeforeChildren(ViewGroup currentContainer,
			ArrayList<View> rowViews, Context context, int width,
			int widthLeft) {
		// The container is recorded as this row's view before the base class fills it.
		mView = currentContainer;
		return super.constructUIBeforeChildren(currentContainer, rowViews,
				context, width, widthLeft);
	}
	
	@Override
	public void postConstructUI(Context context, int width) {
		// Adjust cell width
		UITableCellElement td;
		ViewGroup v;
		ArrayList<UITableCellElement> cells = this.mUICells;
		
		// Each cell's view gets the cell's mWidth and the row's mMaxHeight, so every entry must
		// already have its view.
		for(int i = cells.size() - 1; i >= 0; i--) {
			td = cells.get(i);
			v = td.mView;
			v.setLayoutParams(new LinearLayout.LayoutParams(td.mWidth, this.mMaxHeight));
		}
		
		super.postConstructUI(context, width);
	}
	
	/**
	 * Only the "td" children of the row are its child nodes.
	 */
	@Override
	public ArrayList<Node> getChildNodes() {
		// Only direct td children count, so a row made of th cells yields an empty list here.
		return this.mElement.getElementsByTagNameInChildren("td");
	}
	
	/**
	 * Return the index of the table cell that is given, or -1 if it is not
	 * a cell of this row.
	 */
	public int cellIndex(Element cell) {
		ArrayList<Node> tds = this.getChildNodes();
		int length = tds.size();
		for(int i = 0; i < length; i++) {
			// Cells are matched with equals against the same direct-td list that getChildNodes
			// returns.
			if (tds.get(i).equals(cell)) {
				return i;
			}
		}
		return -1;
	}
	
	// EVENTS
	@Override
	public void onClick(View view) {
		super.onClick(view);
		// The click is passed on to the row's link, so tapping anywhere in the row follows it.
		mRowLink.onClick(view);
	}
	
}
