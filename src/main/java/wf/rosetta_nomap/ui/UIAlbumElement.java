package wf.rosetta_nomap.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.Gallery;

import java.util.ArrayList;

import wf.rosetta_nomap.app.RosettaController;
import wf.rosetta_nomap.html.Element;
import wf.rosetta_nomap.html.Node;

/**
 * The UI Element for Album, it simulate the function for original Album.
 */
public class UIAlbumElement extends UIElement implements OnUpdateUIListener {

	/** The update ui handler. */
	private UpdateUIHandler mUpdateUIHandler;
	private Gallery mGallery;
	private Context mContext;
	private int mWidth;

	/**
	 * Instantiates a new UI album element.
	 * 
	 * @param elm
	 *            the node element
	 * @param parent
	 *            the parent of ui element, for style inheriting.
	 * @param handler
	 *            the callback to induce update the UI
	 */
	public UIAlbumElement(Element elm, UIElement parent, UpdateUIHandler handler) {
		super(elm, parent);
		mUpdateUIHandler = handler;
	}

	/**
	 * Gets the album height depends on "height" attribute in final view or max height.
	 * 
	 * @return the album height
	 */
	private int getAlbumHeight() {
		// A height attribute wins, and 200 is used if it does not parse. Without it, the
		// controller's max height is used, or FILL_PARENT when the handler is not a
		// RosettaController.
		int height;
		if (mElement.hasAttribute("height"))
			try {
				height = Integer.parseInt(mElement.getAttribute("height"));
			} catch (NumberFormatException e) {
				e.printStackTrace();
				height = 200;
			}
		else if (mUpdateUIHandler instanceof RosettaController)
			height = ((RosettaController) mUpdateUIHandler).getMaxHeight();
		else
			height = ViewGroup.LayoutParams.FILL_PARENT;
		Log.d("Album", "Height: " + Integer.toString(height));
		return height;
	}

