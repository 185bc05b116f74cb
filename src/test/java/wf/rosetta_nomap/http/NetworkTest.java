/*
 * Robolectric tests that drive the app through its screens against the local test server and check
 * what goes over the network: HTTP caching and offline use, cookies, redirects and headers,
 * analytics hits and crash reports. Each test writes pages to the site with pageWith, starts on a
 * home page built by startWith, then clicks links, waits for titles or texts, and checks the
 * requests mServer recorded. Tests that swap a static hook, cHttpHeaderAdder or
 * AnalyticHook.sEnable, put it back in a finally block so later tests see the default.
 */
package wf.rosetta_nomap.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.net.HttpURLConnection;

import org.apache.http.client.methods.HttpRequestBase;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import wf.rosetta_nomap.AppTestBase;
import wf.rosetta_nomap.ui.Screen;

@RunWith(RobolectricTestRunner.class)
public class NetworkTest extends AppTestBase {

	/**
	 * Clicks the link with this text, then blocks until the screen with this title shows, so the
	 * next assertion reads the new screen and not the old one.
	 */
	private void open(String text, String title) throws Exception {
		click(text);
		waitForTitle(title);
	}

	/**
	 * Home is the title of the start page that the links are opened from.
	 */
	private void backHome() throws Exception {
		back();
		waitForTitle("Home");
	}

