package wf.rosetta_nomap.hardware;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.hardware.SensorListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import wf.rosetta_nomap.constants.UI;

////////////////////////////////////////////////////////////////////////////////
// CameraCaptureActivity
////////////////////////////////////////////////////////////////////////////////

public class CameraCaptureActivity extends Activity implements Camera.ShutterCallback, Camera.PictureCallback, SensorListener
{
    public static int ORIENTATION_PORTRAIT = 0;
    public static int ORIENTATION_LANDSCAPE = 1;
	/**
	 * Starts as portrait until the accelerometer reports otherwise.
	 */
	private int mCurrentOrientation = ORIENTATION_PORTRAIT;
	private Preview mPreview;
	private SensorManager mSensorManager;

	public void onAccuracyChanged(int sensor, int accuracy) {}
	/**
	 * Hysteresis on the y reading. It switches to landscape only beyond plus or minus 8 and back
	 * to portrait only within plus or minus 2. Readings between those bands keep the current
	 * orientation.
	 */
	public void onSensorChanged(int sensor, float[] values)
	{
		// values[1] is the y-acceleration -- telling you how much acceleration there is along the y-axis of the device. 
        float yForce = values[1];  
		if (mCurrentOrientation == ORIENTATION_PORTRAIT)
		{
			if (yForce < -8.0 || yForce > 8.0) mCurrentOrientation = ORIENTATION_LANDSCAPE;
		}
	    else 
	    {
			if (yForce >= -2 && yForce <= 2) mCurrentOrientation = ORIENTATION_PORTRAIT;
	    }
	}
	
	@Override 
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) 
		{
		    // This activity is both the shutter and the JPEG callback. Raw data is not requested.
		    mPreview.mCamera.takePicture(this, null, this);
		    return true;
		}
		else if (keyCode == KeyEvent.KEYCODE_BACK) 
		{
			// Releases the camera and stops the sensor before the back key finishes the activity.
			mPreview.stopPreview();
			mSensorManager.unregisterListener(this, SensorManager.SENSOR_ACCELEROMETER);
		}
		return super.onKeyDown(keyCode, event);
	}

	public void onShutter() 
	{
		// play shutter sounds
		MediaPlayer mp = MediaPlayer.create(this, UI.ShutterResId);  
        mp.setOnCompletionListener(player -> player.release());
        mp.start();
	}
	
	/**
	 * The camera and the sensor are released first, so the orientation used below is the one at
	 * capture time.
	 */
	public void onPictureTaken(byte[] data, Camera camera) 
	{
		// finish preview
		mPreview.stopPreview();
		mSensorManager.unregisterListener(this, SensorManager.SENSOR_ACCELEROMETER);
		
		// rotate the picture if portrait
		if (mCurrentOrientation == ORIENTATION_PORTRAIT)
		{
			// decode the picture
			Bitmap bm = BitmapFactory.decodeByteArray(data, 0, data.length);
				
			// create a matrix for the manipulation
			Matrix matrix = new Matrix();
	
			// rotate the Bitmap by 90 degrees
			matrix.postRotate(90);
				
			// recreate the new Bitmap
			Bitmap rotatedBm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
				
			// re-compress to byte[]
			ByteArrayOutputStream o = new ByteArrayOutputStream(data.length);
			// Quality 100 keeps re-encoding loss small. The stream was presized to the original
			// JPEG length.
			rotatedBm.compress(Bitmap.CompressFormat.JPEG, 100, o);
			data = o.toByteArray();
			try
			{
				o.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		
		// save the picture to file system
		String cameraFile = "camera.jpg";
		// MODE_PRIVATE rewrites camera.jpg in the app's files directory on each capture. Only
		// the file name goes back, in the "imagefile" extra.
		try (FileOutputStream fp = openFileOutput(cameraFile, MODE_PRIVATE))
		{
			fp.write(data);
		} 
		catch (IOException ex) 
		{
			ex.printStackTrace();			
			// No picture was saved, so the caller gets none.
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		
        //send the picture information back to the caller
        Intent i = new Intent();
        i.putExtra("imagefile", cameraFile);
        setResult(RESULT_OK, i);
		finish();
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE); 
        mPreview = new Preview(this);
        setContentView(mPreview);
        // The screen is fixed to landscape. The accelerometer, not the screen, decides whether the
        // shot is rotated.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	    // monitor landscape or portrait mode
	    mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
	    mSensorManager.registerListener(this, SensorManager.SENSOR_ACCELEROMETER);
    }

	@Override
	protected void onDestroy()
	{
		// However the activity ends, the orientation sensor stops with it.
		mSensorManager.unregisterListener(this, SensorManager.SENSOR_ACCELEROMETER);
		super.onDestroy();
	}
}
