/*
 * Draws screen-space UI shapes with immediate-mode GL, the game's GUI rectangle helper and its
 * tessellator: plain and outlined rectangles, rounded rectangles, one-pixel rounded rings, filled
 * circles, fading radial glows, vertical gradients, noise dots and bar charts. The themed surface
 * methods stack these primitives in a fixed order, with colors taken from a UiTheme. Colors are
 * packed ARGB ints, and withAlpha, lighten and darken rewrite their channels. Each GL primitive
 * sets up blending with texturing off before it draws and turns texturing back on and blending off
 * afterwards. beginScissor and beginScaledScissor are meant to be paired with endScissor.
 */
package cxwb.bridgelab.client.ui.draw;

import cxwb.bridgelab.client.ui.theme.UiTheme;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.ScaledResolution;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.WorldRenderer;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;

import org.lwjgl.opengl.GL11;

public final class UiDraw {
    /**
     * Number of straight edges used to approximate a full circle; drawRoundedOutline gives each
     * quarter 28 / 4 = 7 of them.
     */
    private static final int CIRCLE_SEGMENTS = 28;
    /**
     * Number of rim steps in a glow fan; the rim closes by repeating angle 0 at the last index.
     */
    private static final int GLOW_SEGMENTS = 36;

    private UiDraw() {
    }

    public static void drawRect(int x, int y, int width, int height, int color) {
        if (width <= 0 || height <= 0) {
            return;
        }
        // The helper takes two corner points, so width and height become the right and bottom
        // edges; x=10 with width=5 covers 10 up to 15.
        Gui.func_73734_a(x, y, x + width, y + height, color);
    }

    public static void drawRectOutline(int x, int y, int width, int height, int thickness, int color) {
        if (thickness <= 0 || width <= 0 || height <= 0) {
            return;
        }
        // All four bands lie inside the given box: top and bottom span the full width and the
        // sides the full height, so each corner square is covered twice.
        drawRect(x, y, width, thickness, color);
        drawRect(x, y + height - thickness, width, thickness, color);
        drawRect(x, y, thickness, height, color);
        drawRect(x + width - thickness, y, thickness, height, color);
    }

    public static void drawRoundedRect(int x, int y, int width, int height, int radius, int color) {
        if (width <= 0 || height <= 0) {
            return;
        }

        // The radius is capped at half the shorter side so opposite corner circles never cross;
        // width 40, height 10 and radius 8 give 5. A negative radius becomes 0 and falls through
        // to a plain rectangle.
        int limitedRadius = Math.max(0, Math.min(radius, Math.min(width, height) / 2));
        if (limitedRadius == 0) {
            drawRect(x, y, width, height, color);
            return;
        }

        // Two overlapping rectangles form a plus shape, one narrowed by the radius on the left and
        // right and one shortened at the top and bottom. The circles below fill the four missing
        // corners.
        Gui.func_73734_a(x + limitedRadius, y, x + width - limitedRadius, y + height, color);
        Gui.func_73734_a(x, y + limitedRadius, x + width, y + height - limitedRadius, color);

        // Each center is inset by the radius on both axes, so the circle's outer quarter meets the
        // two box edges of its corner.
        drawCircle(x + limitedRadius, y + limitedRadius, limitedRadius, color);
        drawCircle(x + width - limitedRadius, y + limitedRadius, limitedRadius, color);
        drawCircle(x + limitedRadius, y + height - limitedRadius, limitedRadius, color);
        drawCircle(x + width - limitedRadius, y + height - limitedRadius, limitedRadius, color);
    }

