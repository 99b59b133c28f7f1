/* Stand-in for ZBar's Java API (no registry serves one that runs on a JVM): the scanner's settings, as ZBar numbers them. */
package net.sourceforge.zbar;

public class Config {
    public static final int X_DENSITY = 0x100;
    public static final int Y_DENSITY = 0x101;
}
