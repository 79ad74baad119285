// Stand-in for the game, not the real one: the registries commands are built against (none here).
package net.minecraft.commands;

public interface CommandBuildContext {
}
