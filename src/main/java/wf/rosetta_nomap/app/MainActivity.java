package wf.rosetta_nomap.app;

import wf.rosetta_nomap.R;
import wf.rosetta_nomap.constants.UI;
import wf.rosetta_nomap.ui.RosettaActivity;

/**
 * The launcher activity: renders the site at the start URL (system property start.url).
 */
public class MainActivity extends RosettaActivity {

	public MainActivity() {
		super(startUrl(), null);
	}

	/** The start URL: the system property start.url, or the content server on this machine. */
	public static String startUrl() {
		return System.getProperty("start.url", "http://127.0.0.1:8080/");
	}

	@Override
	public void assignResourceIdToLibrary() {
		assignResourceIds();
	}

	/** Hands the application's resources to the library. */
	public static void assignResourceIds() {
		UI.SplashScreenResId = R.drawable.splash;
		UI.BrokenImageResId = R.drawable.broken_image;
		UI.GoUpResId = R.drawable.go_up;
		UI.GoDownResId = R.drawable.go_down;
		UI.GoLeftResId = R.drawable.go_left;
		UI.GoRightResId = R.drawable.go_right;
		UI.PinResId = R.drawable.pin;
		UI.TransparentResId = R.drawable.transparent;
		UI.TriangleArrowLeftResId = R.drawable.triangle_arrow_left;
		UI.TriangleArrowRightResId = R.drawable.triangle_arrow_right;
		UI.ShutterResId = R.raw.shutter;
		UI.BlinkResId = R.anim.blink;
		UI.CacheResId = R.raw.cache;
	}
}
