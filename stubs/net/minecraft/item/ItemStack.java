/*
 * Stand-in for Minecraft 1.8.9's net.minecraft.item.ItemStack (not the real class), written from
 * BridgeLab's calls: only what the project and its tests/example use.
 */
package net.minecraft.item;

public class ItemStack {
    private final Item item;

    public ItemStack(Item item) {
        this.item = item;
    }

    /** getItem. */
    public Item func_77973_b() {
        return item;
    }
}
