/*
 * Sends the app's log lines to android.util.Log at five levels through a Logger bound to one tag,
 * plus one static info call that takes the tag each time. Each Logger method formats its message
 * and hands it to the Log call of its level. The many short-named methods are aliases that forward
 * to debug, info, warning or error, so a change to a level's behaviour belongs in that one target
 * method.
 */
package se.melroro.common.misc;

import android.util.Log;

/**
 * The app's logging: a Logger per tag, writing to android.util.Log. A message is a format string
 * when arguments follow it.
 */
public class Logging {

    /**
     * The app's AppHelper, set by MelroroAppBase at start.
     */
    public static Object appHelper;

    /**
     * Writes the message as given, with no formatting step, so a '%' in it stays literal.
     */
    public static void info(String tag, String message) {
        Log.i(tag, message);
    }

    public static class Logger {
        private final String tag;

        public Logger(String tag) {
            this.tag = tag;
        }

        /**
         * Formats only when arguments are given, so a message like "50% done" with no arguments is
         * logged as is; with arguments, String.format applies, and a stray '%' or a missing
         * argument throws.
         */
        private static String format(String message, Object... args) {
            return args == null || args.length == 0 ? message : String.format(message, args);
        }

        public void verbose(String message, Object... args) {
            Log.v(tag, format(message, args));
        }

        public void debug(String message, Object... args) {
            Log.d(tag, format(message, args));
        }

        public void d(String message, Object... args) {
            debug(message, args);
        }

        public void log(String message, Object... args) {
            debug(message, args);
        }

        public void info(String message, Object... args) {
            Log.i(tag, format(message, args));
        }

        public void i(String message, Object... args) {
            info(message, args);
        }

        public void notice(String message, Object... args) {
            info(message, args);
        }

        public void warn(String message, Object... args) {
            Log.w(tag, format(message, args));
        }

        /**
         * Logs only the throwable with its stack trace, with no message text.
         */
        public void warn(Throwable throwable) {
            Log.w(tag, throwable);
        }

        public void warning(Throwable throwable, String message, Object... args) {
            Log.w(tag, format(message, args), throwable);
        }

        public void warnException(Throwable throwable, String message, Object... args) {
            warning(throwable, message, args);
        }

        public void error(String message, Object... args) {
            Log.e(tag, format(message, args));
        }

        public void severe(String message, Object... args) {
            error(message, args);
        }

        /**
         * Every throwable-taking alias below forwards here, so all of them log at error level with
         * the stack trace.
         */
        public void error(Throwable throwable, String message, Object... args) {
            Log.e(tag, format(message, args), throwable);
        }

        public void e(Throwable throwable, String message, Object... args) {
            error(throwable, message, args);
        }

        public void errorException(Throwable throwable, String message, Object... args) {
            error(throwable, message, args);
        }

        public void exception(Throwable throwable, String message, Object... args) {
            error(throwable, message, args);
        }

        public void logException(Throwable throwable, String message, Object... args) {
            error(throwable, message, args);
        }

        public void unexpected(Throwable throwable, String message, Object... args) {
            error(throwable, message, args);
        }
    }
}
