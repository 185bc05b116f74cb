package wf.rosetta_nomap;

import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;

import wf.rosetta_nomap.app.MainActivity;
import wf.rosetta_nomap.app.RosettaController;
import wf.rosetta_nomap.ui.RosettaActivity;
import wf.stubs.ContentServer;
import wf.stubs.Launcher;

/** Starts the content server on pages the test writes, and the app on its start page. */
public abstract class AppTestBase {
	@Rule
	public TemporaryFolder mSite = new TemporaryFolder();
	protected ContentServer mServer;
	protected RosettaActivity mActivity;
	protected org.robolectric.android.controller.ActivityController<? extends RosettaActivity> mActivityController;

	@Before
	public void startServer() throws Exception {
		mServer = new ContentServer(mSite.getRoot(), 0);
		mServer.proxyOtherHosts();
		System.setProperty("start.url", mServer.url("/index.html"));
		Launcher.setUpDevice();

	}

	/** Closes the app as the device would, so its screens and timers end with the test. */
	@After
	public void stopServer() throws Exception {
		closeApp();
		mServer.stop();
	}

	/**
	 * Closes the app, then runs the main looper until the page loads it started have ended, as
	 * they do on a device. Robolectric drops the messages a test leaves queued, among them the
	 * one that shows a loaded page and starts the request queue again, which RequestManager
	 * stops while it builds a page; every later test's pages would then wait for good.
	 */
	protected void closeApp() throws Exception {
		if (mActivityController != null) {
			mActivityController.pause().stop().destroy();
			waitUntil(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t instanceof RosettaController.NavigateThread
					|| t instanceof wf.rosetta_nomap.http.RequestThread || t instanceof RosettaController.DisplayCompletedThread));
		}
		mActivityController = null;
	}

	protected static String link(String style, String href, String text) {
		return "<a wf_style=\"button " + style + "\" href=\"" + href + "\">" + text + "</a>";
	}

	protected void pageWith(String name, String title, String body) throws Exception {
		page(name, "<html><head><title>" + title + "</title></head><body>" + body + "</body></html>");
	}

	protected void page(String name, String html) throws Exception {
		File f = new File(mSite.getRoot(), name);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), html.getBytes(StandardCharsets.UTF_8));
	}

	/** Writes the start page with the body and starts the app on it. */
	protected void startWith(String body) throws Exception {
		page("index.html", "<html><head><title>Home</title></head><body>" + body + "</body></html>");
		start();
	}

	/** Waits for a toast with the text. */
	protected void waitForToast(String text) throws Exception {
		waitUntil(() -> text.equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
	}

	/** Waits for the app to start an activity, and returns its intent. */
	protected android.content.Intent waitForIntent() throws Exception {
		android.content.Intent[] found = new android.content.Intent[1];
		waitUntil(() -> (found[0] = shadowOf(mActivity).getNextStartedActivity()) != null);
		return found[0];
	}

	protected void start() throws Exception {
		start(MainActivity.class);
	}

	/** Starts the activity, after closing one that an earlier start left open. */
	protected void start(Class<? extends RosettaActivity> activity) throws Exception {
		closeApp();
		mActivityController = Robolectric.buildActivity(activity).setup();
		mActivity = mActivityController.get();
		waitUntil(() -> mActivity.mController.getCurrentScreen() != null);
	}

	protected void waitUntil(java.util.function.BooleanSupplier condition) throws Exception {
		Launcher.waitUntil(condition, 20000);
	}

	protected void waitForTitle(String title) throws Exception {
		waitUntil(() -> title.equals(mActivity.getTitle().toString()));
	}

	/** Waits until the screen shows each of the texts. */
	protected void waitForTexts(String... texts) throws Exception {
		waitUntil(() -> texts().containsAll(java.util.Arrays.asList(texts)));
	}

	protected List<String> texts() {
		return Launcher.texts(mActivity.getWindow().getDecorView());
	}

	/** The app's own views, below the action bar. */
	protected View content() {
		return mActivity.findViewById(android.R.id.content);
	}

	protected static <T extends View> T first(View root, Class<T> type) {
		List<T> found = new java.util.ArrayList<T>();
		collect(root, type, found);
		return found.isEmpty() ? null : found.get(0);
	}

	protected static <T extends View> void collect(View root, Class<T> type, List<T> found) {
		if (type.isInstance(root))
			found.add(type.cast(root));
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
				collect(((ViewGroup) root).getChildAt(i), type, found);
	}

	protected View find(View root, String text) {
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString()))
			return root;
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View v = find(((ViewGroup) root).getChildAt(i), text);
				if (v != null)
					return v;
			}
		return null;
	}

	/** Clicks the view showing the text, or the nearest clickable view around it. */
	protected void click(String text) throws Exception {
		click(mActivity.getWindow().getDecorView(), text);
	}

	protected void click(View root, String text) throws Exception {
		waitUntil(() -> find(root, text) != null);
		View v = find(root, text);
		while (!v.isClickable() && v.getParent() instanceof View)
			v = (View) v.getParent();
		v.performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	protected void back() {
		mActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		mActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}
}
