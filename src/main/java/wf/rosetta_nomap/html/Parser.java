/*
 * Turns markup into a Document. The input is first copied to a temporary app-private file with
 * every ampersand escaped, then read through an XmlPullParser while a stack tracks the current
 * parent. Start tags become Element or FormElement nodes, text and CDATA become TextNodes, and
 * page-specific attributes and meta tags are recorded on the Document as they arrive. Because of
 * the escaping, entities such as "&lt;" survive as literal text in nodes and attributes, and
 * Utility.xmlRestore decodes them later.
 */
package wf.rosetta_nomap.html;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Stack;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import wf.rosetta_nomap.http.CacheProvider;

public class Parser {
    public static Document parse(String html, Uri baseUri) throws XmlPullParserException, IOException {
        return parse(new StringReader(html), baseUri);
    }
	
	/**
	 * すべての&を&amp;に置き換えて一時ファイルに書き出し、そのReaderを返す
	 */
	public static Reader ampReplace(Reader reader, String filename) throws IOException {
		FileOutputStream fos = CacheProvider.sContext.openFileOutput(filename, Context.MODE_PRIVATE);
		OutputStreamWriter w = new OutputStreamWriter(fos, "utf-8");
		char[] buf = new char[4096];
		StringBuilder sb = new StringBuilder(4096);
		while(true) {
			int d = reader.read(buf, 0, 4096);
			if(d == -1) {
				break;
			}
			// sb holds just this chunk, so its indexes match positions in buf. For the chunk "a&b"
			// the writes are "a", "&amp;", then "b". Deleting the chunk afterwards keeps that
			// alignment for the next read.
			sb.append(buf, 0, d);
			
			int start = 0;
			int index;
			while(true) {
				if((index = sb.indexOf("&", start)) == -1) {
					break;
				}
				w.write(buf, start, index - start);
				w.write("&amp;");
				start = index + 1;
			}
			if(start != d) {
				w.write(buf, start, d - start);
			}
			sb.delete(0, d);
		}
		// The caller's reader is closed too; the returned reader reads the escaped copy as UTF-8.
		reader.close();
		w.close();
		fos.close();
		
		return new InputStreamReader(CacheProvider.sContext.openFileInput(filename), "utf-8");
	}

