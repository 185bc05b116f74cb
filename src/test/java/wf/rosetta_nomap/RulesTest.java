/*
 * Checks, under Robolectric, the rules the app's jobs build on: what the HTML parser puts into a
 * Document, how relative links resolve against a base URL, how the two cache providers store,
 * replace and evict entries, which screens RosettaScreenManager keeps and hands back, and the
 * order RequestThread objects leave a PriorityQueue. RosettaScreenManager's lists and
 * UI.CacheNoFilesLimit are static, so the tests that touch them reset or restore them. setUp runs
 * before each test and sets up the two cache providers.
 */
package wf.rosetta_nomap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.Reader;
import java.util.PriorityQueue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import wf.rosetta_nomap.app.RosettaController;
import wf.rosetta_nomap.app.RosettaScreenManager;
import wf.rosetta_nomap.constants.UI;
import wf.rosetta_nomap.html.Document;
import wf.rosetta_nomap.html.Parser;
import wf.rosetta_nomap.html.Utility;
import wf.rosetta_nomap.http.CacheProvider;
import wf.rosetta_nomap.http.FetchCacheProvider;
import wf.rosetta_nomap.http.RequestManager;
import wf.rosetta_nomap.http.RequestThread;
import wf.rosetta_nomap.ui.Screen;

