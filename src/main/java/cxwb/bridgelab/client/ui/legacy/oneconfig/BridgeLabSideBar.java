/*
 * Replaces OneConfig's sidebar contents with four BridgeLab page buttons and a close button,
 * reusing the button objects the superclass built, which it reaches by reflection. The constructor
 * relabels the first four buttons and gives each one a filtered category page as its click action.
 * It gives the fifth a blank label, no icon and no page, and disables it. draw stacks the four
 * buttons, colors the selected one with the primary palette, and records clicks both here and
 * through BridgeLabOneConfig.rememberShellPage. pageOpened selects the button whose label matches
 * an opened page's title. If the reflected button list is missing, setup and drawing of the page
 * buttons are skipped.
 */
package cxwb.bridgelab.client.ui.legacy.oneconfig;

import cc.polyfrost.oneconfig.config.elements.OptionPage;
import cc.polyfrost.oneconfig.gui.SideBar;
import cc.polyfrost.oneconfig.gui.elements.BasicButton;
import cc.polyfrost.oneconfig.renderer.asset.SVG;
import cc.polyfrost.oneconfig.utils.InputHandler;

import java.lang.reflect.Field;
import java.util.List;

final class BridgeLabSideBar extends SideBar {
    private static final SVG BRIDGELAB_ICON = new SVG("/assets/oneconfig/icons/GaugeFill.svg");
    private static final SVG HUD_ICON = new SVG("/assets/oneconfig/icons/GearSixFill.svg");
    private static final SVG PRESETS_ICON = new SVG("/assets/oneconfig/icons/UserSwitchFill.svg");
    private static final SVG THEMES_ICON = new SVG("/assets/oneconfig/icons/PaintBrushBroadFill.svg");
    /**
     * Layout is relative to the sidebar's origin. Button i sits at y+142+44*i, so the fourth
     * button (i=3) is at y+274. The close button is fixed at y+748.
     */
    private static final int BUTTON_X = 16;
    private static final int FIRST_BUTTON_Y = 142;
    private static final int BUTTON_GAP = 44;
    private static final int CLOSE_BUTTON_Y = 748;
    private final List<BasicButton> buttons;
    private final BasicButton closeButton;
    /**
     * Index of the highlighted button, between 0 and 3. The constructor clamps it, and clicks and
     * pageOpened only assign loop indices already in that range.
     */
    private int selectedIndex;

    @SuppressWarnings("unchecked")
    BridgeLabSideBar(OptionPage defaultPage, int selectedPageIndex) {
        BridgeLabOneConfig.logComponentBuild("Sidebar");
        // Reads the superclass's own list and close button, so the changes below act on the
        // objects it created. A field that cannot be read comes back null.
        this.buttons = (List<BasicButton>) getFieldValue(SideBar.class, this, "buttons");
        this.closeButton = (BasicButton) getFieldValue(SideBar.class, this, "closeButton");
        // For example, -1 becomes 0 and 7 becomes 3.
        this.selectedIndex = clampPageIndex(selectedPageIndex);
        configureButton(0, "BridgeLab", BRIDGELAB_ICON, BridgeLabCategoryPage.bridgeLab(defaultPage));
        configureButton(1, "HUD", HUD_ICON, BridgeLabCategoryPage.hud(defaultPage));
        configureButton(2, "Presets", PRESETS_ICON, BridgeLabCategoryPage.presets(defaultPage));
        configureButton(3, "Appearance", THEMES_ICON, BridgeLabCategoryPage.themes(defaultPage));
        // Slot 4 has no page, so configureButton disables it. draw never shows it because its loop
        // stops after index 3.
        configureButton(4, "", null, null);
        if (closeButton != null) {
            closeButton.setToggleable(false);
            closeButton.setToggled(false);
        }
    }

    @Override
    public void draw(long vg, int x, int y, InputHandler inputHandler) {
        if (buttons == null) {
            return;
        }

        int buttonY = y + FIRST_BUTTON_Y;
        // Draws at most four buttons, or fewer if the list is shorter. A null entry is skipped
        // without advancing buttonY, so the buttons after it move up into its slot.
        for (int i = 0; i < 4 && i < buttons.size(); i++) {
            BasicButton button = buttons.get(i);
            if (button == null) {
                continue;
            }
            // The palette is set again every frame before drawing, so a click detected below shows
            // as selected from the next frame.
            button.setColorPalette(i == selectedIndex ? BridgeLabUiTheme.primaryButtonPalette() : BridgeLabUiTheme.secondaryButtonPalette());
            button.draw(vg, x + BUTTON_X, buttonY, inputHandler);
            // isClicked is read after draw. The button's own click action, set in configureButton,
            // is separate from this selection tracking.
            if (button.isClicked()) {
                BridgeLabOneConfig.logInput("Sidebar click received -> " + button.getText());
                selectedIndex = i;
                BridgeLabOneConfig.rememberShellPage(i);
            }
            buttonY += BUTTON_GAP;
        }

        if (closeButton != null) {
            closeButton.setColorPalette(BridgeLabUiTheme.closeButtonPalette());
            closeButton.draw(vg, x + BUTTON_X, y + CLOSE_BUTTON_Y, inputHandler);
        }
    }

    @Override
    public void pageOpened(String title) {
        pageOpened(title, false);
    }

    /**
     * Compares the title with the four labels, ignoring case. The BridgeLabCategoryPage titles
     * match these labels, so "HUD" selects index 1. A title with no match leaves the selection
     * unchanged.
     */
    public void pageOpened(String title, boolean instant) {
        if (title == null || buttons == null) {
            return;
        }
        for (int i = 0; i < 4 && i < buttons.size(); i++) {
            BasicButton button = buttons.get(i);
            if (button != null && title.equalsIgnoreCase(button.getText())) {
                selectedIndex = i;
                BridgeLabOneConfig.rememberShellPage(i);
                return;
            }
        }
    }

    private void configureButton(int index, String text, SVG icon, BridgeLabCategoryPage page) {
        if (buttons == null || index >= buttons.size()) {
            return;
        }
        BasicButton button = buttons.get(index);
        if (button == null) {
            return;
        }
        button.setText(text);
        button.setLeftIcon(icon);
        button.setRightIcon(null);
        button.setColorPalette(BridgeLabUiTheme.secondaryButtonPalette());
        button.setToggleable(false);
        button.setToggled(false);
        // Only slot 4 gets a null page, since every factory returns a page object, so it is the
        // only disabled button.
        button.disable(page == null);
        if (page != null) {
            button.setClickAction(page);
        }
    }

    private static int clampPageIndex(int pageIndex) {
        return Math.max(0, Math.min(3, pageIndex));
    }

    /**
     * Any failure, such as a missing field or denied access, returns null. The callers treat null
     * as nothing to configure or draw.
     */
    private static Object getFieldValue(Class<?> owner, Object instance, String fieldName) {
        try {
            Field field = owner.getDeclaredField(fieldName);
            field.setAccessible(true);
            return field.get(instance);
        } catch (Throwable ignored) {
            return null;
        }
    }
}
