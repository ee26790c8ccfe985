/*
 * Stand-in for the AR SDK's StartupConfiguration (see ArchitectView): it only holds the values.
 */
package com.evvivo.architect;

public class StartupConfiguration {

    public enum CameraPosition {
        BACK
    }

    private final String key;
    private final int features;
    private final CameraPosition cameraPosition;

    public StartupConfiguration(String key, int features, CameraPosition cameraPosition) {
        this.key = key;
        this.features = features;
        this.cameraPosition = cameraPosition;
    }
}
