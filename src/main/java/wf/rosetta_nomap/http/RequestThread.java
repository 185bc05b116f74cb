package wf.rosetta_nomap.http;

import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.apache.http.HttpEntity;

import wf.rosetta_nomap.app.RosettaController;
import wf.rosetta_nomap.ui.OnNavigateListener;

/**
 * The RequestThread is worker thread that fetches the resources from URI.
 */
public class RequestThread extends Thread implements Comparable<RequestThread>{

	/** User agent . */
	public static String USER_AGENT = "Mozilla/5.0 (Android) AppleWebKit/525.18.1 (KHTML, like Gecko) Version/3.1.1 Mobile/5G77 Rosetta/1.0";
	/** User agent pixel. */
	public static String UA_PIXELS = "320x480";
	
	/** Response callbacks. */
	public ArrayList<OnResponseListener> mResponseHandlers = new ArrayList<OnResponseListener>(20);
	/** The resource uri. */
	public Uri mUri;
	/** The resource type. */
	private int mResourceType;

	/** The priority. */
	public int mPriority = 0;
	/** The doc id. */
	public int mDocId = 0;
	/** The current doc id. */
	public int mCurrentDocId = 0;

	/** The user objects. */
	public ArrayList<Object> mUserObjs = new ArrayList<Object>(20);

	/** The Constant GET_CONNECTION_TIMEOUT. */
	public static int GET_CONNECTION_TIMEOUT = 30000;

	/** The http entity for posting. */
	private HttpEntity mPostData;
	/** The flag to make request trashed. */
	private boolean mIsTrashed = false;
	/** The object to guard mIsTrashed. */
	private Object mIsTrashedLock = new Object();
	/** The cache type. */
	private int mCacheType;

	/**
	 * Instantiates a new request thread.
	 * 
	 * @param uri
	 *            the uri
	 * @param postdata
	 *            the http entity for posting
	 * @param docId
	 *            the doc id
	 * @param cacheType
	 *            the cache type
	 * @param resourceType
	 *            the resource type
	 * @param responseHandler
	 *            the response handler
	 * @param userObj
	 *            the user object that will supply to response callback
	 * @param priority
	 *            the priority
	 */
	public RequestThread(Uri uri, HttpEntity postdata, int docId, int cacheType, int resourceType,
	        OnResponseListener responseHandler, Object userObj, int priority) {
		// No Runnable is passed, so the overridden run() does the work; 0 keeps the platform's
		// default stack size.
		super((ThreadGroup) null, (Runnable) null, "RequestThread", 0);
		mUri = uri;
		mResponseHandlers.add(responseHandler);
		mResourceType = resourceType;
		mPriority = priority;
		mPostData = postdata;
		mDocId = docId;
		mCurrentDocId = docId;
		mCacheType = cacheType;
		mUserObjs.add(userObj);
		// Background navigations are pushed back by 1500. A type carrying the UPDATE_SCREEN offset
		// is reduced first, so 1008 counts as NAVIGATION_BACKGROUND (8), just like 8.
		if (userObj instanceof RosettaController.NavigateObject) {
			RosettaController.NavigateObject navObj = (RosettaController.NavigateObject) userObj;
			int nt = navObj.mNavType;
			if (nt >= OnNavigateListener.UPDATE_SCREEN)
				nt = nt - OnNavigateListener.UPDATE_SCREEN;
			if (nt == OnNavigateListener.NAVIGATION_BACKGROUND) {
				mPriority += 1500;
			}
		}
	}

	/* (non-Javadoc)
	 * @see java.lang.Comparable#compareTo(java.lang.Object)
	 */
	@Override
	public int compareTo(RequestThread t) {
		// A smaller result sorts this request earlier. A request whose current doc id no longer
		// matches its own doc id gets a 2000 penalty, which outweighs the 1500 background bump: a
		// current background request at priority 0 scores 1500, a stale one at priority 0 scores
		// 2000.
		int p1 = 1, p2 = 1;
		if (mCurrentDocId == mDocId)
			p1 = 0;
		if (t.mCurrentDocId == t.mDocId)
			p2 = 0;
		return mPriority + p1 * 2000 - t.mPriority - p2 * 2000;
	}

	/**
	 * Gets the object.
	 * 
	 * @param resourceType
	 * @param uri
	 * @param data
	 * @param encoding
	 * @return the object which type depends on resource type
	 */
	public static Object getObject(int resourceType, Uri uri, InputStream data, String encoding) {
		Object obj = null;
		// A page gives a String, an image a Bitmap, and any other type gives null.
		if (resourceType == RequestManager.RES_PAGE) {
			obj = RequestManager.generateString(data, encoding);
		} else if (resourceType == RequestManager.RES_IMAGE) {
			Bitmap bmp = RequestManager.generateImage(data);
			// A bitmap that failed to decode is not cached and comes back as null.
			if (bmp != null) {
				ImageMemoryCacheManager.put(uri.toString(), bmp);
			}
			// Only the image branch closes the stream here.
			try {
				data.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			obj = bmp;
		}
		return obj;
	}

	/**
	 * Trash the request.
	 */
	public synchronized void trashRequest() {
		// run() and both send methods test the flag under this same lock, so a request trashed
		// before one of those checks gets no callback from it.
		synchronized (mIsTrashedLock) {
			mIsTrashed = true;
		}
	}

	public synchronized boolean isTrashed() {
		return mIsTrashed;
	}

	/* (non-Javadoc)
	 * @see java.lang.Thread#run()
	 */
	@Override
	public void run() {
		// A request trashed before it starts skips the fetch but still reports completion to
		// RequestManager.
		synchronized (mIsTrashedLock) {
			if (mIsTrashed) {
				RequestManager.requestCompleted();
				mResponseHandlers.clear();
				return;
			}
		}

		try {
			Object data = RequestManager.getSyncHttpResource(mUri, mPostData, mResourceType, mCacheType,
			        "utf-8", this);
			sendRequestSuccess(data);
		} catch (Exception e) {
			sendRequestFailed(e.toString());
		}
		RequestManager.requestCompleted();
		mResponseHandlers.clear();
		// Logs the last five digits of the millisecond clock.
		Log.d("TIME", "RequestThread: end "
		        + Long.toString(System.currentTimeMillis() % 100000));
	}

	/**
	 * Send request failed callback.
	 * 
	 * @param msg
	 *            the error message
	 */
	private void sendRequestFailed(String msg) {
		// Checked again after the fetch, so a request trashed while it was loading gets no
		// callback; run() reports its completion.
		synchronized (mIsTrashedLock) {
			if (mIsTrashed) {
				mResponseHandlers.clear();
				return;
			}
		}
		int j = mResponseHandlers.size();
		for (int k = 0; k < j; k++)
			mResponseHandlers.get(k).onRequestFailed(mUri, msg);
	}

	/**
	 * Send request success callback.
	 * 
	 * @param data
	 *            the fetched resource object
	 */
	private void sendRequestSuccess(Object data) {
		synchronized (mIsTrashedLock) {
			if (mIsTrashed) {
				mResponseHandlers.clear();
				return;
			}
		}
		// Handlers and mUserObjs are parallel lists: handler k receives user object k, so both
		// must grow together.
		int j = mResponseHandlers.size();
		for (int k = 0; k < j; k++)
			mResponseHandlers.get(k).onRequestSuccess(mUri, data, mUserObjs.get(k));
	}
}
