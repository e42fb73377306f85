/*
 * Drives BridgeLab through a scripted session. main builds a world and a player on the shared
 * Minecraft instance, runs the mod's preInit and init, then feeds it ticks, key presses and one
 * overlay event. At the end it prints the chat, the action bar, the server commands, the open
 * screen and the files written. Every scripted step goes through tick, which posts START, runs the
 * step, posts END and sleeps, so the mod sees the game's changes between the two phase events. The
 * world and player must exist before the lifecycle events and the first tick.
 */
import cc.polyfrost.oneconfig.renderer.NanoVGHelper;
import cxwb.bridgelab.BridgeLabMod;
import cxwb.bridgelab.client.ui.legacy.oneconfig.BridgeLabOneConfig;
import cxwb.bridgelab.core.config.BridgeLabConfig;

import java.io.File;

import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.EntityPlayerSP;
import net.minecraft.client.gui.ScaledResolution;
import net.minecraft.client.multiplayer.WorldClient;
import net.minecraft.client.settings.KeyBinding;
import net.minecraft.init.Blocks;
import net.minecraft.item.ItemBlock;
import net.minecraft.item.ItemStack;
import net.minecraft.util.BlockPos;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.MovingObjectPosition;
import net.minecraft.util.Vec3;
import net.minecraftforge.client.event.RenderGameOverlayEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.common.event.FMLInitializationEvent;
import net.minecraftforge.fml.common.event.FMLPreInitializationEvent;
import net.minecraftforge.fml.common.gameevent.InputEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

import org.lwjgl.input.Keyboard;

/**
 * Plays Forge's and the game's part around BridgeLab, on the stand-ins in stubs/: starts a
 * singleplayer game in target/example-game, loads the mod, changes three settings as a player
 * would, presses Mark Start, bridges a few blocks, draws one HUD frame, presses the open key, and
 * prints what the mod did.
 */
public class BridgeLabExample {
    /**
     * Set once at the top of main and read by lookAt, so main must assign it before any helper
     * runs.
     */
    private static Minecraft mc;

    public static void main(String[] args) throws Exception {
        // The game: a fresh folder, a 7x7 stone floor at y = 64, a player on it holding stone.
        File gameDir = new File("target/example-game");
        // Starts from an empty folder, so nothing left from an earlier run is loaded by the mod or
        // shows up in the final listing.
        delete(gameDir);
        mc = new Minecraft(gameDir);
        mc.field_71441_e = new WorldClient("world", 0);
        for (int x = -3; x <= 3; x++) {
            for (int z = -3; z <= 3; z++) {
                mc.field_71441_e.setBlock(new BlockPos(x, 64, z), Blocks.stone.getDefaultState());
            }
        }
        EntityPlayerSP player = new EntityPlayerSP("Player");
        // x = 3.5 is the middle of the floor's east column (x = 3), and y = 65 is the top of the y
        // = 64 layer.
        player.setPosition(3.5, 65, 0.5);
        player.heldItem = new ItemStack(new ItemBlock(Blocks.stone));
        mc.field_71439_g = player;
        mc.startIntegratedServer();

        // Forge: construct the mod, then its two lifecycle events.
        BridgeLabMod mod = new BridgeLabMod();
        // The config folder sits inside gameDir, so whatever the mod writes there appears in the
        // listing at the end.
        mod.preInit(new FMLPreInitializationEvent(new File(gameDir, "config")));
        mod.init(new FMLInitializationEvent());
        // The game ticks from here on; the mod takes up the loaded world on the first tick.
        tick(null);

        // The player's settings: two clicks in the settings shell, then Mark Start bound to M.
        BridgeLabOneConfig settings = BridgeLabOneConfig.getActiveConfig();
        // Both differ from BridgeLabConfig's defaults, where safe mode is on and the HUD is off.
        settings.optionNames.get("multiplayerSafeMode").set(false);
        settings.optionNames.get("hudEnabled").set(true);
        // In BridgeLabConfig a core action with no map entry reads as 0, meaning unbound, so Mark
        // Start has no key until this call.
        mod.getKeybinds().setActionKeyBinding(BridgeLabConfig.CoreActionKeybind.MARK_START, Keyboard.KEY_M);

        // Mark Start: press M during a tick.
        tick(() -> press(Keyboard.KEY_M, 'm'));

        // Bridging east from the floor's edge: the player backs up along +x, facing west and
        // looking down at the east face of the last block. A left click on that face sets the
        // guided drill's direction (the HUD asks for it).
        player.field_70177_z = 90.0F;
        player.field_70125_A = 78.0F;
        lookAt(new BlockPos(3, 64, 0));
        // The attack binding is pressed in one tick and released in the next, so the mod sees it
        // held across a whole tick.
        int attackKey = mc.field_71474_y.field_74312_F.func_151463_i();
        tick(() -> KeyBinding.func_74510_a(attackKey, true));
        tick(() -> KeyBinding.func_74510_a(attackKey, false));
        // Five blocks, one every four ticks: the player steps back toward the edge each tick and
        // right-clicks on the fourth, when the game sets the block.
        int useKey = mc.field_71474_y.field_74313_G.func_151463_i();
        for (int i = 0; i < 5; i++) {
            // Block i is placed against x = 3 + i at x = 4 + i, so each pass aims at the block the
            // previous pass set: (3,64,0) then (4,64,0), up to (8,64,0) after the fifth.
            BlockPos against = new BlockPos(3 + i, 64, 0);
            // For example 3.7 for the block at x = 3, which is 0.3 short of its east face at x =
            // 4.
            double edgeX = against.func_177958_n() + 0.7;
            for (int step = 0; step < 4; step++) {
                // Each step covers the remaining distance divided by the remaining steps, so the
                // player ends exactly on edgeX: from 3.5 toward 3.7 this gives 3.55, 3.60, 3.65,
                // 3.70.
                player.moveTo(player.field_70165_t + (edgeX - player.field_70165_t) / (4 - step), 65, 0.5);
                lookAt(against);
                // The use key is down only in the fourth tick of each block, and the next block's
                // first tick releases it.
                boolean place = step == 3;
                tick(() -> {
                    KeyBinding.func_74510_a(useKey, place);
                    if (place) {
                        // The block is set inside the tick, before END is posted, so the mod's END
                        // handler already sees it.
                        mc.field_71441_e.setBlock(against.func_177972_a(EnumFacing.EAST), Blocks.stone.getDefaultState());
                    }
                });
            }
        }

        // One overlay frame: the HUD draws in its TEXT part.
        mc.field_71466_p.drawnStrings.clear();
        RenderGameOverlayEvent frame = new RenderGameOverlayEvent(0.0F, new ScaledResolution(mc));
        MinecraftForge.EVENT_BUS.post(new RenderGameOverlayEvent.Post(frame, RenderGameOverlayEvent.ElementType.TEXT));
        section("HUD frame");
        System.out.println("HUD text (NanoVG): " + NanoVGHelper.INSTANCE.drawnStrings());
        System.out.println("HUD text (font):   " + mc.field_71466_p.drawnStrings);

        // The open key (Right Shift by default).
        int openKey = mod.getConfig().getOpenPanelKeyCode();
        // '\0' stands for no typed character: the default open key, Right Shift, types none.
        tick(() -> press(openKey, '\0'));

        section("What the mod did");
        System.out.println("action bar: " + mc.field_71456_v.actionBarText);
        System.out.println("chat:");
        for (String line : player.chatMessages) {
            System.out.println("  " + line);
        }
        System.out.println("commands sent to the server:");
        for (String command : mc.func_71401_C().func_71187_D().commands) {
            System.out.println("  /" + command);
        }
        System.out.println("current screen: "
                + (mc.field_71462_r == null ? "none" : mc.field_71462_r.getClass().getName()));
        System.out.println("files written under " + gameDir.getPath() + ":");
        list(gameDir, gameDir);
    }

