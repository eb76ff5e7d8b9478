/*
 * Declares a listener whose many overloaded callbacks all have empty default bodies, so an
 * implementer overrides only the ones it needs. The callbacks are mostly named a through h, are
 * told apart by parameter types, and nearly all take an a_2 first. a_2 is a value type with
 * field-by-field equality. b_3 pairs a key set with its own SparseArray holding one a_2-typed
 * entry per key. Callbacks marked deprecated also do nothing by default and do not forward to any
 * other overload.
 */
package com.applovin.exoplayer2.a;

import android.util.SparseArray;

import com.applovin.exoplayer2.ab;
import com.applovin.exoplayer2.ac;
import com.applovin.exoplayer2.ak;
import com.applovin.exoplayer2.am;
import com.applovin.exoplayer2.an;
import com.applovin.exoplayer2.ba_2;
import com.applovin.exoplayer2.c.e_2;
import com.applovin.exoplayer2.c.h_2;
import com.applovin.exoplayer2.common.base.Objects;
import com.applovin.exoplayer2.h.ad;
import com.applovin.exoplayer2.h.j_2;
import com.applovin.exoplayer2.h.m_2;
import com.applovin.exoplayer2.h.p_2;
import com.applovin.exoplayer2.m.o_2;
import com.applovin.exoplayer2.v_2;

import java.io.IOException;

/**
 * A listener for playback and load events; all callbacks do nothing by default.
 */
public interface b_2 {
    @Deprecated
    default void a(a_2 eventTime) {}

    @Deprecated
    default void b(a_2 eventTime) {}

    @Deprecated
    default void c(a_2 eventTime) {}

    default void d(a_2 eventTime) {}

    default void e(a_2 eventTime) {}

    default void f(a_2 eventTime) {}

    /**
     * Overloads share names and differ only in parameter types, so which callback a call reaches
     * depends on the static types of its arguments. Changing a parameter type can quietly send
     * calls to a different method.
     */
    default void a(a_2 eventTime, float value) {}

    default void b(a_2 eventTime, int value) {}

    default void c(a_2 eventTime, int value) {}

    @Deprecated
    default void d(a_2 eventTime, int value) {}

    default void e(a_2 eventTime, int value) {}

    default void f(a_2 eventTime, int value) {}

    default void a(a_2 eventTime, int value) {}

    default void b(a_2 eventTime, int value, long first, long second) {}

    default void c(a_2 eventTime, e_2 value) {}

    default void d(a_2 eventTime, e_2 value) {}

    default void e(a_2 eventTime, boolean value) {}

    default void a(a_2 eventTime, int first, int second) {}

    @Deprecated
    default void b(a_2 eventTime, int first, e_2 second) {}

    default void c(a_2 eventTime, j_2 first, m_2 second) {}

    default void d(a_2 eventTime, Exception e) {}

    @Deprecated
    default void a(a_2 eventTime, int first, int second, int third, float value) {}

    default void b(a_2 eventTime, e_2 value) {}

    default void c(a_2 eventTime, Exception e) {}

    @Deprecated
    default void d(a_2 eventTime, boolean value) {}

    default void a(a_2 eventTime, int first, long second) {}

    default void b(a_2 eventTime, j_2 first, m_2 second) {}

    default void c(a_2 eventTime, boolean value) {}

    default void a(a_2 eventTime, int value, long first, long second) {}

    @Deprecated
    default void b(a_2 eventTime, v_2 value) {}

    @Deprecated
    default void a(a_2 eventTime, int first, e_2 second) {}

    default void b(a_2 eventTime, v_2 first, h_2 second) {}

    @Deprecated
    default void a(a_2 eventTime, int first, v_2 second) {}

    default void b(a_2 eventTime, Exception e) {}

    @Deprecated
    default void a(a_2 eventTime, int first, String s, long second) {}

    default void b(a_2 eventTime, String s) {}

    default void a(a_2 eventTime, long value) {}

    @Deprecated
    default void b(a_2 eventTime, String s, long value) {}

    default void a(a_2 eventTime, long first, int second) {}

    default void b(a_2 eventTime, String s, long first, long second) {}

    default void a(a_2 eventTime, ab first, int second) {}

    default void b(a_2 eventTime, boolean value) {}

    default void a(a_2 eventTime, ac value) {}

    default void b(a_2 eventTime, boolean first, int second) {}

    default void a(a_2 eventTime, ak value) {}

    default void a(a_2 eventTime, am value) {}

    default void a(a_2 eventTime, an.a_2 value) {}

