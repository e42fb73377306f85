/*
 * Immutable set of three colors for the normal, hovered and pressed states, kept both as ARGB ints
 * and as float arrays. The presets copy BridgeLabColors values once, when this class initializes,
 * so a later BridgeLabColors.apply does not change them.
 */
package cxwb.bridgelab.client.ui.theme;

public final class BridgeLabPalette {
    public static final BridgeLabPalette TRANSPARENT = new BridgeLabPalette("Transparent", 0x00000000, 0x00000000, 0x00000000);
    public static final BridgeLabPalette PRIMARY = new BridgeLabPalette("Primary", BridgeLabColors.ACCENT, BridgeLabColors.ACCENT_HOVER, BridgeLabColors.ACCENT_ACTIVE);
    public static final BridgeLabPalette SECONDARY = new BridgeLabPalette("Secondary", BridgeLabColors.FIELD, BridgeLabColors.FIELD_HOVER, BridgeLabColors.BORDER);
    public static final BridgeLabPalette TERTIARY = new BridgeLabPalette("Tertiary", BridgeLabColors.WHITE_80, BridgeLabColors.WHITE, BridgeLabColors.WHITE_60);
    public static final BridgeLabPalette DESTRUCTIVE = new BridgeLabPalette("Destructive", BridgeLabColors.DANGER, BridgeLabColors.DANGER, BridgeLabColors.DANGER);

    private final String name;
    private final int normal;
    private final int hovered;
    private final int pressed;
    /**
     * Float forms are computed once in the constructor; the getters return clones, so callers
     * cannot alter the stored arrays.
     */
    private final float[] normalf;
    private final float[] hoveredf;
    private final float[] pressedf;

    public BridgeLabPalette(String name, int normal, int hovered, int pressed) {
        this.name = name == null ? "Unnamed" : name;
        this.normal = normal;
        this.hovered = hovered;
        this.pressed = pressed;
        this.normalf = toFloatColor(normal);
        this.hoveredf = toFloatColor(hovered);
        this.pressedf = toFloatColor(pressed);
    }

    public int getNormalColor() { return normal; }
    public int getHoveredColor() { return hovered; }
    public int getPressedColor() { return pressed; }
    public float[] getNormalColorf() { return normalf.clone(); }
    public float[] getHoveredColorf() { return hoveredf.clone(); }
    public float[] getPressedColorf() { return pressedf.clone(); }

    /**
     * The order is red, green, blue, alpha (alpha last, unlike the int), each scaled to 0..1, e.g.
     * 0xff22c55e gives about {0.133, 0.773, 0.369, 1.0}.
     */
    private static float[] toFloatColor(int color) {
        return new float[] {
                ((color >> 16) & 0xff) / 255f,
                ((color >> 8) & 0xff) / 255f,
                (color & 0xff) / 255f,
                ((color >> 24) & 0xff) / 255f
        };
    }

    @Override
    public String toString() {
        // Colors print as signed decimal ints, so opaque colors show as negative numbers.
        return "BridgeLabPalette(name=" + name + ", normal=" + normal + ", hovered=" + hovered + ", pressed=" + pressed + ")";
    }
}
