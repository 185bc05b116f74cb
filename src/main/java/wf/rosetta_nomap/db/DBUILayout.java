/*
 * Expands template nodes of the parsed HTML tree from database rows. expandSourceNode finds nodes
 * with a wf_source attribute, runs the query held there through DBManager.query, and inserts one
 * deep copy of the node per returned row right after it. The original stays in place, marked with
 * wf_expand_source. getReplicateForNode builds the copies and fills {{key}}, {{value}} and
 * {{counter}} placeholders in text and attribute values from the row and its index. Onload entries
 * under the template are dropped from the document's list, and copied anchors and forms that ask
 * for onload are added in their place.
 */
package wf.rosetta_nomap.db;

import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import wf.rosetta_nomap.constants.Variable;
import wf.rosetta_nomap.html.Document;
import wf.rosetta_nomap.html.Element;
import wf.rosetta_nomap.html.FormElement;
import wf.rosetta_nomap.html.Node;
import wf.rosetta_nomap.html.TextNode;
import wf.rosetta_nomap.html.Utility;

public class DBUILayout {
	/**
	 * {{key}} {{value1}} {{counter0:4}} - a variable with an optional start[:end] range
	 */
	public static Pattern sVariablePat = Pattern.compile("\\{\\{(key|value|counter)(([0-9])+(:([0-9])+)?)?\\}\\}");

	
	/**
	 * Once a node is expanded its children are not visited; all other nodes are searched depth
	 * first.
	 */
	public static void expandSourceNode(Node node) {
		boolean hasExpanded = false;
		
		if(node.hasAttribute("wf_source")) {
			Log.d("DB","Expanding: " + node.toString());
			node.setAttribute("wf_expand_source", "true");
			removeOnLoadElementsHasThisParent(node);
			
			String query = Variable.replace(node.getAttribute("wf_source"));
			
			ArrayList<DBProvider.DBObject> result = DBManager.query(Uri.parse(query));
			int resultLen = result.size();
			if(resultLen > 0) {
				ArrayList<Node> nodeList = new ArrayList<Node>();
				for(int i=0; i<resultLen; ++i) {
					DBProvider.DBObject item = result.get(i);
					String counter = Integer.toString(i);
					Node newNode = getReplicateForNode(node, item, counter);
					
					newNode.mAttributes.remove("wf_source");
					newNode.mAttributes.remove("wf_expand_source");
					
					nodeList.add(newNode);
				}
				Node parentNode = node.mParentNode;
				int parentNodeLen = parentNode.mChildNodes.size();
				for(int i=0; i<parentNodeLen; ++i) {
					Node tempNode = parentNode.mChildNodes.get(i);
					if(tempNode.equals(node)) {
						// Inserting at i+1 from the last copy to the first leaves the copies
						// directly after the template, in result order.
						for(int j=nodeList.size()-1; j>=0; --j) {
							Node newNode = nodeList.get(j);
							parentNode.mChildNodes.add(i+1, newNode);
						}
						break;
					}
				}
			}
			hasExpanded = true;
		}

		if(!hasExpanded) {
			// The loop runs over a clone of the child list, so copies inserted into this node
			// while a child is expanded are not visited in the same pass.
			ArrayList<Node> childNodeList = (ArrayList<Node>) node.mChildNodes.clone();
			int childNodeListLen = childNodeList.size();
			for(int i=0; i<childNodeListLen; ++i) {
				Node childNode = childNodeList.get(i);
				expandSourceNode(childNode);
			}
		}
	}
	
	public static void removeOnLoadElementsHasThisParent(Node node) {
		ArrayList<Element> onLoadElements = node.mDocument.mOnLoadElements;
		int onLoadElementsLen = onLoadElements.size();
		int needRemoveCount = 0;
		// Indexes are collected first and removed from highest to lowest so earlier ones stay
		// valid; the int argument selects List.remove(int index).
		int[] needRemoveIndexes = new int[onLoadElementsLen];
		for(int i=0; i<onLoadElementsLen; ++i) {
			Element el = onLoadElements.get(i);
			if(Utility.isAncestor(node, el)) {
				needRemoveIndexes[needRemoveCount] = i;
				++needRemoveCount;
			}
		}
		for(int i=needRemoveCount-1; i>=0; --i) {
			//TODO: check if we still need to mark wf_source: null
			onLoadElements.remove(needRemoveIndexes[i]);	
		}
	}
	
