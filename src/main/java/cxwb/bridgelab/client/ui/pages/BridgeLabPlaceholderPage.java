/*
 * Renders a searchable settings page: a heading, then one card per section, each with a row per
 * setting that draws one kind of control (dropdown, switch, slider, button, colour or plain text)
 * and writes changes through BridgeLabUiSettingsBridge. Each frame, draw resets the tooltip queue
 * and lets an open dropdown menu take the pending click first. It then lays out the visible
 * sections and paints the open menu and the tooltip on top. Mouse clicks, Tab focus and key
 * presses all reach the same Row objects, which keep both the bound value and their animation
 * state. The open dropdown and the tooltip are static, shared by every instance, while focus and
 * the search query belong to each page.
 */
package cxwb.bridgelab.client.ui.pages;

import cc.polyfrost.oneconfig.renderer.NanoVGHelper;
import cc.polyfrost.oneconfig.renderer.font.Fonts;
import cc.polyfrost.oneconfig.utils.InputHandler;

import cxwb.bridgelab.client.ui.BridgeLabMouseState;
import cxwb.bridgelab.client.ui.BridgeLabUiSettingsBridge;
import cxwb.bridgelab.client.ui.BridgeLabVisuals;
import cxwb.bridgelab.client.ui.theme.BridgeLabColors;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiScreen;

public final class BridgeLabPlaceholderPage extends BridgeLabPage {
    /**
     * Control kinds are matched with equals against these strings; a row whose type matches none
     * of the five interactive kinds just draws its display value as text.
     */
    public static final String CONTROL_DROPDOWN = "dropdown";
    public static final String CONTROL_SWITCH = "switch";
    public static final String CONTROL_SLIDER = "slider";
    public static final String CONTROL_BUTTON = "button";
    public static final String CONTROL_COLOR = "color";
    public static final String CONTROL_LABEL = "label";

    /**
     * Layout in pixels, measured from the page's left edge or from the top of a row; controlBounds
     * must use the same offsets as the draw methods so that focus rings and tooltips line up with
     * what is painted.
     */
    private static final int PAGE_WIDTH = 936;
    private static final int CARD_GAP = 16;
    private static final int ROW_HEIGHT = 46;
    private static final int SECTION_HEADER_HEIGHT = 58;
    private static final int CARD_BOTTOM_PADDING = 14;
    private static final int HEADING_TO_CARD_GAP = 60;
    private static final int CARD_RADIUS = 12;
    private static final int LABEL_X = 24;
    private static final int CONTROL_X = 488;
    private static final int DROPDOWN_WIDTH = 400;
    private static final int CONTROL_HEIGHT = 32;
    private static final int SLIDER_X = 464;
    private static final int SLIDER_WIDTH = 320;
    private static final int VALUE_PILL_X = 834;
    private static final int BUTTON_X = 792;
    private static final int BUTTON_WIDTH = 120;
    private static final int SWITCH_X = 866;
    private static final int COLOR_X = 748;
    private static final int TOOLTIP_DELAY_MS = 420;

    /**
     * Only one dropdown can be open at a time across all pages, because this pointer is static;
     * closeOpenDropdownStatic clears both it and the row's own dropdownOpen flag.
     */
    private static Row openedDropdown;

    /**
     * Tooltip state is rebuilt every frame: rows call queueTooltip while drawing, and drawTooltip
     * paints or resets it at the end of draw.
     */
    private static String tooltipKey;
    private static String tooltipText;
    private static long tooltipStartedAt;
    private static boolean tooltipQueued;
    private static float tooltipAnchorX;
    private static float tooltipAnchorY;
    private static float tooltipAnchorWidth;
    private static float tooltipAnchorHeight;

    private final Section[] sections;
    private final String heading;
    private String searchQuery = "";
    /**
     * Keyboard focus; the row must also pass isFocusableVisible, and it is cleared when a search
     * hides it.
     */
    private Row focusedRow;
    /**
     * Highlighted option while a dropdown is driven by the keyboard; it indexes the array returned
     * by dropdownOptions for the open row.
     */
    private int keyboardDropdownIndex;

    public BridgeLabPlaceholderPage(String title, String heading, Section... sections) {
        super(title);
        // A null heading or null sections become empty values, so draw and the layout loops never
        // have to check for null.
        this.heading = heading == null ? "" : heading;
        this.sections = sections == null ? new Section[0] : sections;
    }

    @Override
    public void draw(long vg, int x, int y, InputHandler inputHandler, BridgeLabMouseState mouseState) {
        // Drawing order matters: clicks on the open menu are consumed before the rows that lie
        // under it can claim them, and the menu and tooltip are painted last so they sit above the
        // cards.
        NanoVGHelper renderer = NanoVGHelper.INSTANCE;
        // Cleared here and set again by any hovered row during this frame; drawTooltip drops the
        // tooltip when no row queued one.
        tooltipQueued = false;
        consumeOpenDropdownClick(mouseState);
        renderer.drawText(vg, heading, x, y + 28, BridgeLabColors.TEXT, 22f, Fonts.SEMIBOLD);

        // Sections with no visible rows take no space at all; the others stack with CARD_GAP
        // between them.
        int cardY = y + HEADING_TO_CARD_GAP;
        int visibleSections = 0;

        for (Section section : sections) {
            int visibleRows = visibleRowCount(section);

            if (visibleRows > 0) {
                int cardHeight = sectionCardHeight(visibleRows);
                drawSection(vg, x, cardY, cardHeight, section, mouseState, searchQuery);
                cardY += cardHeight + CARD_GAP;
                visibleSections++;
            }
        }

        // Only a search that hides every row shows the empty notice; a page with no rows and no
        // query draws just the heading.
        if (visibleSections == 0 && searchQuery.length() > 0) {
            drawEmptySearchState(vg, x, cardY);
        }

        drawOpenDropdown(vg, mouseState);
        drawTooltip(vg, x, y, mouseState);
    }

    @Override
    protected int getScrollContentHeight() {
        // Must follow the same layout as draw. Example with two visible sections of 3 and 2 rows:
        // 60 + (210 + 16) + (164 + 16) = 466, minus the trailing gap gives 450, plus 24 bottom
        // margin gives 474.
        int height = HEADING_TO_CARD_GAP;
        int visibleSections = 0;

        for (Section section : sections) {
            int visibleRows = visibleRowCount(section);

            if (visibleRows > 0) {
                height += sectionCardHeight(visibleRows) + CARD_GAP;
                visibleSections++;
            }
        }

        if (visibleSections == 0 && searchQuery.length() > 0) {
            // Space for the 72-high empty-search card drawn by drawEmptySearchState, used only
            // when the query hides every row.
            height += 88;
        }

        if (visibleSections > 0) {
            // Removes the gap added after the last card, since no card follows it.
            height -= CARD_GAP;
        }

        return height + 24;
    }

