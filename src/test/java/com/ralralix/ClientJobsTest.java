/*
 * Exercises the client side of the mod through the shared TestHost. Payloads sent as Steve's
 * client reach the server and come back to the client over two host ticks, and screen input is
 * given as key, click and scroll lines. The library holds one three-second track and seven short
 * ones, and it is built and downloaded once for the class. Before each test, stopped() leaves the
 * server stopped and the client freshly rejoined. Assertions read both sides: the server's
 * MusicManager, and the client's RalraLixClient state and AudioEngine.
 */
package com.ralralix;

import static com.ralralix.TestHost.host;
import static com.ralralix.TestHost.input;
import static com.ralralix.TestHost.send;
import static com.ralralix.TestHost.waitFor;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralralix.client.RalraLixClient;
import com.ralralix.client.audio.AudioEngine;
import com.ralralix.client.gui.MusicScreen;
import com.ralralix.music.MusicManager;
import com.ralralix.music.TrackInfo;
import com.ralralix.network.payload.Payloads;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;

/** The client's jobs, driven through the host example with the local admin Steve. */
class ClientJobsTest {

    @BeforeAll
    static void start() throws Exception {
        TestHost.start("Steve", lib -> {
            // Long.wav (3 s) lists ahead of T1 to T7 (0.3 s each), as the screen test's "8. T7"
            // shows. So track 0 is the long one the join and seek tests need, track 1 is T1, and
            // there are eight tracks in all.
            TestHost.wav(lib.resolve("Long.wav"), 3, 2, 16);
            for (int i = 1; i <= 7; i++) TestHost.wav(lib.resolve("T" + i + ".wav"), 0.3, 2, 16);
        });
        // Makes Steve an admin, since the server only obeys action payloads from admins, then has
        // him rejoin.
        input("console mt add Steve", "leave Steve", "join Steve");
        // Blocks until every track is in the client's cache, so no test starts while a download is
        // still running.
        waitFor(() -> TestHost.cached(manager().getTracks()));
    }

    @BeforeEach
    void stopped() {
        input("join Steve");
        // Action 1 stops playback on the server, with -1 as the track.
        send(new Payloads.AdminActionPayload(1, -1, 0.8f, 0));
        // Leaving clears the client's list, track and screen, as the last test checks, and joining
        // again gives a fresh client synced to the stopped server.
        input("leave Steve", "join Steve");
    }

    private static MusicManager manager() { return RalraLixMod.getMusicManager(); }
    private static AudioEngine audio() { return RalraLixClient.getAudioEngine(); }
    private static String drawn() { return String.join("\n", host.screen()); }

    @Test
    void joiningClientPlaysAtTheServersPosition() {
        // Plays track 0, Long.wav. A second later Steve leaves, which must silence his client.
        send(new Payloads.AdminActionPayload(0, 0, 0.8f, 0));
        input("wait 1000", "leave Steve");
        assertFalse(audio().isPlaying());
        input("join Steve");
        waitFor(() -> audio().isPlaying());
        // On rejoin the client starts near the server's elapsed time rather than at zero, within
        // 300 ms.
        assertEquals(manager().getElapsedMs(), audio().getCurrentPositionMs(), 300);
    }

    @Test
    void singleModeStartsTheEndedTrackAgainOnEveryClient() {
        // Two cycles go from ORDER through SHUFFLE to SINGLE. The third, in finally, returns to
        // ORDER for later tests.
        send(new Payloads.ChangeModePayload());
        send(new Payloads.ChangeModePayload());
        assertEquals(MusicManager.PlayMode.SINGLE, RalraLixClient.getPlayMode());
        try {
            send(new Payloads.AdminActionPayload(0, 1, 0.8f, 0));
            // T1 lasts 0.3 s, so after 800 ms it has ended. In SINGLE mode T1 must be playing
            // again, not stopped or moved on.
            input("wait 800");
            waitFor(() -> audio().isPlaying() && RalraLixClient.isPlaying());
            assertEquals("T1.wav", RalraLixClient.getCurrentTrack().fileName());
        } finally {
            send(new Payloads.ChangeModePayload());
        }
    }

