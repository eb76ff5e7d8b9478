/*
 * Small stream helpers: finding the index of the first list element that matches a predicate, and
 * cutting a stream short at the first element that fails a predicate.
 */
package se.melroro.common.misc;

import java.util.List;
import java.util.OptionalInt;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.IntStream;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

public abstract class StreamUtils {

    /**
     * Walks indexes 0 to size-1 and stops at the first hit; for list [a, b, c] and a predicate
     * matching b it gives 1, and an empty list gives an empty OptionalInt.
     */
    public static OptionalInt findFirstIndex(List<?> list, Predicate<?> predicate) {
        return IntStream.range(0, list.size())
                .filter(i -> testAt(predicate, list, i))
                .findFirst();
    }

    private static boolean testAt(Predicate<?> p, List<?> l, int i) {
        return ((Predicate<Object>) p).test(l.get(i));
    }

    // Passes elements on until the first one that fails the predicate.
    private static Spliterator filteringSpliterator(Spliterator spliterator, final Predicate predicate, final boolean includeFirstFailing) {
        return new Spliterators.AbstractSpliterator<Object>(spliterator.estimateSize(), 0) {
            boolean stillMatching = true;

            @Override
            public boolean tryAdvance(final Consumer<? super Object> consumer) {
                // Ends the stream once the predicate has failed or the source runs dry; the
                // failing element itself is passed on only when includeFirstFailing is set.
                return this.stillMatching
                        && spliterator.tryAdvance(item -> this.handle(predicate, consumer, includeFirstFailing, item))
                        && (this.stillMatching || includeFirstFailing);
            }

            private void handle(final java.util.function.Predicate<? super Object> predicate, final Consumer<? super Object> consumer, final boolean includeFirstFailing, final Object o) {
                if (predicate.test(o)) {
                    consumer.accept(o);
                } else {
                    if (includeFirstFailing) {
                        consumer.accept(o);
                    }
                    this.stillMatching = false;
                }
            }
        };
    }

    /**
     * For example, [1, 2, 5, 3] with x < 4 gives 1 and 2; the 3 after the 5 is never reached. The
     * result is sequential.
     */
    public static <T> Stream<T> filterWhile(final Stream<T> stream, final Predicate<? super T> predicate) {
        return StreamSupport.stream(filteringSpliterator(stream.spliterator(), predicate, false), false);
    }
}
