// Stand-in for the game's integrated server, not the real one: its folder, level, players, and
// the tasks that its thread runs on each tick.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.storage.WorldData;

public class MinecraftServer {

    private final Path serverDirectory;
    private final String levelName;
    private final PlayerList playerList = new PlayerList();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    public MinecraftServer(Path serverDirectory, String levelName) {
        this.serverDirectory = serverDirectory;
        this.levelName = levelName;
    }

    public Path getServerDirectory() { return serverDirectory; }
    public boolean isDedicatedServer() { return false; }
    public WorldData getWorldData() { return () -> levelName; }
    public PlayerList getPlayerList() { return playerList; }

    public void execute(Runnable task) {
        tasks.add(task);
    }

    public void tick() {
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
    }
}
