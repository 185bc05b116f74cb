/*
 * Sets up the shared UI library's texts and then decides, before any content loads, whether this
 * app may start: it checks a data-usage prompt, the SIM and network operator codes, active Wi-Fi
 * and a subscription hook, and then runs an update check at most once a week. onCreate registers a
 * phone-state listener that closes the activity when the roaming state changes, and onDestroy must
 * unregister it. onPreLaunch ends in one of three ways: it shows a dialog and stops, it shows the
 * update prompt, or it sends LOAD_STARTURL to the handler. Update state lives in SharedPreferences
 * under PREFS_NAME, and mUpdateLink passes the download link from the check to the browser launch.
 */
package wf.rosetta_nomap.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.GregorianCalendar;

import wf.rosetta_nomap.constants.UI;
import wf.rosetta_nomap.constants.Variable;
import wf.rosetta_nomap.http.AnalyticHook;
import wf.rosetta_nomap.http.RequestThread;

public class SmarToneController extends RosettaController {

	// DateTime
	public final static long ReminderTime = 1000 * 60 * 60 * 24 * 7;
	/**
	 * Serves as both the minimum gap between server checks and the delay before the update prompt
	 * is shown again.
	 */
	public final static long UpdateTime = 1000 * 60 * 60 * 24 * 7;

	// Chinese
	static public String UpdateTitle = "更新";
	/**
	 * %1s and %2s are width specifiers, not indexes, so they take the first two arguments in
	 * order, while all three %3$t fields read day, month and year from the one calendar passed
	 * third.
	 */
	static public String UpdateMessage = "現有版本:%1s\n升級版本:%2s (%3$td %3$tb, %3$tY)";
	static public String UpdateDownload = "下載";
	static public String UpdateReminder = "稍後再通知我";
	static public String UpdateInstructionMessage = "下載後, 請點擊已下載的檔案安裝";
	static public String SmarToneTitle = "SmarTone-Vodafone首頁";
	static public String ConfirmButton = "確定";
	static public String ForSubscriberOnly = "This application is exclusive for SmarTone-Vodafone customers.\n此服務程式只適用於SmarTone-Vodafone 客戶。";
	static public String SwitchOffWifi = "此應用程式只供SmarTone-Vodafone SIM Card網絡使用，請關掉wifi再試";
	static public String RoamingMessage = "此程式在漫遊時不會更新。\nThis application does not update during roaming.";
	static public String NoNetwork = "不能從伺服器取得內容，請確認你的連線沒有問題\nCannot load content from server, please check the connection";
	public String cStartUrl = "http://app.example/";
	public String UPDATE_LOG = "";
	/**
	 * The constructor appends the pref suffix, so controllers built with different suffixes keep
	 * separate update-reminder state.
	 */
	public String PREFS_NAME = "SmarTonePref";
	/**
	 * Empty until an update is found; it is set just before promptUserUpdate so that
	 * launchBrowserForUpdate opens the right link.
	 */
	private String mUpdateLink = "";

	public SmarToneController(String pref, String updateurl, String startUrl, Bitmap bitmap,
			boolean enableSlideshowEvaluation) {
		super(startUrl, bitmap, enableSlideshowEvaluation);
		cStartUrl = startUrl;
		UPDATE_LOG = updateurl;
		// The suffix is appended to the default, giving "SmarTonePref" followed by pref.
		PREFS_NAME = PREFS_NAME + pref;
	}

	public SmarToneController(String pref, String updateurl, String startUrl, Bitmap bitmap) {
		// Delegates with slideshow evaluation turned off.
		this(pref, updateurl, startUrl, bitmap, false);
	}

