/*
 * Stand-in for the Google Maps add-on library (com.google.android.maps): moves and zooms its
 * MapView.
 */
package com.google.android.maps;

/**
 * Clamps zoom to MapView's 1 to 21 range, redrawing after each change.
 */
public class MapController {
	private final MapView mMapView;

	MapController(MapView mapView) {
		mMapView = mapView;
	}

	public void setCenter(GeoPoint point) {
		mMapView.mCenter = point;
		mMapView.invalidate();
	}

	public int setZoom(int zoomLevel) {
		mMapView.mZoom = Math.max(MapView.MIN_ZOOM, Math.min(MapView.MAX_ZOOM, zoomLevel));
		mMapView.invalidate();
		return mMapView.mZoom;
	}

	public boolean zoomIn() {
		int before = mMapView.mZoom;
		return setZoom(before + 1) != before;
	}

	public boolean zoomOut() {
		int before = mMapView.mZoom;
		return setZoom(before - 1) != before;
	}
}
