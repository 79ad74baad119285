/*
 * Drives the server side through the shared TestHost, with Steve as the connected player. The
 * library holds one generated WAV, an OGG and an MP3, plus an admins.json that names Owner, who is
 * never online. Commands are given as console or chat input lines, and their printed output is
 * checked. Admin actions are payloads from Steve's client, after which both the server's
 * MusicManager and the client's copy of the state are read. All tests share one server, so tests
 * that change admins, playback or the library put them back.
 */
package com.ralralix;

import static com.ralralix.TestHost.input;
import static com.ralralix.TestHost.library;
import static com.ralralix.TestHost.send;
import static com.ralralix.TestHost.uuid;
import static com.ralralix.TestHost.waitFor;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralralix.client.RalraLixClient;
import com.ralralix.music.MusicManager;
import com.ralralix.music.TrackInfo;
import com.ralralix.network.payload.Payloads;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The server's jobs, driven through the host example with the local player Steve. */
class ServerJobsTest {

    @BeforeAll
    static void start() throws Exception {
        TestHost.start("Steve", lib -> {
            // Alpha.wav is 0.5 s of 16-bit stereo: 22050 frames of 4 bytes, about 88 kB.
            TestHost.wav(lib.resolve("Alpha.wav"), 0.5, 2, 16);
            TestHost.copy("Beta.ogg", lib);
            TestHost.copy("Gamma.mp3", lib);
            // Written before the start, so the loaded admins include Owner, who never joins.
            Files.writeString(lib.resolve("admins.json"), "[\"" + uuid("Owner") + "\"]");
        });
    }

    @BeforeEach
    void steveIsAdmin() {
        // Some tests take Steve's admin right away, so it is granted again before each test.
        input("console mt add Steve");
    }

    private static MusicManager manager() { return RalraLixMod.getMusicManager(); }

    /**
     * Action codes as these tests check them: 0 plays a track, 1 stops, 2 pauses, 3 resumes, 4
     * skips, 5 sets the volume, 7 seeks, 8 rescans and 9 deletes a track.
     */
    private static void action(int action, int track, float volume, long seekMs) {
        send(new Payloads.AdminActionPayload(action, track, volume, seekMs));
    }

    @Test
    void serverStartLoadsTracksAndAdmins() {
        // TestHost captured this log line at start. The tracks are expected in the order Alpha,
        // Beta, Gamma.
        assertTrue(TestHost.startLog.contains("[RalraLix] Loaded 3 tracks"));
        assertEquals(List.of("Alpha.wav", "Beta.ogg", "Gamma.mp3"),
                manager().getTracks().stream().map(TrackInfo::fileName).toList());
        assertTrue(RalraLixMod.getAdminManager().isAdmin(uuid("Owner")));
    }

    @Test
    void joiningPlayerGetsTheListAndDownloadsEveryTrackInChunks() throws Exception {
        // Waits until every track is in the cache, then compares its bytes with the server's file.
        waitFor(() -> TestHost.cached(manager().getTracks()));
        assertEquals(manager().getTracks(), RalraLixClient.getTracks());
        // Alpha.wav (88 kB) crosses two chunk boundaries.
        for (TrackInfo t : manager().getTracks()) {
            assertArrayEquals(Files.readAllBytes(manager().resolveTrackFile(t)),
                    Files.readAllBytes(RalraLixClient.getFileCache().getFile(t.sha256())));
        }
    }

    @Test
    void addNeedsTheConsoleOrAnAdminAndAnOnlinePlayer() throws Exception {
        input("console mt remove Steve");
        // Without the admin right, the chat command fails with the mod's refusal and nothing is
        // granted.
        assertTrue(input("/mt add Steve").contains("(failed) [MT] 你没有管理员权限！"));
        assertFalse(RalraLixMod.getAdminManager().isAdmin(uuid("Steve")));

        // The console needs no admin right, and the grant is saved to admins.json at once.
        assertTrue(input("console mt add Steve").contains("[to console] [MT] 已添加管理员: Steve"));
        assertTrue(Files.readString(library.resolve("admins.json")).contains(uuid("Steve").toString()));
        // Steve is admin again here, so this fails only because no player is named Nobody.
        assertTrue(input("/mt add Nobody").contains("(failed) No player was found"));
    }

    @Test
    void removeTakesAnOnlineAdminThatTabSuggests() {
        input("join Alex", "console mt add Alex");
        // Tab completion after "/mt remove " must offer Alex.
        assertTrue(input("tab /mt remove ").matches("(?s)\\[tab] \\[.*Alex.*]\\R"));
        assertTrue(input("/mt remove Alex").contains("[MT] 已移除管理员: Alex"));
        assertFalse(RalraLixMod.getAdminManager().isAdmin(uuid("Alex")));
        input("leave Alex");
        // Once Alex is offline, he can no longer be removed by name.
        assertTrue(input("/mt remove Alex").contains("(failed) [MT] 未找到该管理员或玩家不在线"));
    }

    @Test
    void listNamesOnlineAdminsAndGivesTheUuidsOfOthers() {
        String out = input("/mt list");
        // Online admins are listed by name, and offline ones such as Owner by UUID.
        assertTrue(out.contains("  - Steve"));
        assertTrue(out.contains("  - " + uuid("Owner")));
    }