	/**
	 * Writes into static fields of the library's UI class, so the texts apply to everything that
	 * reads UI in this process; analytics is switched off as well.
	 */
	public void assignResourceIdToLibrary() {
		UI.SplashScreenBgColor = Color.rgb(0xFF, 0xFF, 0xFF);
		UI.AsyncRender = false;
		UI.Message.AskAllowUseDataRoamingTitle = "Roaming 漫遊服務";
		UI.Message.AskAllowUseDataRoamingMessage = "You are about to view content for which roaming data charges apply.\nTo proceed, click 「Go 繼續使用」\nTo quit, click 「Close 關閉程式」\n\n閣下將要收看之內容將收取數據漫游費用。\n如要播放，請按 「Go 繼續使用」\n如要取消，請按「Close 關閉程式」";
		UI.Message.AskAllowUseDataRoamingYes = "Go 繼續使用";
		UI.Message.AskAllowUseDataRoamingNo = "Close 關閉程式";
		UI.Message.ConnectionFail = "不能從伺服器取得內容，請確認你的連線沒有問題";
		UI.Message.ContentFormatFail = "不能讀取內容，請聯絡內容供應商";
		UI.Message.MenuClose = "關閉";
		UI.Message.MenuDownArrow = "下一頁";
		UI.Message.MenuUpArrow = "上一頁";
		UI.Message.MenuLeftArrow = "上一頁";
		UI.Message.MenuRightArrow = "下一頁";
		UI.Message.InputBrowse = "瀏覧";
		UI.Message.InputSubmit = "送出";
		UI.Message.InputSearch = "搜尋";
		UI.Message.NoDefaultProgramError = "沒有預設的程式開啟此路徑";

		UI.Note.Insert = "新增記事";
		UI.Note.NoNotes = "沒有記事\n\n請按下功能表，以建立新的記事";
		UI.Note.Delete = "刪除記事";
		UI.Note.View = "查看記事";
		UI.Note.Save = "儲存記事";
		UI.Message.Updating = "更新中";// Updating

		UI.Message.ExitTitle = "離開";
		UI.Message.ExitMessage = "確定離開此程式?";
		UI.Message.Exit = "離開";
		UI.Message.DontExit = "取消";
		UI.Message.DataUsageAlertTitle = "數據使用";
		UI.Message.DataUsageAlertNo = "取消";
		UI.Message.DataUsageAlertYes = "繼續";
		UI.Message.DataUsageAlert = "將會使用數據網絡";

		AnalyticHook.sEnable = false;
	}

	/**
	 * Stores the roaming state seen at registration and compares every later data-connection
	 * change against it.
	 */
	public class NetworkPhoneStateListener extends PhoneStateListener {
		public boolean mIsRoaming = false;

		public NetworkPhoneStateListener(boolean isnetworkroaming) {
			mIsRoaming = isnetworkroaming;
		}

