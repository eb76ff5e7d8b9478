// Stand-in for zbar's Symbol (see ImageScanner): one decoded code, its type and its text.
package net.sourceforge.zbar;

import java.nio.charset.StandardCharsets;

public class Symbol {
    public static final int EAN13 = 13;

    private final int type;
    private final String data;

    Symbol(int type, String data) {
        this.type = type;
        this.data = data;
    }

    public int getType() {
        return type;
    }

    public String getData() {
        return data;
    }

    public byte[] getDataBytes() {
        return data.getBytes(StandardCharsets.UTF_8);
    }
}
