/*
 * Stand-in for Minecraft 1.8.9's net.minecraft.item.Item (not the real class), written from
 * BridgeLab's calls: only what the project and its tests/example use.
 */
package net.minecraft.item;

public class Item {
}
