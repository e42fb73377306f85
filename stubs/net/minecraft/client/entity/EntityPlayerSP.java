/*
 * Stand-in for Minecraft 1.8.9's net.minecraft.client.entity.EntityPlayerSP (not the real class),
 * written from BridgeLab's calls: only what the project and its tests/example use.
 */
package net.minecraft.client.entity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.item.ItemStack;
import net.minecraft.util.IChatComponent;
import net.minecraft.util.MovementInput;

/** The client player. The host moves it and sets its state; the fields are public as in the game. */
public class EntityPlayerSP {
    /** posX, posY, posZ. */
    public double field_70165_t;
    public double field_70163_u;
    public double field_70161_v;
    /** lastTickPosX, lastTickPosY, lastTickPosZ (the position one tick ago). */
    public double field_70142_S;
    public double field_70137_T;
    public double field_70136_U;
    /** motionX, motionY, motionZ. */
    public double field_70159_w;
    public double field_70181_x;
    public double field_70179_y;
    /** rotationYaw, rotationPitch (degrees). */
    public float field_70177_z;
    public float field_70125_A;
    /** onGround, isCollidedHorizontally, fallDistance. */
    public boolean field_70122_E;
    public boolean field_70123_F;
    public float field_70143_R;
    /** movementInput. */
    public MovementInput field_71158_b = new MovementInput();

    /** Host side: the held stack (null for an empty hand), sprint and sneak state. */
    public ItemStack heldItem;
    public boolean sprinting;
    public boolean sneaking;
    /** Host side: the unformatted text of every chat message shown to the player, in order. */
    public final List<String> chatMessages = new ArrayList<String>();

    private final String name;

    /** Host side: a player with this name, on the ground at the origin. */
    public EntityPlayerSP(String name) {
        this.name = name;
        this.field_70122_E = true;
    }

    /**
     * Host side: one tick of movement: the old position becomes the last-tick position and the
     * step becomes the motion.
     */
    public void moveTo(double x, double y, double z) {
        field_70142_S = field_70165_t;
        field_70137_T = field_70163_u;
        field_70136_U = field_70161_v;
        field_70159_w = x - field_70165_t;
        field_70181_x = y - field_70163_u;
        field_70179_y = z - field_70161_v;
        field_70165_t = x;
        field_70163_u = y;
        field_70161_v = z;
    }

    /** Host side: places the player with no movement (last-tick position equal, no motion). */
    public void setPosition(double x, double y, double z) {
        field_70165_t = field_70142_S = x;
        field_70163_u = field_70137_T = y;
        field_70161_v = field_70136_U = z;
        field_70159_w = field_70181_x = field_70179_y = 0.0D;
    }

    /** getName. */
    public String func_70005_c_() {
        return name;
    }

    /** addChatMessage. */
    public void func_145747_a(IChatComponent message) {
        // Only the plain text is kept, while the game prints the whole component, formatting
        // included, into the chat GUI.
        chatMessages.add(message.func_150260_c());
    }

    /** getHeldItem. */
    public ItemStack func_70694_bm() {
        return heldItem;
    }

    /** isSneaking, isSprinting. */
    public boolean func_70093_af() {
        return sneaking;
    }

    public boolean func_70051_ag() {
        return sprinting;
    }

    /** getDistanceSq to a point. */
    public double func_70092_e(double x, double y, double z) {
        double dx = field_70165_t - x;
        double dy = field_70163_u - y;
        double dz = field_70161_v - z;
        return dx * dx + dy * dy + dz * dz;
    }
}
