/*
 * Reads the ConnectivityManager's active network. It answers either a yes/no connection check or a
 * readable status string that is also logged. Both public methods go through getActiveNetwork, so
 * they judge the same network the same way.
 */
package de.bravovia.wkar.helper;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

/**
 * Reads the active network from the ConnectivityManager.
 */
public class NetworkUtil {

    /**
     * Connected only when an active network exists and reports isConnected; a missing network
     * counts as offline.
     */
    public static boolean isConnected(Context context) {
        NetworkInfo activeNetwork = getActiveNetwork(context);
        return activeNetwork != null && activeNetwork.isConnected();
    }

    /**
     * Names the state of the active network: wifi, mobile or none.
     */
    public static String getConnectivityStatusString(Context context) {
        NetworkInfo activeNetwork = getActiveNetwork(context);
        String status;
        // getActiveNetworkInfo returns null when there is no default network, and that case yields
        // the same status as a network that exists but is not connected.
        if (activeNetwork == null || !activeNetwork.isConnected()) {
            status = "Not connected to Internet";
        } else if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
            status = "Wifi enabled";
        } else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
            status = "Mobile data enabled";
        } else {
            // Any other network type is named by its type name followed by " enabled".
            status = activeNetwork.getTypeName() + " enabled";
        }
        Log.v("NWZPlus", "Connectivity: " + status);
        return status;
    }

    private static NetworkInfo getActiveNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Each call asks the system again, so the answer reflects the network state at the moment
        // of the call.
        return cm.getActiveNetworkInfo();
    }
}
