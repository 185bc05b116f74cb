/*
 * Shows an element's src image in a view sized from its width and height attributes or from the
 * bitmap, shrunk proportionally to fit the available width. getImage starts an asynchronous load
 * that answers through onRequestSuccess or onRequestFailed, while the size getters may fetch
 * synchronously through getSyncImage; both paths end in setImage. setImage caches the first usable
 * bitmap, scales it to mMaxWidth and asks the UpdateUIHandler to run onUpdateUI, which puts the
 * bitmap or a broken-image icon on the view. setVisibility can swap a same-sized progress bar into
 * the image's slot.
 */
package wf.rosetta_nomap.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import java.util.ArrayList;

import wf.rosetta_nomap.app.RosettaController;
import wf.rosetta_nomap.backwardcompatible.Bitmap16;
import wf.rosetta_nomap.constants.UI;
import wf.rosetta_nomap.html.Element;
import wf.rosetta_nomap.html.Node;
import wf.rosetta_nomap.http.OnResponseListener;
import wf.rosetta_nomap.http.RequestManager;

public class UIImageElement extends UIElement implements
		OnResponseListener, OnUpdateUIListener {
	private Bitmap mImage;
	public PostLoadImageView mImageView;
	private UpdateUIHandler mUpdateUIHandler;
	public ProgressBar mProgressBar;// Progress Bar
	public int mMaxWidth;

	public UIImageElement(Element element, UIElement parentUIElement,
			UpdateUIHandler updateUIHandler) {
		super(element, parentUIElement);
		mUpdateUIHandler = updateUIHandler;

		mSupportReplaceContent = true;
	}

	/**
	 * Recycles the cached bitmap and shows a placeholder frame; with mImage cleared, the next
	 * getImage call requests the image again.
	 */
	public synchronized void releaseImage() {
		// recycle bitmap
		if (mImage != null && !mImage.isRecycled()) {
			mImage.recycle();
		}
		mImage = null;
		if (mImageView != null)
			mImageView.setImageResource(android.R.drawable.picture_frame);
	}

	@Override
	public void dispose() {
		mImage = null;
		if (mImageView != null)
			mImageView.release();
		mImageView = null;
		if (mProgressBar != null) {
			// Undoes the registration in Screen.cProgressBar made when the progress bar was
			// created in constructUIBeforeChildren.
			Screen.cProgressBar.remove(this);
			mProgressBar = null;
		}
		mUpdateUIHandler = null;

		super.dispose();
	}

	/**
	 * For replace between ProgessBar and Image
	 * 
	 * @param visibility
	 *            : progress: VISIBLE, image: INVISIBLE
	 */
	public void setVisibility(int visibility) {
		// Both views must exist; the swap uses the parent of the view being replaced, so nothing
		// moves when that view has no parent.
		if (mProgressBar != null && mImageView != null) {
			ViewGroup parentProgress = (ViewGroup) mProgressBar.getParent();
			ViewGroup parentImage = (ViewGroup) mImageView.getParent();
			if (parentProgress != null
					|| parentImage != null) {
				mProgressBar.setVisibility(visibility);
				if (visibility == View.VISIBLE) {
					if (parentImage != null) {
						final int childIndex = parentImage
								.indexOfChild(mImageView);
						// Inserting at childIndex pushes the old view to childIndex + 1, which is
						// then removed; an image at index 2 gets the progress bar at 2 and is
						// removed from 3.
						parentImage.addView(mProgressBar, childIndex);
						parentImage.removeViewAt(childIndex + 1);
					}
				} else {
					if (parentProgress != null) {
						final int childIndex = parentProgress
								.indexOfChild(mProgressBar);
						parentProgress.addView(mImageView, childIndex);
						parentProgress.removeViewAt(childIndex + 1);
					}
				}
			}
		}
	}

	@Override
	public void replaceContent(Node node) {
		// check src changing
		String originalSrc = mElement.getAttribute("src");
		String newSrc = node.getAttribute("src");
		// A new src drops the cached bitmap, because setImage keeps any existing usable bitmap and
		// would otherwise keep showing the old image.
		if (!originalSrc.equals(newSrc)) {
			mElement.setAttribute("src", newSrc);
			mImage = null;
		}

		super.replaceContent(node);
	}

	@Override
	public int constructUIBeforeChildren(ViewGroup currentContainer,
			ArrayList<View> rowViews, Context context, int width, int widthLeft) {
		mView = currentContainer;

		if (mElement.hasAttribute("src")) {
			PostLoadImageView imageView = new PostLoadImageView(context, this);
			mImageView = imageView;
			// Provisional limit so a synchronous fetch during the size lookups below is scaled to
			// the container width; it is narrowed to the final image width afterwards.
			mMaxWidth = width;

			// fix image size
			int imageWidth = getImageWidth();
			int imageHeight = getImageHeight();
			
			// Keeps the aspect ratio: a 400 x 300 image in a width of 200 becomes 200 x 150;
			// narrower images keep their size.
			if (imageWidth > width) {
				imageHeight = (int) ((double) imageHeight * width / imageWidth);
				imageWidth = width;
			}
			imageView.setMaxWidth(imageWidth);
			imageView.setMaxHeight(imageHeight);
			mMaxWidth = imageWidth;

			imageView.setLayoutParams(new LinearLayout.LayoutParams(imageWidth,
					imageHeight));

			widthLeft = Screen.addViewToContainer(currentContainer, rowViews,
					imageView, imageWidth, width, widthLeft);

			// The progress bar gets the image's size but is not added to the layout here;
			// setVisibility swaps it into the image's place.
			if (hasStyle("progress")) {
				mProgressBar = new ProgressBar(context);
				mProgressBar.setLayoutParams(new LinearLayout.LayoutParams(
						imageWidth, imageHeight));
				mProgressBar.setVisibility(View.INVISIBLE);
				mProgressBar.setPadding(0, 0, 0, 0);
				Screen.cProgressBar.add(this);
			}
		}

		return super.constructUIBeforeChildren(currentContainer, rowViews,
				context, width, widthLeft);
	}

	public int getImageWidth() {
		// A numeric width attribute wins; a missing or unparsable one falls back to the bitmap
		// width, loaded synchronously if needed, or 50 when no bitmap is available.
		if (mElement.hasAttribute("width")) {
			try {
				return Integer.parseInt(mElement
						.getAttribute("width"));
			} catch (NumberFormatException ex) {
				Log.i("Number", "Conversion Exception");
			}
		}
		final Bitmap bm = getSyncImage();
		return (bm == null) ? 50 : bm.getWidth();// default size when no image is available
	}

	public int getImageHeight() {
		if (mElement.hasAttribute("height")) {
			try {
				return Integer.parseInt(mElement
						.getAttribute("height"));
			} catch (NumberFormatException ex) {
				Log.i("Number", "Conversion Exception");
			}
		}
		final Bitmap bm = getSyncImage();
		return (bm == null) ? 50 : bm.getHeight();// default size when no image is available
	}

	public Uri getSrc() {
		String url = wf.rosetta_nomap.html.Utility.xmlRestore(mElement
				.getAttribute("src"));
		return wf.rosetta_nomap.html.Utility.buildRelativeUrl(mElement.mDocument.mBaseUri, url);
	}

	// getImage Synchronized
	public synchronized void getImage() {
		// Requests only when there is no usable bitmap; documents marked as background send
		// NAVIGATION_BACKGROUND as the navigation type.
		if (mImage == null || mImage.isRecycled()) {
			RosettaController.NavigateObject m = new RosettaController.NavigateObject(
					OnNavigateListener.NAVIGATION_PUSHED,
					mElement.mDocument.mCacheType, mElement.mDocument.mUUID,
					null, null);
			if (mElement.mDocument.mIsBackground) {
				m.mNavType = OnNavigateListener.NAVIGATION_BACKGROUND;
			}
			RequestManager.getImage(getSrc(), null, mElement.mDocument.mUUID,
					mElement.mDocument.mCacheType, m, this);
		}
	}

	private Bitmap getSyncImage() {
		// Returns null once the element is cleared or has no src; a fetched bitmap goes through
		// setImage so it is scaled and cached like an asynchronous one.
		if (mElement == null || !mElement.hasAttribute("src"))
			return null;
		else {
			if (mImage != null && !mImage.isRecycled())
				return mImage;
			Bitmap bitmap = RequestManager.getSyncImage(getSrc());

			return setImage(bitmap);
		}
	}

	@Override
	public void onRequestSuccess(Uri uri, Object data, Object userObject) {
		setImage((Bitmap) data);
	}

	@Override
	public void onRequestFailed(Uri uri, String message) {
		setImage(null);
	}

	private synchronized Bitmap setImage(Bitmap bitmap) {
		// The first usable bitmap wins, so later responses are ignored; without an image view
		// nothing is cached and null is returned.
		if (mImage != null && !mImage.isRecycled()) {
			return mImage;
		}

		if (mImageView == null) {
			return null;
		}

		if (bitmap == null) {
			mImage = null;
		} else {
			mImage = bitmap;
			if (mMaxWidth >= bitmap.getWidth()) {
				mImage = bitmap;
			} else {
				// Scales to mMaxWidth keeping the aspect ratio: an 800 x 600 bitmap with mMaxWidth
				// 200 becomes 200 x 150. If scaling runs out of memory, the full-size bitmap set
				// above stays.
				int newWidth = mMaxWidth;
				int newHeight = (bitmap.getHeight() * newWidth)
						/ bitmap.getWidth();
				try {
					Bitmap b = Bitmap
							.createScaledBitmap(bitmap, newWidth, newHeight,
									true);
					Bitmap16.setDensity(b, Bitmap.DENSITY_NONE);
					mImage = b;
				} catch (OutOfMemoryError ex) {
					ex.printStackTrace();
				}
			}
		}

		// Also runs for a null bitmap, so onUpdateUI shows the broken-image icon.
		// Read once: dispose may clear the field on the UI thread meanwhile.
		UpdateUIHandler updateUIHandler = mUpdateUIHandler;
		if (updateUIHandler != null) {
			updateUIHandler.updateUI(this);
		}

		return mImage;
	}

	@Override
	public synchronized void onUpdateUI() {
		if (mImageView != null) {
			if (mImage == null) {
				mImageView.setImageResource(UI.BrokenImageResId);
			} else {
				mImageView.setImageBitmap(mImage);
			}
		}
	}

	@Override
	public ArrayList<Node> getChildNodes() {
		return null;// there are no child-nodes
	}
}
