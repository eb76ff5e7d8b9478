package se.melroro.common.misc;

import android.content.Context;

import org.joda.time.DateTime;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * The app's log switches (logcat output, crash reporting) and the log text that a bug report
 * carries.
 */
public class AppHelper {
    private final Context context;
    private boolean logcatEnabled;
    private boolean crashlyticsEnabled;

    public AppHelper(Context context) {
        this.context = context;
    }

    public void enableLogcat() {
        logcatEnabled = true;
    }

    public boolean isLogcatEnabled() {
        return logcatEnabled;
    }

    public void setCrashlyticsEnabled(boolean enabled) {
        crashlyticsEnabled = enabled;
    }

    /**
     * This process's log from ten minutes before the given time on, read from logcat. Where
     * logcat cannot be read, the text says why.
     */
    public String getLog(DateTime at) {
        StringBuilder log = new StringBuilder();
        log.append("crashlytics: ").append(crashlyticsEnabled).append('\n');
        try {
            Process process = Runtime.getRuntime().exec(new String[]{"logcat", "-d", "-v", "time",
                    "-T", at.minusMinutes(10).toString("MM-dd HH:mm:ss.SSS"),
                    "--pid", Integer.toString(android.os.Process.myPid())});
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    log.append(line).append('\n');
                }
            } finally {
                process.destroy();
            }
        } catch (IOException e) {
            log.append("Log not available: ").append(e.getMessage());
        }
        return log.toString();
    }
}
