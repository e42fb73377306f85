/*
 * Draws the left navigation panel of the BridgeLab screen and handles its clicks in the same pass:
 * a branded header, one button per entry in the order entries were added, and a Close button
 * pinned to the panel bottom. The only navigation state is the selected index. draw paints the
 * highlight from that index and changes it when the mouse state reports a click on an entry, then
 * asks the shared GUI instance to open that entry's page. pageOpened lets page changes made
 * elsewhere move the highlight by matching titles to labels. Hover and press fades are stored in
 * BridgeLabVisuals' motion map under keys built from the label, so they carry over between frames.
 */
package cxwb.bridgelab.client.ui;

import cc.polyfrost.oneconfig.renderer.NanoVGHelper;
import cc.polyfrost.oneconfig.renderer.font.Fonts;
import cc.polyfrost.oneconfig.utils.InputHandler;

import cxwb.bridgelab.client.ui.pages.BridgeLabPage;
import cxwb.bridgelab.client.ui.theme.BridgeLabColors;

import java.util.ArrayList;
import java.util.List;

public class BridgeLabSideBarOwned {
   static final int WIDTH = 224;
   private static final int OUTER_PADDING = 16;
   private static final int BUTTON_HEIGHT = 36;
   private static final int BUTTON_GAP = 8;
   private static final int BUTTON_WIDTH = 192;
   /**
    * Offset of the first entry below the panel top. With the 36 px height and 8 px gap, entry i
    * sits at y + 116 + 44 * i, so the four default entries end at y + 284. The bottom-anchored
    * Close button clears them only when height is at least 336.
    */
   private static final int FIRST_BUTTON_Y = 116;
   private static final float BUTTON_FONT_SIZE = 14.0F;
   private static final String BRAND_LOGO_PATH = "/assets/bridgelab/textures/gui/bridgelab_logo.png";
   /**
    * Static, so once the logo image fails to draw, every sidebar instance uses the drawn monogram
    * for as long as the class is loaded, without trying the image again.
    */
   private static boolean brandLogoFailed;
   private final List<BridgeLabSideBarOwned.Entry> entries = new ArrayList<>();
   /**
    * Index into entries of the highlighted button; it starts at 0, so the first entry is
    * highlighted before any click or pageOpened call.
    */
   private int selected;

   /**
    * Registers the four standard pages in display order; their indices 0 to 3 are what selected
    * refers to.
    */
   public BridgeLabSideBarOwned(BridgeLabPage bridgeLab, BridgeLabPage hud, BridgeLabPage presets, BridgeLabPage appearance) {
      this.addEntry("BridgeLab", bridgeLab);
      this.addEntry("HUD", hud);
      this.addEntry("Presets", presets);
      this.addEntry("Appearance", appearance);
   }

   /**
    * Later entries are drawn below earlier ones. Animation keys and click ids are built from the
    * label, so two entries with the same label share fades and pass the same id to consumeClick.
    */
   public void addEntry(String label, BridgeLabPage page) {
      this.entries.add(new BridgeLabSideBarOwned.Entry(label, page));
   }

