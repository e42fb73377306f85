/*
 * Defines a OneConfig text HUD whose lines come from BridgeLabOneConfig.fillHudLines, drawn as a
 * rounded, bordered panel. Its border takes the accent color. The constructors set display flags
 * and geometry, then apply the dark style. Callers can later restyle, enable, move or clamp the
 * HUD's appearance values back into fixed ranges. Position reads return 10 for either coordinate
 * when no position object exists.
 */
package cxwb.bridgelab.client.ui.legacy.oneconfig;

import cc.polyfrost.oneconfig.config.core.OneColor;
import cc.polyfrost.oneconfig.hud.TextHud;

import cxwb.bridgelab.client.ui.theme.Theme;

import java.util.List;

public class BridgeLabHud extends TextHud {
    public BridgeLabHud() {
        this(true, 10, 10, 1f);
    }

    public BridgeLabHud(boolean enabled, int x, int y, float scale) {
        super(enabled, x, y);
        showInChat = true;
        showInDebug = false;
        showInGuis = false;
        ignoreCaching = true;
        background = true;
        rounded = true;
        border = true;
        cornerRadius = 8f;
        borderSize = 1f;
        paddingX = 8f;
        paddingY = 6f;
        setScale(scale, false);
        applyBridgeLabStyle(Theme.DARK, BridgeLabUiTheme.ACCENT_GREEN);
    }

    @Override
    protected void getLines(List<String> lines, boolean example) {
        BridgeLabOneConfig.fillHudLines(lines, example);
    }

    public void applyBridgeLabStyle(Theme theme) {
        applyBridgeLabStyle(theme, BridgeLabUiTheme.ACCENT_GREEN);
    }

    /**
     * Both themes use the same geometry and differ only in background and text color. The border
     * is the accent color at alpha 125 of 255.
     */
    public void applyBridgeLabStyle(Theme theme, int accentRgb) {
        // Any theme other than LIGHT, including null, gets the dark colors.
        if (theme == Theme.LIGHT) {
            bgColor = new OneColor(248, 250, 252, 238);
            borderColor = toColor(accentRgb, 125);
            color = new OneColor(17, 24, 39, 255);
            cornerRadius = 8f;
            borderSize = 1f;
            paddingX = 8f;
            paddingY = 6f;
            return;
        }
        bgColor = new OneColor(21, 22, 23, 235);
        borderColor = toColor(accentRgb, 125);
        color = new OneColor(248, 250, 252, 255);
        cornerRadius = 8f;
        borderSize = 1f;
        paddingX = 8f;
        paddingY = 6f;
    }

    public void setBridgeLabEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setBridgeLabPosition(int x, int y) {
        // Without a position object the call has no effect.
        if (position != null) {
            position.setPosition(x, y);
        }
    }

    /**
     * Pulls edited values back into range. A scale of 2.0 becomes 1.25, and a padding of -3
     * becomes 0.
     */
    public void clampBridgeLabAppearance() {
        setScale(clamp(scale, 0.6f, 1.25f), false);
        paddingX = clamp(paddingX, 0f, 12f);
        paddingY = clamp(paddingY, 0f, 12f);
        borderSize = clamp(borderSize, 0f, 3f);
        cornerRadius = clamp(cornerRadius, 0f, 12f);
    }

    public float getHudX() {
        return position == null ? 10f : position.getX();
    }

    public float getHudY() {
        return position == null ? 10f : position.getY();
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    private static OneColor toColor(int rgb, int alpha) {
        // Splits a packed 0xRRGGBB int into its bytes. For example, 0x22C55E gives red 34, green
        // 197 and blue 94. Any bits above the low 24 are ignored.
        return new OneColor((rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF, alpha);
    }
}
