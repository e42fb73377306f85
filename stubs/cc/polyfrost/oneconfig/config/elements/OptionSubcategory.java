/*
 * Stand-in for OneConfig's cc.polyfrost.oneconfig.config.elements.OptionSubcategory (not the real class), written from
 * BridgeLab's calls: only what the project and its tests/example use.
 */
package cc.polyfrost.oneconfig.config.elements;

import java.util.ArrayList;
import java.util.List;

/** A named group of options inside a category. */
public class OptionSubcategory {
    private final String name;
    public final List<BasicOption> options = new ArrayList<BasicOption>();
    /** Extra entries shown above and below the options (nothing here adds any). */
    public final List<BasicOption> topButtons = new ArrayList<BasicOption>();
    public final List<BasicOption> bottomButtons = new ArrayList<BasicOption>();

    /** category names the parent category (not kept). */
    public OptionSubcategory(String name, String category) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
