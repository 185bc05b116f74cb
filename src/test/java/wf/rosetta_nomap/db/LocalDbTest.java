package wf.rosetta_nomap.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import wf.rosetta_nomap.AppTestBase;
import wf.rosetta_nomap.html.Document;
import wf.rosetta_nomap.html.Parser;

@RunWith(RobolectricTestRunner.class)
public class LocalDbTest extends AppTestBase {

	/** J12: db commands, and wf_source blocks listing the rows, the version and an empty result. */
	@Test
	public void localDb() throws Exception {
		// Four blocks: rows whose key characters 0 to 3 are "item", the db_version row, a block
		// with a range that is not a number, and a query with no rows whose is_empty filter shows
		// "Nothing".
		page("list.html", "<html><head><title>List</title></head><body>"
				+ "<div wf_source=\"wf://device/db/query?subkey0:4=eqitem\"><div>{{counter}} {{key}} = {{value}}</div></div>"
				+ "<div wf_source=\"wf://device/db/query?subkey=db_version\"><div>Version {{value}}</div></div>"
				+ "<div wf_source=\"wf://device/db/query?subkey0:x=eqitem\"><div>Bad range {{key}}</div></div>"
				+ "<div wf_source=\"wf://device/db/query?subkey0:4=eqnone&result_filter=is_empty&empty_value=Nothing\">"
				+ "<div>{{value}}</div></div></body></html>");
		// &amp; separates parameters inside the href attribute, and %20 in the value is stored as
		// a space, giving "Banana $5".
		startWith(link("", "wf://device/db/add?key=item1&amp;value=Apple", "Add1")
				+ link("", "wf://device/db/add?key=item2&amp;value=Banana%20$5", "Add2")
				+ link("", "wf://device/db/delete?key=item1", "Delete1") + link("", "wf://device/db/reset", "Reset")
				+ link("", "list.html", "Show"));
		click("Add1");
		waitUntil(() -> DBProvider.getValue("item1").equals("Apple"));
		click("Add2");
		waitUntil(() -> DBProvider.getValue("item2").equals("Banana $5"));
		click("Show");
		waitForTitle("List");
		// The counter starts at 0 for the first row; the bad-range block yields no copy at all.
		waitForTexts("0 item1 = Apple", "1 item2 = Banana $5", "Nothing");
		assertTrue(texts().stream().noneMatch(t -> t.startsWith("Bad range")));
		assertTrue(texts().stream().anyMatch(t -> t.matches("Version [1-9][0-9]*")));
		back();
		waitForTitle("Home");
		click("Delete1");
		// A deleted key reads back as an empty string, not null.
		waitUntil(() -> DBProvider.getValue("item1").equals(""));
		click("Show");
		waitForTitle("List");
		// With item1 gone, item2 becomes row 0.
		waitForTexts("0 item2 = Banana $5");
		assertTrue(!texts().contains("0 item1 = Apple"));
		back();
		waitForTitle("Home");
		click("Reset");
		waitUntil(() -> DBProvider.getValue("item2").equals(""));
	}

