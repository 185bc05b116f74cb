/*
 * Multi-line text area built on the text input: the constructor turns off single-line mode, and
 * each update sets four lines, top gravity, and text from "value" or else from the element's own
 * text.
 */
package wf.rosetta_nomap.ui;

import android.view.Gravity;

import wf.rosetta_nomap.html.Element;

public class UITextareaElement extends UITextInputElement {
	public UITextareaElement(Element element, UIElement parentUIElement, 
					String type, int id, UpdateUIHandler updateUIHandler) {
		super(element, parentUIElement, type, id, updateUIHandler);
		// Must be set before onUpdateUI creates the EditText, which reads it only then.
		this.mSingleLine = false;
	}
	
	@Override
	public synchronized void onUpdateUI() {
		super.onUpdateUI();
		this.mTextBox.setLines(4);
		this.mTextBox.setGravity(Gravity.TOP);
		// Replaces the text the parent just set, falling back to the element's text content when
		// there is no "value".
		if (mElement.hasAttribute("value")) {
			mTextBox.setText(mElement.getAttribute("value"));
		} else {
			mTextBox.setText(wf.rosetta_nomap.html.Utility.getText(this.mElement));
		}
	}
}
