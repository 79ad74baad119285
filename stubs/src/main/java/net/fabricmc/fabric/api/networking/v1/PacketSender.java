// Stand-in for the mod loader's API, not the real one: handed to join listeners; this mod sends
// through ServerPlayNetworking instead, so it has no members here.
package net.fabricmc.fabric.api.networking.v1;

public interface PacketSender {
}