    @Override
    public void finishUpAndClose() {
        // Because openedDropdown is static, a menu left open would still be open the next time any
        // page is drawn.
        closeOpenDropdown();
    }

    @Override
    public boolean isBase() {
        return true;
    }

    @Override
    public void setSearchQuery(String query) {
        // The query is stored trimmed and lower-cased with Locale.US; contains lower-cases the
        // values it checks the same way, so matching ignores case.
        searchQuery = query == null ? "" : query.trim().toLowerCase(Locale.US);

        // A non-empty query closes any open menu, since filtering can move or hide the row it
        // hangs from.
        if (openedDropdown != null && openedDropdown.dropdownOpen && searchQuery.length() > 0) {
            closeOpenDropdown();
        }

        if (focusedRow != null && !isFocusableVisible(focusedRow)) {
            focusedRow = null;
        }
    }

    @Override
    public boolean closeOpenDropdown() {
        if (openedDropdown == null) {
            return false;
        }

        closeOpenDropdownStatic();
        return true;
    }

    @Override
    public void focusNextControl(boolean backwards) {
        // Focus order is section order, then row order, over rows that match the search and are
        // shown, enabled and not plain labels.
        Row[] focusable = visibleFocusableRows();

        if (focusable.length == 0) {
            focusedRow = null;
            return;
        }

        int index = indexOf(focusable, focusedRow);

        // With no current focus, Tab starts at the first row and a backwards step starts at the
        // last.
        if (index < 0) {
            focusedRow = backwards ? focusable[focusable.length - 1] : focusable[0];
            return;
        }

        int delta = backwards ? -1 : 1;
        // Wraps around in both directions: with 4 rows and focus at index 0, a backwards step
        // gives (0 - 1 + 4) % 4 = 3.
        focusedRow = focusable[(index + delta + focusable.length) % focusable.length];
    }

    @Override
    public boolean handleKeyPressed(int keyCode, char typedChar) {
        // LWJGL key codes: 1 escape, 15 tab, 28/156 enter, 57 space, 203/205 left/right
        if (keyCode == 1) {
            // Escape is handled only when a menu was open; the result tells the caller whether
            // this page used the key.
            return closeOpenDropdown();
        }

        if (keyCode == 15) {
            // Tab is always consumed; when GuiScreen.func_146272_n() returns true, focus moves
            // backwards.
            focusNextControl(GuiScreen.func_146272_n());
            return true;
        }

        if (openedDropdown != null && openedDropdown.dropdownOpen) {
            // While a menu is open, every other key goes to it, and keys it does not use return
            // false instead of reaching the focused row.
            return handleDropdownKey(keyCode);
        }

        if (focusedRow == null || !isFocusableVisible(focusedRow)) {
            return false;
        }

        if (keyCode == 28 || keyCode == 156 || keyCode == 57) {
            activateFocusedRow();
            return true;
        }

        if (CONTROL_SLIDER.equals(focusedRow.controlType) && (keyCode == 203 || keyCode == 205)) {
            // Steps are fractions of the 0..1 slider range: 0.10 when GuiScreen.func_146272_n() is
            // true, else 0.025, so 40 plain presses cover the whole track.
            float step = GuiScreen.func_146272_n() ? 0.10f : 0.025f;
            float direction = keyCode == 203 ? -step : step;
            focusedRow.sliderTargetPosition = clamp(focusedRow.sliderTargetPosition + direction, 0f, 1f);
            // Keyboard changes skip the easing animation and go to the bridge at once, unlike
            // mouse drags, which write only on release.
            focusedRow.sliderPosition = focusedRow.sliderTargetPosition;
            BridgeLabUiSettingsBridge.setSlider(focusedRow.settingKey, focusedRow.sliderTargetPosition);
            refreshBoundRow(focusedRow);
            return true;
        }

        return false;
    }

    public static Section section(String title, Row... rows) {
        return new Section(title, rows);
    }

    /**
     * Rows built without a setting key are not bound: refreshBoundRow ignores them and they keep
     * their own state.
     */
    public static Row row(String label, String value, String controlType) {
        return new Row(label, value, controlType, null);
    }

    public static Row row(String label, String value, String controlType, String settingKey) {
        return new Row(label, value, controlType, settingKey);
    }

    private void drawSection(long vg, int x, int y, int height, Section section, BridgeLabMouseState mouseState,
            String query) {
        NanoVGHelper renderer = NanoVGHelper.INSTANCE;

        // The card is drawn as a shadow, a body, a soft accent strip down the left edge and a
        // brighter accent over the header height.
        renderer.drawDropShadow(vg, x, y, PAGE_WIDTH, height, 18f, 0f, 5f);
        renderer.drawRoundedRect(vg, x, y, PAGE_WIDTH, height, BridgeLabColors.CARD, CARD_RADIUS);
        renderer.drawRoundedRect(vg, x, y, 4f, height, BridgeLabColors.ACCENT_SOFT, 3f);
        renderer.drawRoundedRect(vg, x, y, 4f, SECTION_HEADER_HEIGHT, BridgeLabColors.ACCENT, 3f);

        renderer.drawText(
                vg,
                section.title,
                x + LABEL_X,
                BridgeLabVisuals.textBaseline(y, SECTION_HEADER_HEIGHT, 16f),
                BridgeLabColors.TEXT,
                16f,
                Fonts.SEMIBOLD);

        renderer.drawLine(vg, x + LABEL_X, y + SECTION_HEADER_HEIGHT - 4, x + PAGE_WIDTH - LABEL_X, y + SECTION_HEADER_HEIGHT - 4, 1f,
                BridgeLabColors.BORDER_SOFT);

        int rowY = y + SECTION_HEADER_HEIGHT;

        // Rows are stacked only when they match the query, so the count here must agree with
        // visibleRowCount, which sized the card.
        for (Row row : section.rows) {
            if (matchesRow(section, row, query)) {
                drawRow(vg, x, rowY, row, mouseState);
                rowY += ROW_HEIGHT;
            }
        }
    }

