/*
 * Stand-in for Minecraft 1.8.9's net.minecraft.util.ResourceLocation (not the real class), written
 * from BridgeLab's calls: only what the project and its tests/example use.
 */
package net.minecraft.util;

/** A "domain:path" name; the domain defaults to "minecraft". */
public class ResourceLocation {
    private final String domain;
    private final String path;

    public ResourceLocation(String name) {
        int colon = name.indexOf(':');
        this.domain = colon < 0 ? "minecraft" : name.substring(0, colon);
        this.path = colon < 0 ? name : name.substring(colon + 1);
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof ResourceLocation)) {
            return false;
        }
        ResourceLocation location = (ResourceLocation) other;
        return domain.equals(location.domain) && path.equals(location.path);
    }

    @Override
    public int hashCode() {
        return 31 * domain.hashCode() + path.hashCode();
    }

    @Override
    public String toString() {
        return domain + ":" + path;
    }
}
