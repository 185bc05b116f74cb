/*
 * Stand-in for the Google Maps add-on library (com.google.android.maps): turns points into the
 * map view's pixels and back, in the Web Mercator projection with 256 px tiles.
 */
package com.google.android.maps;

import android.graphics.Point;

public interface Projection {
	Point toPixels(GeoPoint in, Point out);

	GeoPoint fromPixels(int x, int y);
}