    public static void drawBorderedRoundedRect(int x, int y, int width, int height, int radius, int fillColor, int borderColor) {
        if (width <= 0 || height <= 0) {
            return;
        }

        // The unsigned shift isolates the alpha byte, so an alpha of 0xFF reads as 255 and not as
        // a negative number.
        if ((borderColor >>> 24) != 0) {
            drawRoundedRect(x, y, width, height, radius, borderColor);
            if (width > 2 && height > 2) {
                // The fill goes one pixel inside the border shape with a radius one smaller, which
                // leaves a one-pixel ring of border color. At width or height 2 or less only the
                // border color shows.
                drawRoundedRect(x + 1, y + 1, width - 2, height - 2, Math.max(0, radius - 1), fillColor);
            }
        } else {
            drawRoundedRect(x, y, width, height, radius, fillColor);
        }
    }

    public static void drawRoundedOutline(int x, int y, int width, int height, int radius, int borderColor) {
        if (width <= 0 || height <= 0 || (borderColor >>> 24) == 0) {
            return;
        }

        // A transparent fill covers nothing, so the one-pixel ring is drawn on its own: a strip
        // between each corner's arc and the arc one pixel in, which also spans the straight edges.
        // Corners 0..3 are bottom-right, bottom-left, top-left and top-right; the fifth pass
        // repeats the first point to close the ring.
        int limitedRadius = Math.max(1, Math.min(radius, Math.min(width, height) / 2));
        // Each corner emits cornerSegments + 1 = 8 vertex pairs across its 90 degrees. The radius
        // above is at least 1, so the inner arc never has a negative radius.
        int cornerSegments = CIRCLE_SEGMENTS / 4;
        GlStateManager.func_179147_l();
        GlStateManager.func_179090_x();
        GlStateManager.func_179120_a(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA, GL11.GL_ONE, GL11.GL_ZERO);
        // The channels are unpacked from ARGB, with alpha passed last.
        GlStateManager.func_179131_c(((borderColor >> 16) & 255) / 255.0f, ((borderColor >> 8) & 255) / 255.0f,
                (borderColor & 255) / 255.0f, ((borderColor >> 24) & 255) / 255.0f);
        GL11.glBegin(GL11.GL_TRIANGLE_STRIP);
        for (int corner = 0; corner <= 4; corner++) {
            // On screen y grows downward, so angle 0 points right and pi/2 points down; that is
            // why the first corners in the sequence are the bottom ones. Corner 4 gives 4 % 4 == 0
            // and reuses corner 0's center.
            int centerX = corner % 4 == 0 || corner == 3 ? x + width - limitedRadius : x + limitedRadius;
            int centerY = corner % 4 < 2 ? y + height - limitedRadius : y + limitedRadius;
            // Corner 4 emits only index 0, at angle 2 pi, which repeats the very first point and
            // closes the strip.
            for (int index = 0; index <= (corner == 4 ? 0 : cornerSegments); index++) {
                // The angle runs continuously from one corner into the next; corner 2 at index 7
                // gives (pi/2) * 3, which points straight up at the top-left corner.
                double angle = (Math.PI / 2.0D) * (corner + index / (double) cornerSegments);
                GL11.glVertex2d(centerX + Math.cos(angle) * limitedRadius, centerY + Math.sin(angle) * limitedRadius);
                // Outer and inner points alternate, so the strip fills the band between the two
                // arcs. The step from the last pair of one corner to the first pair of the next
                // covers a straight edge.
                GL11.glVertex2d(centerX + Math.cos(angle) * (limitedRadius - 1), centerY + Math.sin(angle) * (limitedRadius - 1));
            }
        }
        GL11.glEnd();
        GlStateManager.func_179098_w();
        GlStateManager.func_179084_k();
        GlStateManager.func_179131_c(1.0f, 1.0f, 1.0f, 1.0f);
    }

