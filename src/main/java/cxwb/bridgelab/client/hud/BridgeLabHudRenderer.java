/*
 * Draws a rounded status card from the detection engine's state and the config, or a small key
 * hint card when the HUD is turned off. measureHudCard chooses the texts, wraps and trims them
 * with a per-character width estimate, and sizes the card. clampHudBounds then fits the scaled
 * card on screen, and the static drawHudCard paints it through NanoVGHelper. The editor preview
 * reuses the same measure, bounds and draw methods. Static helpers convert between base and
 * runtime UI coordinates. Theme colors are pushed into BridgeLabColors before each draw.
 */
package cxwb.bridgelab.client.hud;

import cc.polyfrost.oneconfig.renderer.NanoVGHelper;
import cc.polyfrost.oneconfig.renderer.font.Fonts;

import cxwb.bridgelab.client.ui.BridgeLabGui;
import cxwb.bridgelab.client.ui.BridgeLabVisuals;
import cxwb.bridgelab.client.ui.theme.BridgeLabColors;
import cxwb.bridgelab.core.config.BridgeLabConfig;
import cxwb.bridgelab.features.detection.BridgeLabDetectionEngine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.LongConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.ScaledResolution;

import org.lwjgl.input.Keyboard;

/**
 * Renders the main BridgeLab runtime HUD.
 */
public class BridgeLabHudRenderer {
  /**
   * Base UI coordinates are defined at scale factor 2, so getUiScaleCompensation gives 1.0 at
   * factor 2, 2.0 at factor 1 and 0.5 at factor 4.
   */
  private static final float UI_REFERENCE_SCALE_FACTOR = 2.0f;
  private static final int HUD_MARGIN = 8;
  /**
   * The measured card width is always clamped to the range 238..300 unscaled units.
   */
  private static final int HUD_MIN_WIDTH = 238;
  private static final int HUD_MAX_WIDTH = 300;
  /**
   * Hint text that wraps to more than this many lines is cut, and the last kept line is
   * re-trimmed.
   */
  private static final int HUD_MAX_HINT_LINES = 2;
  private static final int HUD_PADDING = 12;
  private static final int HUD_RADIUS = 11;
  /**
   * Used both for hint line offsets in drawHudCard and for card height in measureHudCard, so the
   * two stay in step.
   */
  private static final int LINE_GAP = 13;

  /**
   * Top-left corner after clamping, plus the card's scaled size.
   */
  public static final class HudBounds {
    public final int x;
    public final int y;
    public final int width;
    public final int height;

    public HudBounds(int x, int y, int width, int height) {
      this.x = x;
      this.y = y;
      this.width = width;
      this.height = height;
    }
  }

  /**
   * Immutable measurement result produced only by measureHudCard. Scaled size is rounded once
   * here; for example, raw 238 x 74 at scale 1.25 gives 298 x 93.
   */
  public static final class HudCard {
    public final int rawWidth;
    public final int rawHeight;
    public final int scaledWidth;
    public final int scaledHeight;
    public final float renderScale;
    public final String title;
    public final String stateText;
    public final String primaryText;
    public final String secondaryText;
    /**
     * May be the shared immutable empty list, so callers must only read it.
     */
    public final List<String> hintLines;
    public final int stateColor;

    private HudCard(int rawWidth,
                    int rawHeight,
                    float renderScale,
                    String title,
                    String stateText,
                    String primaryText,
                    String secondaryText,
                    List<String> hintLines,
                    int stateColor) {
      this.rawWidth = rawWidth;
      this.rawHeight = rawHeight;
      this.renderScale = renderScale;
      this.scaledWidth = Math.round(rawWidth * renderScale);
      this.scaledHeight = Math.round(rawHeight * renderScale);
      this.title = title;
      this.stateText = stateText;
      this.primaryText = primaryText;
      this.secondaryText = secondaryText;
      this.hintLines = hintLines;
      this.stateColor = stateColor;
    }
  }

  /**
   * Shared by all instance methods for screen size and state checks.
   */
  private final Minecraft mc = Minecraft.func_71410_x();
  private final BridgeLabDetectionEngine engine;
  private final BridgeLabConfig config;

  /**
   * Creates the HUD renderer for the shared runtime state.
   */
  public BridgeLabHudRenderer(BridgeLabDetectionEngine engine, BridgeLabConfig config) {
    this.engine = engine;
    this.config = config;
  }

