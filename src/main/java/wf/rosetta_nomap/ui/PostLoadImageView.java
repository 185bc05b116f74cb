package wf.rosetta_nomap.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.widget.ImageView;

/**
 * The PostLoadImageView, keep image handle until release() is called to prevent
 * memory leakage.
 */
public class PostLoadImageView extends ImageView {

	/** The ui element. */
	public UIImageElement mUIElement = null;

	/**
	 * Instantiates a new post load image view.
	 * @param context
	 *          the context
	 * @param uiElement
	 *          the image element that loads the image
	 */	
	public PostLoadImageView(Context context, UIImageElement uiElement)
	{
		super(context);
		mUIElement = uiElement;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#finalize()
	 */
	@Override
	protected void finalize() throws Throwable {
		mUIElement = null;
		super.finalize();
	}
	
	/**
	 * Release.
	 */
	public void release() {
		mUIElement = null;
	}
	
	/* (non-Javadoc)
	 * @see android.view.View#onDraw(android.graphics.Canvas)
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		// Unlike PostLoadImageButton, the element is kept and asked for its image on every draw.
		// An image released while far off screen is loaded again when drawn; release() ends this.
		if (mUIElement != null) {
			mUIElement.getImage();
		}
		super.onDraw(canvas);
	}	
}