/** The rules the jobs rest on: parsing, URLs, caches, kept screens and the request queue. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	@Before
	public void setUp() {
		// Robolectric gives each test a fresh application, so the static contexts of both
		// providers are set again here rather than left pointing at an earlier test's application.
		CacheProvider.sContext = RuntimeEnvironment.getApplication();
		FetchCacheProvider.sContext = RuntimeEnvironment.getApplication();
		// Both helpers are released after the contexts are set, so each test starts with no helper
		// held over from a previous test.
		CacheProvider.releaseDBHelper();
		FetchCacheProvider.releaseDBHelper();
	}

	@Test
	public void parserAndEntities() throws Exception {
		// One page carries each feature the Document records: a header and a footer div picked out
		// by wf_style, a wf_id node, an onload link, a wf_action meta tag, a map div and a tabbar
		// div.
		Document doc = Parser.parse("<html><head><title>T</title><meta name=\"wf_action\" content=\"refresh_all\"/></head><body>"
				+ "<div wf_style=\"header\">Head</div><div wf_id=\"x\">A &lt; B &amp; C&#65;&nbsp;D</div>"
				+ "<a href=\"p?a=1&b=2\" wf_style=\"onload\">L</a><div wf_type=\"map\"></div>"
				+ "<div wf_type=\"tabbar\"></div><div wf_style=\"footer\">Foot</div></body></html>", Uri.parse("http://h/"));
		assertEquals("Head", doc.mHeaderElement.getText());
		assertEquals("Foot", doc.mFooterElement.getText());
		// getText() decodes entities: &lt; gives <, &amp; gives &, &#65; gives A and &nbsp; gives
		// a space, so the text reads "A < B & CA D"; getText(false) returns the source text as
		// written.
		assertEquals("A < B & CA D", doc.mIDNodesDict.get("x").getText());
		assertEquals("A &lt; B &amp; C&#65;&nbsp;D", doc.mIDNodesDict.get("x").getText(false));
		// The onload list holds the link marked wf_style="onload", and its href is compared after
		// xmlRestore.
		assertEquals("p?a=1&b=2", Utility.xmlRestore(doc.mOnLoadElements.get(0).getAttribute("href")));
		assertEquals("[refresh_all]", doc.mActions.toString());
		assertTrue(doc.mHasMap);
		assertNotNull(doc.mTabElement);
	}

	@Test
	public void relativeUrls() {
		// The base has a file name and a query, so each case below shows which parts of the base
		// survive.
		Uri base = Uri.parse("http://h/a/b.html?x=1");
		// A plain name replaces the last path segment and drops the base query.
		assertEquals("http://h/a/c.html", Utility.buildRelativeUrl(base, "c.html").toString());
		assertEquals("http://h/d.html", Utility.buildRelativeUrl(base, "../d.html").toString());
		// A query-only link keeps the base path and replaces only the query: ?x=1 becomes ?y=2.
		assertEquals("http://h/a/b.html?y=2", Utility.buildRelativeUrl(base, "?y=2").toString());
		// An empty link yields the base, query included.
		assertEquals(base.toString(), Utility.buildRelativeUrl(base, "").toString());
		// An absolute http link ignores the base, and its + comes out as %20; a relative name gets
		// the same treatment, e+f.html becoming e%20f.html.
		assertEquals("http://o/p%20q", Utility.buildRelativeUrl(base, "http://o/p+q").toString());
		// A link with another scheme passes through untouched.
		assertEquals("tel://123", Utility.buildRelativeUrl(base, "tel://123").toString());
		assertEquals("http://h/a/e%20f.html", Utility.buildRelativeUrl(base, "e+f.html").toString());
	}

	/**
	 * getObjectFromCache returns an Object; for RES_PAGE with a charset, as in the calls below, it
	 * is read here as a Reader.
	 */
	private static String read(Object reader) throws Exception {
		return Utility.getTextFromReader((Reader) reader);
	}

	@Test
	public void cacheProviders() throws Exception {
		// Both stores are emptied first so the eviction check below counts only this test's
		// entries.
		CacheProvider.clearDB();
		FetchCacheProvider.clearDB();
		Uri a = Uri.parse("http://h/a");
		CacheProvider.CacheObject saved = CacheProvider.saveStreamToCache("http://h/a", "Mon", "\"e1\"", new ByteArrayInputStream("page a".getBytes()));
		CacheProvider.CacheObject found = CacheProvider.getCacheObject("http://h/a");
		assertEquals("\"e1\"", found.ETag);
		assertEquals("Mon", found.LastModified);
		assertEquals("page a", read(CacheProvider.getObjectFromCache(RequestManager.RES_PAGE, a, found, "utf8")));
		// The two providers keep separate stores: saving a URL in CacheProvider leaves
		// FetchCacheProvider without it.
		assertNull(FetchCacheProvider.getCacheObject("http://h/a"));
		// Null Last-Modified and ETag values are accepted.
		FetchCacheProvider.saveStreamToCache("http://h/a", null, null, new ByteArrayInputStream("fetched a".getBytes()));
		CacheProvider.CacheObject fetched = FetchCacheProvider.getCacheObject("http://h/a");
		assertEquals("fetched a", read(FetchCacheProvider.getObjectFromCache(RequestManager.RES_PAGE, a, fetched, "utf8")));
		// Saving to a URL already stored replaces its entry: the ETag becomes "e2" while the Url
		// stays the one first saved.
		CacheProvider.saveStreamToCache("http://h/a", "Tue", "\"e2\"", new ByteArrayInputStream("page a2".getBytes()));
		assertEquals("\"e2\"", CacheProvider.getCacheObject("http://h/a").ETag);
		assertEquals(saved.Url, CacheProvider.getCacheObject("http://h/a").Url);

		// With the limit lowered to 2 and entries a, b and c saved in that order, a, the oldest,
		// is the one evicted. The limit is static and shared with other tests, so it is put back
		// in the finally block even when an assertion fails.
		int limit = UI.CacheNoFilesLimit;
		UI.CacheNoFilesLimit = 2;
		try {
			CacheProvider.saveStreamToCache("http://h/b", null, null, new ByteArrayInputStream("b".getBytes()));
			CacheProvider.saveStreamToCache("http://h/c", null, null, new ByteArrayInputStream("c".getBytes()));
			assertNull(CacheProvider.getCacheObject("http://h/a"));
			assertNotNull(CacheProvider.getCacheObject("http://h/b"));
			assertNotNull(CacheProvider.getCacheObject("http://h/c"));
		} finally {
			UI.CacheNoFilesLimit = limit;
		}
	}

	private static Screen screen(String path, int cacheType) {
		Document doc = new Document(Uri.parse("http://h" + path));
		doc.mCacheType = cacheType;
		return new Screen(doc, 320, 480);
	}

	@Test
	public void keptScreens() {
		// The manager's lists are static, so they are cleared first; cHighPriorities is cleared
		// again at the end.
		RosettaScreenManager.cScreens.clear();
		RosettaScreenManager.cScreensDict.clear();
		RosettaScreenManager.cHighPriorities.clear();
		RosettaScreenManager.putScreen(screen("/plain", 0));
		// A screen with cache type 0 is not kept: asking for it gives null.
		assertNull(RosettaScreenManager.getScreen("/plain"));
		RosettaScreenManager.cHighPriorities.add("/hi");
		Screen hi = screen("/hi", 1);
		RosettaScreenManager.putScreen(hi);
		RosettaScreenManager.putScreen(screen("/a", 1));
		RosettaScreenManager.putScreen(screen("/b", 1));
		// After /hi, /a and /b are put, /hi sits at index 2.
		assertSame(hi, RosettaScreenManager.cScreens.get(2));
		RosettaScreenManager.putScreen(screen("/c", 1));
		// Putting /c drops /a while /hi, listed in cHighPriorities, stays.
		assertNull(RosettaScreenManager.getScreen("/a"));
		Screen b2 = screen("/b", 1);
		RosettaScreenManager.putScreen(b2);
		// getScreen hands the screen out and removes it, so a second call for /b gives null; a
		// second put for /b left the newer screen b2 in place.
		assertSame(b2, RosettaScreenManager.getScreen("/b"));
		assertNull(RosettaScreenManager.getScreen("/b"));
		assertSame(hi, RosettaScreenManager.getScreen("/hi"));
		RosettaScreenManager.cHighPriorities.clear();
	}

	/**
	 * Builds a RES_PAGE request whose own document id and NavigateObject document id are both
	 * docId, with the given navigation type.
	 */
	private static RequestThread request(String path, int docId, int navType) {
		return new RequestThread(Uri.parse("http://h" + path), null, docId, 0, RequestManager.RES_PAGE, null,
				new RosettaController.NavigateObject(navType, 0, docId, null, null), 0);
	}

	@Test
	public void requestQueueOrder() {
		// stale gets mCurrentDocId 2 while its own document id is 1.
		RequestThread stale = request("/stale", 1, 1);
		stale.mCurrentDocId = 2;
		PriorityQueue<RequestThread> queue = new PriorityQueue<RequestThread>();
		queue.add(stale);
		queue.add(request("/background", 2, 1008));
		queue.add(request("/current", 2, 1));
		// Poll order: the type-1 request for document 2 first, then the type-1008 one for the same
		// document, and the request whose document id differs from mCurrentDocId last.
		assertEquals("/current", queue.poll().mUri.getPath());
		assertEquals("/background", queue.poll().mUri.getPath());
		assertEquals("/stale", queue.poll().mUri.getPath());
	}
}
