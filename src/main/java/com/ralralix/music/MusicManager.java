/*
 * Holds the audio files found in the admin manager's data directory and a server-side model of
 * playback: the current track, the playing and paused flags, volume and play mode. Position is not
 * counted by ticking; getElapsedMs derives it from a wall-clock start time minus total paused
 * time, and play, pause, resume and seekTo adjust those fields. skip picks the next index by mode
 * and hands it to play. scanTracks rebuilds the list wholesale, and deleteTrack rescans after
 * removing a file, so indexes can shift.
 */
package com.ralralix.music;

import com.ralralix.admin.AdminManager;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

import net.minecraft.server.level.ServerPlayer;

public class MusicManager {

    public enum PlayMode { SINGLE, ORDER, SHUFFLE }

    /**
     * Copy-on-write lets other threads iterate while a scan clears and refills it; track indexes
     * throughout refer to positions in this list.
     */
    private final List<TrackInfo> tracks = new CopyOnWriteArrayList<>();
    private final Random random = new Random();
    private final AdminManager adminManager;

    // 播放状态 (volatile + synchronized 多线程安全)
    private volatile TrackInfo currentTrack;
    private volatile boolean playing;
    private volatile boolean paused;
    private volatile float volume = 0.8f;
    /**
     * The wall-clock ms at which position zero would have played, adjusted by seekTo.
     */
    private volatile long playStartTime;
    private volatile long pauseStartTime;
    /**
     * The total ms spent paused since the last play or seek; pauseStartTime marks when the current
     * pause began.
     */
    private volatile long accumulatedPauseMs;
    private volatile PlayMode playMode = PlayMode.ORDER;

    public MusicManager(AdminManager adminManager) {
        this.adminManager = adminManager;
    }

    /**
     * Clearing first means a failed listing leaves the list empty; sorting by file name keeps
     * indexes stable across scans of an unchanged folder.
     */
    public void scanTracks() {
        tracks.clear();
        Path dir = adminManager.getDataDir();
        try {
            Files.createDirectories(dir);
            try (Stream<Path> files = Files.list(dir)) {
                files.filter(f -> Files.isRegularFile(f))
                        .filter(f -> {
                            String n = f.getFileName().toString().toLowerCase();
                            return n.endsWith(".ogg") || n.endsWith(".wav") || n.endsWith(".mp3");
                        })
                        .sorted(Comparator.comparing(f -> f.getFileName().toString()))
                        .forEach(this::addTrack);
            }
        } catch (IOException e) {
            System.err.println("[MT] Scan error: " + e.getMessage());
        }
    }

    private void addTrack(Path file) {
        try {
            String name = file.getFileName().toString();
            // The extension filter guarantees a dot. Example: "My Song!.ogg" becomes "my_song_".
            // An id already taken gets a number, so "my_song.wav" after "My Song.ogg" is
            // "my_song_2".
            String id = name.substring(0, name.lastIndexOf('.'))
                    .toLowerCase().replaceAll("[^a-z0-9_]", "_").replaceAll("_+", "_");
            String base = id;
            // Ids are checked only against tracks already added, and files arrive sorted, so the
            // alphabetically earlier file keeps the bare id.
            for (int n = 2; tracks.stream().map(TrackInfo::id).toList().contains(id); n++) id = base + "_" + n;
            // Duration is not measured here and is always stored as 0; hashing reads the whole
            // file into memory.
            tracks.add(new TrackInfo(id, name, Files.size(file), computeSha256(file), 0));
        } catch (Exception e) {
            System.err.println("[MT] Load error: " + file);
        }
    }

    /**
     * Produces 64 lower-case hex characters, two per digest byte.
     */
    public static String computeSha256(Path file) throws IOException, NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        byte[] hash = md.digest(Files.readAllBytes(file));
        StringBuilder sb = new StringBuilder();
        for (byte b : hash) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    // ===== 播放控制 =====

    public void play(int idx, float vol) {
        // An out-of-range index leaves every field unchanged.
        if (idx < 0 || idx >= tracks.size()) return;
        currentTrack = tracks.get(idx);
        synchronized (this) {
            playing = true;
            paused = false;
            // Math.clamp keeps the volume in 0 to 1, so 1.5 becomes 1.0.
            volume = Math.clamp(vol, 0f, 1f);
            playStartTime = System.currentTimeMillis();
            accumulatedPauseMs = 0;
        }
    }