    public static void drawCircle(int centerX, int centerY, int radius, int color) {
        if (radius <= 0) {
            return;
        }

        // Shifting and then masking with 255 keeps the sign bit of a negative ARGB int out of each
        // channel.
        float alpha = ((color >> 24) & 255) / 255.0f;
        float red = ((color >> 16) & 255) / 255.0f;
        float green = ((color >> 8) & 255) / 255.0f;
        float blue = (color & 255) / 255.0f;

        GlStateManager.func_179147_l();
        GlStateManager.func_179090_x();
        GlStateManager.func_179120_a(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA, GL11.GL_ONE, GL11.GL_ZERO);
        // Set through the state manager so its cached color matches, and the white reset below is
        // not skipped as unchanged.
        GlStateManager.func_179131_c(red, green, blue, alpha);
        GL11.glBegin(GL11.GL_TRIANGLE_FAN);
        GL11.glVertex2f(centerX, centerY);
        // The loop includes index == CIRCLE_SEGMENTS, so the last rim point repeats angle 0 and
        // closes the fan into a full disk of 29 rim vertices around the center.
        for (int index = 0; index <= CIRCLE_SEGMENTS; index++) {
            double angle = (Math.PI * 2.0D * index) / CIRCLE_SEGMENTS;
            GL11.glVertex2d(centerX + Math.cos(angle) * radius, centerY + Math.sin(angle) * radius);
        }
        GL11.glEnd();
        // Texturing is turned back on, blending turned off and the color reset, so textured
        // drawing that follows is not tinted.
        GlStateManager.func_179098_w();
        GlStateManager.func_179084_k();
        GlStateManager.func_179131_c(1.0f, 1.0f, 1.0f, 1.0f);
    }

    public static void drawRadialGlow(int centerX, int centerY, int radius, int color) {
        // A zero alpha would draw nothing visible, so the GL work is skipped.
        if (radius <= 0 || (color >>> 24) == 0) {
            return;
        }

        float alpha = ((color >> 24) & 255) / 255.0f;
        float red = ((color >> 16) & 255) / 255.0f;
        float green = ((color >> 8) & 255) / 255.0f;
        float blue = (color & 255) / 255.0f;
        GlStateManager.func_179147_l();
        GlStateManager.func_179090_x();
        GlStateManager.func_179120_a(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA, GL11.GL_ONE, GL11.GL_ZERO);
        // Smooth shading blends the vertex colors; flat shading would give each triangle the
        // color of a rim vertex.
        GlStateManager.func_179103_j(7425);
        GL11.glBegin(GL11.GL_TRIANGLE_FAN);
        // Only the center vertex carries the color's alpha. Every rim vertex is given alpha 0, so
        // the fan fades from the middle out to the edge. The colors go through the state manager
        // so the white reset below is not skipped.
        GlStateManager.func_179131_c(red, green, blue, alpha);
        GL11.glVertex2f(centerX, centerY);
        for (int index = 0; index <= GLOW_SEGMENTS; index++) {
            double angle = (Math.PI * 2.0D * index) / GLOW_SEGMENTS;
            GlStateManager.func_179131_c(red, green, blue, 0.0f);
            GL11.glVertex2d(centerX + Math.cos(angle) * radius, centerY + Math.sin(angle) * radius);
        }
        GL11.glEnd();
        // Flat shading is set again so later drawing is not smoothly shaded.
        GlStateManager.func_179103_j(7424);
        GlStateManager.func_179098_w();
        GlStateManager.func_179084_k();
        GlStateManager.func_179131_c(1.0f, 1.0f, 1.0f, 1.0f);
    }

    /**
     * Three stacked rounded rectangles are offset downward, drawn from largest to smallest. For a
     * 100x50 panel at (0,0) with radius 6, the soft layer spans x -10 to 110 and y 14 to 88 with
     * radius 14.
     */
    public static void drawShadow(UiTheme theme, int x, int y, int width, int height, int radius) {
        drawRoundedRect(x - 10, y + 14, width + 20, height + 24, radius + 8, theme.shadowSoft);
        drawRoundedRect(x - 4, y + 8, width + 8, height + 12, radius + 4, theme.shadowHard);
        drawRoundedRect(x, y + 3, width, height + 4, radius + 1, theme.panelShadow);
    }

