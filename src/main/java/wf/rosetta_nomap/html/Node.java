/*
 * A minimal DOM-style tree: each node keeps its parent, ordered children, an attribute table, a
 * name for elements and text for text nodes, tagged with a type code from the constants at the
 * end. Trees are built by Parser or appendChild, copied recursively through the copying
 * constructor and cloneNode, and torn down with release. Lookups by tag name search either the
 * direct children or the subtree depth-first, and getText and toString pass text extraction and
 * entity decoding to Utility.
 */
package wf.rosetta_nomap.html;

import android.util.Log;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

public class Node {
	public Node mParentNode;
	public ArrayList<Node> mChildNodes;
	public Document mDocument;
	public String mName;
	public String mId;
	public String mText;
	public int mNodeType;
	public Hashtable <String, String> mAttributes;

	public Node(Document doc, int nodeType) {
		mChildNodes = new ArrayList<Node>(10);
		mAttributes = new Hashtable <String, String>(20);
		mNodeType = nodeType;
		mDocument = doc;
	}

	/**
	 * Deep copy into doc. Children are rebuilt through cloneNode with the copy as their parent,
	 * and the copy's own mParentNode starts null.
	 */
	public Node(Document doc, Node n) {
		mChildNodes = new ArrayList<Node>(10);
		mAttributes = new Hashtable <String, String>(20);
		mNodeType = n.mNodeType;
		mName = n.mName;
		mText = n.mText;
		mParentNode = null;
		mDocument = doc;
		mId = n.mId;
		updateAttributes(n);
		int size = n.mChildNodes.size();
		for(int i = 0; i < size; i++) {
			mChildNodes.add(cloneNode(doc, n.mChildNodes.get(i)));
			mChildNodes.get(i).mParentNode = this;
		}
	}

	/**
	 * Fields are cleared before the children are released, and the children are released from last
	 * to first. Because mChildNodes is left null, a second call on the same node does nothing.
	 */
	public synchronized void release() {
		if(mChildNodes != null) {
			ArrayList<Node> childNodes = mChildNodes;
			mChildNodes = null;
			mAttributes.clear();
			mAttributes = null;
			mName = null;
			mText = null;
			mParentNode = null;
			mDocument = null;
			for(int i = childNodes.size() - 1; i >= 0; i--) {
				Node child = childNodes.get(i);
				child.release();
			}
			childNodes.clear();
		}
	}
	
	public void appendChild(Node node) {
		mChildNodes.add(node);
		node.mParentNode = this;
	}
	
	/**
	 * Looks only at direct children, comparing tag names ignoring case and skipping text nodes and
	 * nameless nodes.
	 */
	public ArrayList<Node> getElementsByTagNameInChildren(String tag) {
		ArrayList<Node> result = new ArrayList<Node>(mChildNodes.size());
		ArrayList<Node> childNodes = mChildNodes;
		int size = childNodes.size();
		for(int i = 0; i < size; i++) {
    		Node n = childNodes.get(i);
    		if(n.mNodeType != Node.TEXT_NODE && n.mName != null && n.mName.equalsIgnoreCase(tag)) {
    			result.add(n);
    		}
		}
		return result;
	}

	public ArrayList<Node> getElementsByTagName(String tag) {
		return getElementsByTagName(tag, false);
	}

	/**
	 * @param needIgnoreExpandSource - wf_expand_sourceところを無視するかどうか
	 */
	public ArrayList<Node> getElementsByTagName(String tag, boolean needIgnoreExpandSource) {
		ArrayList<Node> result = new ArrayList<Node>(30);
		_getElementsByTagName(tag, result, needIgnoreExpandSource);
		return result;
	}

	/**
	 * Pre-order walk: a match is added before its descendants, so results follow document order
	 * and the starting node can be included. Text nodes end their branch. With
	 * needIgnoreExpandSource set, a child carrying wf_expand_source is skipped with its whole
	 * subtree, but the starting node itself is never tested.
	 */
	public void _getElementsByTagName(String tag, ArrayList<Node> result, boolean needIgnoreExpandSource) {
		ArrayList<Node> childNodes = mChildNodes;
		int size = childNodes.size();
		if(mNodeType == TEXT_NODE) {
			return;
		}
		if(mName != null && mName.equalsIgnoreCase(tag)) {
			result.add(this);
		}
		for(int i = 0; i < size; i++) {
    		Node n = childNodes.get(i);
    		if(needIgnoreExpandSource && null != n.getAttribute("wf_expand_source")) {
    			continue;
    		}
    		n._getElementsByTagName(tag, result, needIgnoreExpandSource);
		}
	}
	
