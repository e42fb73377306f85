/*
 * Stand-in for Minecraft 1.8.9's net.minecraft.client.Minecraft (not the real class), written from
 * BridgeLab's calls: only what the project and its tests/example use.
 */
package net.minecraft.client;

import java.io.File;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

import net.minecraft.client.audio.SoundHandler;
import net.minecraft.client.entity.EntityPlayerSP;
import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.gui.GuiIngame;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.ScaledResolution;
import net.minecraft.client.multiplayer.WorldClient;
import net.minecraft.client.renderer.EntityRenderer;
import net.minecraft.client.renderer.entity.RenderManager;
import net.minecraft.client.settings.GameSettings;
import net.minecraft.server.integrated.IntegratedServer;
import net.minecraft.util.MovingObjectPosition;

public class Minecraft {
    private static Minecraft instance;

    /** Host side: the game folder given to the constructor. */
    public final File gameDirectory;

    /** displayWidth, displayHeight (window pixels). */
    public int field_71443_c = 854;
    public int field_71440_d = 480;

    /** gameSettings. */
    public GameSettings field_71474_y;
    /** fontRendererObj. */
    public FontRenderer field_71466_p;
    /** ingameGUI. */
    public GuiIngame field_71456_v;
    /** entityRenderer. */
    public EntityRenderer field_71460_t;
    /** currentScreen. */
    public GuiScreen field_71462_r;
    /** theWorld, thePlayer: null until the host sets them. */
    public WorldClient field_71441_e;
    public EntityPlayerSP field_71439_g;
    /** objectMouseOver: what the crosshair points at (the host sets it). */
    public MovingObjectPosition field_71476_x;

    private final SoundHandler soundHandler = new SoundHandler();
    private final RenderManager renderManager = new RenderManager();
    private IntegratedServer integratedServer;

    /** Host side: makes the game and makes it the instance func_71410_x() returns. */
    public Minecraft(File gameDirectory) {
        this.gameDirectory = gameDirectory;
        this.field_71474_y = new GameSettings();
        this.field_71466_p = new FontRenderer();
        this.field_71456_v = new GuiIngame();
        this.field_71460_t = new EntityRenderer();
        instance = this;
    }

    /** getMinecraft. */
    public static Minecraft func_71410_x() {
        return instance;
    }

    /**
     * Host side: starts the integrated server for the current client world (singleplayer). Set
     * field_71441_e first.
     */
    public IntegratedServer startIntegratedServer() {
        integratedServer = new IntegratedServer(field_71441_e);
        return integratedServer;
    }

    /** isSingleplayer: true once the host started the integrated server. */
    public boolean func_71356_B() {
        return integratedServer != null;
    }

    /** getIntegratedServer. */
    public IntegratedServer func_71401_C() {
        return integratedServer;
    }

    /**
     * displayGuiScreen: closes the old screen, then sets the new one up with the game, the scaled
     * size and the font.
     */
    public void func_147108_a(GuiScreen screen) {
        // Unlike the game, a null screen stays null here even with no world loaded or a dead
        // player, where the game opens its main menu or game-over screen; mouse focus is never
        // changed either.
        if (field_71462_r != null) {
            field_71462_r.func_146281_b();
        }
        field_71462_r = screen;
        if (screen != null) {
            ScaledResolution resolution = new ScaledResolution(this);
            screen.func_146280_a(this, resolution.func_78326_a(), resolution.func_78328_b());
        }
    }

    /** setIngameNotInFocus: no-op here. */
    public void func_71364_i() {
    }

    /** setIngameFocus: no-op here. */
    public void func_71381_h() {
    }

    /** addScheduledTask: runs the task at once; the result is already complete. */
    public Future<Object> func_152344_a(Runnable task) {
        CompletableFuture<Object> result = new CompletableFuture<Object>();
        try {
            // Runs the task on the calling thread at once, while the game does this only on its
            // client thread and queues a task from any other thread.
            task.run();
            result.complete(null);
        } catch (RuntimeException e) {
            result.completeExceptionally(e);
        }
        return result;
    }

    /** getSoundHandler. */
    public SoundHandler func_147118_V() {
        return soundHandler;
    }

    /** getRenderManager. */
    public RenderManager func_175598_ae() {
        return renderManager;
    }
}
