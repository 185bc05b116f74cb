/*
 * The device's own TabHost: Robolectric's TabHost shadow keeps tabs in a list of its own and adds
 * no indicator views to the tab widget. These empty shadows let the platform's TabHost and its
 * TabSpec run.
 */
package wf.stubs;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}
}
