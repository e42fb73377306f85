/*
 * Stand-in for OneConfig's cc.polyfrost.oneconfig.config.data.Mod (not the real class), written from
 * BridgeLab's calls: only what the project and its tests/example use.
 */
package cc.polyfrost.oneconfig.config.data;

import cc.polyfrost.oneconfig.config.elements.OptionPage;

/** A mod registered with the settings UI; its options live on defaultPage. */
public class Mod {
    public final String name;
    public final ModType modType;
    public final String modIcon;
    public final int iconWidth;
    public final int iconHeight;
    public final OptionPage defaultPage;

    public Mod(String name, ModType modType, String modIcon, int iconWidth, int iconHeight) {
        this.name = name;
        this.modType = modType;
        this.modIcon = modIcon;
        this.iconWidth = iconWidth;
        this.iconHeight = iconHeight;
        this.defaultPage = new OptionPage(name, this);
    }
}
