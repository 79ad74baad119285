// Stand-in for the game's client, not the real one: its connection, its open screen at a fixed
// GUI size, and the tasks that its thread runs on the next tick.
package net.minecraft.client;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.server.level.ServerPlayer;

public class Minecraft {

    public static final int GUI_WIDTH = 640;
    public static final int GUI_HEIGHT = 360;
    private static final Minecraft INSTANCE = new Minecraft();

    public final Font font = new Font();
    public Screen screen;
    private volatile ClientPacketListener connection;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    public static Minecraft getInstance() { return INSTANCE; }

    public ClientPacketListener getConnection() { return connection; }

    public void connect(ServerPlayer player) {
        connection = new ClientPacketListener(player);
    }

    public void disconnect() {
        ClientPacketListener old = connection;
        if (old == null) return;
        connection = null;
        // The game opens a menu screen after disconnecting; this leaves none open.
        setScreenAndShow(null);
        ClientPlayConnectionEvents.DISCONNECT.fire(l -> l.onPlayDisconnect(old, this));
    }

    public void execute(Runnable task) {
        // Always queued for the next tick here; the game's client runs a task at once when called
        // on its own thread outside another task.
        tasks.add(task);
    }

    public void setScreenAndShow(Screen screen) {
        this.screen = screen;
        if (screen != null) screen.init(this, GUI_WIDTH, GUI_HEIGHT);
    }

    public void tick() {
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
        ClientTickEvents.END_CLIENT_TICK.fire(l -> l.onEndTick(this));
    }
}
