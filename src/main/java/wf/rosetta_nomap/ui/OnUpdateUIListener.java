package wf.rosetta_nomap.ui;

/**
 * An element whose views are built or changed on the main thread, through an UpdateUIHandler.
 */
public interface OnUpdateUIListener {
	public void onUpdateUI();
}