    public static Document parse(Reader sourceReader, Uri baseUri) throws XmlPullParserException, IOException {
    	XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
    	XmlPullParser xpp = factory.newPullParser();
 	
    	Log.d("TIME", "parsing replace " + Long.toString(System.currentTimeMillis() % 100000));

    	String tmpFilename = Utility.getRandomString();
		Reader reader = ampReplace(sourceReader, tmpFilename);

		Log.d("TIME", "parsing replace end " + Long.toString(System.currentTimeMillis() % 100000));

		// An existing "&amp;" arrives as "&amp;amp;" and surfaces as the text "&amp;".
		xpp.setInput(reader);
		int eventType = xpp.getEventType();
		Document doc = new Document(baseUri);
		Node cur = doc;
		// Holds the parent of each open element; END_TAG pops it back into cur. childNodes always
		// mirrors cur's child list, so the next node goes to the right parent.
		Stack<Node> elementStack = new Stack<Node>();
		ArrayList<Node> idNodes = new ArrayList<Node>(500);
		Hashtable<String, Node> idHash = new Hashtable<String, Node>(500);
		doc.mIDNodes = idNodes;
		doc.mIDNodesDict = idHash;
		ArrayList<String> actions = doc.mActions;
		int counter = 0;
		int idCount = 0;
		Log.d("TIME", "parsing start loop " + Long.toString(System.currentTimeMillis() % 100000));
		ArrayList<Node>childNodes = doc.mChildNodes;
		ArrayList<Element> onLoadElements = doc.mOnLoadElements;
		boolean hasWFSource = false;
		while (eventType != XmlPullParser.END_DOCUMENT) {
			if(eventType == XmlPullParser.START_TAG) {
	    		String tag = xpp.getName();
	    		Element elem;
	    		if(tag.equals("form"))
	    			elem = new FormElement(doc, tag);
	    		else
	    			elem = new Element(doc, tag);
				// Counts start tags here and text or CDATA events below, including empty text that
				// adds no node.
				counter++;
	    		int attCount = xpp.getAttributeCount();
	    		Hashtable<String, String> attr = elem.mAttributes;
		        for (int i = 0; i < attCount; i++) {
		        	String name = xpp.getAttributeName(i);
		        	String value = xpp.getAttributeValue(i);
		    		attr.put(name, value);
		    		// Each wf_id element is appended to idNodes in document order. For a repeated
		    		// id, both elements stay in the list but the hash keeps the last one.
		    		if(name.equals("wf_id")) {
		    			elem.mId = value;
		    			idCount++;
		    			idNodes.add(elem);
		    			idHash.put(value, elem);
		    		}
                    else if(!hasWFSource && name.equals("wf_source")) {
                        hasWFSource = true;
                    }
		    	}
		        childNodes.add(elem);
		        // The new element becomes cur before the switch, so cur.mParentNode below is that
		        // element's parent.
		        elem.mParentNode = cur;
		        elementStack.push(cur);
		        cur = elem;
		        childNodes = elem.mChildNodes;
		        // The first character narrows the checks to div, meta, a and form tags, and each
		        // is then confirmed ignoring case.
		        switch(tag.charAt(0)) {
		        case 'd':
		        	if(tag.equalsIgnoreCase("div")) {
		        		String wfType = attr.get("wf_type");
		            	if(wfType != null) {
		            		// A later tab bar div replaces an earlier one; a div whose wf_type is
		            		// map only sets mHasMap.
		            		if(wfType.equalsIgnoreCase("tabbar") || wfType.equalsIgnoreCase("custom_tabbar")) {
		            			doc.mTabElement = elem;
		            		}
		            		else if(wfType.equalsIgnoreCase("map")) {
		            			doc.mHasMap = true;
		            		}
		            	}
		            	else if(attr.containsKey("wf_style")) {
		            		String type = attr.get("wf_style");
		            		if(type.indexOf("header") >= 0 && cur.mParentNode.mName.equalsIgnoreCase("body")) {
		            			doc.mHeaderElement = elem;
		            		}
		            		else if(type.indexOf("footer") >= 0 && cur.mParentNode.mName.equalsIgnoreCase("body")) {
		            			doc.mFooterElement = elem;
		            		}
		            	}
		        	}
	        		break;
		        case 'm':
		        	if(tag.equalsIgnoreCase("meta")) {
		        		if(attr.containsKey("name")) {
		        			String name = attr.get("name");
		        			if(name.equalsIgnoreCase("wf_action")) {
		        				// A wf_action meta without content adds null.
		        				actions.add(attr.get("content"));
		        			}
		        			else if(name.equalsIgnoreCase("wf_template")) {
		        				doc.mTemplate = attr.get("content");
		        			}
		        		}
		        	}
		        	break;
		        case 'a':
		        	if(tag.equalsIgnoreCase("a")) {
		        		String wfStyle = attr.get("wf_style");
		        		// Anchors here and forms below whose wf_style contains "onload" are kept
		        		// in document order.
		        		if(wfStyle != null && wfStyle.indexOf("onload") >= 0) {
		        			onLoadElements.add(elem);
		        		}
		        	}
		        	break;
		        case 'f':
		        	if(tag.equalsIgnoreCase("form")) {
		        		String wfStyle = attr.get("wf_style");
		        		if(wfStyle != null && wfStyle.indexOf("onload") >= 0) {
		        			onLoadElements.add(elem);
		        		}
		        	}
		        	break;
		        }
			}
			else if(eventType == XmlPullParser.END_TAG) {
				cur = elementStack.pop();
				childNodes = cur.mChildNodes;
			}
			else if(eventType == XmlPullParser.TEXT || eventType == XmlPullParser.CDSECT) {
				counter++;
				String orgText = xpp.getText();
	            if(orgText.length() > 0) {
	            	TextNode txt = new TextNode(doc, orgText);
	            	childNodes.add(txt);
	            	txt.mParentNode = cur;
	            }
			}
			eventType = xpp.next();
		}
	    Log.d("TIME", "parsing end loop " + Long.toString(System.currentTimeMillis() % 100000));
		doc.mCounter = counter;
		doc.mIDCounter = idCount;
        doc.mHasWFSource = hasWFSource;
		
		// The reader over the temporary file is closed before the file is deleted.
		reader.close();
		CacheProvider.sContext.deleteFile(tmpFilename);

		return doc;
	}
	
}
