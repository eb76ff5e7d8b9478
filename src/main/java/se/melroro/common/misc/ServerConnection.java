/*
 * Turns the platform LocationManager into a LocationSource stream. On subscribe it emits the last
 * known location of each enabled provider, then registers one listener for updates from those
 * providers, and removal of that listener is tied to disposal. The stream never completes on its
 * own.
 */
package se.melroro.common.misc;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import io.reactivex.rxjava3.core.Observable;

/**
 * LocationSource over the platform LocationManager: first the last known location of each enabled
 * provider, then the updates of those providers until the subscription is disposed.
 */
public class ServerConnection implements LocationSource {
    private final Context context;

    public ServerConnection(Context context) {
        this.context = context;
    }

    @SuppressLint("MissingPermission")
    @Override
    public Observable<Location> observe() {
        return Observable.create(emitter -> {
            LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            LocationListener listener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    emitter.onNext(location);
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onProviderDisabled(String provider) {
                }
            };
            // Set before any registration, so disposing, even partway through the loop, removes
            // the one listener from every provider it was registered with.
            emitter.setCancellable(() -> manager.removeUpdates(listener));
            // Covers only providers enabled at subscribe time; with none enabled, nothing is
            // emitted. A provider enabled later is not added, since onProviderEnabled is empty.
            for (String provider : manager.getProviders(true)) {
                Location last = manager.getLastKnownLocation(provider);
                if (last != null) {
                    emitter.onNext(last);
                }
                // Zero minimum time and distance asks for every update, and the callbacks run on
                // the main thread.
                manager.requestLocationUpdates(provider, 0L, 0f, listener, Looper.getMainLooper());
            }
        });
    }
}