    public static void drawPanelSurface(UiTheme theme, int x, int y, int width, int height, int radius) {
        // The shadow is drawn first so the panel covers its upper part. The glows, the top
        // gradient and the one-pixel highlight line then go over the fill.
        drawShadow(theme, x, y, width, height, radius);
        drawBorderedRoundedRect(x, y, width, height, radius, theme.panelFill, theme.panelBorder);
        // The glow radius is half the width, clamped to 156..280; a 400-wide panel gives 200 and a
        // 200-wide one gives 156. withAlpha replaces the theme color's alpha with 66.
        drawRadialGlow(x + 172, y - 12, Math.min(280, Math.max(156, width / 2)), withAlpha(theme.accentSoft, 66));
        drawRadialGlow(x + width - 154, y + 46, Math.min(248, Math.max(140, width / 3)), withAlpha(theme.text, 10));
        drawVerticalGradient(x + 1, y + 1, width - 2, Math.min(58, height - 2), theme.panelHighlightStart, theme.panelHighlightEnd);
        drawRoundedRect(x + 1, y + 1, width - 2, 1, radius, withAlpha(theme.separator, 56));
    }

    /**
     * The left corners stay round; the plain rectangle over the last radius columns squares off
     * the right-hand corners.
     */
    private static void drawLeftFlattenedRoundedRect(int x, int y, int width, int height, int radius, int color) {
        drawRoundedRect(x, y, width, height, radius, color);
        // The start is clamped to 0 for shapes narrower than the radius.
        drawRect(x + Math.max(0, width - radius), y, radius, height, color);
    }

    /**
     * The keeps the right corners round and squares off the left ones by covering the first radius
     * columns.
     */
    private static void drawRightFlattenedRoundedRect(int x, int y, int width, int height, int radius, int color) {
        drawRoundedRect(x, y, width, height, radius, color);
        drawRect(x, y, radius, height, color);
    }

    public static void drawSidebarSurface(UiTheme theme, int x, int y, int width, int height, int radius) {
        drawLeftFlattenedRoundedRect(x, y, width, height, radius, theme.sidebarFill);
        drawVerticalGradient(x, y, Math.min(width, 92), height, theme.panelHighlightStart, theme.panelHighlightEnd);
        drawRadialGlow(x + Math.min(118, width / 2), y + 18, Math.min(210, Math.max(116, height / 3)), withAlpha(theme.accentSoft, 28));
        // The one-pixel border sits just outside the right edge, at x + width, and is at least one
        // pixel tall.
        drawRect(x + width, y + 1, 1, Math.max(1, height - 2), withAlpha(theme.sidebarBorder, 190));
    }

    public static void drawPageSurface(UiTheme theme, int x, int y, int width, int height, int radius) {
        // The left corners are square here, and the one-pixel border drawn below runs along the
        // left edge at x.
        drawRightFlattenedRoundedRect(x, y, width, height, radius, theme.pageFill);
        drawVerticalGradient(x + 1, y + 1, width - 2, Math.min(48, height - 2), theme.panelHighlightStart, theme.panelHighlightEnd);
        drawRadialGlow(x + 96, y + 2, Math.min(248, Math.max(128, width / 3)), withAlpha(theme.text, 9));
        drawRect(x, y + 1, 1, Math.max(1, height - 2), withAlpha(theme.pageBorder, 170));
    }

    public static void drawCardSurface(UiTheme theme, int x, int y, int width, int height, int radius) {
        drawBorderedRoundedRect(x, y, width, height, radius, theme.cardFill, theme.cardBorder);
        drawVerticalGradient(x + 1, y + 1, width - 2, Math.min(30, height - 2), theme.cardHighlightStart, theme.cardHighlightEnd);
        drawRoundedRect(x + 1, y + 1, width - 2, 1, Math.max(0, radius - 1), withAlpha(theme.separator, 44));
    }

