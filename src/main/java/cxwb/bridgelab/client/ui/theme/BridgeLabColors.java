/*
 * Holds the active colors as global ARGB ints that apply recomputes together from a Theme and an
 * accent color; the static initializer applies the dark theme with a green accent so the fields
 * are set before first use. Readers always see the result of the latest apply call. Derived shades
 * come from helpers that work on the red, green and blue channels and then set alpha explicitly.
 */
package cxwb.bridgelab.client.ui.theme;

public final class BridgeLabColors {
    public static final int TRANSPARENT = 0x00000000;

    /**
     * Written only by apply; some assignments there read earlier ones (BORDER_SOFT reads BORDER,
     * ROW_HOVER reads FIELD, WHITE_80 to WHITE_50 read WHITE), so their order matters.
     */
    public static int BACKGROUND;
    public static int PANEL;
    public static int SIDEBAR;
    public static int TOP_BAR;
    public static int CARD;
    public static int CARD_HOVER;
    public static int ROW_HOVER;
    public static int BORDER;
    public static int BORDER_SOFT;
    public static int FIELD;
    public static int FIELD_HOVER;
    public static int FIELD_PRESSED;
    public static int TOOLTIP;
    public static int TOOLTIP_TEXT;
    public static int TOOLTIP_BORDER;
    public static int CONTROL_TRACK;
    public static int CONTROL_TRACK_FILL;
    public static int TEXT;
    public static int TEXT_MUTED;
    public static int TEXT_DISABLED;
    public static int ACCENT;
    public static int ACCENT_HOVER;
    public static int ACCENT_ACTIVE;
    public static int ACCENT_SOFT;
    public static int DANGER;
    public static int WHITE;
    public static int WHITE_80;
    public static int WHITE_60;
    public static int WHITE_50;

    static {
        apply(Theme.DARK, 0xff22c55e);
    }

    private BridgeLabColors() {
    }

    public static void apply(Theme theme, int accentColor) {
        boolean light = theme == Theme.LIGHT;
        // Any alpha in the given accent is dropped and replaced by full opacity.
        int accent = normalize(accentColor);

        BACKGROUND = light ? rgb(245, 248, 247) : rgb(10, 13, 15);
        PANEL = light ? rgb(252, 253, 252) : rgb(17, 21, 25);
        SIDEBAR = withAlpha(light ? rgb(238, 244, 241) : rgb(20, 25, 28), 246);
        TOP_BAR = light ? rgb(255, 255, 255) : rgb(19, 24, 28);
        CARD = light ? rgb(248, 251, 249) : rgb(23, 29, 33);
        CARD_HOVER = light ? rgb(242, 247, 244) : rgb(28, 35, 40);
        BORDER = light ? rgb(183, 199, 191) : rgb(48, 58, 65);
        BORDER_SOFT = withAlpha(BORDER, light ? 88 : 102);
        FIELD = light ? rgb(232, 239, 236) : rgb(34, 42, 47);
        FIELD_HOVER = light ? rgb(226, 235, 231) : rgb(37, 46, 51);
        FIELD_PRESSED = light ? rgb(218, 229, 224) : rgb(27, 34, 39);
        TOOLTIP = withAlpha(light ? rgb(255, 255, 255) : rgb(29, 36, 41), 248);
        TOOLTIP_TEXT = light ? rgb(24, 34, 29) : rgb(243, 247, 245);
        TOOLTIP_BORDER = withAlpha(light ? rgb(180, 195, 187) : rgb(60, 72, 80), light ? 132 : 150);
        CONTROL_TRACK = light ? rgb(200, 214, 207) : rgb(43, 53, 59);
        CONTROL_TRACK_FILL = accent;

        TEXT = light ? rgb(18, 27, 23) : rgb(243, 247, 245);
        TEXT_MUTED = light ? rgb(72, 86, 79) : rgb(178, 188, 183);
        TEXT_DISABLED = withAlpha(light ? rgb(93, 108, 100) : rgb(148, 160, 154), 128);

        ACCENT = accent;
        // Hover moves away from the background: darker on the light theme and lighter on the dark
        // one.
        ACCENT_HOVER = light ? darken(accent, 0.06f) : lighten(accent, 0.08f);
        ACCENT_ACTIVE = darken(accent, light ? 0.12f : 0.16f);
        ACCENT_SOFT = withAlpha(accent, 51);
        // Mostly field color with a little accent, e.g. dark green channel 197*0.2 + 42*0.8 = 73,
        // then alpha 44.
        ROW_HOVER = withAlpha(light
                ? mix(accent, FIELD, 0.90f)
                : mix(accent, FIELD, 0.80f),
                light ? 34 : 44);

        DANGER = 0xffef4444;
        // On the light theme WHITE holds a near-black, so the WHITE_* shades derived from it are
        // dark there too.
        WHITE = light ? 0xff111b17 : 0xffffffff;
        WHITE_80 = withAlpha(WHITE, 0xcc);
        WHITE_60 = withAlpha(WHITE, 0x99);
        WHITE_50 = withAlpha(WHITE, 0x80);
    }

    private static int normalize(int color) {
        // Keeps the RGB bits and forces alpha to 0xff, e.g. 0x1222c55e becomes 0xff22c55e.
        return 0xff000000 | (color & 0x00ffffff);
    }

    private static int rgb(int red, int green, int blue) {
        return 0xff000000
                | ((red & 0xff) << 16)
                | ((green & 0xff) << 8)
                | (blue & 0xff);
    }

    private static int withAlpha(int color, int alpha) {
        // Replaces the alpha byte, keeping only the low 8 bits of alpha, e.g. alpha 51 gives 0x33
        // in the top byte.
        return ((alpha & 0xff) << 24) | (color & 0x00ffffff);
    }

    private static int mix(int foreground, int background, float backgroundWeight) {
        // The weight is clamped to 0..1 and the result is always fully opaque, whatever the
        // inputs' alpha.
        float bg = Math.max(0f, Math.min(1f, backgroundWeight));
        float fg = 1f - bg;
        int red = Math.round(((foreground >> 16) & 0xff) * fg + ((background >> 16) & 0xff) * bg);
        int green = Math.round(((foreground >> 8) & 0xff) * fg + ((background >> 8) & 0xff) * bg);
        int blue = Math.round((foreground & 0xff) * fg + (background & 0xff) * bg);
        return rgb(red, green, blue);
    }

    private static int lighten(int color, float amount) {
        return adjust(color, amount);
    }

    private static int darken(int color, float amount) {
        return adjust(color, -amount);
    }

    private static int adjust(int color, float amount) {
        int red = (color >> 16) & 0xff;
        int green = (color >> 8) & 0xff;
        int blue = color & 0xff;

        // Positive amounts move each channel toward 255, e.g. lightening 34 by 0.08 gives 34 +
        // round(221*0.08) = 52; negative amounts scale toward 0, e.g. darkening 197 by 0.16 gives
        // round(197*0.84) = 165.
        if (amount >= 0f) {
            red += Math.round((255 - red) * amount);
            green += Math.round((255 - green) * amount);
            blue += Math.round((255 - blue) * amount);
        }
        else {
            float keep = 1f + amount;
            red = Math.round(red * keep);
            green = Math.round(green * keep);
            blue = Math.round(blue * keep);
        }

        return rgb(clamp(red), clamp(green), clamp(blue));
    }

    /**
     * Keeps channels in 0..255 before rgb packs them.
     */
    private static int clamp(int value) {
        return Math.max(0, Math.min(255, value));
    }
}
