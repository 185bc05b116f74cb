/*
 * Passes straight through to Camera.Parameters for its supported picture and preview sizes; each
 * list is exactly what the parameters return.
 */
package wf.rosetta_nomap.backwardcompatible;

import android.hardware.Camera;

import java.util.List;

/**
 * Camera parameter calls that older platforms lack.
 */
public class CameraParameters20 {
	public static List<Camera.Size> getSupportedPictureSizes(Camera.Parameters parameters) {
		return parameters.getSupportedPictureSizes();
	}

	public static List<Camera.Size> getSupportedPreviewSizes(Camera.Parameters parameters) {
		return parameters.getSupportedPreviewSizes();
	}
}
