package wf.rosetta.ui;

import java.util.ArrayList;
import java.util.Hashtable;

import wf.rosetta_nomap.html.Element;
import wf.rosetta_nomap.ui.OnIntentListener;
import wf.rosetta_nomap.ui.OnNavigateListener;
import wf.rosetta_nomap.ui.Screen;
import wf.rosetta_nomap.ui.UIElement;
import wf.rosetta_nomap.ui.UIElementFactory;
import wf.rosetta_nomap.ui.UpdateUIHandler;

/**
 * Creates a UIMapElement for div wf_type="map" and leaves every other tag to UIElementFactory.
 * The map is stored in uiElements like an input, so the screen's state keeps its centre and zoom.
 */
public class UIMapElementFactory extends UIElementFactory {

	public UIElement createUIElement(Element el, UIElement parentUIElement,
			OnNavigateListener nav, UpdateUIHandler updateUIHandler,
			Hashtable<String, UIElement> uiElements, OnIntentListener in,
			int[] idCount, ArrayList<UIElement> disposeElements,
			Hashtable<String, Screen.TextViewTextColor> idTextViews,
			Hashtable<String, UIElement> idUIElements) {
		if (!el.mName.equalsIgnoreCase("div") || !"map".equals(el.getAttribute("wf_type")))
			return super.createUIElement(el, parentUIElement, nav, updateUIHandler, uiElements, in,
					idCount, disposeElements, idTextViews, idUIElements);
		UIMapElement map = new UIMapElement(el, parentUIElement, idCount[0], nav, updateUIHandler);
		uiElements.put(Integer.toString(idCount[0]), map);
		idCount[0]++;
		disposeElements.add(map);
		return map;
	}
}
