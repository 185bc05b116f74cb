package wf.rosetta_nomap.hardware;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.List;

import wf.rosetta_nomap.backwardcompatible.CameraParameters20;
import wf.rosetta_nomap.ui.Screen;

////////////////////////////////////////////////////////////////////////////////
// Preview
////////////////////////////////////////////////////////////////////////////////

class Preview extends SurfaceView implements SurfaceHolder.Callback 
{
	SurfaceHolder mHolder;
	public Camera mCamera;
    Preview(Context context) 
    {
        super(context);

        // Install a SurfaceHolder.Callback so we get notified when the
        // underlying surface is created and destroyed.
        mHolder = getHolder();
        mHolder.addCallback(this);
        // Push-buffer surfaces are what camera preview needs on older platform versions.
        mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    public void surfaceCreated(SurfaceHolder holder) 
    {
        // The Surface has been created, acquire the camera and tell it where
        // to draw.
        mCamera = Camera.open();
        
	    // set picture best size
		Camera.Parameters parameters = mCamera.getParameters();
		List<Camera.Size> pictureSizes = CameraParameters20.getSupportedPictureSizes(parameters);
		// Without a supported-size list, a fixed 320x480 is requested.
		if (pictureSizes == null) parameters.setPictureSize(320, 480);
		else
		{
			// Picks the picture size whose width is nearest Screen.cHeight. For example, with
			// cHeight 480 and widths 2048, 640, 320, the gaps are 1568, 160 and 160. The backward
			// loop takes 320, because only a strictly smaller gap replaces the current pick.
			int cHeight = Screen.cHeight;
		    int bestGap;
		    if (cHeight > pictureSizes.get(0).width) bestGap = cHeight - pictureSizes.get(0).width;
		    else bestGap = pictureSizes.get(0).width - cHeight;
		    int bestIndex = 0;
		    for (int i = pictureSizes.size() - 1; i >= 1; i--) 
		    {
		        int width = pictureSizes.get(i).width;
		        int gap;
		        if (cHeight > width) gap = cHeight - width;
		        else gap = width - cHeight;
		        if (gap < bestGap) 
		        {
		            bestGap = gap;
		            bestIndex = i;
		        }
		    }
		    Log.d("Camera", "Picture size: " + Integer.toString(pictureSizes.get(bestIndex).width));
		    parameters.setPictureSize(pictureSizes.get(bestIndex).width, pictureSizes.get(bestIndex).height);
		}
        // Changed parameters take effect only once written back.
        mCamera.setParameters(parameters);
        
	        try 
	        {
	           mCamera.setPreviewDisplay(holder);
	        } 
	        catch (Exception e) 
	        {
	        	e.printStackTrace();
	        }
    }

    public void surfaceDestroyed(SurfaceHolder holder) 
    {
        // Surface will be destroyed when we return, so stop the preview.
        // Because the CameraDevice object is not a shared resource, it's very
        // important to release it when the activity is paused.
    	stopPreview();
    }
    
    public void stopPreview() 
    {
    	// Reached from the back key, the picture callback and surface destruction. Only the first
    	// call releases the camera.
    	if (mCamera != null) 
    	{
    	    mCamera.stopPreview();
     	    mCamera.release();
    	    mCamera = null;
    	}
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) 
    {
        // Now that the size is known, set up the camera parameters and begin
        // the preview.
		 Camera.Parameters parameters = mCamera.getParameters();
		 // Same nearest-width choice as the picture size, measured against the surface width w.
		 // Ties also go to the later list entry.
		 List<Camera.Size> previewSizes = CameraParameters20.getSupportedPreviewSizes(parameters);
		 if (previewSizes == null) 
		 {
		    // Without a supported list, the surface size is requested as is.
		    parameters.setPreviewSize(w, h);
		 }
		 else 
		 {
		     int bestGap;
		     if (w > previewSizes.get(0).width) bestGap = w - previewSizes.get(0).width;
		     else bestGap = previewSizes.get(0).width - w;
		     int bestIndex = 0;
		     for (int i = previewSizes.size() - 1; i >= 1; i--) 
		     {
		         int width = previewSizes.get(i).width;
		         int gap;
		         if (w > width) gap = w - width;
		         else gap = width - w;
		         if (gap < bestGap) 
		         {
		             bestGap = gap;
		             bestIndex = i;
		         }
		     }
		     parameters.setPreviewSize(previewSizes.get(bestIndex).width, previewSizes.get(bestIndex).height);
		 }
         mCamera.setParameters(parameters);

	    // The preview starts only after its size is applied. surfaceCreated has already opened the
	    // camera and set the display.
	    mCamera.startPreview();
    }
}
