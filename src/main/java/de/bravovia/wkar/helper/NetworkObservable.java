/*
 * Process-wide Observable that relays connection changes: update hands a Boolean to every
 * registered observer.
 */
package de.bravovia.wkar.helper;

import android.util.Log;

import java.util.Observable;

public class NetworkObservable extends Observable {
    private static NetworkObservable instance = null;

    public static synchronized NetworkObservable getInstance() {
        if (instance == null) {
            instance = new NetworkObservable();
            Log.v("NWZPlus", "NetworkObservable instance created");
        }
        Log.v("NWZPlus", "NetworkObservable getInstance");
        return instance;
    }

    private NetworkObservable() {
    }

    public void update(Boolean connected) {
        synchronized (this) {
            // java.util.Observable only notifies after setChanged, so without this call observers
            // would hear nothing; notifyObservers clears the flag again.
            setChanged();
            notifyObservers(connected);
        }

    }
}
