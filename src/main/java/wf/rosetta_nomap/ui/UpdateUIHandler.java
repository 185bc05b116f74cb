package wf.rosetta_nomap.ui;

/**
 * Runs a listener's onUpdateUI() on the main thread.
 */
public interface UpdateUIHandler {
	public void updateUI(OnUpdateUIListener obj);
}
