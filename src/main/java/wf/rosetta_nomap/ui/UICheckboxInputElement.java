/*
 * Wraps an Android CheckBox whose form value is the element's value attribute when checked and an
 * empty string otherwise.
 */
package wf.rosetta_nomap.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import java.util.ArrayList;

import wf.rosetta_nomap.html.Element;

public class UICheckboxInputElement extends UIInputElement {

	private CheckBox mCheckBox;
	public UICheckboxInputElement(Element element, UIElement parentUIElement, String type, int id) {
		super(element, parentUIElement, type, id);
	}

	@Override
	public String getValue() {
		// With value="yes" this gives "yes" when checked and "" when unchecked.
		return ((isChecked()) ? mElement.getAttribute("value") : "");
	}

	@Override
	public void setValue(Object v) {
		String value = (String) v;
		
		//Restore Content
		if ( (mElement.getAttribute("value")).equals(value) ) {
			mCheckBox.setChecked(true);
		} else {
			mCheckBox.setChecked(false);
		}
	}	
	
	/**
	 * mCheckBox exists only after preConstructUI.
	 */
	public boolean isChecked () {
		return mCheckBox.isChecked();
	}

	@Override
	public int constructUIBeforeChildren(ViewGroup currentContainer, ArrayList<View> rowViews, Context context, int screenWidth, int widthLeft) {

		int buttonWidth = getWidth(mCheckBox, screenWidth);
		
		return super.constructUIBeforeChildren (
				currentContainer,
				rowViews,
				context, 
				screenWidth,
				Screen.addViewToContainer(currentContainer, rowViews, mCheckBox, buttonWidth, screenWidth, widthLeft) );
	}
	
	@Override
	public void preConstructUI(Context context, int screenWidth) {
		super.preConstructUI(context, screenWidth);
		mCheckBox = new CheckBox(context);
		// Presence alone checks the box, so checked="false" still starts checked.
		if ( mElement.hasAttribute("checked") ){
			mCheckBox.setChecked(true);
		}
	}
}
