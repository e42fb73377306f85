/*
 * Creates and owns the client key bindings for the panel, an alternate UI opener, every guided
 * preset and every core action, and keeps each binding's key in step with BridgeLabConfig. The
 * constructor starts each binding at its stored key code. registerAll hands the bindings to
 * ClientRegistry once and then runs syncFromConfig, which removes keys shared by presets and
 * actions and writes those removals back to the config. Callers poll the consume methods for
 * presses. The set methods rebind one entry, unbind any other preset or action on the same key,
 * and save the change through the config.
 */
package cxwb.bridgelab.client.input;

import cxwb.bridgelab.core.config.BridgeLabConfig;

import java.util.EnumMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.settings.KeyBinding;
import net.minecraftforge.fml.client.registry.ClientRegistry;

import org.lwjgl.input.Keyboard;

public final class BridgeLabKeybinds {
    private static final String PANEL_CATEGORY = "BridgeLab";
    private static final String ADVANCED_CATEGORY = "BridgeLab Advanced";
    private static final String PRESET_CATEGORY = "BridgeLab Presets";
    private static final String ACTION_CATEGORY = "BridgeLab Actions";

    private final Minecraft mc = Minecraft.func_71410_x();
    private final BridgeLabConfig config;
    private final KeyBinding openPanelBinding;
    /**
     * Starts at Keyboard.KEY_NONE and has no config key code, so it stays unbound until the player
     * assigns one; syncFromConfig never changes it.
     */
    private final KeyBinding openBridgeLabUiAlternateBinding;
    /**
     * Both EnumMaps get an entry for every enum constant in the constructor and iterate in
     * declaration order, so a lookup with a non-null key always finds a binding.
     */
    private final Map<BridgeLabConfig.GuidedPreset, KeyBinding> presetBindings;
    private final Map<BridgeLabConfig.CoreActionKeybind, KeyBinding> actionBindings;
    /**
     * Keeps each binding from being registered with ClientRegistry more than once.
     */
    private boolean registered;

    public BridgeLabKeybinds(BridgeLabConfig config) {
        this.config = config;
        this.openPanelBinding = new KeyBinding(
                "Open BridgeLab",
                config.getOpenPanelKeyCode(),
                PANEL_CATEGORY
        );
        this.openBridgeLabUiAlternateBinding = new KeyBinding(
                "Open BridgeLab UI (Alternate)",
                Keyboard.KEY_NONE,
                ADVANCED_CATEGORY
        );
        this.presetBindings = new EnumMap<>(BridgeLabConfig.GuidedPreset.class);
        this.actionBindings = new EnumMap<>(BridgeLabConfig.CoreActionKeybind.class);

        for (BridgeLabConfig.GuidedPreset preset : BridgeLabConfig.GuidedPreset.values()) {
            presetBindings.put(
                    preset,
                    new KeyBinding(
                            "BridgeLab: " + preset.getDisplayName(),
                            config.getGuidedPresetKeyCode(preset),
                            PRESET_CATEGORY
                    )
            );
        }

        for (BridgeLabConfig.CoreActionKeybind action : BridgeLabConfig.CoreActionKeybind.values()) {
            actionBindings.put(
                    action,
                    new KeyBinding(
                            "BridgeLab: " + action.getDisplayName(),
                            config.getCoreActionKeyCode(action),
                            ACTION_CATEGORY
                    )
            );
        }
    }

    /**
     * Later calls return at once. syncFromConfig runs after registration, so duplicate keys from
     * the config are cleared before the bindings are first used.
     */
    public void registerAll() {
        if (registered) {
            return;
        }

        ClientRegistry.registerKeyBinding(openPanelBinding);
        ClientRegistry.registerKeyBinding(openBridgeLabUiAlternateBinding);
        for (KeyBinding binding : presetBindings.values()) {
            ClientRegistry.registerKeyBinding(binding);
        }
        for (KeyBinding binding : actionBindings.values()) {
            ClientRegistry.registerKeyBinding(binding);
        }

        registered = true;
        syncFromConfig();
    }

