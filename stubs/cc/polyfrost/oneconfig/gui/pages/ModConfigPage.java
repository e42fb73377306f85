/*
 * Stand-in for OneConfig's cc.polyfrost.oneconfig.gui.pages.ModConfigPage (not the real class),
 * written from BridgeLab's calls: only what the project and its tests/example use.
 */
package cc.polyfrost.oneconfig.gui.pages;

import cc.polyfrost.oneconfig.config.elements.BasicOption;
import cc.polyfrost.oneconfig.config.elements.OptionCategory;
import cc.polyfrost.oneconfig.config.elements.OptionPage;
import cc.polyfrost.oneconfig.config.elements.OptionSubcategory;
import cc.polyfrost.oneconfig.renderer.NanoVGHelper;
import cc.polyfrost.oneconfig.renderer.font.Fonts;
import cc.polyfrost.oneconfig.utils.InputHandler;

import java.util.Locale;
import java.util.Map;

/**
 * The page of an OptionPage: each frame draws every category and subcategory name, and each option
 * that is not hidden as its name (an info line as its text) and its current value. Options are set
 * through their BasicOption, not by clicking here.
 */
public class ModConfigPage extends Page {
    private static final int TEXT_COLOR = 0xFFFFFFFF;
    private static final int ROW_HEIGHT = 32;
    private static final int VALUE_X = 420;

    private final OptionPage page;
    private final boolean base;

    /** page may be null (then the page is empty and has a blank title). */
    public ModConfigPage(OptionPage page, boolean base) {
        super(page == null ? "" : page.name);
        this.page = page;
        this.base = base;
    }

    @Override
    public void draw(long vg, int x, int y, InputHandler inputHandler) {
        if (page == null) {
            return;
        }
        NanoVGHelper renderer = NanoVGHelper.INSTANCE;
        int rowY = y;
        for (Map.Entry<String, OptionCategory> category : page.categories.entrySet()) {
            renderer.drawText(vg, category.getKey(), x, rowY + 20, TEXT_COLOR, 20f, Fonts.SEMIBOLD);
            rowY += 40;
            for (OptionSubcategory subcategory : category.getValue().subcategories) {
                renderer.drawText(vg, subcategory.getName(), x, rowY + 18, TEXT_COLOR, 16f, Fonts.SEMIBOLD);
                rowY += ROW_HEIGHT;
                for (BasicOption option : subcategory.options) {
                    if (option.isHidden()) {
                        continue;
                    }
                    boolean info = BasicOption.TYPE_INFO.equals(option.type);
                    renderer.drawText(vg, info ? option.text : option.name, x + 16, rowY + 18, TEXT_COLOR, 14f, Fonts.MEDIUM);
                    String value = valueText(option);
                    if (value != null) {
                        renderer.drawText(vg, value, x + VALUE_X, rowY + 18, TEXT_COLOR, 14f, Fonts.MEDIUM);
                    }
                    rowY += ROW_HEIGHT;
                }
            }
        }
    }

    @Override
    public boolean isBase() {
        return base;
    }

    /** On/Off, the chosen dropdown entry, the slider number or the button text; null otherwise. */
    private static String valueText(BasicOption option) {
        if (BasicOption.TYPE_BUTTON.equals(option.type)) {
            return option.text;
        }
        Object value = option.get();
        if (BasicOption.TYPE_SWITCH.equals(option.type)) {
            return Boolean.TRUE.equals(value) ? "On" : "Off";
        }
        if (BasicOption.TYPE_DROPDOWN.equals(option.type) && value instanceof Integer) {
            int index = (Integer) value;
            return index >= 0 && index < option.options.length ? option.options[index] : String.valueOf(index);
        }
        if (BasicOption.TYPE_SLIDER.equals(option.type)) {
            return value instanceof Float ? String.format(Locale.US, "%.2f", (Float) value) : String.valueOf(value);
        }
        return null;
    }
}
