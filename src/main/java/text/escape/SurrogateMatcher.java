/*
 * Drops lone surrogates: it claims them without writing output, while a valid pair arrives as one
 * code point above the surrogate range.
 */
package text.escape;

import java.io.Writer;

import org.apache.commons.text.translate.CodePointTranslator;

public class SurrogateMatcher extends CodePointTranslator {

    @Override
    public boolean translate(int codePoint, Writer writer) {
        return codePoint >= Character.MIN_SURROGATE && codePoint <= Character.MAX_SURROGATE;
    }
}
