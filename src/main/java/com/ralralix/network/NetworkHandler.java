/*
 * Runs the server side of a music-sharing protocol: it registers every payload type for both
 * directions, answers client requests and pushes track lists, playback state and file bytes back
 * to players. A MusicManager set through setManager is read by every receiver, and receivers do
 * nothing while it is null. A requested track is read whole from disk and sent as fixed-size
 * chunks. An upload arrives as an UploadStart followed by chunks, which are buffered in two shared
 * maps keyed by file name until every index is present. The chunks are then joined and written
 * into the manager's data directory, and every player gets a fresh track list.
 */
package com.ralralix.network;

import com.ralralix.music.MusicManager;
import com.ralralix.music.TrackInfo;
import com.ralralix.network.payload.Payloads;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Server-side network handler.
 */
public class NetworkHandler {
    /**
     * Size of each outgoing file chunk. A 70000-byte track gives total = (70000 + 31743) / 31744 =
     * 3 chunks of 31744, 31744 and 6512 bytes.
     */
    private static final int CHUNK_SIZE = 31744;
    /**
     * Largest upload chunk accepted; a bigger chunk payload is dropped without being stored.
     */
    private static final int MAX_CHUNK_DATA = 32768;

    /**
     * Volatile so a manager set on one thread is seen by the threads that run the receivers; every
     * receiver checks for null and ignores packets until it is set.
     */
    private static volatile MusicManager manager;
    /**
     * Makes registerReceivers register payload types and receivers once; later calls return at
     * once.
     */
    private static boolean registered = false;

    /**
     * Buffered upload pieces keyed as fileName + "_" + index, e.g. song.ogg_0 and song.ogg_1.
     */
    private static final ConcurrentMap<String, byte[]> uploadChunks = new ConcurrentHashMap<>();
    /**
     * Expected chunk count per file name, set by UploadStart; an upload can only complete once
     * this entry exists.
     */
    private static final ConcurrentMap<String, Integer> uploadTotals = new ConcurrentHashMap<>();

    public static void setManager(MusicManager mgr) { manager = mgr; }
    public static MusicManager manager() { return manager; }

    // ═══════════════ Server sends ═══════════════
    public static void sendTrackList(ServerPlayer player, MusicManager mgr) {
        ServerPlayNetworking.send(player, new Payloads.SyncTrackListPayload(mgr.getTracks()));
    }

