/*
 * Stand-in for Minecraft 1.8.9's net.minecraft.util.RegistryNamespaced (not the real class),
 * written from BridgeLab's calls: only what the project and its tests/example use.
 */
package net.minecraft.util;

import java.util.HashMap;
import java.util.Map;

/** A registry of objects by name and by numeric id. */
public class RegistryNamespaced<K, V> {
    /**
     * There is no lookup by name or id here, unlike Minecraft's registry, which finds an object
     * from either.
     */
    private final Map<V, K> names = new HashMap<V, K>();
    private final Map<V, Integer> ids = new HashMap<V, Integer>();

    /** register: adds the object under this id and name. */
    public void func_177775_a(int id, K name, V object) {
        names.put(object, name);
        ids.put(object, id);
    }

    /** getNameForObject (null when not registered). */
    public K func_177774_c(V object) {
        return names.get(object);
    }

    /** getIDForObject (-1 when not registered). */
    public int func_148757_b(V object) {
        Integer id = ids.get(object);
        return id == null ? -1 : id;
    }
}