    /** One client tick: START, what the game does in the tick, END. */
    private static void tick(Runnable inTick) throws InterruptedException {
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        if (inTick != null) {
            inTick.run();
        }
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
        // 50 ms per tick matches the game's 20 ticks per second, so the wall-clock gap the mod
        // sees between the five placements is about 200 ms.
        Thread.sleep(50L);
    }

    /** A key press and release as the game sees it: key state, binding press, key input event. */
    private static void press(int key, char character) {
        // The down state and the binding are set before the event, so a handler polling either one
        // sees the key held; the release repeats this with a second event.
        Keyboard.setKeyState(key, character, true);
        KeyBinding.func_74510_a(key, true);
        KeyBinding.func_74507_a(key);
        MinecraftForge.EVENT_BUS.post(new InputEvent.KeyInputEvent());
        Keyboard.setKeyState(key, character, false);
        KeyBinding.func_74510_a(key, false);
        MinecraftForge.EVENT_BUS.post(new InputEvent.KeyInputEvent());
    }

    /** The crosshair on the east face of this block (the game's ray trace). */
    private static void lookAt(BlockPos block) {
        // The hit vector lies on the east face plane (x + 1.0), at mid-height of the y = 64 layer
        // and on row z = 0, which every block aimed at here shares.
        mc.field_71476_x = new MovingObjectPosition(
                new Vec3(block.func_177958_n() + 1.0, 64.5, 0.5), EnumFacing.EAST, block);
    }

    private static void section(String title) {
        System.out.println();
        System.out.println("== " + title + " ==");
    }

    private static void list(File root, File file) {
        // listFiles gives null for a regular file, which is printed with its path relative to root
        // and its size; an empty directory prints nothing.
        File[] children = file.listFiles();
        if (children == null) {
            System.out.println("  " + root.toURI().relativize(file.toURI()).getPath() + " (" + file.length() + " bytes)");
            return;
        }
        // Sorted so the listing order does not depend on the file system.
        java.util.Arrays.sort(children);
        for (File child : children) {
            list(root, child);
        }
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        // Children go first, since File.delete fails on a non-empty directory; a missing path
        // gives null here, and its delete just returns false.
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
