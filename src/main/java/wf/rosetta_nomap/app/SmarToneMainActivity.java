package wf.rosetta_nomap.app;

import android.content.pm.PackageManager;

import java.net.URI;

import wf.rosetta_nomap.http.RequestThread;
import wf.rosetta_nomap.ui.SmarToneActivity;

/**
 * The SmarTone start: the same start URL as MainActivity, and the update log "update.log" beside
 * the start page, whose first line is "<version> <link>".
 */
public class SmarToneMainActivity extends SmarToneActivity {

	public SmarToneMainActivity() {
		super("wf.rosetta_nomap", MainActivity.startUrl(), URI.create(MainActivity.startUrl()).resolve("update.log").toString());
	}

	@Override
	public void assignResourceIdToLibrary() {
		super.assignResourceIdToLibrary();
		MainActivity.assignResourceIds();
	}

	/** The user agent ends in the app's version, which the update check compares. */
	@Override
	public void setUserAgent() {
		String ua = RequestThread.USER_AGENT;
		try {
			String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			RequestThread.USER_AGENT = ua.substring(0, ua.lastIndexOf('/') + 1) + version;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}
}