		@Override
		public void onDataConnectionStateChanged(int state) {
			// For example, if the app registered while on the home network and the operator code
			// later changes, the result is true, does not equal the stored false, and the activity
			// finishes.
			boolean isnetworkroaming = isNetworkRoaming();
			if (isnetworkroaming != mIsRoaming)
				mActivity.finish();

			super.onDataConnectionStateChanged(state);
		}
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Created after super.onCreate, because the roaming check needs mActivity to get the
		// telephony service.
		mPhoneStateListener = new NetworkPhoneStateListener(
				isNetworkRoaming());
		TelephonyManager telephonyManager = (TelephonyManager) mActivity.getSystemService(Context.TELEPHONY_SERVICE);
		telephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);
	}

	/**
	 * Kept as a field so that onDestroy can unregister the same instance it registered.
	 */
	private NetworkPhoneStateListener mPhoneStateListener;

	@Override
	public void onDestroy() {
		((TelephonyManager) mActivity.getSystemService(Context.TELEPHONY_SERVICE)).listen(mPhoneStateListener,
				PhoneStateListener.LISTEN_NONE);
		super.onDestroy();
	}

	/**
	 * Both a missing device ID, which becomes the fallback value, and a null operator count as not
	 * roaming; otherwise any operator code other than "45406", such as "45400", counts as roaming.
	 */
	@Override
	public boolean isNetworkRoaming() {
		// Fall back to 000000000000000 when no device id is available
		String deviceid = Variable.getTelephonyManager().getDeviceId();
		if (deviceid == null)
			deviceid = "000000000000000";

		if (deviceid.equals("000000000000000"))
			return false;

		TelephonyManager telMan = (TelephonyManager) mActivity.getSystemService(Context.TELEPHONY_SERVICE);
		String network_mncmcc = telMan.getNetworkOperator(); // SmarTone-Vodafone
																// 45406
		if (network_mncmcc == null)
			return false;
		return !network_mncmcc.equals("45406");
	}

	// Devices that skip the SIM and network checks
	public static boolean isDeviceIgnoreChecking(String deviceid) {
		// deviceid must not be null, since equals is called on it; onPreLaunch replaces null with
		// the fallback before calling. The fallback value is in the list, so devices without an ID
		// skip the checks.
		return deviceid.equals("000000000000000") || deviceid.equals("357988020035049") ||
				deviceid.equals("358355020024325") ||
				deviceid.equals("004401027568191") ||
				deviceid.equals("354957030707999");
	}

	// Override when subscription is needed
	public boolean isSubscribed() {
		return true;
	};

	@Override
	public void onPreLaunch() {
		// Fall back to 000000000000000 when no device id is available
		String deviceid = Variable.getTelephonyManager().getDeviceId();
		if (deviceid == null)
			deviceid = "000000000000000";
		Log.d("Device", deviceid);

		// Each check below returns as soon as it shows a dialog, so this method runs no further
		// steps until it is called again.
		if (!mDataUsageChecked && !getDataUsageDontPrompt()) {
			showDataUsageAlert(PRE_LAUNCH, CLOSE_ACTIVITY);
			return;
		}

		if (!isDeviceIgnoreChecking(deviceid)) {
			WifiManager wfm = (WifiManager) mActivity.getSystemService(Context.WIFI_SERVICE);
			boolean isWifi = wfm.isWifiEnabled();

			TelephonyManager telMan = (TelephonyManager) mActivity.getSystemService(Context.TELEPHONY_SERVICE);
			String network_mncmcc = telMan.getNetworkOperator(); // SmarTone-Vodafone
																	// 45406
			String sim_mncmcc = telMan.getSimOperator();

			// The SIM is checked before the network, so a foreign SIM gets the subscriber-only
			// error even while on the home network.
			if (!sim_mncmcc.equals("45406")) {
				promptUserError(ForSubscriberOnly);
				return;
			}

			// Off the home network only the roaming alert can appear, and only once, while
			// mRoamingChecked is false; the Wi-Fi check runs only on the home network.
			if (!network_mncmcc.equals("45406")) {
				if (!mRoamingChecked) {
					showNetworkRoamingAlert();
					return;
				}
			} else if (isWifi) {
				ConnectivityManager cm = (ConnectivityManager) mActivity
						.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo ni = cm.getActiveNetworkInfo();
				// Wi-Fi that is enabled but not the active connection passes; the error appears
				// only when the active network is Wi-Fi.
				if (ni != null && ni.getType() == ConnectivityManager.TYPE_WIFI) {
					promptUserError(SwitchOffWifi);
					return;
				}
			}
		}
		if (!isSubscribed()) {
			return;
		}

		SharedPreferences settings = mActivity.getSharedPreferences(PREFS_NAME, 0);

		/* Do update check */
		GregorianCalendar cal = new GregorianCalendar();
		long currentTime = cal.getTime().getTime();

		long updateDate = 0;
		String updateLink = "";
		String updateVersion = "";
		boolean hasUpdate = false;

		// With no stored value the gap is currentTime - 0, far above 604,800,000, so the first
		// launch always checks.
		long lastUpdateCheckTime = settings.getLong("lastUpdateCheckTime", 0);
		if (currentTime - lastUpdateCheckTime > UpdateTime) {
			try {
				URL serverAddress = new URL(UPDATE_LOG);

				HttpURLConnection connection = (HttpURLConnection) serverAddress.openConnection();
				// set up some things on the connection
				connection.setRequestMethod("GET");
				connection.addRequestProperty("User-Agent", RequestThread.USER_AGENT);
				connection.setDoOutput(false);

				connection.setReadTimeout(10000);

				connection.connect();

				// getLastModified returns 0 when the header is absent; the current time is then
				// used as the date shown in the prompt.
				updateDate = connection.getLastModified();
				if (updateDate == 0)
					updateDate = currentTime;

				// first line of the update log: "<version> <link>"
				BufferedReader rd = new BufferedReader(new InputStreamReader(
						connection.getInputStream()));
				String line = rd.readLine();
				String[] versionLink = line != null ? line.split(" ") : new String[0];
				if (versionLink.length > 1) {
					updateVersion = versionLink[0];
					updateLink = versionLink[1];
				}
				rd.close();
				connection.disconnect();
				// Any exception skips this line, so hasUpdate stays false.
				hasUpdate = isNewerVersion(updateVersion);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (ProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// The time is saved even after a failed request, so the next attempt waits another
			// week.
			SharedPreferences.Editor editor = settings.edit();
			editor.putLong("lastUpdateCheckTime", currentTime);
			editor.commit();
		}

		// When an update is found, the reminder is stored for a week ahead. The start URL is not
		// loaded here, because the dialog buttons decide what happens next.
		if (hasUpdate) { // update exist
			updateReminderTime(updateLink, currentTime + UpdateTime, updateVersion, updateDate);
			mUpdateLink = updateLink;
			promptUserUpdate(updateVersion, updateDate);
		} else {
			if (settings.getBoolean("updateReminder", false)) {
				long reminderTime = settings.getLong("reminderTime", 0);
				updateLink = settings.getString("updateLink", "");
				updateVersion = settings.getString("updateVersion", "1.1");
				updateDate = settings.getLong("updateDate", currentTime);
				// The stored version is compared again with the current one, so once the newer
				// version is installed the reminder is cleared instead of shown.
				if (isNewerVersion(updateVersion)) {
					if (currentTime > reminderTime) {
						mUpdateLink = updateLink;
						updateReminderTime(updateLink, currentTime + UpdateTime, updateVersion,
								updateDate);
						promptUserUpdate(updateVersion, updateDate);
						return;
					}
				} else {
					resetUpdateReminderTime();
				}
			}
			mHandler.sendEmptyMessage(LOAD_STARTURL);
		}
	}

	/**
	 * Compares numeric components from left to right. "1.2" against "1.10" gives [1,2] and [1,10],
	 * so 10 > 2 returns true. "1.2.0" equals "1.2", but "1.2.1" is newer, because of the extra
	 * component loop below.
	 */
	public boolean isNewerVersion(String updateVersion) {

		String currentVersion = getCurrentVersion();
		if (updateVersion.equals(currentVersion))
			return false;

		int[] currentVersionNos = extractVersion(currentVersion);
		int[] versionNos = extractVersion(updateVersion);

		for (int i = 0; i < currentVersionNos.length && i < versionNos.length; i++) {
			if (versionNos[i] > currentVersionNos[i])
				return true;
			else if (versionNos[i] < currentVersionNos[i])
				return false;
		}

		// after an equal prefix, further components above zero make it newer
		for (int i = currentVersionNos.length; i < versionNos.length; i++) {
			if (versionNos[i] > 0)
				return true;
		}
		return false;
	}

	public String getCurrentVersion() {
		// Takes the text after the last "/" in the user agent, or the whole string if it has no
		// slash.
		String[] s = RequestThread.USER_AGENT.split("/");
		return s[s.length - 1];
	}

	public int[] extractVersion(String updateVersion) {
		// Components that are not numeric become 0, so "1.b" reads as [1,0].
		String[] versions = updateVersion.split("\\.");
		int[] versionNos = new int[versions.length];
		for (int i = 0; i < versions.length; i++) {
			try {
				versionNos[i] = Integer.parseInt(versions[i]);
			} catch (NumberFormatException e) {
				versionNos[i] = 0;
			}
		}
		return versionNos;
	}

	public void promptUserUpdate(String updateVersion, long updateDate) {
		GregorianCalendar c = new GregorianCalendar();
		c.setTimeInMillis(updateDate);
		// The dialog cannot be dismissed with back. Download saves a reminder a week ahead, using
		// the values already stored in preferences rather than the arguments, and then closes the
		// activity. The remind-later button only loads the start URL, so the reminder stored
		// earlier stays as it is.
		Dialog updateDialog = new AlertDialog.Builder(mActivity)
				.setTitle(UpdateTitle)
				.setMessage(String.format(UpdateMessage, getCurrentVersion(), updateVersion, c))
				.setPositiveButton(UpdateDownload, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						launchBrowserForUpdate();
						SharedPreferences settings = mActivity.getSharedPreferences(PREFS_NAME, 0);
						GregorianCalendar cal = new GregorianCalendar();
						long currentTime = cal.getTime().getTime();
						String updateLink = settings.getString("updateLink", "");
						String updateVersion = settings.getString("updateVersion", "1.1");
						long updateDate = settings.getLong("updateDate", currentTime);
						updateReminderTime(updateLink, currentTime + ReminderTime, updateVersion,
								updateDate);

						mHandler.sendEmptyMessage(CLOSE_ACTIVITY);
					}
				}).setNegativeButton(UpdateReminder, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						mHandler.sendEmptyMessage(LOAD_STARTURL);
					}
				}).setCancelable(false).create();

		updateDialog.show();
	}

	public void launchBrowserForUpdate() {

		// Relies on mUpdateLink having been set beforehand; if it is empty, the intent carries an
		// empty URI.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mUpdateLink));

		onIntent(intent, -1);

		showAlertBox(UpdateInstructionMessage);
	}

	/**
	 * t is an absolute time in milliseconds. All five keys are written in one commit, so the
	 * reminder flag and its data stay consistent.
	 */
	public void updateReminderTime(String updateLink, long t, String version, long updateDate) {
		SharedPreferences settings = mActivity.getSharedPreferences(PREFS_NAME, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("updateReminder", true);
		editor.putLong("reminderTime", t);
		editor.putString("updateLink", updateLink);
		editor.putString("updateVersion", version);
		editor.putLong("updateDate", updateDate);
		editor.commit();
	}

	/**
	 * Clears only the flag; the other keys remain but are not read while the flag is false.
	 */
	public void resetUpdateReminderTime() {
		SharedPreferences settings = mActivity.getSharedPreferences(PREFS_NAME, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("updateReminder", false);
		editor.commit();
	}

	public void promptUserError(String errorMessage) {
		// The dialog cannot be dismissed with back, so its single button is the only way on, and
		// it sends message 12 to the handler.
		Dialog errorDialog = new AlertDialog.Builder(mActivity)
				.setTitle(SmarToneTitle)
				.setMessage(errorMessage)
				.setPositiveButton(ConfirmButton, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						mHandler.sendEmptyMessage(12);
					}
				}).setCancelable(false).create();

		errorDialog.show();
	}

}
