/*
 * Holds the root of a parsed page tree plus lookups that Parser fills while it builds the tree:
 * the tab bar, header and footer divs, wf_id nodes, wf_action values, onload elements and the
 * template name. The copy constructor duplicates the tree through Node's copying constructor.
 * release drops these references and then releases the tree, and searchHeaderFooter recomputes the
 * header and footer from the current tree.
 */
package wf.rosetta_nomap.html;

import android.net.Uri;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Random;

import wf.rosetta_nomap.ui.UIElement;

public class Document extends Node {
	private static Random cRandomGenerator = new Random();
	
	/**
	 * Number of start tags plus text and CDATA events that Parser saw, empty text included.
	 */
	public int mCounter;
	public Uri mBaseUri;
	public int mUUID;
	public Node mTabElement;
	public Node mHeaderElement;
	public Node mFooterElement;
	public Object mMapElement;
	public boolean mHasMap = false;
	public ArrayList<UIElement> mToolbarButtons = new ArrayList<UIElement>(10);
	public ArrayList<String> mActions = new ArrayList<String>();
	public ArrayList<Element> mOnLoadElements = new ArrayList<Element>(10);
	public ArrayList<Node> mIDNodes = null;
	public Hashtable<String, Node> mIDNodesDict = null;
	public int mIDCounter = 0;
	public String mTemplate = null;
	public int mCacheType = 0;
	public int mSeparatorColor = -1;
	public boolean mIsBackground = false;
	public boolean mIsUpdateScreen = false;
    public boolean mHasWFSource = false;

	/**
	 * The root has no owning document. Each new document gets a random mUUID.
	 */
	public Document(Uri uri) {
		super(null, DOCUMENT_NODE);
		mBaseUri = uri;
        mUUID = cRandomGenerator.nextInt();
	}
	
	/**
	 * Only mBaseUri and mUUID are carried over, so mIDNodes and the header, footer and tab
	 * references start null in the copy.
	 */
	public Document(Document doc, Document original) {
		super(doc, original);
		mBaseUri = original.mBaseUri;
		mUUID = original.mUUID;
	}
	
	public synchronized void release() {
		mToolbarButtons.clear();
		mTabElement = null;
		mHeaderElement = null;
		mFooterElement = null;
		mBaseUri = null;
		mToolbarButtons = null;
		mMapElement = null;
		if(mIDNodes != null) {
			mIDNodes.clear();
			mIDNodes = null;
		}
		super.release();
	}
	
	/**
	 * body直下のdivのwf_styleからheaderとfooterを取り直す
	 */
	public void searchHeaderFooter() {
		ArrayList<Node> tagList = getElementsByTagName("body");
		if(tagList.size() == 0) {
			return;
		}
		
		Element body = (Element)tagList.get(0);
		// Only the first body's direct div children are checked. A later match overwrites an
		// earlier one, and a style holding both words counts as header. Nothing is cleared when no
		// div matches.
		ArrayList<Node> nodes = body.getElementsByTagNameInChildren("div");
		int size = nodes.size();
		for(int i = 0; i < size; i++) {
			Node n = nodes.get(i);
    		if(n.hasAttribute("wf_style")) {
        		String type = n.getAttribute("wf_style");
        		if(type.indexOf("header") >= 0) {
        			mHeaderElement = n;
        		}
        		else if(type.indexOf("footer") >= 0) {
        			mFooterElement = n;
        		}
    		}
		}
		
	}
}
