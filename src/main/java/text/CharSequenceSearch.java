/*
 * Substring search and region comparison over any CharSequence. Where the runtime type allows, the
 * work goes to the methods of String, StringBuilder or StringBuffer; otherwise it falls back to a
 * toString copy or a char-by-char loop.
 */
package text;

public abstract class CharSequenceSearch {
   static int indexOf(CharSequence cs, CharSequence other, final int startIndex) {
      if (cs instanceof String) {
         return ((String)cs).indexOf(other.toString(), startIndex);
      } else if (cs instanceof StringBuilder) {
         return ((StringBuilder)cs).indexOf(other.toString(), startIndex);
      } else {
         return cs instanceof StringBuffer ? ((StringBuffer)cs).indexOf(other.toString(), startIndex) : cs.toString().indexOf(other.toString(), startIndex);
      }
   }

   static boolean regionMatches(CharSequence cs, boolean ignoreCase, int thisOffset, CharSequence other, int otherOffset, int length) {
      if ((cs instanceof String) && other instanceof String) {
         return ((String)cs).regionMatches(ignoreCase, thisOffset, (String)other, otherOffset, length);
      } else {
         int thisRemaining = cs.length() - thisOffset;
         int otherRemaining = other.length() - otherOffset;
         // Negative offsets, a negative length, or too few chars left in either sequence give
         // false rather than an exception.
         if (thisOffset >= 0 && otherOffset >= 0 && length >= 0 && thisRemaining >= length && otherRemaining >= length) {
            int index1 = thisOffset;
            int index2 = otherOffset;
            int remaining = length;

            while(remaining-- > 0) {
               char c1 = cs.charAt(index1++);
               char c2 = other.charAt(index2++);
               if (c1 == c2) {
                  continue;
               }

               if (!ignoreCase) {
                  return false;
               }

               // When two chars differ, the case-insensitive path compares them in upper case
               // first, then compares the lower case of those upper-case chars. A pair that
               // matches either way counts as equal.
               char u1 = Character.toUpperCase(c1);
               char u2 = Character.toUpperCase(c2);
               if (u1 != u2 && Character.toLowerCase(u1) != Character.toLowerCase(u2)) {
                  return false;
               }
            }

            return true;
         } else {
            return false;
         }
      }
   }
}