  /**
   * Draws the HUD when gameplay state requires it.
   */
  public void render() {
    // Skips drawing when the flag on field_71474_y is set, when field_71439_g is null, or while a
    // BridgeLabGui screen is open.
    if (mc.field_71474_y.field_74319_N || mc.field_71439_g == null || mc.field_71462_r instanceof BridgeLabGui) {
      return;
    }

    // With the HUD off, the first-run hint is drawn instead, and it checks its own config flag.
    if (!config.isHudEnabled()) {
      renderFirstRunHint();
      return;
    }

    // Must run before measuring, because getStateColor and all draw calls read the BridgeLabColors
    // statics.
    BridgeLabColors.apply(config.getTheme(), config.getAccentColor());
    try {
      NanoVGHelper.INSTANCE.setupAndDraw(true, vg -> {
        // Measured inside the draw callback each frame so the texts follow the live engine state.
        // It passes active and editor as false, so no outline is drawn.
        HudCard card = measureHudCard(config.getHudScale());
        HudBounds bounds = clampHudBounds(config.getHudX(), config.getHudY(), card);
        drawHudCard(vg, card, bounds.x, bounds.y, card.renderScale, false, false);
      });
    } catch (Throwable t) {
      // Rendering failures are ignored.
    }
  }

  private void renderFirstRunHint() {
    if (!config.isFirstRunHintEnabled()) {
      return;
    }

    BridgeLabColors.apply(config.getTheme(), config.getAccentColor());
    final String text = "BridgeLab - Press " + describeKey(config.getOpenPanelKeyCode());
    // The width is at least 190, or the estimated text width at size 12 plus 18 units of padding
    // when that is larger.
    final int hintWidth = Math.round(Math.max(190.0f, estimateTextWidth(text, 12.0f) + 18.0f));
    final int hintHeight = 22;
    // Ten base units, converted by the scale compensation, so at scale factor 1 the hint sits 20
    // pixels from the corner.
    final int hintX = scaleBaseUiCoordinate(mc, 10);
    final int hintY = scaleBaseUiCoordinate(mc, 10);
    try {
      NanoVGHelper.INSTANCE.setupAndDraw(true, vg -> {
        NanoVGHelper renderer = NanoVGHelper.INSTANCE;
        renderer.drawDropShadow(vg, hintX, hintY, hintWidth, hintHeight, 10.0f, 0.0f, 4.0f);
        renderer.drawRoundedRect(vg, hintX, hintY, hintWidth, hintHeight, BridgeLabVisuals.withAlpha(BridgeLabColors.CARD, 236), 8.0f);
        renderer.drawHollowRoundRect(vg, hintX, hintY, hintWidth, hintHeight, BridgeLabColors.BORDER_SOFT, 8.0f, 1.0f);
        // A 3-unit accent strip along the left edge.
        renderer.drawRoundedRect(vg, hintX, hintY, 3.0f, hintHeight, BridgeLabColors.ACCENT, 8.0f);
        renderer.drawText(vg, text, hintX + 9.0f, hintY + 14.5f, BridgeLabColors.TEXT, 12.0f, Fonts.MEDIUM);
      });
    } catch (Throwable t) {
      // Rendering failures are ignored.
    }
  }

  /**
   * Measures the runtime HUD using the current plugin state.
   */
  public HudCard measureHudCard(float scale) {
    // A null engine falls back to IDLE and a null snapshot, so measuring still works.
    BridgeLabDetectionEngine.BridgingState state = engine == null ? BridgeLabDetectionEngine.BridgingState.IDLE : engine.getState();
    BridgeLabDetectionEngine.DebugSnapshot snapshot = engine == null ? null : engine.getLastDebugSnapshot();
    return measureHudCard(state, snapshot, scale, false);
  }

  /**
   * Measures the HUD editor preview card using the current plugin state.
   */
  public HudCard measureEditorPreviewCard(float scale) {
    // Same as measureHudCard except for editor mode, which substitutes "Live HUD preview" for an
    // empty hint so the preview always shows a hint row.
    BridgeLabDetectionEngine.BridgingState state = engine == null ? BridgeLabDetectionEngine.BridgingState.IDLE : engine.getState();
    BridgeLabDetectionEngine.DebugSnapshot snapshot = engine == null ? null : engine.getLastDebugSnapshot();
    return measureHudCard(state, snapshot, scale, true);
  }