	/* (non-Javadoc)
	 * @see wf.rosetta_nomap.ui.UIElement#constructUI(android.content.Context, int)
	 */
	@Override
	public ViewGroup constructUI(Context c, int width) {
		// onUpdateUI() reads mContext and mWidth, so they must be set before updateUI() is
		// requested below.
		mContext = c;
		mWidth = width;
		int height = getAlbumHeight();
		FrameLayout albumView = new FrameLayout(c);
		albumView
		        .setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, height));
		mView = albumView;
		// The gallery is not built here but added later in onUpdateUI(); without a handler the
		// album stays empty.
		if (mUpdateUIHandler != null)
			mUpdateUIHandler.updateUI(this); // Update its children
		return albumView;
	}

	/* (non-Javadoc)
	 * @see wf.rosetta_nomap.ui.OnUpdateUIListener#onUpdateUI()
	 */
	@Override
	public synchronized void onUpdateUI() {
		// Builds the gallery once; later updates do nothing.
		if (mGallery != null)
			return;
		int height = getAlbumHeight();
		Gallery g = new CustomGallery(mContext);
		g.setLayoutParams(new Gallery.LayoutParams(mWidth, height));
		g.setSpacing(0);
		ArrayList<Node> imgs = mElement.getElementsByTagName("img");
		ImageAdapter imgAdapter = new ImageAdapter(mContext, this, imgs, mWidth, height);
		g.setAdapter(imgAdapter);
		mGallery = g;

		// Select the first image whose wf_style contains "selected"
		int selImgIdx = 0;
		// Scanning backwards leaves the lowest matching index, or 0 when none matches. The test is
		// a substring match on wf_style.
		for (int i = imgs.size() - 1; i >= 0; i--) {
			Node iml = imgs.get(i);
			if (iml.hasAttribute("wf_style")
			        && iml.getAttribute("wf_style").indexOf("selected") >= 0)
				selImgIdx = i;
		}
		g.setSelection(selImgIdx);
		mView.addView(g);
	}

	/* (non-Javadoc)
	 * @see wf.rosetta_nomap.ui.UIElement#getChildNodes()
	 */
	@Override
	public ArrayList<Node> getChildNodes() {
		// Returns null instead of the img nodes; the images are built only through the adapter.
		return null;
	}

	/**
	 * The custom Gallery
	 */
	public class CustomGallery extends Gallery {
		// Disables fling scrolling
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			// Returning false ignores fling gestures.
			return false;
		}

		public CustomGallery(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
		}

		public CustomGallery(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		public CustomGallery(Context context) {
			super(context);
		}
	}

	/**
	 * The adapter for this album element.
	 */
	public class ImageAdapter extends BaseAdapter {
		int mWidth;
		int mHeight;
		/** The lock guarding access to mImgViews. */
		Object mImgViewsLock = new Object();

		/** The image views, one slot per image element. */
		ArrayList<PostLoadImageView> mImgViews;

		/** The image elements. */
		ArrayList<Node> mImgElements;

		/** The parent element. */
		UIAlbumElement mUIParentElement;

		/** The context. */
		private Context mContext;

		/**
		 * Instantiates a new image adapter.
		 * 
		 * @param c
		 *            the Context
		 * @param uipar
		 *            the parent element
		 * @param els
		 *            the child image element list.
		 * @param width
		 *            the image width
		 * @param height
		 *            the image height
		 */
		public ImageAdapter(Context c, UIAlbumElement uipar, ArrayList<Node> els, int width,
		        int height) {
			mContext = c;
			mImgElements = els;
			mUIParentElement = uipar;
			mWidth = width;
			mHeight = height;

			// One null slot per image, so get(position) and set(position) are valid for every
			// position; the list never changes size.
			mImgViews = new ArrayList<PostLoadImageView>(els.size());
			for (int i = els.size() - 1; i >= 0; i--) {
				mImgViews.add(null);
			}
		}

		/* (BaseAdapter methods) */

		/**
		 * Gets the count.
		 * 
		 * @return the count
		 */
		public int getCount() {
			return mImgElements.size();
		}

		/**
		 * Gets the item.
		 * 
		 * @param position
		 *            the position
		 * @return the item
		 */
		public Object getItem(int position) {
			return position;
		}

		/**
		 * Gets the item id.
		 * 
		 * @param position
		 *            the position
		 * @return the item id
		 */
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Gets the image view at the position and starts a thread to pre-build its neighbours.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			PostLoadImageView imgView = null;
			// With no images nothing is built and null is returned.
			if (!(mImgViews.size() == 0)) {

				synchronized (mImgViewsLock) {
					imgView = mImgViews.get(position);
					if (imgView == null)
						imgView = buildImageView(position);
				}
				// Every call starts a new thread to release far images and pre-build neighbours.
				CacheThread cthr = new CacheThread(this, position, mImgViewsLock);
				cthr.start();
			}
			return imgView;
		}

		/**
		 * Clear far image view to release image handle in every image view.
		 * 
		 * @param position
		 *            the position
		 */
		public void clearFarImageView(int position) {
			// Releases images 10 or more positions away. For position 15 of 30 that is 25 to 29
			// and 5 down to 0; views 6 to 9 away are left as they are. The lock is taken per slot,
			// so getView() is not held up for the whole pass.
			int j = position + 10;
			int len = mImgElements.size();
			while (j < len) {
				synchronized (mImgViewsLock) {
					PostLoadImageView posv = mImgViews.get(j);
					if (posv != null) {
						posv.mUIElement.releaseImage();
					}
					j++;
				}
			}
			j = position - 10;
			while (j >= 0 && j < len) {
				synchronized (mImgViewsLock) {
					PostLoadImageView posv = mImgViews.get(j);
					if (posv != null) {
						posv.mUIElement.releaseImage();
					}
					j--;
				}
			}
		}

		/**
		 * Builds the image view.
		 * 
		 * @param position
		 *            the position
		 * @return the post load image view
		 */
		public PostLoadImageView buildImageView(int position) {

			// Callers must hold mImgViewsLock. An existing view only re-requests its image, which
			// clearFarImageView() may have released.
			PostLoadImageView imgView = mImgViews.get(position);
			if (imgView != null) {
				imgView.mUIElement.getImage();
			} else {
				UIImageElement imgElement = new UIImageElement(
				        (Element) mImgElements.get(position), mUIParentElement,
				        mUIParentElement.mUpdateUIHandler);
				imgView = new PostLoadImageView(mContext, imgElement);
				// View and element refer to each other, and the element gets the same width limit
				// as the view.
				imgElement.mImageView = imgView;
				imgElement.mMaxWidth = mWidth;
				imgView.setMaxWidth(mWidth);
				imgView.setMaxHeight(mHeight);
				imgView.setLayoutParams(new Gallery.LayoutParams(mWidth, mHeight));
				imgElement.getImage();
				mImgViews.set(position, imgView);
			}
			return imgView;
		}

		/**
		 * The cache thread to pre-heat the image views.
		 */
		public class CacheThread extends Thread {
			int mPosition;
			ImageAdapter mAlbum;

			/** The lock guarding access to the adapter's image views. */
			Object mLock;

			/**
			 * Instantiates a new cache thread.
			 * 
			 * @param a
			 *            the Image adapter.
			 * @param position
			 *            the position
			 * @param lock
			 *            the lock guarding the image views
			 */
			public CacheThread(ImageAdapter a, int position, Object lock) {
				mAlbum = a;
				mPosition = position;
				mLock = lock;
			}

			/**
			 * Builds positions p+1 to p+5 and p-1 to p-5 within range; for position 2 of 10 that
			 * is 3 to 7, then 1 and 0.
			 */
			public void run() {
				int position = mPosition;
				mAlbum.clearFarImageView(position);

				// Build up to five image views on each side of the position
				int j = position + 1;
				int len = mImgElements.size();
				while (j < len && j < position + 6) {
					synchronized (mLock) {
						mAlbum.buildImageView(j);
						j++;
					}
				}

				j = position - 1;
				while (j >= 0 && j < len && j > position - 6) {
					synchronized (mLock) {
						mAlbum.buildImageView(j);
						j--;
					}
				}
			}
		}
	}
}
