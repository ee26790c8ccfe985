/*
 * Stand-in for the AR SDK's ArchitectView, which is not served. It has no camera and no AR
 * renderer: it only shows the loaded url's page in a WebView. It makes no licence key and treats
 * none as valid; it checks none at all.
 */
package com.evvivo.architect;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;

public class ArchitectView extends WebView {

    public enum CameraFocusMode {
        CONTINUOUS
    }

    public interface ArchitectUrlListener {
        boolean urlWasInvoked(String url);
    }

    private ArchitectUrlListener urlListener;
    private CameraFocusMode cameraFocusMode;

    public ArchitectView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The stand-in needs nothing of the build SDK version. */
    public ArchitectView(Context context, AttributeSet attrs, int buildSdk) {
        super(context, attrs);
    }

    /** A device counts as supported when it has a camera. */
    public static boolean isDeviceSupported(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    public void onCreate(StartupConfiguration config) {
        // Links on the page go to the url listener first, as the SDK hands on invoked urls.
        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return urlListener != null && urlListener.urlWasInvoked(url);
            }
        });
    }

    public void onPostCreate() {
    }

    public void registerUrlListener(ArchitectUrlListener listener) {
        this.urlListener = listener;
    }

    public void load(String url) throws IOException {
        loadUrl(url);
    }

    /** Not public: the activity sets the mode by reflection. Until then no mode is set. */
    private void setCameraFocusMode(CameraFocusMode cameraFocusMode) {
        this.cameraFocusMode = cameraFocusMode;
    }

    public CameraFocusMode getCameraFocusMode() {
        return cameraFocusMode;
    }

    public void onLowMemory() {
        clearCache(false);
    }

    public void onDestroy() {
        destroy();
    }
}