  /**
   * Returns the current runtime HUD bounds.
   */
  public HudBounds getHudBounds() {
    // Uses the stored position and scale, so it matches what render draws.
    return clampHudBounds(config.getHudX(), config.getHudY(), measureHudCard(config.getHudScale()));
  }

  /**
   * Returns clamped HUD bounds for the supplied position and scale.
   */
  public HudBounds getHudBoundsFor(int x, int y, float scale) {
    return clampHudBounds(x, y, measureHudCard(scale));
  }

  /**
   * Clamps a HUD position so the card stays visible on screen.
   */
  public HudBounds clampHudBounds(int x, int y, HudCard card) {
    // The lower bound is the 8-unit margin, and the upper bound keeps an 8-unit margin on the
    // right and bottom. For a 480-wide screen and a 298-wide card, maxX is 174, so x=300 becomes
    // 174. A card wider than the screen pins to x=8.
    ScaledResolution resolution = new ScaledResolution(mc);
    int screenWidth = resolution.func_78326_a();
    int screenHeight = resolution.func_78328_b();
    int maxX = Math.max(HUD_MARGIN, screenWidth - card.scaledWidth - HUD_MARGIN);
    int maxY = Math.max(HUD_MARGIN, screenHeight - card.scaledHeight - HUD_MARGIN);
    return new HudBounds(clamp(x, HUD_MARGIN, maxX), clamp(y, HUD_MARGIN, maxY), card.scaledWidth, card.scaledHeight);
  }

  /**
   * Draws one HUD card in the shared visual style.
   */
  public static void drawHudCard(long vg, HudCard card, float x, float y, float scale, boolean active, boolean editor) {
    NanoVGHelper renderer = NanoVGHelper.INSTANCE;
    float width = card.rawWidth * scale;
    float height = card.rawHeight * scale;
    float radius = HUD_RADIUS * scale;
    float padding = HUD_PADDING * scale;
    float iconSize = 22.0f * scale;
    float accentWidth = 4.0f * scale;
    float headerMidY = y + padding;
    float textX = x + padding + iconSize + 9.0f * scale;
    float titleSize = 15.0f * scale;
    float detailSize = 12.0f * scale;
    float microSize = 11.0f * scale;
    // Uses real font metrics, while measureHudCard uses the estimate, so the drawn pill can differ
    // slightly from the measured one. Its width never drops below 58 scaled units.
    float statePillWidth = Math.max(58.0f * scale, renderer.getTextWidth(vg, card.stateText, microSize, Fonts.MEDIUM) + 18.0f * scale);
    float statePillX = x + width - padding - statePillWidth;
    float statePillY = y + padding + 2.0f * scale;

    renderer.drawDropShadow(vg, x, y, width, height, 16.0f * scale, 0.0f, 7.0f * scale);
    renderer.drawRoundedRect(vg, x, y, width, height, BridgeLabVisuals.withAlpha(BridgeLabColors.CARD, 236), radius);
    // The stroke width stays at least 1 even when scale is below 1.
    renderer.drawHollowRoundRect(vg, x, y, width, height, BridgeLabColors.BORDER_SOFT, radius, Math.max(1.0f, scale));
    renderer.drawRoundedRect(vg, x, y, accentWidth, height, BridgeLabColors.ACCENT, radius);
    renderer.drawRoundedRect(vg, x + padding, headerMidY, iconSize, iconSize, BridgeLabVisuals.withAlpha(BridgeLabColors.ACCENT, 40), 7.0f * scale);
    renderer.drawText(vg, "BL", x + padding + 4.0f * scale, headerMidY + 15.0f * scale, BridgeLabColors.ACCENT, 11.0f * scale, Fonts.SEMIBOLD);

    renderer.drawText(vg, card.title, textX, headerMidY + 15.0f * scale, BridgeLabColors.TEXT, titleSize, Fonts.SEMIBOLD);
    renderer.drawRoundedRect(vg, statePillX, statePillY, statePillWidth, 18.0f * scale, BridgeLabVisuals.withAlpha(card.stateColor, 42), 9.0f * scale);
    renderer.drawHollowRoundRect(vg, statePillX, statePillY, statePillWidth, 18.0f * scale, BridgeLabVisuals.withAlpha(card.stateColor, 115), 9.0f * scale, Math.max(1.0f, scale));
    // Centers the label by subtracting its measured width from the pill width.
    renderer.drawText(vg, card.stateText, statePillX + (statePillWidth - renderer.getTextWidth(vg, card.stateText, microSize, Fonts.MEDIUM)) / 2.0f, statePillY + 12.5f * scale, card.stateColor, microSize, Fonts.MEDIUM);
    // A divider one scaled unit thick at offset 38, spanning the width between the paddings.
    renderer.drawRoundedRect(vg, x + padding, y + 38.0f * scale, width - (padding * 2.0f), Math.max(1.0f, scale), BridgeLabVisuals.withAlpha(BridgeLabColors.BORDER, 76), 0.0f);

    float rowY = y + 61.0f * scale;
    renderer.drawText(vg, card.primaryText, x + padding, rowY, BridgeLabColors.TEXT, detailSize, Fonts.MEDIUM);
    // The right-aligned secondary text shares the primary row. It is empty in developer mode when
    // there is no positive confidence.
    if (card.secondaryText != null && !card.secondaryText.isEmpty()) {
      float secondaryWidth = renderer.getTextWidth(vg, card.secondaryText, microSize, Fonts.MEDIUM);
      renderer.drawText(vg, card.secondaryText, x + width - padding - secondaryWidth, rowY, BridgeLabColors.TEXT_MUTED, microSize, Fonts.MEDIUM);
    }

    for (int index = 0; index < card.hintLines.size(); index++) {
      // The baseline is 78 + index*13, so a second line sits at 91, inside the 105-unit height
      // measured for two lines.
      renderer.drawText(vg, card.hintLines.get(index), x + padding, y + (78.0f + index * LINE_GAP) * scale, BridgeLabColors.TEXT_MUTED, microSize, Fonts.MEDIUM);
    }

    // Only the editor draws this outline: full accent when active, half alpha (128) otherwise,
    // with a stroke of at least 1.5.
    if (editor) {
      int outlineColor = active ? BridgeLabColors.ACCENT : BridgeLabVisuals.withAlpha(BridgeLabColors.ACCENT, 128);
      renderer.drawHollowRoundRect(vg, x, y, width, height, outlineColor, radius, Math.max(1.5f, 1.5f * scale));
    }
  }

