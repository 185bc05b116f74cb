/*
 * Provides a form file input made of a read-only text box and a browse button, both sized from the
 * width given to preConstructUI. preConstructUI saves the Context, which every later method relies
 * on, so it must run first; it then asks the update handler to run onUpdateUI, which creates the
 * box. The button sends a file-picker intent, and onIntentResult checks the picked Uri, stores it,
 * writes a display name into the element's "value" attribute and requests another UI update so the
 * box shows that name. getValue, getValueStream and getContentLength all read the stored Uri and
 * return "", null or 0 before one is set.
 */
package wf.rosetta_nomap.ui;

import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import wf.rosetta_nomap.constants.UI;
import wf.rosetta_nomap.html.Element;

public class UIFileInputElement extends UIInputElement implements OnUpdateUIListener{
	
	private OnIntentListener mIntentor;
	private UpdateUIHandler mUpdateUIHandler;
	private Button mBrowseButton;
	private FrameLayout mFileBoxContainer;
	protected EditText mFileBox;
	private Context mContext;
	
	/**
	 * Set only after setUriValue has opened the Uri, so a stored Uri was readable at the time it
	 * was picked.
	 */
	private Uri mUri;

	public UIFileInputElement(Element element, UIElement parentUIElement, String type, int id, OnIntentListener intentor, UpdateUIHandler updateUIHandler) {
		super(element, parentUIElement, type, id);
		mIntentor = intentor;
		mUpdateUIHandler = updateUIHandler;
	}
	
	@Override public void preConstructUI(Context context, int width) {
		super.preConstructUI(context, width);
		
		mContext = context;
		mFileBoxContainer = new FrameLayout(context);
		
		int fileBoxWidth = width;
		mBrowseButton = new Button(context);
		Paint p = new Paint();
		p.setTextSize(mBrowseButton.getTextSize());
		p.setTypeface(mBrowseButton.getTypeface());
		// breakText writes the measured width of the label into w[0]; the button is that plus 50
		// pixels, e.g. a 60-pixel label in a 480-pixel row gives a 110-pixel button and a
		// 370-pixel file box.
		float[] w = new float[] {0};
		p.breakText("Browse", true, width, w);
		int buttonWidth = (int)(10 + 40 + w[0]);
		fileBoxWidth -= buttonWidth;
		mBrowseButton.setLayoutParams(new ViewGroup.LayoutParams(buttonWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
		
		mBrowseButton.setOnClickListener(this);
        mBrowseButton.setText(UI.Message.InputBrowse);
        mBrowseButton.setLayoutParams(new ViewGroup.LayoutParams(buttonWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
        mFileBoxContainer.setLayoutParams(new ViewGroup.LayoutParams(fileBoxWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
        
        // The EditText is created inside onUpdateUI, so mFileBox stays null until the handler has
        // run it.
        if (mUpdateUIHandler != null){
    		mUpdateUIHandler.updateUI(this);
    	}
	}
	
	/**
	 * Returns no container; constructUIBeforeChildren places the two views built in preConstructUI
	 * instead.
	 */
	@Override public ViewGroup constructUI(Context context, int width) {		
		return null;
	}
	
	/**
	 * The first call only creates and attaches the box; the "value" attribute is copied into it
	 * only on later calls.
	 */
	public synchronized void onUpdateUI(){
		if (mFileBox == null){
			mFileBox = new EditText(mContext);
			mFileBox.setEnabled(false);
			mFileBox.setSingleLine();
			mFileBox.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			mFileBoxContainer.addView(mFileBox);
		}
		else if (mElement.hasAttribute("value")){
			mFileBox.setText(mElement.getAttribute("value"));
		}
	}
	
	@Override public int constructUIBeforeChildren(ViewGroup currentContainer, ArrayList<View> rowViews, Context context, int containerWidth, int widthLeft) {
		// The file box is added first and the width it leaves is used for the button; the width
		// left after the button goes to the superclass.
		widthLeft = Screen.addViewToContainer(currentContainer, rowViews, mFileBoxContainer, mFileBoxContainer.getWidth(), containerWidth, widthLeft);
		return super.constructUIBeforeChildren(currentContainer, rowViews, context, containerWidth,
				Screen.addViewToContainer(currentContainer, rowViews, mBrowseButton, mBrowseButton.getWidth(), containerWidth, widthLeft));
	}
	
	public String getValue(){
		if (mUri == null)
			return "";
		else
			return mUri.toString();
	}
	
	public void setValue(Object value){
		// value must be a String; an empty string leaves any earlier Uri in place.
		String url = (String)value;
		if (!url.equals("")){
			Uri uri = Uri.parse(url);
			
			try {
				setUriValue(uri);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	private void setUriValue(Uri uri) throws IOException {
		ContentResolver cr = mContext.getContentResolver();
		// Opening and closing a stream checks that the Uri is readable; if it throws, mUri and
		// "value" keep their old contents.
		InputStream fp = cr.openInputStream(uri);
		fp.close();
		mUri = uri;
		String mime = cr.getType(uri);

    	List<String> segments = uri.getPathSegments();
		MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
		// The display name is the last path segment plus the extension for the MIME type, e.g. a
		// Uri ending "/media/42" of type image/jpeg becomes "42.jpg".
		String filename = segments.get(segments.size() - 1) + "." + mimeTypeMap.getExtensionFromMimeType(mime);
		mElement.setAttribute("value", filename);
		
		if (mUpdateUIHandler != null){
    		mUpdateUIHandler.updateUI(this);
    	}
	}
	
	public String getFilename(){
		// Returns the box text, which is what the last onUpdateUI copied from "value".
		return mFileBox.getText().toString();
	}
	
	/**
	 * Each call opens a new stream for the caller to close; an IOException gives null.
	 */
	public InputStream getValueStream(){
		if (mUri == null)
			return null;
		
		ContentResolver cr = mContext.getContentResolver();
		InputStream fp = null;
		try {
			fp = cr.openInputStream(mUri);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return fp;
	}
	
	/**
	 * Counts the length by reading the whole content in 8192-byte chunks, e.g. 20000 bytes read as
	 * 8192 + 8192 + 3616; an error gives 0.
	 */
	public long getContentLength(){
		if (mUri == null)
			return 0;
		
		ContentResolver cr = mContext.getContentResolver();
		try (InputStream fp = cr.openInputStream(mUri)) {
			int size = 8192;
			byte[] bytes = new byte[size];
			long count = 0;
			while (true){
				int numBytes = fp.read(bytes, 0, size);
				if (numBytes <= 0)
					break;
				count += numBytes;
			}
			return count;
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return 0;
	}
	
	@Override public void onClick(View view){
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        try {
        	// The request code is INTENT_FILEINPUT plus this element's id, so the result can be
        	// routed back to this element; if no picker is installed the exception is only logged.
        	mIntentor.onIntent(intent, Screen.INTENT_FILEINPUT + mID);
        }
        catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
	}

	public void onIntentResult(Intent data) {
		try {
			setUriValue(data.getData());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
