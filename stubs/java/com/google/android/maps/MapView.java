/*
 * Stand-in for the Google Maps add-on library (com.google.android.maps), which no registry
 * serves. A plain view, not a map renderer: it keeps a centre and zoom, projects points to its
 * pixels, draws a plain background and its overlays, and hands a tap to its overlays.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps a Web Mercator projection over its own centre and zoom, which MapController sets directly,
 * and does no tile loading or drag panning.
 */
public class MapView extends View {
	static final int MIN_ZOOM = 1;
	static final int MAX_ZOOM = 21;

	GeoPoint mCenter = new GeoPoint(0, 0);
	int mZoom = 1;
	private final List<Overlay> mOverlays = new ArrayList<Overlay>();
	private final MapController mController = new MapController(this);

	/**
	 * The API key is ignored in this stub, unlike the library's MapView, which needs it to load
	 * map tiles.
	 */
	public MapView(Context context, String apiKey) {
		super(context);
	}

	public MapController getController() {
		return mController;
	}

	public List<Overlay> getOverlays() {
		return mOverlays;
	}

	public GeoPoint getMapCenter() {
		return mCenter;
	}

	public int getZoomLevel() {
		return mZoom;
	}

	private static double worldX(double lngE6, double size) {
		return (lngE6 / 1e6 + 180) / 360 * size;
	}

	private static double worldY(double latE6, double size) {
		double sin = Math.sin(Math.toRadians(latE6 / 1e6));
		return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * size;
	}

	public Projection getProjection() {
		final double size = 256.0 * (1 << mZoom);
		final double cx = worldX(mCenter.getLongitudeE6(), size) - getWidth() / 2.0;
		final double cy = worldY(mCenter.getLatitudeE6(), size) - getHeight() / 2.0;
		return new Projection() {
			public Point toPixels(GeoPoint in, Point out) {
				if (out == null)
					out = new Point();
				out.set((int) Math.round(worldX(in.getLongitudeE6(), size) - cx),
						(int) Math.round(worldY(in.getLatitudeE6(), size) - cy));
				return out;
			}

			public GeoPoint fromPixels(int x, int y) {
				double lng = (x + cx) / size * 360 - 180;
				double n = Math.PI - 2 * Math.PI * (y + cy) / size;
				double lat = Math.toDegrees(Math.atan(Math.sinh(n)));
				return new GeoPoint((int) Math.round(lat * 1e6), (int) Math.round(lng * 1e6));
			}
		};
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.rgb(0xE8, 0xF0, 0xD8));
		for (Overlay overlay : mOverlays) {
			overlay.draw(canvas, this, true);
			overlay.draw(canvas, this, false);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			GeoPoint p = getProjection().fromPixels((int) event.getX(), (int) event.getY());
			for (int i = mOverlays.size() - 1; i >= 0; i--)
				if (mOverlays.get(i).onTap(p, this))
					return true;
		}
		return true;
	}
}
