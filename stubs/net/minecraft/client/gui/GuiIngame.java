/*
 * Stand-in for Minecraft 1.8.9's net.minecraft.client.gui.GuiIngame (not the real class), written
 * from BridgeLab's calls: only what the project and its tests/example use.
 */
package net.minecraft.client.gui;

public class GuiIngame {
    /** Host side: the last action-bar text shown, or null. */
    public String actionBarText;

    /** setRecordPlaying: shows the text on the action bar. */
    public void func_110326_a(String message, boolean isPlaying) {
        // isPlaying is ignored; the game colour-cycles text then.
        actionBarText = message;
    }
}
