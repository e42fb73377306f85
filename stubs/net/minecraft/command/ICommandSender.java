/*
 * Stand-in for Minecraft 1.8.9's net.minecraft.command.ICommandSender (not the real class),
 * written from BridgeLab's calls: only what the project and its tests/example use.
 */
package net.minecraft.command;

/** Something that can run commands (only a type here). */
public interface ICommandSender {
}
