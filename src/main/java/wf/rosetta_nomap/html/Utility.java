/*
 * Text and URL helpers for the node tree. getText walks a subtree, collapsing whitespace inside
 * each text node and turning br elements into newlines, then optionally decodes the entity
 * references that Parser's ampersand escaping leaves in node text. Other helpers resolve link
 * targets against a base Uri, read a Reader into a string, make random hex names, test ancestry
 * and search a subtree for a tag with a given attribute value.
 */
package wf.rosetta_nomap.html;

import android.net.Uri;

import java.io.IOException;
import java.io.Reader;
import java.net.URI;
import java.util.ArrayList;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utility {
	/**
	 * Only decimal numeric references are matched. "&#x41;" stays as written.
	 */
	public static Pattern sXmlSpecialCharPat = Pattern.compile("&(quot|apos|amp|lt|gt|nbsp|copy|reg|euro|trade|#[0-9]+);");
	private static Random cRandomGenerator = new Random();
	
	public static String getText(Node n) {
		return getText(n, true);
	}
	
	public static String getText(Node n, boolean needRestore) {
		return getText(n, false, needRestore);
	}
	
	/**
	 * The buffer is sized from n's own text length, which only applies to text nodes; elements
	 * start with a default-sized buffer.
	 */
	public static String getText(Node n, boolean inPreTag, boolean needRestore) {
		String text = n.mText;
		int size = 0;
		if(text != null) {
			size = text.length();
		}
		StringBuffer buf;
		if(size > 0) {
			buf = new StringBuffer(size);
		}
		else {
			buf = new StringBuffer();
		}
		getText(n, inPreTag, buf);
		String ret = buf.toString();
	    if(needRestore) {
	      ret = xmlRestore(ret);
	    }
		return ret;
	}

	/**
	 * Decodes each matched reference in one pass, so "a&lt;b&#65;" becomes "a<bA". &nbsp; becomes
	 * an ordinary space, and references the pattern does not match are copied as they are.
	 */
	public static String xmlRestore(String text) {
		Pattern pattern = sXmlSpecialCharPat;
		Matcher matcher = pattern.matcher(text);
		StringBuffer result = new StringBuffer(); 
		while (matcher.find()) { 
			String str = matcher.group();
			if(str.equals("&quot;")) {
				matcher.appendReplacement(result, "\"");
				continue;
			}
			if(str.equals("&apos;")) {
				matcher.appendReplacement(result, "'");
				continue;
			}
			if(str.equals("&amp;")) {
				matcher.appendReplacement(result, "&");
				continue;
			}
			if(str.equals("&lt;")) {
				matcher.appendReplacement(result, "<");
				continue;
			}
			if(str.equals("&gt;")) {
				matcher.appendReplacement(result, ">");
				continue;
			}
			if(str.equals("&nbsp;")) {
				matcher.appendReplacement(result, " ");
				continue;
			}
			if(str.equals("&copy;")) {
				matcher.appendReplacement(result, "\u00A9");
				continue;
			}
			if(str.equals("&reg;")) {
				matcher.appendReplacement(result, "\u00AE");
				continue;
			}
			if(str.equals("&euro;")) {
				matcher.appendReplacement(result, "\u20AC");
				continue;
			}
			if(str.equals("&trade;")) {
				matcher.appendReplacement(result, "\u2122");
				continue;
			}
			// "&#13;" is dropped. quoteReplacement keeps a decoded "$" or "\" from being read as a
			// group reference. If the number is too large to parse or is no code point, the match
			// is left unchanged in the output.
			if(str.indexOf("&#") == 0) {
				try {
					int val = Integer.parseInt(str.substring(2, str.length() - 1));
					if(val == 13) {
						matcher.appendReplacement(result, "");
					}
					else {
						matcher.appendReplacement(result, Matcher.quoteReplacement(new String(Character.toChars(val))));
					}
				}
				catch (IllegalArgumentException e) {
					e.printStackTrace();
				}
				continue;
			}
		}
		matcher.appendTail(result);
		return result.toString();
	}

	/**
	 * Document nodes match no case, so a Document passed here adds no text and its subtree is not
	 * visited. The br test is case-sensitive.
	 */
	private static void getText(Node n, boolean inPreTag, StringBuffer buf) {
		if(n == null) {
			return;
		}
		switch(n.mNodeType) {
		case Node.TEXT_NODE:
			getTrimText(n.mText, inPreTag, buf);
			break;
		case Node.ELEMENT_NODE:
		    if(n.mName.equals("br")) {
		    	buf.append("\n");
		    }
			ArrayList<Node> childs = n.mChildNodes;
			int size = childs.size();
			for(int i = 0; i < size; i++) {
				getText(childs.get(i), inPreTag, buf);
			}
			break;
		}
	}

	/**
	 * whiteFlag starts true, so each text node's leading whitespace is dropped even when it
	 * follows another node's text. Any later run of whitespace becomes one space, so "  a \n b  "
	 * yields "a b ". Inside a pre block a newline is copied and ends the run.
	 */
	private static void getTrimText(String orgText, boolean inPreTag, StringBuffer buf) {
		char[] chars = orgText.toCharArray();
		int length = chars.length;
		boolean whiteFlag = true;
		for(int j = 0; j < length; j++) {
			char ch = chars[j];
			if(Character.isWhitespace(ch) && (inPreTag == false || ch != '\n')){
				if(whiteFlag == false) {
					buf.append(' ');
				}
				whiteFlag = true;				
			}
			else {
				buf.append(ch);
				whiteFlag = false;
			}
		}
	}

	/**
	 * '+' becomes "%20" in every branch except the empty one. An http, tel or sms prefix is parsed
	 * as is, and an empty url returns a copy of baseUri. A url starting with '?' replaces the
	 * base's query, so base path p?x=1 with "?y=a+b" gives p?y=a%20b. Anything else is resolved
	 * with java.net.URI, so "q.html" against a base ending in /dir/p gives /dir/q.html.
	 */
	public static Uri buildRelativeUrl(Uri baseUri, String url) {
		Uri ret;
		if(url.indexOf("http://") == 0 || url.indexOf("tel://") == 0 || url.indexOf("sms://") == 0) {
			ret = Uri.parse(url.replace("+", "%20"));
		}
		else if(url.length() == 0) {
			ret = Uri.parse(baseUri.toString());
		}
		else if(url.charAt(0) == '?') {
			String baseUriStr = baseUri.toString();
			int queryPos = baseUriStr.indexOf('?');
			if(queryPos >= 0) {
				baseUriStr = baseUriStr.substring(0, baseUriStr.indexOf('?'));
			}
			ret = Uri.parse(baseUriStr + url.replace("+", "%20"));
		}
		else {
			URI baseUrl = URI.create(baseUri.toString());
			URI uri = baseUrl.resolve(url.replace("+", "%20"));
			ret = Uri.parse(uri.toString());
		}
		return ret;
	}

	/**
	 * Reads until end of input. An IOException ends the loop and returns what was read so far, and
	 * the reader is not closed.
	 */
	public static String getTextFromReader(Reader rd) {
		StringBuilder buf = new StringBuilder();
		char[] b = new char[4096];
		while(true) {
			int read;
			try {
				read = rd.read(b, 0, 4096);
				if(read == -1) {
					break;
				}
				buf.append(b, 0, read);
			}
			catch (IOException e) {
				e.printStackTrace();
				break;
			}
		}
		return buf.toString();
	}

	/**
	 * Builds 64 lowercase hex digits, one nextInt(16) call each; Parser uses the result as a
	 * temporary file name.
	 */
	public static synchronized String getRandomString() {
		StringBuffer buf = new StringBuffer();
		for(int i = 0; i < 64; i++) {
			buf.append(Integer.toHexString(cRandomGenerator.nextInt(16)));
		}
		return buf.toString();
	}
	
	/**
	 * Starts at n itself, so a node counts as its own ancestor. A null n gives false.
	 */
	public static boolean isAncestor(Node ancestor, Node n) {
		Node cur = n;
		while(true) {
			if(cur == null) {
				return false;
			}
			if(cur.equals(ancestor)) {
				return true;
			}
			cur = cur.mParentNode;
		}
	}
	
	/**
	 * Tests cur first, then searches its children from last to first, descending only into Element
	 * instances. When several nodes match, the first one met in that reverse order wins. The tag
	 * is compared ignoring case, the value exactly.
	 */
	public static Node findElementByTagAndAttribute(Node cur, String tag, String attr, String value) {
      if(cur.mName != null && cur.mName.equalsIgnoreCase(tag)) {
          if(cur.hasAttribute(attr) && cur.getAttribute(attr).equals(value)) {
              return cur;
          }
      }
      
      ArrayList<Node> childNodes = cur.mChildNodes;
      for(int i = childNodes.size() - 1; i >= 0; i--) {
      	Node child = childNodes.get(i);
          if(child instanceof Element) {
              Node elem = findElementByTagAndAttribute(child, tag, attr, value);
              if(elem != null) {
                  return elem;
              }
          }
      }
      return null;
	}
}