    /**
     * Presets are read before actions, each in enum order, and the first entry to claim a nonzero
     * key keeps it. Any later preset or action with the same key is set to 0 in its binding and in
     * the config. For example, if two presets are both stored with key 30, the second becomes
     * unbound. Key 0 is never claimed, so any number of entries may be unbound. The open-panel key
     * is applied but takes no part in this check.
     */
    public void syncFromConfig() {
        openPanelBinding.func_151462_b(config.getOpenPanelKeyCode());

        Set<Integer> claimedGameplayKeys = new HashSet<>();
        for (BridgeLabConfig.GuidedPreset preset : BridgeLabConfig.GuidedPreset.values()) {
            int keyCode = config.getGuidedPresetKeyCode(preset);
            if (keyCode != 0 && !claimedGameplayKeys.add(keyCode)) {
                keyCode = 0;
                config.setGuidedPresetKeyCode(preset, keyCode);
            }
            presetBindings.get(preset).func_151462_b(keyCode);
        }

        for (BridgeLabConfig.CoreActionKeybind action : BridgeLabConfig.CoreActionKeybind.values()) {
            int keyCode = config.getCoreActionKeyCode(action);
            if (keyCode != 0 && !claimedGameplayKeys.add(keyCode)) {
                keyCode = 0;
                config.setCoreActionKeyCode(action, keyCode);
            }
            actionBindings.get(action).func_151462_b(keyCode);
        }

        // syncAfterChange makes the same static KeyBinding call, but here the game settings are
        // not saved.
        KeyBinding.func_74508_b();
    }

    public boolean consumeOpenPanelPress() {
        return openPanelBinding.func_151468_f();
    }

    public boolean consumeBridgeLabUiAlternatePress() {
        return openBridgeLabUiAlternateBinding.func_151468_f();
    }

    /**
     * Returns the first preset, in enum order, whose binding's func_151468_f returns true, or null
     * when none does; at most one preset is reported per call.
     */
    public BridgeLabConfig.GuidedPreset consumeTriggeredPreset() {
        for (BridgeLabConfig.GuidedPreset preset : BridgeLabConfig.GuidedPreset.values()) {
            if (presetBindings.get(preset).func_151468_f()) {
                return preset;
            }
        }
        return null;
    }

    public BridgeLabConfig.CoreActionKeybind consumeTriggeredAction() {
        for (BridgeLabConfig.CoreActionKeybind action : BridgeLabConfig.CoreActionKeybind.values()) {
            if (actionBindings.get(action).func_151468_f()) {
                return action;
            }
        }
        return null;
    }

    public int getOpenPanelKeyCode() {
        return openPanelBinding.func_151463_i();
    }

    public String getOpenPanelKeyName() {
        return describeKeyCode(openPanelBinding.func_151463_i());
    }

    /**
     * A null preset is described as key 0, which describeKeyCode turns into "Unbound".
     */
    public String getPresetKeyName(BridgeLabConfig.GuidedPreset preset) {
        KeyBinding binding = preset == null ? null : presetBindings.get(preset);
        return describeKeyCode(binding == null ? 0 : binding.func_151463_i());
    }

    public String getActionKeyName(BridgeLabConfig.CoreActionKeybind action) {
        KeyBinding binding = action == null ? null : actionBindings.get(action);
        return describeKeyCode(binding == null ? 0 : binding.func_151463_i());
    }

    /**
     * Unlike the preset and action setters, the key code is stored as given, together with the
     * customized flag, and it takes no part in duplicate clearing.
     */
    public void setOpenPanelKeyBinding(int keyCode, boolean customized) {
        openPanelBinding.func_151462_b(keyCode);
        config.setOpenPanelKeyBinding(keyCode, customized);
        syncAfterChange();
    }

    /**
     * Negative codes become 0 (unbound). Any other preset or action already on the key is unbound
     * first, with this preset skipped; then the key goes into the binding and the config. Returns
     * the entry that lost its key, or null.
     */
    public ReboundBinding setPresetKeyBinding(BridgeLabConfig.GuidedPreset preset, int keyCode) {
        if (preset == null) {
            return null;
        }
        int normalizedKeyCode = keyCode > 0 ? keyCode : 0;
        ReboundBinding replacedBinding = clearDuplicateGameplayBinding(preset, null, normalizedKeyCode);
        presetBindings.get(preset).func_151462_b(normalizedKeyCode);
        config.setGuidedPresetKeyCode(preset, normalizedKeyCode);
        syncAfterChange();
        return replacedBinding;
    }

