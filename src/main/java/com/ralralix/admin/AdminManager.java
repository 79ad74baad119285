/*
 * Keeps the set of admin player UUIDs as strings, loaded once at construction from admins.json in
 * a "music-together" folder under the given world directory. The whole file is rewritten after
 * each add or remove that actually changes the set. I/O errors are printed to stderr and
 * swallowed, so a failed load leaves the set empty or partial and a failed save leaves memory and
 * disk out of step.
 */
package com.ralralix.admin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

/**
 * 管理员列表管理（保存在 music-together/admins.json）
 */
public class AdminManager {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Type SET_TYPE = new TypeToken<HashSet<String>>(){}.getType();

    private final Path dataDir;
    private final Set<String> adminUuids;

    public AdminManager(Path worldDir) {
        // Synchronized because add, remove and contains can be reached from command handling and
        // packet handling.
        this.adminUuids = Collections.synchronizedSet(new HashSet<>());
        this.dataDir = worldDir.resolve("music-together");
        loadAdmins();
    }

    public boolean isAdmin(ServerPlayer player) {
        // Matches against the string form of the UUID, so entries added by hand must use the same
        // hyphenated text.
        return adminUuids.contains(player.getStringUUID());
    }

    public boolean isAdmin(UUID uuid) {
        return adminUuids.contains(uuid.toString());
    }

    /**
     * A duplicate UUID returns false and skips the write; only a real change touches the file.
     */
    public boolean addAdmin(String uuid) {
        boolean changed = adminUuids.add(uuid);
        if (changed) saveAdmins();
        return changed;
    }

    public boolean removeAdmin(String uuid) {
        boolean changed = adminUuids.remove(uuid);
        if (changed) saveAdmins();
        return changed;
    }

    public Set<String> getAdmins() {
        // Read-only view backed by the live set, so later changes show through it.
        return Collections.unmodifiableSet(adminUuids);
    }

    private void loadAdmins() {
        try {
            Files.createDirectories(dataDir);
            Path file = dataDir.resolve("admins.json");
            if (Files.exists(file)) {
                String json = Files.readString(file);
                // Gson yields null for an empty file, hence the guard before merging.
                Set<String> loaded = GSON.fromJson(json, SET_TYPE);
                if (loaded != null) adminUuids.addAll(loaded);
            }
        } catch (Exception e) {
            System.err.println("[RalraLix] 加载管理员列表失败: " + e.getMessage());
        }
    }

    private void saveAdmins() {
        try {
            Files.createDirectories(dataDir);
            Path file = dataDir.resolve("admins.json");
            Files.writeString(file, GSON.toJson(adminUuids));
        } catch (IOException e) {
            System.err.println("[RalraLix] 保存管理员列表失败: " + e.getMessage());
        }
    }

    public Path getDataDir() { return dataDir; }
}
