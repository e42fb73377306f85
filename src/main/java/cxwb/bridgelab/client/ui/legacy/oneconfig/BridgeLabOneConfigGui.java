/*
 * Extends OneConfig's main GUI so it opens with a BridgeLab sidebar and logs every mouse and key
 * event before passing it to the stock handler. The sidebar is swapped in by reflection on the
 * private sideBar field, in the constructor and again before and after initScreen. A left-button
 * release forces OneConfig's static wasMouseDown flag to true and raises syntheticClickPending.
 * After the superclass draws a frame, draw clears both once LWJGL reports the button up.
 * Reflection and platform calls are wrapped so that failures give fallback strings or false
 * instead of exceptions.
 */
package cxwb.bridgelab.client.ui.legacy.oneconfig;

import cc.polyfrost.oneconfig.config.elements.OptionPage;
import cc.polyfrost.oneconfig.gui.OneConfigGui;
import cc.polyfrost.oneconfig.gui.SideBar;
import cc.polyfrost.oneconfig.gui.pages.Page;
import cc.polyfrost.oneconfig.libs.universal.UKeyboard;
import cc.polyfrost.oneconfig.utils.InputHandler;
import cc.polyfrost.oneconfig.utils.gui.GuiUtils;

import java.lang.reflect.Field;

import net.minecraft.client.Minecraft;

import org.lwjgl.input.Mouse;

final class BridgeLabOneConfigGui extends OneConfigGui {
    /**
     * Source page handed to each BridgeLabSideBar this GUI creates. When it is null, patchShell
     * returns at once and the stock sidebar stays.
     */
    private final OptionPage defaultPage;
    /**
     * Initial sidebar selection. BridgeLabSideBar clamps it to 0..3.
     */
    private final int selectedPageIndex;
    /**
     * Set by a left release and cleared on the first draw that finds the physical button up. While
     * it is set, wasMouseDown stays forced true.
     */
    private boolean syntheticClickPending;
    /**
     * Cached handle to GuiUtils.wasMouseDown, filled on first use and shared by all instances.
     */
    private static Field oneConfigWasMouseDownField;

    BridgeLabOneConfigGui(Page currentPage, OptionPage defaultPage, int selectedPageIndex) {
        super(currentPage);
        this.defaultPage = defaultPage;
        this.selectedPageIndex = selectedPageIndex;
        this.field_146291_p = true;
        patchShell();
    }

    @Override
    public void initScreen(int width, int height) {
        this.field_146291_p = true;
        patchShell();
        // patchShell runs again after init. It leaves an existing BridgeLabSideBar in place, so
        // repeated calls add no extra sidebars.
        super.initScreen(width, height);
        patchShell();
        BridgeLabOneConfig.logInput("initScreen focus currentScreen=" + currentScreenName());
    }

    @Override
    public void draw(long vg, float partialTicks, InputHandler inputHandler) {
        BridgeLabOneConfig.logRenderFrame(inputHandler != null, currentScreenName());
        super.draw(vg, partialTicks, inputHandler);
        // This check runs after super.draw, so widgets drawn in this frame still see the forced
        // flag and can take the release as a click. If the button is still physically down, the
        // flag stays forced until a later frame.
        if (syntheticClickPending && !safeRawLeftMouseDown()) {
            syntheticClickPending = false;
            forceOneConfigMouseDownState(false);
        }
    }

    @Override
    public void onMouseClicked(double mouseX, double mouseY, int button) {
        // Values are read before the superclass handles the click, so the log shows the mouse
        // state going in.
        BridgeLabOneConfig.logInput(
                "mouseClicked x=" + (int) mouseX
                        + " y=" + (int) mouseY
                        + " button=" + button
                        + " page=" + currentPageTitle()
                        + " screen=" + currentScreenName()
                        + " oneConfigWasDown=" + safeWasMouseDown()
                        + " rawDown=" + safeRawLeftMouseDown()
        );
        super.onMouseClicked(mouseX, mouseY, button);
    }

