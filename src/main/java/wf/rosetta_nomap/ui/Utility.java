/*
 * Fills a new DisplayMetrics from the activity's default display, giving its pixel size and
 * density.
 */
package wf.rosetta_nomap.ui;

import android.app.Activity;
import android.util.DisplayMetrics;

/**
 * Screen helpers for the UI classes.
 */
public class Utility {
	public static DisplayMetrics getDisplayMetrics(Activity act) {
		DisplayMetrics dm = new DisplayMetrics();
		act.getWindowManager().getDefaultDisplay().getMetrics(dm);
		return dm;
	}
}
