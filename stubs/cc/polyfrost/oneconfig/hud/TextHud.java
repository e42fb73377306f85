/*
 * Stand-in for OneConfig's cc.polyfrost.oneconfig.hud.TextHud (not the real class), written from
 * BridgeLab's calls: only what the project and its tests/example use.
 */
package cc.polyfrost.oneconfig.hud;

import cc.polyfrost.oneconfig.config.core.OneColor;

import java.util.List;

/** A HUD element showing lines of text; it holds its state, nothing here draws it. */
public abstract class TextHud {
    protected boolean enabled;
    protected Position position;
    protected float scale = 1f;
    protected boolean showInChat;
    protected boolean showInDebug;
    protected boolean showInGuis;
    protected boolean ignoreCaching;
    protected boolean background;
    protected boolean rounded;
    protected boolean border;
    protected float cornerRadius;
    protected float borderSize;
    protected float paddingX;
    protected float paddingY;
    protected OneColor bgColor;
    protected OneColor borderColor;
    protected OneColor color;

    public TextHud(boolean enabled, int x, int y) {
        this.enabled = enabled;
        this.position = new Position(x, y);
    }

    /** Adds the lines to show (sample lines when example is true). */
    protected abstract void getLines(List<String> lines, boolean example);

    /** example is true when scaling the preview only. */
    public void setScale(float scale, boolean example) {
        this.scale = scale;
    }

    public float getScale() {
        return scale;
    }
}