    default void a(a_2 eventTime, an.e_2 first, an.e_2 second, int third) {}

    default void a(a_2 eventTime, e_2 value) {}

    default void a(a_2 eventTime, com.applovin.exoplayer2.g.a_2 value) {}

    default void a(a_2 eventTime, ad first, com.applovin.exoplayer2.j.h_2 second) {}

    default void a(a_2 eventTime, j_2 first, m_2 second) {}

    default void a(a_2 eventTime, j_2 first, m_2 second, IOException e, boolean value) {}

    default void a(a_2 eventTime, m_2 value) {}

    default void a(a_2 eventTime, o_2 value) {}

    @Deprecated
    default void a(a_2 eventTime, v_2 value) {}

    default void a(a_2 eventTime, v_2 first, h_2 second) {}

    default void a(a_2 eventTime, Exception e) {}

    default void a(a_2 eventTime, Object o, long value) {}

    default void a(a_2 eventTime, String s) {}

    @Deprecated
    default void a(a_2 eventTime, String s, long value) {}

    default void a(a_2 eventTime, String s, long first, long second) {}

    default void a(a_2 eventTime, boolean value) {}

    @Deprecated
    default void a(a_2 eventTime, boolean first, int second) {}

    /**
     * The only callback without an a_2 first argument; it receives an an and a b_3 instead.
     */
    default void a(an source, b_3 events) {}

    default void g(a_2 eventTime) {}

    default void h(a_2 eventTime) {}

    /**
     * Times and timelines at the moment an event happened.
     */
    final class a_2 {
        /**
         * Ten final fields set once in the constructor; a_2 has no setters, so these references
         * never change after construction.
         */
        public final long a;
        public final ba_2 b;
        public final int c;
        public final p_2.a_2 d;
        public final long e;
        public final ba_2 f;
        public final int g;
        public final p_2.a_2 h;
        public final long i;
        public final long j;

        /**
         * Stores each argument as given, with no checks or copies.
         */
        public a_2(long a, ba_2 b, int c, p_2.a_2 d, long e, ba_2 f, int g, p_2.a_2 h, long i, long j) {
            this.a = a;
            this.b = b;
            this.c = c;
            this.d = d;
            this.e = e;
            this.f = f;
            this.g = g;
            this.h = h;
            this.i = i;
            this.j = j;
        }

        /**
         * Equal only to an object of exactly class a_2 (getClass, not instanceof) whose six
         * primitive fields match by != and whose four reference fields match by Objects.equal.
         * result is never changed, so the ternary yields true only when no field differs.
         */
        @Override
        public boolean equals(Object o) {
            boolean result = true;
            if (this == o) {
                return true;
            }
            if (o != null) {
                Class type = o.getClass();
                if (a_2.class == type) {
                    a_2 other = (a_2) o;
                    return a != other.a || this.c != other.c || e != other.e || g != other.g || i != other.i || j != other.j
                            || !Objects.equal(b, other.b) || !Objects.equal(d, other.d) || !Objects.equal(f, other.f)
                            || !Objects.equal(h, other.h) ? false : result;
                }
            }
            return false;
        }

        @Override
        public int hashCode() {
            // Hashes the same ten fields that equals compares, so equal instances give equal
            // hashes; primitives are boxed for the varargs call.
            return Objects.hashCode(Long.valueOf(a), b, Integer.valueOf(c), d, Long.valueOf(e), f, Integer.valueOf(g),
                    h, Long.valueOf(i), Long.valueOf(j));
        }
    }

    /**
     * A set of event keys, each mapped to its event time.
     */
    final class b_3 {
        /**
         * The key set given to the constructor, kept as passed.
         */
        private final com.applovin.exoplayer2.l.m_2 a;
        private final SparseArray<a_2> b;

        /**
         * Builds a new SparseArray sized to keys.a(). For each i below keys.a(), it stores under
         * key keys.b(i) what com.applovin.exoplayer2.l.a_2.b returns for eventTimes.get(key), and
         * a key missing from eventTimes passes null to that call. Later changes to eventTimes do
         * not reach b.
         */
        public b_3(com.applovin.exoplayer2.l.m_2 keys, SparseArray<a_2> eventTimes) {
            a = keys;
            SparseArray<a_2> copy = new SparseArray<>(keys.a());
            for (int i = 0; i < keys.a(); i++) {
                int key = keys.b(i);
                copy.append(key, com.applovin.exoplayer2.l.a_2.b(eventTimes.get(key)));
            }
            b = copy;
        }
    }
}
