/*
 * Extends d_2's binding with methods for running a compiled statement.
 */
package v0;

public interface f_2 extends d_2 {
    int executeUpdateDelete();

    long V();
}
