/*
 * Runs the app once, for the start command, without going through the test suite. main runs only
 * the start method through JUnitCore under Robolectric, and passes the screen choice in the
 * wkar.screen system property. start starts the stub server, sets up MainActivity and drains. It
 * then prints the title, whether the progress bar is shown, each list's rows with their image
 * state, and the activity the screen opened next.
 */
package de.bravovia.wkar;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ListView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command (not a test; surefire leaves it out): runs the stub API server,
 * starts MainActivity in its host, Robolectric, and prints what the first screen shows once the
 * feed and the thumbnails have loaded. With the argument "large" it starts on a large screen.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

	public static void main(String[] args) {
		// A system property carries the argument into the test method. Without an argument the
		// property is empty, which keeps the default screen.
		System.setProperty("wkar.screen", args.length > 0 ? args[0] : "");
		Result result = new JUnitCore().run(Request.method(Launcher.class, "start"));
		for (Failure failure : result.getFailures()) System.out.println(failure.getTrace());
		// The exit code is 0 only if start succeeded, and the failure traces are printed before
		// it.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception {
		// "+large" adds the large qualifier to the current configuration before the activity is
		// built.
		if (System.getProperty("wkar.screen").equals("large")) RuntimeEnvironment.setQualifiers("+large");
		AppRun.begin();
		try {
			MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
			AppRun.drain();
			// Only the single pane layout has fragment_container, so its presence decides which
			// container IDs hold the two lists.
			boolean single = activity.findViewById(R.id.fragment_container) != null;
			int publicationsId = single ? R.id.fragment_container : R.id.publications_fragment_container;
			int issuesId = single ? R.id.fragment_container : R.id.Issues_fragment_container;
			System.out.println("\n== " + activity.getString(R.string.app_name) + (single ? " (single pane)" : " (large screen)")
					+ ", progress bar " + (activity.findViewById(R.id.progress_bar).getVisibility() == View.VISIBLE ? "shown" : "hidden"));
			print("Publications", AppRun.list(activity, publicationsId, true), R.id.pub_img, R.id.pub_title_line, R.id.pub_issuescount_line);
			print("Issues", AppRun.list(activity, issuesId, false), R.id.issue_img, R.id.issue_title_line, R.id.issue_date_line);
			Intent next = shadowOf(activity).getNextStartedActivity();
			// The next started activity is whatever the first screen opened, for example a splash
			// page, printed with its extras.
			if (next != null) System.out.println("Opened next: " + next.getComponent().getShortClassName() + " " + next.getExtras());
		} finally {
			// The server is stopped even if setup or printing throws.
			AppRun.end();
		}
	}

	private static void print(String name, ListView list, int imageId, int... textIds) {
		System.out.println(name + (list.isShown() ? " (shown)" : " (hidden)") + ":");
		List<String> rows = AppRun.rows(list, textIds);
		for (int i = 0; i < rows.size(); i++) {
			// Index i of the rows list matches adapter position i plus the header count.
			View row = list.getAdapter().getView(i + list.getHeaderViewsCount(), null, list);
			Bitmap thumb = AppRun.thumb(row, imageId);
			// A row shows either "dummy" or the size of the thumbnail bitmap, for example
			// "thumbnail 120x160".
			String image = AppRun.showsDummy(row, imageId) ? "dummy" : "thumbnail " + thumb.getWidth() + "x" + thumb.getHeight();
			System.out.println("  " + rows.get(i) + " | " + image);
		}
	}
}
