/*
 * Tests opening an issue. Clicking an issue row reports the customer, publication and issue to the
 * stub server and starts ArchitectViewActivity with the issue's page. The AR activity loads that
 * page only when the device has a camera, and forwards lifecycle, low-memory and menu events to
 * its ArchitectView. openIssue performs the clicks, and report builds the map the server should
 * have recorded.
 */
package de.bravovia.wkar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;

import com.evvivo.architect.ArchitectView;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowWebView;

/** Opening an issue reports it and shows it in the AR view. */
@RunWith(RobolectricTestRunner.class)
public class OpenIssueTest extends AppRun {
	/**
	 * The expected page address, to which the tests append the issue ID.
	 */
	private static final String BASE = "http://127.0.0.1:18080/pages/ar.html?issue=";

	/** Starts the app, chooses a publication if given, clicks an issue and returns the intent. */
	private static Intent openIssue(Integer publication, int issue) {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		AppRun.drain();
		// The first started activity is the splash page and is taken off the queue, so the intent
		// returned is the one from the issue click.
		shadowOf(activity).getNextStartedActivity(); // the splash page
		if (publication != null) {
			// In single pane the publications list is shown by going back before the choice.
			activity.onBackPressed();
			AppRun.list(activity, R.id.fragment_container, true).performItemClick(null, publication + 1, 0);
			AppRun.drain();
		}
		// One is added to each index because adapter position 0 is the padding header.
		AppRun.list(activity, R.id.fragment_container, false).performItemClick(null, issue + 1, 0);
		AppRun.drain();
		return shadowOf(activity).getNextStartedActivity();
	}

	private static Map<String, String> report(String publicationId, String issueId) {
		Map<String, String> report = new HashMap<String, String>();
		report.put("customer_id", "1");
		report.put("publication_id", publicationId);
		report.put("issue_id", issueId);
		// The report names the platform, here android, next to the three IDs.
		report.put("platform", "android");
		return report;
	}

	@Test
	public void clickingAnIssueOpensTheArViewAndReportsIt() {
		Intent intent = openIssue(null, 1);
		assertEquals(ArchitectViewActivity.class.getName(), intent.getComponent().getClassName());
		// The issue's ID is added to the end of the page address.
		assertEquals(BASE + "102", intent.getStringExtra("EVVIVO_URL"));
		assertEquals(1, AppRun.server.reports.size());
		// Exactly one report, with the IDs of the first publication and its second issue.
		assertEquals(report("11", "102"), AppRun.server.reports.get(0));
	}

	@Test
	public void theIssueOfTheChosenPublicationIsOpenedAndReported() {
		Intent intent = openIssue(1, 0);
		assertEquals(BASE + "201", intent.getStringExtra("EVVIVO_URL"));
		// The choice of publication is carried into both the opened page and the report.
		assertEquals(report("12", "201"), AppRun.server.reports.get(0));
	}

	@Test
	public void arViewLoadsTheIssueOnASupportedDeviceAndFollowsTheLifecycle() {
		// With the camera feature present, the device counts as supported.
		shadowOf(AppRun.context().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		ActivityController<ArchitectViewActivity> controller =
				Robolectric.buildActivity(ArchitectViewActivity.class, openIssue(null, 0)).setup();
		ArchitectViewActivity activity = controller.get();
		ArchitectView architectView = (ArchitectView) activity.findViewById(R.id.architectView);
		assertEquals(ArchitectView.CameraFocusMode.CONTINUOUS, architectView.getCameraFocusMode());
		ShadowWebView view = shadowOf(architectView);
		// The page from the EVVIVO_URL extra is loaded and the view is resumed.
		assertEquals(BASE + "101", view.getLastLoadedUrl());
		assertTrue(view.wasOnResumeCalled());

		RoboMenu menu = new RoboMenu(activity);
		assertTrue(activity.onCreateOptionsMenu(menu));
		assertEquals(0, menu.size());
		// The menu is empty and help is not handled, so the activity stays open.
		assertFalse(activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_help)));
		assertFalse(activity.isFinishing());

		activity.onLowMemory();
		assertTrue(view.wasClearCacheCalled());
		// The home item is handled and finishes the activity.
		assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
		assertTrue(activity.isFinishing());
		controller.pause().stop().destroy();
		assertTrue(view.wasOnPauseCalled());
		// Pausing and destroying the activity are passed on to the ArchitectView.
		assertTrue(view.wasDestroyCalled());
	}

	@Test
	public void arViewLoadsNothingOnAnUnsupportedDevice() {
		shadowOf(AppRun.context().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, false);
		ArchitectViewActivity activity = Robolectric.buildActivity(ArchitectViewActivity.class, openIssue(null, 0)).setup().get();
		// Without a camera no URL is ever loaded.
		assertNull(shadowOf((ArchitectView) activity.findViewById(R.id.architectView)).getLastLoadedUrl());
	}
}