    @Test
    void aDownloadWhoseHashDoesNotMatchIsNotCached() throws Exception {
        // Index 2 is T2.wav. Its cached copy is deleted so that the client has to store the chunk
        // sent below.
        TrackInfo t = manager().getTracks().get(2);
        byte[] good = Files.readAllBytes(manager().resolveTrackFile(t));
        Files.delete(RalraLixClient.getFileCache().getFile(t.sha256()));
        var steve = host.server.getPlayerList().getPlayerByName("Steve");
        // A single chunk of one, of the right length but all zeros. Its hash differs from the
        // track's, so nothing may be cached.
        ServerPlayNetworking.send(steve, new Payloads.FileChunkPayload(t.id(), 0, 1, new byte[good.length]));
        host.tick();
        assertFalse(RalraLixClient.getFileCache().hasFile(t.sha256()));
        // The same chunk with the real bytes matches and is cached under the track's hash.
        ServerPlayNetworking.send(steve, new Payloads.FileChunkPayload(t.id(), 0, 1, good));
        host.tick();
        assertTrue(RalraLixClient.getFileCache().hasFile(t.sha256()));
    }

    @Test
    void musicScreenShowsTheStateAndItsButtonsControlPlayback() {
        // This key opens the MusicScreen. The click positions below hit its buttons and rows, as
        // the assertions after each one identify.
        input("key 78");
        assertInstanceOf(MusicScreen.class, host.client.screen);
        assertTrue(drawn().contains("★ Music Together"));
        assertTrue(drawn().contains("No track playing"));
        // With nothing playing, this row click starts T1, the list's second track.
        input("click 200 225");
        assertEquals("T1.wav", manager().getCurrentTrack().fileName());
        assertTrue(drawn().contains("♪ T1"));
        input("click 200 125");
        assertTrue(manager().isPaused() && RalraLixClient.isPaused());
        // The same button again, then the one beside it, leaves T2 as the client's track.
        input("click 200 125", "click 280 125");
        assertEquals("T2.wav", RalraLixClient.getCurrentTrack().fileName());
        input("click 355 125");
        assertTrue(drawn().contains("Shuffle"));
        // Two more mode clicks complete the cycle of three, back to ORDER.
        input("click 355 125", "click 355 125");
        send(new Payloads.AdminActionPayload(0, 0, 0.8f, 0));
        // Waits until the engine has decoded Long.wav and knows its length before the bar is
        // clicked.
        waitFor(() -> audio().getTotalDurationMs() > 0);
        input("click 265 95");
        // 1500 is half of Long.wav's 3000 ms, with 100 ms of slack.
        assertEquals(1500, manager().getElapsedMs(), 100);
        // This button closes the screen, which leaves no screen open on the client.
        input("click 200 290");
        assertNull(host.client.screen);
    }

    @Test
    void screenPagesAndRowsHitWhatTheyShow() {
        input("key 78");
        // Eight tracks over two pages, with page 1 shown first.
        assertTrue(drawn().contains("◀ Tracks (8)  P.1/2 ▶"));
        input("click 200 200");
        // Going back from page 1 stays on page 1. The forward click then reaches page 2, which
        // shows the eighth track, T7.
        assertTrue(drawn().contains("P.1/2"));
        input("click 440 200");
        assertTrue(drawn().contains("P.2/2"));
        assertTrue(drawn().contains("8. T7"));
        // A row click on page 2 plays what that row shows, T7.
        input("click 200 223");
        assertEquals("T7.wav", manager().getCurrentTrack().fileName());
        input("scroll 1");
        assertTrue(drawn().contains("P.1/2"));
        // After these scrolls the list is on page 2 again, and the next scroll goes back to page
        // 1.
        input("scroll 0.5", "scroll -5");
        assertTrue(drawn().contains("P.2/2"));
        input("scroll 1");
        // The bottom edge of the list is the top edge of the buttons below it, not a seventh row.
        input("click 255 280");
        // The click on the list's bottom edge must start no track, so T7 stays current.
        assertEquals("T7.wav", manager().getCurrentTrack().fileName());
        input("click 200 290");
    }

