/*
 * String helpers for comparison, whole-word search, joining, relevance scoring and cleanup.
 */
package se.melroro.common.misc;

import android.text.Spanned;

import java.util.Collection;
import java.util.List;
import java.util.PrimitiveIterator;

public abstract class StringUtils {

    /**
     * True only when both hold the same chars in the same order and count: need ab against hay abc
     * fails because c is left over.
     */
    public static boolean hasSameCharsInOrder(Spanned need, Spanned hay) {
        PrimitiveIterator.OfInt iterator = hay.chars().iterator();
        return need.chars().allMatch(ch -> matchNext(iterator, ch)) && !iterator.hasNext();
    }

    private static boolean matchNext(PrimitiveIterator.OfInt iterator, int ch) {
        return iterator.hasNext() && ch == iterator.next();
    }

    /**
     * null and the empty string count as equal; otherwise plain equals decides, so a against null
     * is false.
     */
    public static boolean equalsOrBothEmpty(String stringA, String stringB) {
        return (isNullOrEmpty(stringA) && isNullOrEmpty(stringB)) || (stringA != null && stringA.equals(stringB));
    }

    public static boolean contentEquals(StringBuilder stringBuilder, String string) {
        if (stringBuilder.length() != string.length()) {
            return false;
        }

        for (int i = 0; i != stringBuilder.length(); ++i) {
            if (stringBuilder.charAt(i) != string.charAt(i)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Case-insensitive search for needle as a whole word, bounded by the string ends or by
     * characters that are not letters or digits. For Scan can and can, the hit at 1 follows S and
     * is skipped, and the search resumes from 2 to find 5.
     */
    public static int indexOfWord(String haystack, String needle) {
        if(haystack == null || needle == null)
            return -1;

        haystack = haystack.toLowerCase();
        needle = needle.toLowerCase();
        int offset = -1;

        while(true) {
            offset++;
            offset = haystack.indexOf(needle, offset);
            if(-1 == offset)
                return -1;
            else if((offset == 0 || !Character.isLetterOrDigit(haystack.charAt(offset-1)))
                    && (offset + needle.length() == haystack.length() || !Character.isLetterOrDigit(haystack.charAt(offset + needle.length())))
                    )
                return offset;
        }
    }

    public static boolean isNullOrEmpty(String name) {
        return name == null || name.isEmpty();
    }

    /**
     * The separator goes only between items; an empty collection gives an empty string.
     */
    public static String join(String separator, Collection<String> items) {
        StringBuilder retVal = new StringBuilder();
        for (String item : items) {
            if (retVal.length() != 0) {
                retVal.append(separator);
            }
            retVal.append(item);
        }
        return retVal.toString();
    }

    /**
     * Only the text is lowercased, not the needles. Each occurrence adds 0.25, plus 0.5 if it
     * starts a word and 0.5 if it ends one, and adds its length to charsMatching. For Milk and
     * needle milk: 1.25 points and 4 chars, so 1.25 * 4 / 4 = 1.25.
     */
    public static float relevance(String text, List<String> needles) {
        if (text == null || needles == null) {
            return 0.f;
        }
        text = text.toLowerCase();

        float relevancy = 0;
        int charsMatching = 0;
        for (int i = 0; i < needles.size(); i++) {
            String needle = needles.get(i);
            if (needle.isEmpty())
                continue;
            int offset = 0;
            while (offset + needle.length() <= text.length()) {
                int match = text.indexOf(needle, offset);
                if (match == -1)
                    break;
                charsMatching += needle.length();
                if (match == 0 || !Character.isLetterOrDigit(text.charAt(match - 1))) {
                    // needle starts a word
                    relevancy += 0.5;
                }
                if (match + needle.length() == text.length() || !Character.isLetterOrDigit(text.charAt(match + needle.length()))) {
                    // needle ends a word
                    relevancy += 0.5;
                }
                relevancy += 0.25;
                // Searching resumes after the match, so occurrences never overlap.
                offset = match + needle.length();
            }
        }
        return relevancy * charsMatching / text.length();
    }

    public static String trimAndStripNbsp(String str) {
        // trim does not remove the no-break space, so it is then removed everywhere in the string,
        // not only at the ends.
        return str.trim().replaceAll("\u00A0", "");
    }

    /**
     * Literal replacement of every occurrence, not a regular expression.
     */
    public static String removeAll(String str, String pattern) {
        return str.replace(pattern, "");
    }
}
