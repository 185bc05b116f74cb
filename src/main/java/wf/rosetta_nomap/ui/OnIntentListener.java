package wf.rosetta_nomap.ui;

import android.content.Intent;

/**
 * Starts an intent for an element; a request code of -1 expects no result.
 */
public interface OnIntentListener {
	public void onIntent(Intent intent, int requestCode);
}