    public static void drawSoftCardSurface(UiTheme theme, int x, int y, int width, int height, int radius) {
        // The soft variant replaces the theme alphas with 210 for the fill and 160 for the border
        // and uses a shorter highlight gradient.
        drawBorderedRoundedRect(x, y, width, height, radius, withAlpha(theme.cardFill, 210), withAlpha(theme.cardBorder, 160));
        drawVerticalGradient(x + 1, y + 1, width - 2, Math.min(22, height - 2), theme.cardHighlightStart, theme.cardHighlightEnd);
        drawRoundedRect(x + 1, y + 1, width - 2, 1, Math.max(0, radius - 1), withAlpha(theme.separator, 42));
    }

    public static void drawPaneSurface(UiTheme theme, int x, int y, int width, int height, int radius) {
        drawBorderedRoundedRect(x, y, width, height, radius, theme.paneFill, theme.paneBorder);
        drawVerticalGradient(x + 1, y + 1, width - 2, Math.min(34, height - 2), theme.paneHighlightStart, theme.paneHighlightEnd);
        drawRoundedRect(x + 1, y + 1, width - 2, 1, Math.max(0, radius - 1), withAlpha(theme.separator, 54));
    }

    public static void drawSectionSurface(UiTheme theme, int x, int y, int width, int height, int radius) {
        // A translucent fill, a 3-pixel strip on the left and a separator 30 pixels down, inset 12
        // pixels on each side.
        drawRoundedRect(x, y, width, height, radius, withAlpha(theme.paneFill, 108));
        drawRoundedRect(x, y, 3, height, Math.min(2, radius), withAlpha(theme.separator, 70));
        drawRect(x + 12, y + 30, Math.max(1, width - 24), 1, withAlpha(theme.separator, 42));
    }

    public static void drawControlSurface(UiTheme theme, int x, int y, int width, int height, int radius, boolean hovered) {
        // Hover only swaps the alpha of the fill and uses a faint text-colored border.
        int fill = hovered ? withAlpha(theme.controlFill, 245) : theme.controlFill;
        int border = hovered ? withAlpha(theme.text, 32) : theme.controlBorder;
        drawBorderedRoundedRect(x, y, width, height, radius, fill, border);
        drawVerticalGradient(x + 1, y + 1, width - 2, Math.min(18, height - 2), theme.cardHighlightStart, theme.cardHighlightEnd);
    }

    public static void drawFieldSurface(UiTheme theme, int x, int y, int width, int height, int radius, boolean focused, boolean hovered) {
        int fill = hovered ? withAlpha(theme.fieldFill, 245) : theme.fieldFill;
        // Focus takes priority over hover for the border; the fill depends only on hover.
        int border = focused
                ? withAlpha(theme.accentStrong, 190)
                : hovered ? withAlpha(theme.text, 34) : theme.fieldBorder;
        drawBorderedRoundedRect(x, y, width, height, radius, fill, border);
        drawRoundedRect(x + 1, y + 1, width - 2, 1, Math.max(0, radius - 1), withAlpha(theme.separator, 38));
    }

    public static void drawChipSurface(
        UiTheme theme,
        int x,
        int y,
        int width,
        int height,
        int radius,
        int fillColor,
        int borderColor,
        int glowColor
    ) {
        drawBorderedRoundedRect(x, y, width, height, radius, fillColor, borderColor);
        if ((glowColor >>> 24) != 0) {
            // The glow is centered horizontally a third of the way down, with a radius of at least
            // height + 8; a 60x20 chip gives max(28, 30) = 30.
            drawRadialGlow(x + width / 2, y + height / 3, Math.max(height + 8, width / 2), glowColor);
        }
        drawRoundedRect(x + 1, y + 1, width - 2, 1, Math.max(0, radius - 1), withAlpha(theme.separator, 38));
    }

