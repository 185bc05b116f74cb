/*
 * Turns an HTML table into an optional title bar followed by its rows, and works out a pixel width
 * for every column. preConstructUI runs first: it fills mCellWidth from the first row that lacks
 * "wf_expand_source", then reads "bgcolor" into mBgColor, which the row elements read later.
 * constructUIBeforeChildren takes the title from the "title" attribute or else the first th, and
 * stores that th's parent row in mIgnoredTitle. getChildNodes builds and caches the row list on
 * its first call. Only calls made after mIgnoredTitle is set drop the title row from that list.
 */
package wf.rosetta_nomap.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import wf.rosetta_nomap.constants.UI;
import wf.rosetta_nomap.html.Element;
import wf.rosetta_nomap.html.Node;

/**
 * This class is used for handling table element.
 * It calculates the width of each cell and adds an optional title bar
 * taken from the "title" attribute or the first th element.
 */
public class UITableElement extends UIElement {
	
	/**
	 * Padding in pixels applied to all four sides of the title TextView.
	 */
	public static int TitlePadding = 5;
	
	/**
	 * Filled on the first getChildNodes call and reused afterwards, so removing the title row from
	 * it lasts for every later call.
	 */
	private ArrayList<Node> mRowNodes;
	/**
	 * One width per cell of the measured row, in that row's td (or th) order; stays null when the
	 * table has no usable row.
	 */
	public int[] mCellWidth;
	
	// background color
	public boolean mIsTransparent = false;
	/**
	 * The transparent resource id is kept as the "no colour given" marker, and rows compare
	 * against exactly this value.
	 */
	public int mBgColor = android.R.color.transparent;
	
	/**
	 * Row node whose th supplied the title; it is left out of the rows.
	 */
	public Node mIgnoredTitle = null;
	
	public UITableElement(Element element, UIElement parentUIElement) {
		super(element, parentUIElement);
		mIsTransparent = this.hasStyle("transparent");
	}
	
	@Override
	public ArrayList<Node> getChildNodes() {
		ArrayList<Node> nodeList = mRowNodes;
		
		if (nodeList == null) {
			// Rows come from the first direct tbody child when one exists, otherwise from the
			// direct tr children of the table.
			nodeList = 
				mElement.getElementsByTagNameInChildren("tbody");
			if (nodeList.size() > 0) {
				nodeList = 
					nodeList.get(0).getElementsByTagNameInChildren("tr");
			} else {
				nodeList = mElement.getElementsByTagNameInChildren("tr");
			}
			mRowNodes = nodeList;
		}
		
		if (this.mIgnoredTitle != null) {
			// Removal works on the cached list itself, so repeating it on later calls finds
			// nothing more to remove.
			nodeList.remove(mIgnoredTitle);
		}
		
		return nodeList;
	}
	
	@Override
	public void preConstructUI(Context context, int width) {
		super.preConstructUI(context, width);
		
		// Widths are computed from the full available width before the background colour is read.
		calculateCellWidth(width);
		
		boolean hasAttribute = mElement.hasAttribute("bgcolor");
		try {
			if (hasAttribute) {
				int color = android.R.color.transparent;
				// "transparent" keeps the marker; any other value goes through Color.parseColor,
				// whose IllegalArgumentException on an unknown colour is caught below and leaves
				// mBgColor unchanged.
				if (!mElement.getAttribute("bgcolor").equalsIgnoreCase("transparent"))
					color = Color.parseColor(mElement.getAttribute("bgcolor"));
				mBgColor = color;
			}
		} catch (IllegalArgumentException e1) {
			e1.printStackTrace();
		}
		
	}
	
