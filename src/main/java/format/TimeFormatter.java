package format;

/**
 * Formats a count of seconds for the recipe timers: "1:02:05" with hours, else "2:05".
 */
public abstract class TimeFormatter {
    public static String formatSeconds(int seconds) {
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        int rest = seconds % 60;
        if (hours > 0) {
            return String.format("%d:%02d:%02d", hours, minutes, rest);
        }
        return String.format("%d:%02d", minutes, rest);
    }
}
