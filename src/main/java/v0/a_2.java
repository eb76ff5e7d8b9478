/*
 * Holds a SQL string with optional bind arguments. When a(d_2) is called, it pushes each argument
 * into the given binder according to its Java type. The static bind method walks the array in
 * order and passes 1-based positions. For each value, c chooses one of the five binder calls.
 */
package v0;

public final class a_2 implements e_2 {
    private final String b;
    private final Object[] c;

    public a_2(String sql) {
        this(sql, null);
    }

    public a_2(String sql, Object[] bindArgs) {
        this.b = sql;
        this.c = bindArgs;
    }

    @Override public String b() {
        return b;
    }

    @Override public void a(d_2 binder) {
        bind(binder, c);
    }

    public static void bind(d_2 binder, Object[] bindArgs) {
        // A null array binds nothing, which is what the SQL-only constructor leads to.
        if (bindArgs == null) {
            return;
        }

        // Bind indices start at 1
        for (int i = 0, size = bindArgs.length; i < size; ) {
            // The pre-increment passes i+1 while reading element i, so element 0 binds at position
            // 1 and element 2 at position 3.
            c(binder, ++i, bindArgs[i - 1]);
        }
    }

    private static void c(d_2 binder, int index, Object argument) {
        if (argument == null) {
            binder.bindNull(index);
        } else if (argument instanceof byte[]) {
            binder.bindBlob(index, (byte[]) argument);
        } else if (argument instanceof Float) {
            binder.bindDouble(index, (Float) argument);
        } else if (argument instanceof Double) {
            binder.bindDouble(index, (Double) argument);
        } else if (argument instanceof Long) {
            binder.bindLong(index, (Long) argument);
        } else if (argument instanceof Integer) {
            binder.bindLong(index, (Integer) argument);
        } else if (argument instanceof Short) {
            binder.bindLong(index, (Short) argument);
        } else if (argument instanceof Byte) {
            binder.bindLong(index, (Byte) argument);
        } else if (argument instanceof String) {
            binder.bindString(index, (String) argument);
        } else if (argument instanceof Boolean) {
            // Booleans bind as integers: true becomes 1 and false becomes 0.
            final boolean bool = (Boolean) argument;
            binder.bindLong(index, bool ? 1 : 0);
        } else {
            // Any other type fails here, and arguments at earlier positions stay bound.
            throw new IllegalArgumentException("Cannot bind " + argument + " at index " + index
                    + " Supported types: null, byte[], float, double, long, int, short, byte, string");
        }
    }
}
