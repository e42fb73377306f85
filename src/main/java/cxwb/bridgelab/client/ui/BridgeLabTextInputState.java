/*
 * Holds the editing state of a single-line text field: the text, a caret, a selection anchor and a
 * focus flag. Its only drawing is the selection box, plus the caret position it measures for
 * callers. handleKey routes key events to edits that all finish in replaceText, so every edit
 * re-runs the sanitizer and the length limit and collapses the selection onto the new caret. The
 * selection is the range between caret and anchor, in either order. Two factories supply
 * sanitizers, one for printable free text and one for #RRGGBB hex colors.
 */
package cxwb.bridgelab.client.ui;

import cc.polyfrost.oneconfig.renderer.NanoVGHelper;
import cc.polyfrost.oneconfig.renderer.font.Font;

import net.minecraft.client.gui.GuiScreen;

public final class BridgeLabTextInputState {
   private final int maxLength;
   private final BridgeLabTextInputState.Sanitizer sanitizer;
   private String text = "";
   /**
    * Caret and anchor are character indices in 0..text.length(); equal values mean there is no
    * selection.
    */
   private int caret;
   private int selectionAnchor;
   private boolean focused;

   private BridgeLabTextInputState(int maxLength, BridgeLabTextInputState.Sanitizer sanitizer) {
      // Clamped so limit always keeps at least one character.
      this.maxLength = Math.max(1, maxLength);
      this.sanitizer = sanitizer;
      this.selectionAnchor = 0;
   }

   public static BridgeLabTextInputState plain(int maxLength) {
      return new BridgeLabTextInputState(maxLength, new BridgeLabTextInputState.Sanitizer() {
         public String sanitize(String value) {
            String safe = value == null ? "" : value;
            StringBuilder builder = new StringBuilder(safe.length());

            // Keeps characters from space upward except DEL and stops once maxLength characters
            // are kept, so "a\tb" becomes "ab".
            for(int i = 0; i < safe.length() && builder.length() < maxLength; ++i) {
               char ch = safe.charAt(i);
               if (ch >= ' ' && ch != 127) {
                  builder.append(ch);
               }
            }

            return builder.toString();
         }
      });
   }

   /**
    * The result always starts with '#', followed by at most six upper-case hex digits; any other
    * '#' and non-hex characters are dropped. So "ab#12zz3" becomes "#AB123", and null or empty
    * input becomes "#".
    */
   public static BridgeLabTextInputState hexColor() {
      return new BridgeLabTextInputState(7, new BridgeLabTextInputState.Sanitizer() {
         public String sanitize(String value) {
            String safe = value == null ? "" : value;
            StringBuilder builder = new StringBuilder(7);
            builder.append('#');

            for(int i = 0; i < safe.length() && builder.length() < 7; ++i) {
               char ch = safe.charAt(i);
               if (ch != '#') {
                  boolean digit = ch >= '0' && ch <= '9';
                  boolean lower = ch >= 'a' && ch <= 'f';
                  boolean upper = ch >= 'A' && ch <= 'F';
                  if (digit || lower || upper) {
                     builder.append(Character.toUpperCase(ch));
                  }
               }
            }

            return builder.toString();
         }
      });
   }

   /**
    * Returns true only when an edit changed the text; focus changes, copying, selecting and caret
    * moves return false, as does any key while unfocused. With ctrl held, codes 30, 46, 45 and 47
    * select all, copy, cut and paste; other ctrl keys fall through to the plain handling below.
    */
   public boolean handleKey(int keyCode, char typedChar) {
      if (!this.focused) {
         return false;
      } else if (keyCode == 1) {
         this.focused = false;
         this.clearSelection();
         return false;
      } else {
         boolean ctrl = GuiScreen.func_146271_m();
         boolean shift = GuiScreen.func_146272_n();
         if (ctrl) {
            if (keyCode == 30) {
               this.selectAll();
               return false;
            }

            if (keyCode == 46) {
               this.copySelection();
               return false;
            }

            if (keyCode == 45) {
               this.copySelection();
               return this.deleteSelection();
            }

            if (keyCode == 47) {
               return this.insertText(readClipboard());
            }
         }

         if (keyCode == 14) {
            return this.backspace();
         } else if (keyCode == 211) {
            return this.deleteForward();
         } else if (keyCode == 203) {
            this.moveCaret(-1, shift);
            return false;
         } else if (keyCode != 205) {
            // Any other key inserts its typed character if it is printable; control characters and
            // DEL are ignored.
            return typedChar >= ' ' && typedChar != 127 ? this.insertText(Character.toString(typedChar)) : false;
         } else {
            this.moveCaret(1, shift);
            return false;
         }
      }
   }

   /**
    * Replaces the text through the sanitizer and the limit. The caret stays where it was if that
    * still fits, otherwise it moves to the new end, and any selection collapses.
    */
   public void setText(String value) {
      this.text = this.limit(this.sanitize(value));
      this.caret = Math.min(this.caret, this.text.length());
      this.selectionAnchor = this.caret;
   }

   public String getText() {
      return this.text;
   }

   /**
    * Focusing puts the caret at the end with no selection; unfocusing keeps the caret but drops
    * the selection.
    */
   public void setFocused(boolean focused) {
      this.focused = focused;
      if (focused) {
         this.caret = this.text.length();
         this.selectionAnchor = this.caret;
      } else {
         this.clearSelection();
      }

   }

   public boolean isFocused() {
      return this.focused;
   }

   public boolean hasSelection() {
      return this.getSelectionStart() != this.getSelectionEnd();
   }

   public int getSelectionStart() {
      return Math.min(this.caret, this.selectionAnchor);
   }

