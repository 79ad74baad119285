/*
 * Client side of the mod: it mirrors the server's track list and playback state, downloads missing
 * audio files in chunks, verifies them by SHA-256, caches them and drives the AudioEngine to
 * follow the server's stop, play and pause states. Each payload handler moves its work onto the
 * client thread with execute, so list and flag updates happen there. The playback position is
 * extrapolated from the last server-reported elapsed time plus wall-clock time since that report.
 * Mute is purely local: it only stops or restarts the sound. Disconnecting clears the tracks,
 * downloads and playback flags but keeps volume, mute, play mode and the admin flag.
 */
package com.ralralix.client;

import com.ralralix.client.audio.AudioEngine;
import com.ralralix.client.cache.FileCacheManager;
import com.ralralix.client.gui.MusicScreen;
import com.ralralix.music.MusicManager;
import com.ralralix.music.TrackInfo;
import com.ralralix.network.payload.Payloads;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.KeyMapping;

@Environment(EnvType.CLIENT)
public class RalraLixClient implements ClientModInitializer {

    private static final List<TrackInfo> tracks = new ArrayList<>();
    /**
     * Chunks are keyed "trackId_index"; chunkCounts holds each track's total so partial downloads
     * can be told from complete ones.
     */
    private static final Map<String, byte[]> fileChunks = Collections.synchronizedMap(new HashMap<>());
    private static final Map<String, Integer> chunkCounts = Collections.synchronizedMap(new HashMap<>());
    /**
     * Track ids already requested, so requestFile sends at most one request per id until a track
     * list sync, a finished assembly or a disconnect clears it.
     */
    private static final Set<String> pendingRequests = Collections.synchronizedSet(new HashSet<>());

    private static AudioEngine audioEngine;
    private static FileCacheManager fileCache;

    private static volatile TrackInfo currentTrack;
    private static volatile boolean playing;
    private static volatile boolean paused;
    private static volatile float volume = 0.8f;
    private static MusicManager.PlayMode playMode = MusicManager.PlayMode.ORDER;
    /**
     * Together with lastStateUpdate, the base for extrapolating the position; lastStateUpdate
     * stays 0 until the first state arrives.
     */
    private static long syncedElapsedMs = 0;
    private static long lastStateUpdate = 0;
    private static boolean isAdmin = false;
    private static volatile boolean muted = false;

    private static KeyMapping openGuiKey;

