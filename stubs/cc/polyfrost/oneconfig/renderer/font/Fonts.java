/*
 * Stand-in for OneConfig's cc.polyfrost.oneconfig.renderer.font.Fonts (not the real class), written
 * from BridgeLab's calls: only what the project and its tests/example use.
 */
package cc.polyfrost.oneconfig.renderer.font;

/** The font faces the UI draws with. */
public final class Fonts {
    public static final Font MEDIUM = new Font("Medium");
    public static final Font SEMIBOLD = new Font("SemiBold");

    private Fonts() {
    }
}
