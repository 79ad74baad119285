// Stand-in host (stubs/), not the real game: one short example that does the game's part for this
// mod and no more. It launches the mod loader, calls the "main" then the "client" entrypoints,
// starts an integrated server in the run folder (level "world"), registers the commands, fires
// the server start, lets the local player join, then reads lines from standard input (see README).
package net.minecraft.client.main;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

public final class Main {

    public final MinecraftServer server;
    public final Minecraft client = Minecraft.getInstance();
    private final String playerName;
    private final CommandDispatcher<CommandSourceStack> commands = new CommandDispatcher<>();

    public static void main(String[] args) throws IOException {
        Main host = new Main(Path.of("run"), args.length > 0 ? args[0] : "Player");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) host.input(line);
        host.stop();
        System.exit(0);
    }

    public Main(Path runDir, String playerName) {
        this.playerName = playerName;
        FabricLoader loader = FabricLoader.launch(runDir);
        loader.getEntrypoints("main", ModInitializer.class).forEach(ModInitializer::onInitialize);
        loader.getEntrypoints("client", ClientModInitializer.class).forEach(ClientModInitializer::onInitializeClient);
        server = new MinecraftServer(loader.getGameDir(), "world");
        // The build context carries no registries here, unlike the game's, which gives registry
        // access to arguments that need it.
        CommandRegistrationCallback.EVENT.fire(c -> c.register(commands, new CommandBuildContext() {},
                Commands.CommandSelection.INTEGRATED));
        // No SERVER_STARTING event comes first here, as it does with the mod loader.
        ServerLifecycleEvents.SERVER_STARTED.fire(l -> l.onServerStarted(server));
        join(playerName);
        tick();
    }

    /** One line of input, then one tick of the server and the client. */
    public void input(String line) {
        String[] parts = line.stripLeading().split(" ", 2);
        // A partial command keeps its trailing space: "tab mt " completes the word after "mt".
        String partial = parts.length > 1 ? parts[1] : "";
        String arg = partial.strip();
        ServerPlayer local = server.getPlayerList().getPlayerByName(playerName);
        try {
            switch (parts[0]) {
                case "" -> { }
                case "console" -> command(new CommandSourceStack(server, null), arg);
                case "tab" -> System.out.println("[tab] " + commands.getCompletionSuggestions(
                        partial.replaceFirst("^/", ""), new CommandSourceStack(server, local)).join().getList());
                case "join" -> join(arg);
                case "leave" -> leave(arg);
                case "key" -> KeyMapping.click(Integer.parseInt(arg));
                case "click" -> {
                    String[] xy = arg.split(" ");
                    if (client.screen != null) client.screen.mouseClicked(new MouseButtonEvent(
                            Double.parseDouble(xy[0]), Double.parseDouble(xy[1]), 0), false);
                }
                case "scroll" -> {
                    if (client.screen != null) client.screen.mouseScrolled(0, 0, 0, Double.parseDouble(arg));
                }
                case "screen" -> screen().forEach(System.out::println);
                case "wait" -> {
                    for (long end = System.currentTimeMillis() + Long.parseLong(arg); System.currentTimeMillis() < end; ) {
                        Thread.sleep(50);
                        tick();
                    }
                }
                default -> {
                    line = line.strip();
                    if (!line.startsWith("/")) System.out.println("Unknown input: " + line);
                    else if (local == null) System.out.println(playerName + " is not in the game");
                    else command(new CommandSourceStack(server, local), line.substring(1));
                }
            }
        } catch (RuntimeException | InterruptedException e) {
            System.out.println("Bad input '" + line + "': " + e);
        }
        tick();
    }

    /** What the open screen draws: its text and its widgets' labels, each with its position. */
    public List<String> screen() {
        if (client.screen == null) return List.of("No screen is open");
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor();
        client.screen.extractRenderState(graphics, 0, 0, 0f);
        return graphics.lines();
    }

    /** A game tick: the server's, then the client's, which also draws a frame of the open screen. */
    public void tick() {
        // Server and client run in turn on this one thread, where the game gives the integrated
        // server its own thread.
        server.tick();
        client.tick();
        // One frame per tick here; the game draws frames apart from ticks, usually several per
        // tick.
        screen();
    }

    public void stop() {
        leave(playerName);
        // No SERVER_STOPPING event is fired first, as the mod loader does before this one.
        ServerLifecycleEvents.SERVER_STOPPED.fire(l -> l.onServerStopped(server));
    }

    private void command(CommandSourceStack source, String command) {
        try {
            commands.execute(command, source);
        } catch (CommandSyntaxException e) {
            source.sendFailure(Component.literal(e.getMessage()));
        }
    }

    private void join(String name) {
        // A second player under a taken name is turned away here; the game instead disconnects the
        // one already playing under that profile.
        if (server.getPlayerList().getPlayerByName(name) != null) {
            System.out.println(name + " is already in the game");
            return;
        }
        ServerPlayer player = new ServerPlayer(server, name);
        server.getPlayerList().getPlayers().add(player);
        if (name.equals(playerName)) client.connect(player);
        System.out.println(name + " joined the game");
        ServerPlayConnectionEvents.JOIN.fire(l -> l.onPlayReady(
                new ServerGamePacketListenerImpl(player), new PacketSender() {}, server));
    }

    private void leave(String name) {
        ServerPlayer player = server.getPlayerList().getPlayerByName(name);
        if (player == null) return;
        server.getPlayerList().getPlayers().remove(player);
        if (player.getName().getString().equals(playerName)) client.disconnect();
        System.out.println(name + " left the game");
    }
}
