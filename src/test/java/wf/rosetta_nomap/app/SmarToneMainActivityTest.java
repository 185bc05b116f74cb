/*
 * Runs the carrier's main activity under Robolectric, and an evaluation build of RosettaActivity.
 * Each carrier launch must first accept the data-usage prompt; the shadow TelephonyManager's SIM
 * operator then decides whether a refusal dialog closes the app or the update log is read. An
 * update log listing version 9.9 brings an update dialog, and answering it "later" stores a
 * reminder and the version in the activity's shared preferences before the start page loads.
 */
package wf.rosetta_nomap.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import wf.rosetta_nomap.AppTestBase;
import wf.rosetta_nomap.constants.UI;
import wf.rosetta_nomap.ui.RosettaActivity;
import wf.stubs.Launcher;

@RunWith(RobolectricTestRunner.class)
public class SmarToneMainActivityTest extends AppTestBase {

	/**
	 * Waits on the title as well as on presence, because the latest alert dialog changes as one
	 * prompt follows another.
	 */
	private AlertDialog dialogTitled(String title) throws Exception {
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& title.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * The activity is built directly rather than through start(), which would wait for a current
	 * screen; the data-usage prompt shown at launch is accepted here instead.
	 */
	private void launch() throws Exception {
		page("index.html", "<html><head><title>Home</title></head><body><div>Hi</div></body></html>");
		mActivityController = Robolectric.buildActivity(SmarToneMainActivity.class).setup();
		mActivity = mActivityController.get();
		dialogTitled(UI.Message.DataUsageAlertTitle).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	/** J24: a device whose SIM is not the carrier's is refused and the app closes. */
	@Test
	public void nonSubscriberIsRefused() throws Exception {
		TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
		// 46000 differs from 45406, the operator the subscriber test sets.
		shadowOf(tm).setSimOperator("46000");
		launch();
		AlertDialog refused = dialogTitled(SmarToneController.SmarToneTitle);
		assertEquals(SmarToneController.ForSubscriberOnly, shadowOf(refused).getMessage().toString());
		refused.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitUntil(() -> mActivity.isFinishing());
	}

	/** J24: after the data-usage prompt, a subscriber is offered a newer version in the update log; later loads. */
	@Test
	public void updatePromptThenRemindLater() throws Exception {
		// The update log line gives a version, 9.9, then a package URL.
		page("update.log", "9.9 http://127.0.0.1/rosetta.apk\n");
		TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setSimOperator("45406");
		shadowOf(tm).setNetworkOperator("45406");
		launch();
		AlertDialog update = dialogTitled(SmarToneController.UpdateTitle);
		assertTrue(shadowOf(update).getMessage().toString().contains("9.9"));
		// The negative button is the "later" answer: the page loads and the reminder flag and
		// offered version are saved.
		update.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		waitForTitle("Home");
		SharedPreferences prefs = mActivity.getSharedPreferences("SmarTonePrefwf.rosetta_nomap", 0);
		assertTrue(prefs.getBoolean("updateReminder", false));
		assertEquals("9.9", prefs.getString("updateVersion", ""));
	}

	/**
	 * Same start URL and resource ids as MainActivity; it differs only in passing true as the
	 * third constructor argument.
	 */
	public static class EvaluationActivity extends RosettaActivity {
		public EvaluationActivity() {
			super(MainActivity.startUrl(), null, true);
		}

		@Override
		public void assignResourceIdToLibrary() {
			MainActivity.assignResourceIds();
		}
	}

	/** J25: an evaluation copy shows the evaluation notice after its first delay, and again once back from the background. */
	@Test
	public void evaluationCopyShowsNotice() throws Exception {
		page("index.html", "<html><head><title>Home</title></head><body><div>Hi</div></body></html>");
		start(EvaluationActivity.class);
		// Waits 5 seconds rather than the base class's 20, so the notice must come soon after the
		// first delay.
		Launcher.waitUntil(() -> UI.Message.EvaluationCopy.equals(ShadowToast.getTextOfLatestToast()), 5000);
		mActivityController.pause().stop();
		// The toast record is reset after the activity goes to the background, so the next wait
		// only passes on a notice shown after it resumes.
		ShadowToast.reset();
		mActivityController.restart().resume();
		Launcher.waitUntil(() -> UI.Message.EvaluationCopy.equals(ShadowToast.getTextOfLatestToast()), 5000);
	}
}
