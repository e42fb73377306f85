/*
 * Builds OneConfig config pages that each show only a slice of one shared option page, picked by
 * category name and, optionally, subcategory name. The four static factories fix each page's title
 * and allowed names. The private constructor passes the source page through filterPage before the
 * superclass receives it, then sets the title when one is given. filterPage copies the matching
 * subcategories into new OptionSubcategory objects that hold the same option and button objects,
 * and it drops any category left empty. A null or empty name list turns off filtering at that
 * level.
 */
package cxwb.bridgelab.client.ui.legacy.oneconfig;

import cc.polyfrost.oneconfig.config.elements.OptionCategory;
import cc.polyfrost.oneconfig.config.elements.OptionPage;
import cc.polyfrost.oneconfig.config.elements.OptionSubcategory;
import cc.polyfrost.oneconfig.gui.pages.ModConfigPage;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

final class BridgeLabCategoryPage extends ModConfigPage {
    private static final String TRAINING = "Training";
    private static final String ACTIONS = "Practice Actions";
    private static final String REVIEWS = "Session Review";
    private static final String DEVELOPER = "Developer";
    private static final String HUD = "BridgeLab HUD";
    private static final String PRESETS = "BridgeLab Presets";
    /**
     * Category keys for the main page. Matching uses Set.contains on strings, so these must equal
     * the source page's category keys exactly, including case.
     */
    private static final String[] MAIN_CATEGORIES = { TRAINING, ACTIONS, REVIEWS, DEVELOPER };

    private BridgeLabCategoryPage(String title, OptionPage page, String[] categories, String[] subcategories) {
        // The filtered page is built inside the super call because ModConfigPage needs it before
        // the constructor body runs.
        super(filterPage(title, page, categories, subcategories), true);
        // A null or blank title keeps the title the superclass chose.
        if (title != null && !title.trim().isEmpty()) {
            setTitle(title);
        }
    }

    static BridgeLabCategoryPage bridgeLab(OptionPage page) {
        return new BridgeLabCategoryPage("BridgeLab", page, MAIN_CATEGORIES, null);
    }

    static BridgeLabCategoryPage hud(OptionPage page) {
        return new BridgeLabCategoryPage("HUD", page, new String[] { HUD }, new String[] { "Live HUD" });
    }

    static BridgeLabCategoryPage presets(OptionPage page) {
        return new BridgeLabCategoryPage("Presets", page, new String[] { PRESETS }, new String[] { "Guide", "Profiles" });
    }

    /**
     * Shares the presets category with presets() but keeps only the Appearance subcategory, while
     * presets keeps Guide and Profiles, so the two pages split one category without overlap.
     */
    static BridgeLabCategoryPage themes(OptionPage page) {
        return new BridgeLabCategoryPage("Appearance", page, new String[] { PRESETS }, new String[] { "Appearance" });
    }

    private static OptionPage filterPage(String title, OptionPage source, String[] categories, String[] subcategories) {
        if (source == null) {
            return null;
        }
        // A null title falls back to the source page's name. The mod reference is carried over to
        // the copy.
        OptionPage filtered = new OptionPage(title == null ? source.name : title, source.mod);
        Set<String> allowedCategories = asSet(categories);
        Set<String> allowedSubcategories = asSet(subcategories);

        for (Map.Entry<String, OptionCategory> entry : source.categories.entrySet()) {
            // An empty allow-set lets every category through. With bridgeLab's list, Training
            // passes but BridgeLab HUD is skipped.
            if (!allowedCategories.isEmpty() && !allowedCategories.contains(entry.getKey())) {
                continue;
            }
            OptionCategory category = new OptionCategory();
            for (OptionSubcategory subcategory : entry.getValue().subcategories) {
                if (subcategory == null) {
                    continue;
                }
                // On the main page the subcategory set is empty, so every non-null subcategory of
                // an allowed category is kept.
                if (!allowedSubcategories.isEmpty() && !allowedSubcategories.contains(subcategory.getName())) {
                    continue;
                }
                // Each copy is tagged with its parent category key. addAll copies references, so
                // both pages point at the same option and button objects.
                OptionSubcategory filteredSubcategory = new OptionSubcategory(subcategory.getName(), entry.getKey());
                filteredSubcategory.options.addAll(subcategory.options);
                filteredSubcategory.topButtons.addAll(subcategory.topButtons);
                filteredSubcategory.bottomButtons.addAll(subcategory.bottomButtons);
                category.subcategories.add(filteredSubcategory);
            }
            // Categories with no surviving subcategories are left out, so the filtered page holds
            // only categories with content.
            if (!category.subcategories.isEmpty()) {
                filtered.categories.put(entry.getKey(), category);
            }
        }
        return filtered;
    }

    /**
     * Null and blank entries are skipped, so an array holding only blanks acts like no filter.
     */
    private static Set<String> asSet(String[] values) {
        Set<String> set = new LinkedHashSet<String>();
        if (values == null) {
            return set;
        }
        for (String value : values) {
            if (value != null && !value.trim().isEmpty()) {
                set.add(value);
            }
        }
        return set;
    }
}