    /**
     * Runs before any row draws, so a click on a menu option is used here rather than by the row
     * control painted under the menu.
     */
    private void consumeOpenDropdownClick(BridgeLabMouseState mouseState) {
        Row row = openedDropdown;

        if (row == null || !row.dropdownOpen || mouseState == null || !mouseState.hasAvailableClick()) {
            return;
        }

        // If the bound setting has become disabled, the menu closes instead of accepting the
        // click.
        if (!BridgeLabUiSettingsBridge.isEnabled(row.settingKey)) {
            closeOpenDropdownStatic();
            return;
        }

        String[] options = dropdownOptions(row);
        // The menu's position comes from the dropdown geometry saved by drawDropdown on an earlier
        // frame; it opens 6 pixels below the field, and each option is 32 high inside 4 pixels of
        // padding, so 3 options make a menu 3 * 32 + 8 = 104 high.
        int menuX = row.dropdownX;
        int menuY = row.dropdownY + row.dropdownHeight + 6;
        int menuHeight = options.length * 32 + 8;

        for (int i = 0; i < options.length; i++) {
            int optionY = menuY + 4 + i * 32;

            // The click id joins the row label and the option text, so each option is its own
            // click target.
            if (mouseState.consumeClick(row.label + " -> " + options[i], menuX + 4, optionY, row.dropdownWidth - 8, 32f)) {
                selectDropdownOption(row, options[i]);
                return;
            }
        }

        // A click on the field itself is left alone so drawDropdown can toggle the menu; a click
        // anywhere off both the field and the menu closes it.
        if (!mouseState.isHovered(row.dropdownX, row.dropdownY, row.dropdownWidth, row.dropdownHeight)
                && !mouseState.isHovered(menuX, menuY, row.dropdownWidth, menuHeight)) {
            closeOpenDropdownStatic();
        }
    }

    private void drawRow(long vg, int x, int y, Row row, BridgeLabMouseState mouseState) {
        NanoVGHelper renderer = NanoVGHelper.INSTANCE;

        // Bound rows are synced from the bridge each frame, except the open dropdown and a slider
        // mid-drag, whose local state would otherwise be overwritten.
        if (row != openedDropdown && !row.sliderWasDragging) {
            refreshBoundRow(row);
        }

        boolean enabled = BridgeLabUiSettingsBridge.isEnabled(row.settingKey);

        // A dropdown whose setting becomes disabled while open is closed right away.
        if (row == openedDropdown && !enabled) {
            closeOpenDropdownStatic();
        }

        Bounds controlBounds = controlBounds(x, y, row);
        // The label hit area is 430 wide, starting 6 pixels left of the label, and lies left of
        // every control's x offset except the slider's.
        Bounds labelBounds = new Bounds(x + LABEL_X - 6, y + 6, 430, CONTROL_HEIGHT + 2);
        boolean controlHovered = mouseState != null && controlBounds != null
                && mouseState.isHovered(controlBounds.x, controlBounds.y, controlBounds.width, controlBounds.height);
        boolean labelHovered = mouseState != null
                && mouseState.isHovered(labelBounds.x, labelBounds.y, labelBounds.width, labelBounds.height);
        // The row highlight shows only when the pointer is on the label and not on the control, so
        // the two hover effects never show together.
        boolean rowHovered = enabled && labelHovered && !controlHovered;
        // Row labels serve as keys for animation, click, drag and tooltip tracking, so rows
        // sharing a label share that state.
        float rowHoverProgress = BridgeLabVisuals.motion("row-hover-" + row.label, rowHovered ? 1f : 0f);

        if (rowHoverProgress > 0.01f) {
            drawSoftHover(vg, labelBounds.x, labelBounds.y, labelBounds.width, labelBounds.height, rowHoverProgress, 8f);
        }

        if (row == focusedRow && controlBounds != null) {
            renderer.drawHollowRoundRect(vg, controlBounds.x - 2, controlBounds.y - 2, controlBounds.width + 4,
                    controlBounds.height + 4, BridgeLabColors.ACCENT_SOFT, 10f, 1.2f);
        }

        // The tooltip sits beside the control when the pointer is over it, otherwise beside the
        // label; disabled rows show the bridge's disabledReason text instead of their value.
        Bounds tooltipBounds = controlHovered && controlBounds != null ? controlBounds : labelBounds;
        String tooltipText = enabled ? tooltipFor(row) : BridgeLabUiSettingsBridge.disabledReason(row.settingKey);
        queueTooltip(row.label, tooltipText, tooltipBounds.x, tooltipBounds.y, tooltipBounds.width, tooltipBounds.height,
                labelHovered || controlHovered);

        renderer.drawText(vg, row.label, x + LABEL_X,
                BridgeLabVisuals.textBaseline(y, ROW_HEIGHT, 14f), enabled ? BridgeLabColors.TEXT_MUTED : BridgeLabColors.TEXT_DISABLED, 14f, Fonts.MEDIUM);

        if (CONTROL_DROPDOWN.equals(row.controlType)) {
            drawDropdown(vg, x + CONTROL_X, y + 7, DROPDOWN_WIDTH, row, mouseState, enabled);
        } else if (CONTROL_SWITCH.equals(row.controlType)) {
            drawSwitch(vg, x + SWITCH_X, y + 7, row, mouseState, enabled);
        } else if (CONTROL_SLIDER.equals(row.controlType)) {
            drawSlider(vg, x + SLIDER_X, y + 7, row, mouseState, enabled);
        } else if (CONTROL_BUTTON.equals(row.controlType)) {
            drawButton(vg, x + BUTTON_X, y + 7, row, mouseState, enabled);
        } else if (CONTROL_COLOR.equals(row.controlType)) {
            drawColor(vg, x + COLOR_X, y + 7, row, mouseState, enabled);
        } else {
            renderer.drawText(vg, row.displayValue, x + CONTROL_X,
                    BridgeLabVisuals.textBaseline(y, ROW_HEIGHT, 13f), enabled ? BridgeLabColors.WHITE_60 : BridgeLabColors.TEXT_DISABLED, 13f, Fonts.MEDIUM);
        }
    }