  private HudCard measureHudCard(BridgeLabDetectionEngine.BridgingState state, BridgeLabDetectionEngine.DebugSnapshot snapshot, float scale, boolean editor) {
    float clampedScale = normalizedHudScale(scale);
    // 276 units, the maximum width minus two 12-unit paddings. Wrapping and trimming always use
    // this width, not the final card width.
    int innerWidth = HUD_MAX_WIDTH - 24;
    boolean devMode = config != null && config.isDeveloperModeEnabled();
    String title = "BridgeLab";
    String stateText = trimToWidth(BridgeLabDetectionEngine.getStateDisplayName(state), 68, 11.0f);
    // In developer mode this is the rounded confidence percent, for example 0.873 gives "87%", or
    // empty when there is no snapshot or confidence is not positive. Otherwise it is "Off" when
    // coaching is off, or "Go"/"Hold" from isCoachReady.
    String confidenceText = devMode
      ? (snapshot != null && snapshot.confidence > 0.0
        ? Integer.toString((int) Math.round(snapshot.confidence * 100.0)) + "%"
        : "")
      : (config != null && config.getCoachingMode() == BridgeLabConfig.CoachingMode.OFF
        ? "Off"
        : (engine != null && engine.isCoachReady() ? "Go" : "Hold"));
    float confidenceWidth = confidenceText == null || confidenceText.isEmpty() ? 0.0f : estimateTextWidth(confidenceText, 11.0f);
    // Reserves room for the confidence text plus a 12-unit gap, never less than 86. For "87%" the
    // estimate is 1.86*11=20.46, so the result is round(276-32.46)=244.
    int primaryWidth = Math.max(86, Math.round(innerWidth - (confidenceWidth <= 0.0f ? 0.0f : confidenceWidth + 12.0f)));
    // Developer mode shows placements per second. Otherwise it shows the coaching mode and
    // pattern, with "Guided" and "Ready" as fallbacks when config or engine is null.
    String primaryText = devMode
      ? trimToWidth((engine == null ? 0 : engine.getPlacementsPerSecond()) + " placements/s", primaryWidth, 12.0f)
      : trimToWidth((config == null ? "Guided" : config.getCoachingMode().getDisplayName()) + "  |  " + (engine == null ? "Ready" : engine.getCoachPatternText()), primaryWidth, 12.0f);
    // In developer mode an IDLE state gets a fixed prompt in place of the engine hint.
    String hintText = devMode
      ? (state == BridgeLabDetectionEngine.BridgingState.IDLE ? "Place a few blocks to lock in" : (engine == null ? "" : engine.getHintText()))
      : (engine == null ? "" : engine.getCoachStatusText());
    if (editor && (hintText == null || hintText.trim().isEmpty())) {
      hintText = "Live HUD preview";
    }
    // A null or empty hint gives no lines; a whitespace-only hint also ends up empty via
    // wrapToWidth.
    List<String> hintLines = hintText == null || hintText.isEmpty() ? Collections.<String>emptyList() : wrapToWidth(hintText, innerWidth, 11.0f);
    if (hintLines.size() > HUD_MAX_HINT_LINES) {
      hintLines = new ArrayList<>(hintLines.subList(0, HUD_MAX_HINT_LINES));
      int lastIndex = hintLines.size() - 1;
      // trimToWidth only shortens this line, and appends "..", when its estimate exceeds 268.
      hintLines.set(lastIndex, trimToWidth(hintLines.get(lastIndex), innerWidth - 8, 11.0f));
    }

    // The width is the largest of: the 238 minimum; the title plus 24, 40 and the pill; and 24
    // plus the larger of primary+confidence+12, the confidence alone, or the longest hint.
    // "BridgeLab" estimates 4.76*15, about 71, giving 71+64+58=193 with the minimum pill.
    int statePillWidth = Math.max(58, Math.round(estimateTextWidth(stateText, 11.0f) + 18.0f));
    int width = Math.max(HUD_MIN_WIDTH,
      Math.max(
        Math.round(estimateTextWidth(title, 15.0f)) + 24 + 40 + statePillWidth,
        Math.max(
          Math.round(estimateTextWidth(primaryText, 12.0f) + confidenceWidth + 12.0f),
          Math.max(Math.round(confidenceWidth), getLongestLineWidth(hintLines))) + 24));
    width = Math.min(HUD_MAX_WIDTH, width);
    // The height is 74 with no hints, 92 with one, and 13 more for each further line, so at most
    // 105.
    int rawHeight = hintLines.isEmpty() ? 74 : (92 + ((hintLines.size() - 1) * LINE_GAP));
    // The render scale is normalized to 0.6..1.25 here, while the raw sizes stay unscaled.
    return new HudCard(width, rawHeight, clampedScale, title, stateText, primaryText, confidenceText, hintLines, getStateColor(state));
  }

