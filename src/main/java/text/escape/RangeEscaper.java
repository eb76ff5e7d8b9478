/*
 * Escapes code points by their place relative to an inclusive range, for use in a Commons Text
 * translator chain. Returning false leaves the code point for other translators or plain copying;
 * returning true means it was written escaped.
 */
package text.escape;

import java.io.IOException;
import java.io.Writer;

import org.apache.commons.text.translate.CodePointTranslator;

public abstract class RangeEscaper extends CodePointTranslator {

    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    private final int lowerBound;
    private final int upperBound;
    private final boolean inverted;

    protected RangeEscaper(final int lowerBound, final int upperBound, final boolean inverted) {
        this.lowerBound = lowerBound;
        this.upperBound = upperBound;
        this.inverted = inverted;
    }

    @Override
    public boolean translate(final int codePoint, final Writer writer) throws IOException {
        // With inverted false, code points inside the range pass through and those outside are
        // escaped; with inverted true it is the reverse. Example: bounds 32 to 126, not inverted,
        // leave 'A' (65) alone and escape 233.
        boolean between = codePoint >= lowerBound && codePoint <= upperBound;
        if (inverted) {
            if (!between) {
                return false;
            }
        } else if (between) {
            return false;
        }

        if (codePoint > 0xffff) {
            writer.write(escapeCodePoint(codePoint));
        } else {
            writer.write("\\u");
            writer.write(HEX_DIGITS[(codePoint >> 12) & 15]);
            writer.write(HEX_DIGITS[(codePoint >> 8) & 15]);
            writer.write(HEX_DIGITS[(codePoint >> 4) & 15]);
            writer.write(HEX_DIGITS[(codePoint) & 15]);
        }
        return true;
    }

    protected abstract String escapeCodePoint(int codePoint);
}
