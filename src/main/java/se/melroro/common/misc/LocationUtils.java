/*
 * Answers two location questions from a Context: whether the fine location permission is currently
 * granted, and whether location is switched on for the device.
 */
package se.melroro.common.misc;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;

import androidx.core.content.ContextCompat;

public abstract class LocationUtils {

    private static final Logging.Logger LOG = new Logging.Logger("Melroro.MyLocation");

    public static boolean hasFinePermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isLocationEnabled(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        // Reads the LocationManager system service and reports the device-wide location switch,
        // independent of any permission state.
        return locationManager.isLocationEnabled();
    }
}