  /**
   * KEY_NONE shows "Unbound", a blank name falls back to "Key <code>", and two long names are
   * shortened.
   */
  private String describeKey(int keyCode) {
    if (keyCode == Keyboard.KEY_NONE) {
      return "Unbound";
    }

    String name = Keyboard.getKeyName(keyCode);
    if (name == null || name.trim().isEmpty()) {
      return "Key " + keyCode;
    }
    if ("EQUALS".equalsIgnoreCase(name)) {
      return "=";
    }
    if ("ESCAPE".equalsIgnoreCase(name)) {
      return "Esc";
    }
    return name;
  }

  /**
   * ONE_STACK uses a fixed ARGB constant that ignores the theme. SPEED_BRIDGE uses the theme
   * accent, and every other state uses muted text.
   */
  private int getStateColor(BridgeLabDetectionEngine.BridgingState state) {
    if (state == BridgeLabDetectionEngine.BridgingState.ONE_STACK) {
      return 0xFFF59E0B;
    }
    if (state == BridgeLabDetectionEngine.BridgingState.SPEED_BRIDGE) {
      return BridgeLabColors.ACCENT;
    }
    return BridgeLabColors.TEXT_MUTED;
  }

  /**
   * A null Minecraft gives 1.0, and Math.max(1, ...) keeps the divisor positive.
   */
  public static float getUiScaleCompensation(Minecraft mc) {
    if (mc == null) {
      return 1.0f;
    }
    ScaledResolution resolution = new ScaledResolution(mc);
    return UI_REFERENCE_SCALE_FACTOR / Math.max(1, resolution.func_78325_e());
  }

  /**
   * The mc argument is not read here. A null config gives scale 1.0 before normalizing.
   */
  public static float getHudRenderScale(Minecraft mc, BridgeLabConfig config) {
    float scale = config == null ? 1.0f : config.getHudScale();
    return normalizedHudScale(scale);
  }

  /**
   * For example, 2.0 becomes 1.25 and 0.3 becomes 0.6.
   */
  public static float normalizedHudScale(float scale) {
    return Math.max(0.6f, Math.min(1.25f, scale));
  }

