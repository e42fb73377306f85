/*
 * Stand-in for OneConfig's cc.polyfrost.oneconfig.config.core.OneColor (not the real class), written from
 * BridgeLab's calls: only what the project and its tests/example use.
 */
package cc.polyfrost.oneconfig.config.core;

/** An RGBA colour (each channel 0..255). */
public class OneColor {
    /** Packed as 0xAARRGGBB. */
    private final int rgba;

    public OneColor(int red, int green, int blue, int alpha) {
        // Packs ARGB, unlike OneConfig's OneColor, which stores HSBA.
        this.rgba = ((alpha & 0xFF) << 24) | ((red & 0xFF) << 16) | ((green & 0xFF) << 8) | (blue & 0xFF);
    }
}
