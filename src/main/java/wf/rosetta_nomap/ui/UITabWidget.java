/*
 * Builds tab pages from an element and shows them. With wf_type "tabbar", each link becomes a
 * normal tab with a name, a start URL, a cache type and optional icons. Otherwise each child div
 * is rendered ahead of time into a view group, and the widget itself shows only the selected
 * group, taking URLs from links that carry a 1-based wf_tab number. Every TabPage keeps parallel
 * stacks of screens, UI states, URLs and cache types, seeded with either one start entry or
 * restored stacks. As navigation listener for the custom content, the widget switches tabs on
 * wf_tab links and passes other links to the controller.
 */
package wf.rosetta_nomap.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TabWidget;

import java.util.ArrayList;
import java.util.Hashtable;

import wf.rosetta_nomap.app.RosettaController;
import wf.rosetta_nomap.constants.UI;
import wf.rosetta_nomap.html.Element;
import wf.rosetta_nomap.html.Node;
import wf.rosetta_nomap.http.RequestManager;

public class UITabWidget extends TabWidget implements OnNavigateListener {
    private static String LOG_TAG = "UITabWidget";
    private RosettaController mController;
    public RosettaActivity mActivity;
    public ArrayList<TabPage> mTabPages;
    private int mSelectedIndex = -1;
    public ArrayList<ViewGroup> mViewGroups;
    private Element mElement;
    public int mType = TABWIDGET_NORMAL;
    public static int TABWIDGET_CUSTOM = 1;
    public static int TABWIDGET_NORMAL = 0;
    public int mDefaultIndex = -1;
    private Context mContext;
    /**
     * In custom mode, children handed to addView are collected here and are not attached.
     */
    ArrayList<View> mOrgViews = new ArrayList<View> ();
    
    public UITabWidget(
            Context context,
            RosettaController controller,
        Element element,
        ArrayList<ArrayList<String>> urlStacks,
        ArrayList<ArrayList<Integer>> cacheTypeStacks,
        ArrayList<ArrayList<Bundle>> bundleStacks,
        int defaultIndex) {
        super(context);
        mContext = context;
        mController = controller;
        mElement = element;
        mDefaultIndex = defaultIndex;
        if (element.getAttribute("wf_type").equals("tabbar")) {
            mType = TABWIDGET_NORMAL;
            buildNormalTabWidget(element, urlStacks, cacheTypeStacks, bundleStacks);
        } else {
            mType = TABWIDGET_CUSTOM;
            buildCustomTabWidget(element, urlStacks, cacheTypeStacks, bundleStacks);
        }
        // A "selected" style is honored only when defaultIndex was -1; if still unset, the first
        // tab is used.
        if (mDefaultIndex == -1) {
            mDefaultIndex = 0;
        }
    }

