/*
 * An element that Parser creates for tags named exactly "form". It adds a list of input UI
 * elements and a form UI object, both nulled by release before the node itself is released.
 */
package wf.rosetta_nomap.html;

import java.util.ArrayList;

import wf.rosetta_nomap.ui.UIFormElement;
import wf.rosetta_nomap.ui.UIInputElement;

public class FormElement extends Element {
	public ArrayList<UIInputElement> mElements = new ArrayList<UIInputElement>(10);
	public UIFormElement mUIForm;
	
	public FormElement(Document doc, String tag) {
		super(doc, tag);
	}

	public synchronized void release() {
		mUIForm = null;
		mElements = null;
		super.release();
	}
	
	public FormElement(Document doc, FormElement original) {
		super(doc, original);
	}

}
