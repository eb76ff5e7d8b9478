/*
 * Three-argument function; ItemAdapter uses it for its layout factories.
 */
package app.ui;

public interface TriFunction<T, U, V, R> {
    R apply(T t, U u, V v);
}
