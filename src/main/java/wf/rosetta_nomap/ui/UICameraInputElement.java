/*
 * Provides a form input that captures a photo. A tap starts CameraCaptureActivity through the
 * intent listener with request code Screen.INTENT_CAMERAINPUT plus the element id, and
 * onIntentResult loads the private file named by the "imagefile" extra into a bitmap. A decoded
 * bitmap is stored and shown in a 100x100 thumbnail once the UI handler calls onUpdateUI.
 * getValue, getValueStream and getContentLength each rewrite the bitmap as JPEG to a private file
 * named from the document UUID and the element id before using it.
 */
package wf.rosetta_nomap.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Random;

import wf.rosetta_nomap.hardware.CameraCaptureActivity;
import wf.rosetta_nomap.html.Element;

public class UICameraInputElement extends UIInputElement implements OnUpdateUIListener {
    private OnIntentListener mIntentor;

    /**
     * Stays null until a file decodes; while null, getValue returns "", getValueStream null and
     * getContentLength 0.
     */
    private Bitmap mImage;
    private ImageView mImageView;
    private ImageButton mCaptureButton;
    private UpdateUIHandler mUpdateUIHandler;
    private Context mContext;

    public UICameraInputElement(Element element, UIElement parentUIElement, String type, int id,
                                OnIntentListener in, UpdateUIHandler updateUIHandler) {
        super(element, parentUIElement, type, id);
        mIntentor = in;
        mUpdateUIHandler = updateUIHandler;
    }

    @Override
    public void preConstructUI(Context context, int screenWidth) {
        super.preConstructUI(context, screenWidth);
        mContext = context;
        mImageView = new ImageView(context);
        mImageView.setLayoutParams(new ViewGroup.LayoutParams(100, 100));

        mCaptureButton = new ImageButton(context);
        mCaptureButton.setImageResource(android.R.drawable.ic_menu_camera);

        mCaptureButton.setLayoutParams(new ViewGroup.LayoutParams(75, ViewGroup.LayoutParams.WRAP_CONTENT));

        mCaptureButton.setOnClickListener(this);

    }

    @Override
    public ViewGroup constructUI(Context context, int screenWidth) {
        return null;
    }

    @Override
    public synchronized void onUpdateUI() {
        if ((null != mImageView) && (null != mImage)) {
            mImageView.setImageBitmap(mImage);
        }
    }

    @Override
    public int constructUIBeforeChildren(ViewGroup currentContainer,
                                         ArrayList<View> rowViews, Context context, int screenWidth, int widthLeft) {
        // Needs 175 px (50 + 100 + 25) for button and thumbnail; with, say, 150 left, the current
        // row is flushed and a fresh full-width row begins.
        if (widthLeft < (50 + 100 + 25)) {
            Screen.addRowViewsToContainer(currentContainer, rowViews);
            widthLeft = screenWidth;
        }
        widthLeft = Screen.addViewToContainer(currentContainer, rowViews, mCaptureButton,
                mCaptureButton.getWidth(), screenWidth, widthLeft);
        widthLeft = Screen.addViewToContainer(currentContainer, rowViews, mImageView, 100,
                screenWidth, widthLeft);

        return super.constructUIBeforeChildren(currentContainer, rowViews, context,
                screenWidth, widthLeft);
    }

    public String saveImageToFile() {
        String tempFile = "";

        if (null != mImage) {
            // UUID 7 and id 3 give cameraInputFile7_3.jpg; the name is fixed per element, so each
            // save overwrites the last.
            tempFile = "cameraInputFile" + Integer.toString(mElement.mDocument.mUUID) + "_" + Integer.toString(mID) + ".jpg";
            Log.d("CameraInput", "File: " + tempFile);
            try {
                FileOutputStream fp = mContext.openFileOutput(tempFile, Context.MODE_PRIVATE);
                mImage.compress(Bitmap.CompressFormat.JPEG, 100, fp);
                fp.close();
            } catch (IOException ex) {
                ex.printStackTrace();
                // Write failures return "", the same as having no image.
                return "";
            }
            Log.d("CameraInput", "File: " + tempFile);
        }
        return tempFile;
    }

    @Override
    public Object getValue() {
        return saveImageToFile();
    }

    @Override
    public void setValue(Object v) {
        if (null != v) {
            String f = (String) v;
            setValueByFilename(f);
        }
    }

    public String getFilename() {
        Random rnd = new Random();
        // nextInt(10000) yields 0 to 9999, so 42 gives capture_42.jpg and names can repeat.
        String uid = Integer.toString(rnd.nextInt(10000));
        String filename = "capture_" + uid + ".jpg";
        return filename;
    }

    /**
     * Returns null with no image or if the file cannot be opened; the caller owns the returned
     * stream.
     */
    public InputStream getValueStream() {
        FileInputStream is = null;

        if (null != mImage) {
            String imageFile = saveImageToFile();
            try {
                is = mContext.openFileInput(imageFile);
            } catch (FileNotFoundException ex) {
                ex.printStackTrace();
            }
        }

        return is;
    }

    public long getContentLength() {
        long len = 0;

        if (null != mImage) {
            String imageFile = saveImageToFile();
            File file = mContext.getFileStreamPath(imageFile);
            len = file.length();
            Log.d("CameraInput", "Length: " + Long.toString(len));
        }

        return len;
    }

    @Override
    public void onClick(View view) {
        Intent i = new Intent(mContext, CameraCaptureActivity.class);
        try {
            // Adding mID gives each camera input its own request code for routing the result back.
            mIntentor.onIntent(i, Screen.INTENT_CAMERAINPUT + mID);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * A missing or undecodable file leaves the previous image in place and triggers no UI refresh.
     */
    public void setValueByFilename(String imageFile) {
        Log.d("CameraInput", "Set Value File: " + imageFile);

        InputStream is;
        Bitmap bmp = null;
        try {
            is = mContext.openFileInput(imageFile);
            bmp = BitmapFactory.decodeStream(is);
            is.close();
        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        if (null != bmp) {
            mImage = bmp;
            if (null != mUpdateUIHandler) {
                mUpdateUIHandler.updateUI(this);
            }
        }
    }

    public void onIntentResult(Intent data) {
        // The extra must name a file in this app's private storage, since setValueByFilename opens
        // it with openFileInput.
        String cameraFile = data.getStringExtra("imagefile");
        Log.d("Camera", cameraFile);

        setValueByFilename(cameraFile);
    }
}
