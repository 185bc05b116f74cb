package wf.rosetta_nomap.constants;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.TelephonyManager;

import java.util.Locale;

import wf.rosetta_nomap.ui.OnToastListener;

/**
 * The device variables that pages may use, such as {gps}, and the device facts the library
 * reports. The controller sets the context and listeners when its activity is created.
 */
public class Variable {
	public static Context cContext;
	public static OnLocationManagerListener cLocationManListener;
	public static OnToastListener cToaster;

	/** How long replace() waits for a location fix before it takes the last known location. */
	public static long cLocationTimeout = 5000;

	private static Location sFix = null;
	private static LocationListener sLocationListener = null;

	public static TelephonyManager getTelephonyManager() {
		return (TelephonyManager) cContext.getSystemService(Context.TELEPHONY_SERVICE);
	}

	/**
	 * The device id, or "" when the device gives none or refuses it.
	 */
	public static String getDeviceId() {
		try {
			String id = getTelephonyManager().getDeviceId();
			return id == null ? "" : id;
		} catch (SecurityException e) {
			return "";
		}
	}

	/**
	 * The active network's type name, or "" when there is none.
	 */
	public static String getConnectType() {
		ConnectivityManager cm = (ConnectivityManager) cContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		return ni == null ? "" : ni.getTypeName();
	}

	public static boolean hasVariableName(String text, String name) {
		return text != null && text.indexOf("{" + name + "}") >= 0;
	}

	/**
	 * Replaces {gps} with the device location as "lat,lng". Off the main thread it waits up to
	 * cLocationTimeout for a new fix; else, or when none comes, the last known location is used.
	 */
	public static String replace(String text) {
		if (!hasVariableName(text, "gps"))
			return text;
		Location location = null;
		OnLocationManagerListener listener = cLocationManListener;
		if (listener != null && Looper.myLooper() != Looper.getMainLooper()) {
			synchronized (Variable.class) {
				sFix = null;
			}
			listener.onStartLocationManager();
			long end = System.currentTimeMillis() + cLocationTimeout;
			while (location == null && System.currentTimeMillis() < end) {
				synchronized (Variable.class) {
					location = sFix;
				}
				if (location == null) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						break;
					}
				}
			}
			listener.onStopLocationManager();
		}
		if (location == null)
			location = getLastKnownLocation();
		if (location == null)
			return text;
		return text.replace("{gps}", String.format(Locale.US, "%f,%f", location.getLatitude(), location.getLongitude()));
	}

	private static Location getLastKnownLocation() {
		LocationManager lm = (LocationManager) cContext.getSystemService(Context.LOCATION_SERVICE);
		Location best = null;
		try {
			for (String provider : lm.getProviders(true)) {
				Location l = lm.getLastKnownLocation(provider);
				if (l != null && (best == null || l.getTime() > best.getTime()))
					best = l;
			}
		} catch (SecurityException e) {
			e.printStackTrace();
		}
		return best;
	}

	/**
	 * Listens for fixes on every enabled provider. Called on the main thread.
	 */
	public static synchronized void startLocationDetection() {
		stopLocationDetection();
		LocationManager lm = (LocationManager) cContext.getSystemService(Context.LOCATION_SERVICE);
		sLocationListener = new LocationListener() {
			public void onLocationChanged(Location location) {
				synchronized (Variable.class) {
					sFix = location;
				}
			}

			public void onStatusChanged(String provider, int status, Bundle extras) {
			}

			public void onProviderEnabled(String provider) {
			}

			public void onProviderDisabled(String provider) {
			}
		};
		try {
			for (String provider : lm.getProviders(true))
				lm.requestLocationUpdates(provider, 0, 0, sLocationListener);
		} catch (SecurityException e) {
			e.printStackTrace();
		}
	}

	public static synchronized void stopLocationDetection() {
		if (sLocationListener != null) {
			LocationManager lm = (LocationManager) cContext.getSystemService(Context.LOCATION_SERVICE);
			lm.removeUpdates(sLocationListener);
			sLocationListener = null;
		}
	}
}
