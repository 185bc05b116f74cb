package wf.rosetta_nomap.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import wf.rosetta_nomap.AppTestBase;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTestBase {

	/** J1: the start page renders its title, header, body and footer. */
	@Test
	public void startShowsPage() throws Exception {
		page("index.html", "<html><head><title>Home</title></head><body>"
				+ "<div wf_style=\"header\">Top</div><div>Hello body</div>"
				+ "<div wf_style=\"footer\">Bottom</div></body></html>");
		start();
		assertEquals("Home", mActivity.getTitle().toString());
		waitForTexts("Top", "Hello body", "Bottom");
	}

	/** J2: a row link pushes the next page; Back returns, and Back on the first page closes. */
	@Test
	public void rowLinkPushesAndBackReturns() throws Exception {
		page("index.html", "<html><head><title>Home</title></head><body>"
				+ "<table><tr><td><a href=\"next.html\">Go next</a></td></tr><tr><td>One</td><td>Two</td></tr>"
				+ "<tr><td><a href=\"next.html\">Row next</a></td><td><table><tr><td><a href=\"none.html\">Inner</a></td></tr></table></td></tr>"
				+ "</table></body></html>");
		page("next.html", "<html><head><title>Next</title></head><body><div>Second</div></body></html>");
		start();
		click("Go next");
		waitForTitle("Next");
		waitForTexts("Second");
		back();
		waitForTitle("Home");
		// A row with more cells than the first shows them all; a nested table's link is not the row's.
		waitForTexts("One", "Two");
		click("Row next");
		waitForTitle("Next");
		back();
		waitForTitle("Home");
		back();
		assertTrue(mActivity.isFinishing());
	}
}
