package exception;

/**
 * Formats an exception message together with the context entries an implementation holds.
 */
public interface ContextFormatter {
  String format(String message);
}
