/*
 * Immutable inclusive interval between two non-null values, ordered by a given comparator or by
 * natural ordering when none is given. The constructor sorts its two arguments into a lower and an
 * upper bound. contains checks both bounds inclusively, while equality and hashing look only at
 * the bounds. The hash code and string form are computed on first use and cached in transient
 * fields.
 */
package text;

import java.io.Serializable;
import java.util.Comparator;

public final class Range implements Serializable {
   private final Comparator comparator;
   private final Object lowerBound;
   private final Object upperBound;
   private transient int hashCache;
   private transient String stringCache;

   private Range(Object element1, Object element2, Comparator comparator) {
      if (element1 != null && element2 != null) {
         if (comparator == null) {
            this.comparator = NaturalOrdering.INSTANCE;
         } else {
            this.comparator = comparator;
         }

         // A result below 1 means "not greater", so equal elements keep their argument order.
         // Range.of(5, 1) becomes lower 1 and upper 5.
         if (this.comparator.compare(element1, element2) < 1) {
            this.lowerBound = element1;
            this.upperBound = element2;
         } else {
            this.lowerBound = element2;
            this.upperBound = element1;
         }

      } else {
         throw new IllegalArgumentException("Elements in a range must not be null: element1=" + element1 + ", element2=" + element2);
      }
   }

   public static Range of(Comparable element1, Comparable element2) {
      return of(element1, element2, (Comparator)null);
   }

   public static Range of(Object element1, Object element2, Comparator comparator) {
      return new Range(element1, element2, comparator);
   }

   public boolean contains(Object element) {
      // The tests "> -1" and "< 1" mean ">= 0" and "<= 0", so both ends are included: [1..5]
      // contains 1 and 5 but not 0 or 6. null is never contained.
      return element == null ? false : this.comparator.compare(element, this.lowerBound) > -1 && this.comparator.compare(element, this.upperBound) < 1;
   }

   @Override
   public boolean equals(Object obj) {
      if (obj == this) {
         return true;
      } else if (obj != null && obj.getClass() == Range.class) {
         Range other = (Range)obj;
         return this.lowerBound.equals(other.lowerBound) && this.upperBound.equals(other.upperBound);
      } else {
         return false;
      }
   }

   @Override
   public int hashCode() {
      int result = this.hashCache;
      // 0 marks "not computed yet", so a hash that really works out to 0 is recomputed on every
      // call.
      if (result == 0) {
         result = 17;
         result = 37 * result + Range.class.hashCode();
         result = 37 * result + this.lowerBound.hashCode();
         result = 37 * result + this.upperBound.hashCode();
         this.hashCache = result;
      }

      return result;
   }

   @Override
   public String toString() {
      String var1;
      if ((var1 = this.stringCache) == null) {
         var1 = "[" + this.lowerBound + ".." + this.upperBound + "]";
         this.stringCache = var1;
      }

      return var1;
   }

   private static enum NaturalOrdering implements Comparator {
      INSTANCE;

      private NaturalOrdering() {
      }

      @Override
      public int compare(Object o1, Object o2) {
         // Both values must be Comparable; otherwise the cast throws ClassCastException.
         return ((Comparable)o1).compareTo(o2);
      }
   }
}
