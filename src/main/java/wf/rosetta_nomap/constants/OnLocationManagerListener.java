package wf.rosetta_nomap.constants;

/**
 * Starts and stops the location detection on the main thread.
 */
public interface OnLocationManagerListener {
	public void onStartLocationManager();
	public void onStopLocationManager();
}
