/*
 * Shows a form submit input as an Android Button, or, when its style has a "toolbar" prefix,
 * builds no button and adds itself to the document's toolbar button list instead. preConstructUI
 * has to run before constructUIBeforeChildren, because for non-toolbar inputs the button it
 * creates is sized and placed there. A click submits the owning form unless the element carries
 * "disabled". Focus and touch switch the button background between a selector drawable and the
 * bgcolor attribute's color. replaceContent copies a new node's value attribute onto the button
 * text or the menu item title.
 */
package wf.rosetta_nomap.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.util.ArrayList;

import wf.rosetta_nomap.constants.UI;
import wf.rosetta_nomap.html.Document;
import wf.rosetta_nomap.html.Element;
import wf.rosetta_nomap.html.Node;

public class UISubmitInputElement extends UIInputElement {
	public Button mButton = null;
    public boolean mIsToolbarButton = false;
	public boolean mDisabled = false;
	public static int cPadding = 5;
	public int mPadding = cPadding;
	public MenuItem mMenuItem;

	public UISubmitInputElement(Element element, UIElement parentUIElement, String type, int id) {
		super(element, parentUIElement, type, id);
		// android.R.color.transparent is a resource id, not a color value; here it marks that no
		// text color has been chosen yet, and later checks compare against it.
		mTextColor = android.R.color.transparent;
		mSupportReplaceContent = true;
	}

	@Override
	public String getValue() {
		// The value attribute is unescaped with xmlRestore; without one, the
		// UI.Message.InputSubmit text is used.
		String value = "";
		if (mElement.hasAttribute("value")) {
			value = wf.rosetta_nomap.html.Utility.xmlRestore(mElement.getAttribute("value"));
		} else {
			value = UI.Message.InputSubmit;
		}
		return value;
	}

	@Override
	public ViewGroup constructUI(Context context, int width) {
		// No container of its own is built; the button goes straight into the parent in
		// constructUIBeforeChildren.
		return null;
	}
	
