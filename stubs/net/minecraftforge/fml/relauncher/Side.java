/*
 * Stand-in for Forge's net.minecraftforge.fml.relauncher.Side (not the real enum), written from
 * BridgeLab's calls: only the side the project names.
 */
package net.minecraftforge.fml.relauncher;

public enum Side {
    /**
     * Forge also has SERVER; this stub has only CLIENT.
     */
    CLIENT
}
