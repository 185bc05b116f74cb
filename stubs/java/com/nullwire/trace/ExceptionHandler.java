/*
 * Stand-in for the crash reporter library com.nullwire.trace, which no registry serves.
 * register() installs an uncaught-exception handler that posts the stack trace to the given URL,
 * then hands the exception on to the handler that was there before.
 */
package com.nullwire.trace;

import android.content.Context;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class ExceptionHandler {

	public static boolean register(Context context, final String url) {
		final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		if (previous instanceof Reporter)
			return false;
		final String packageName = context.getPackageName();
		Thread.setDefaultUncaughtExceptionHandler(new Reporter() {
			public void uncaughtException(Thread thread, Throwable ex) {
				StringWriter trace = new StringWriter();
				ex.printStackTrace(new PrintWriter(trace));
				try {
					send(url, "package_name=" + URLEncoder.encode(packageName, "UTF-8")
							+ "&stacktrace=" + URLEncoder.encode(trace.toString(), "UTF-8"));
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (previous != null)
					previous.uncaughtException(thread, ex);
			}
		});
		return true;
	}

	private static void send(String url, String body) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setDoOutput(true);
		conn.setRequestMethod("POST");
		conn.setConnectTimeout(5000);
		conn.setReadTimeout(5000);
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		OutputStream out = conn.getOutputStream();
		out.write(body.getBytes("UTF-8"));
		out.close();
		conn.getResponseCode();
		conn.disconnect();
	}

	private interface Reporter extends Thread.UncaughtExceptionHandler {
	}
}