    public static void drawDivider(int x, int y, int width, int color) {
        if (width <= 0) {
            return;
        }
        drawRect(x, y, width, 1, color);
    }

    /**
     * Draws one quad with the start color on the top two vertices and the end color on the bottom
     * two; smooth shading blends them from top to bottom.
     */
    public static void drawVerticalGradient(int x, int y, int width, int height, int startColor, int endColor) {
        if (width <= 0 || height <= 0) {
            return;
        }

        float startA = ((startColor >> 24) & 255) / 255.0f;
        float startR = ((startColor >> 16) & 255) / 255.0f;
        float startG = ((startColor >> 8) & 255) / 255.0f;
        float startB = (startColor & 255) / 255.0f;
        float endA = ((endColor >> 24) & 255) / 255.0f;
        float endR = ((endColor >> 16) & 255) / 255.0f;
        float endG = ((endColor >> 8) & 255) / 255.0f;
        float endB = (endColor & 255) / 255.0f;

        GlStateManager.func_179090_x();
        GlStateManager.func_179147_l();
        GlStateManager.func_179120_a(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA, GL11.GL_ONE, GL11.GL_ZERO);
        // 7425 is the GL smooth shading mode, needed so the colors blend across the quad.
        GlStateManager.func_179103_j(7425);

        Tessellator tessellator = Tessellator.func_178181_a();
        WorldRenderer worldRenderer = tessellator.func_178180_c();
        worldRenderer.func_181668_a(7, DefaultVertexFormats.field_181706_f);
        // The vertices go top-left, bottom-left, bottom-right, top-right.
        worldRenderer.func_181662_b(x, y, 0.0D).func_181666_a(startR, startG, startB, startA).func_181675_d();
        worldRenderer.func_181662_b(x, y + height, 0.0D).func_181666_a(endR, endG, endB, endA).func_181675_d();
        worldRenderer.func_181662_b(x + width, y + height, 0.0D).func_181666_a(endR, endG, endB, endA).func_181675_d();
        worldRenderer.func_181662_b(x + width, y, 0.0D).func_181666_a(startR, startG, startB, startA).func_181675_d();
        tessellator.func_78381_a();

        // Flat shading is set again and blending and texturing are restored after the quad is
        // drawn.
        GlStateManager.func_179103_j(7424);
        GlStateManager.func_179084_k();
        GlStateManager.func_179098_w();
    }

    public static void drawInnerBorder(int x, int y, int width, int height, int radius, int color) {
        if (width <= 2 || height <= 2) {
            return;
        }

        // With a radius, the outline moves one pixel in so its square corners stay inside the
        // rounded border. Boxes of 2 pixels or less are skipped above, since the inset box would
        // be empty.
        int inset = radius > 0 ? 1 : 0;
        drawRectOutline(x + inset, y + inset, width - inset * 2, height - inset * 2, 1, color);
    }

    public static void drawNoiseOverlay(int x, int y, int width, int height, int color, int tileSize, int salt) {
        if (width <= 0 || height <= 0) {
            return;
        }

        // The grid step is at least 2, so the dots never touch one another.
        int size = Math.max(2, tileSize);
        for (int drawY = y; drawY < y + height; drawY += size) {
            for (int drawX = x; drawX < x + width; drawX += size) {
                // The hash is deterministic, so a given position and salt yield the same pattern
                // on every frame.
                int noise = hash(drawX, drawY, salt);
                // Only low-three-bit values 0 and 1 pass, which is 2 of the 8 cases, so about a
                // quarter of the tiles get a dot.
                if ((noise & 7) >= 2) {
                    continue;
                }

                // The low two bits choose an alpha of 6, 10, 14 or 18.
                int alpha = 6 + (noise & 3) * 4;
                // Inside the loop the remaining span is at least 1, so each dot is a single pixel
                // at the tile's top-left corner.
                drawRect(drawX, drawY, Math.min(1, x + width - drawX), Math.min(1, y + height - drawY), withAlpha(color, alpha));
            }
        }
    }

