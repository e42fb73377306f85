/*
 * Stand-in for OneConfig's cc.polyfrost.oneconfig.renderer.font.Font (not the real class), written
 * from BridgeLab's calls: only what the project and its tests/example use.
 */
package cc.polyfrost.oneconfig.renderer.font;

/** A font face, known by name only (nothing is loaded). */
public class Font {
    public final String name;

    public Font(String name) {
        this.name = name;
    }
}
