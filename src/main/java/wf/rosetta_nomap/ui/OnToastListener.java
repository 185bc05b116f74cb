package wf.rosetta_nomap.ui;

/**
 * Shows a short message to the user.
 */
public interface OnToastListener {
	public void onToast(String msg, int duration);
}