    private void drawDropdown(long vg, int x, int y, int width, Row row, BridgeLabMouseState mouseState, boolean enabled) {
        NanoVGHelper renderer = NanoVGHelper.INSTANCE;

        // Saved each frame for consumeOpenDropdownClick and drawOpenDropdown, which place the menu
        // under the field.
        row.dropdownX = x;
        row.dropdownY = y;
        row.dropdownWidth = width;
        row.dropdownHeight = CONTROL_HEIGHT;

        boolean hovered = enabled && mouseState != null && mouseState.isHovered(x, y, width, CONTROL_HEIGHT);
        boolean pressed = hovered && mouseState != null && mouseState.isMouseDown();
        boolean open = row == openedDropdown && row.dropdownOpen;
        // Hover animation stays fully on while the menu is open, even when the pointer has moved
        // away.
        float hoverProgress = BridgeLabVisuals.motion("dropdown-hover-" + row.label, hovered || open ? 1f : 0f);
        float pressProgress = BridgeLabVisuals.motion("dropdown-press-" + row.label, pressed ? 1f : 0f);
        // The colour blends field, then hover, then pressed by their animation progress; disabled
        // fields use the plain field colour.
        int color = enabled
                ? BridgeLabVisuals.mix(BridgeLabVisuals.mix(BridgeLabColors.FIELD, BridgeLabColors.FIELD_HOVER, hoverProgress), BridgeLabColors.FIELD_PRESSED, pressProgress)
                : BridgeLabColors.FIELD;

        renderer.drawRoundedRect(vg, x, y, width, CONTROL_HEIGHT, color, 10f);
        renderer.drawText(vg, row.displayValue, x + 14f,
                BridgeLabVisuals.textBaseline(y, CONTROL_HEIGHT, 13f), enabled ? BridgeLabColors.TEXT : BridgeLabColors.TEXT_DISABLED, 13f, Fonts.MEDIUM);

        float chevronBoxX = x + width - 30f;
        float chevronBoxY = y + 4f;
        int chevronBoxColor = BridgeLabVisuals.mix(BridgeLabColors.FIELD_HOVER, BridgeLabColors.ACCENT_SOFT, hoverProgress);

        renderer.drawRoundedRect(vg, chevronBoxX, chevronBoxY, 24f, 24f, chevronBoxColor, 8f);
        BridgeLabVisuals.drawChevron(vg, chevronBoxX, chevronBoxY, 24f, open, enabled
                ? ((hovered || open) ? BridgeLabColors.TEXT : BridgeLabColors.TEXT_MUTED)
                : BridgeLabColors.TEXT_DISABLED);

        // A click on a closed field first closes any other open menu, because only one may be
        // open, then opens this one with the keyboard highlight on the current value (index 0 if
        // it is not among the options).
        if (enabled && mouseState != null && mouseState.consumeClick(row.label, x, y, width, CONTROL_HEIGHT)) {
            if (open) {
                closeOpenDropdownStatic();
            } else {
                closeOpenDropdownStatic();
                row.dropdownOpen = true;
                openedDropdown = row;
                keyboardDropdownIndex = optionIndex(dropdownOptions(row), row.displayValue);
            }
        }
    }

    private void drawOpenDropdown(long vg, BridgeLabMouseState mouseState) {
        Row row = openedDropdown;

        // Runs after all sections so the menu paints over the rows below it.
        if (row == null || !row.dropdownOpen) {
            return;
        }

        String[] options = dropdownOptions(row);

        // A menu with no options, or one whose setting became disabled, is closed instead of
        // drawn.
        if (options.length == 0 || !BridgeLabUiSettingsBridge.isEnabled(row.settingKey)) {
            closeOpenDropdownStatic();
            return;
        }

        NanoVGHelper renderer = NanoVGHelper.INSTANCE;
        int menuX = row.dropdownX;
        int menuY = row.dropdownY + row.dropdownHeight + 6;
        int menuHeight = options.length * 32 + 8;

        renderer.drawDropShadow(vg, menuX, menuY, row.dropdownWidth, menuHeight, 14f, 0f, 4f);
        renderer.drawRoundedRect(vg, menuX, menuY, row.dropdownWidth, menuHeight, BridgeLabColors.FIELD_PRESSED, 10f);
        renderer.drawHollowRoundRect(vg, menuX, menuY, row.dropdownWidth, menuHeight, BridgeLabColors.BORDER_SOFT, 10f, 1f);

        for (int i = 0; i < options.length; i++) {
            int optionY = menuY + 4 + i * 32;
            boolean hovered = mouseState != null && mouseState.isHovered(menuX + 4, optionY, row.dropdownWidth - 8, 32f);
            // The current value keeps a fixed highlight; other options fade toward ACCENT_SOFT by
            // their own hover progress.
            boolean selected = options[i].equals(row.displayValue);
            float optionHover = BridgeLabVisuals.motion("dropdown-row-" + row.label + "-" + options[i], hovered ? 1f : 0f);

            if (optionHover > 0.01f || selected) {
                renderer.drawRoundedRect(vg, menuX + 4, optionY + 2, row.dropdownWidth - 8, 28f,
                        selected ? BridgeLabColors.ROW_HOVER : BridgeLabVisuals.mix(0, BridgeLabColors.ACCENT_SOFT, optionHover), 8f);
            }

            renderer.drawText(vg, options[i], menuX + 14f,
                    BridgeLabVisuals.textBaseline(optionY, 32f, 13f), hovered || selected ? BridgeLabColors.TEXT : BridgeLabColors.TEXT_MUTED, 13f, Fonts.MEDIUM);
        }

        // Catches a click still unused after the rows are drawn that lands off the field and menu,
        // and closes the menu.
        if (mouseState != null && mouseState.hasAvailableClick()
                && !mouseState.isHovered(row.dropdownX, row.dropdownY, row.dropdownWidth, row.dropdownHeight)
                && !mouseState.isHovered(menuX, menuY, row.dropdownWidth, menuHeight)) {
            closeOpenDropdownStatic();
        }
    }

    private void drawSwitch(long vg, int x, int y, Row row, BridgeLabMouseState mouseState, boolean enabled) {
        NanoVGHelper renderer = NanoVGHelper.INSTANCE;
        boolean hovered = enabled && mouseState != null && mouseState.isHovered(x, y, 42, CONTROL_HEIGHT);

        // Toggles locally, sets the display text to On or Off, writes the switch through the
        // bridge, then reads the bound values back.
        if (enabled && mouseState != null && mouseState.consumeClick(row.label, x, y, 42, CONTROL_HEIGHT)) {
            row.switchOn = !row.switchOn;
            row.displayValue = row.switchOn ? "On" : "Off";
            BridgeLabUiSettingsBridge.setSwitch(row.settingKey, row.switchOn);
            refreshBoundRow(row);
        }

        // Eases 28% of the remaining distance per frame: from 0 the progress goes 0.28, then
        // 0.4816, and so on toward 1. The knob travels 18 pixels, from x + 3 to x + 21.
        row.switchProgress += ((row.switchOn ? 1f : 0f) - row.switchProgress) * 0.28f;
        int offColor = hovered ? BridgeLabColors.FIELD_HOVER : BridgeLabColors.FIELD;
        int onColor = hovered ? BridgeLabColors.ACCENT_HOVER : BridgeLabColors.ACCENT;
        int color = enabled ? BridgeLabVisuals.mix(offColor, onColor, row.switchProgress) : BridgeLabColors.FIELD;
        float knobX = x + 3f + row.switchProgress * 18f;

        renderer.drawRoundedRect(vg, x, y + 4, 42f, 24f, color, 12f);
        renderer.drawRoundedRect(vg, knobX, y + 7, 18f, 18f, enabled ? BridgeLabColors.WHITE : BridgeLabColors.TEXT_DISABLED, 9f);
    }

