package v0;

/**
 * A query: its SQL text, and the bind step that puts its arguments into a d_2.
 */
public interface e_2 {
    String b();

    void a(d_2 program);
}