	/** J16: HTTP cache revalidation and offline use, fetch caches, kept screens, permanent zip, image memory. */
	@Test
	public void caching() throws Exception {
		// A real PNG gives the cached page an image whose GET requests can be counted.
		java.nio.file.Files.copy(java.nio.file.Paths.get("src/main/res/drawable/pin.png"), mSite.newFile("i.png").toPath(),
				java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		pageWith("c.html", "C", "<div>Cached</div><img src=\"i.png\"/>");
		pageWith("f.html", "F", "<div>Fetched one</div>");
		pageWith("l.html", "L", "<a wf_style=\"onload fetch\" href=\"f.html\">f</a>");
		// The Cache, Fetch and Force links all point into the same site and differ only by their
		// wf_style; Perm points at a port with no server, and Load's page holds an onload fetch
		// link.
		startWith(link("", "c.html", "Cache") + link("fetch", "f.html", "Fetch") + link("force_fetch", "f.html", "Force")
				+ link("", "http://127.0.0.1:8080/about.html", "Perm") + link("", "l.html", "Load"));
		open("Cache", "C");
		backHome();
		// The second visit must revalidate: the server answers at least one request with Not
		// Modified, and the image is fetched only once across both visits.
		open("Cache", "C");
		waitForTexts("Cached");
		assertTrue(mServer.mNotModified.get() >= 1);
		assertEquals(1, mServer.requestsWith("GET /i.png").size());
		backHome();

		open("Fetch", "F");
		Screen fetched = mActivity.mController.getCurrentScreen();
		backHome();
		// The page changes on the server after the first fetch, so a reload would show "number
		// two".
		pageWith("f.html", "F", "<div>Fetched number two</div>");
		// The request count before the second visit; it must stay the same because the fetch style
		// hands back the same kept Screen object.
		int requests = mServer.requestsWith("GET /f.html").size();
		open("Fetch", "F");
		assertSame(fetched, mActivity.mController.getCurrentScreen());
		assertEquals(requests, mServer.requestsWith("GET /f.html").size());
		backHome();
		// An onload link shows the kept screen from its worker thread.
		open("Load", "F");
		assertSame(fetched, mActivity.mController.getCurrentScreen());
		back();
		waitForTitle("L");
		backHome();
		// force_fetch skips the kept screen and reloads, so the changed text appears.
		open("Force", "F");
		waitForTexts("Fetched number two");
		backHome();

		// The start's permanent cache zip holds the start site's About page; nothing serves 8080 here.
		open("Perm", "About");
		waitForTexts("Pages in this XHTML dialect become native screens.");
		backHome();

		// With the server stopped, the page can come only from the HTTP cache.
		mServer.stop();
		open("Cache", "C");
		waitForTexts("Cached");
	}

	/** J17: cookies on both stacks, redirects, the header adder and the device headers. */
	@Test
	public void http() throws Exception {
		pageWith("t.html", "T", "<div>Target</div>");
		startWith(link("", "echo?set_cookie=k%3Dv", "Set") + link("", "echo", "Get") + link("", "redirect?to=" + mServer.url("/t.html"), "Moved")
				+ link("", "redirect?to=t.html", "Relative") + link("", "redirect", "Loop")
				+ link("", "http://localhost:" + mServer.getPort() + "/echo", "Other")
				+ "<form action=\"echo\" method=\"post\"><input type=\"hidden\" name=\"p\" value=\"1\"/>"
				+ "<input type=\"submit\" value=\"Post\"/></form>");
		// The original adder is kept so that the finally block can restore the static field for
		// other tests.
		RequestManager.HttpHeaderAdder original = RequestManager.cHttpHeaderAdder;
		// The two overloads tag requests differently, so the echo shows which stack sent them:
		// "post" from the HttpRequestBase stack used by the form POST, and "get" from the
		// HttpURLConnection stack used by plain links.
		RequestManager.cHttpHeaderAdder = new RequestManager.HttpHeaderAdder() {
			public void addHttpHeader(HttpRequestBase method) {
				method.addHeader("X-Added", "post");
			}

			public void addHttpHeader(HttpURLConnection connection) {
				connection.addRequestProperty("X-Added", "get");
			}
		};
		try {
			// The echo endpoint is asked to set the cookie k=v; the next requests must carry it on
			// both stacks.
			open("Set", "Echo");
			backHome();
			open("Get", "Echo");
			waitForTexts("cookie: k=v", "header X-Added: get", "header UA-OS: Android", "header UA-Pixels: " + RequestThread.UA_PIXELS,
					"header User-Agent: " + RequestThread.USER_AGENT);
			backHome();
			open("Post", "Echo");
			waitForTexts("method: POST", "cookie: k=v", "header X-Added: post", "header UA-OS: Android");
			backHome();
			// Moved redirects to an absolute URL and Relative to a relative one; both must land on
			// T.
			open("Moved", "T");
			backHome();
			open("Relative", "T");
			backHome();
			// The cookie was set by 127.0.0.1, so another host gets none.
			open("Other", "Echo");
			waitForTexts("method: GET");
			assertFalse(texts().contains("cookie: k=v"));
			backHome();
			// A redirect with no target is expected to end in the ConnectionFail toast, not on a
			// screen.
			click("Loop");
			waitForToast(wf.rosetta_nomap.constants.UI.Message.ConnectionFail);
		} finally {
			RequestManager.cHttpHeaderAdder = original;
		}
	}

	/** J26: each page fetch sends a tracking request, and none while analytics is off. */
	@Test
	public void analytics() throws Exception {
		// With analytics on, starting the app must send a tracking request that names index.html.
		AnalyticHook.sEnable = true;
		pageWith("t.html", "T", "<div>Target</div>");
		startWith(link("", "t.html", "Go"));
		String tracked = "analytics.example/log/?";
		waitUntil(() -> mServer.requestsWith(tracked).stream().anyMatch(r -> r.contains("index.html")));
		// Analytics is turned off before opening T, so no tracking request may name t.html.
		AnalyticHook.sEnable = false;
		try {
			open("Go", "T");
			// A fixed pause gives any tracking request time to arrive before the check.
			Thread.sleep(500);
			assertTrue(mServer.requestsWith(tracked).stream().noneMatch(r -> r.contains("t.html")));
		} finally {
			AnalyticHook.sEnable = true;
		}
	}

	/** J27: an uncaught exception reaches the crash-report URL with its stack trace. */
	@Test
	public void crashReport() throws Exception {
		startWith("<div>Crash</div>");
		// The exception is thrown uncaught on a fresh thread, so it reaches the default
		// uncaught-exception handler.
		Thread crashing = new Thread(() -> {
			throw new IllegalStateException("crash for the report");
		});
		crashing.start();
		// The join makes sure the thread has died before the wait for the report starts.
		crashing.join();
		// The report body is form-encoded, so the spaces in the message arrive as '+': "crash for
		// the report" is matched as "crash+for+the+report".
		waitUntil(() -> mServer.requestsWith("POST http://debug.example:8888/server.php").stream()
				.anyMatch(r -> r.contains("IllegalStateException") && r.contains("crash+for+the+report")));
	}
}
