// Stand-in for the mod loader's API, not the real one: key mappings take part in key presses
// from their creation on, so registering only hands the mapping back.
package net.fabricmc.fabric.api.client.keymapping.v1;

import net.minecraft.client.KeyMapping;

public final class KeyMappingHelper {
    public static KeyMapping registerKeyMapping(KeyMapping keyMapping) {
        return keyMapping;
    }
}