	/**
	 * With Value "Hello World", {{value6}} gives World, {{value0:5}} gives Hello and {{value}} the
	 * whole text, and each result is trimmed. A start or end beyond the length is clamped to the
	 * length. A placeholder whose field is null is not replaced and stays in the output as
	 * written.
	 */
	public static String findVariableReplacementStringFor(String src, DBProvider.DBObject item, String counter) {
		
		if(src==null||src.equals("")) {
			return "";
		}

		Matcher m = sVariablePat.matcher(src);
		StringBuffer result = new StringBuffer();
		
		while( m.find() ) { 
			String var = m.group(1);
			Log.d("DBLayout", "var: " + var);
			int valueRangeStart = 0;
			int valueRangeEnd = -1;
			
			for(int i=0; i<m.groupCount(); ++i) {
				Log.d("DBLayout", "group " + Integer.toString(i) + ":" + m.group(i));
			}
			
			// This pattern always has five groups, so the range is always checked; group 2 is null
			// when no range was written.
			if(m.groupCount()>2){
				String rangeStr = m.group(2);
				if(rangeStr!=null) {
					String[] rangeStrSplit = rangeStr.split(":");
					if(rangeStrSplit.length>0) {
						try {
							valueRangeStart = Integer.parseInt(rangeStrSplit[0]);
						} catch(NumberFormatException e) {
							e.printStackTrace();
						}
					}
					if(rangeStrSplit.length>1) {
						try {
							valueRangeEnd = Integer.parseInt(rangeStrSplit[1]);
						} catch(NumberFormatException e) {
							e.printStackTrace();
						}
					}
				}
			}
			
			String valueString = null;
			
			if(var.equalsIgnoreCase("key")) {
				valueString = item.Key;
			} else if(var.equalsIgnoreCase("value")) {
				valueString = item.Value;
			} else if(var.equalsIgnoreCase("counter")) {
				// counter is the row's 0-based index as decimal text.
				valueString = counter;
			}
			if(valueString != null) {
				int valueStringLen = valueString.length();
				if(valueRangeEnd==-1) {
					valueRangeEnd = valueStringLen;
				}
				
				 
				if(valueRangeStart>valueStringLen) {
					valueRangeStart = valueStringLen;
				} 
				if(valueRangeEnd>valueStringLen||valueRangeEnd<0) {
					valueRangeEnd = valueStringLen;
				} 
				String rangedValue = valueString.substring(valueRangeStart, valueRangeEnd).trim();
				Log.d("DBLayout", "value string: " + rangedValue);
				m.appendReplacement(result, Matcher.quoteReplacement(rangedValue));
			}
		}

        m.appendTail(result);
		
		return result.toString();
	}
	
	/**
	 * Deep-copies the subtree for one row: text and every attribute value go through the
	 * placeholder replacement, and each element copy is marked wf_expand_result. A FormElement
	 * source is rebuilt as a FormElement with the tag form.
	 */
	public static Node getReplicateForNode(Node srcNode, DBProvider.DBObject item, String counter) {
		Document doc = srcNode.mDocument;
		Node newNode; 
		if(srcNode.mNodeType==Node.TEXT_NODE) {
			newNode = new TextNode(doc, findVariableReplacementStringFor(srcNode.getText(), item, counter));
			newNode.mParentNode = srcNode.mParentNode;
		} else {
			if(srcNode instanceof FormElement) {
				newNode = new FormElement(doc, "form");
			} else {
				newNode = new Element(doc, srcNode.mName);	
			}
			newNode.mParentNode = srcNode.mParentNode;
			Set<String> set = srcNode.mAttributes.keySet();
			Iterator<String> itr = set.iterator();
			while(itr.hasNext()){
				String str = itr.next();
				String value = srcNode.mAttributes.get(str);
				newNode.mAttributes.put(str, findVariableReplacementStringFor(value, item, counter));
			}
			
			ArrayList<Node> childNodes = srcNode.mChildNodes;
			int childNodesLen = childNodes.size();
			for(int i=0; i<childNodesLen; ++i) {
				Node child = childNodes.get(i);

				Node newChild = getReplicateForNode(child, item, counter);
				newNode.appendChild(newChild);
			}
			newNode.mAttributes.put("wf_expand_result", "true");

			String tagName = newNode.mName;
			// Copied anchors and forms whose wf_style contains onload are registered, taking the
			// place of the entries removed from the template's subtree.
			if(tagName.equalsIgnoreCase("a")) {
				String wfStyle = newNode.getAttribute("wf_style");
				if(wfStyle != null && wfStyle.indexOf("onload")>=0) {
					doc.mOnLoadElements.add((Element) newNode);
				}
			} else if(tagName.equalsIgnoreCase("form")) {
				String wfStyle = newNode.getAttribute("wf_style");
				if(wfStyle!=null&&wfStyle.indexOf("onload")>=0) {
					doc.mOnLoadElements.add((Element)newNode);
				}
			}
		}
		
		return newNode;
	}
}