  /**
   * The result is at least 0.75 before compensation, with no upper bound. A value of 1.0 at scale
   * factor 4 gives 0.5.
   */
  public static float getDevOverlayRenderScale(Minecraft mc, BridgeLabConfig config) {
    float baseScale = config == null ? 1.0f : config.getDevOverlayScale();
    return Math.max(0.75f, baseScale) * getUiScaleCompensation(mc);
  }

  public static int scaleBaseUiCoordinate(Minecraft mc, int baseValue) {
    return Math.round(baseValue * getUiScaleCompensation(mc));
  }

  /**
   * The inverse of scaleBaseUiCoordinate: 10 at factor 1 scales to 20 and unscales back to 10.
   * Rounding can shift odd values by one.
   */
  public static int unscaleBaseUiCoordinate(Minecraft mc, int runtimeValue) {
    float factor = getUiScaleCompensation(mc);
    // A near-zero factor returns the input unchanged to avoid dividing by it.
    if (factor <= 0.0001f) {
      return runtimeValue;
    }
    return Math.round(runtimeValue / factor);
  }

  private int getLongestLineWidth(List<String> lines) {
    int width = 0;
    for (String line : lines) {
      width = Math.max(width, Math.round(estimateTextWidth(line, 11.0f)));
    }
    return width;
  }

  /**
   * Text that fits is returned as is, and null becomes "". Otherwise it keeps the longest prefix
   * whose estimate fits the limit, strips trailing spaces and appends "..".
   */
  private String trimToWidth(String text, int width, float size) {
    if (text == null) {
      return "";
    }
    if (estimateTextWidth(text, size) <= width) {
      return text;
    }

    String ellipsis = "..";
    // The limit is the width minus the ellipsis estimate (0.56*size, 6.16 at 11), but never below
    // 8.
    int limit = Math.max(8, Math.round(width - estimateTextWidth(ellipsis, size)));
    StringBuilder builder = new StringBuilder();
    for (int i = 0; i < text.length(); i++) {
      char next = text.charAt(i);
      String candidate = builder.toString() + next;
      if (estimateTextWidth(candidate, size) > limit) {
        break;
      }
      builder.append(next);
    }

    return builder.toString().trim() + ellipsis;
  }

  /**
   * Greedy word wrap over runs of whitespace. A word wider than the limit is trimmed onto its own
   * line, and the pending line is flushed first.
   */
  private List<String> wrapToWidth(String text, int width, float size) {
    if (text == null || text.trim().isEmpty()) {
      return Collections.<String>emptyList();
    }

    List<String> lines = new ArrayList<>();
    String[] words = text.trim().split("\\s+");
    StringBuilder line = new StringBuilder();
    for (String word : words) {
      String candidate = line.length() == 0 ? word : line.toString() + " " + word;
      if (estimateTextWidth(candidate, size) <= width) {
        line.setLength(0);
        line.append(candidate);
      } else {
        if (line.length() > 0) {
          lines.add(line.toString());
          line.setLength(0);
        }
        if (estimateTextWidth(word, size) > width) {
          lines.add(trimToWidth(word, width, size));
        } else {
          line.append(word);
        }
      }
    }

    if (line.length() > 0) {
      lines.add(line.toString());
    }
    return lines;
  }

  /**
   * A heuristic: per-character units (narrow 0.28, space 0.30, lowercase 0.54, uppercase 0.62,
   * wide 0.78) times the font size. It needs no NanoVG context, so measuring works outside a draw
   * call; for example, "Go" gives (0.62+0.54)*11 = 12.76.
   */
  private static float estimateTextWidth(String text, float size) {
    if (text == null || text.isEmpty()) {
      return 0.0f;
    }

    float units = 0.0f;
    for (int i = 0; i < text.length(); i++) {
      char next = text.charAt(i);
      if (next == ' ') {
        units += 0.30f;
      } else if ("ilI.,:;|'!".indexOf(next) >= 0) {
        units += 0.28f;
      } else if ("mwMW@#%&".indexOf(next) >= 0) {
        units += 0.78f;
      } else if (Character.isUpperCase(next)) {
        units += 0.62f;
      } else {
        units += 0.54f;
      }
    }
    return units * size;
  }

  /**
   * If min exceeds max, min wins; the callers keep max at or above the margin.
   */
  private int clamp(int value, int min, int max) {
    return Math.max(min, Math.min(max, value));
  }
}
