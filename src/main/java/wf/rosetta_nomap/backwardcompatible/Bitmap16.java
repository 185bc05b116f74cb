package wf.rosetta_nomap.backwardcompatible;

import android.graphics.Bitmap;

/**
 * Bitmap calls that older platforms lack.
 */
public class Bitmap16 {
	public static void setDensity(Bitmap bm, int density) {
		if (bm != null)
			bm.setDensity(density);
	}
}