    public static void broadcastMusicState(MinecraftServer server, MusicManager mgr) {
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            // Each player gets a separately built payload because the isAdmin flag comes from that
            // player's canControl result.
            ServerPlayNetworking.send(p, buildState(mgr, mgr.canControl(p)));
        }
    }

    public static void sendCurrentState(ServerPlayer player, MusicManager mgr) {
        ServerPlayNetworking.send(player, buildState(mgr, mgr.canControl(player)));
    }

    private static Payloads.MusicStatePayload buildState(MusicManager mgr, boolean isAdmin) {
        // Wire code for playback: not playing gives 0 whatever the pause flag is, playing and
        // paused gives 2, and playing and not paused gives 1.
        int state = !mgr.isPlaying() ? 0 : (mgr.isPaused() ? 2 : 1);
        // With no current track, both the id and the name are sent as empty strings.
        String tid = mgr.getCurrentTrack() != null ? mgr.getCurrentTrack().id() : "";
        String tn = mgr.getCurrentTrack() != null ? mgr.getCurrentTrack().fileName() : "";
        // Play mode travels as its enum ordinal, so client and server must keep the same constant
        // order.
        return new Payloads.MusicStatePayload(state, tid, tn, mgr.getVolume(),
                mgr.getPlayMode().ordinal(), mgr.getElapsedMs(), isAdmin);
    }

    public static void sendFileChunk(ServerPlayer player, String trackId, int ci, int total, byte[] data) {
        ServerPlayNetworking.send(player, new Payloads.FileChunkPayload(
                trackId, ci, total, data));
    }

    // ═══════════════ Register all receivers ═══════════════
    public static void registerReceivers() {
        if (registered) return;
        registered = true;

        // Register C2S payloads
        PayloadTypeRegistry.serverboundPlay().register(
                Payloads.RequestFilePayload.ID, Payloads.RequestFilePayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(
                Payloads.AdminActionPayload.ID, Payloads.AdminActionPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(
                Payloads.ChangeModePayload.ID, Payloads.ChangeModePayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(
                Payloads.UploadStartPayload.ID, Payloads.UploadStartPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(
                Payloads.UploadChunkPayload.ID, Payloads.UploadChunkPayload.CODEC);

        // Register S2C payloads
        PayloadTypeRegistry.clientboundPlay().register(
                Payloads.SyncTrackListPayload.ID, Payloads.SyncTrackListPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(
                Payloads.FileChunkPayload.ID, Payloads.FileChunkPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(
                Payloads.MusicStatePayload.ID, Payloads.MusicStatePayload.CODEC);

        // C2S: File request
        ServerPlayNetworking.registerGlobalReceiver(Payloads.RequestFilePayload.ID, (p, ctx) -> {
            // Any player may request a file; there is no canControl check here.
            var mgr = manager();
            if (mgr == null) return;
            // Looks the track up by exact id in the current list; an unknown id ends the request
            // with nothing sent.
            TrackInfo t = mgr.getTracks().stream()
                    .filter(x -> x.id().equals(p.trackId()))
                    .findFirst().orElse(null);
            if (t == null) return;
            try {
                byte[] d = Files.readAllBytes(mgr.resolveTrackFile(t));
                // Ceiling division, so a partial last chunk still counts; an empty file gives
                // total 0, and no chunk is sent.
                int total = (d.length + CHUNK_SIZE - 1) / CHUNK_SIZE;
                for (int i = 0; i < total; i++) {
                    // e is clamped to the file end, so only the final chunk can be shorter than
                    // CHUNK_SIZE.
                    int s = i * CHUNK_SIZE, e = Math.min(s + CHUNK_SIZE, d.length);
                    byte[] c = new byte[e - s];
                    System.arraycopy(d, s, c, 0, c.length);
                    sendFileChunk(ctx.player(), t.id(), i, total, c);
                }
            } catch (IOException ex) {
                // A read failure is only logged; the client gets no error packet.
                System.err.println("[MT] Send file: " + ex.getMessage());
            }
        });

        // C2S: Admin action
        ServerPlayNetworking.registerGlobalReceiver(Payloads.AdminActionPayload.ID, (p, ctx) -> {
            var mgr = manager();
            // Players the manager does not let control playback are ignored without a reply.
            if (mgr == null || !mgr.canControl(ctx.player())) return;
            // chg marks actions whose result is announced by a single state broadcast after the
            // switch; cases that send their own updates, and unknown codes, clear it.
            boolean chg = true;
            switch (p.action()) {
                case 0 -> mgr.play(p.trackIndex(), p.volume());
                case 1 -> mgr.stop();
                case 2 -> mgr.pause();
                case 3 -> mgr.resume();
                case 4 -> mgr.skip();
                case 5 -> mgr.setVolume(p.volume());
                case 6 -> mgr.skip();
                case 7 -> mgr.seekTo(p.seekMs());
                case 8 -> {
                    // A rescan sends the new list only to the requesting player and broadcasts no
                    // state.
                    mgr.scanTracks();
                    sendTrackList(ctx.player(), mgr);
                    chg = false;
                }
                case 9 -> {
                    // After a delete, every player gets the state first and then the updated track
                    // list.
                    mgr.deleteTrack(p.trackIndex());
                    broadcastMusicState(ctx.server(), mgr);
                    for (ServerPlayer pl : ctx.server().getPlayerList().getPlayers()) {
                        sendTrackList(pl, mgr);
                    }
                    chg = false;
                }
                default -> chg = false;
            }
            if (chg) broadcastMusicState(ctx.server(), mgr);
        });

        // C2S: Mode change
        ServerPlayNetworking.registerGlobalReceiver(Payloads.ChangeModePayload.ID, (p, ctx) -> {
            var mgr = manager();
            if (mgr != null && mgr.canControl(ctx.player())) {
                // The client names no target mode; each request moves the manager on to its next
                // mode.
                mgr.cyclePlayMode();
                broadcastMusicState(ctx.server(), mgr);
            }
        });

        // C2S: Upload start
        ServerPlayNetworking.registerGlobalReceiver(Payloads.UploadStartPayload.ID, (p, ctx) -> {
            var mgr = manager();
            if (mgr == null || !mgr.canControl(ctx.player())) return;
            // Replaces any earlier expected count for the same file name.
            uploadTotals.put(p.fileName(), p.totalChunks());
            // Clears leftover pieces at indices 0 to 999 under this name, so a restarted upload
            // does not complete with old data.
            for (int i = 0; i < 1000; i++) uploadChunks.remove(p.fileName() + "_" + i);
        });

        // C2S: Upload chunk
        ServerPlayNetworking.registerGlobalReceiver(Payloads.UploadChunkPayload.ID, (p, ctx) -> {
            var mgr = manager();
            if (mgr == null || !mgr.canControl(ctx.player())) return;
            if (p.data().length > MAX_CHUNK_DATA) return;
            String key = p.fileName() + "_" + p.chunkIndex();
            // The chunk is stored even if no UploadStart has come yet. Completion is checked only
            // when a chunk arrives, so such early chunks count once a later chunk follows the
            // start.
            uploadChunks.put(key, p.data());
            Integer total = uploadTotals.get(p.fileName());
            if (total == null) return;
            int recv = 0;
            // Counts which of the indices 0 to total-1 are present; pieces at or above total are
            // never counted. For example, total 3 with keys _0 and _2 gives recv 2, so the upload
            // keeps waiting.
            for (int i = 0; i < total; i++) if (uploadChunks.containsKey(p.fileName() + "_" + i)) recv++;
            if (recv == total) {
                byte[][] chunks = new byte[total][];
                for (int i = 0; i < total; i++) {
                    // remove takes each piece out of the map; a null means the piece was removed
                    // meanwhile, and the method stops without assembling.
                    chunks[i] = uploadChunks.remove(p.fileName() + "_" + i);
                    if (chunks[i] == null) return;
                }
                // Dropping the count ends this upload; later chunks under the same name wait for a
                // new UploadStart.
                uploadTotals.remove(p.fileName());
                assembleUpload(p.fileName(), chunks, mgr);
                // Rescans so the written file shows up, then pushes the new list to every online
                // player.
                mgr.scanTracks();
                for (ServerPlayer pl : ctx.server().getPlayerList().getPlayers()) {
                    sendTrackList(pl, mgr);
                }
            }
        });
    }

    /**
     * Joins the chunks in index order and writes them into the manager's data directory;
     * Files.write with no options replaces any existing file of that name.
     */
    private static void assembleUpload(String fileName, byte[][] chunks, MusicManager mgr) {
        try {
            // Reject names that would escape the data directory
            Path dir = mgr.getDataDir();
            // normalize collapses .. segments, so a name like ../x.ogg lands outside dir and fails
            // the startsWith check; an absolute name resolves to itself and is rejected unless it
            // lies inside dir.
            Path target = dir.resolve(fileName).normalize();
            if (!target.startsWith(dir.normalize())) {
                System.err.println("[MT] Upload error: invalid file name " + fileName);
                return;
            }
            // Two passes: the first sums the lengths to size the buffer, and the second copies
            // each chunk at the running offset. For example, chunks of 31744 and 500 bytes give a
            // 32244-byte array, with the second chunk copied at offset 31744.
            int size = 0;
            for (byte[] c : chunks) size += c.length;
            byte[] data = new byte[size];
            int off = 0;
            for (byte[] c : chunks) {
                System.arraycopy(c, 0, data, off, c.length);
                off += c.length;
            }
            Files.write(target, data);
            System.out.println("[RalraLix] Uploaded: " + fileName);
        } catch (IOException e) {
            // Errors are only logged; the caller still rescans and sends track lists.
            System.err.println("[MT] Upload error: " + e.getMessage());
        }
    }
}
