/*
 * Formats a message followed by a numbered list of context entries.
 */
package exception;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ExceptionContext implements ContextFormatter, Serializable {
  private final List entries = new ArrayList<>();

  /**
   * For example, message "boom" with entries a and b gives "boom", a newline, the header, the
   * lines "\t[1:a]" and "\t[2:b]", then the dashed line. A null message with no entries gives an
   * empty string.
   */
  @Override
  public String format(String message) {
    StringBuilder result = new StringBuilder(256);

    if (message != null) {
      result.append(message);
    }

    if (!entries.isEmpty()) {
      if (result.length() > 0) {
        result.append('\n');
      }

      result.append("Exception Context:\n");
      Iterator iterator = entries.iterator();
      int index = 0;
      while (iterator.hasNext()) {
        Object entry = iterator.next();
        result.append("\t[").append(++index).append(':').append(entry).append("]\n");
      }
      result.append("---------------------------------");
    }

    return result.toString();
  }
}
