/*
 * Maps ground-truth labels for two bridging styles to display names and parses stored label
 * strings into them.
 */
package cxwb.bridgelab.features.detection;

public enum GroundTruthLabel {
    SPEED_BRIDGE("Speed Bridge"),
    ONE_STACK("One Stack");

    private final String displayName;

    GroundTruthLabel(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * Resolves NINJA and TOWER as aliases, sends null, HOLD and OTHER to the fallback, then
     * matches enum names ignoring case; "speed_bridge" matches, but the display name "Speed
     * Bridge" does not and falls back.
     */
    public static GroundTruthLabel fromString(String value, GroundTruthLabel fallback) {
        if (value == null) {
            return fallback;
        }

        if ("NINJA".equalsIgnoreCase(value)) {
            return SPEED_BRIDGE;
        }

        if ("TOWER".equalsIgnoreCase(value)) {
            return ONE_STACK;
        }

        if ("HOLD".equalsIgnoreCase(value) || "OTHER".equalsIgnoreCase(value)) {
            return fallback;
        }

        for (GroundTruthLabel label : values()) {
            if (label.name().equalsIgnoreCase(value)) {
                return label;
            }
        }

        return fallback;
    }
}
