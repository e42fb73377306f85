/*
 * Stand-in for OneConfig's cc.polyfrost.oneconfig.config.data.InfoType (not the real class), written from
 * BridgeLab's calls: only what the project and its tests/example use.
 */
package cc.polyfrost.oneconfig.config.data;

/** The look of an @Info line. */
public enum InfoType {
    /**
     * Only INFO here; OneConfig also has WARNING, SUCCESS and ERROR.
     */
    INFO
}