    private void buildNormalTabWidget(
        Element element,
        ArrayList<ArrayList<String>> urlStacks,
        ArrayList<ArrayList<Integer>> cacheTypeStacks,
        ArrayList<ArrayList<Bundle>> bundleStacks) {
        // Tab order follows the order of the link elements under the tabbar element.
        ArrayList<Node> tabItems = element.getElementsByTagName("a");
        int length = tabItems.size();
        mTabPages = new ArrayList<TabPage> (length);
        Uri baseUri = element.mDocument.mBaseUri;
        setBackgroundResource(android.R.drawable.screen_background_dark);
        for (int i = 0; i < length; ++i) {
            Node node = tabItems.get(i);
            String wfStyle = node.getAttribute("wf_style");
            TabPage tabPage = new TabPage(null);
            int cacheType = CACHE_NORMAL;
            if (wfStyle != null) {
                if (wfStyle.contains("selected") && mDefaultIndex == -1) {
                    mDefaultIndex = i;
                }
                // "force_fetch" must be tested first because it also contains "fetch".
                if (wfStyle.contains("force_fetch")) {
                    cacheType = CACHE_FORCE_FETCH;
                } else if (wfStyle.contains("fetch")) {
                    cacheType = CACHE_FETCH;
                }
                if (wfStyle.contains("data_update")) {
                    tabPage.mIsDataUpdate = true;
                }
            }
            String tabName = wf.rosetta_nomap.html.Utility.getText(node);
            tabPage.mName = tabName;
            tabPage.mCacheType = cacheType;
            tabPage.mStartUrl
                    = wf.rosetta_nomap.html.Utility.buildRelativeUrl(baseUri, node.getAttribute("href"))
                            .toString();
            // Restored stacks are read by tab index, so the three outer lists need an entry for
            // each tab and matching inner lengths. Screens are pushed as null in both cases.
            if (urlStacks == null) {
                tabPage.mScreenStack.push(null);
                tabPage.mUIStates.push(null);
                tabPage.mUrls.push(tabPage.mStartUrl);
                tabPage.mCacheTypes.push(new Integer(cacheType));
            } else {
                ArrayList<String> tabUrls = urlStacks.get(i);
                ArrayList<Bundle> tabBundles = bundleStacks.get(i);
                ArrayList<Integer> tabCacheTypes = cacheTypeStacks.get(i);
                for (int j = 0; j < tabUrls.size(); ++j) {
                    tabPage.mScreenStack.push(null);
                    tabPage.mUrls.push(tabUrls.get(j));
                    tabPage.mUIStates.push(tabBundles.get(j));
                    tabPage.mCacheTypes.push(tabCacheTypes.get(j));
                }
            }
            mTabPages.add(tabPage);
            // Icons are fetched through RequestManager.getSyncImage while the tabs are being
            // built.
            if (node.hasAttribute("wf_tab_img")) {
                Bitmap bm =
                     RequestManager.getSyncImage(wf.rosetta_nomap.html.Utility.buildRelativeUrl(
                             baseUri, node.getAttribute("wf_tab_img")));
                tabPage.mIcon = bm;
            }
            if (node.hasAttribute("wf_tab_img_active")) {
                Bitmap bm =
                     RequestManager.getSyncImage(wf.rosetta_nomap.html.Utility.buildRelativeUrl(
                             baseUri, node.getAttribute("wf_tab_img_active")));
                tabPage.mIconActive = bm;
            }

        }
    }