    @Test
    void adminActionsReachEveryPlayerAndNonAdminsAreIgnored() {
        action(0, 1, 0.5f, 0);
        assertEquals("Beta.ogg", manager().getCurrentTrack().fileName());
        assertEquals("Beta.ogg", RalraLixClient.getCurrentTrack().fileName());
        action(2, -1, 0, 0);
        assertTrue(manager().isPaused() && RalraLixClient.isPaused());
        // A seek while paused sets elapsed time to exactly 200.
        action(7, -1, -1f, 200);
        assertEquals(200, manager().getElapsedMs());
        action(3, -1, 0, 0);
        assertFalse(manager().isPaused() || RalraLixClient.isPaused());
        action(5, -1, 0.25f, 0);
        assertEquals(0.25f, manager().getVolume());
        // In ORDER, skip moves from Beta.ogg to Gamma.mp3, on the client too.
        action(4, -1, 0, 0);
        assertEquals("Gamma.mp3", RalraLixClient.getCurrentTrack().fileName());

        input("console mt remove Steve");
        // Steve is no longer admin, so this stop is ignored and playback goes on.
        action(1, -1, 0, 0);
        assertTrue(manager().isPlaying());
        input("console mt add Steve");
        action(1, -1, 0, 0);
        assertFalse(manager().isPlaying());
        assertNull(RalraLixClient.getCurrentTrack());
    }

    @Test
    void rescanAndDeleteUpdateEveryList() throws Exception {
        // Written straight into the library. Only the rescan by action 8 makes them tracks.
        TestHost.wav(library.resolve("Zeta.wav"), 0.1, 1, 8);
        // A name that differs only by case is a track of its own, and the client gets both files.
        TestHost.wav(library.resolve("zeta.wav"), 0.1, 1, 8);
        action(8, -1, 0, 0);
        // Zeta.wav is expected at index 3, after the first three tracks, and zeta.wav at index 4.
        assertEquals("Zeta.wav", RalraLixClient.getTracks().get(3).fileName());
        waitFor(() -> TestHost.cached(RalraLixClient.getTracks()));
        // Index 4 (zeta.wav) is deleted first, so index 3 still points at Zeta.wav when it goes.
        // That leaves three tracks.
        action(9, 4, 0, 0);
        action(9, 3, 0, 0);
        assertFalse(Files.exists(library.resolve("Zeta.wav")));
        assertEquals(3, RalraLixClient.getTracks().size());
    }

    @Test
    void modeCyclesAndATrackEndMovesOnByTheMode() {
        assertEquals(MusicManager.PlayMode.ORDER, manager().getPlayMode());
        // Each ChangeModePayload cycles ORDER, SHUFFLE, SINGLE and back, so three of them return
        // to the start.
        send(new Payloads.ChangeModePayload());
        assertEquals(MusicManager.PlayMode.SHUFFLE, RalraLixClient.getPlayMode());
        send(new Payloads.ChangeModePayload());
        send(new Payloads.ChangeModePayload());
        assertEquals(MusicManager.PlayMode.ORDER, manager().getPlayMode());

        // Alpha.wav lasts 0.5 s. When it ends, ORDER mode moves both the server and the client on
        // to Beta.ogg.
        action(0, 0, 0.5f, 0);
        waitFor(() -> manager().getCurrentTrack() != null && manager().getCurrentTrack().fileName().equals("Beta.ogg"));
        waitFor(() -> "Beta.ogg".equals(RalraLixClient.getCurrentTrack().fileName()) && RalraLixClient.getAudioEngine().isPlaying());
        // Stops playback so that later tests start silent.
        action(1, -1, 0, 0);
    }

    @Test
    void uploadWritesTheFileAndRefusesNamesOutsideTheLibrary() throws Exception {
        byte[] data = Files.readAllBytes(TestHost.wav(Files.createTempDirectory("up").resolve("Up.wav"), 0.4, 2, 16));
        // Ceiling division by the 31744-byte chunk: about 70 kB of sound needs 3 chunks.
        int total = (data.length + 31743) / 31744;
        // Chunks sent before their start are dropped by the start.
        send(new Payloads.UploadChunkPayload("Up.wav", 0, Arrays.copyOf(data, 31744)));
        send(new Payloads.UploadStartPayload("Up.wav", data.length, total));
        for (int i = 0; i < total; i++) {
            send(new Payloads.UploadChunkPayload("Up.wav", i,
                    Arrays.copyOfRange(data, i * 31744, Math.min(data.length, (i + 1) * 31744))));
            // After the first chunk the file must not exist yet; it appears only once all chunks
            // are in.
            if (i == 0) assertFalse(Files.exists(library.resolve("Up.wav")));
        }
        assertArrayEquals(data, Files.readAllBytes(library.resolve("Up.wav")));
        // A finished upload also reaches the client's track list.
        assertTrue(RalraLixClient.getTracks().stream().anyMatch(t -> t.fileName().equals("Up.wav")));

        // A name that climbs out of the library with ../ must not be written there.
        send(new Payloads.UploadStartPayload("../x.wav", 3, 1));
        send(new Payloads.UploadChunkPayload("../x.wav", 0, new byte[3]));
        assertFalse(Files.exists(library.resolve("../x.wav")));
        Files.delete(library.resolve("Up.wav"));
        // Rescans after the delete, so the list no longer holds Up.wav.
        action(8, -1, 0, 0);
    }

    @Test
    void serverStopClearsTheManagers() {
        Path dir = manager().getDataDir();
        try {
            // Stopping the host's server must drop both managers.
            TestHost.host.stop();
            assertNull(RalraLixMod.getMusicManager());
            assertNull(RalraLixMod.getAdminManager());
        } finally {
            // Fires the started event by hand to build the managers again for later tests, then
            // rejoins Steve.
            net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents.SERVER_STARTED
                    .fire(l -> l.onServerStarted(TestHost.host.server));
            input("join Steve");
        }
        // The rebuilt manager uses the same data directory as before.
        assertEquals(dir, manager().getDataDir());
    }
}
