/*
 * Subclass of ArchitectView that forwards a focus mode to its focusService field. While that field
 * is null, setCameraFocusModeSimple does nothing.
 */
package de.bravovia.wkar;

import android.content.Context;
import android.util.AttributeSet;

import com.evvivo.architect.ArchitectView;
import com.evvivo.tools.services.a;

public class CustomArchitectView extends ArchitectView {
	private a focusService = null;
	
	public CustomArchitectView(Context context, AttributeSet attr, int buildSdk) {
		super(context, attr, buildSdk);		
	}
	
	public void setCameraFocusModeSimple(CameraFocusMode focusMode){
		if (this.focusService != null) this.focusService.setFocusMode(focusMode);
	}
}