    @Test
    void muteAndLocalVolumeStayOnThisClient() throws Exception {
        send(new Payloads.AdminActionPayload(0, 0, 0.8f, 0));
        waitFor(() -> audio().isPlaying());
        // This click sets the local volume. Both the client's stored value and the engine's volume
        // follow it, within 0.01.
        input("key 78", "click 265 165");
        assertEquals(0.5f, RalraLixClient.getVolume(), 0.01);
        assertEquals(0.5f, audio().getVolume(), 0.01);
        // Mute: the title gains [MUTED] and the engine stops.
        input("click 400 65");
        assertTrue(drawn().contains("★ Music Together [MUTED]"));
        assertFalse(audio().isPlaying());
        // A new track from the server while muted leaves the engine silent.
        send(new Payloads.AdminActionPayload(0, 1, 0.8f, 0));
        assertFalse(audio().isPlaying());
        // Muted, the client still follows the server's track and pause, and unmuting keeps the pause.
        assertEquals("T1.wav", RalraLixClient.getCurrentTrack().fileName());
        // Starts Long.wav and then pauses it on the server. Unmuting afterwards must keep the
        // engine stopped.
        send(new Payloads.AdminActionPayload(0, 0, 0.8f, 0));
        send(new Payloads.AdminActionPayload(2, -1, 0.8f, 0));
        input("click 400 65", "wait 300");
        assertTrue(RalraLixClient.isPaused());
        assertFalse(audio().isPlaying());
        // A download that ends after a mute stays silent.
        Files.delete(RalraLixClient.getFileCache().getFile(RalraLixClient.getCurrentTrack().sha256()));
        // Asks the server to play Long.wav again with a single tick, not the two that send gives.
        // This way the mute clicked next comes before the download of the deleted file ends.
        ClientPlayNetworking.send(new Payloads.AdminActionPayload(0, 0, 0.8f, 0));
        host.tick();
        input("click 400 65", "wait 300");
        assertTrue(RalraLixClient.getFileCache().hasFile(RalraLixClient.getCurrentTrack().sha256()));
        assertFalse(audio().isPlaying());
        // Unmuting now, with the file cached and the server playing, starts the engine.
        input("click 400 65");
        waitFor(() -> audio().isPlaying());
        input("click 200 290");
    }

    @Test
    void importUploadsTheFilesChosenInTheDesktopDialog() throws Exception {
        // The chosen file lies outside the library. The upload must put a byte-for-byte copy into
        // it as Imported.wav.
        Path chosen = TestHost.wav(Files.createDirectories(Path.of("target/import")).resolve("Imported.wav"), 0.2, 2, 16);
        Path uploaded = TestHost.library.resolve("Imported.wav");
        try {
            input("key 78", "click 270 285");
            waitFor(() -> RalraLixClient.getTracks().stream().anyMatch(t -> t.fileName().equals("Imported.wav")));
            assertArrayEquals(Files.readAllBytes(chosen), Files.readAllBytes(uploaded));
        } finally {
            Files.delete(chosen);
            Files.deleteIfExists(uploaded);
            // Action 8 rescans after the files are deleted, so later tests no longer see
            // Imported.wav.
            send(new Payloads.AdminActionPayload(8, -1, 0, 0));
        }
    }

    @Test
    void disconnectClearsTheClientsState() {
        send(new Payloads.AdminActionPayload(0, 0, 0.8f, 0));
        // Leaves while the screen is open and a track is playing.
        input("key 78", "leave Steve");
        assertTrue(RalraLixClient.getTracks().isEmpty());
        assertNull(RalraLixClient.getCurrentTrack());
        assertFalse(RalraLixClient.isPlaying() || audio().isPlaying());
        assertNull(host.client.screen);
    }
}
