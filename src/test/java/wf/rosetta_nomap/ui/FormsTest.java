/*
 * Submits forms through the app to the test server's echo page, which lists GET parameters as
 * "query name: value" lines and POST body fields as "field name: value" lines. One test covers GET
 * forms with every input kind, including the date picker, the popup select and the search field.
 * The other covers url-encoded and multipart POST bodies with non-ASCII text, checking the exact
 * list of fields sent.
 */
package wf.rosetta_nomap.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import wf.rosetta_nomap.AppTestBase;
import wf.rosetta_nomap.constants.UI;

@RunWith(RobolectricTestRunner.class)
public class FormsTest extends AppTestBase {

	/** J4: a GET form sends every kind of input; a popup select asks on submit; search submits. */
	@Test
	public void getForm() throws Exception {
		startWith("<form action=\"echo\"><input type=\"text\" name=\"t\" value=\"txt\"/>"
				+ "<input type=\"password\" name=\"pw\" value=\"secret\"/><input type=\"hidden\" name=\"h\" value=\"hid\"/>"
				+ "<input type=\"checkbox\" name=\"c\" value=\"yes\" checked=\"checked\"/><input type=\"checkbox\" name=\"c2\" value=\"no\"/>"
				+ "<input type=\"radio\" name=\"r\" value=\"r1\"/><input type=\"radio\" name=\"r\" value=\"r2\" checked=\"checked\"/>"
				+ "<select name=\"s\"><option value=\"s1\">One</option><option value=\"s2\" selected=\"selected\">Two</option></select>"
				+ "<textarea name=\"ta\">Area text</textarea><input type=\"date\" name=\"d\"/>"
				+ "<input type=\"submit\" value=\"Send\"/></form>"
				+ "<form action=\"echo\"><select name=\"p\" wf_style=\"popup\"><option value=\"p1\">P one</option>"
				+ "<option value=\"p2\">P two</option></select><input type=\"submit\" value=\"Choose\"/></form>"
				+ "<form action=\"echo\"><input type=\"text\" name=\"q\" wf_style=\"search\" value=\"abc\"/></form>");
		waitForTexts("Send");
		// The first ImageButton on the page is the date input's picker button.
		first(content(), android.widget.ImageButton.class).performClick();
		waitUntil(() -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months start at zero, so month 11 is December and the field shows 2026-12-16.
		picker.updateDate(2026, 11, 16);
		picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		waitForTexts("2026-12-16");
		click("Send");
		waitForTitle("Echo");
		// The radio group sends only its checked value r2, and the select sends its selected
		// option s2.
		waitForTexts("query t: txt", "query pw: secret", "query h: hid", "query c: yes", "query r: r2",
				"query s: s2", "query ta: Area text", "query d: 2026-12-16");
		// An unchecked checkbox sends nothing.
		assertEquals(false, texts().contains("query c2: no"));
		back();
		waitForTitle("Home");

		// A popup-styled select asks for its value when the form is submitted; item 1 is "P two",
		// so p=p2 is sent.
		click("Choose");
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		waitForTitle("Echo");
		waitForTexts("query p: p2");
		back();
		waitForTitle("Home");

		// The search-styled input is submitted from a button labelled with the InputSearch
		// message, sending its value q=abc.
		click(UI.Message.InputSearch);
		waitForTitle("Echo");
		waitForTexts("query q: abc");
	}

	/** The fields the echo page lists. */
	private java.util.List<String> fields() {
		// Keeps only the echo lines for POST body fields, in page order.
		return texts().stream().filter(t -> t.startsWith("field ")).collect(java.util.stream.Collectors.toList());
	}

	/** J5: POST forms, url-encoded and multipart, in UTF-8, without unchecked radios or nameless inputs. */
	@Test
	public void postForms() throws Exception {
		// The same radio pair goes into both forms; only the checked "card" may be sent.
		String inputs = "<input type=\"radio\" name=\"pay\" value=\"cash\"/>"
				+ "<input type=\"radio\" name=\"pay\" value=\"card\" checked=\"checked\"/>";
		// The values hold an accented Latin letter and a CJK character, so both encodings must
		// carry UTF-8 intact.
		startWith("<form action=\"echo\" method=\"post\"><input type=\"text\" name=\"a\" value=\"Caf\u00e9 \u6210\"/>"
				+ inputs + "<input type=\"submit\" value=\"Encoded\"/></form>"
				+ "<form action=\"echo\" method=\"post\" enctype=\"multipart/form-data\">"
				+ "<input type=\"text\" name=\"b\" value=\"part \u6210\"/>" + inputs + "<input type=\"submit\" value=\"Multipart\"/></form>");
		click("Encoded");
		waitForTitle("Echo");
		waitForTexts("method: POST");
		// An exact list proves three things: the order, that the unchecked "cash" is absent, and
		// that the nameless submit input adds no field.
		assertEquals(java.util.Arrays.asList("field a: Caf\u00e9 \u6210", "field pay: card"), fields());
		back();
		waitForTitle("Home");
		click("Multipart");
		waitForTitle("Echo");
		waitForTexts("method: POST");
		assertEquals(java.util.Arrays.asList("field b: part \u6210", "field pay: card"), fields());
	}
}
