/*
 * A TabHost whose setCurrentTab switches tabs only when the UITabWidget under android.R.id.tabs is
 * of the normal type. setCurrentUITab skips that check, so a custom widget can drive the switch
 * itself. Touch mode changes are ignored.
 */
package wf.rosetta_nomap.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.TabHost;

public class UITabHost extends TabHost {

	public UITabHost(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public UITabHost(Context context) {
		// Through the attribute constructor, which gives the tab indicator its layout.
		super(context, null);
	}

	@Override
	public void setCurrentTab(int index) {
		UITabWidget tabWidget = (UITabWidget)this.findViewById(android.R.id.tabs);
		if(tabWidget.mType == UITabWidget.TABWIDGET_NORMAL) {
			super.setCurrentTab(index);
		}
		Log.d("UITabHost", "setCurrentTab");
	}

	/**
	 * Calls the base switch directly; UITabWidget.setCurrentUITab uses this after updating its own
	 * selection.
	 */
	public void setCurrentUITab(int index) {
		super.setCurrentTab(index);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		return super.dispatchKeyEvent(event);
	}

	@Override
	public void dispatchWindowFocusChanged(boolean hasFocus) {
		super.dispatchWindowFocusChanged(hasFocus);
	}

	@Override
	public void onTouchModeChanged(boolean isInTouchMode) {
	}
}
