/*
 * Broadcast receiver that, for each intent it receives, asks NetworkUtil whether the device is
 * connected and pushes that boolean to the shared NetworkObservable, whose observers receive it as
 * the notification argument.
 */
package de.bravovia.wkar.helper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

public class NetworkChangeReceiver extends BroadcastReceiver {
    public static final String PROPNAME = "connection";
    private List<PropertyChangeListener> listener;

    public NetworkChangeReceiver() {
        super();
        listener = new ArrayList<PropertyChangeListener>();
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        Log.v("NWZPlus","NetworkChangeReceiver onReceive");
        NetworkUtil.getConnectivityStatusString(context);
        Boolean isConnected = NetworkUtil.isConnected(context);
        NetworkObservable netObs = NetworkObservable.getInstance();
        // Observers are notified on every broadcast, even when the connection state did not
        // change.
        netObs.update(isConnected);
    }
}
