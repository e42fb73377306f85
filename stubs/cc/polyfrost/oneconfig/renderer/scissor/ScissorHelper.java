/*
 * Stand-in for OneConfig's cc.polyfrost.oneconfig.renderer.scissor.ScissorHelper (not the real
 * class), written from BridgeLab's calls: only what the project and its tests/example use.
 */
package cc.polyfrost.oneconfig.renderer.scissor;

/** Clipping for NanoVG drawing: a renderer stand-in, the calls do nothing. */
public final class ScissorHelper {
    public static final ScissorHelper INSTANCE = new ScissorHelper();

    private ScissorHelper() {
    }

    public void scissor(long vg, float x, float y, float width, float height) {
    }

    public void clearScissors(long vg) {
    }
}
