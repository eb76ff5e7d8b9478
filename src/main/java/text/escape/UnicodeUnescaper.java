package text.escape;

import java.io.IOException;
import java.io.Writer;

import org.apache.commons.text.translate.CharSequenceTranslator;

public class UnicodeUnescaper extends CharSequenceTranslator {

    @Override
    public int translate(final CharSequence input, final int index, final Writer out) throws IOException {
        if (input.charAt(index) == '\\' && index + 1 < input.length() && input.charAt(index + 1) == 'u') {
            // consume optional additional 'u' chars
            int offset = 2;
            while (index + offset < input.length() && input.charAt(index + offset) == 'u') {
                offset++;
            }

            if (index + offset < input.length() && input.charAt(index + offset) == '+') {
                offset++;
            }

            // Fewer than four chars left after the prefix, or four that are not hex, throw
            // IllegalArgumentException instead of passing the text through.
            if (index + offset + 4 <= input.length()) {
                // Get 4 hex digits
                final CharSequence unicode = input.subSequence(index + offset, index + offset + 4);

                try {
                    final int value = Integer.parseInt(unicode.toString(), 16);
                    out.write((char) value);
                } catch (NumberFormatException nfe) {
                    throw new IllegalArgumentException("Unable to parse unicode value: " + unicode, nfe);
                }
                return offset + 4;
            } else {
                throw new IllegalArgumentException("Less than 4 hex digits in unicode value: '" +
                        input.subSequence(index, input.length()) + "' due to end of CharSequence");
            }
        }
        return 0;
    }

}
