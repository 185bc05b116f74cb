/*
 * A callback pair that reports whether a request for a URI succeeded or failed.
 */
package wf.rosetta_nomap.http;

import android.net.Uri;

public interface OnResponseListener {
    abstract public void onRequestSuccess(Uri uri, Object result, Object userObject);
    abstract public void onRequestFailed(Uri uri, String errorString);
}
