// Stand-in for the game, not the real one: the client's connection to the integrated server, as
// the player it plays.
package net.minecraft.client.multiplayer;

import net.minecraft.server.level.ServerPlayer;

public record ClientPacketListener(ServerPlayer player) {
}
