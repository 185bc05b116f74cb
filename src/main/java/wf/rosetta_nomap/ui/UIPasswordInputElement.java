/*
 * Hides typed characters by setting a password transformation after the text box's usual update.
 */
package wf.rosetta_nomap.ui;

import android.text.method.PasswordTransformationMethod;

import wf.rosetta_nomap.html.Element;

/**
 * A text input that hides what is typed.
 */
public class UIPasswordInputElement extends UITextInputElement {

	public UIPasswordInputElement(Element element, UIElement parentUIElement, String type,
			int id, UpdateUIHandler updateUIHandler) {
		super(element, parentUIElement, type, id, updateUIHandler);
	}

	@Override
	public synchronized void onUpdateUI() {
		super.onUpdateUI();
		// Applied after super.onUpdateUI() on each call, so the masking holds after every update.
		mTextBox.setTransformationMethod(PasswordTransformationMethod.getInstance());
	}
}
