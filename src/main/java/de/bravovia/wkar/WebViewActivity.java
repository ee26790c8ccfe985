/*
 * Shows the page named by the URL_TO_LOAD intent extra in a WebView and labels the back button
 * with the BACK_LABEL extra. The button finishes the activity, which returns the user to whichever
 * screen started it.
 */
package de.bravovia.wkar;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

/**
 * Shows the page from the "URL_TO_LOAD" extra. The button labelled with the "BACK_LABEL" extra
 * closes it.
 */
public class WebViewActivity extends ActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web_view);
		Intent intent = this.getIntent();
		
		WebView webView = (WebView) this.findViewById(R.id.webview);
		// Links on the page open in this view, not in a browser.
		webView.setWebViewClient(new WebViewClient());
		// The URL comes straight from the extra that the starting activity supplied.
		webView.loadUrl(intent.getStringExtra("URL_TO_LOAD"));
		
		Button backButton = (Button) this.findViewById(R.id.back_button);
		// The label also comes from the caller, so the text of this button is chosen by whoever
		// starts the activity.
		backButton.setText(intent.getStringExtra("BACK_LABEL"));
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Finishing pops this activity and returns the user to the screen that started it.
				finish();
			}
		});
	}
}