	/** The query conditions: ranges, operators, or/and lists, like, and the explicit value. */
	@Test
	public void queryConditions() throws Exception {
		startWith("<div>Db</div>");
		// The store is cleared so only the three rows below can match.
		DBManager.clear();
		DBProvider.insert("a001", "x10");
		DBProvider.insert("a002", "x20");
		DBProvider.insert("b003", "y30");
		// A range n:m takes key characters n up to m-1: 0:1 gives "a", matching a001 and a002.
		assertEquals("[a001, a002]", keys("subkey0:1=eqa"));
		// 1:4 gives "001", "002", "003"; "-" joins two conditions that must both hold, so >001 and
		// <=003 keeps a002 and b003.
		assertEquals("[a002, b003]", keys("subkey1:4=gt001-le003"));
		// "," joins alternatives: equal to 001 or to 003.
		assertEquals("[a001, b003]", keys("subkey1:4=eq001,eq003"));
		// Ranges apply to values too: 1:3 of x10, x20, y30 gives 10, 20, 30; below 15 or at least
		// 30 keeps a001 and b003.
		assertEquals("[a001, b003]", keys("value1:3=lt15,ge30"));
		assertEquals("[a001, a002]", keys("subkey=lia00"));
		// A value parameter replaces each returned row's value.
		assertEquals("[v, v]", values("subkey0:1=eqa&value=v"));
		// With rows found, is_empty returns nothing; with none found, it returns one row holding
		// __dummy_value__.
		assertEquals("[]", values("subkey0:1=eqa&result_filter=is_empty"));
		assertEquals("[__dummy_value__]", values("subkey0:1=eqz&result_filter=is_empty"));
		// A bare parameter is no condition; a short condition or a bad range after a good one lists nothing.
		assertEquals("[a001, a002]", keys("subkey0:1=eqa&flag"));
		assertEquals("[]", keys("subkey0:1=eqa-x"));
		assertEquals("[]", keys("subkey0:1=eqa&value0:x=eqx"));
	}

	/**
	 * Lists the keys DBProvider.query returns for the query string, in order.
	 */
	private static String keys(String query) {
		ArrayList<String> keys = new ArrayList<String>();
		for (DBProvider.DBObject o : DBProvider.query(Uri.parse("wf://device/db/query?" + query)))
			keys.add(o.Key);
		return keys.toString();
	}

	/**
	 * Lists the values DBProvider.query returns for the query string, in order.
	 */
	private static String values(String query) {
		ArrayList<String> values = new ArrayList<String>();
		for (DBProvider.DBObject o : DBProvider.query(Uri.parse("wf://device/db/query?" + query)))
			values.add(o.Value);
		return values.toString();
	}

	/** {name%N} parameters are fitted to N characters; N=0 removes them. */
	@Test
	public void replaceVariable() {
		Uri command = Uri.parse("wf://device/db/add?a=abc&b=abcdef");
		// A shorter value is padded with spaces on the left: abc to 5 gives "  abc"; a longer one
		// is cut to its first N characters.
		assertEquals("k  abc", DBManager.replaceVariable("k{a%5}", command));
		assertEquals("kabc", DBManager.replaceVariable("k{b%3}", command));
		assertEquals("k", DBManager.replaceVariable("k{a%0}", command));
		// A parameter the command lacks becomes N spaces.
		assertEquals("[   ]", DBManager.replaceVariable("[{missing%3}]", command));
		// A $ in the value is copied as written.
		assertEquals("k$5", DBManager.replaceVariable("k{c%2}", Uri.parse("wf://device/db/add?c=$5")));
	}

	/** Expansion copies the template per row, with key/value ranges and the counter. */
	@Test
	public void layoutExpansion() throws Exception {
		// The app is started first so the store it uses is open before rows are inserted.
		startWith("<div>Db</div>");
		DBProvider.insert("abcdef", "Value one");
		// The template's title takes key characters 2 and 3 of abcdef ("cd"), and its text takes
		// the counter and value characters 0 to 4 ("Value").
		Document doc = Parser.parse(new java.io.StringReader("<html><body><div>"
				+ "<p wf_source=\"wf://device/db/query?subkey=eqabcdef\" title=\"{{key2:4}}\">{{counter}}:{{value0:5}}</p>"
				+ "</div></body></html>"), Uri.parse("http://127.0.0.1/"));
		DBUILayout.expandSourceNode(doc);
		wf.rosetta_nomap.html.Node div = doc.getElementsByTagName("div").get(0);
		// The div keeps the template, marked wf_expand_source="true", at index 0, followed by one
		// copy for the single matching row.
		assertEquals(2, div.mChildNodes.size());
		wf.rosetta_nomap.html.Node copy = div.mChildNodes.get(1);
		assertEquals("cd", copy.getAttribute("title"));
		assertEquals("0:Value", copy.getText());
		assertEquals("true", div.mChildNodes.get(0).getAttribute("wf_expand_source"));
	}
}