    @Override
    public void onMouseReleased(double mouseX, double mouseY, int button) {
        // Mark the mouse as held in OneConfig so the release still counts as a click; reset once the button is up.
        if (button == 0) {
            forceOneConfigMouseDownState(true);
            syntheticClickPending = true;
        }
        // Logged after the flag is forced, so for a left release oneConfigWasDown reads true here.
        BridgeLabOneConfig.logInput(
                "mouseReleased x=" + (int) mouseX
                        + " y=" + (int) mouseY
                        + " button=" + button
                        + " page=" + currentPageTitle()
                        + " screen=" + currentScreenName()
                        + " oneConfigWasDown=" + safeWasMouseDown()
                        + " rawDown=" + safeRawLeftMouseDown()
        );
        super.onMouseReleased(mouseX, mouseY, button);
    }

    @Override
    public void onMouseDragged(double mouseX, double mouseY, int button, long timeSinceLastClick) {
        BridgeLabOneConfig.logInput(
                "mouseDragged x=" + (int) mouseX
                        + " y=" + (int) mouseY
                        + " button=" + button
                        + " page=" + currentPageTitle()
        );
        super.onMouseDragged(mouseX, mouseY, button, timeSinceLastClick);
    }

    @Override
    public void onMouseScrolled(double delta) {
        BridgeLabOneConfig.logInput(
                "mouseScrolled delta=" + (int) delta
                        + " page=" + currentPageTitle()
                        + " screen=" + currentScreenName()
        );
        super.onMouseScrolled(delta);
    }

    @Override
    public void onKeyPressed(int keyCode, char typedChar, UKeyboard.Modifiers modifiers) {
        BridgeLabOneConfig.logInput(
                "keyPressed keyCode=" + keyCode
                        + " char=" + (int) typedChar
                        + " page=" + currentPageTitle()
                        + " screen=" + currentScreenName()
        );
        super.onKeyPressed(keyCode, typedChar, modifiers);
    }

    private void patchShell() {
        if (defaultPage == null) {
            return;
        }
        try {
            // Looked up on OneConfigGui itself because getDeclaredField does not search other
            // classes. A missing field or a wrong type is caught, and the stock sidebar is kept.
            Field sideBarField = OneConfigGui.class.getDeclaredField("sideBar");
            sideBarField.setAccessible(true);
            SideBar sideBar = (SideBar) sideBarField.get(this);
            if (!(sideBar instanceof BridgeLabSideBar)) {
                sideBarField.set(this, new BridgeLabSideBar(defaultPage, selectedPageIndex));
            }
        } catch (Throwable ignored) {
        }
    }

    private String currentPageTitle() {
        try {
            return currentPage == null ? "none" : currentPage.getTitle();
        } catch (Throwable ignored) {
            return "unknown";
        }
    }

    private static String currentScreenName() {
        try {
            // Gives the simple class name of Minecraft's current screen, or "null" when no screen
            // is open. Any error gives "unknown".
            Minecraft minecraft = Minecraft.func_71410_x();
            return minecraft.field_71462_r == null ? "null" : minecraft.field_71462_r.getClass().getSimpleName();
        } catch (Throwable ignored) {
            return "unknown";
        }
    }

    private static void forceOneConfigMouseDownState(boolean value) {
        try {
            Field field = oneConfigWasMouseDownField;
            if (field == null) {
                field = GuiUtils.class.getDeclaredField("wasMouseDown");
                field.setAccessible(true);
                oneConfigWasMouseDownField = field;
            }
            // The target is null because the field is static. A failed lookup leaves the cache
            // empty, so the next call tries again.
            field.setBoolean(null, value);
        } catch (Throwable throwable) {
            BridgeLabOneConfig.logInput("Unable to update OneConfig mouse state: " + throwable.getClass().getSimpleName());
        }
    }

    private static boolean safeWasMouseDown() {
        try {
            return GuiUtils.wasMouseDown();
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static boolean safeRawLeftMouseDown() {
        try {
            // Button 0 is the left button. Any error reads as not down, which lets draw end a
            // pending synthetic click.
            return Mouse.isButtonDown(0);
        } catch (Throwable ignored) {
            return false;
        }
    }
}
