/*
 * Stand-in for Minecraft 1.8.9's net.minecraft.command.ServerCommandManager (not the real class),
 * written from BridgeLab's calls: only what the project and its tests/example use.
 */
package net.minecraft.command;

import java.util.ArrayList;
import java.util.List;

/** Keeps every command it gets, in order, and reports each as run once. */
public class ServerCommandManager implements ICommandManager {
    /** Host side: the commands received, in order. */
    public final List<String> commands = new ArrayList<String>();

    /**
     * Records the text and returns 1 without running anything, unlike Minecraft, which runs the
     * matching command.
     */
    public int func_71556_a(ICommandSender sender, String command) {
        commands.add(command);
        return 1;
    }
}
