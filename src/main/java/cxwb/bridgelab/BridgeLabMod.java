/*
 * Starts the mod in Forge's two lifecycle phases. preInit builds the shared config, the OneConfig
 * wrapper, the detection engine, the session and dev recorders and the keybinds. init registers
 * the keys, builds the event handler from those same objects and adds it to the Forge event bus.
 * init uses objects created in preInit, so preInit must run first. A static instance, set during
 * preInit, lets other code reach this one set of services through the getters.
 */
package cxwb.bridgelab;

import cxwb.bridgelab.client.BridgeLabEventHandler;
import cxwb.bridgelab.client.input.BridgeLabKeybinds;
import cxwb.bridgelab.client.ui.legacy.oneconfig.BridgeLabOneConfig;
import cxwb.bridgelab.core.config.BridgeLabConfig;
import cxwb.bridgelab.features.detection.BridgeLabDetectionEngine;
import cxwb.bridgelab.features.sessions.BridgeLabDevRecorder;
import cxwb.bridgelab.features.sessions.BridgeLabSessionRecorder;

import java.io.File;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.event.FMLInitializationEvent;
import net.minecraftforge.fml.common.event.FMLPreInitializationEvent;

@Mod(
        modid = BridgeLabMod.MODID,
        name = BridgeLabMod.NAME,
        version = BridgeLabMod.VERSION,
        guiFactory = "cxwb.bridgelab.client.ui.BridgeLabGuiFactory",
        useMetadata = true,
        acceptedMinecraftVersions = "[1.8.9]"
)
public class BridgeLabMod {
    public static final String MODID = "bridgelab";
    public static final String NAME = "BridgeLab";
    public static final String VERSION = "1.0.0";

    /**
     * Set only in preInit, so getInstance returns null until that phase has run.
     */
    private static BridgeLabMod instance;

    private BridgeLabConfig config;
    private BridgeLabDetectionEngine engine;
    private BridgeLabSessionRecorder recorder;
    private BridgeLabDevRecorder devRecorder;
    private BridgeLabKeybinds keybinds;
    private BridgeLabEventHandler eventHandler;
    private BridgeLabOneConfig oneConfig;

    public static BridgeLabMod getInstance() {
        return instance;
    }

    public BridgeLabConfig getConfig() {
        return config;
    }

    public BridgeLabDetectionEngine getEngine() {
        return engine;
    }

    public BridgeLabSessionRecorder getRecorder() {
        return recorder;
    }

    public BridgeLabDevRecorder getBridgeLabDevRecorder() {
        return devRecorder;
    }

    public BridgeLabEventHandler getEventHandler() {
        return eventHandler;
    }

    public BridgeLabKeybinds getKeybinds() {
        return keybinds;
    }

    public BridgeLabOneConfig getOneConfig() {
        // Prefers the config that BridgeLabOneConfig reports as active and falls back to the one
        // built in preInit, which is itself null before preInit.
        BridgeLabOneConfig active = BridgeLabOneConfig.getActiveConfig();
        return active == null ? oneConfig : active;
    }

    public void openLegacyOneConfigUi() {
        // Opens nothing unless some OneConfig object exists, either the local one or an active
        // one; otherwise the call has no effect.
        if (oneConfig != null || BridgeLabOneConfig.getActiveConfig() != null) {
            BridgeLabOneConfig.openActiveGui();
        }
    }

    public void openOneConfigGui() {
        openLegacyOneConfigUi();
    }

    public void openOneConfigMainGui() {
        if (oneConfig != null || BridgeLabOneConfig.getActiveConfig() != null) {
            BridgeLabOneConfig.openActiveMainGui();
        }
    }

    @Mod.EventHandler
    public void preInit(FMLPreInitializationEvent event) {
        instance = this;
        config = new BridgeLabConfig(event.getModConfigurationDirectory());
        oneConfig = new BridgeLabOneConfig(config);
        // Data sits in a bridgelab folder next to the config directory, e.g.
        // configDir/../bridgelab. If the config directory has no parent, the relative path
        // bridgelab is used.
        File runtimeRoot = event.getModConfigurationDirectory().getParentFile();
        File dataDirectory = runtimeRoot == null ? new File("bridgelab") : new File(runtimeRoot, "bridgelab");
        // The engine is built before devRecorder because the dev recorder takes it as an argument.
        engine = new BridgeLabDetectionEngine(config);
        recorder = new BridgeLabSessionRecorder(dataDirectory);
        devRecorder = new BridgeLabDevRecorder(config, engine, dataDirectory);
        keybinds = new BridgeLabKeybinds(config);
    }

    @Mod.EventHandler
    public void init(FMLInitializationEvent event) {
        // Keys are registered and bindRuntime runs before the handler goes on the bus, so no event
        // reaches the handler before its collaborators are bound.
        keybinds.registerAll();
        eventHandler = new BridgeLabEventHandler(engine, recorder, devRecorder, config, keybinds);
        BridgeLabOneConfig.bindRuntime(engine, recorder, devRecorder, config);
        MinecraftForge.EVENT_BUS.register(eventHandler);
    }
}
