package se.melroro.common.misc;

import d7.k_2;

import java.util.Objects;

public abstract class FlowUtils {

    /**
     * filterPresent does no filtering: every item is wrapped by Maybe.of, which throws on null.
     */
    public static k_2 wrapWithFilter() {
        return observable -> filterPresent(observable);
    }

    private static d7.j_2 filterPresent(d7.g_2 observable) {
        return observable.p(x -> Maybe.of(x));
    }

    /**
     * Equality and hash cover both elements, and null elements are allowed.
     */
    public static class Pair2 {
        Object first, second;

        public Pair2(Object first, Object second) {
            this.first = first;
            this.second = second;
        }

        public Object getFirst() {
            return first;
        }

        public Object getSecond() {
            return second;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            Pair2 pair2 = (Pair2) o;
            return Objects.equals(first, pair2.first) &&
                    Objects.equals(second, pair2.second);
        }

        @Override
        public int hashCode() {
            return Objects.hash(first, second);
        }
    }
}