    public static void drawBlockyColumns(
        int x,
        int y,
        int width,
        int height,
        int[] values,
        int maxValue,
        int fillColor,
        int emptyColor,
        int tileSize
    ) {
        if (values == null || values.length == 0 || width <= 0 || height <= 0) {
            return;
        }

        int columnGap = 2;
        // The width is split evenly after the 2-pixel gaps, with a floor of max(3, tileSize);
        // width 100 with 5 values gives (100 - 8) / 5 = 18.
        int columnWidth = Math.max(Math.max(3, tileSize), (width - (values.length - 1) * columnGap) / values.length);
        for (int index = 0; index < values.length; index++) {
            int columnX = x + index * (columnWidth + columnGap);
            // The empty track is drawn first at full height, and the fill goes over it from the
            // bottom.
            drawRoundedRect(columnX, y, columnWidth, height, Math.min(3, columnWidth / 2), emptyColor);

            if (maxValue > 0 && values[index] > 0) {
                double ratio = Math.min(1.0D, (double) values[index] / (double) maxValue);
                // The ratio is capped at 1, and any positive value shows at least 2 pixels. At
                // height 40, 3 of 10 gives 12, while 1 of 1000 rounds to 0 and is raised to 2.
                int fillHeight = Math.max(2, Math.min(height, (int) Math.round(ratio * height)));
                drawRoundedRect(columnX, y + height - fillHeight, columnWidth, fillHeight, Math.min(3, columnWidth / 2), fillColor);
            }
        }
    }

    public static void drawBlockyOverlayColumns(
        int x,
        int y,
        int width,
        int height,
        int[] firstValues,
        int[] secondValues,
        int maxValue,
        int firstColor,
        int secondColor,
        int emptyColor,
        int tileSize
    ) {
        // Drawing goes ahead if either array has data; a missing array is replaced below by zeros
        // of the longer array's length.
        if ((firstValues == null || firstValues.length == 0)
            && (secondValues == null || secondValues.length == 0)) {
            return;
        }

        int length = Math.max(
            firstValues == null ? 0 : firstValues.length,
            secondValues == null ? 0 : secondValues.length
        );
        if (length <= 0 || width <= 0 || height <= 0) {
            return;
        }

        int[] first = firstValues == null ? new int[length] : firstValues;
        int[] second = secondValues == null ? new int[length] : secondValues;
        int columnGap = 2;
        // A group holds two bars and a 2-pixel gap. Width 100, 4 groups and tileSize 3 give max(8,
        // 94 / 4 = 23) = 23, and then barWidth max(3, 21 / 2) = 10.
        int groupWidth = Math.max(tileSize * 2 + 2, (width - (length - 1) * columnGap) / length);
        int barWidth = Math.max(Math.max(3, tileSize), (groupWidth - 2) / 2);
        for (int index = 0; index < length; index++) {
            int groupX = x + index * (groupWidth + columnGap);
            // The second bar starts after the first bar and a 2-pixel gap, at groupX + 12 in the
            // example above.
            int secondX = groupX + barWidth + 2;
            drawRoundedRect(groupX, y, barWidth, height, Math.min(3, barWidth / 2), emptyColor);
            drawRoundedRect(secondX, y, barWidth, height, Math.min(3, barWidth / 2), emptyColor);

            // The index check covers a shorter array, whose missing entries show as empty tracks.
            if (maxValue > 0 && index < first.length && first[index] > 0) {
                int fillHeight = Math.max(2, Math.min(height, (int) Math.round(Math.min(1.0D, (double) first[index] / (double) maxValue) * height)));
                drawRoundedRect(groupX, y + height - fillHeight, barWidth, fillHeight, Math.min(3, barWidth / 2), firstColor);
            }

            if (maxValue > 0 && index < second.length && second[index] > 0) {
                int fillHeight = Math.max(2, Math.min(height, (int) Math.round(Math.min(1.0D, (double) second[index] / (double) maxValue) * height)));
                drawRoundedRect(secondX, y + height - fillHeight, barWidth, fillHeight, Math.min(3, barWidth / 2), secondColor);
            }
        }
    }

