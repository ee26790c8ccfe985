/*
 * Stand-in for the AR SDK's camera focus service (see com.evvivo.architect.ArchitectView). There
 * is no camera, so setting the focus mode does nothing.
 */
package com.evvivo.tools.services;

import com.evvivo.architect.ArchitectView;

public class a {

    public void setFocusMode(ArchitectView.CameraFocusMode focusMode) {
    }
}
