/*
 * Tests how the app reacts to network changes. The network is simulated by setting the shadow
 * ConnectivityManager's active network. network() sets the state, and broadcast() sends the
 * connectivity broadcast and drains the queued work. The tests then check the number of connection
 * dialogs and of feed requests, and the status strings.
 */
package de.bravovia.wkar;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import de.bravovia.wkar.helper.NetworkUtil;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The connection dialog, and the load when the connection comes back. */
@RunWith(RobolectricTestRunner.class)
public class ConnectivityTest extends AppRun {

	/**
	 * Null stands for no active network, which NetworkUtil treats as offline.
	 */
	private static void network(NetworkInfo info) {
		ConnectivityManager cm = (ConnectivityManager) AppRun.context().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(info);
	}

	private static NetworkInfo connected(int type) {
		// A network that is connected and available, of the given type.
		return ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
	}

	/** The system's broadcast, which reaches NetworkChangeReceiver through the manifest. */
	private static void broadcast() {
		AppRun.context().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// Draining lets the receiver's work, such as a feed load, finish before the assertions.
		AppRun.drain();
	}

	@Test
	public void offlineStartShowsTheDialogThenLoadsOnceWhenTheConnectionComesBack() {
		network(null);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		AppRun.drain();
		// Offline at start gives one dialog and sends no request to the server.
		assertEquals(1, AppRun.connectionDialogs());
		assertEquals(Collections.emptyList(), AppRun.server.requests);

		network(connected(ConnectivityManager.TYPE_WIFI));
		broadcast();
		broadcast();
		// Two broadcasts while connected still give a single /getData request, so a repeated
		// broadcast does not reload the feed.
		assertEquals(1, Collections.frequency(AppRun.server.requests, "/getData"));
		// Two issue rows means the load that followed the reconnect filled the list.
		assertEquals(2, AppRun.rows(AppRun.list(activity, R.id.fragment_container, false)).size());
		// Reconnecting adds no second dialog.
		assertEquals(1, AppRun.connectionDialogs());
	}

	@Test
	public void eachLostConnectionShowsTheDialog() {
		Robolectric.buildActivity(MainActivity.class).setup();
		AppRun.drain();
		// The network drops after a completed load.
		network(null);
		broadcast();
		broadcast();
		// Each broadcast while offline shows its own dialog, two in total, and none of them
		// triggers another load.
		assertEquals(2, AppRun.connectionDialogs());
		assertEquals(1, Collections.frequency(AppRun.server.requests, "/getData"));
	}

	@Test
	public void statusStringNamesTheNetwork() {
		Context context = AppRun.context();
		network(connected(ConnectivityManager.TYPE_WIFI));
		assertEquals("Wifi enabled", NetworkUtil.getConnectivityStatusString(context));
		network(connected(ConnectivityManager.TYPE_MOBILE));
		assertEquals("Mobile data enabled", NetworkUtil.getConnectivityStatusString(context));
		network(null);
		assertEquals("Not connected to Internet", NetworkUtil.getConnectivityStatusString(context));
	}
}
