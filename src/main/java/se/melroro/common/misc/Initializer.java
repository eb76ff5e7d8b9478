package se.melroro.common.misc;

import android.app.Application;

import org.joda.time.DateTimeZone;

import java.util.TimeZone;

/**
 * Start-up hook for the date library: Joda-Time takes the device's time zone as its default, so
 * the DateTimes that the app sends and shows use local time.
 */
public class Initializer {
    public static void init(Application application) {
        DateTimeZone.setDefault(DateTimeZone.forTimeZone(TimeZone.getDefault()));
    }
}