    public static void beginScissor(Minecraft mc, int x, int y, int width, int height) {
        // A box with no area returns without enabling the test; endScissor then just disables a
        // test that is already off.
        if (width <= 0 || height <= 0) {
            return;
        }

        // GL scissor works in framebuffer pixels with the origin at the bottom-left, so GUI
        // coordinates are multiplied by the scale factor and y is flipped against the display
        // height from mc. With scale 2, height 480, y 10 and box height 50, scissorY is 480 - 120
        // = 360.
        ScaledResolution scaledResolution = new ScaledResolution(mc);
        int scaleFactor = scaledResolution.func_78325_e();
        int scissorX = x * scaleFactor;
        int scissorY = mc.field_71440_d - ((y + height) * scaleFactor);
        int scissorWidth = width * scaleFactor;
        int scissorHeight = height * scaleFactor;

        GL11.glEnable(GL11.GL_SCISSOR_TEST);
        GL11.glScissor(scissorX, scissorY, scissorWidth, scissorHeight);
    }

    public static void beginScaledScissor(Minecraft mc, int panelX, int panelY, int localX, int localY, int width, int height, float scale) {
        // Panel-local coordinates drawn under a scale are mapped back to GUI coordinates; panelX
        // 100, localX 40 and scale 0.5 give 120.
        int scaledX = panelX + Math.round(localX * scale);
        int scaledY = panelY + Math.round(localY * scale);
        int scaledWidth = Math.round(width * scale);
        int scaledHeight = Math.round(height * scale);
        beginScissor(mc, scaledX, scaledY, scaledWidth, scaledHeight);
    }

    public static void endScissor() {
        // Scissors do not nest: this turns clipping off entirely, including any outer region.
        GL11.glDisable(GL11.GL_SCISSOR_TEST);
    }

    public static int withAlpha(int color, int alpha) {
        int clampedAlpha = Math.max(0, Math.min(255, alpha));
        // RGB is kept, and the alpha is clamped to 0..255 and placed in the top byte;
        // withAlpha(0x80112233, 300) gives 0xFF112233.
        return (color & 0x00FFFFFF) | (clampedAlpha << 24);
    }

    public static int lighten(int color, float factor) {
        int red = (color >> 16) & 255;
        int green = (color >> 8) & 255;
        int blue = color & 255;

        // Each channel moves toward 255 by the factor; red 100 with factor 0.5 gives 100 + 77.5,
        // truncated to 177. Alpha is kept.
        red = Math.min(255, (int) (red + (255 - red) * factor));
        green = Math.min(255, (int) (green + (255 - green) * factor));
        blue = Math.min(255, (int) (blue + (255 - blue) * factor));

        return (color & 0xFF000000) | (red << 16) | (green << 8) | blue;
    }

    public static int darken(int color, float factor) {
        // Each channel is scaled and truncated while alpha is kept; 200 with factor 0.5 gives 100.
        int red = (int) (((color >> 16) & 255) * factor);
        int green = (int) (((color >> 8) & 255) * factor);
        int blue = (int) ((color & 255) * factor);
        return (color & 0xFF000000) | (red << 16) | (green << 8) | blue;
    }

    private static int hash(int x, int y, int salt) {
        // Multiplication wraps on int overflow, and the xor-shift mixes high bits into the low
        // bits that drawNoiseOverlay reads.
        int value = (x * 73428767) ^ (y * 912931) ^ (salt * 19349663);
        value ^= (value >>> 13);
        value *= 1274126177;
        return value;
    }
}