    @Override
    public void onInitializeClient() {
        audioEngine = new AudioEngine();
        fileCache = new FileCacheManager();

        // 播放结束时由管理员客户端通知服务器切到下一首
        audioEngine.setOnTrackFinished(() -> {
            // Only an admin client reports the finish, and playing is cleared first so a repeated
            // finish callback cannot send again before the server's next state arrives.
            if (playing && isAdmin) {
                playing = false;
                ClientPlayNetworking.send(new Payloads.AdminActionPayload(6, 0, volume, 0));
            }
        });

        // 默认按键 N
        openGuiKey = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.ralralix.open", 78, KeyMapping.Category.MISC));

        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // Drains every press queued this tick; each press opens a new screen sharing the live
            // track list.
            while (openGuiKey.consumeClick()) {
                client.setScreenAndShow(new MusicScreen(tracks, audioEngine));
            }
        });

        registerClientReceivers();

        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> shutdown());
    }

    private static void shutdown() {
        audioEngine.stop();
        tracks.clear();
        fileChunks.clear();
        chunkCounts.clear();
        pendingRequests.clear();
        currentTrack = null;
        playing = false;
        paused = false;
    }

    private void registerClientReceivers() {
        ClientPlayNetworking.registerGlobalReceiver(Payloads.SyncTrackListPayload.ID,
                (payload, context) -> {
                    context.client().execute(() -> {
                        // A new list discards partial downloads and pending marks, then requests
                        // every track whose hash is not cached, so all missing files download
                        // eagerly, not just the current one.
                        tracks.clear();
                        tracks.addAll(payload.tracks());
                        fileChunks.clear();
                        chunkCounts.clear();
                        pendingRequests.clear();
                        for (TrackInfo t : payload.tracks()) {
                            if (!fileCache.hasFile(t.sha256())) requestFile(t.id());
                        }
                    });
                });

        ClientPlayNetworking.registerGlobalReceiver(Payloads.MusicStatePayload.ID,
                (payload, context) -> {
                    context.client().execute(() -> {
                        // Indices above the enum's range fall back to the last constant instead of
                        // throwing.
                        playMode = MusicManager.PlayMode.values()[
                                Math.min(payload.playMode(), MusicManager.PlayMode.values().length - 1)];
                        syncedElapsedMs = payload.elapsedMs();
                        lastStateUpdate = System.currentTimeMillis();
                        isAdmin = payload.isAdmin();

                        // Flags are snapshotted before any branch so every decision uses the state
                        // that existed before this payload.
                        boolean localMuted = muted;
                        boolean localPlaying = playing;
                        boolean localPaused = paused;

                        // Every state applies even while muted, so unmuting plays the server's
                        // current track; only starting the sound waits for the unmute.
                        if (payload.state() == 0) {
                            audioEngine.stop();
                            playing = false;
                            paused = false;
                            currentTrack = null;
                        } else {
                            if (payload.state() == 1) {
                                TrackInfo track = findTrack(payload.trackId());
                                // An unknown track id is ignored after elapsed time and the admin
                                // flag have already been updated above.
                                if (track == null) return;
                                TrackInfo localCurrent = currentTrack;
                                // Same track still sounding: resume if paused, otherwise reseek to
                                // the extrapolated position to correct drift. One that has ended
                                // (SINGLE repeats it) starts again like a new track.
                                boolean same = track.equals(localCurrent) && audioEngine.isPlaying();
                                if (!same) {
                                    audioEngine.stop();
                                    currentTrack = track;
                                    playing = true;
                                    paused = false;
                                    // Plays from the cache or requests the download. assembleFile
                                    // starts playback once the file arrives. Muted, the engine is
                                    // stopped, so a state never counts as the same track.
                                    if (!localMuted) playTrackWithSeek(track, payload.elapsedMs());
                                } else if (localPaused) {
                                    paused = false;
                                    audioEngine.resume();
                                } else {
                                    audioEngine.seekToMs(getSyncedElapsedMs());
                                }
                            } else if (payload.state() == 2 && localPlaying && !localPaused) {
                                audioEngine.pause();
                                paused = true;
                            }
                        }
                    });
                });

        ClientPlayNetworking.registerGlobalReceiver(Payloads.FileChunkPayload.ID,
                (payload, context) -> {
                    context.client().execute(() -> handleFileChunk(
                            payload.trackId(), payload.chunkIndex(), payload.totalChunks(), payload.data()));
                });
    }

    private void handleFileChunk(String tid, int idx, int total, byte[] data) {
        // A repeated chunk overwrites the earlier one; completion counts only indices 0 to
        // total-1, e.g. with total 3 and chunks 0 and 2 stored, recv is 2 until chunk 1 arrives
        // and triggers assembly.
        fileChunks.put(tid + "_" + idx, data);
        chunkCounts.put(tid, total);
        int recv = 0;
        for (int i = 0; i < total; i++) { if (fileChunks.containsKey(tid + "_" + i)) recv++; }
        if (recv == total) assembleFile(tid, total);
    }

    private void assembleFile(String tid, int total) {
        TrackInfo track = findTrack(tid);
        // If the track left the list meanwhile, its chunks stay stored.
        if (track == null) return;
        try {
            int s = 0;
            // Summing lengths first lets the file be allocated once and then filled in index
            // order.
            for (int i = 0; i < total; i++) s += fileChunks.get(tid + "_" + i).length;
            byte[] full = new byte[s];
            int o = 0;
            for (int i = 0; i < total; i++) { byte[] c = fileChunks.get(tid + "_" + i); System.arraycopy(c, 0, full, o, c.length); o += c.length; }
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] h = md.digest(full);
            StringBuilder sb = new StringBuilder();
            // Two lowercase hex digits per byte give 64 characters to compare with the track's
            // hash; on a mismatch the chunks and the pending mark are kept, so requestFile will
            // not ask again until the next list sync or disconnect.
            for (byte b : h) sb.append(String.format("%02x", b));
            if (!sb.toString().equals(track.sha256())) { System.err.println("[MT] Bad hash: " + track.fileName()); return; }
            // The extension keeps its dot, "song.mp3" giving ".mp3"; a name without a dot, or one
            // whose only dot is first, gets ".ogg".
            int dot = track.fileName().lastIndexOf('.');
            fileCache.saveFile(track.sha256(), full, dot > 0 ? track.fileName().substring(dot) : ".ogg");
            for (int i = 0; i < total; i++) fileChunks.remove(tid + "_" + i);
            chunkCounts.remove(tid);
            pendingRequests.remove(tid);
            // If the finished file is the current playing track, start it at the last
            // server-reported position, unless it is paused or muted.
            if (track.equals(currentTrack) && playing && !paused && !muted) {
                Path f = fileCache.getFile(track.sha256());
                if (f != null) audioEngine.playSeeked(f, volume, syncedElapsedMs);
            }
        } catch (IOException | NoSuchAlgorithmException e) {
            System.err.println("[MT] Assemble error: " + e.getMessage());
        }
    }

    private void playTrackWithSeek(TrackInfo track, long seekMs) {
        // A cache hit plays at once; a miss only requests the file and leaves starting playback to
        // assembleFile.
        Path f = fileCache.getFile(track.sha256());
        if (f != null && Files.exists(f)) audioEngine.playSeeked(f, volume, seekMs);
        else requestFile(track.id());
    }

    private void requestFile(String tid) {
        // Set.add returns false when the id is already pending, so duplicates are dropped before
        // any packet is sent.
        if (!pendingRequests.add(tid)) return;
        ClientPlayNetworking.send(new Payloads.RequestFilePayload(tid));
    }

    private TrackInfo findTrack(String id) {
        // Linear scan returning the first track with a matching id, or null.
        return tracks.stream().filter(t -> t.id().equals(id)).findFirst().orElse(null);
    }

    public static AudioEngine getAudioEngine() { return audioEngine; }
    public static FileCacheManager getFileCache() { return fileCache; }
    /**
     * Returns the live list, the same one passed to MusicScreen, so callers see every sync.
     */
    public static List<TrackInfo> getTracks() { return tracks; }
    public static TrackInfo getCurrentTrack() { return currentTrack; }
    public static boolean isPlaying() { return playing; }
    public static boolean isPaused() { return paused; }
    public static float getVolume() { return volume; }
    public static MusicManager.PlayMode getPlayMode() { return playMode; }
    public static boolean isAdmin() { return isAdmin; }
    public static boolean isMuted() { return muted; }

    /**
     * Unmuting restarts the current track at the extrapolated position, but only if it is not
     * paused and its file is cached.
     */
    public static void toggleMuted() {
        // Muting stops only the engine and keeps playing and paused, so incoming states still
        // update the current track while silent.
        muted = !muted;
        if (muted) audioEngine.stop();
        else if (currentTrack != null && playing && !paused) {
            Path f = fileCache.getFile(currentTrack.sha256());
            if (f != null && Files.exists(f)) audioEngine.playSeeked(f, volume, getSyncedElapsedMs());
        }
    }

    /**
     * Clamped to 0..1, so 1.5 becomes 1.0; the null check covers calls made before client init.
     */
    public static void setVolumeLocal(float vol) { volume = Math.clamp(vol, 0f, 1f); if (audioEngine != null) audioEngine.setVolume(volume); }
    public static long getSyncedElapsedMs() {
        // While playing, e.g. base 10000 ms reported 2500 ms ago gives 12500 ms; when paused or
        // before any state, the base value is returned unchanged.
        if (playing && !paused && lastStateUpdate != 0) return syncedElapsedMs + (System.currentTimeMillis() - lastStateUpdate);
        return syncedElapsedMs;
    }
}
