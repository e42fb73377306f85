/*
 * Stand-in for Minecraft 1.8.9's net.minecraft.world.GameRules (not the real class), written from
 * BridgeLab's calls: only what the project and its tests/example use.
 */
package net.minecraft.world;

import java.util.HashMap;
import java.util.Map;

/** Game rules as name/value strings. */
public class GameRules {
    private final Map<String, String> rules = new HashMap<String, String>();

    /**
     * Starts with only sendCommandFeedback, unlike Minecraft, which sets all its default rules,
     * such as doFireTick.
     */
    public GameRules() {
        // The one default rule the project reads.
        rules.put("sendCommandFeedback", "true");
    }

    /** hasRule. */
    public boolean func_82765_e(String name) {
        return rules.containsKey(name);
    }

    /** getString ("" when unset). */
    public String func_82767_a(String name) {
        String value = rules.get(name);
        return value == null ? "" : value;
    }

    /** setOrCreateGameRule. */
    public void func_82764_b(String name, String value) {
        rules.put(name, value);
    }
}
