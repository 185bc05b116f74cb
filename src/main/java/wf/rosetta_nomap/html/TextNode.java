package wf.rosetta_nomap.html;

/**
 * A text node: its text is kept in mText, as the parser and the copy code read it.
 */
public class TextNode extends Node {
	public TextNode(Document doc, String text) {
		super(doc, Node.TEXT_NODE);
		mText = text;
	}
}
