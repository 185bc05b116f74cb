/*
 * The device's part of a run (Robolectric stands in for the device): starts the content server
 * stand-in on the site, points the HTTP proxy at it, grants the manifest's permissions as a
 * device does at install, starts the chosen activity, waits until the page has rendered, prints
 * the window title and the visible texts, and writes a PNG of the screen under target/.
 * Run it with: mvn test -Dtest=Launcher -Dlaunch=main|smartone|map
 */
package wf.stubs;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import static org.robolectric.Shadows.shadowOf;

import wf.rosetta.app.MapActivity;
import wf.rosetta_nomap.app.MainActivity;
import wf.rosetta_nomap.app.SmarToneMainActivity;
import wf.rosetta_nomap.ui.RosettaActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

	@Test
	public void launch() throws Exception {
		ContentServer server = new ContentServer(new File(System.getProperty("site", "stubs/site")),
				Integer.getInteger("port", 8080));
		server.proxyOtherHosts();
		String launch = System.getProperty("launch", "main");
		System.setProperty("start.url", System.getProperty("start.url", server.url(launch.equals("map") ? "/map.html" : "/")));
		setUpDevice();
		Class<? extends Activity> start = launch.equals("map") ? MapActivity.class
				: launch.equals("smartone") ? SmarToneMainActivity.class : MainActivity.class;
		RosettaActivity act = (RosettaActivity) Robolectric.buildActivity(start).setup().get();
		waitUntil(() -> act.mController.getCurrentScreen() != null && !act.mController.getCurrentScreen().mRendering
				|| ShadowDialog.getLatestDialog() != null, 30000);
		System.out.println("Start: " + launch);
		System.out.println("Title: " + act.getTitle());
		for (String text : texts(act.getWindow().getDecorView()))
			System.out.println("  " + text);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing())
			for (String text : texts(dialog.getWindow().getDecorView()))
				System.out.println("  [dialog] " + text);
		View root = act.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.WHITE);
		root.draw(canvas);
		new File("target").mkdirs();
		FileOutputStream out = new FileOutputStream("target/screen-" + launch + ".png");
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screen: target/screen-" + launch + ".png");
		server.stop();
	}

	/**
	 * Sets the device up as at install: grants every permission the manifest asks for, gives it a
	 * device id and no carrier SIM, installs the providers Robolectric lacks, and lets the media
	 * player play any source for a second.
	 */
	public static void setUpDevice() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
		shadowOf(app).grantPermissions(info.requestedPermissions);
		// A handset's own device id, which no list in the code holds, and no carrier SIM.
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setDeviceId("356938035643809");
		shadowOf(tm).setSimOperator("");
		DeviceProvider.install();
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	/** Runs the main looper, as the device does, until the condition holds. */
	public static void waitUntil(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting");
			Thread.sleep(10);
		}
	}

	/** The texts of the shown text views below the view, in order. */
	public static List<String> texts(View view) {
		List<String> texts = new ArrayList<String>();
		collect(view, texts);
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			texts.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), texts);
	}
}
