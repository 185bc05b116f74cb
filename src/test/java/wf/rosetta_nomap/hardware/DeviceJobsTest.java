package wf.rosetta_nomap.hardware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Vibrator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import wf.rosetta_nomap.AppTestBase;
import wf.rosetta_nomap.constants.UI;
import wf.rosetta_nomap.notepad.NotePadActivity;

@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest extends AppTestBase {

	private String column(Uri uri, String column) {
		Cursor c = mActivity.getContentResolver().query(uri, new String[] { column }, null, null, null);
		String v = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return v;
	}

	/** J13: device and app commands, their alert/redirect parameters and onclick expressions. */
	@Test
	public void commands() throws Exception {
		page("next.html", "<html><head><title>Next</title></head><body><div>Redirected</div></body></html>");
		startWith("<a wf_style=\"button\" href=\"wf://device/vibrate?alert=Buzz\">Vibrate</a>"
				+ "<a wf_style=\"button\" href=\"wf://device/contact/add?name=Ann&amp;phone=123&amp;email=ann@example.com\">Contact</a>"
				+ "<a wf_style=\"button\" href=\"wf://device/contact/add?name=\">No name</a>"
				+ "<a wf_style=\"button\" href=\"wf://device/calendar/add?title=Meet&amp;dtstart=20261216T100000\">Event</a>"
				+ "<a wf_style=\"button\" href=\"wf://device/calendar/add?title=\">No title</a>"
				+ "<a wf_style=\"button\" href=\"wf://device/alert?message=Hi\">Alert</a>"
				+ "<a wf_style=\"button\" href=\"wf://app/alert?prompt=Yo\">App alert</a>"
				+ "<a wf_style=\"button\" href=\"wf://device/vibrate\" onclick=\"show_alert('Shown')\">Show</a>"
				+ "<a wf_style=\"button\" href=\"wf://device/vibrate\" onclick=\"wf://app/alert?message=Run\">Run</a>"
				+ "<a wf_style=\"button\" href=\"wf://app/notepad\">Notes</a>"
				+ "<a wf_style=\"button\" href=\"wf://app/alert?message=Go&amp;redirect=next.html\">Redirect</a>");
		click("Vibrate");
		waitForToast("Buzz");
		Vibrator v = (Vibrator) mActivity.getSystemService(Context.VIBRATOR_SERVICE);
		assertEquals(1000, shadowOf(v).getMilliseconds());
		click("Contact");
		waitForToast(UI.Message.ContactAdded);
		Uri ann = Uri.parse("content://contacts/people/1");
		assertEquals("Ann", column(ann, "name"));
		assertEquals("123", column(Uri.withAppendedPath(ann, "phones"), "number"));
		click("No name");
		waitForToast(UI.Message.ContactNameError);
		click("Event");
		waitUntil(() -> column(Uri.parse("content://calendar/events/1"), "title") != null);
		assertEquals("Meet", column(Uri.parse("content://calendar/events/1"), "title"));
		click("No title");
		waitForToast(UI.Message.CalendarTitleError);
		click("Alert");
		waitForToast("Hi");
		click("App alert");
		waitForToast("Yo");
		click("Show");
		waitForToast("Shown");
		click("Run");
		waitForToast("Run");
		click("Notes");
		assertEquals(NotePadActivity.class.getName(), waitForIntent().getComponent().getClassName());
		click("Redirect");
		waitForTitle("Next");
		startWith("<a wf_style=\"button\" href=\"wf://app/close\">Close</a>");
		click("Close");
		waitUntil(() -> mActivity.isFinishing());
	}
}
