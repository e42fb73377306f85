/*
 * Stand-in for OneConfig's cc.polyfrost.oneconfig.config.data.ModType (not the real class), written from
 * BridgeLab's calls: only what the project and its tests/example use.
 */
package cc.polyfrost.oneconfig.config.data;

/** The kind of mod, shown in the mod list. */
public enum ModType {
    /**
     * Only UTIL_QOL here; OneConfig's ModType has more kinds.
     */
    UTIL_QOL
}
