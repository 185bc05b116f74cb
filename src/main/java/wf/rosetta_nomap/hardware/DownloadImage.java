/*
 * Fetches one image by URL and saves it to the device's media store, alerting the listener at each
 * stage. start asks RequestManager for the image, passing this object as the response listener.
 * onRequestSuccess or onRequestFailed then reports the outcome and calls release, which drops
 * every reference. start must therefore run once, before release, since it uses mNav and mUri.
 */
package wf.rosetta_nomap.hardware;

import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.util.List;

import wf.rosetta_nomap.app.RosettaController;
import wf.rosetta_nomap.constants.UI;
import wf.rosetta_nomap.http.OnResponseListener;
import wf.rosetta_nomap.http.RequestManager;
import wf.rosetta_nomap.ui.OnNavigateListener;

////////////////////////////////////////////////////////////////////////////////
// DownloadImage
////////////////////////////////////////////////////////////////////////////////

public class DownloadImage implements OnResponseListener
{
	private OnNavigateListener mNav;
	private Uri mUri;
	private RosettaController mController;
	
	public DownloadImage(RosettaController controller, OnNavigateListener nav, String downloadUrl)
	{
		mNav = nav;
		mUri = Uri.parse(downloadUrl);
		mController = controller;		
	}
	public void onRequestFailed(Uri uri, String reason)
	{
		mNav.showAlert(UI.Message.DownloadPhotoError);
		release();
	}
	public void onRequestSuccess(Uri uri, Object obj, Object userObj) 
	{
		Bitmap bm = (Bitmap)obj;
		
		List<String> pathSegments = uri.getPathSegments();
		// The last path segment names the saved image; for example, a path ending in
		// photos/cat.jpg gives the title cat.jpg.
		String imageTitle = pathSegments.get(pathSegments.size() - 1);
		// save the image to the media store, named after the last path segment
		String got = MediaStore.Images.Media.insertImage(mController.mActivity.getContentResolver(), bm, imageTitle, "");
		// insertImage returns the new image's URI as a string, or null when nothing was stored.
		if (got == null)
		{
			// The media store took no picture.
			mNav.showAlert(UI.Message.DownloadPhotoError);
			release();
			return;
		}
		Log.d("DownloadImage", got);
		
		mNav.showAlert(UI.Message.DownloadPhotoCompleted);
		
		release();
	}
	
	public void release()
	{
		mNav = null;
		mUri = null;
		mController = null;
	}

	public void start()
	{
		mNav.showAlert(UI.Message.Downloading);
		// Requested with the normal cache policy; the outcome arrives through the two callbacks
		// above.
		RequestManager.getImage(mUri, null, 0, OnNavigateListener.CACHE_NORMAL, null, this);
	}
}
