/** Stand-in for CC: Tweaked's Colour (not the real program): the terminal palette colours the mod names. */
package dan200.computercraft.core.util;

public enum Colour {
    BLACK(0x111111);

    private final int hex;

    Colour(int hex) {
        this.hex = hex;
    }

    public int getHex() {
        return hex;
    }
}