	@Override
	public int constructUIBeforeChildren(ViewGroup parentContainer, ArrayList<View> parentChildren,
			Context context, int width, int widthLeftInRow) {
		int widthLeftInNewRow = 0;
        if (mIsToolbarButton) {
            widthLeftInNewRow = super.constructUIBeforeChildren(parentContainer, parentChildren,
                    context, width, widthLeftInRow);
        } else {
            mButton.setPadding(mPadding, mPadding, mPadding, mPadding);
            int[] dimension = getDimension(mButton, width);
            // Width is the measured width plus four paddings, kept at least as large as the
            // height. For example, with measured {20, 40} and padding 2, 20 + 8 = 28 is below 40,
            // so the button is 40 by 40.
            int buttonWidth = dimension[0] + mPadding * 2 + mPadding * 2;
            if(buttonWidth < dimension[1])
                buttonWidth = dimension[1];
            int buttonHeight = dimension[1];
            ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
                    buttonWidth, buttonHeight);
            mButton.setLayoutParams(lp);
            // addViewToContainer returns the width left in the current row, and the base class
            // continues from that value.
            widthLeftInRow = Screen.addViewToContainer(parentContainer, parentChildren, mButton, buttonWidth, width, widthLeftInRow);
            widthLeftInNewRow = super.constructUIBeforeChildren(parentContainer, parentChildren,
                    context, width, widthLeftInRow);
        }
		return widthLeftInNewRow;
	}
	
	@Override
	public void replaceContent(Node n) {
        if(mButton != null) {
            String message = n.getAttribute("value");
            mButton.setText(message);
        } else if (mMenuItem != null) {
            mMenuItem.setTitle(n.getAttribute("value"));
        }
		super.replaceContent(n);
	}
	
	@Override
	public void preConstructUI(Context context, int width) {
		super.preConstructUI(context, width);
		mIsToolbarButton = hasStylePrefix("toolbar");
		if (mElement.hasAttribute("disabled")) {
			mDisabled = true;
		}
		if(!mIsToolbarButton) {
			mButton = new Button(context);
			String value = mElement.hasAttribute("value") ? mElement.getAttribute("value") : "Submit";
			mButton.setText(value);
			mButton.setEnabled(!mDisabled);
			mButton.setFocusable(!mDisabled);
			mButton.setOnClickListener(this);
	
			// Except when Screen.cWidth is 320, mFontSize is applied as raw pixels; at 320 it goes
			// through setTextSize(float), which Android reads as scaled sp units.
			if (Screen.cWidth != 320) {
				mButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, mFontSize);
			} else {
				mButton.setTextSize(mFontSize);
			}
			mButton.setSingleLine();
	
			if (hasStyle("text_color")) {
				String tColor = getStyle("text_color");
				// "normal" selects the default text color; a string Color.parseColor rejects
				// leaves mTextColor unchanged.
				if (tColor.equalsIgnoreCase("normal")) {
					mTextColor = UI.TextColor;
				} else {
					try {
						mTextColor = Color.parseColor(tColor);
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					}
				}
			}
			// The text color is set only for an explicit non-default choice, so otherwise the
			// Button keeps its theme color.
			if ((mTextColor != android.R.color.transparent) && (mTextColor != UI.TextColor)) {
				mButton.setTextColor(mTextColor);
			}
	
			// With a bgcolor, the text gets an explicit color if none was chosen. Padding drops to
			// 2 for the later sizing, and focus and touch listeners are attached. If the color
			// fails to parse, the catch skips all of this, listeners included.
			if (mElement.hasAttribute("bgcolor")) {
				try {
					if (mElement.getAttribute("bgcolor").equalsIgnoreCase("transparent")) {
						mButton.setBackgroundColor(Color.TRANSPARENT);
						if (mTextColor == android.R.color.transparent) {
							mTextColor = UI.TextColor;
							mButton.setTextColor(mTextColor);
						}
					} else {
						int c = Color.parseColor(mElement.getAttribute("bgcolor"));
						mButton.setBackgroundColor(c);
						if (mTextColor == android.R.color.transparent) {
							mTextColor = UI.TextColor;
							mButton.setTextColor(mTextColor);
						}
					}
					if (hasStyle("text_color")) {
						mButton.setTextColor(mTextColor);
					}
	
					if (Screen.cWidth != 320) {
						mButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, mFontSize);
					} else {
						mButton.setTextSize(mFontSize);
					}
					mPadding = 2;
					mButton.setOnFocusChangeListener(this);
					mButton.setOnTouchListener(this);
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				}
			}
		} 		
		// Toolbar inputs have no button; they are only recorded on the document for whatever
		// builds the toolbar.
		if (mIsToolbarButton) {
			Document xmlDoc = mElement.mDocument;
			xmlDoc.mToolbarButtons.add(this);
		}
	}

	@Override
	public void onClick(View view) {
		// This checks the attribute rather than mDisabled, and does nothing when the input belongs
		// to no form.
		if (!mElement.hasAttribute("disabled") && mForm != null) {
			mForm.mUIForm.submit();
		}
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (hasFocus) {
			highlight(true);
		} else {
			unHighlight(true);
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		int action = event.getAction();
		if (action == MotionEvent.ACTION_DOWN) {
			highlight(true);
		} else if (action == MotionEvent.ACTION_UP) {
			unHighlight(true);
		}
		return super.onTouch(v, event);
	}

	@Override
	public void highlight(boolean isRoot) {
		if (mButton != null) {
			mButton.setBackgroundResource(android.R.drawable.list_selector_background);
		}
		// The base class is always given false, whatever isRoot is.
		super.highlight(false);
	}

	@Override
	public void unHighlight(boolean isRoot) {
		// Color 0 equals Color.TRANSPARENT, so a missing or unparseable bgcolor clears the
		// background when the highlight ends.
		int color = 0;
		if (mElement.hasAttribute("bgcolor")) {
			try {
				if (mElement.getAttribute("bgcolor").equalsIgnoreCase("transparent")) {
					color = Color.TRANSPARENT;
				} else {
					color = Color.parseColor(mElement.getAttribute("bgcolor"));
				}
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
		if (mButton != null) {
			mButton.setBackgroundColor(color);
		}
		super.unHighlight(false);
	}
}
