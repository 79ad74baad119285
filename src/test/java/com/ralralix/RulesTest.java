/*
 * Checks the server's rules directly on MusicManager, AdminManager and the payload codecs, without
 * the host. Each test builds what it needs in a fresh temp world directory. Track libraries are
 * tiny WAVs, because only their count and order matter for the play-mode and timing checks. The
 * codec checks write raw buffers by hand in each payload's field order, so that a bad length must
 * fail the decode rather than be read.
 */
package com.ralralix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralralix.admin.AdminManager;
import com.ralralix.music.MusicManager;
import com.ralralix.music.TrackInfo;
import com.ralralix.network.payload.Payloads;

import io.netty.buffer.Unpooled;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.network.RegistryFriendlyByteBuf;

/** The rules the server's jobs rest on: play modes, elapsed time, the admin file, payload lengths. */
class RulesTest {

    @TempDir
    Path world;

    /**
     * Writes n WAVs of 10 ms (441 mono 8-bit frames), named t0, t1 and so on, into
     * world/music-together. It then scans them into a manager whose admin file lies in the same
     * world.
     */
    private MusicManager library(int tracks) throws Exception {
        Path dir = Files.createDirectories(world.resolve("music-together"));
        for (int i = 0; i < tracks; i++) TestHost.wav(dir.resolve("t" + i + ".wav"), 0.01, 1, 8);
        MusicManager manager = new MusicManager(new AdminManager(world));
        manager.scanTracks();
        return manager;
    }

    @Test
    void nextTrackFollowsThePlayMode() throws Exception {
        MusicManager m = library(4);
        List<TrackInfo> tracks = m.getTracks();
        m.play(2, 1f);
        // ORDER: from index 2 the next track is 3. Past the last one, skip gives null and the
        // manager stops with no current track.
        assertEquals(tracks.get(3), m.skip());
        assertNull(m.skip());
        assertFalse(m.isPlaying());
        assertNull(m.getCurrentTrack());

        assertEquals(MusicManager.PlayMode.SHUFFLE, m.cyclePlayMode());
        m.play(1, 1f);
        // SHUFFLE with four tracks: each of 40 skips must land on a track other than the one
        // before it.
        for (int i = 0; i < 40; i++) {
            TrackInfo before = m.getCurrentTrack();
            assertNotEquals(before, m.skip());
        }

        assertEquals(MusicManager.PlayMode.SINGLE, m.cyclePlayMode());
        m.play(1, 1f);
        // SINGLE: skip returns the same track and keeps playing. One more cycle goes back to
        // ORDER.
        assertEquals(tracks.get(1), m.skip());
        assertTrue(m.isPlaying());
        assertEquals(MusicManager.PlayMode.ORDER, m.cyclePlayMode());
    }

    @Test
    void elapsedTimeHoldsWhilePausedAndFollowsASeek() throws Exception {
        MusicManager m = library(1);
        long start = System.currentTimeMillis();
        m.play(0, 1f);
        Thread.sleep(100);
        m.pause();
        long atPause = m.getElapsedMs();
        // At least 99 ms after a 100 ms sleep, which leaves 1 ms for clock rounding. At most, the
        // wall time since just before play.
        assertTrue(atPause >= 99 && atPause <= System.currentTimeMillis() - start, "" + atPause);
        Thread.sleep(150);
        // While paused, elapsed time is frozen exactly.
        assertEquals(atPause, m.getElapsedMs());
        long resumed = System.currentTimeMillis();
        m.resume();
        Thread.sleep(100);
        long sinceResume = m.getElapsedMs() - atPause;
        // After resume it grows again from the paused value, by the real time since resume, with
        // the same 1 ms slack.
        assertTrue(sinceResume >= 99 && sinceResume <= System.currentTimeMillis() - resumed + 1, "" + sinceResume);

        // The seek is not clamped to the track's 10 ms length, so 5000 holds within 50 ms.
        m.seekTo(5000);
        assertEquals(5000, m.getElapsedMs(), 50);
        m.pause();
        m.seekTo(2000);
        Thread.sleep(50);
        // A seek while paused sets the frozen value exactly, and resume continues from it.
        assertEquals(2000, m.getElapsedMs());
        m.resume();
        assertEquals(2000, m.getElapsedMs(), 50);

        m.stop();
        m.seekTo(100);
        // Once stopped, a seek leaves elapsed time at 0.
        assertEquals(0, m.getElapsedMs());
    }

    @Test
    void aLostOrBrokenAdminFileLeavesNoAdminsAndIsWrittenAnew() throws Exception {
        // With no admin file yet, there are no admins.
        assertTrue(new AdminManager(world).getAdmins().isEmpty());
        Path file = world.resolve("music-together/admins.json");
        // Broken JSON, a JSON null and an unclosed array each load as no admins, without an
        // exception.
        for (String broken : List.of("{not json", "null", "[\"a\", 3")) {
            Files.writeString(file, broken);
            assertTrue(new AdminManager(world).getAdmins().isEmpty(), broken);
        }
        // Adding over the broken file writes it anew, and a new manager reads back only the added
        // id.
        new AdminManager(world).addAdmin("u-1");
        assertEquals(java.util.Set.of("u-1"), new AdminManager(world).getAdmins());
        Files.delete(file);
        // A deleted file again gives an empty set.
        assertTrue(new AdminManager(world).getAdmins().isEmpty());
    }

    @Test
    void aLengthPrefixThatIsNegativeOrPastTheEndFailsTheDecode() {
        // -1 is negative and 5 is one more than the 4 bytes that follow, so both prefixes must
        // fail.
        for (int length : new int[]{-1, 5}) {
            // Fields in FileChunkPayload's order: track id, chunk index, chunk count, then the
            // length-prefixed data.
            RegistryFriendlyByteBuf chunk = new RegistryFriendlyByteBuf(Unpooled.buffer());
            chunk.writeUtf("t");
            chunk.writeVarInt(0);
            chunk.writeVarInt(1);
            chunk.writeVarInt(length);
            chunk.writeBytes(new byte[4]);
            assertThrows(IndexOutOfBoundsException.class, () -> Payloads.FileChunkPayload.CODEC.decode(chunk));

            // UploadChunkPayload's order: file name, chunk index, then the length-prefixed data.
            RegistryFriendlyByteBuf upload = new RegistryFriendlyByteBuf(Unpooled.buffer());
            upload.writeUtf("f.ogg");
            upload.writeVarInt(0);
            upload.writeVarInt(length);
            upload.writeBytes(new byte[4]);
            assertThrows(IndexOutOfBoundsException.class, () -> Payloads.UploadChunkPayload.CODEC.decode(upload));
        }
        RegistryFriendlyByteBuf list = new RegistryFriendlyByteBuf(Unpooled.buffer());
        // A negative track count in the list payload fails with IllegalArgumentException instead.
        list.writeVarInt(-2);
        assertThrows(IllegalArgumentException.class, () -> Payloads.SyncTrackListPayload.CODEC.decode(list));
    }
}
