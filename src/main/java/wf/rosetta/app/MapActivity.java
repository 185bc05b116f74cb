/*
 * Starts MainActivity's site with a MapRosettaController and a factory that builds map elements
 * for map divs.
 */
package wf.rosetta.app;

import wf.rosetta.ui.UIMapElementFactory;
import wf.rosetta_nomap.app.MainActivity;
import wf.rosetta_nomap.ui.RosettaActivity;
import wf.rosetta_nomap.ui.Screen;

/**
 * The map start: like MainActivity, with maps for div wf_type="map".
 */
public class MapActivity extends RosettaActivity {

	public MapActivity() {
		super(MainActivity.startUrl(), null, false, new MapRosettaController(MainActivity.startUrl(), null));
	}

	@Override
	public void assignResourceIdToLibrary() {
		MainActivity.assignResourceIds();
		// Static and shared, so it must be set before the first screen is built.
		Screen.cUIElementFactory = new UIMapElementFactory();
	}
}
