/*
 * Stand-in for Minecraft 1.8.9's net.minecraft.util.ChatComponentText (not the real class),
 * written from BridgeLab's calls: only what the project and its tests/example use.
 */
package net.minecraft.util;

public class ChatComponentText implements IChatComponent {
    private final String text;

    public ChatComponentText(String text) {
        this.text = text;
    }

    public String func_150260_c() {
        return text;
    }

    /**
     * Returns just the text, unlike Minecraft, whose toString also lists the siblings and style.
     */
    @Override
    public String toString() {
        return text;
    }
}
