/*
 * Shows the time as HH:mm in a text view. When a handler is given, a Timer asks it every minute to
 * rerun onUpdateUI() on the main thread, and dispose() cancels that timer.
 */
package wf.rosetta_nomap.ui;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import wf.rosetta_nomap.html.Element;

/**
 * div wf_type="time": shows the current time of day, refreshed each minute while it lives.
 */
public class UITimeElement extends UIElement implements OnUpdateUIListener {

	private UpdateUIHandler mUpdateUIHandler;
	private TextView mTextView;
	private Timer mTimer;

	public UITimeElement(Element element, UIElement parentUIElement, UpdateUIHandler updateUIHandler) {
		super(element, parentUIElement);
		mUpdateUIHandler = updateUIHandler;
	}

	@Override
	public ViewGroup constructUI(Context context, int width) {
		LinearLayout mainView = new LinearLayout(context);
		mainView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		mTextView = new TextView(context);
		mTextView.setTextSize(mFontSize);
		mTextView.setTextColor(mTextColor);
		mainView.addView(mTextView);
		mView = mainView;
		// Fills the text at once rather than waiting a minute for the first tick.
		onUpdateUI();
		if (mUpdateUIHandler != null) {
			mTimer = new Timer();
			mTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					mUpdateUIHandler.updateUI(UITimeElement.this);
				}
			}, 60000, 60000);
		}
		return mainView;
	}

	@Override
	public synchronized void onUpdateUI() {
		// The null check covers ticks that arrive after dispose() has cleared the view.
		if (mTextView != null)
			mTextView.setText(new SimpleDateFormat("HH:mm").format(new Date()));
	}

	@Override
	public void dispose() {
		if (mTimer != null)
			mTimer.cancel();
		mTextView = null;
		super.dispose();
	}
}
