// Stand-in for ZBar's Java binding (no JVM build is served): the configuration keys QrScanFragment sets.
package net.sourceforge.zbar;

public class Config {
    public static final int ENABLE = 0;
    public static final int X_DENSITY = 0x100;
    public static final int Y_DENSITY = 0x101;
}
