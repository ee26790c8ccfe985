/*
 * Runs MainActivity under Robolectric and checks the WebViewActivity intents it starts. After a
 * feed load it starts a splash page whose button reads Weiter. Nothing is started when the handler
 * holds customer 2's id and key. From the menu, help and imprint pages with a Zurück button open
 * only after a load. Started intents come off the shadow's queue one at a time, in order.
 */
package de.bravovia.wkar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.Button;

import de.bravovia.wkar.service.ServiceHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

/** The splash page after a load, the help and imprint pages from the menu. */
@RunWith(RobolectricTestRunner.class)
public class WebPagesTest extends AppRun {
	/**
	 * Expected page URLs use the loopback address and the /pages/ route that the stub ApiServer
	 * serves files from.
	 */
	private static final String PAGES = "http://127.0.0.1:18080/pages/";

	/**
	 * A null intent, or one without a component, fails here with a NullPointerException rather
	 * than an assertion error, because getComponent is read first.
	 */
	private static void assertPage(Intent intent, String url, String label) {
		assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(url, intent.getStringExtra("URL_TO_LOAD"));
		assertEquals(label, intent.getStringExtra("BACK_LABEL"));
	}

	@Test
	public void splashPageOpensAfterTheLoadAndItsButtonClosesIt() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The intent is read only after the drain, since the splash page is expected once the load
		// has finished.
		AppRun.drain();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertPage(intent, PAGES + "splash.html", "Weiter");

		// The page is built from the very intent main started, so its extras drive the URL and
		// button label checked below.
		WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
		assertEquals(PAGES + "splash.html", shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
		Button back = (Button) page.findViewById(R.id.back_button);
		assertEquals("Weiter", back.getText().toString());
		back.performClick();
		// isFinishing becoming true shows that the button closes this page.
		assertTrue(page.isFinishing());
	}

	@Test
	public void noSplashPageWhenTheFeedTurnsItOff() {
		ServiceHandler handler = ServiceHandler.getInstance(AppRun.context());
		// These fields are set on the handler before MainActivity is built, so that its load uses
		// customer 2's id and key.
		AppRun.setField(handler, "customerId", "2");
		AppRun.setField(handler, "apikey", "wk-demo-key-2");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		AppRun.drain();
		// A null result means no activity at all was started, the splash page included.
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void menuOpensHelpAndImprintOnlyOnceAFeedWasLoaded() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// These selections come before the drain, while no feed has loaded; together they must
		// raise exactly the two connection dialogs counted below and start no page.
		main.onOptionsItemSelected(new RoboMenuItem(R.id.action_help));
		main.onOptionsItemSelected(new RoboMenuItem(R.id.action_impress));
		AppRun.drain();
		assertEquals(2, AppRun.connectionDialogs());
		// This takes the splash intent off the queue, so that the next two reads return the menu's
		// intents.
		shadowOf(main).getNextStartedActivity(); // the splash page

		main.onOptionsItemSelected(new RoboMenuItem(R.id.action_help));
		assertPage(shadowOf(main).getNextStartedActivity(), PAGES + "help.html", "Zurück");
		main.onOptionsItemSelected(new RoboMenuItem(R.id.action_impress));
		assertPage(shadowOf(main).getNextStartedActivity(), PAGES + "impressum.html", "Zurück");
		// The count is still 2, so after a load the menu opens pages without raising further
		// dialogs.
		assertEquals(2, AppRun.connectionDialogs());
	}
}
