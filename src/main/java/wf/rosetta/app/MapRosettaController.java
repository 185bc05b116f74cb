package wf.rosetta.app;

import android.graphics.Bitmap;
import android.view.ViewParent;

import wf.rosetta.ui.UIMapElement;
import wf.rosetta_nomap.app.RosettaController;
import wf.rosetta_nomap.ui.Screen;

/**
 * A controller whose screens may hold a map. There is a single MapView: it leaves a screen with
 * that screen's centre and zoom saved, and comes back to it when the screen is shown again.
 */
public class MapRosettaController extends RosettaController {

	public MapRosettaController(String startUrl, Bitmap splashImage) {
		super(startUrl, splashImage);
	}

	private static UIMapElement mapOf(Screen s) {
		return s == null || s.mDoc == null ? null : (UIMapElement) s.mDoc.mMapElement;
	}

	/** True when the shared MapView sits in the map element's own container. */
	private static boolean holdsMapView(UIMapElement map) {
		if (map == null || map.mMapView == null || map.mZoomControl.getParent() == null)
			return false;
		ViewParent container = map.mZoomControl.getParent().getParent();
		return container != null && map.mMapView.getParent() == container;
	}

	@Override
	public void saveMapState() {
		UIMapElement map = mapOf(getCurrentScreen());
		if (holdsMapView(map))
			map.saveMapStates();
	}

	@Override
	public void onScreenDispose(Screen s) {
		UIMapElement map = mapOf(s);
		if (holdsMapView(map))
			map.saveMapStates();
	}

	@Override
	public void restoreMapState(Screen screen) {
		UIMapElement map = mapOf(screen);
		if (map != null && map.mMapView != null && !holdsMapView(map))
			map.restoreMapStates();
	}
}
