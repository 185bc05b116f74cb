package wf.rosetta_nomap.ui;

import wf.rosetta_nomap.html.Element;

/**
 * A hidden input: no view, its value is its value attribute.
 */
public class UIHiddenInputElement extends UIInputElement {

	public UIHiddenInputElement(Element element, UIElement parentUIElement, String type, int id) {
		super(element, parentUIElement, type, id);
	}

	@Override
	public String getValue() {
		return mElement.hasAttribute("value") ? mElement.getAttribute("value") : "";
	}

	@Override
	public void setValue(Object value) {
		mElement.setAttribute("value", (String) value);
	}
}
