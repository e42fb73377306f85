/*
 * Stand-in for OneConfig's cc.polyfrost.oneconfig.config.elements.OptionCategory (not the real class), written from
 * BridgeLab's calls: only what the project and its tests/example use.
 */
package cc.polyfrost.oneconfig.config.elements;

import java.util.ArrayList;
import java.util.List;

/** A category of a page: its subcategories in order. */
public class OptionCategory {
    public final List<OptionSubcategory> subcategories = new ArrayList<OptionSubcategory>();
}