    /**
     * Follows the same flow as setPresetKeyBinding, but skips this action during the duplicate
     * search.
     */
    public ReboundBinding setActionKeyBinding(BridgeLabConfig.CoreActionKeybind action, int keyCode) {
        if (action == null) {
            return null;
        }
        int normalizedKeyCode = keyCode > 0 ? keyCode : 0;
        ReboundBinding replacedBinding = clearDuplicateGameplayBinding(null, action, normalizedKeyCode);
        actionBindings.get(action).func_151462_b(normalizedKeyCode);
        config.setCoreActionKeyCode(action, normalizedKeyCode);
        syncAfterChange();
        return replacedBinding;
    }

    /**
     * KEY_NONE (0) reads "Unbound", and a code whose LWJGL name is null or blank reads like "Key
     * 300". Four names get friendlier text, so EQUALS becomes "=". All other names are returned as
     * LWJGL gives them.
     */
    public String describeKeyCode(int keyCode) {
        if (keyCode == Keyboard.KEY_NONE) {
            return "Unbound";
        }
        String keyName = Keyboard.getKeyName(keyCode);
        if (keyName == null || keyName.trim().isEmpty()) {
            return "Key " + keyCode;
        }
        if ("EQUALS".equalsIgnoreCase(keyName)) {
            return "=";
        }
        if ("ESCAPE".equalsIgnoreCase(keyName)) {
            return "Esc";
        }
        if ("BACK".equalsIgnoreCase(keyName)) {
            return "Backspace";
        }
        if ("DELETE".equalsIgnoreCase(keyName)) {
            return "Delete";
        }
        return keyName;
    }

    /**
     * The settings save is skipped while mc.field_71474_y is still null.
     */
    private void syncAfterChange() {
        KeyBinding.func_74508_b();
        if (mc.field_71474_y != null) {
            mc.field_71474_y.func_74303_b();
        }
    }

    /**
     * The setters pass exactly one non-null target, and that entry is never cleared. Presets are
     * searched before actions. The search stops at the first other binding on keyCode, so at most
     * one entry is unbound in its binding and in the config, and its display name is returned.
     * KEY_NONE never counts as a clash.
     */
    private ReboundBinding clearDuplicateGameplayBinding(
            BridgeLabConfig.GuidedPreset targetPreset,
            BridgeLabConfig.CoreActionKeybind targetAction,
            int keyCode
    ) {
        if (keyCode == Keyboard.KEY_NONE) {
            return null;
        }

        for (BridgeLabConfig.GuidedPreset preset : BridgeLabConfig.GuidedPreset.values()) {
            if (preset == targetPreset) {
                continue;
            }
            KeyBinding binding = presetBindings.get(preset);
            if (binding != null && binding.func_151463_i() == keyCode) {
                binding.func_151462_b(Keyboard.KEY_NONE);
                config.setGuidedPresetKeyCode(preset, Keyboard.KEY_NONE);
                return new ReboundBinding(preset.getDisplayName());
            }
        }

        for (BridgeLabConfig.CoreActionKeybind action : BridgeLabConfig.CoreActionKeybind.values()) {
            if (action == targetAction) {
                continue;
            }
            KeyBinding binding = actionBindings.get(action);
            if (binding != null && binding.func_151463_i() == keyCode) {
                binding.func_151462_b(Keyboard.KEY_NONE);
                config.setCoreActionKeyCode(action, Keyboard.KEY_NONE);
                return new ReboundBinding(action.getDisplayName());
            }
        }

        return null;
    }

    /**
     * Names the preset or action that lost its key during a rebind; a null name is stored as an
     * empty string.
     */
    public static final class ReboundBinding {
        private final String displayName;

        private ReboundBinding(String displayName) {
            this.displayName = displayName == null ? "" : displayName;
        }

        public String getDisplayName() {
            return displayName;
        }
    }
}
