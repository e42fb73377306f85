/*
 * Stand-in for OneConfig's cc.polyfrost.oneconfig.config.elements.OptionPage (not the real class), written from
 * BridgeLab's calls: only what the project and its tests/example use.
 */
package cc.polyfrost.oneconfig.config.elements;

import cc.polyfrost.oneconfig.config.data.Mod;

import java.util.LinkedHashMap;

/** A page of options: categories by name, in the order they were added. */
public class OptionPage {
    public final String name;
    public final Mod mod;
    public final LinkedHashMap<String, OptionCategory> categories = new LinkedHashMap<String, OptionCategory>();

    public OptionPage(String name, Mod mod) {
        this.name = name;
        this.mod = mod;
    }
}