   public void draw(long vg, int x, int y, int height, InputHandler inputHandler, BridgeLabMouseState mouseState) {
      NanoVGHelper renderer = NanoVGHelper.INSTANCE;
      renderer.drawRoundedRect(vg, x, y, WIDTH, height, BridgeLabColors.SIDEBAR, 20.0F);
      // A square strip over the rightmost 20 px covers the rounded right corners, so only the left
      // side of the panel looks rounded.
      renderer.drawRoundedRect(vg, x + WIDTH - 20, y, 20.0F, height, BridgeLabColors.SIDEBAR, 0.0F);
      drawBrandMark(vg, x + OUTER_PADDING, y + 22);
      renderer.drawText(vg, "BridgeLab", x + OUTER_PADDING + 48, y + 39, BridgeLabColors.TEXT, 22.0F, Fonts.SEMIBOLD);
      renderer.drawText(vg, "Train. Analyze. Improve.", x + OUTER_PADDING + 49, y + 62, BridgeLabColors.TEXT_MUTED, 12.0F, Fonts.MEDIUM);
      renderer.drawLine(vg, x + OUTER_PADDING, y + 88, x + WIDTH - OUTER_PADDING, y + 88, 1.0F, BridgeLabColors.BORDER_SOFT);
      int entryY = y + FIRST_BUTTON_Y;

      for(int i = 0; i < this.entries.size(); ++i) {
         BridgeLabSideBarOwned.Entry entry = this.entries.get(i);
         boolean active = i == this.selected;
         boolean hovered = mouseState != null && mouseState.isHovered(x + OUTER_PADDING, entryY, BUTTON_WIDTH, BUTTON_HEIGHT);
         boolean pressed = hovered && mouseState != null && mouseState.isMouseDown();
         // The motions advance every frame even for the active entry, so its fade state is already
         // current when the highlight moves away.
         float hoverProgress = BridgeLabVisuals.motion("sidebar-hover-" + entry.label, hovered ? 1.0F : 0.0F);
         float pressProgress = BridgeLabVisuals.motion("sidebar-press-" + entry.label, pressed ? 1.0F : 0.0F);
         // The idle background fades from 0 (fully transparent) to the row hover color, and the
         // press color is blended over that; both are ignored while the entry is active.
         int idleColor = BridgeLabVisuals.mix(0, BridgeLabColors.ROW_HOVER, hoverProgress);
         int color = active ? BridgeLabColors.ACCENT : BridgeLabVisuals.mix(idleColor, BridgeLabColors.FIELD_PRESSED, pressProgress);
         int text = active ? BridgeLabColors.WHITE : BridgeLabColors.TEXT_MUTED;
         renderer.drawRoundedRect(vg, x + OUTER_PADDING, entryY, BUTTON_WIDTH, BUTTON_HEIGHT, color, 10.0F);
         if (active) {
            renderer.drawRoundedRect(vg, x + OUTER_PADDING + 8, entryY + 10, 4.0F, 16.0F, BridgeLabColors.WHITE, 2.0F);
         }

         renderer.drawText(vg, entry.label, x + OUTER_PADDING + 28, BridgeLabVisuals.textBaseline(entryY, BUTTON_HEIGHT, BUTTON_FONT_SIZE), text, BUTTON_FONT_SIZE, Fonts.MEDIUM);
         // Hit testing runs after the button is drawn, so a click changes the highlight only from
         // the next frame on. A null page or a missing GUI instance still moves the highlight but
         // opens nothing.
         if (mouseState != null && mouseState.consumeClick(entry.label, x + OUTER_PADDING, entryY, BUTTON_WIDTH, BUTTON_HEIGHT)) {
            this.selected = i;
            if (entry.page != null && BridgeLabGui.INSTANCE != null) {
               BridgeLabGui.INSTANCE.openPage(entry.page);
            }
         }

         entryY += BUTTON_HEIGHT + BUTTON_GAP;
      }

      // Close is anchored one padding above the panel bottom whatever the entry count.
      int closeY = y + height - BUTTON_HEIGHT - OUTER_PADDING;
      boolean closeHovered = mouseState != null && mouseState.isHovered(x + OUTER_PADDING, closeY, BUTTON_WIDTH, BUTTON_HEIGHT);
      boolean closePressed = closeHovered && mouseState != null && mouseState.isMouseDown();
      float closeHoverProgress = BridgeLabVisuals.motion("sidebar-hover-close", closeHovered ? 1.0F : 0.0F);
      float closePressProgress = BridgeLabVisuals.motion("sidebar-press-close", closePressed ? 1.0F : 0.0F);
      int closeColor = BridgeLabVisuals.mix(BridgeLabVisuals.mix(0, BridgeLabColors.ROW_HOVER, closeHoverProgress), BridgeLabColors.FIELD_PRESSED, closePressProgress);
      renderer.drawRoundedRect(vg, x + OUTER_PADDING, closeY, BUTTON_WIDTH, BUTTON_HEIGHT, closeColor, 10.0F);
      renderer.drawText(vg, "x", x + OUTER_PADDING + 18, BridgeLabVisuals.textBaseline(closeY, BUTTON_HEIGHT, 15.0F), closeHovered ? BridgeLabColors.TEXT : BridgeLabColors.TEXT_MUTED, 15.0F, Fonts.MEDIUM);
      renderer.drawText(vg, "Close", x + OUTER_PADDING + 42, BridgeLabVisuals.textBaseline(closeY, BUTTON_HEIGHT, BUTTON_FONT_SIZE), closeHovered ? BridgeLabColors.TEXT : BridgeLabColors.TEXT_MUTED, BUTTON_FONT_SIZE, Fonts.MEDIUM);
      // Unlike the entries, Close leaves the selection alone and only asks the GUI to close.
      if (mouseState != null && mouseState.consumeClick("Close", x + OUTER_PADDING, closeY, BUTTON_WIDTH, BUTTON_HEIGHT) && BridgeLabGui.INSTANCE != null) {
         BridgeLabGui.INSTANCE.closeBridgeLabUi();
      }
   }

   /**
    * Compares the title case-insensitively with each label and takes the first match, so "hud"
    * selects index 1. A null or unknown title leaves the highlight as it is.
    */
   public void pageOpened(String title) {
      if (title != null) {
         for(int i = 0; i < this.entries.size(); ++i) {
            if (title.equalsIgnoreCase(this.entries.get(i).label)) {
               this.selected = i;
               return;
            }
         }

      }
   }

   private static final class Entry {
      private final String label;
      private final BridgeLabPage page;

      private Entry(String label, BridgeLabPage page) {
         // A null label becomes empty so drawing and key building never see null; page may stay
         // null.
         this.label = label == null ? "" : label;
         this.page = page;
      }
   }

   /**
    * Draws a 36 px bordered tile, then the logo image inset 4 px. If drawing the image throws
    * once, the flag is set, and this and every later call draw an accent square with a centred
    * "BL" instead.
    */
   private static void drawBrandMark(long vg, float x, float y) {
      NanoVGHelper renderer = NanoVGHelper.INSTANCE;
      renderer.drawRoundedRect(vg, x, y, 36.0F, 36.0F, BridgeLabColors.FIELD_PRESSED, 10.0F);
      renderer.drawHollowRoundRect(vg, x, y, 36.0F, 36.0F, BridgeLabColors.BORDER_SOFT, 10.0F, 1.0F);
      if (!brandLogoFailed) {
         try {
            renderer.drawRoundImage(vg, BRAND_LOGO_PATH, x + 4.0F, y + 4.0F, 28.0F, 28.0F, 8.0F, BridgeLabSideBarOwned.class);
            return;
         } catch (Throwable ignored) {
            brandLogoFailed = true;
         }
      }

      renderer.drawRoundedRect(vg, x + 7.0F, y + 7.0F, 22.0F, 22.0F, BridgeLabColors.ACCENT_SOFT, 7.0F);
      float textWidth = renderer.getTextWidth(vg, "BL", 11.0F, Fonts.SEMIBOLD);
      renderer.drawText(vg, "BL", x + (36.0F - textWidth) / 2.0F, BridgeLabVisuals.textBaseline(y, 36.0F, 11.0F), BridgeLabColors.ACCENT, 11.0F, Fonts.SEMIBOLD);
   }
}
