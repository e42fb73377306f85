/*
 * Stand-in for OneConfig's cc.polyfrost.oneconfig.utils.color.ColorPalette (not the real class),
 * written from BridgeLab's calls: only what the project and its tests/example use.
 */
package cc.polyfrost.oneconfig.utils.color;

/**
 * The colours of a control in its normal, hovered and pressed states (ARGB ints, and the same as
 * RGBA floats 0..1). The shared palettes are plain statics so a theme can replace them.
 */
public class ColorPalette {
    public static ColorPalette PRIMARY = new ColorPalette("Primary", 0xFF1A67DB, 0xFF2F78E8, 0xFF1452B0);
    public static ColorPalette SECONDARY = new ColorPalette("Secondary", 0xFF2B3036, 0xFF363C44, 0xFF22262B);
    public static ColorPalette TERTIARY = new ColorPalette("Tertiary", 0xE6FFFFFF, 0xFFFFFFFF, 0xCCFFFFFF);
    public static ColorPalette PRIMARY_DESTRUCTIVE = new ColorPalette("Primary Destructive", 0xFFD92D20, 0xFFEF4444, 0xFFB42318);
    public static ColorPalette SECONDARY_DESTRUCTIVE = new ColorPalette("Secondary Destructive", 0xFF2B3036, 0xFF7A271A, 0xFF912018);
    public static ColorPalette TERTIARY_DESTRUCTIVE = new ColorPalette("Tertiary Destructive", 0xE6FFFFFF, 0xCCEF4444, 0xCCEF4444);

    private String name;
    private int colorNormal;
    private int colorHovered;
    private int colorPressed;
    private float[] colorNormalf;
    private float[] colorHoveredf;
    private float[] colorPressedf;

    public ColorPalette(String name, int colorNormal, int colorHovered, int colorPressed) {
        this.name = name;
        this.colorNormal = colorNormal;
        this.colorHovered = colorHovered;
        this.colorPressed = colorPressed;
        this.colorNormalf = toFloats(colorNormal);
        this.colorHoveredf = toFloats(colorHovered);
        this.colorPressedf = toFloats(colorPressed);
    }

    /** The colour for a control's state (pressed wins over hovered). */
    public int getColor(boolean hovered, boolean pressed) {
        return pressed ? colorPressed : hovered ? colorHovered : colorNormal;
    }

    private static float[] toFloats(int argb) {
        return new float[] {
                ((argb >> 16) & 0xFF) / 255f, ((argb >> 8) & 0xFF) / 255f, (argb & 0xFF) / 255f, ((argb >>> 24) & 0xFF) / 255f
        };
    }
}