    public void stop() {
        synchronized (this) {
            playing = false;
            paused = false;
        }
    }

    public void pause() {
        synchronized (this) {
            // The guard makes a repeated pause keep the first pause start instead of resetting it.
            if (playing && !paused) {
                pauseStartTime = System.currentTimeMillis();
                paused = true;
            }
        }
    }

    public void resume() {
        synchronized (this) {
            if (playing && paused) {
                // Example: paused at 10,000 and resumed at 13,000 adds 3,000 to the paused total.
                long pauseDur = System.currentTimeMillis() - pauseStartTime;
                accumulatedPauseMs += pauseDur;
                paused = false;
            }
        }
    }

    /** 服务端主动跳转 */
    public void seekTo(long targetMs) {
        if (!playing || currentTrack == null) return;
        // Seeking back-dates the start: a target of 30,000 at time N sets the start to N minus
        // 30,000, so the elapsed time reads 30,000.
        playStartTime = System.currentTimeMillis() - targetMs;
        accumulatedPauseMs = 0;
        if (paused) {
            // Resetting the pause start to now makes the paused formula in getElapsedMs report
            // exactly targetMs.
            pauseStartTime = System.currentTimeMillis();
        }
    }

    /** 跳到下一首，返回新的 TrackInfo 或 null */
    public TrackInfo skip() {
        if (tracks.isEmpty()) return null;
        // indexOf uses record equality and gives -1 when the current track is no longer in the
        // list.
        int idx = currentTrack != null ? tracks.indexOf(currentTrack) : -1;
        int next = switch (playMode) {
            case SINGLE -> Math.max(idx, 0);
            // In ORDER mode, skipping past the last track stops playback and returns null.
            case ORDER -> (idx + 1 < tracks.size()) ? idx + 1 : -1;
            case SHUFFLE -> {
                if (tracks.size() == 1) yield 0;
                int r = random.nextInt(tracks.size() - 1);
                int currentIdx = Math.max(idx, 0);
                // Drawing from size minus one and then shifting past the current index never
                // repeats the current track: with 4 tracks and current index 1, r=1 becomes 2 and
                // r=0 stays 0.
                yield (r >= currentIdx) ? r + 1 : r;
            }
        };
        if (next < 0) {
            stop();
            currentTrack = null;
            return null;
        }
        // Replaying restarts the timer at zero and keeps the current volume.
        play(next, volume);
        return currentTrack;
    }

    public void setVolume(float vol) { volume = Math.clamp(vol, 0f, 1f); }
    public PlayMode getPlayMode() { return playMode; }
    public PlayMode cyclePlayMode() {
        // Cycles SINGLE, ORDER, SHUFFLE, SINGLE.
        playMode = PlayMode.values()[(playMode.ordinal() + 1) % PlayMode.values().length];
        return playMode;
    }
    public long getElapsedMs() {
        if (!playing || currentTrack == null) return 0;
        synchronized (this) {
            if (paused) {
                // While paused the position freezes: a start of 1,000, a pause at 6,000 and 500 ms
                // of earlier pauses give 4,500.
                return Math.max(0, pauseStartTime - playStartTime - accumulatedPauseMs);
            }
            return Math.max(0, System.currentTimeMillis() - playStartTime - accumulatedPauseMs);
        }
    }

    // Getters
    public List<TrackInfo> getTracks() { return Collections.unmodifiableList(tracks); }
    public TrackInfo getCurrentTrack() { return currentTrack; }
    public boolean isPlaying() { return playing; }
    public boolean isPaused() { return paused; }
    public float getVolume() { return volume; }
    /**
     * The path is built from the file name, not the sanitised id.
     */
    public Path resolveTrackFile(TrackInfo t) { return adminManager.getDataDir().resolve(t.fileName()); }
    public Path getDataDir() { return adminManager.getDataDir(); }
    public boolean canControl(ServerPlayer p) { return adminManager.isAdmin(p); }

    public void deleteTrack(int idx) {
        if (idx < 0 || idx >= tracks.size()) return;
        TrackInfo t = tracks.get(idx);
        try {
            Files.deleteIfExists(resolveTrackFile(t));
            // The current track is cleared before the rescan, which creates new TrackInfo objects
            // and rehashes every file.
            if (t.equals(currentTrack)) { stop(); currentTrack = null; }
            scanTracks();
        } catch (IOException e) {
            System.err.println("[MT] Delete error: " + e.getMessage());
        }
    }
}
