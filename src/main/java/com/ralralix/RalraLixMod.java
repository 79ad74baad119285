/*
 * Server entry point: at mod init it registers commands and network receivers, and on server start
 * it builds the admin list and the music manager for the loaded world. It then hands them to the
 * command holder and the network handler. Both managers live in static volatile fields that exist
 * only between SERVER_STARTED and SERVER_STOPPED, so every reader must handle null outside that
 * window. A joining player is sent the track list first and then the current playback state, but
 * only while a manager exists.
 */
package com.ralralix;

import com.ralralix.admin.AdminManager;
import com.ralralix.command.MusicCommand;
import com.ralralix.music.MusicManager;
import com.ralralix.network.NetworkHandler;

import java.nio.file.Path;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;

public class RalraLixMod implements ModInitializer {

    public static final String MOD_ID = "music-together";

    /**
     * Volatile because the start and stop callbacks write these fields while join events and the
     * static getters read them.
     */
    private static volatile MusicManager musicManager;
    private static volatile AdminManager adminManager;

    @Override
    public void onInitialize() {
        // 注册指令
        CommandRegistrationCallback.EVENT.register(MusicCommand::register);

        // 注册网络包接收器
        NetworkHandler.registerReceivers();

        // 服务器启动时初始化
        ServerLifecycleEvents.SERVER_STARTED.register(server -> {
            // A non-dedicated server keeps worlds under "saves", so level "world" resolves to
            // serverDir/saves/world, while a dedicated server uses serverDir/world.
            Path worldDir = server.getServerDirectory();
            if (!server.isDedicatedServer()) {
                worldDir = worldDir.resolve("saves");
            }
            worldDir = worldDir.resolve(server.getWorldData().getLevelName());

            adminManager = new AdminManager(worldDir);
            // The admin manager must exist first because MusicManager takes it; tracks are scanned
            // before publishing so the logged count and later syncs see the scanned list.
            musicManager = new MusicManager(adminManager);
            musicManager.scanTracks();

            // 让指令系统可用
            MusicCommand.AdminManagerHolder.INSTANCE = adminManager;
            NetworkHandler.setManager(musicManager);

            System.out.println("[RalraLix] Loaded " + musicManager.getTracks().size() + " tracks");
        });

        // 服务器停止时清理
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
            musicManager = null;
            adminManager = null;
            MusicCommand.AdminManagerHolder.INSTANCE = null;
            NetworkHandler.setManager(null);
        });

        // 玩家加入时同步音频
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
            // Copied to a local so a stop that nulls the field between the check and the two sends
            // cannot make them use null.
            var mgr = musicManager;
            if (mgr != null) {
                NetworkHandler.sendTrackList(handler.getPlayer(), mgr);
                NetworkHandler.sendCurrentState(handler.getPlayer(), mgr);
            }
        });
    }

    public static MusicManager getMusicManager() { return musicManager; }
    public static AdminManager getAdminManager() { return adminManager; }
}