	/**
	 * This function is designed to calculate the appropriate width of 
	 * each cell
	 */
	private void calculateCellWidth(int width) {
		// find first tr which does not have the wf_expand_source attribute
		ArrayList<Node> trs =
			mElement.getElementsByTagName("tr");
		
		if(trs.size() == 0 ) {
			return;
		}
		Element tr = null;
		int trsLength = trs.size();
		// The first row without "wf_expand_source" is the one measured; if every row has it, no
		// widths are set.
		for (int i = 0; i < trsLength; i++) {
			Element tmpTr = (Element)trs.get(i);
			if (!tmpTr.hasAttribute("wf_expand_source")) {
				tr = tmpTr;
				break;
			}
		}
		
		if (tr == null) {
			return;
		}
		
		// Find all td or th elements
		ArrayList<Node> tds = 
			tr.getElementsByTagNameInChildren("td");
		
		// th cells are used only when the row has no td cells at all.
		if (tds.size() == 0) {
			tds = 
				tr.getElementsByTagNameInChildren("th");
		}
		
		int length = tds.size();
		int cellWidth;
		// checkedTds always equals the number of cells still at -1, and trWidth is the width left
		// for them.
		int checkedTds = length;
		int[] tdWidths = new int[length];
		int trWidth = 0;
		
		for (int i = 0; i < length; i++) {
			tdWidths[i] = -1;
		}
		
		trWidth = width;
		// Get width from td attribute
		for (int i = 0; i < length; i++) {
			Element td = (Element)tds.get(i);
			if (td.hasAttribute("width")) {
				String widthStr = td.getAttribute("width");
				boolean hasPercentage = false;
				// '%' must follow at least one character; "50%" on width 320 gives
				// floor(320*50/100.0) = 160. A value that fails to parse is logged and the cell
				// stays unsized.
				if (widthStr.indexOf('%') > 0) {
					hasPercentage = true;
					widthStr = widthStr.replace("%", "");
				}
				try {
				int parsedWidth = Integer.parseInt(widthStr);
				if (hasPercentage){
					tdWidths[i] = (int)Math.floor(width*parsedWidth/100.0);
				} else {
					tdWidths[i] = parsedWidth;
				}
				
				trWidth = trWidth - tdWidths[i];
				checkedTds--;
				} catch (Exception ex) {
					Log.e("ERROR", "ERROR IN CODE:" + ex.toString());
				}
			}
		}
		
		// Define width for each cell
		if (checkedTds > 0) {
			for (int i = 0; i < length; i++) {
				if (tdWidths[i] < 0) {
					Element td = (Element)tds.get(i);
					UITableCellElement cell = new UITableCellElement(td, null);
					ArrayList<Node> imgs = td.getElementsByTagName("img");
					ArrayList<Node> iframes = td.getElementsByTagName("iframe");
					int tdChildLength = 0;
					ArrayList<Node> tdChilds = td.mChildNodes;
					int tdChildsLength = tdChilds.size();
					Node node;
					for (int j = 0; j < tdChildsLength; j++) {
						node = tdChilds.get(j);
						switch (node.mNodeType) {
						case Node.ELEMENT_NODE:
							tdChildLength++;
							break;
						case Node.TEXT_NODE:
							if (!wf.rosetta_nomap.html.Utility.getText(node).equals("")) {
								tdChildLength++;
							}
							break;
						}
					}
					
					// A cell is sized by its content only when it has exactly one non-empty child
					// and holds exactly one img or one iframe whose parent is the td itself.
					if (tdChildLength == 1 &&
						((imgs.size() == 1 &&
								imgs.get(0).mParentNode.equals(td)) ||
							(iframes.size() == 1 &&
									iframes.get(0).mParentNode.equals(td))))
					{
						// Requiring more than one unsized cell keeps at least one cell at -1 to
						// take the leftover share, so the division below never sees zero.
						if (checkedTds > 1) {
							if (imgs.size() > 0) {
								Element imgEl = (Element)imgs.get(0);
								// Image width, plus Screen.cPaddingLeft and cPaddingRight when the
								// cell has the "padding" style, becomes the cell width.
								UIImageElement img = new UIImageElement(imgEl, null, null);
								int imgWidth = img.getImageWidth();
								tdWidths[i] = imgWidth;
								
								if (cell.hasStyle("padding")) {
									tdWidths[i] = tdWidths[i] + Screen.cPaddingLeft +
									Screen.cPaddingRight;
								}
								
								trWidth = trWidth - tdWidths[i];
								checkedTds--;
								// The measured size is written onto the img element's attributes,
								// so the element now carries explicit width and height.
								imgEl.setAttribute("width", Integer.toString(imgWidth));
								imgEl.setAttribute("height", Integer.toString(img.getImageHeight()));
								
							} else if (iframes.size() > 0) {
								Element iframeEl = (Element)iframes.get(0);
								// An iframe counts only with a numeric "width" attribute;
								// otherwise its cell stays for the equal share.
								if (iframeEl.hasAttribute("width")) {
									try {
										int iframeWidth = Integer.parseInt(iframeEl.getAttribute("width"));
										tdWidths[i] = iframeWidth;
										
										if (cell.hasStyle("padding")) {
											tdWidths[i] = tdWidths[i] + Screen.cPaddingLeft +
											Screen.cPaddingRight;
										}
										
										trWidth = trWidth - tdWidths[i];
										checkedTds--;
									} catch (NumberFormatException e) {
										e.printStackTrace();
									}
								}
							}
						}
					}
				}
			}
			
			for (int i = 0; i < length; i++) {
				if (tdWidths[i] < 0) {
					// Unsized cells split the rest evenly: width 300, one cell fixed at 100 and
					// two unsized gives floor(200/2) = 100 each, while three unsized with 100 left
					// get 33 each.
					cellWidth = (int)Math.floor((float)trWidth/checkedTds);
					tdWidths[i] = cellWidth;
				}
			}
		}
		
		// When checkedTds is 0, every width came from attributes or content.
		mCellWidth = tdWidths;
	}
	
	@Override
	public int constructUIBeforeChildren(
			ViewGroup currentContainer, 
			ArrayList<View> rowViews, 
			Context context, 
			int width,
			int widthLeft) {
		
		// The base class runs first; its returned width left is passed on to the title view.
		int ret = super.constructUIBeforeChildren(currentContainer, rowViews,
				context, width, widthLeft);
		
		String title = null;
		
		if (mElement.hasAttribute("title")) {
			title = mElement.getAttribute("title").trim();
		} else {
			// The first th anywhere under the table supplies the title text, and its parent row is
			// then hidden from the rows.
			ArrayList<Node> ths = mElement.getElementsByTagName("th");
			if (ths.size() > 0) {
				Node th = ths.get(0);
				title = th.getText();
				mIgnoredTitle = th.mParentNode;
			}
		}
		
		if (title != null) {
			TextView tv = new TextView(context);
			// Only on screens exactly 320 wide is the small size passed in default scaled units;
			// otherwise the normal size is given in raw pixels.
			if (Screen.cWidth != 320) {
				tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, UI.TextSizeNormal);
			} else {
				tv.setTextSize(UI.TextSizeSmall);
			}
			tv.setPadding(UITableElement.TitlePadding, UITableElement.TitlePadding, UITableElement.TitlePadding, UITableElement.TitlePadding);
			tv.setTypeface(Typeface.DEFAULT_BOLD);
			tv.setTextColor(UI.TableTitleTextColor);
			tv.setText(title);
			tv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			
			tv.setBackgroundResource(android.R.drawable.title_bar);
			
			// The title spans the full width, and the returned value is the width left after
			// adding it.
			ret = Screen.addViewToContainer(currentContainer, rowViews, tv, ViewGroup.LayoutParams.FILL_PARENT,
					width, ret);
		}
		
		return ret;
	}
	
	
}