    private void buildCustomTabWidget(
            Element element,
        ArrayList<ArrayList<String>> urlStacks,
        ArrayList<ArrayList<Integer>> cacheTypeStacks,
        ArrayList<ArrayList<Bundle>> bundleStacks
        ) {
        // Tab pages come from the element's child divs, while the links that give their URLs may
        // sit anywhere inside the element.
        ArrayList<Node> tabItems = element.getElementsByTagNameInChildren("div");
        int length = tabItems.size();
        mTabPages = new ArrayList<TabPage> (length);
        Uri baseUri = element.mDocument.mBaseUri;
        ArrayList<String> startUrls = new ArrayList<String> (length);
        int[] cacheType = new int[length];
        boolean[] isDataUpdates = new boolean[length];
        ArrayList<Node> aTags = element.getElementsByTagName("a");
        int aTagsLength = aTags.size();
        // For tab i, the link with wf_tab equal to i + 1 is used. For example, wf_tab="2" belongs
        // to the second tab. A non-numeric wf_tab is caught and the scan moves on to the next
        // link.
        for (int i = 0; i < length; ++i) {
            // Only the first link pointing at tab i is used
            for (int j = 0; j < aTagsLength; ++j) {
                Node node = aTags.get(j);
                if (node.hasAttribute("wf_tab")) {
                    try {
                        int n =  Integer.parseInt(node.getAttribute("wf_tab"));
                        if (i != n - 1) continue;
                        startUrls.add(wf.rosetta_nomap.html.Utility.buildRelativeUrl(
                                baseUri, node.getAttribute("href"))
                                .toString());
                        int cType = CACHE_NORMAL;
                        boolean isDataUpdate = false;
                        String wfStyle = node.getAttribute("wf_style");
                        if (wfStyle != null) {
                            // "force_fetch" is tested before "fetch" because it also contains
                            // "fetch".
                            if (wfStyle.contains("force_fetch")) {
                                cType = CACHE_FORCE_FETCH;
                            } else if (wfStyle.contains("fetch")) {
                                cType = CACHE_FETCH;
                            }
                            if (wfStyle.contains("data_update")) {
                                isDataUpdate = true;
                            }
                        }
                        cacheType[i] = cType;
                        isDataUpdates[i] = isDataUpdate;
                        break;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        for (int i = 0; i < length; ++i) {
            TabPage tabPage = new TabPage(null);
            tabPage.mName = "";
            tabPage.mStartUrl = startUrls.get(i);
            tabPage.mCacheType = cacheType[i];
            tabPage.mIsDataUpdate = isDataUpdates[i];
            Log.d("CACHE_TYPE", Integer.toString(tabPage.mCacheType));
            if (urlStacks == null) {
                tabPage.mScreenStack.push(null);
                tabPage.mUIStates.push(null);
                tabPage.mUrls.push(tabPage.mStartUrl);
                tabPage.mCacheTypes.push(new Integer(tabPage.mCacheType));
            } else {
                ArrayList<String> tabUrls = urlStacks.get(i);
                ArrayList<Bundle> tabBundles = bundleStacks.get(i);
                ArrayList<Integer> tabCacheTypes = cacheTypeStacks.get(i);
                for (int j = 0; j < tabUrls.size(); ++j) {
                    tabPage.mScreenStack.push(null);
                    tabPage.mUrls.push(tabUrls.get(j));
                    tabPage.mUIStates.push(tabBundles.get(j));
                    tabPage.mCacheTypes.push(tabCacheTypes.get(j));
                }
            }
            mTabPages.add(tabPage);
        }
        mViewGroups = new ArrayList<ViewGroup> (length);
        // Custom tab content is laid out at the full display width in pixels.
        DisplayMetrics dm = Utility.getDisplayMetrics(mController.mActivity);
        int width = dm.widthPixels;

        for (int i = 0; i < length; ++i) {
            TabPage tabPage = mTabPages.get(i);
            Element el = (Element)tabItems.get(i);
            String wfStyle = el.getAttribute("wf_style");
            if (wfStyle != null && wfStyle.contains("selected") && mDefaultIndex == -1) {
                mDefaultIndex = i;
            }
            ViewGroup v = UIElement.constructVerticalContainer(mController.mActivity, width, el, null);
            // Each tab's content is built with this widget and the controller as arguments, and
            // elements to dispose are collected into the page's own mDisposeElements.
            Screen.constructUIByElement(v, el, null, null, mController.mActivity, width,
                new int[] {width}, Screen.TEXT_NORMAL, UI.TextSizeNormal, UI.TextColor,
                this, mController, new Hashtable<> (),
                mController, new int[] {10000}, tabPage.mDisposeElements, null, null);
            mViewGroups.add(v);
        }
    }
    /**
     * Moves focus to the first view found when searching for focusables in the FOCUS_RIGHT
     * direction, if there is one.
     */
    public void focus() {
        ArrayList<View> nextFocuses = getFocusables(View.FOCUS_RIGHT);
        if (nextFocuses.size() > 0) {
            View nextFocus = nextFocuses.get(0);
            nextFocus.requestFocus();
        }
    }
    /**
     * Rebuilds every custom tab's content at a new width and swaps the shown group for the rebuilt
     * one. A tab must already be shown, because mSelectedIndex indexes the new list. Normal
     * widgets are left as they are.
     */
    public void reconstructTab(int width) {
        if (mType == TABWIDGET_CUSTOM) {
            ArrayList<Node> tabItems = mElement.getElementsByTagNameInChildren("div");
            int length = mTabPages.size();
            ArrayList<ViewGroup> viewGroups = new ArrayList<ViewGroup> (length);
            for (int i = 0; i < length; ++i) {
                TabPage tabPage = mTabPages.get(i);
                Element el = (Element)tabItems.get(i);
                String wfStyle = el.getAttribute("wf_style");
                if (wfStyle != null && wfStyle.contains("selected") && mDefaultIndex == -1) {
                    mDefaultIndex = i;
                }
                ViewGroup v = UIElement.constructVerticalContainer(mContext, width, el, null);
                Screen.constructUIByElement(v, el, null, null, mContext, width,
                    new int[] {width}, Screen.TEXT_NORMAL, UI.TextSizeNormal, UI.TextColor,
                    this, mController, new Hashtable<> (),
                    mController, new int[] {10000}, tabPage.mDisposeElements, null, null);
                viewGroups.add(v);
            }
            this.removeAllViews();
            super.addView(viewGroups.get(mSelectedIndex));
            mViewGroups = viewGroups;    
        }
    }
    @Override
    public boolean doWFCommand(Uri url) {
        return mController.doWFCommand(url);
    }
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        Log.d(LOG_TAG, "onTouchEvent");
        // Every touch event reaching the widget itself is consumed.
        return true;
    }
    public void setCurrentUITab(int index) {
        // Assumes the widget's grandparent is the UITabHost. The widget's selection changes first,
        // then the host switches without its type check.
        UITabHost tabHost = (UITabHost)this.getParent().getParent();
        setCurrentTab(index);
        tabHost.setCurrentUITab(index);
    }
    @Override
    public boolean onNavigate(
            String name, Uri url, UIElement sender, int navType, int cacheType, Bundle uiState) {
        
        // Navigation is refused while either this widget or its host is disabled.
        if (!isEnabled()) {
            return false;
        }
        UITabHost tabHost = (UITabHost)this.getParent().getParent();
        if (!tabHost.isEnabled()) {
            return false;
        }
        Element element = sender.mElement;
        boolean result = false;
        if (element.hasAttribute("wf_tab")) {
            try {
                // wf_tab is 1-based. For example, "3" selects index 2. Navigating to the tab
                // already shown returns false, and a parse failure falls through to ordinary
                // navigation.
                int n = Integer.parseInt(element.getAttribute("wf_tab")) - 1;
                if (n == this.mSelectedIndex) {
                    result = false;
                } else {
                    setCurrentUITab(n);
                    result = true;
                }
                return result;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Log.d(LOG_TAG, "normal link");
        result = mController.onNavigate(name, url, sender, navType, cacheType, uiState);
        return result;
    }

    @Override
    public void showAlert(String msg) {
        mController.showAlert(msg);
    }

    @Override
    public void addView(View child) {
        Log.d(LOG_TAG, "addView");
        // In custom mode, the first addView shows the default tab's group and records it as
        // selected; later calls attach nothing.
        if (mType == TABWIDGET_NORMAL) {
            super.addView(child);
        } else {
            mOrgViews.add(child);
            if (mSelectedIndex == -1) {
                super.addView(mViewGroups.get(mDefaultIndex));
                mSelectedIndex = mDefaultIndex;
            }
        }
    }

    @Override
    public void focusCurrentTab(int index) {
        Log.d(LOG_TAG, "focusCurrentTab");
        // Custom widgets ignore focus-on-tab requests and do not pass focus changes to the base
        // class, since they have no tab indicators of their own.
        if (mType == TABWIDGET_NORMAL) {
            super.focusCurrentTab(index);
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        Log.d(LOG_TAG, "onFocusChange");
        if (mType == TABWIDGET_NORMAL) {
            super.onFocusChange(v, hasFocus);
        }
    }
    @Override
    public synchronized void setCurrentTab(int index) {
        Log.d(LOG_TAG, "setCurrentTab");
        if (mType == TABWIDGET_NORMAL) {
            super.setCurrentTab(index);
            mSelectedIndex = index;
        } else {
            // Reselecting the shown tab does nothing. The group is fetched before removal, so an
            // out-of-range index throws while the old view is still attached. removeAllViews runs
            // only once something has been shown.
            if (index != mSelectedIndex) {
                // A tab beyond the count throws here, before the shown one is removed.
                ViewGroup next = mViewGroups.get(index);
                if (mSelectedIndex != -1) {
                    this.removeAllViews();
                }
                super.addView(next);
                mSelectedIndex = index;
            }
           
        }
    }
    @Override
    public void setEnabled(boolean enabled) {
        Log.d(LOG_TAG, "setEnabled");
        // In custom mode the enabled state is never changed here, so the checks in onNavigate keep
        // seeing the current value.
        if (mType == TABWIDGET_NORMAL) {
            super.setEnabled(enabled);
        }
    }
    
    public void setIcon(int index, Drawable d) {
        if (mType == TABWIDGET_NORMAL) {
            // Expects each tab view to contain an ImageView with android.R.id.icon.
            View tabView = getChildAt(index);
            ImageView iv = (ImageView)tabView.findViewById(android.R.id.icon);
            iv.setImageDrawable(d);
        }
    }
}
