/*
 * Starts the mod through its Forge preInit and init calls on a fresh game, then checks end to end
 * that it reaches the game: its registered key bindings, the settings file written by a rebind and
 * a shell click, a recording session fed by one placement, and the saved session file. The single
 * test runs in a strict order because each step uses state left by the one before. preInit and
 * init must come before the first tick. Recording must be toggled on before the placement tick.
 * The second toggle writes the session that is then looked up by the last saved id.
 */
package cxwb.bridgelab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import cxwb.bridgelab.client.ui.legacy.oneconfig.BridgeLabOneConfig;
import cxwb.bridgelab.core.config.BridgeLabConfig;
import cxwb.bridgelab.features.sessions.BridgeLabSessionRecorder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.settings.KeyBinding;
import net.minecraft.init.Blocks;
import net.minecraft.util.BlockPos;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.MovingObjectPosition;
import net.minecraft.util.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.common.event.FMLInitializationEvent;
import net.minecraftforge.fml.common.event.FMLPreInitializationEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.lwjgl.input.Keyboard;

public class BridgeLabModTest {
    /**
     * Each test method gets a new, empty game directory, so config and session files from one run
     * never meet another's.
     */
    @Rule
    public TemporaryFolder tempFolder = new TemporaryFolder();

    @Test
    public void forgeStartWiresTheModIntoTheGame() {
        File gameDirectory = tempFolder.getRoot();
        Minecraft mc = TestGame.start(gameDirectory);
        // preInit receives this as Forge's config directory. bridgelab.json is expected inside it,
        // and the sessions folder is expected beside it under the game directory.
        File configDirectory = new File(gameDirectory, "config");
        BridgeLabMod mod = new BridgeLabMod();
        mod.preInit(new FMLPreInitializationEvent(configDirectory));
        mod.init(new FMLInitializationEvent());
        // The game's first tick in the loaded world (the handler takes up the world's key here).
        tick(null, null);

        // The key bindings are registered with the game.
        List<String> registered = new ArrayList<String>();
        // Collects the string func_151464_g returns for every binding in field_74324_K, so each
        // binding can be checked by name regardless of order.
        for (KeyBinding binding : mc.field_71474_y.field_74324_K) {
            registered.add(binding.func_151464_g());
        }
        assertTrue(registered.contains("Open BridgeLab"));
        assertTrue(registered.contains("Open BridgeLab UI (Alternate)"));
        // Every GuidedPreset and CoreActionKeybind constant needs its own binding carrying the
        // "BridgeLab: " prefix. The constant's name is the failure message, so a missing one is
        // identified.
        for (BridgeLabConfig.GuidedPreset preset : BridgeLabConfig.GuidedPreset.values()) {
            assertTrue(preset.name(), registered.contains("BridgeLab: " + preset.getDisplayName()));
        }
        for (BridgeLabConfig.CoreActionKeybind action : BridgeLabConfig.CoreActionKeybind.values()) {
            assertTrue(action.name(), registered.contains("BridgeLab: " + action.getDisplayName()));
        }

        // A rebind and a click in the settings shell end up in the settings file in Forge's config
        // folder, and a fresh load reads both back.
        mod.getKeybinds().setActionKeyBinding(BridgeLabConfig.CoreActionKeybind.MARK_START, Keyboard.KEY_M);
        // This is the shell created during preInit. Calling set on one of its options acts as a
        // click on that option.
        BridgeLabOneConfig shell = BridgeLabOneConfig.getActiveConfig();
        shell.optionNames.get("multiplayerSafeMode").set(false);
        // The file must already exist here, with no tick in between, so the rebind or the click
        // has written it to disk.
        assertTrue(new File(configDirectory, "bridgelab.json").isFile());
        // A separate config object reading the same directory shows that both values were
        // persisted, not just held in memory.
        BridgeLabConfig reloaded = new BridgeLabConfig(configDirectory);
        assertFalse(reloaded.isMultiplayerSafeMode());
        assertEquals(Keyboard.KEY_M, reloaded.getCoreActionKeyCode(BridgeLabConfig.CoreActionKeybind.MARK_START));

        // The Recording button starts a session; one block placed during a tick reaches it.
        shell.optionNames.get("toggleSessionRecording").set(null);
        assertTrue(mod.getRecorder().isRecording());
        // The player moves from x 3.5 to 3.7 along z 0 while looking at the east face of the floor
        // block at (3, 64, 0). The placed block is therefore (4, 64, 0), one past the floor's east
        // edge at x 3.
        BlockPos against = new BlockPos(3, TestGame.FLOOR_Y, 0);
        BlockPos placed = against.func_177972_a(EnumFacing.EAST);
        mc.field_71439_g.setPosition(3.5D, TestGame.FLOOR_Y + 1, 0.5D);
        mc.field_71439_g.moveTo(3.7D, TestGame.FLOOR_Y + 1, 0.5D);
        // The hit vector (4.0, 64.5, 0.5) lies on the east face of the block at (3, 64, 0),
        // matching the face passed with it.
        mc.field_71476_x = new MovingObjectPosition(new Vec3(4.0D, TestGame.FLOOR_Y + 0.5D, 0.5D), EnumFacing.EAST, against);
        tick(mc, placed);
        // The engine must report exactly the set position, and the recorder must have counted
        // exactly one placement from that single tick.
        assertNotNull(mod.getEngine().getPlacementEvent());
        assertEquals(placed, mod.getEngine().getPlacementEvent().pos);
        assertEquals(1, mod.getRecorder().getPlacementCount());

        // A second press stops and saves the session beside the config folder.
        shell.optionNames.get("toggleSessionRecording").set(null);
        // Saving happens during the toggle itself: the session is found by the last saved id with
        // no tick in between.
        BridgeLabSessionRecorder.SavedSession saved = mod.getRecorder().findSavedSession(mod.getRecorder().getLastSavedSessionId());
        assertNotNull(saved);
        // Sessions are written under bridgelab/sessions in the game directory, a sibling of the
        // config folder.
        assertTrue(new File(gameDirectory, "bridgelab/sessions/" + saved.fileName).isFile());
        assertEquals(1, saved.placementCount);
        BridgeLabSessionRecorder.SessionPlacement recorded = saved.placements.get(0);
        // The recorder stores the coordinates as separate x, y and z fields. Rebuilding a BlockPos
        // from them must give back the placed block.
        assertEquals(placed, new BlockPos(recorded.x, recorded.y, recorded.z));
    }

    /** One client tick on Forge's bus; the game sets a block during it when placed is given. */
    private static void tick(Minecraft mc, BlockPos placed) {
        // The block is set between the START and END posts, so it appears during the tick. Posting
        // on the shared bus reaches every handler registered so far.
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        // When placed is null, as on the first tick, mc is never read and may be null.
        if (placed != null) {
            mc.field_71441_e.setBlock(placed, Blocks.stone.getDefaultState());
        }
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
    }
}
