/*
 * Stand-in for OneConfig's cc.polyfrost.oneconfig.renderer.asset.SVG (not the real class), written
 * from BridgeLab's calls: only what the project and its tests/example use.
 */
package cc.polyfrost.oneconfig.renderer.asset;

/** An SVG icon, known by its resource path only (nothing is loaded). */
public class SVG {
    public final String filePath;

    public SVG(String filePath) {
        this.filePath = filePath;
    }
}