    private void drawSlider(long vg, int x, int y, Row row, BridgeLabMouseState mouseState, boolean enabled) {
        NanoVGHelper renderer = NanoVGHelper.INSTANCE;
        float trackHeight = 4f;
        float trackCenterY = y + CONTROL_HEIGHT / 2f;
        float trackY = trackCenterY - trackHeight / 2f;
        int hitY = y;

        if (enabled && mouseState != null) {
            // A drag starts with a press inside the 320 by 32 track area and goes on while the
            // same label is dragging; the pointer maps to 0..1 along the track, so a pointer at x
            // + 240 aims at 0.75.
            if (mouseState.beginDrag(row.label, x, hitY, SLIDER_WIDTH, CONTROL_HEIGHT) || mouseState.isDragging(row.label)) {
                float rawTarget = clamp((mouseState.mouseX() - x) / SLIDER_WIDTH, 0f, 1f);
                // The target eases 30% toward the pointer each frame instead of jumping to it.
                row.sliderTargetPosition += (rawTarget - row.sliderTargetPosition) * 0.30f;
            }
        }

        boolean hovered = enabled && mouseState != null && mouseState.isHovered(x, hitY, SLIDER_WIDTH, CONTROL_HEIGHT);
        boolean dragging = enabled && mouseState != null && mouseState.isDragging(row.label);

        // The value is written to the bridge only once, on the frame the drag ends, and then read
        // back.
        if (row.sliderWasDragging && !dragging) {
            BridgeLabUiSettingsBridge.setSlider(row.settingKey, row.sliderTargetPosition);
            refreshBoundRow(row);
        }

        row.sliderWasDragging = dragging;
        // Drawn position follows the target faster while dragging (0.28) than afterwards (0.22),
        // and snaps when within 0.0015, so the easing ends in a finite number of frames.
        row.sliderPosition += (row.sliderTargetPosition - row.sliderPosition) * (dragging ? 0.28f : 0.22f);

        if (Math.abs(row.sliderTargetPosition - row.sliderPosition) < 0.0015f) {
            row.sliderPosition = row.sliderTargetPosition;
        }

        float filledWidth = SLIDER_WIDTH * row.sliderPosition;
        float knobX = x + filledWidth;
        float hoverProgress = BridgeLabVisuals
                .motion("slider-hover-" + row.label, hovered || dragging ? 1f : 0f);

        renderer.drawRoundedRect(vg, x, trackY, SLIDER_WIDTH, trackHeight, BridgeLabColors.CONTROL_TRACK, 2f);

        if (filledWidth > 0.5f) {
            renderer.drawRoundedRect(vg, x, trackY, filledWidth, trackHeight,
                    enabled ? BridgeLabColors.CONTROL_TRACK_FILL : BridgeLabColors.FIELD_HOVER, 2f);
        }

        // A faint halo grows from radius 12 to 15 and its alpha rises to 44 as hover or drag
        // progress reaches 1.
        if (hoverProgress > 0.01f) {
            renderer.drawCircle(vg, knobX, trackCenterY, 12f + hoverProgress * 3f,
                    BridgeLabVisuals.withAlpha(BridgeLabColors.ACCENT, Math.round(44f * hoverProgress)));
        }

        renderer.drawCircle(vg, knobX, trackCenterY, 10.5f, BridgeLabColors.WHITE);
        renderer.drawCircle(vg, knobX, trackCenterY, 5.5f + hoverProgress * 1.5f,
                enabled ? BridgeLabVisuals.mix(BridgeLabColors.ACCENT, BridgeLabColors.ACCENT_HOVER, hoverProgress) : BridgeLabColors.TEXT_DISABLED);

        String value = displaySliderValue(row);
        // VALUE_PILL_X - SLIDER_X puts the pill 370 pixels right of the track start, after the
        // 320-wide track.
        drawValuePill(vg, VALUE_PILL_X + x - SLIDER_X, y + 1, value);
    }

    private void drawButton(long vg, int x, int y, Row row, BridgeLabMouseState mouseState, boolean enabled) {
        NanoVGHelper renderer = NanoVGHelper.INSTANCE;
        boolean hovered = enabled && mouseState != null && mouseState.isHovered(x, y, BUTTON_WIDTH, CONTROL_HEIGHT);
        boolean pressed = hovered && mouseState != null && mouseState.isMouseDown();
        float hoverProgress = BridgeLabVisuals.motion("button-hover-" + row.label, hovered ? 1f : 0f);
        float pressProgress = BridgeLabVisuals.motion("button-press-" + row.label, pressed ? 1f : 0f);
        int color = enabled
                ? BridgeLabVisuals.mix(BridgeLabVisuals.mix(BridgeLabColors.ACCENT, BridgeLabColors.ACCENT_HOVER, hoverProgress), BridgeLabColors.ACCENT_ACTIVE, pressProgress)
                : BridgeLabColors.FIELD;
        // The face sinks by up to one pixel while pressed; the click area keeps the unshifted y.
        float visualY = y + pressProgress;

        renderer.drawRoundedRect(vg, x, visualY, BUTTON_WIDTH, CONTROL_HEIGHT, color, 10f);
        float fontSize = 13f;
        BridgeLabVisuals.drawCenteredText(vg, row.displayValue, x, visualY, BUTTON_WIDTH, CONTROL_HEIGHT, enabled ? BridgeLabColors.WHITE : BridgeLabColors.TEXT_DISABLED, fontSize, Fonts.MEDIUM);

        // Buttons hold no local value; the bridge receives the setting key and label, and the row
        // is then refreshed from it.
        if (enabled && mouseState != null && mouseState.consumeClick(row.label, x, y, BUTTON_WIDTH, CONTROL_HEIGHT)) {
            BridgeLabUiSettingsBridge.clickButton(row.settingKey, row.label);
            refreshBoundRow(row);
        }
    }

