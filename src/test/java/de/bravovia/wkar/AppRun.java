/*
 * Test base class that gives every test a fresh app process under Robolectric and a stub API
 * server. newProcess clears the app's singletons by reflection and routes AsyncTasks to a paused
 * executor. serve starts the server on the port taken from api_url. drain alternates between that
 * executor and the main looper until no work is left. The other helpers read dialogs, database
 * cursors and list rows back out of the running app.
 */
package de.bravovia.wkar;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import de.bravovia.wkar.data.JSONParser;
import de.bravovia.wkar.helper.NetworkObservable;
import de.bravovia.wkar.helper.SQLiteHelper;
import de.bravovia.wkar.service.ImageService;
import de.bravovia.wkar.service.ServiceHandler;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import publisherapi.ApiServer;

/**
 * Runs the app under Robolectric against the stub API server: a fresh process state, the server
 * on the port that api_url names, and the AsyncTasks on an executor that drain() runs to the end.
 * The tests extend it, so each test runs between begin() and end().
 */
abstract class AppRun {
	/**
	 * Static so that the static helpers and the tests can read its recorded requests and reports.
	 */
	static ApiServer server;
	/**
	 * Paused, so background tasks run only when drain calls runAll.
	 */
	private static PausedExecutorService background;

	@Before
	public void beginRun() throws IOException {
		begin();
	}

	@After
	public void endRun() {
		end();
	}

	/**
	 * Resetting the process comes first so that singletons built by the app use the server started
	 * right after.
	 */
	static void begin() throws IOException {
		newProcess();
		serve(new File(ApiServer.DEFAULT_DATA_DIR));
	}

	/** Starts the stub API server with the given data on the port that api_url names. */
	static void serve(File data) throws IOException {
		// Only the port of api_url is used. The app then reaches this server through its own
		// configured URL.
		server = new ApiServer(URI.create(context().getString(R.string.api_url)).getPort(), data);
	}

	static void end() {
		// Stopping the server frees the port for the next test's begin.
		server.stop();
	}

	static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/** A new start of the app's process: its singletons are gone, its files stay. */
	static void newProcess() {
		try {
			// The old helper is closed before its reference is cleared, so its database connection
			// is not left open once a new helper is built.
			SQLiteHelper helper = (SQLiteHelper) field(SQLiteHelper.class, "instance").get(null);
			if (helper != null) helper.close();
			for (Class<?> singleton : new Class<?>[] {JSONParser.class, ServiceHandler.class, ImageService.class,
					SQLiteHelper.class, NetworkObservable.class}) {
				// A null target works here because these instance fields are static.
				field(singleton, "instance").set(null, null);
			}
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		background = new PausedExecutorService();
		// AsyncTasks started after this line queue on the new executor until drain runs them.
		ShadowPausedAsyncTask.overrideExecutor(background);
	}

	/** Runs the background tasks and the main looper until neither has anything left. */
	static void drain() {
		// The main looper is idled first because posted work can start tasks. A task's result is
		// then delivered back on the looper. The loop repeats while runAll ran at least one task
		// or the looper has new messages.
		do {
			shadowOf(Looper.getMainLooper()).idle();
		} while (background.runAll() > 0 || !shadowOf(Looper.getMainLooper()).isIdle());
	}

	/** Sets a private field of an object, e.g. the key that ServiceHandler read from the resources. */
	static void setField(Object target, String name, Object value) {
		try {
			field(target.getClass(), name).set(target, value);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	private static Field field(Class<?> type, String name) throws NoSuchFieldException {
		Field field = type.getDeclaredField(name);
		// The fields read here are private, so access checks are turned off.
		field.setAccessible(true);
		return field;
	}

	/** How many connection dialogs have been shown so far. */
	static int connectionDialogs() {
		int count = 0;
		String message = context().getString(R.string.dialog_connection_msg);
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog instanceof AlertDialog
					&& message.equals(((ShadowAlertDialog) Shadow.extract(dialog)).getMessage().toString())) count++;
		}
		return count;
	}

	/** The first column of each row, and closes the cursor. */
	static List<String> column(Cursor cursor) {
		List<String> values = new ArrayList<String>();
		while (cursor.moveToNext()) values.add(cursor.getString(0));
		cursor.close();
		return values;
	}

	/** The list of a fragment container, as its rows are drawn. */
	static ListView list(Activity activity, int containerId, boolean publications) {
		// In single pane both lists share one container; the publications list was added first.
		View container = activity.findViewById(containerId);
		List<ListView> lists = new ArrayList<ListView>();
		collectLists(container, lists);
		// On a large screen each container holds one list, and that list is returned either way.
		// In single pane, for example, two lists are found, and false picks the second, the issues
		// list.
		return lists.size() == 1 || publications ? lists.get(0) : lists.get(1);
	}

	private static void collectLists(View view, List<ListView> lists) {
		if (view instanceof ListView) lists.add((ListView) view);
		else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			// The search is depth first, so the lists come back in view order.
			for (int i = 0; i < group.getChildCount(); i++) collectLists(group.getChildAt(i), lists);
		}
	}

	/** The bitmap a row's image view shows. */
	static Bitmap thumb(View row, int imageId) {
		// Throws a ClassCastException if the image view does not hold a bitmap drawable.
		return ((BitmapDrawable) ((ImageView) row.findViewById(imageId)).getDrawable()).getBitmap();
	}

	/** Whether a row shows the dummy drawable instead of a thumbnail. */
	static boolean showsDummy(View row, int imageId) {
		// sameAs compares pixels, so a thumbnail counts as a dummy only if it is identical to the
		// dummy resource.
		return thumb(row, imageId).sameAs(BitmapFactory.decodeResource(row.getResources(), R.drawable.dummy));
	}

	/** The texts of each row below the padding header, read from the views the adapter makes. */
	static List<String> rows(ListView list, int... textIds) {
		ListAdapter adapter = list.getAdapter();
		List<String> rows = new ArrayList<String>();
		// getCount includes the header views. With one padding header, adapter index 0 is skipped
		// and the rows start at 1.
		for (int i = list.getHeaderViewsCount(); i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, list);
			StringBuilder text = new StringBuilder();
			for (int id : textIds) {
				// The texts of one row are joined with " | ", for example "title | date".
				if (text.length() > 0) text.append(" | ");
				text.append(((TextView) row.findViewById(id)).getText());
			}
			rows.add(text.toString());
		}
		return rows;
	}
}
