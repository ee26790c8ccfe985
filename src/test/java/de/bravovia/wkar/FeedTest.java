/*
 * Tests the feed end to end against the stub server's default data. It covers what both lists show
 * on a small and a large screen, choosing a publication, back navigation, recreating the activity,
 * the thumbnail cache in imageDir and in the images table, and feeds with a wrong key, with bytes
 * that are not an image, or with a missing setting. Each test starts MainActivity and drains, so
 * every load has finished before it checks anything.
 */
package de.bravovia.wkar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Color;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import de.bravovia.wkar.data.JSONParser;
import de.bravovia.wkar.helper.SQLiteHelper;
import de.bravovia.wkar.service.ServiceHandler;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowBitmapFactory;

/** The feed, both lists, choosing a publication, and the thumbnail cache. */
@RunWith(RobolectricTestRunner.class)
public class FeedTest extends AppRun {

	private static MainActivity start() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Draining after setup lets the feed download and the thumbnail tasks finish.
		AppRun.drain();
		return activity;
	}

	@Test
	public void startShowsTheActivePublicationsIssuesAndAllPublications() {
		MainActivity activity = start();
		ListView issues = AppRun.list(activity, R.id.fragment_container, false);
		ListView publications = AppRun.list(activity, R.id.fragment_container, true);
		assertTrue(issues.isShown());
		// In single pane the issues list starts out shown and the publications list hidden.
		assertFalse(publications.isShown());
		assertEquals(Arrays.asList("Ausgabe März | 07. März 2015", "Ausgabe April | 04. April 2015"),
				AppRun.rows(issues, R.id.issue_title_line, R.id.issue_date_line));
		// The publications list shows all publications, including one with no issues.
		assertEquals(Arrays.asList("Stadtmagazin | 2 Ausgaben", "Reisejournal | 1 Ausgabe", "Sportblatt | keine Ausgaben"),
				AppRun.rows(publications, R.id.pub_title_line, R.id.pub_issuescount_line));
		assertEquals(activity.getString(R.string.app_name),
				((TextView) activity.getSupportActionBar().getCustomView()).getText().toString());
	}

	@Test
	@Config(qualifiers = "large")
	public void largeScreenShowsBothListsAndMarksTheChosenPublication() {
		MainActivity activity = start();
		ListView publications = AppRun.list(activity, R.id.publications_fragment_container, true);
		ListView issues = AppRun.list(activity, R.id.Issues_fragment_container, false);
		assertTrue(publications.isShown() && issues.isShown());

		// Position 2 counts the padding header at 0, so it selects the second publication.
		publications.performItemClick(null, 2, 0); // row 2 below the padding header: Reisejournal
		AppRun.drain();
		assertEquals(Collections.singletonList("Sommer"), AppRun.rows(issues, R.id.issue_title_line));
		// On a large screen a choice changes the issues list in place and adds no back stack
		// entry.
		assertEquals(0, activity.getFragmentManager().getBackStackEntryCount());
		int active = activity.getResources().getColor(R.color.brand_active);
		for (int row = 1; row <= 3; row++) {
			TextView title = (TextView) publications.getAdapter().getView(row, null, publications).findViewById(R.id.pub_title_line);
			// Only the chosen row is tinted brand_active, and rows 1 and 3 stay white.
			assertEquals(row == 2 ? active : Color.WHITE, title.getCurrentTextColor());
		}
	}

	@Test
	public void singlePaneBackShowsThePublicationsAndAChoiceSlidesItsIssuesIn() {
		MainActivity activity = start();
		ListView publications = AppRun.list(activity, R.id.fragment_container, true);
		ListView issues = AppRun.list(activity, R.id.fragment_container, false);

		// The first back press shows the publications list instead of finishing the activity.
		activity.onBackPressed();
		AppRun.drain();
		assertTrue(publications.isShown());
		assertFalse(activity.isFinishing());
		publications.performItemClick(null, 2, 0);
		AppRun.drain();
		assertEquals(Collections.singletonList("Sommer"), AppRun.rows(issues, R.id.issue_title_line));
		assertTrue(issues.isShown());
		// In single pane a choice adds one back stack entry, and the next back press pops it.
		assertEquals(1, activity.getFragmentManager().getBackStackEntryCount());

		activity.onBackPressed();
		AppRun.drain();
		assertTrue(publications.isShown());
		assertFalse(issues.isShown());
		assertEquals(0, activity.getFragmentManager().getBackStackEntryCount());
		assertFalse(activity.isFinishing());

		activity.onBackPressed();
		// Back with the publications list shown and an empty back stack finishes the activity.
		assertTrue(activity.isFinishing());
	}

	@Test
	public void aRecreatedActivityKeepsItsListsAndSwitchesBetweenThem() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		AppRun.drain();
		// Recreation keeps the singletons, so the new fragments refill their lists from data that
		// is already loaded.
		MainActivity activity = controller.recreate().get();
		AppRun.drain();
		ListView publications = AppRun.list(activity, R.id.fragment_container, true);
		ListView issues = AppRun.list(activity, R.id.fragment_container, false);
		assertEquals(3, AppRun.rows(publications).size());
		// The lists keep 3 publications and 2 issues without reloading.
		assertEquals(2, AppRun.rows(issues).size());

		activity.onBackPressed();
		AppRun.drain();
		publications.performItemClick(null, 2, 0);
		AppRun.drain();
		assertTrue(issues.isShown());
		assertEquals(Collections.singletonList("Sommer"), AppRun.rows(issues, R.id.issue_title_line));
	}

	private static List<String> cachedNames(Context context) {
		File[] files = context.getDir("imageDir", Context.MODE_PRIVATE).listFiles();
		// Sorted so that the result can be compared with tableNames, which orders by imgname.
		return Arrays.stream(files).map(File::getName).sorted().collect(Collectors.toList());
	}

	private static List<String> tableNames(Context context) {
		SQLiteDatabase db = SQLiteHelper.getInstance(context).getReadableDatabase();
		// The table is read through the same helper the app uses.
		return AppRun.column(db.rawQuery("select imgname from images order by imgname", null));
	}

	@Test
	public void thumbnailsAreCachedReadFromStorageLaterAndDroppedWhenNoLongerNamed() {
		MainActivity first = start();
		Context context = AppRun.context();
		List<String> all = Arrays.asList("reisejournal-sommer.png", "reisejournal.png", "sportblatt.png",
				"stadtmagazin-03.png", "stadtmagazin-04.png", "stadtmagazin.png");
		// The file names and the table rows must match after the first start.
		assertEquals(all, cachedNames(context));
		assertEquals(all, tableNames(context));
		assertEquals(View.GONE, first.findViewById(R.id.progress_bar).getVisibility());
		ListView firstIssues = AppRun.list(first, R.id.fragment_container, false);
		// Adapter position 1 is the first issue below the header, and it shows a thumbnail.
		assertFalse(AppRun.showsDummy(firstIssues.getAdapter().getView(1, null, firstIssues), R.id.issue_img));

		// A later start, for the second customer, whose feed names only the Reisejournal.
		AppRun.newProcess();
		ServiceHandler handler = ServiceHandler.getInstance(context);
		AppRun.setField(handler, "customerId", "2");
		// The values are set on the handler before the activity starts, so the second load asks
		// for this customer's feed.
		AppRun.setField(handler, "apikey", "wk-demo-key-2");
		AppRun.server.requests.clear();
		MainActivity second = start();

		// Only the feed and one thumbnail are requested. The thumbnails the second feed names that
		// were already cached are read from storage and not downloaded.
		assertEquals(Arrays.asList("/getData", "/files/reisejournal-herbst.png"), AppRun.server.requests);
		ListView issues = AppRun.list(second, R.id.fragment_container, false);
		assertFalse(AppRun.showsDummy(issues.getAdapter().getView(1, null, issues), R.id.issue_img));
		// The second issue row shows the dummy, and the thumbnail fetched for it appears neither
		// in storage nor in the table.
		assertTrue(AppRun.showsDummy(issues.getAdapter().getView(2, null, issues), R.id.issue_img));
		List<String> kept = Arrays.asList("reisejournal-sommer.png", "reisejournal.png");
		assertEquals(kept, cachedNames(context));
		// Thumbnails the new feed no longer names are deleted from both the directory and the
		// table.
		assertEquals(kept, tableNames(context));
		// The progress bar is hidden once loading ends.
		assertEquals(View.GONE, second.findViewById(R.id.progress_bar).getVisibility());
	}

	@Test
	public void wrongKeyGivesEmptyListsAndTheMenuShowsTheConnectionDialog() {
		AppRun.setField(ServiceHandler.getInstance(AppRun.context()), "apikey", "wrong");
		MainActivity activity = start();
		// A rejected key leaves both lists empty and shows no dialog at start.
		assertEquals(0, AppRun.rows(AppRun.list(activity, R.id.fragment_container, false)).size());
		assertEquals(0, AppRun.rows(AppRun.list(activity, R.id.fragment_container, true)).size());
		assertEquals(0, AppRun.connectionDialogs());

		activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_help));
		AppRun.drain();
		// The help menu item shows the connection dialog in this state.
		assertEquals(1, AppRun.connectionDialogs());
	}

	/** Serves the first customer the given settings and one publication, whose thumb is no image. */
	private static void serveFeed(String settings) throws Exception {
		File data = Files.createTempDirectory("feed").toFile();
		new File(data, "files").mkdir();
		// The thumb holds text bytes, not an image.
		Files.write(new File(data, "files/kaputt.png").toPath(), "kein Bild".getBytes());
		// Maps customer 1 to the key that the app sends by default.
		Files.write(new File(data, "customers.properties").toPath(), "1=wk-demo-key-1".getBytes());
		Files.write(new File(data, "feed-1.json").toPath(), ("{\"settings\": {" + settings + "}, \"publications\": [{\"title\": \"A\","
				+ " \"PUBLICATION_ID\": 1, \"CUSTOMER_ID\": 1, \"thumb\": \"kaputt.png\","
				+ " \"basedir\": \"{base}/files/\", \"issues\": []}]}").getBytes());
		// The default server is stopped first so that the new one can take the same port.
		AppRun.end();
		AppRun.serve(data);
	}

	@Test
	public void dataThatIsNoImageIsNeitherStoredNorRecorded() throws Exception {
		serveFeed("\"showsplash\": false, \"splashurl\": \"s\", \"impressurl\": \"i\", \"helpurl\": \"h\"");
		// When invalid image data is not allowed, decoding those bytes yields no bitmap.
		ShadowBitmapFactory.setAllowInvalidImageData(false); // as on a device: no bitmap from it
		start();
		// Although the thumb was downloaded, as the request list shows, no row was written for it.
		assertEquals(Collections.emptyList(), tableNames(AppRun.context()));
		assertEquals(Arrays.asList("/getData", "/files/kaputt.png"), AppRun.server.requests);
	}

	@Test
	public void feedMissingASettingsKeyGivesNoPublications() throws Exception {
		serveFeed("\"showsplash\": false, \"splashurl\": \"s\", \"impressurl\": \"i\"");

		JSONParser parser = JSONParser.getInstance(AppRun.context());
		// Without helpurl the feed gives no publications.
		assertEquals(0, parser.loadJSON().size());
		assertEquals("i", parser.getImpressSetting().getValue());
		// The impress setting is still set, but the help setting is null.
		assertEquals(null, parser.getHelpSetting());
	}
}
