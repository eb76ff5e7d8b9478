package se.melroro.common.misc;

import android.location.Location;

import io.reactivex.rxjava3.core.Observable;

/**
 * The device's location as a stream. Callers check the location permission before subscribing.
 */
public interface LocationSource {
    Observable<Location> observe();
}
