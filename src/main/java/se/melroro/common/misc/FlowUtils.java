/*
 * Provides small RxJava helpers. wrapWithFilter gives an ObservableTransformer that wraps each
 * item of an Observable in a present Maybe. Pair2 is a two-value holder with getters, whose
 * equality and hash come from both members.
 */
package se.melroro.common.misc;

import io.reactivex.rxjava3.core.ObservableTransformer;

import java.util.Objects;

public abstract class FlowUtils {

    public static ObservableTransformer wrapWithFilter() {
        // Used with compose(). The lambda defers to filterPresent, so each upstream item is
        // wrapped as it passes through.
        return observable -> filterPresent(observable);
    }

    private static io.reactivex.rxjava3.core.ObservableSource filterPresent(io.reactivex.rxjava3.core.Observable observable) {
        // Maybe.of rejects null, and RxJava does not emit null items, so every item becomes a
        // present Maybe and none is dropped.
        return observable.map(x -> Maybe.of(x));
    }

    public static class Pair2<A, B> {
        A first;
        B second;

        public Pair2(A first, B second) {
            this.first = first;
            this.second = second;
        }

        public A getFirst() {
            return first;
        }

        public B getSecond() {
            return second;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            Pair2<?, ?> pair2 = (Pair2<?, ?>) o;
            return Objects.equals(first, pair2.first) &&
                    Objects.equals(second, pair2.second);
        }

        @Override
        public int hashCode() {
            return Objects.hash(first, second);
        }
    }
}