	/**
	 * Checks direct children only; a text node answers false.
	 */
	public boolean hasElementChild() {
		ArrayList<Node> childNodes = mChildNodes;
		int size = childNodes.size();
		if(mNodeType == TEXT_NODE) {
			return false;
		}
		for(int i = 0; i < size; i++) {
    		Node n = childNodes.get(i);
    		if(n.mNodeType == Node.ELEMENT_NODE) {
    			return true;
    		}
		}
		return false;
	}
	
	public String getAttribute(String name) {
		return mAttributes.get(name);
	}

	public boolean hasAttribute(String name) {
		return mAttributes.containsKey(name);
	}

	public void setAttribute(String name, String val) {
		mAttributes.put(name, val);
	}
	
	/**
	 * Merges n's attributes in: keys present in both take n's value, and keys found only here are
	 * kept.
	 */
	public void updateAttributes(Node n) {
  		Set<String> set = n.mAttributes.keySet();
		for(Iterator<String> itr = set.iterator(); itr.hasNext();) {
			String key = itr.next();
			mAttributes.put(key, n.mAttributes.get(key));
		}
	}
	
	public void printTree() {
		printTree(0);
	}
	
	/**
	 * Logs one line per node under the tag "Tree", indented two spaces per level, then recurses
	 * into the children in order.
	 */
	public void printTree(int depth) {
		StringBuffer buf = new StringBuffer();
		for(int i = 0; i < depth; i++) {
			buf.append("  ");
		}
		if(mNodeType == DOCUMENT_NODE) {
			buf.append("Document");
		}
		else if(mNodeType == TEXT_NODE) {
			buf.append("Text: ");
			buf.append(mText);
		}
		else if(mNodeType == ELEMENT_NODE) {
			buf.append(toString());
		}
		Log.d("Tree", buf.toString());
		for(int i = 0; i < mChildNodes.size(); i++) {
			mChildNodes.get(i).printTree(depth + 1);
		}
	}
	
	public String getText(boolean needRestore) {
		return Utility.getText(this, needRestore);
	}
	public String getText() {
		return getText(true);
	}

	/**
	 * Picks the copy's class from the node type, and for elements from the exact runtime class. A
	 * text node is rebuilt from its text alone, and any other type code yields null.
	 */
	public static Node cloneNode(Document doc, Node original) {
		Node n = null;
		if(original.mNodeType == Node.ELEMENT_NODE) {
			if(original.getClass().equals(FormElement.class)) {
				n = new FormElement(doc, (FormElement)original);
			}
			else {
				n = new Element(doc, (Element)original);
			}
		}
		else if(original.mNodeType == Node.TEXT_NODE) {
			n = new TextNode(doc, original.mText);
		}
		else if(original.mNodeType == Node.DOCUMENT_NODE) {
			n = new Document(doc, (Document)original);
		}
		return n;
	}
	
	/**
	 * Elements print as a start tag with single-quoted attributes in hash table order, not source
	 * order. Text nodes print with entities decoded.
	 */
	public String toString() {
		String retv;
		if(mNodeType == TEXT_NODE) {
			retv = getText();
		}
		else if(mNodeType == ELEMENT_NODE) {
	    	StringBuffer buf = new StringBuffer();
	    	buf.append("<");
	    	buf.append(mName);
	    	Set<String> set = mAttributes.keySet();
			for(Iterator<String> itr = set.iterator(); itr.hasNext();) {
				String key = itr.next();
				buf.append(" " + key + "=\'" + mAttributes.get(key) + "\'");
			}
	    	buf.append(">");
			retv = buf.toString();
		}
		else if(mNodeType == DOCUMENT_NODE) {
			retv = "Document Root";
		}
		else {
			retv = super.toString();
		}
		return retv;
	}

	/**
	 * The values are the W3C DOM node type codes for element, text and document.
	 */
	public static final int ELEMENT_NODE                   = 1;
	public static final int TEXT_NODE                      = 3;
	public static final int DOCUMENT_NODE                  = 9;
	
}
