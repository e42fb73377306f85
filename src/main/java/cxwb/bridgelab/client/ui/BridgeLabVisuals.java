/*
 * Shared drawing helpers for the BridgeLab UI on top of OneConfig's NanoVG renderer: baseline
 * placement for vertically centered text, ARGB color blending and small icons drawn from lines.
 * motion keeps per-key animation values in one static map, so callers name each animated property
 * with a unique string and must call it once per frame to advance it.
 */
package cxwb.bridgelab.client.ui;

import cc.polyfrost.oneconfig.renderer.NanoVGHelper;
import cc.polyfrost.oneconfig.renderer.font.Font;

import java.util.HashMap;
import java.util.Map;

public final class BridgeLabVisuals {
   /**
    * Entries are created on first use, start at 0 and are never removed.
    */
   private static final Map<String, Float> MOTION = new HashMap<>();

   private BridgeLabVisuals() {
   }

   /**
    * Vertical middle plus an eighth of the font size; for a 36 px row at y = 0 with 14 px text the
    * baseline is 19.75.
    */
   public static float textBaseline(float y, float height, float fontSize) {
      return y + height / 2.0F + fontSize / 8.0F;
   }

   public static void drawCenteredText(long vg, String text, float x, float y, float width, float height, int color, float fontSize, Font font) {
      NanoVGHelper renderer = NanoVGHelper.INSTANCE;
      String safeText = text == null ? "" : text;
      float textWidth = renderer.getTextWidth(vg, safeText, fontSize, font);
      renderer.drawText(vg, safeText, x + (width - textWidth) / 2.0F, textBaseline(y, height, fontSize), color, fontSize, font);
   }

   /**
    * Each call moves the stored value 24% of the way to target and snaps it within 0.01, so going
    * from 0 to 1 takes 17 calls (0.24, 0.42, 0.56, ...). Speed depends on how often it is called,
    * not on elapsed time.
    */
   public static float motion(String key, float target) {
      Float current = MOTION.get(key);
      float value = current == null ? 0.0F : current;
      value += (target - value) * 0.24F;
      if (Math.abs(value - target) < 0.01F) {
         value = target;
      }

      MOTION.put(key, value);
      return value;
   }

   /**
    * Interpolates alpha, red, green and blue separately, with amount clamped to 0..1. mix(0,
    * 0xFF202020, 0.5) gives 0x80101010, so blending from 0 also fades the alpha in.
    */
   public static int mix(int from, int to, float amount) {
      float t = clamp(amount, 0.0F, 1.0F);
      int a = lerp(from >>> 24 & 0xFF, to >>> 24 & 0xFF, t);
      int r = lerp(from >>> 16 & 0xFF, to >>> 16 & 0xFF, t);
      int g = lerp(from >>> 8 & 0xFF, to >>> 8 & 0xFF, t);
      int b = lerp(from & 0xFF, to & 0xFF, t);
      return a << 24 | r << 16 | g << 8 | b;
   }

   /**
    * Replaces the top byte with alpha clamped to 0..255 and keeps the RGB bits.
    */
   public static int withAlpha(int color, int alpha) {
      return clamp(alpha, 0, 255) << 24 | color & 0xFFFFFF;
   }

   public static float clamp01(float value) {
      return clamp(value, 0.0F, 1.0F);
   }

   /**
    * Draws a two-stroke chevron inside a size-by-size box, spanning 28% to 72% across and 38% to
    * 62% down; up puts the tip at the top.
    */
   public static void drawChevron(long vg, float x, float y, float size, boolean up, int color) {
      NanoVGHelper renderer = NanoVGHelper.INSTANCE;
      float leftX = x + size * 0.28F;
      float centerX = x + size * 0.5F;
      float rightX = x + size * 0.72F;
      float topY = y + size * 0.38F;
      float bottomY = y + size * 0.62F;
      if (up) {
         renderer.drawLine(vg, leftX, bottomY, centerX, topY, 2.0F, color);
         renderer.drawLine(vg, centerX, topY, rightX, bottomY, 2.0F, color);
      } else {
         renderer.drawLine(vg, leftX, topY, centerX, bottomY, 2.0F, color);
         renderer.drawLine(vg, centerX, bottomY, rightX, topY, 2.0F, color);
      }

   }

   /**
    * A ring of radius 0.28 * size with a handle running down and to the right, from 63% to 82% of
    * the box.
    */
   public static void drawSearchIcon(long vg, float x, float y, float size, int color) {
      NanoVGHelper renderer = NanoVGHelper.INSTANCE;
      float centerX = x + size * 0.45F;
      float centerY = y + size * 0.44F;
      renderer.drawHollowEllipse(vg, centerX, centerY, size * 0.28F, size * 0.28F, color, 1.7F);
      renderer.drawLine(vg, x + size * 0.63F, y + size * 0.64F, x + size * 0.82F, y + size * 0.83F, 1.9F, color);
   }

   private static int lerp(int from, int to, float amount) {
      return Math.round(from + (to - from) * amount);
   }

   private static int clamp(int value, int min, int max) {
      return Math.max(min, Math.min(max, value));
   }

   private static float clamp(float value, float min, float max) {
      return Math.max(min, Math.min(max, value));
   }
}