   public int getSelectionEnd() {
      return Math.max(this.caret, this.selectionAnchor);
   }

   /**
    * Paints nothing unless the field is focused with a non-empty selection. The box spans the
    * measured widths of the text before start and before end, is inset 8 px top and bottom, and is
    * at least 2 px wide.
    */
   public void drawSelection(long vg, float textX, float y, float height, float fontSize, Font font, int color) {
      if (this.focused && this.hasSelection()) {
         NanoVGHelper renderer = NanoVGHelper.INSTANCE;
         int start = this.getSelectionStart();
         int end = this.getSelectionEnd();
         float startX = textX + renderer.getTextWidth(vg, this.text.substring(0, start), fontSize, font);
         float endX = textX + renderer.getTextWidth(vg, this.text.substring(0, end), fontSize, font);
         renderer.drawRoundedRect(vg, startX, y + 8.0F, Math.max(2.0F, endX - startX), height - 16.0F, color, 3.0F);
      }
   }

   /**
    * Measures the text before the caret, so callers must pass the same textX, font size and font
    * they draw the text with.
    */
   public float caretX(long vg, float textX, float fontSize, Font font) {
      return textX + NanoVGHelper.INSTANCE.getTextWidth(vg, this.text.substring(0, this.caret), fontSize, font);
   }

   /**
    * The new caret follows the sanitized prefix plus insert, not start + insert.length(), so
    * dropped characters do not push it forward. In a hex field "#12" with the caret after '#',
    * inserting "zz" leaves "#12" with the caret still at 1.
    */
   private boolean insertText(String insert) {
      if (insert != null && insert.length() != 0) {
         int start = this.getSelectionStart();
         int end = this.getSelectionEnd();
         String before = this.text.substring(0, start);
         String after = this.text.substring(end);
         String next = this.limit(this.sanitize(before + insert + after));
         String caretProbe = this.limit(this.sanitize(before + insert));
         return this.replaceText(next, Math.min(caretProbe.length(), next.length()));
      } else {
         return false;
      }
   }

   private boolean backspace() {
      if (this.hasSelection()) {
         return this.deleteSelection();
      } else if (this.caret <= 0) {
         return false;
      } else {
         // The remaining text is sanitized again, so in a hex field, backspacing the '#' of "#FF"
         // gives "#FF" back with the caret at 0.
         String next = this.text.substring(0, this.caret - 1) + this.text.substring(this.caret);
         return this.replaceText(this.limit(this.sanitize(next)), this.caret - 1);
      }
   }

   private boolean deleteForward() {
      if (this.hasSelection()) {
         return this.deleteSelection();
      } else if (this.caret >= this.text.length()) {
         return false;
      } else {
         String next = this.text.substring(0, this.caret) + this.text.substring(this.caret + 1);
         return this.replaceText(this.limit(this.sanitize(next)), this.caret);
      }
   }

   private boolean deleteSelection() {
      if (!this.hasSelection()) {
         return false;
      } else {
         int start = this.getSelectionStart();
         int end = this.getSelectionEnd();
         String next = this.text.substring(0, start) + this.text.substring(end);
         return this.replaceText(this.limit(this.sanitize(next)), start);
      }
   }

   /**
    * Without shift, an existing selection collapses to its left or right end and the caret moves
    * no further. Otherwise the caret steps by delta within 0..length, and the anchor follows it
    * only when not selecting.
    */
   private void moveCaret(int delta, boolean selecting) {
      if (!selecting && this.hasSelection()) {
         this.caret = delta < 0 ? this.getSelectionStart() : this.getSelectionEnd();
         this.selectionAnchor = this.caret;
      } else {
         if (!selecting) {
            this.selectionAnchor = this.caret;
         }

         this.caret = Math.max(0, Math.min(this.text.length(), this.caret + delta));
         if (!selecting) {
            this.selectionAnchor = this.caret;
         }

      }
   }

   private void selectAll() {
      this.selectionAnchor = 0;
      this.caret = this.text.length();
   }

   /**
    * Clipboard failures are swallowed, so a cut still deletes the selection after a failed copy.
    */
   private void copySelection() {
      if (this.hasSelection()) {
         try {
            GuiScreen.func_146275_d(this.text.substring(this.getSelectionStart(), this.getSelectionEnd()));
         } catch (Throwable ignored) {
            return;
         }

      }
   }

   /**
    * Returns empty on null or failure, which insertText treats as nothing to paste.
    */
   private static String readClipboard() {
      try {
         String value = GuiScreen.func_146277_j();
         return value == null ? "" : value;
      } catch (Throwable ignored) {
         return "";
      }
   }

   /**
    * Every edit ends here: the caret is clamped, the selection collapses, and the result reports
    * whether the text really differs, so edits that sanitize back to the same text return false.
    */
   private boolean replaceText(String next, int nextCaret) {
      String safeNext = next == null ? "" : next;
      boolean changed = !safeNext.equals(this.text);
      this.text = safeNext;
      this.caret = Math.max(0, Math.min(this.text.length(), nextCaret));
      this.selectionAnchor = this.caret;
      return changed;
   }

   private void clearSelection() {
      this.selectionAnchor = this.caret;
   }

   /**
    * With a null sanitizer the text passes through unchanged and only limit applies.
    */
   private String sanitize(String value) {
      return this.sanitizer == null ? value : this.sanitizer.sanitize(value);
   }

   private String limit(String value) {
      String safe = value == null ? "" : value;
      return safe.length() > this.maxLength ? safe.substring(0, this.maxLength) : safe;
   }

   public interface Sanitizer {
      String sanitize(String value);
   }
}
