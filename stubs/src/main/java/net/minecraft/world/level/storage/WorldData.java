// Stand-in for the game, not the real one: the loaded level's data.
package net.minecraft.world.level.storage;

public interface WorldData {
    String getLevelName();
}
