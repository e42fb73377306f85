/*
 * Stand-in for Minecraft 1.8.9's net.minecraft.server.integrated.IntegratedServer (not the real
 * class), written from BridgeLab's calls: only what the project and its tests/example use.
 */
package net.minecraft.server.integrated;

import net.minecraft.client.multiplayer.WorldClient;
import net.minecraft.command.ICommandSender;
import net.minecraft.command.ServerCommandManager;
import net.minecraft.world.WorldServer;

/** The singleplayer server: one world, sharing the client world's blocks. */
public class IntegratedServer implements ICommandSender {
    private final ServerCommandManager commandManager = new ServerCommandManager();
    private final WorldClient clientWorld;
    private final WorldServer worldServer;

    /** Made by Minecraft.startIntegratedServer() (host side). */
    public IntegratedServer(WorldClient clientWorld) {
        this.clientWorld = clientWorld;
        this.worldServer = clientWorld == null ? null : new WorldServer(clientWorld);
    }

    /** getCommandManager. */
    public ServerCommandManager func_71187_D() {
        return commandManager;
    }

    /** worldServerForDimension: the client world's dimension only, else null. */
    public WorldServer func_71218_a(int dimension) {
        if (worldServer == null || worldServer.field_73011_w.func_177502_q() != dimension) {
            return null;
        }
        return worldServer;
    }

    /** The world's folder name (the project looks it up by reflection). */
    public String getFolderName() {
        return clientWorld == null ? null : clientWorld.func_72860_G().func_75760_g();
    }

    /** The world's name; the same as the folder name here. */
    public String getWorldName() {
        // Returns the folder name here. Minecraft's integrated server keeps the world name apart
        // from the folder name.
        return getFolderName();
    }
}
