/*
 * Sends an analytics hit for a visited URL. track starts one TrackThread per call, and its run
 * builds an HTTP GET query from device, app, connection and session fields and opens it. Every hit
 * from the process shares one random session id from getSessionId. Setting sEnable to false turns
 * track into a no-op.
 */
package wf.rosetta_nomap.http;

import android.net.Uri;
import android.os.Build;
import android.util.Log;

import java.io.InputStream;
import java.net.URL;
import java.util.Random;

import wf.rosetta_nomap.constants.UI;
import wf.rosetta_nomap.constants.Variable;

public class AnalyticHook {

	private static String sSessionId = null;
	private static Random cRandomGenerator = new Random();
	public static boolean sEnable = true;
	
	/**
	 * Synchronized so that threads racing on the first call still get one id: 64 random hex
	 * digits, fixed for the life of the process.
	 */
	public synchronized static  String getSessionId (){
		if (sSessionId != null)
			return sSessionId;
		
		StringBuffer s = new StringBuffer();
		for (int i = 0 ; i < 64 ; i++){
			s.append(Integer.toHexString(cRandomGenerator.nextInt(16)));
		}
		sSessionId = s.toString();
		return sSessionId;
		
	}
	
	public static void track(String url){
		if (!sEnable)
			return;
		// Each call gets its own thread, so the network request never runs on the caller's thread.
		TrackThread thread = new TrackThread(url);
		thread.start();
	}
	
	public static class TrackThread extends Thread{
		private String mUrl;
		public TrackThread(String url){
			mUrl = url;
		}
		
		@Override
		public void run() {
			Uri.Builder builder = new Uri.Builder();
			builder.scheme("http");
			builder.authority("analytics.example");
			builder.path("/log/");
			builder.appendQueryParameter("phone_id", Variable.getDeviceId());
			builder.appendQueryParameter("app_id", UI.APP_ID);
			builder.appendQueryParameter("action", "Enter");
			builder.appendQueryParameter("url", mUrl);
			builder.appendQueryParameter("session_id", getSessionId());
			builder.appendQueryParameter("system_name", Build.HOST);
			builder.appendQueryParameter("system_version", Build.VERSION.RELEASE);
			builder.appendQueryParameter("device_model", Build.MODEL);
			builder.appendQueryParameter("conn_type", Variable.getConnectType());
			builder.appendQueryParameter("platform", "Android");
			try {
				URL url = new URL(builder.toString());
				// Only the first byte of the response is read and logged. Any failure is printed
				// and dropped, and the hit is not retried.
				try (InputStream in = url.openConnection().getInputStream()) {
					Log.d("LOG", Integer.toString(in.read()));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
