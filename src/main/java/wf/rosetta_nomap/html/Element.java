/*
 * A plain tag node: one constructor sets the tag name, the other deep-copies another element.
 */
package wf.rosetta_nomap.html;

public class Element extends Node {
	public Element(Document doc, String tag) {
		super(doc, Node.ELEMENT_NODE);
		mName = tag;
	}

	public Element(Document doc, Element original) {
		super(doc, original);
	}

}
