package wf.rosetta_nomap.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.widget.ImageButton;

/**
 * The PostLoadImageButton, keep image handle and set null when getImage() is done to prevent
 * memory leakage.
 */
public class PostLoadImageButton extends ImageButton {

	public UILinkElement mUIElement = null;

	/**
	 * Instantiates a new post load image button.
	 * @param context
	 *          the context
	 * @param uiElement
	 *          the link element that loads the image
	 */	
	public PostLoadImageButton(Context context, UILinkElement uiElement)
	{
		super(context);
		mUIElement = uiElement;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#finalize()
	 */
	@Override
	protected void finalize() throws Throwable {
		// Drops the element reference before the view itself is collected.
		mUIElement = null;
		super.finalize();
	}	

	
	/* (non-Javadoc)
	 * @see android.view.View#onDraw(android.graphics.Canvas)
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		// The image is requested only on the first draw. The reference is then dropped, so the
		// button no longer holds the link element.
		if (mUIElement != null) {
			mUIElement.getImage();
			mUIElement = null;
		}
		super.onDraw(canvas);
	}	
}
