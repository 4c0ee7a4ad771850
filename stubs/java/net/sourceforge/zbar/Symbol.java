// Stand-in for ZBar's Java binding (no JVM build is served): one decoded symbol and its text.
package net.sourceforge.zbar;

public class Symbol {
    public static final int NONE = 0;
    public static final int QRCODE = 64;

    private final String data;

    Symbol(String data) {
        this.data = data;
    }

    public String getData() {
        return data;
    }
}
