/*
 * Stand-in for OneConfig's cc.polyfrost.oneconfig.renderer.NanoVGHelper (not the real class),
 * written from BridgeLab's calls: only what the project and its tests/example use.
 */
package cc.polyfrost.oneconfig.renderer;

import cc.polyfrost.oneconfig.renderer.font.Font;

import java.util.ArrayList;
import java.util.List;
import java.util.function.LongConsumer;

/**
 * The NanoVG renderer as a plain stand-in: shapes and images draw nothing. Text drawn since the
 * current frame started (setupAndDraw starts one) is kept in drawnText, with its position in
 * window pixels (after scale()). Text width is computed from the text and the size.
 */
public final class NanoVGHelper {
    public static final NanoVGHelper INSTANCE = new NanoVGHelper();

    /** Host side: the text drawn in the current frame, in drawing order. */
    public final List<DrawnText> drawnText = new ArrayList<DrawnText>();

    private float scaleX = 1f;
    private float scaleY = 1f;

    private NanoVGHelper() {
    }

    /** One drawText call: the text, where it went (window pixels) and its size. */
    public static final class DrawnText {
        public final String text;
        public final float x;
        public final float y;
        public final float size;

        DrawnText(String text, float x, float y, float size) {
            this.text = text;
            this.x = x;
            this.y = y;
            this.size = size;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    /** Host side: just the strings of drawnText. */
    public List<String> drawnStrings() {
        List<String> strings = new ArrayList<String>();
        for (DrawnText text : drawnText) {
            strings.add(text.text);
        }
        return strings;
    }

    /** Starts a frame (clears drawnText and the transform) and gives drawing a context handle. */
    public void setupAndDraw(boolean mcScaling, LongConsumer drawing) {
        // The mcScaling flag is ignored and the handle passed on is always 1, while OneConfig's
        // helper opens a real NanoVG frame and applies the game's GUI scale when mcScaling is
        // true.
        drawnText.clear();
        scaleX = 1f;
        scaleY = 1f;
        drawing.accept(1L);
    }

    public void drawText(long vg, String text, float x, float y, int color, float size, Font font) {
        if (text != null) {
            drawnText.add(new DrawnText(text, x * scaleX, y * scaleY, size * scaleY));
        }
    }

    /** Half the font size per character. */
    public float getTextWidth(long vg, String text, float size, Font font) {
        return text == null ? 0f : text.length() * size * 0.5f;
    }

    public void scale(long vg, float x, float y) {
        scaleX *= x;
        scaleY *= y;
    }

    public void resetTransform(long vg) {
        scaleX = 1f;
        scaleY = 1f;
    }

    /**
     * This and the other shape and image calls below draw and record nothing, unlike OneConfig,
     * which renders them through NanoVG.
     */
    public void drawRoundedRect(long vg, float x, float y, float width, float height, int color, float radius) {
    }

    public void drawHollowRoundRect(long vg, float x, float y, float width, float height, int color, float radius, float thickness) {
    }

    public void drawDropShadow(long vg, float x, float y, float width, float height, float blur, float spread, float cornerRadius) {
    }

    public void drawLine(long vg, float x1, float y1, float x2, float y2, float width, int color) {
    }

    public void drawCircle(long vg, float x, float y, float radius, int color) {
    }

    public void drawHollowEllipse(long vg, float x, float y, float radiusX, float radiusY, int color, float thickness) {
    }

    public void drawImage(long vg, String filePath, float x, float y, float width, float height) {
    }

    public void drawRoundImage(long vg, String filePath, float x, float y, float width, float height, float radius, Class<?> clazz) {
    }
}
