/*
 * Throws IllegalArgumentException when the condition is false; the message is formatted with
 * String.format only in that case.
 */
package text;

public abstract class Preconditions {
   public static void check(boolean expression, String errorMessageTemplate, Object... errorMessageArgs) {
      if (!expression) {
         throw new IllegalArgumentException(String.format(errorMessageTemplate, errorMessageArgs));
      }
   }
}
