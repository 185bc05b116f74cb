/*
 * Base for form inputs: records the input's type and id and, when constructed, adds itself to the
 * element list of the nearest enclosing form. It builds no view of its own and reports no child
 * nodes.
 */
package wf.rosetta_nomap.ui;

import android.content.Context;
import android.view.ViewGroup;

import java.util.ArrayList;

import wf.rosetta_nomap.html.Element;
import wf.rosetta_nomap.html.FormElement;
import wf.rosetta_nomap.html.Node;

public class UIInputElement extends UIElement {

	public int mID;// ID of Input Element
	public String mType = "text"; // type of Input Element
	public FormElement mForm; // FormElement which Input belongs to

	public UIInputElement( Element element, UIElement parentUIElement,
			String type, int id ) {
		super(element, parentUIElement);

		mType = type;
		mID = id;

		// Walks up the parents to the first node named form, ignoring case; an input outside any
		// form keeps mForm null and is registered nowhere.
		Node ancestor = element.mParentNode;
		while (ancestor != null) {
			if (ancestor.mName.equalsIgnoreCase("form")) {
				mForm = (FormElement) ancestor;
				break;
			}
			ancestor = ancestor.mParentNode;
		}

		if (mForm != null) {
			mForm.mElements.add(this);
		}
	}

	@Override
	public void dispose() {
		mForm = null;

		super.dispose();
	}

	@Override
	public ViewGroup constructUI(Context context, int width) {
		return null;
	}

	public String getName() {
		return (mElement.hasAttribute("name")) ? mElement
				.getAttribute("name") : "";
	}

	@Override
	public ArrayList<Node> getChildNodes() {
		return null;// there are no child-nodes
	}
}
