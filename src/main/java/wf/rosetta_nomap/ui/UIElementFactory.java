/*
 * Builds the UIElement subclass for one parsed element, chosen by its lowercased tag name and, for
 * input and div, by its type or wf_type attribute. Form fields (input, select, textarea) are
 * numbered from the shared counter idCount[0], stored in uiElements under that number as a string,
 * and the counter is then incremented. An element that matches no branch, including a div with an
 * unrecognised wf_type, becomes a plain UIElement, and a body may also set the document's
 * separator colour. Every result is appended to disposeElements so the caller can dispose it
 * later.
 */
package wf.rosetta_nomap.ui;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.Hashtable;

import wf.rosetta_nomap.html.Element;

public class UIElementFactory {
	/**
	 * Created on the first getInstance call; synchronisation there keeps two threads from creating
	 * two instances.
	 */
	protected static UIElementFactory cSingleton = null;

	public static synchronized UIElementFactory getInstance() {
		return (cSingleton != null) ? cSingleton
				: (cSingleton = new UIElementFactory());
	}

	public UIElement createUIElement(Element el, UIElement parentUIElement,
			OnNavigateListener nav, UpdateUIHandler updateUIHandler,
			Hashtable<String, UIElement> uiElements, OnIntentListener in,
			int[] idCount, ArrayList<UIElement> disposeElements,
			Hashtable<String, Screen.TextViewTextColor> idTextViews,
			Hashtable<String, UIElement> idUIElements) {
		UIElement uiEl = null;
		// Lowercasing lets "TR" and "tr" take the same branch.
		String tagName = el.mName.toLowerCase();
		if (tagName.equals("table"))
			uiEl = new UITableElement(el, parentUIElement);
		else if (tagName.equals("tr"))
			uiEl = new UITableRowElement(el, parentUIElement, nav,
					updateUIHandler, uiElements, in, idCount, disposeElements,
					idTextViews, idUIElements);
		else if (tagName.equals("td") || tagName.equals("th"))
			uiEl = new UITableCellElement(el, parentUIElement);
		else if (tagName.equals("img"))
			uiEl = new UIImageElement(el, parentUIElement, updateUIHandler);
		else if (tagName.equals("form"))
			uiEl = new UIFormElement(el, parentUIElement, nav);
		else if (tagName.equals("a"))
			uiEl = new UILinkElement(el, parentUIElement, nav, updateUIHandler);
		else if (tagName.equals("audio"))
			uiEl = new UIAudioElement(el, parentUIElement, nav, updateUIHandler);
		else if (tagName.equals("iframe"))
			uiEl = new UIIFrameElement(el, parentUIElement, nav,
					updateUIHandler, uiElements, in, idCount, disposeElements,
					idTextViews, idUIElements);
		else if (tagName.equals("input")) {
			UIInputElement uiInputElement = null;
			String t = el.getAttribute("type");
			// Type values are compared ignoring case, so "TEXT" and "Text" both give a text input.
			if (t.equalsIgnoreCase("text"))
				uiInputElement = new UITextInputElement(el, parentUIElement,
						"text", idCount[0], updateUIHandler);
			else if (t.equalsIgnoreCase("submit"))
				uiInputElement = new UISubmitInputElement(el, parentUIElement,
						"submit", idCount[0]);
			else if (t.equalsIgnoreCase("hidden"))
				uiInputElement = new UIHiddenInputElement(el, parentUIElement,
						"hidden", idCount[0]);
			else if (t.equalsIgnoreCase("password"))
				uiInputElement = new UIPasswordInputElement(el, parentUIElement,
						"password", idCount[0], updateUIHandler);
			else if (t.equalsIgnoreCase("checkbox"))
				uiInputElement = new UICheckboxInputElement(el, parentUIElement,
						"checkbox", idCount[0]);
			else if (t.equalsIgnoreCase("radio"))
				uiInputElement = new UIRadioInputElement(el, parentUIElement,
						"radio", idCount[0]);
			else if (t.equalsIgnoreCase("file")) {
				// A file input becomes a camera input only when wf_type is "camera", in any case;
				// otherwise it is a generic file input.
				if (el.hasAttribute("wf_type")
						&& el.getAttribute("wf_type").equalsIgnoreCase(
								"camera"))
					uiInputElement = new UICameraInputElement(el, parentUIElement,
							"file", idCount[0], in, updateUIHandler);
				else
					uiInputElement = new UIFileInputElement(el, parentUIElement,
							"file", idCount[0], in, updateUIHandler);
			} else if (t.equalsIgnoreCase("date"))
				uiInputElement = new UIDateInputElement(el, parentUIElement,
						"date", idCount[0], updateUIHandler);
			else if (t.equalsIgnoreCase("contact"))
				uiInputElement = new UIContactInputElement(el, parentUIElement,
						"contact", idCount[0], in, updateUIHandler);
			else {
				// An unknown input type becomes a text input.
				uiInputElement = new UITextInputElement(el, parentUIElement,
						"text", idCount[0], updateUIHandler);
			}

			// With idCount[0] = 3, the field is built with number 3, stored under "3", and the
			// counter becomes 4.
			uiElements.put(Integer.toString(idCount[0]), uiInputElement);
			idCount[0]++;
			uiEl = uiInputElement;
		} else if (tagName.equals("select")) {
			UIInputElement uiInputElement = new UISelectInputElement(el,
					parentUIElement, "select", idCount[0]);
			uiElements.put(Integer.toString(idCount[0]), uiInputElement);
			idCount[0]++;
			uiEl = uiInputElement;
		} else if (tagName.equals("textarea")) {
			UIInputElement uiInputElement = new UITextareaElement(el,
					parentUIElement, "textarea", idCount[0],
					updateUIHandler);
			uiElements.put(Integer.toString(idCount[0]), uiInputElement);
			idCount[0]++;
			uiEl = uiInputElement;
		} else if (tagName.equals("div")) {
			// A div without a listed wf_type leaves uiEl null and falls through to a plain
			// UIElement below.
			if (el.hasAttribute("wf_type")) {
				String type = el.getAttribute("wf_type");
				if (type.equals("toolbar_embedded"))
					uiEl = new UIEmbeddedToolbarElement(el, parentUIElement,
							nav, updateUIHandler, idTextViews, idUIElements);
				else if (type.equals("webview") || type.equals("web"))
					uiEl = new UIWebViewElement(el, parentUIElement, nav,
							updateUIHandler);
				else if (type.equals("album"))
					uiEl = new UIAlbumElement(el, parentUIElement,
							updateUIHandler);
				else if (type.equals("overlay_lr_toolbar_widget"))
					uiEl = new UIOverlayLRToolbarElement(el, parentUIElement,
							nav, updateUIHandler);
				else if (type.equals("horizontal_scroll"))
					uiEl = new UIHorizontalScrollElement(el, parentUIElement,
							nav, updateUIHandler, uiElements, in, idCount,
							disposeElements, idTextViews, idUIElements);
				else if (type.equals("time"))
					uiEl = new UITimeElement(el, parentUIElement,
							updateUIHandler);
			}
		}

		if (uiEl == null) {
			uiEl = new UIElement(el, parentUIElement);

			// Color.parseColor throws IllegalArgumentException for an unparseable separator_color,
			// and nothing here catches it.
			if (tagName.equals("body"))
				if (uiEl.hasStyle("separator_color"))
					el.mDocument.mSeparatorColor = Color.parseColor(uiEl
							.getStyle("separator_color"));
		}

		// Every element created above is recorded here.
		disposeElements.add(uiEl);
		return uiEl;
	}
}
