package wf.rosetta_nomap.ui;

import android.content.Context;
import android.view.ViewGroup;

import java.util.ArrayList;

import wf.rosetta_nomap.html.Element;
import wf.rosetta_nomap.html.FormElement;
import wf.rosetta_nomap.html.Node;

/**
 * Base for form inputs. It registers itself with the nearest enclosing form; mForm stays null
 * outside a form.
 */
public class UIInputElement extends UIElement {

	public int mID;// ID of Input Element
	public String mType = "text"; // type of Input Element
	public FormElement mForm; // FormElement which Input belongs to

	public UIInputElement( Element element, UIElement parentUIElement,
			String type, int formID ) {
		super(element, parentUIElement);

		mType = type;
		mID = formID;

		Node tmpEl = element.mParentNode;
		while (tmpEl != null) {
			// Any ancestor named "form", in any case, must be a FormElement or the cast throws.
			if (tmpEl.mName.equalsIgnoreCase("form")) {
				mForm = (FormElement) tmpEl;
				break;
			}
			tmpEl = tmpEl.mParentNode;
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

	/**
	 * Empty string when the name attribute is missing.
	 */
	public String getName() {
		return (mElement.hasAttribute("name")) ? mElement
				.getAttribute("name") : "";
	}

	@Override
	public ArrayList<Node> getChildNodes() {
		return null;// there are no child-nodes
	}
}
