// Stand-in for the game, not the real one: who runs a command, the console (no player) or a
// player. Its feedback is printed with who sees it.
package net.minecraft.commands;

import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class CommandSourceStack {

    private final MinecraftServer server;
    private final ServerPlayer player;

    public CommandSourceStack(MinecraftServer server, ServerPlayer player) {
        this.server = server;
        this.player = player;
    }

    public MinecraftServer getServer() { return server; }
    public ServerPlayer getPlayer() { return player; }

    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) {
        System.out.println(seenBy() + message.get().getString());
    }

    public void sendFailure(Component message) {
        System.out.println(seenBy() + "(failed) " + message.getString());
    }

    private String seenBy() {
        return "[to " + (player != null ? player.getName().getString() : "console") + "] ";
    }
}
