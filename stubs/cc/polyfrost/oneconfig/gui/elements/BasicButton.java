/*
 * Stand-in for OneConfig's cc.polyfrost.oneconfig.gui.elements.BasicButton (not the real class),
 * written from BridgeLab's calls: only what the project and its tests/example use.
 */
package cc.polyfrost.oneconfig.gui.elements;

import cc.polyfrost.oneconfig.gui.OneConfigGui;
import cc.polyfrost.oneconfig.gui.pages.Page;
import cc.polyfrost.oneconfig.renderer.NanoVGHelper;
import cc.polyfrost.oneconfig.renderer.asset.SVG;
import cc.polyfrost.oneconfig.renderer.font.Fonts;
import cc.polyfrost.oneconfig.utils.InputHandler;
import cc.polyfrost.oneconfig.utils.color.ColorPalette;

/**
 * A button drawn each frame at the given place. While drawing it asks the input handler whether it
 * was clicked (pressed and released over it); if so it runs its click action (and flips when
 * toggleable). isClicked() tells what the last draw found.
 */
public class BasicButton {
    private final int width;
    private final int height;
    private String text;
    private SVG leftIcon;
    private SVG rightIcon;
    private ColorPalette colorPalette = ColorPalette.SECONDARY;
    private boolean toggleable;
    private boolean toggled;
    private boolean disabled;
    private boolean clicked;
    private Runnable clickAction;

    public BasicButton(int width, int height, String text, Runnable clickAction) {
        this.width = width;
        this.height = height;
        this.text = text;
        this.clickAction = clickAction;
    }

    /**
     * Icons given to setLeftIcon or setRightIcon are stored but never drawn here, unlike
     * OneConfig's button, which renders them beside its text.
     */
    public void draw(long vg, int x, int y, InputHandler inputHandler) {
        boolean hovered = !disabled && inputHandler.isAreaHovered(x, y, width, height);
        clicked = !disabled && inputHandler.isClicked(x, y, width, height);
        boolean pressed = hovered && inputHandler.isMouseDown() || toggled;
        NanoVGHelper renderer = NanoVGHelper.INSTANCE;
        renderer.drawRoundedRect(vg, x, y, width, height, colorPalette.getColor(hovered, pressed), 12f);
        if (text != null && !text.isEmpty()) {
            renderer.drawText(vg, text, x + 12f, y + height / 2f, 0xFFFFFFFF, 14f, Fonts.MEDIUM);
        }
        if (clicked) {
            if (toggleable) {
                toggled = !toggled;
            }
            if (clickAction != null) {
                clickAction.run();
            }
        }
    }

    public boolean isClicked() {
        return clicked;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setLeftIcon(SVG icon) {
        this.leftIcon = icon;
    }

    public void setRightIcon(SVG icon) {
        this.rightIcon = icon;
    }

    public void setColorPalette(ColorPalette colorPalette) {
        this.colorPalette = colorPalette;
    }

    public void setToggleable(boolean toggleable) {
        this.toggleable = toggleable;
    }

    public void setToggled(boolean toggled) {
        this.toggled = toggled;
    }

    /** A disabled button is drawn but never clicked. */
    public void disable(boolean disabled) {
        this.disabled = disabled;
    }

    /** A click opens page in the open settings screen (OneConfigGui.INSTANCE). */
    public void setClickAction(final Page page) {
        this.clickAction = new Runnable() {
            @Override
            public void run() {
                if (OneConfigGui.INSTANCE != null) {
                    OneConfigGui.INSTANCE.openPage(page);
                }
            }
        };
    }
}
