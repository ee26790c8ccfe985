/*
 * Hosts one ArchitectView full screen and passes the activity lifecycle on to it. onCreate sets up
 * the action bar and creates the view with a back-camera startup configuration. It also registers
 * a URL listener that only logs, and tries to switch the camera to continuous focus by reflection,
 * printing any failure. onPostCreate then calls the view's onPostCreate and loads the URL from the
 * intent extra, but only on a supported device. The other lifecycle callbacks reach the view
 * whenever it exists, and the Up button finishes the activity.
 */
package de.bravovia.wkar;

import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.evvivo.architect.ArchitectView;
import com.evvivo.architect.StartupConfiguration;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Full-screen Evvivo view for one issue. The URL to load comes from the "EVVIVO_URL" extra
 * that MainActivity puts on the intent.
 */
public class ArchitectViewActivity extends ActionBarActivity {
	private ArchitectView architectView;
	private Intent intent;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// While this activity is in front, the volume keys change the media stream rather than the
		// ringer.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);	
		setContentView(R.layout.activity_architect_view);
		
		ActionBar actionBar = this.getSupportActionBar();
		
		actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);       
	
		this.architectView										= (ArchitectView) this.findViewById(R.id.architectView);
		
		final String yourEvvivoApiKey = "YOUR_EVVIVO_LICENSE_KEY";
		final StartupConfiguration config = new StartupConfiguration(yourEvvivoApiKey, 2, StartupConfiguration.CameraPosition.BACK);
		// The view's onCreate must run here, before onPostCreate calls its onPostCreate and load.
		this.architectView.onCreate(config);
	    
		this.architectView.registerUrlListener(new ArchitectView.ArchitectUrlListener() {
			
			@Override
			public boolean urlWasInvoked(String url) {
				Log.v("NWZPlus", "urlWasInvoked: " + url);
				// Returns false for every URL, so the listener only logs what the view reports.
				return false;
			}
		});
			
	    try {
            final Class<?> viewClass = this.architectView.getClass();
            // getDeclaredMethod looks only at methods declared by the view's runtime class, not
            // inherited ones. If that class lacks it, NoSuchMethodException is caught below and
            // the default focus mode stays.
            final Method cameraSetFocusMode = viewClass.getDeclaredMethod( "setCameraFocusMode", ArchitectView.CameraFocusMode.class );
            // setAccessible lets the method be called even when it is not public.
            cameraSetFocusMode.setAccessible( true );
            cameraSetFocusMode.invoke( this.architectView, ArchitectView.CameraFocusMode.CONTINUOUS);
        } 
	    catch( NoSuchMethodException e ) {
            e.printStackTrace();
        } catch( InvocationTargetException e ) {
            e.printStackTrace();
        } catch( IllegalAccessException e ) {
            e.printStackTrace();
        }
	    // Kept for onPostCreate, which reads the URL extra from it.
	    this.intent = this.getIntent();
	}
	
	@Override
	protected void onPostCreate(final Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		this.architectView.onPostCreate();
		
		try {
			// On an unsupported device nothing is loaded and the activity stays open with an empty
			// view. An IOException from load is only printed.
			if (ArchitectView.isDeviceSupported(this.getApplicationContext())) {
				this.architectView.load(intent.getStringExtra("EVVIVO_URL"));
			} else {
				Log.e("NWZPlus", "Device not supported");
			}
			
		} catch (IOException e) {
			e.printStackTrace();
		}		
	
		// Logs the focus mode after loading, which shows whether the reflective call took effect.
		Log.v("WKlive", architectView.getCameraFocusMode().toString());
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if (this.architectView != null) {
			this.architectView.onResume();
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		if (this.architectView != null) {
			this.architectView.onPause();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.v("WKLive", "onDestroy");

		if (this.architectView != null) {
			this.architectView.onDestroy();
		}
	}
	
		
	@Override
	protected void onStop() {
		super.onStop();
		
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		if (this.architectView != null) {
			this.architectView.onLowMemory();
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_architect_view, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {		
		Log.v("WKLive", "Architecht onOptionsItemSelected: " + item.getItemId());
		boolean returnValue = false;
		switch (item.getItemId()) {
		
	    // The home id is the Up arrow enabled in onCreate. Other items return false and are left
	    // to the framework.
	    case android.R.id.home:
		    finish();
		    returnValue = true;
		    break;
		    
		default:
			break;
		}			
			
		return returnValue;
	}
	}
