/*
 * Stand-in for Minecraft 1.8.9's net.minecraft.command.ICommandManager (not the real class),
 * written from BridgeLab's calls: only what the project and its tests/example use.
 */
package net.minecraft.command;

/**
 * Declares only executeCommand here. Minecraft's interface also declares tab completion and the
 * command lookups.
 */
public interface ICommandManager {
    /** executeCommand: returns how many times the command ran. */
    int func_71556_a(ICommandSender sender, String command);
}