    private void drawColor(long vg, int x, int y, Row row, BridgeLabMouseState mouseState, boolean enabled) {
        NanoVGHelper renderer = NanoVGHelper.INSTANCE;
        // The hover and click area starts 8 pixels left of the swatch and is 172 wide, covering
        // the swatch and its text.
        boolean hovered = enabled && mouseState != null && mouseState.isHovered(x - 8, y - 2, 172, CONTROL_HEIGHT);
        float hoverProgress = BridgeLabVisuals.motion("color-hover-" + row.label, hovered ? 1f : 0f);

        if (hoverProgress > 0.01f) {
            drawSoftHover(vg, x - 8, y - 2, 172f, CONTROL_HEIGHT, hoverProgress, 9f);
        }

        renderer.drawRoundedRect(vg, x, y + 2, 36f, 24f, enabled ? BridgeLabColors.ACCENT : BridgeLabColors.FIELD_HOVER, 8f);
        renderer.drawText(vg, row.displayValue, x + 48f, BridgeLabVisuals.textBaseline(y, 28f, 13f), enabled ? BridgeLabColors.TEXT : BridgeLabColors.TEXT_DISABLED, 13f, Fonts.MEDIUM);

        // A click on a colour row goes through clickButton just as a button does.
        if (enabled && mouseState != null && mouseState.consumeClick(row.label, x - 8, y - 2, 172, CONTROL_HEIGHT)) {
            BridgeLabUiSettingsBridge.clickButton(row.settingKey, row.label);
            refreshBoundRow(row);
        }
    }

    /**
     * Gives the same rectangles the draw methods use for hit testing, for the focus ring and the
     * tooltip anchor; every interactive kind except the dropdown ends at or near x + 912.
     */
    private static Bounds controlBounds(int pageX, int rowY, Row row) {
        if (row == null) {
            return null;
        }

        int controlY = rowY + 7;

        if (CONTROL_DROPDOWN.equals(row.controlType)) {
            return new Bounds(pageX + CONTROL_X, controlY, DROPDOWN_WIDTH, CONTROL_HEIGHT);
        }

        if (CONTROL_SWITCH.equals(row.controlType)) {
            return new Bounds(pageX + SWITCH_X, controlY, 42, CONTROL_HEIGHT);
        }

        if (CONTROL_SLIDER.equals(row.controlType)) {
            // 448 covers the 320-wide track plus the value pill, so hover and focus include the
            // pill: 464 + 448 = 834 + 78 = 912.
            return new Bounds(pageX + SLIDER_X, controlY, 448, CONTROL_HEIGHT);
        }

        if (CONTROL_BUTTON.equals(row.controlType)) {
            return new Bounds(pageX + BUTTON_X, controlY, BUTTON_WIDTH, CONTROL_HEIGHT);
        }

        if (CONTROL_COLOR.equals(row.controlType)) {
            // Matches drawColor, whose area begins at y - 2 with y = rowY + 7.
            return new Bounds(pageX + COLOR_X - 8, rowY + 5, 172, CONTROL_HEIGHT);
        }

        // Plain text rows fall back to a dropdown-sized box at the value position, used for hover
        // and tooltip anchoring.
        return new Bounds(pageX + CONTROL_X, controlY, DROPDOWN_WIDTH, CONTROL_HEIGHT);
    }

    private boolean handleDropdownKey(int keyCode) {
        Row row = openedDropdown;

        if (row == null || !row.dropdownOpen) {
            return false;
        }

        String[] options = dropdownOptions(row);

        if (options.length == 0) {
            closeOpenDropdownStatic();
            return true;
        }

        // Up/left moves to the previous option, down/right to the next one
        if (keyCode == 200 || keyCode == 203) {
            // Moving wraps: with 3 options, up or left from index 0 goes to (0 - 1 + 3) % 3 = 2.
            keyboardDropdownIndex = (keyboardDropdownIndex - 1 + options.length) % options.length;
            return true;
        }

        if (keyCode == 208 || keyCode == 205) {
            keyboardDropdownIndex = (keyboardDropdownIndex + 1) % options.length;
            return true;
        }

        if (keyCode == 28 || keyCode == 156 || keyCode == 57) {
            // The index is clamped because the option list is re-read from the bridge and may have
            // shrunk since the index was set.
            selectDropdownOption(row, options[Math.max(0, Math.min(options.length - 1, keyboardDropdownIndex))]);
            return true;
        }

        return false;
    }

    /**
     * Enter or Space opens a dropdown, toggles a switch, or presses a button or colour row;
     * sliders do nothing here because arrow keys drive them.
     */
    private void activateFocusedRow() {
        Row row = focusedRow;

        if (row == null || !isFocusableVisible(row)) {
            return;
        }

        if (CONTROL_DROPDOWN.equals(row.controlType)) {
            // Any other open menu is closed first to keep the single open dropdown rule.
            closeOpenDropdownStatic();
            row.dropdownOpen = true;
            openedDropdown = row;
            keyboardDropdownIndex = optionIndex(dropdownOptions(row), row.displayValue);
        } else if (CONTROL_SWITCH.equals(row.controlType)) {
            row.switchOn = !row.switchOn;
            row.displayValue = row.switchOn ? "On" : "Off";
            BridgeLabUiSettingsBridge.setSwitch(row.settingKey, row.switchOn);
            refreshBoundRow(row);
        } else if (CONTROL_BUTTON.equals(row.controlType) || CONTROL_COLOR.equals(row.controlType)) {
            BridgeLabUiSettingsBridge.clickButton(row.settingKey, row.label);
            refreshBoundRow(row);
        }
    }

    /**
     * The chosen option is shown at once, written to the bridge, read back, and the menu is then
     * closed.
     */
    private void selectDropdownOption(Row row, String option) {
        row.displayValue = option;
        BridgeLabUiSettingsBridge.setDropdown(row.settingKey, option);
        refreshBoundRow(row);
        closeOpenDropdownStatic();
    }

    private Row[] visibleFocusableRows() {
        List<Row> rows = new ArrayList<Row>();

        for (Section section : sections) {
            for (Row row : section.rows) {
                if (matchesRow(section, row, searchQuery) && isFocusableVisible(row)) {
                    rows.add(row);
                }
            }
        }

        return rows.toArray(new Row[0]);
    }

    private boolean isFocusableVisible(Row row) {
        return row != null
                && !CONTROL_LABEL.equals(row.controlType)
                && BridgeLabUiSettingsBridge.shouldShow(row.settingKey)
                && BridgeLabUiSettingsBridge.isEnabled(row.settingKey)
                && rowMatchesCurrentSearch(row);
    }

