/*
 * Runs MapActivity under Robolectric against served test pages. It checks that map links become
 * markers, that the zoom control and a tap on a marker work, and that one shared MapView takes
 * each screen's centre and zoom and gives them back on Back. It then checks that a map page's
 * typed form input survives recreation of the activity.
 */
package wf.rosetta.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import wf.rosetta.ui.UIMapElement;
import wf.rosetta_nomap.AppTestBase;

@RunWith(RobolectricTestRunner.class)
public class MapActivityTest extends AppTestBase {

	private UIMapElement currentMap() {
		return (UIMapElement) mActivity.mController.getCurrentScreen().mDoc.mMapElement;
	}

	/** J28: markers from wf_geo_location links; a tap follows its link; Back restores the map. */
	@Test
	public void mapMarkersAndSavedState() throws Exception {
		page("index.html", "<html><head><title>Map</title></head><body>"
				+ "<div wf_type=\"map\" wf_map_center=\"22.3,114.17\" wf_map_zoom=\"12\">"
				+ "<a href=\"a.html\" wf_geo_location=\"22.28,114.15\">A</a>"
				+ "<a href=\"b.html\" wf_geo_location=\"22.32,114.2\">B</a></div></body></html>");
		page("b.html", "<html><head><title>Place B</title></head><body>"
				+ "<div wf_type=\"map\" wf_map_center=\"1.5,2.5\" wf_map_zoom=\"5\"></div></body></html>");
		start(MapActivity.class);
		UIMapElement map = currentMap();
		// The MapView appears after the screen is built, so the test waits for it.
		waitUntil(() -> map.mMapView != null);
		MapView view = map.mMapView;
		assertEquals(2, map.mFlagPointsOverlay.size());
		((ViewGroup) map.mZoomControl).getChildAt(1).performClick();
		// Clicking child 1 of the zoom control zooms in, so wf_map_zoom 12 becomes 13.
		assertEquals(13, view.getZoomLevel());

		// GeoPoint takes microdegrees: link B's 22.32,114.2 becomes 22320000,114200000.
		Point p = view.getProjection().toPixels(new GeoPoint(22320000, 114200000), null);
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, p.x, p.y - 5, 0));
		waitForTitle("Place B");
		waitUntil(() -> currentMap().mMapView != null);
		// The same MapView object now shows page b's centre 1.5,2.5, which shows that screens
		// share it.
		assertEquals(new GeoPoint(1500000, 2500000), view.getMapCenter());

		back();
		waitForTitle("Map");
		assertSame(map, currentMap());
		// After Back the index screen keeps its own element, its centre and the clicked zoom 13
		// rather than the page's 12, and the view sits under that map's container again.
		assertEquals(new GeoPoint(22300000, 114170000), view.getMapCenter());
		assertEquals(13, view.getZoomLevel());
		assertSame(map.mZoomControl.getParent().getParent(), view.getParent());

		// A map page gets its inputs back when the activity is made again.
		page("f.html", "<html><head><title>Map form</title></head><body><div wf_type=\"map\" wf_map_center=\"1.5,2.5\"></div>"
				+ "<form action=\"echo\"><input type=\"text\" name=\"q\"/></form></body></html>");
		page("index.html", "<html><head><title>Home</title></head><body>" + link("", "f.html", "Form") + "</body></html>");
		start(MapActivity.class);
		click("Form");
		waitForTitle("Map form");
		waitUntil(() -> first(content(), android.widget.EditText.class) != null);
		first(content(), android.widget.EditText.class).setText("typed");
		// Recreation rebuilds the activity, and the typed text must come back into the new
		// EditText.
		mActivityController.recreate();
		mActivity = mActivityController.get();
		waitForTitle("Map form");
		waitUntil(() -> {
			android.widget.EditText box = first(content(), android.widget.EditText.class);
			return box != null && "typed".equals(box.getText().toString());
		});
	}
}
