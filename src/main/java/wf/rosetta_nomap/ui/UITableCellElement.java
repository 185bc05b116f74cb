/*
 * Renders a table cell as a vertical LinearLayout whose width comes from the table's per-column
 * widths. Each cell registers with its parent row when constructed. After layout it raises the
 * row's mMaxHeight to its own height, so the row tracks its tallest cell. replaceContent repaints
 * the background when a new node's bgcolor differs.
 */
package wf.rosetta_nomap.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import wf.rosetta_nomap.constants.UI;
import wf.rosetta_nomap.html.Element;
import wf.rosetta_nomap.html.Node;

public class UITableCellElement extends UIElement {
	private UITableRowElement mTableRowElement;

	public UITableCellElement(Element e, UIElement parentUIElement) {
		super(e, parentUIElement);
		// The parent must be a UITableRowElement. With a null parent nothing is registered, and
		// the later construction steps need the row.
		mTableRowElement = (UITableRowElement) parentUIElement;
		if (parentUIElement != null) {
			mTableRowElement.mUICells.add(this);
		}
		mSupportReplaceContent = true;
	}
	
	@Override
	public ViewGroup constructUI(Context context, int width) {
		LinearLayout mainView = new LinearLayout(context);
		mainView.setGravity(UI.TableCellVerticalAlign);
		// Width comes from the table's per-column widths, indexed by this cell's position in its
		// row; a cell beyond the first sized row's columns takes the last column's width.
		int[] widths = mTableRowElement.mTableElement.mCellWidth;
		int index = mTableRowElement.cellIndex(mElement);
		// Example: with widths {100, 80}, index 1 gets 80 and index 3 also gets 80. With no widths
		// at all, the width argument is used.
		mWidth = index < widths.length ? widths[index] : widths.length > 0 ? widths[widths.length - 1] : width;
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(mWidth,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		mainView.setLayoutParams(lp);
		mainView.setOrientation(LinearLayout.VERTICAL);
		mView = mainView;

		if (mElement.hasAttribute("bgcolor")) {
			try {
				if (mElement.getAttribute("bgcolor").equalsIgnoreCase("transparent")) {
					mBgColor = android.R.color.transparent;
				} else {
					mBgColor = Color.parseColor(mElement.getAttribute("bgcolor"));
				}
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
		// The transparent resource id marks "no background", so a background is set only for a
		// parsed color.
		if (mBgColor != android.R.color.transparent) {
			mainView.setBackgroundColor(mBgColor);
		}
		return mainView;
	}

	@Override
	public void postConstructUI(Context context, int width) {
		super.postConstructUI(context, width);
		int height = UIElement.getHeight(mView, mWidth);
		if (height > mTableRowElement.mMaxHeight) {
			mTableRowElement.mMaxHeight = height;
		}
	}
	
	@Override
	public void replaceContent(Node n) {
		// A missing or unparseable bgcolor gives 0 (transparent); the view is repainted only when
		// the color differs from the stored one.
		int color = 0;
		if (n.hasAttribute("bgcolor")) {
			try {
				if (n.getAttribute("bgcolor").equalsIgnoreCase("transparent")) {
					color = Color.TRANSPARENT;
				} else {
					color = Color.parseColor(n.getAttribute("bgcolor"));
				}
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
		if(mBgColor != color) {
			mBgColor = color;
			mView.setBackgroundColor(color);
		}
		super.replaceContent(n);
	}
}