    /**
     * With a query set, the row must belong to one of this page's sections, matched by identity,
     * and match through that section; a row from any other page returns false.
     */
    private boolean rowMatchesCurrentSearch(Row row) {
        if (searchQuery == null || searchQuery.length() == 0) {
            return true;
        }

        for (Section section : sections) {
            for (Row candidate : section.rows) {
                if (candidate == row) {
                    return matchesRow(section, row, searchQuery);
                }
            }
        }

        return false;
    }

    private static int indexOf(Row[] rows, Row row) {
        if (rows == null || row == null) {
            return -1;
        }

        for (int i = 0; i < rows.length; i++) {
            if (rows[i] == row) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Falls back to 0 for an empty list or a value not among the options, so the keyboard
     * highlight always starts on a real index.
     */
    private static int optionIndex(String[] options, String value) {
        if (options == null || options.length == 0) {
            return 0;
        }

        for (int i = 0; i < options.length; i++) {
            if (options[i].equals(value)) {
                return i;
            }
        }

        return 0;
    }

    private static void drawValuePill(long vg, int x, int y, String value) {
        NanoVGHelper renderer = NanoVGHelper.INSTANCE;
        renderer.drawRoundedRect(vg, x, y, 78f, 30f, BridgeLabColors.FIELD, 8f);
        float fontSize = 12f;
        BridgeLabVisuals.drawCenteredText(vg, value, x, y, 78f, 30f, BridgeLabColors.TEXT_MUTED, fontSize, Fonts.MEDIUM);
    }

    private static void drawSoftHover(long vg, float x, float y, float width, float height, float progress,
            float radius) {
        // Blends from colour value 0 toward ROW_HOVER by the progress clamped to 0..1, so the
        // highlight fades in.
        NanoVGHelper.INSTANCE.drawRoundedRect(vg, x, y, width, height,
                BridgeLabVisuals.mix(0, BridgeLabColors.ROW_HOVER, BridgeLabVisuals.clamp01(progress)), radius);
    }

    private static String displaySliderValue(Row row) {
        // Bound sliders take their text from the bridge. Unbound ones guess a scale from units in
        // the original text, checked in this order: "ms" maps 0..1 to 100..500 ms (0.5 gives 300
        // ms), "%" to 0..100, and "x" to 0.60..1.25 (0.4 gives 0.86x).
        String original = row.originalValue.toLowerCase(Locale.US);

        if (row.settingKey != null && row.settingKey.length() > 0) {
            return BridgeLabUiSettingsBridge.sliderDisplay(row.settingKey, row.sliderPosition, row.displayValue);
        }

        if (original.contains("ms")) {
            int value = Math.round(100f + row.sliderPosition * 400f);
            return value + " ms";
        }

        if (original.indexOf('%') >= 0) {
            int value = Math.round(row.sliderPosition * 100f);
            return value + "%";
        }

        if (original.contains("x")) {
            float value = 0.60f + row.sliderPosition * 0.65f;
            return String.format(Locale.US, "%.2fx", value);
        }

        return row.displayValue;
    }

    /**
     * Reverses the scales used by displaySliderValue: "250 ms" gives (250 - 100) / 400 = 0.375,
     * "80%" gives 0.8, and results are clamped to 0..1.
     */
    private static float defaultSliderPosition(String value) {
        String normalized = value == null ? "" : value.toLowerCase(Locale.US);

        try {
            float number = Float.parseFloat(normalized.replace("ms", "").replace("%", "").replace("x", "").trim());

            if (normalized.contains("ms")) {
                return clamp((number - 100f) / 400f, 0f, 1f);
            }

            if (normalized.contains("%")) {
                return clamp(number / 100f, 0f, 1f);
            }

            if (normalized.contains("x")) {
                return clamp((number - 0.60f) / 0.65f, 0f, 1f);
            }
        } catch (NumberFormatException ignored) {
            // Text that does not parse as a number, or a number with no known unit, starts the
            // slider at 0.55.
            return 0.55f;
        }

        return 0.55f;
    }

    /**
     * Options come from the bridge on every call, so the list can change between frames.
     */
    private static String[] dropdownOptions(Row row) {
        return BridgeLabUiSettingsBridge.options(row.settingKey, row.label);
    }

    /**
     * Only rows with a non-empty setting key are synced; each value is requested from the bridge
     * with the row's current value as the second argument.
     */
    private static void refreshBoundRow(Row row) {
        if (row == null || row.settingKey == null || row.settingKey.length() == 0) {
            return;
        }

        row.displayValue = BridgeLabUiSettingsBridge.displayValue(row.settingKey, row.displayValue);
        row.switchOn = BridgeLabUiSettingsBridge.switchValue(row.settingKey, row.switchOn);
        float slider = BridgeLabUiSettingsBridge.sliderPosition(row.settingKey, row.sliderTargetPosition);
        row.sliderTargetPosition = slider;

        // Mid-drag, only the target is replaced, so the knob the user is dragging does not jump.
        if (!row.sliderWasDragging) {
            row.sliderPosition = slider;
        }

        // Switch progress snaps to the synced state, with no easing from the previous value.
        row.switchProgress = row.switchOn ? 1f : 0f;
    }

    private static String tooltipFor(Row row) {
        if (CONTROL_SLIDER.equals(row.controlType)) {
            return row.label + ": " + displaySliderValue(row);
        }

        // Text is "label: value" unless the value is empty or the same as the label, in which case
        // only the label is shown.
        if (row.displayValue != null && row.displayValue.length() != 0 && !row.label.equals(row.displayValue)) {
            return row.label + ": " + row.displayValue;
        }

        return row.label;
    }

    private static void queueTooltip(String key, String text, float x, float y, float width, float height,
            boolean hovered) {
        // Rows that are not hovered, or have no text, leave the queue alone, so the last hovered
        // row drawn in a frame wins.
        if (!hovered || text == null || text.length() == 0) {
            return;
        }

        tooltipQueued = true;

        // The delay timer restarts only when a different key arrives, so moving between a row's
        // label and its control keeps counting.
        if (!key.equals(tooltipKey)) {
            tooltipKey = key;
            tooltipStartedAt = System.currentTimeMillis();
        }

        tooltipText = text;
        tooltipAnchorX = x;
        tooltipAnchorY = y;
        tooltipAnchorWidth = width;
        tooltipAnchorHeight = height;
    }

    private static void drawTooltip(long vg, int pageX, int pageY, BridgeLabMouseState mouseState) {
        // With no row hovered this frame, the key is cleared so the next hover waits the full
        // delay again.
        if (!tooltipQueued || mouseState == null) {
            tooltipKey = null;
            tooltipText = null;
            return;
        }

        // Nothing is shown until the same key has been hovered for TOOLTIP_DELAY_MS (420 ms).
        if (System.currentTimeMillis() - tooltipStartedAt < TOOLTIP_DELAY_MS) {
            return;
        }

        NanoVGHelper renderer = NanoVGHelper.INSTANCE;
        float fontSize = 12f;
        float paddingX = 10f;
        // Width is the text plus 10 pixels of padding on each side, never less than 64.
        float width = Math.max(64f, renderer.getTextWidth(vg, tooltipText, fontSize, Fonts.MEDIUM) + paddingX * 2f);
        float height = 28f;
        // Placed 10 pixels right of the anchor, or ending 10 pixels inside its right edge when it
        // would pass the page's right edge. For a slider anchor at page x 464 with width 448 and a
        // 120-wide tooltip: 922 + 120 > 936, so x becomes 912 - 120 - 10 = 782.
        float x = tooltipAnchorX + tooltipAnchorWidth + 10f;

        if (x + width > pageX + PAGE_WIDTH) {
            x = tooltipAnchorX + tooltipAnchorWidth - width - 10f;
        }

        if (x < pageX + 8f) {
            x = pageX + 8f;
        }

        // Sits 6 pixels above the anchor, moving 6 pixels below it when that would start above the
        // page top plus 2.
        float y = tooltipAnchorY - height - 6f;

        if (y < pageY + 2f) {
            y = tooltipAnchorY + tooltipAnchorHeight + 6f;
        }

        renderer.drawDropShadow(vg, x, y, width, height, 10f, 0f, 8f);
        renderer.drawRoundedRect(vg, x, y, width, height, BridgeLabColors.TOOLTIP, 8f);
        renderer.drawHollowRoundRect(vg, x, y, width, height, BridgeLabColors.TOOLTIP_BORDER, 8f, 1f);
        renderer.drawText(vg, tooltipText, x + paddingX, BridgeLabVisuals.textBaseline(y, height, fontSize), BridgeLabColors.TOOLTIP_TEXT, fontSize, Fonts.MEDIUM);
    }

    /**
     * Header, rows and bottom padding: 3 rows give 58 + 3 * 46 + 14 = 210.
     */
    private static int sectionCardHeight(int visibleRows) {
        return SECTION_HEADER_HEIGHT + visibleRows * ROW_HEIGHT + CARD_BOTTOM_PADDING;
    }

    private int visibleRowCount(Section section) {
        int count = 0;

        for (Row row : section.rows) {
            if (matchesRow(section, row, searchQuery)) {
                count++;
            }
        }

        return count;
    }

    private static boolean matchesRow(Section section, Row row, String query) {
        // Rows the bridge says not to show never match, even with an empty query.
        if (!isRowVisible(row)) {
            return false;
        }

        if (query == null || query.length() == 0) {
            return true;
        }

        // A query matching the section title keeps every shown row of that section; otherwise the
        // label, current value or original value must contain it.
        String sectionTitle = section == null ? "" : section.title;
        return contains(sectionTitle, query)
                || contains(row.label, query)
                || contains(row.displayValue, query)
                || contains(row.originalValue, query);
    }

    private static boolean isRowVisible(Row row) {
        return row != null && BridgeLabUiSettingsBridge.shouldShow(row.settingKey);
    }

    private static boolean contains(String value, String query) {
        return value != null && value.toLowerCase(Locale.US).contains(query);
    }

    private static void drawEmptySearchState(long vg, int x, int y) {
        NanoVGHelper renderer = NanoVGHelper.INSTANCE;
        int height = 72;

        renderer.drawDropShadow(vg, x, y, PAGE_WIDTH, height, 16f, 0f, 4f);
        renderer.drawRoundedRect(vg, x, y, PAGE_WIDTH, height, BridgeLabColors.CARD, CARD_RADIUS);
        renderer.drawText(vg, "No matching controls", x + LABEL_X, BridgeLabVisuals.textBaseline(y, height, 14f), BridgeLabColors.TEXT_MUTED, 14f, Fonts.MEDIUM);
    }

    /**
     * Clears the row flag and the shared pointer together, so neither is left showing an open menu
     * alone.
     */
    private static void closeOpenDropdownStatic() {
        if (openedDropdown != null) {
            openedDropdown.dropdownOpen = false;
        }

        openedDropdown = null;
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * A titled group of rows that becomes one card; null title and rows become empty values.
     */
    public static final class Section {
        private final String title;
        private final Row[] rows;

        private Section(String title, Row[] rows) {
            this.title = title == null ? "" : title;
            this.rows = rows == null ? new Row[0] : rows;
        }
    }

    /**
     * One setting line; label, original text, control type and setting key are fixed, while the
     * rest is live state the draw and key methods change. A null control type makes the row a
     * plain label.
     */
    public static final class Row {
        private final String label;
        private final String originalValue;
        private final String controlType;
        private final String settingKey;

        /**
         * dropdownX to dropdownHeight are screen coordinates saved by drawDropdown and read later
         * for the menu.
         */
        private String displayValue;
        private boolean switchOn;
        private boolean dropdownOpen;
        private float sliderPosition;
        private float sliderTargetPosition;
        /**
         * True while a slider drag is in progress; it keeps drawRow and refreshBoundRow from
         * moving the knob, and its change to false triggers the write on release.
         */
        private boolean sliderWasDragging;
        private float switchProgress;
        private int dropdownX;
        private int dropdownY;
        private int dropdownWidth;
        private int dropdownHeight;

        private Row(String label, String value, String controlType, String settingKey) {
            this.label = label == null ? "" : label;
            this.originalValue = value == null ? "" : value;
            this.controlType = controlType == null ? CONTROL_LABEL : controlType;
            this.settingKey = settingKey;
            // Starting values are read from the bridge with values derived from the original text
            // as the second arguments; a switch defaults to on when the display text is "On", in
            // any case.
            this.displayValue = BridgeLabUiSettingsBridge.displayValue(this.settingKey, this.originalValue);
            this.switchOn = BridgeLabUiSettingsBridge.switchValue(this.settingKey, "On".equalsIgnoreCase(this.displayValue));
            this.switchProgress = switchOn ? 1f : 0f;
            this.sliderPosition = BridgeLabUiSettingsBridge.sliderPosition(this.settingKey, defaultSliderPosition(this.displayValue));
            this.sliderTargetPosition = this.sliderPosition;
        }
    }

    /**
     * Integer rectangle used for hit testing, focus rings and tooltip anchoring.
     */
    private static final class Bounds {
        private final int x;
        private final int y;
        private final int width;
        private final int height;

        private Bounds(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }
    }
}
