/*
 * Robolectric tests of how pages become screens: navigation and popup styles, tab bars, the
 * options menu, images, embedded widgets, live updates, rotation with saved state, and low memory.
 * Each test puts pages on the test site, starts the app, acts through clicks, key events, dialogs
 * or the menu, and waits for titles, texts or intents. Popup screens are counted as showing
 * NoTitleDialog instances, and the controller's current Screen is compared by identity to tell
 * reuse from reload.
 */
package wf.rosetta_nomap.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import wf.rosetta_nomap.AppTestBase;
import wf.stubs.Launcher;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest extends AppTestBase {

	/**
	 * Popup screens are counted as NoTitleDialogs still on show; dialogs that were dismissed stay
	 * in Robolectric's list, hence the isShowing filter.
	 */
	private List<Dialog> popups() {
		return ShadowDialog.getShownDialogs().stream()
				.filter(d -> d instanceof NoTitleDialog && d.isShowing()).collect(Collectors.toList());
	}

	/** J3: each navigation style. */
	@Test
	public void navigationStyles() throws Exception {
		// Each link's first argument is its wf_style, so a single page exercises several
		// navigation styles.
		pageWith("p.html", "P", link("navigation_unchanged", "a.html", "Unchanged")
				+ link("navigation_back", "index.html", "Go back") + link("navigation_reset", "r.html", "Reset"));
		pageWith("a.html", "A", "<div>In A</div>");
		pageWith("r.html", "R", "<div>In R</div>");
		pageWith("q.html", "Q", "<div>Popup text</div>" + link("popup_pushed", "q2.html", "Deeper")
				+ link("close_popup", "wf://app/alert?message=Closed", "Close"));
		pageWith("q2.html", "Q2", "<div>Second popup</div>");
		startWith(link("", "p.html", "Push") + link("popup", "q.html", "Popup") + link("popup_center", "q.html", "Center")
				+ link("popup", "#info", "Info") + "<div wf_style=\"popup\" name=\"info\">Info text</div>"
				+ link("browser", "a.html", "Browser") + link("browser_launched", "http://www.example.com/", "Launch")
				+ link("browser_launched", "geo:0,0?q=Central", "Map"));
		// A popup-styled div stays hidden until a link to its name opens it.
		assertTrue(!texts().contains("Info text"));

		click("Push");
		waitForTitle("P");
		// navigation_unchanged replaces P with A instead of pushing, so one Back from A returns
		// straight to Home.
		click("Unchanged");
		waitForTitle("A");
		back();
		waitForTitle("Home");
		click("Push");
		waitForTitle("P");
		// navigation_back goes back to the previous screen rather than pushing index.html.
		click("Go back");
		waitForTitle("Home");

		click("Popup");
		waitUntil(() -> popups().size() == 1);
		Dialog popup = popups().get(0);
		assertTrue(Launcher.texts(popup.getWindow().getDecorView()).contains("Popup text"));
		// close_popup closes the popup and then runs its own href, so the Closed toast shows with
		// no popup left.
		click(popup.getWindow().getDecorView(), "Close");
		waitForToast("Closed");
		assertTrue(popups().isEmpty());

		click("Center");
		waitUntil(() -> popups().size() == 1);
		// popup_pushed opens a second popup on top of the first, and each Back closes only the top
		// one.
		click(popups().get(0).getWindow().getDecorView(), "Deeper");
		waitUntil(() -> popups().size() == 2);
		back();
		assertEquals(1, popups().size());
		back();
		assertTrue(popups().isEmpty());
		// The popup's own back key closes it and disposes its screen.
		click("Center");
		waitUntil(() -> popups().size() == 1);
		click(popups().get(0).getWindow().getDecorView(), "Deeper");
		waitUntil(() -> popups().size() == 2);
		Dialog deeper = popups().get(1);
		// Both a down and an up event go to the dialog itself; idling the main looper then runs
		// the close it posts.
		deeper.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
		deeper.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(1, popups().size());
		// The closed popup's view no longer holds its page text, so its screen was disposed and
		// not just hidden.
		assertTrue(!Launcher.texts(deeper.getWindow().getDecorView()).contains("Second popup"));
		back();
		assertTrue(popups().isEmpty());

		// An in-page #name link opens the popup-styled div with that name.
		click("Info");
		waitUntil(() -> popups().size() == 1);
		assertTrue(Launcher.texts(popups().get(0).getWindow().getDecorView()).contains("Info text"));
		back();

		// The browser style shows a WebView in the activity, loading the absolute URL of a.html.
		click("Browser");
		waitUntil(() -> first(mActivity.getWindow().getDecorView(), WebView.class) != null);
		WebView web = first(mActivity.getWindow().getDecorView(), WebView.class);
		waitUntil(() -> mServer.url("/a.html").equals(shadowOf(web).getLastLoadedUrl()));
		back();
		waitForTitle("Home");
		// browser_launched hands the URL to another app as an ACTION_VIEW intent, for http and geo
		// URIs alike.
		click("Launch");
		Intent view = waitForIntent();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://www.example.com/", view.getDataString());
		click("Map");
		assertEquals("geo:0,0?q=Central", waitForIntent().getDataString());

		click("Push");
		waitForTitle("P");
		// navigation_reset clears the stack, leaving R as the only screen, so Back finishes the
		// activity.
		click("Reset");
		waitForTitle("R");
		back();
		assertTrue(mActivity.isFinishing());
	}

	/** Waits for the title, and, as a user waits for the page to load, until the tab bar takes taps again. */
	private void waitForTab(String title) throws Exception {
		waitForTitle(title);
		waitUntil(() -> ((View) mActivity.mController.mTabWidget.getParent().getParent()).isEnabled());
	}

	/** J6: a tab bar with names and icons, each tab with its own stack; custom tabs with wf_tab links. */
	@Test
	public void tabs() throws Exception {
		java.nio.file.Files.copy(java.nio.file.Paths.get("src/main/res/drawable/pin.png"), mSite.newFile("icon.png").toPath(),
				java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		pageWith("t1.html", "T1", link("", "t1b.html", "Deeper"));
		pageWith("t1b.html", "T1B", "<div>Deep</div>");
		pageWith("t2.html", "T2", "<div>Second tab</div>");
		// The home page here is just a tab bar, so starting the app shows the first tab's page,
		// T1.
		pageWith("index.html", "Tabs", "<div wf_type=\"tabbar\"><a href=\"t1.html\" wf_tab_img=\"icon.png\" "
				+ "wf_tab_img_active=\"icon.png\">One</a><a href=\"t2.html\">Two</a></div>");
		start();
		waitForTitle("T1");
		UITabWidget tabs = mActivity.mController.mTabWidget;
		assertTrue(Launcher.texts(tabs).containsAll(java.util.Arrays.asList("One", "Two")));
		android.widget.ImageView icon = tabs.getChildTabViewAt(0).findViewById(android.R.id.icon);
		waitUntil(() -> icon.getDrawable() != null);
		assertEquals(View.VISIBLE, icon.getVisibility());
		click("Deeper");
		waitForTab("T1B");
		// Each tab keeps its own stack: after visiting Two, going back to One shows T1B, where it
		// was left, and not T1.
		tabs.getChildTabViewAt(1).performClick();
		waitForTab("T2");
		tabs.getChildTabViewAt(0).performClick();
		waitForTitle("T1B");
		back();
		waitForTitle("T1");

		// In a custom tab bar the wf_tab links switch tabs, while Cmd, a link with no wf_tab, runs
		// its onclick command and shows the Tab toast.
		pageWith("index.html", "Custom", "<div wf_type=\"custom_tabbar\"><div>"
				+ "<a wf_style=\"button\" wf_tab=\"2\" href=\"t2.html\">To two</a>"
				+ "<a wf_style=\"button\" href=\"wf://device/vibrate\" onclick=\"wf://app/alert?message=Tab\">Cmd</a></div>"
				+ "<div><a wf_style=\"button\" wf_tab=\"1\" href=\"t1.html\">To one</a></div></div>");
		start();
		waitForTab("T1");
		click("Cmd");
		waitForToast("Tab");
		click("To two");
		waitForTab("T2");
		click("To one");
		waitForTitle("T1");
	}

	/** The options menu the platform built for the activity. */
	private android.view.Menu menu() {
		// Idling first applies any pending menu rebuild before the menu is read.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		return shadowOf(mActivity).getOptionsMenu();
	}

	private List<String> menuTitles() {
		android.view.Menu menu = menu();
		List<String> titles = new java.util.ArrayList<>();
		for (int i = 0; i < menu.size(); i++)
			titles.add(menu.getItem(i).getTitle().toString());
		return titles;
	}

	/** J7: toolbar links become the real menu's items in page order, disabled while loading; Close closes. */
	@Test
	public void optionsMenu() throws Exception {
		pageWith("t.html", "T", "<a wf_style=\"toolbar\" href=\"index.html\">Gamma</a>");
		// The socket accepts a connection but never answers, so the Slow request stays pending as
		// long as the test needs.
		java.net.ServerSocket silent = new java.net.ServerSocket(0);
		startWith("<a wf_style=\"toolbar\" href=\"t.html\">Go</a>"
				+ "<a wf_style=\"toolbar_up_arrow\" href=\"t.html\">Up</a>"
				+ "<a wf_style=\"toolbar_right_arrow\" href=\"t.html\">Right</a>"
				+ link("", "http://127.0.0.1:" + silent.getLocalPort() + "/", "Slow"));
		String close = wf.rosetta_nomap.constants.UI.Message.MenuClose;
		// The arrow-styled links get fixed message titles in place of their link text, and Close
		// always comes last.
		waitUntil(() -> menuTitles().equals(java.util.Arrays.asList("Go", wf.rosetta_nomap.constants.UI.Message.MenuUpArrow,
				wf.rosetta_nomap.constants.UI.Message.MenuRightArrow, close)));
		assertEquals(wf.rosetta_nomap.R.drawable.go_up, shadowOf(menu().getItem(1).getIcon()).getCreatedFromResId());
		assertTrue(menu().getItem(0).isEnabled());

		click("Slow");
		// The accept returns only after the app has connected, so by then the load is under way
		// and the items must turn disabled.
		java.net.Socket request = silent.accept();
		waitUntil(() -> !menu().getItem(0).isEnabled());
		// Closing the socket fails the request, which shows the ConnectionFail toast and enables
		// the items again.
		request.close();
		silent.close();
		waitForToast(wf.rosetta_nomap.constants.UI.Message.ConnectionFail);
		waitUntil(() -> menu().getItem(0).isEnabled());
		menu().performIdentifierAction(menu().getItem(0).getItemId(), 0);
		waitForTitle("T");
		// T's menu holds only its own toolbar link, Gamma, plus Close.
		waitUntil(() -> menuTitles().equals(java.util.Arrays.asList("Gamma", close)));
		back();
		waitForTitle("Home");
		waitUntil(() -> menuTitles().size() == 4);
		// Back on Home there are four items again; item 3 is Close, and it finishes the activity.
		menu().performIdentifierAction(menu().getItem(3).getItemId(), 0);
		assertTrue(mActivity.isFinishing());
	}

	private void image(String name, String drawable) throws Exception {
		java.nio.file.Files.copy(java.nio.file.Paths.get("src/main/res/drawable/" + drawable), mSite.newFile(name).toPath(),
				java.nio.file.StandardCopyOption.REPLACE_EXISTING);
	}

	/**
	 * Returns the pixel width of a loaded bitmap, or -1 while the view holds any other kind of
	 * drawable or none.
	 */
	private static int width(android.widget.ImageView view) {
		android.graphics.drawable.Drawable d = view.getDrawable();
		return d instanceof android.graphics.drawable.BitmapDrawable ? ((android.graphics.drawable.BitmapDrawable) d).getBitmap().getWidth() : -1;
	}

	/** J8: images load (broken-image art when missing), image buttons switch images, albums page. */
	@Test
	@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
	public void images() throws Exception {
		// Real drawables are served as site images, so their pixel widths can be checked: 320 for
		// a.png, 48 for b.png and 24 for c.png, going by the asserts below.
		image("a.png", "splash.png");
		image("b.png", "broken_image.png");
		image("c.png", "pin.png");
		startWith("<img src=\"a.png\"/><img src=\"missing.png\"/>"
				+ "<a wf_style=\"button\" href=\"t.html\" bgcolor=\"no colour\"><img src=\"c.png\" wf_on_focus_src=\"b.png\"/></a>"
				+ "<div wf_type=\"toolbar_embedded\"><a href=\"t.html\"><img src=\"b.png\" wf_on_selected_src=\"c.png\"/></a>"
				+ "<a href=\"t.html\">Text</a></div>"
				+ "<div wf_type=\"album\"><img src=\"a.png\"/><img src=\"b.png\"/><img src=\"c.png\"/></div>"
				+ "<div wf_type=\"toolbar_embedded\"><a href=\"t.html\"><img src=\"gone.png\"/></a></div>");
		View root = mActivity.getWindow().getDecorView();
		List<android.widget.ImageView> views = new java.util.ArrayList<>();
		waitUntil(() -> {
			views.clear();
			collect(root, android.widget.ImageView.class, views);
			return views.size() >= 4 && views.stream().allMatch(v -> v.getDrawable() != null);
		});
		// The views come in view-tree order: a.png, missing.png, the image button, and then the
		// embedded toolbar's image.
		assertEquals(320, width(views.get(0)));
		// A missing image shows the broken_image resource.
		assertEquals(wf.rosetta_nomap.R.drawable.broken_image, shadowOf(views.get(1).getDrawable()).getCreatedFromResId());
		PostLoadImageButton button = (PostLoadImageButton) views.get(2);
		assertEquals(24, width(button));
		// Sized from its normal image, which is square, not from its focus image.
		assertEquals(button.getLayoutParams().height, button.getLayoutParams().width);
		// Focus switches the button to its focus source b.png, so the width goes from 24 to 48.
		button.getOnFocusChangeListener().onFocusChange(button, true);
		assertEquals(48, width(button));
		// The embedded toolbar's image ends up showing c.png, its selected source, 24 wide and not
		// b.png's 48.
		waitUntil(() -> width(views.get(3)) == 24);
		android.widget.Gallery album = first(root, android.widget.Gallery.class);
		assertEquals(3, album.getAdapter().getCount());
		// A selected image button whose image is missing shows the broken image and stops asking for it.
		waitUntil(() -> views.stream().anyMatch(v -> v instanceof PostLoadImageButton && v.getDrawable() != null
				&& shadowOf(v.getDrawable()).getCreatedFromResId() == wf.rosetta_nomap.R.drawable.broken_image));
		// After the broken image shows, two seconds of idling must bring no further request for
		// gone.png.
		int asked = mServer.requestsWith("/gone.png").size();
		org.robolectric.shadows.ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
		assertEquals(asked, mServer.requestsWith("/gone.png").size());
	}

	/** J9: iframe with auto refresh, inline webview links, horizontal scroll, embedded toolbar, overlay arrows, time. */
	@Test
	@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
	public void embeddedParts() throws Exception {
		pageWith("f.html", "F", "<div>Frame one</div>");
		pageWith("t.html", "T", "<div>Target</div>");
		pageWith("t2.html", "T2", "<div>Second target</div>");
		pageWith("r.html", "R", "<div>Right page</div><iframe src=\"f.html\" wf_style=\"auto_refresh:1\"></iframe>"
				+ "<div wf_type=\"toolbar_embedded\"><a href=\"t.html\">E3</a></div>" + link("navigation_reset", "t.html", "Leave"));
		// Every part on this page except the webview div has a link or text that the steps below
		// check.
		startWith("<iframe src=\"f.html\" wf_style=\"auto_refresh:1\"></iframe>"
				+ "<div wf_type=\"webview\" height=\"100\">&lt;a href=\"t.html\"&gt;Web link&lt;/a&gt;</div>"
				+ "<div wf_type=\"horizontal_scroll\"><div>" + link("", "t.html", "H1") + link("", "t.html", "H2") + "</div></div>"
				+ "<div wf_type=\"toolbar_embedded\"><a href=\"t.html\">E1</a><a href=\"t2.html\">E2</a></div>"
				+ "<div bgcolor=\"#eeeeee\"><div>Overlay area</div><div wf_type=\"overlay_lr_toolbar_widget\">"
				+ "<a href=\"t.html\">L</a><a href=\"r.html\">R</a></div></div>"
				+ "<div wf_type=\"time\"></div>");
		waitForTexts("Frame one");
		// The time widget shows the time as two digits, a colon and two digits.
		assertTrue(texts().stream().anyMatch(t -> t.matches("\\d\\d:\\d\\d")));
		// The frame is changed on the server; its auto refresh must pick up the new text without
		// any user action.
		pageWith("f.html", "F", "<div>Frame number two</div>");
		waitForTexts("Frame number two");

		View root = mActivity.getWindow().getDecorView();
		WebView web = first(root, WebView.class);
		// The webview div's escaped markup is loaded as data, and a link tapped inside it opens T
		// as a native screen.
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("<a href=\"t.html\">Web link</a>"));
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, mServer.url("/t.html"));
		waitForTitle("T");
		back();
		waitForTitle("Home");

		assertTrue(find(first(root, android.widget.HorizontalScrollView.class), "H2") != null);
		click("H2");
		waitForTitle("T");
		back();
		waitForTitle("Home");
		click("E2");
		waitForTitle("T2");
		back();
		waitForTitle("Home");

		click("Overlay area");
		android.widget.PopupWindow overlay = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(overlay.isShowing());
		((ViewGroup) overlay.getContentView()).getChildAt(1).performClick();
		waitForTitle("R");
		waitForTexts("Frame number two");
		// navigation_reset leaves R and its refreshing iframe for T.
		click("Leave");
		waitForTitle("T");
		// After 2.5 seconds of refresh timers, no request has reached server.php, the crash-report
		// path, so no uncaught exception came from the screens that were left.
		long refreshed = System.currentTimeMillis() + 2500;
		waitUntil(() -> System.currentTimeMillis() > refreshed);
		assertTrue(mServer.requestsWith("server.php").isEmpty());
	}

	/** J11: data_update in place, delayed refresh, wf_action commands, onload links and forms, prefetch. */
	@Test
	public void liveData() throws Exception {
		// The %s slot takes the price, so update.html and index.html differ only in that cell's
		// text.
		String body = "<table><tr><td wf_id=\"price\" wf_style=\"blink_on_update\">%s</td></tr></table>" + link("data_update", "update.html", "Update")
				+ link("", "wf://device/refresh?seconds=2", "Refresh") + link("navigation_background", "bg.html", "Prefetch")
				+ link("", "form.html", "Form page");
		pageWith("update.html", "Home", String.format(body, "Price 20"));
		pageWith("bg.html", "BG", "<img src=\"pic.png\"/>");
		pageWith("form.html", "Form", "<form wf_style=\"onload\" action=\"echo\"><input type=\"hidden\" name=\"k\" value=\"v\"/></form>");
		// The page's wf_action meta runs a vibrate command, and its onload link prompts Auto as
		// soon as it loads.
		page("index.html", "<html><head><title>Home</title><meta name=\"wf_action\" content=\"wf://device/vibrate\"/>"
				+ "</head><body>" + String.format(body, "Price 10")
				+ "<a wf_style=\"onload\" href=\"wf://app/alert?prompt=Auto\">auto</a></body></html>");
		start();
		waitForToast("Auto");
		android.os.Vibrator vibrator = (android.os.Vibrator) mActivity.getSystemService(android.content.Context.VIBRATOR_SERVICE);
		// The vibrate command ran for 1000 ms.
		assertEquals(1000, shadowOf(vibrator).getMilliseconds());
		waitForTexts("Price 10");
		Screen home = mActivity.mController.getCurrentScreen();
		// data_update copies the wf_id cell in place: the same Screen object stays current, and
		// the blink_on_update cell runs one animation.
		click("Update");
		waitForTexts("Price 20");
		assertEquals(1, shadowOf(find(content(), "Price 20")).getAnimations().size());
		assertTrue(home == mActivity.mController.getCurrentScreen());

		pageWith("index.html", "Home", String.format(body, "Price thirty"));
		// refresh?seconds=2 posts a delayed REFRESH_PAGE message; idling the looper for 2 seconds
		// delivers it, and the page reloads to show "Price thirty".
		click("Refresh");
		waitUntil(() -> mActivity.mController.mHandler.hasMessages(wf.rosetta_nomap.app.RosettaController.REFRESH_PAGE));
		org.robolectric.shadows.ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
		waitForTexts("Price thirty");

		// navigation_background loads bg.html without showing it: its image is requested while the
		// title stays Home.
		click("Prefetch");
		waitUntil(() -> !mServer.requestsWith("/pic.png").isEmpty());
		assertEquals("Home", mActivity.getTitle().toString());

		// An onload form submits itself as soon as its page loads.
		click("Form page");
		waitForTitle("Echo");
		waitForTexts("query k: v");
	}

	/** J20: a turn rebuilds the screen with landscape content; saved state brings back the stack and inputs. */
	@Test
	public void rotationAndState() throws Exception {
		pageWith("form.html", "Form", "<form action=\"echo\"><select name=\"s\" wf_style=\"popup\"><option>A</option></select>"
				+ "<input type=\"email\" name=\"q\"/></form>");
		startWith("<div wf_style=\"portrait\">Tall</div><div wf_style=\"landscape\">Wide</div>" + link("", "form.html", "Form"));
		waitForTexts("Tall");
		assertTrue(!texts().contains("Wide"));
		// The "+land" qualifier plus a configuration change rebuild the screen, so the landscape
		// div shows and the portrait one goes.
		org.robolectric.RuntimeEnvironment.setQualifiers("+land");
		mActivityController.configurationChange();
		waitForTexts("Wide");
		assertTrue(!texts().contains("Tall"));

		click("Form");
		waitForTitle("Form");
		waitUntil(() -> first(mActivity.getWindow().getDecorView(), android.widget.EditText.class) != null);
		first(mActivity.getWindow().getDecorView(), android.widget.EditText.class).setText("typed");
		// recreate makes a new activity instance, so mActivity must be re-read; the saved state
		// has to bring back the Form screen and the typed text.
		mActivityController.recreate();
		mActivity = mActivityController.get();
		waitForTitle("Form");
		waitUntil(() -> {
			android.widget.EditText box = first(mActivity.getWindow().getDecorView(), android.widget.EditText.class);
			return box != null && "typed".equals(box.getText().toString());
		});
		back();
		waitForTitle("Home");
		// The Home screen restored after recreation is still in landscape.
		waitForTexts("Wide");
	}

	/** J29: low memory drops kept screens, and Back reloads the previous page from the server. */
	@Test
	public void lowMemory() throws Exception {
		pageWith("p.html", "P", "<div>Pushed</div>");
		startWith(link("", "p.html", "Push"));
		click("Push");
		waitForTitle("P");
		int loads = mServer.requestsWith("/index.html").size();
		// Low memory drops the kept Home screen, so Back must fetch index.html again: the count
		// rises by exactly one.
		mActivity.onLowMemory();
		back();
		waitForTitle("Home");
		assertEquals(loads + 1, mServer.requestsWith("/index.html").size());
	}
}
