/*
 * Null-tolerant string helpers: character-set membership tests, substring search with or without
 * case, and substring replacement. containsAny and containsNone compare each char of the input
 * against the search set, and a high surrogate only counts as a match together with the char after
 * it. Searches return -1 for null input. replace builds its output in a single StringBuilder pass,
 * finding each next match with indexOf or indexOfIgnoreCase.
 */
package text;

import java.util.regex.Pattern;

import org.apache.commons.lang3.ArrayUtils;

public abstract class Strings {
   private static final Pattern COMBINING_MARKS = Pattern.compile("\\p{InCombiningDiacriticalMarks}+");

   public static boolean containsAny(CharSequence str, char... searchChars) {
      // A null or empty string, or an empty search set, means no match.
      if (!isEmpty(str) && !ArrayUtils.isEmpty(searchChars)) {
         int strSize = str.length();
         int strLast = strSize - 1;
         int searchSize = searchChars.length;
         int searchLast = searchSize - 1;

         for(int i = 0; i < strSize; ++i) {
            char ch = str.charAt(i);

            for(int j = 0; j < searchSize; ++j) {
               if (searchChars[j] == ch) {
                  if (!Character.isHighSurrogate(ch)) {
                     return true;
                  }

                  // a high surrogate only counts together with the following char
                  if (j == searchLast) {
                     return true;
                  }

                  // The i < strLast guard stops a high surrogate at the very end of the text from
                  // reading past it; matching then also needs the next search char to equal the
                  // next text char.
                  if (i < strLast && searchChars[j + 1] == str.charAt(i + 1)) {
                     return true;
                  }
               }
            }
         }
      }

      return false;
   }

   public static boolean containsNone(CharSequence str, char... searchChars) {
      // Unlike containsAny, null input gives true here. The matching rules mirror containsAny with
      // the result inverted.
      if (str != null && searchChars != null) {
         int strSize = str.length();
         int strLast = strSize - 1;
         int searchSize = searchChars.length;
         int searchLast = searchSize - 1;

         for(int i = 0; i < strSize; ++i) {
            char ch = str.charAt(i);

            for(int j = 0; j < searchSize; ++j) {
               if (searchChars[j] == ch) {
                  if (!Character.isHighSurrogate(ch)) {
                     return false;
                  }

                  // a high surrogate only counts together with the following char
                  if (j == searchLast) {
                     return false;
                  }

                  if (i < strLast && searchChars[j + 1] == str.charAt(i + 1)) {
                     return false;
                  }
               }
            }
         }
      }

      return true;
   }

   public static int indexOf(CharSequence s, CharSequence substring, int startIndex) {
      return s != null && substring != null ? CharSequenceSearch.indexOf(s, substring, startIndex) : -1;
   }

   public static int indexOfIgnoreCase(CharSequence str, CharSequence searchStr, int startPos) {
      if (str != null && searchStr != null) {
         if (startPos < 0) {
            startPos = 0;
         }

         // One past the last start index that still leaves room for the whole search string. For
         // "abcbc" and "BC" it is 4, so the loop tries 0 to 3 and returns 1.
         int endLimit = str.length() - searchStr.length() + 1;
         if (startPos > endLimit) {
            return -1;
         } else if (searchStr.length() == 0) {
            // An empty search string matches at the start position, after a negative start has
            // been clamped to 0.
            return startPos;
         } else {
            for(int i = startPos; i < endLimit; ++i) {
               if (CharSequenceSearch.regionMatches(str, true, i, searchStr, 0, searchStr.length())) {
                  return i;
               }
            }

            return -1;
         }
      } else {
         return -1;
      }
   }

   public static boolean isEmpty(CharSequence cs) {
      return cs == null || cs.length() == 0;
   }

   public static String replace(String text, String searchString, String replacement) {
      return replace(text, searchString, replacement, -1);
   }

   public static String replace(String text, String searchString, String replacement, int max) {
      return replaceImpl(text, searchString, replacement, max, false);
   }

   private static String replaceImpl(String text, String searchString, String replacement, int max, boolean ignoreCase) {
      // Empty text, an empty search string, a null replacement or a max of 0 returns the text
      // unchanged; a negative max means no limit.
      if (!isEmpty(text) && !isEmpty(searchString) && replacement != null && max != 0) {
         String workingSearchString = searchString;
         if (ignoreCase) {
            workingSearchString = searchString.toLowerCase();
         }

         int start;
         if (ignoreCase) {
            start = indexOfIgnoreCase(text, workingSearchString, 0);
         } else {
            start = indexOf(text, workingSearchString, 0);
         }

         if (start == -1) {
            return text;
         } else {
            int searchLength = workingSearchString.length();
            // Sets only the initial capacity: any per-match growth is multiplied by 16 when
            // unlimited, or by min(max, 64) otherwise. For "aXbXc" with "X" replaced by "YY" and
            // no limit, that is 5 + 1*16 = 21; the builder still grows if it needs more.
            int increase = replacement.length() - searchLength;
            increase = Math.max(increase, 0);
            increase *= max < 0 ? 16 : Math.min(max, 64);
            StringBuilder buf = new StringBuilder(text.length() + increase);

            int end = 0;
            while (start != -1) {
               buf.append(text, end, start);
               buf.append(replacement);
               end = start + searchLength;
               // With a negative max the counter only moves further below zero and never reaches
               // 0, so every match is replaced.
               --max;
               if (max == 0) {
                  break;
               }

               if (ignoreCase) {
                  start = indexOfIgnoreCase(text, workingSearchString, end);
               } else {
                  start = indexOf(text, workingSearchString, end);
               }
            }

            // Adds the text after the last replaced match, so "aXbXc" becomes "aYYbYYc".
            buf.append(text, end, text.length());
            return buf.toString();
         }
      } else {
         return text;
      }
   }
}
