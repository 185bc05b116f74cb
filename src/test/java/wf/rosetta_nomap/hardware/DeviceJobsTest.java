/*
 * Drives the app's device jobs under Robolectric through links on pages the test writes: device
 * and app commands, special link schemes, the {gps} variable, roaming and data-usage prompts,
 * camera, contact and file inputs, and audio. Each job is checked through what Robolectric's
 * shadows record, such as toasts, started intents, provider rows, dialogs and telephony state, or
 * through the requests the content server saw and the echo page it returns. Intents started for a
 * result are answered by hand with receiveResult, which is how picked contacts, files and camera
 * pictures reach the form.
 */
package wf.rosetta_nomap.hardware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Vibrator;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.ImageButton;
import android.widget.ImageView;

import java.io.OutputStream;
import android.app.AlertDialog;
import android.location.Location;
import android.location.LocationManager;
import android.telephony.TelephonyManager;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import wf.rosetta_nomap.AppTestBase;
import wf.rosetta_nomap.constants.UI;
import wf.rosetta_nomap.notepad.NotePadActivity;
import wf.rosetta_nomap.ui.UIAudioElement;

@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest extends AppTestBase {

	/**
	 * Returns the first row's value of one column, or null when the query finds no rows; the
	 * cursor is closed either way.
	 */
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
		// Each link is a separate case; &amp; keeps the parameters apart inside the href
		// attribute.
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
		// The alert parameter shows its text as a toast after the command runs.
		click("Vibrate");
		waitForToast("Buzz");
		Vibrator v = (Vibrator) mActivity.getSystemService(Context.VIBRATOR_SERVICE);
		// A vibrate command without a duration vibrates for 1000 ms.
		assertEquals(1000, shadowOf(v).getMilliseconds());
		click("Contact");
		waitForToast(UI.Message.ContactAdded);
		// The contact added is the first row of the people table, and its phone sits in the phones
		// path under it.
		Uri ann = Uri.parse("content://contacts/people/1");
		assertEquals("Ann", column(ann, "name"));
		assertEquals("123", column(Uri.withAppendedPath(ann, "phones"), "number"));
		// An empty name is refused with ContactNameError instead of adding a row.
		click("No name");
		waitForToast(UI.Message.ContactNameError);
		click("Event");
		// The event row is written off the main thread, so the test waits for it before reading
		// the title.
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
		// The redirect parameter loads next.html once the alert is shown.
		click("Redirect");
		waitForTitle("Next");
		// startWith restarts the app on a new start page, closing the current activity first.
		startWith("<a wf_style=\"button\" href=\"wf://app/close\">Close</a>");
		click("Close");
		waitUntil(() -> mActivity.isFinishing());
	}

	/**
	 * Clicks the text, then waits for and returns the next activity the app starts.
	 */
	private Intent clickForIntent(String text) throws Exception {
		click(text);
		return waitForIntent();
	}

	/** J15: tel, sms, mailto, youtube, media and rtsp links start their intents; photos are saved. */
	@Test
	public void specialLinks() throws Exception {
		page("photo.png", "");
		// The empty file is overwritten with the app's own PNG splash image, so the download is a
		// real picture.
		java.nio.file.Files.copy(java.nio.file.Paths.get("src/main/res/drawable/splash.png"),
				new java.io.File(mSite.getRoot(), "photo.png").toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		startWith("<a wf_style=\"button\" href=\"tel:123 45\">Call</a>"
				+ "<a wf_style=\"button\" href=\"sms://555?body=Hello\">Sms</a>"
				+ "<a wf_style=\"button\" href=\"mailto://ann@example.com?subject=Hi&amp;body=Text\">Mail</a>"
				+ "<a wf_style=\"button\" href=\"http://www.youtube.com/watch?v=abc\">Video</a>"
				+ "<a wf_style=\"button\" href=\"song.mp3\">Song</a>"
				+ "<a wf_style=\"button\" href=\"rtsp://media.example/live\">Live</a>"
				+ "<a wf_style=\"button download_photo\" href=\"photo.png\">Save photo</a>");
		Intent call = clickForIntent("Call");
		assertEquals(Intent.ACTION_DIAL, call.getAction());
		// The space in "tel:123 45" is removed and the link becomes an ACTION_DIAL intent for
		// tel:12345.
		assertEquals("tel:12345", call.getDataString());
		Intent sms = clickForIntent("Sms");
		assertEquals("smsto:555", sms.getDataString());
		assertEquals("Hello", sms.getStringExtra("sms_body"));
		Intent mail = clickForIntent("Mail");
		assertEquals("mailto:ann@example.com", mail.getDataString());
		assertEquals("Hi", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Text", mail.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals("http://www.youtube.com/watch?v=abc", clickForIntent("Video").getDataString());
		Intent song = clickForIntent("Song");
		assertEquals(Intent.ACTION_VIEW, song.getAction());
		// A .mp3 link starts ACTION_VIEW with type audio/mpeg.
		assertEquals("audio/mpeg", song.getType());
		assertEquals("rtsp://media.example/live", clickForIntent("Live").getDataString());
		click("Save photo");
		waitForToast(UI.Message.DownloadPhotoCompleted);
		Cursor c = mActivity.getContentResolver().query(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
		// Exactly one image is in the external media store after the save.
		assertTrue(c != null && c.getCount() == 1);
	}

	/** J18: {gps} in a link becomes the device's location as lat,lng. */
	@Test
	public void gpsVariable() throws Exception {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// The GPS provider is enabled and fed a fresh fix, so a last known location exists when
		// the link is clicked.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(22.3);
		here.setLongitude(114.17);
		here.setTime(System.currentTimeMillis());
		shadowOf(lm).simulateLocation(here);
		startWith("<a wf_style=\"button\" href=\"?at={gps}\">Where</a>");
		click("Where");
		// {gps} is replaced with latitude and longitude to six decimals, joined by a comma: 22.3
		// and 114.17 give 22.300000,114.170000.
		waitUntil(() -> !mServer.requestsWith("at=22.300000,114.170000").isEmpty());
	}

	/** J19: roaming asks before a check_roaming link; a data-usage answer can be remembered. */
	@Test
	public void roamingAndDataUsage() throws Exception {
		TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setIsNetworkRoaming(true);
		page("next.html", "<html><head><title>Next</title></head><body><div>Loaded</div></body></html>");
		startWith("<a wf_style=\"button check_roaming\" href=\"next.html\">Roam</a>"
				+ "<a wf_style=\"button data_usage_alert\" href=\"next.html\">Data</a>"
				+ "<div wf_style=\"hidden_on_roaming\">Home only</div>");
		// While roaming, the hidden_on_roaming div is not shown.
		assertTrue(!texts().contains("Home only"));
		click("Roam");
		AlertDialog ask = latestDialog(UI.Message.AskAllowUseDataRoamingTitle);
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitForTitle("Next");
		back();
		waitForTitle("Home");
		click("Data");
		AlertDialog usage = latestDialog(UI.Message.DataUsageAlertTitle);
		((CheckBox) find(usage.getWindow().getDecorView(), UI.Message.DontPromptMeAgain)).setChecked(true);
		usage.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitForTitle("Next");
		back();
		waitForTitle("Home");
		// The second Data click loads without a prompt: the count below finds one data-usage
		// dialog over the whole test.
		click("Data");
		waitForTitle("Next");
		assertEquals(1, org.robolectric.shadows.ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog
				&& UI.Message.DataUsageAlertTitle.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))).count());
	}

	/**
	 * Waits on the title as well as on presence, because the latest alert dialog changes as one
	 * prompt follows another.
	 */
	private AlertDialog latestDialog(String title) throws Exception {
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& title.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * Polls until the app starts an activity for a result and returns that request, so its intent
	 * can be answered later with receiveResult.
	 */
	private IntentForResult waitForIntentForResult() throws Exception {
		IntentForResult[] found = new IntentForResult[1];
		waitUntil(() -> (found[0] = shadowOf(mActivity).getNextStartedActivityForResult()) != null);
		return found[0];
	}

	/**
	 * True when any text on screen starts with the prefix.
	 */
	private boolean texted(String prefix) {
		return texts().stream().anyMatch(t -> t.startsWith(prefix));
	}

	/** J21: the capture activity takes a picture, turns it, and the camera input shows and sends it. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void cameraCapture() throws Exception {
		// A multipart form with a camera input and a submit button, sent to the echo page.
		startWith("<form action=\"echo\" method=\"post\" enctype=\"multipart/form-data\">"
				+ "<input type=\"file\" wf_type=\"camera\" name=\"pic\"/><input type=\"submit\" value=\"Send\"/></form>");
		waitUntil(() -> first(content(), ImageButton.class) != null);
		java.util.List<ImageView> images = new java.util.ArrayList<ImageView>();
		// ImageButton is an ImageView too, so the list holds every image view in depth-first
		// order; the second is taken as the thumbnail.
		collect(content(), ImageView.class, images);
		ImageView thumbnail = images.get(1);
		first(content(), ImageButton.class).performClick();
		IntentForResult request = waitForIntentForResult();
		// The capture activity is built with the intent the app asked to start.
		CameraCaptureActivity camera = Robolectric.buildActivity(CameraCaptureActivity.class, request.intent).setup().get();
		SurfaceView preview = first(camera.getWindow().getDecorView(), SurfaceView.class);
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
		// The fake surface holder does not call its callbacks itself, so creation and a 480 by 320
		// size are signalled by hand.
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
			callback.surfaceChanged(holder, 0, 480, 320);
		}
		// The centre key takes the picture, saves it and finishes the activity.
		camera.onKeyDown(KeyEvent.KEYCODE_DPAD_CENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
		assertTrue(camera.isFinishing());
		Bitmap picture = BitmapFactory.decodeFile(camera.getFileStreamPath("camera.jpg").getPath());
		// The saved picture is 48 wide and 64 high, taller than wide, where the preview surface
		// was wider than tall.
		assertEquals(48, picture.getWidth());
		assertEquals(64, picture.getHeight());
		// The capture activity's result goes back to the app under the intent it started with.
		shadowOf(mActivity).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(camera).getResultIntent());
		waitUntil(() -> thumbnail.getDrawable() != null);
		click("Send");
		waitForTitle("Echo");
		// The echo page lists the uploaded file under the input's name, with a name starting
		// capture_.
		waitUntil(() -> texted("file pic: capture_"));
	}

	/** J22: a contact input picks a contact and the form sends its name, phone and email. */
	@Test
	public void contactInput() throws Exception {
		// The contact is added first so the pick can return its URI.
		Uri ann = ContactManager.addContact(RuntimeEnvironment.getApplication(), "Ann", "123", "ann@example.com", null);
		startWith("<form action=\"echo\"><input type=\"contact\" name=\"who\"/><input type=\"submit\" value=\"Send\"/></form>");
		click(UI.Message.InputBrowse);
		IntentForResult pick = waitForIntentForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		shadowOf(mActivity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(ann));
		waitForTexts("Ann");
		click("Send");
		waitForTitle("Echo");
		// One contact input sends three fields, named with _name, _phone and _email after the
		// input's name.
		waitForTexts("query who_name: Ann", "query who_phone: 123", "query who_email: ann@example.com");
	}

	/** J23: a file input picks a file, shows its name, and a multipart form uploads it. */
	@Test
	public void fileInput() throws Exception {
		// A text/plain file of 12 bytes ("twelve bytes") is created in the media file provider to
		// be picked.
		ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
		ContentValues v = new ContentValues();
		v.put("mime_type", "text/plain");
		Uri doc = cr.insert(Uri.parse("content://media/external/file"), v);
		OutputStream out = cr.openOutputStream(doc);
		out.write("twelve bytes".getBytes());
		out.close();
		startWith("<form action=\"echo\" method=\"post\" enctype=\"multipart/form-data\">"
				+ "<input type=\"file\" name=\"doc\"/><input type=\"submit\" value=\"Send\"/></form>");
		click(UI.Message.InputBrowse);
		IntentForResult pick = waitForIntentForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
		shadowOf(mActivity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(doc));
		// The picked file shows as 1.txt, and the echo page reports the same name and its 12
		// bytes.
		waitForTexts("1.txt");
		click("Send");
		waitForTitle("Echo");
		waitForTexts("file doc: 1.txt 12 bytes");
	}


	/**
	 * Reads the private mIsPlaying flag of the audio element.
	 */
	private static boolean playing(UIAudioElement audio) {
		return (Boolean) field(audio, "mIsPlaying");
	}

	/**
	 * Reads a private field declared on the object's own class; a reflection failure becomes an
	 * AssertionError so the test fails.
	 */
	private static Object field(Object audio, String name) {
		try {
			java.lang.reflect.Field f = audio.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(audio);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** J10: audio plays and pauses, background audio follows its link and a call pauses both. */
	@Test
	public void audio() throws Exception {
		// next.html shows "Playing" only while audio plays and "Quiet" only while it doesn't.
		page("next.html", "<html><head><title>Next</title></head><body>"
				+ "<div wf_style=\"hidden_on_audio_playing\">Quiet</div>"
				+ "<div wf_style=\"hidden_on_not_audio_playing\">Playing</div></body></html>");
		startWith("<audio src=\"song.mp3\"></audio>"
				+ "<a wf_style=\"button background_audio\" href=\"bg.mp3\">Music</a>"
				+ "<a wf_style=\"button\" href=\"next.html\">Next</a>");
		waitUntil(() -> first(content(), ImageButton.class) != null);
		ImageButton play = first(content(), ImageButton.class);
		// The page's only audio element is the first in the static list.
		UIAudioElement audio = UIAudioElement.cAudioElements.get(0);
		play.performClick();
		waitUntil(() -> playing(audio));
		// Pausing takes effect at once, so this is asserted without waiting.
		play.performClick();
		assertTrue(!playing(audio));
		play.performClick();
		waitUntil(() -> playing(audio));
		// A stream that fails while playing plays again at the next tap.
		shadowOf((android.media.MediaPlayer) field(audio, "mMediaPlayer")).invokeErrorListener(android.media.MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
		waitForToast(UI.Message.AudioError);
		play.performClick();
		waitUntil(() -> playing(audio));
		// A call while the stream is still preparing leaves the button working.
		play.performClick();
		play.performClick();
		TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
		// Off-hook then idle is a call that starts and ends; the main looper is run so the
		// listeners see both changes.
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_OFFHOOK, "123");
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE, "123");
		shadowOf(android.os.Looper.getMainLooper()).idle();
		play.performClick();
		waitUntil(() -> playing(audio));
		// Background audio is one instance per controller, so this is the object the Music link
		// uses.
		BackgroundAudio background = BackgroundAudio.getInstance(mActivity.mController);
		click("Music");
		waitUntil(() -> background.isPlaying());
		// The same holds for background audio: after a stream error, and after a call while preparing.
		shadowOf((android.media.MediaPlayer) field(background, "mMediaPlayer")).invokeErrorListener(android.media.MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
		click("Music");
		waitUntil(() -> (Boolean) field(background, "mIsPlaying"));
		click("Music");
		// The nearest clickable view is clicked without idling the main looper, unlike click(), so
		// the call that follows arrives before queued work runs.
		android.view.View music = find(content(), "Music");
		while (!music.isClickable())
			music = (android.view.View) music.getParent();
		music.performClick();
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_OFFHOOK, "123");
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE, "123");
		click("Music");
		waitUntil(() -> (Boolean) field(background, "mIsPlaying"));
		click("Next");
		waitForTexts("Playing");
		// With audio playing, next.html shows "Playing" and hides "Quiet".
		assertTrue(!texts().contains("Quiet"));

		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_OFFHOOK, "123");
		// A call pauses both players, and going idle again resumes both.
		waitUntil(() -> !playing(audio) && !background.isPlaying());
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE, "123");
		waitUntil(() -> playing(audio) && background.isPlaying());

		back();
		waitForTitle("Home");
		click("Music");
		// Clicking the background_audio link again while it plays stops it.
		waitUntil(() -> !background.isPlaying());
	}
}
