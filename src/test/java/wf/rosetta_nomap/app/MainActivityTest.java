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
				+ "<table><tr><td><a href=\"next.html\">Go next</a></td></tr></table></body></html>");
		page("next.html", "<html><head><title>Next</title></head><body><div>Second</div></body></html>");
		start();
		click("Go next");
		waitForTitle("Next");
		waitForTexts("Second");
		back();
		waitForTitle("Home");
		back();
		assertTrue(mActivity.isFinishing());
	}
}
