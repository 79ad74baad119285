package com.ralralix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralralix.client.audio.AudioEngine;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The audio engine on the stand-in sound card, which takes the sound at the pace of real time. */
class AudioEngineTest {

    @TempDir
    Path dir;

    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(5);
        }
    }

    @Test
    void decodesEachFormatToStereoOfItsLength() throws Exception {
        // Beta.ogg is mono at 22050 Hz; Gamma.mp3 is stereo, with the encoder's padding.
        List<Path> files = List.of(TestHost.copy("Beta.ogg", dir), TestHost.copy("Gamma.mp3", dir),
                TestHost.wav(dir.resolve("mono8.wav"), 0.3, 1, 8), TestHost.wav(dir.resolve("stereo16.wav"), 0.3, 2, 16));
        for (Path file : files) {
            AudioEngine engine = new AudioEngine();
            engine.play(file, 1f);
            await(() -> engine.getTotalDurationMs() > 0);
            assertEquals(300, engine.getTotalDurationMs(), 100, file.getFileName().toString());
            engine.stop();
        }
    }

    /** The engine is ahead of what was heard by at most the line's buffer and one 50 ms write. */
    private static void assertPosition(AudioEngine engine, long from, long since) {
        long position = engine.getCurrentPositionMs();
        assertTrue(position >= from && position <= from + System.currentTimeMillis() - since + 80, "" + position);
    }

    @Test
    void playsSeeksPausesResumesAndReportsOnlyARealEnd() throws Exception {
        Path file = TestHost.wav(dir.resolve("one.wav"), 1, 2, 16);
        AudioEngine engine = new AudioEngine();
        AtomicInteger ends = new AtomicInteger();
        engine.setOnTrackFinished(ends::incrementAndGet);

        long start = System.currentTimeMillis();
        engine.playSeeked(file, 0.5f, 400);
        await(engine::isPlaying);
        assertPosition(engine, 400, start);
        engine.pause();
        Thread.sleep(100);
        long paused = engine.getCurrentPositionMs();
        Thread.sleep(200);
        assertEquals(paused, engine.getCurrentPositionMs());
        engine.resume();
        long seek = System.currentTimeMillis();
        engine.seekToMs(700);
        Thread.sleep(100);
        assertPosition(engine, 700, seek);
        await(() -> ends.get() == 1);
        assertFalse(engine.isPlaying());

        // A new track keeps playing when the stream of the one it replaced ends after it started.
        Path next = TestHost.wav(dir.resolve("next.wav"), 1, 1, 8);
        for (int i = 0; i < 3; i++) {
            engine.play(file, 1f);
            await(engine::isPlaying);
            engine.play(next, 1f);
            Thread.sleep(200);
            assertTrue(engine.isPlaying());
        }
        engine.stop();
        Thread.sleep(100);
        assertFalse(engine.isPlaying());
        assertEquals(0, engine.getCurrentPositionMs());

        // A stop while a long MP3 is still being decoded keeps it from starting.
        byte[] frames = Files.readAllBytes(TestHost.copy("Gamma.mp3", dir));
        Path song = dir.resolve("song.mp3");
        try (var out = Files.newOutputStream(song)) { for (int i = 0; i < 200; i++) out.write(frames); }
        engine.play(song, 1f);
        Thread.sleep(50);
        engine.stop();
        Thread.sleep(700);
        assertFalse(engine.isPlaying());
        assertEquals(1, ends.get());
    }
}
