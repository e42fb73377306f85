/*
 * Stand-in for OneConfig's cc.polyfrost.oneconfig.renderer.LwjglManager (not the real class),
 * written from BridgeLab's calls: only what the project and its tests/example use.
 */
package cc.polyfrost.oneconfig.renderer;

import cc.polyfrost.oneconfig.renderer.scissor.ScissorHelper;

/**
 * Loader of the native renderer. There is no native renderer here, so INSTANCE stays null (the
 * project's bootstrap treats that as nothing to prepare).
 */
public class LwjglManager {
    public static LwjglManager INSTANCE;

    public NanoVGHelper getNanoVGHelper() {
        return NanoVGHelper.INSTANCE;
    }

    public ScissorHelper getScissorHelper() {
        return ScissorHelper.INSTANCE;
    }
}
