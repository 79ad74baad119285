package com.ralralix;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralralix.client.RalraLixClient;
import com.ralralix.music.TrackInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.main.Main;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

/**
 * Starts the host example once in a test class's JVM (surefire forks one a class) and drives it
 * by its input lines, as a person would.
 */
final class TestHost {

    static Main host;
    static Path library;
    static String startLog;

    interface Fill { void into(Path library) throws Exception; }

    static void start(String player, Fill fill) throws Exception {
        Path run = Files.createTempDirectory("mt-run");
        library = Files.createDirectories(run.resolve("saves/world/music-together"));
        fill.into(library);
        startLog = capture(() -> host = new Main(run, player));
    }

    /** Runs the lines and returns what they printed. */
    static String input(String... lines) {
        return capture(() -> { for (String line : lines) host.input(line); });
    }

    /** Sends a payload as the local client does, then lets the server and the client handle it. */
    static void send(CustomPacketPayload payload) {
        ClientPlayNetworking.send(payload);
        host.tick();
        host.tick();
    }

    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            host.input("wait 20");
        }
    }

    /** Whether the client's cache holds every one of these tracks. */
    static boolean cached(List<TrackInfo> tracks) {
        return tracks.stream().allMatch(t -> RalraLixClient.getFileCache().hasFile(t.sha256()));
    }

    private static String capture(Runnable run) {
        PrintStream out = System.out, err = System.err;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        PrintStream both = new PrintStream(bytes, true, StandardCharsets.UTF_8);
        System.setOut(both);
        System.setErr(both);
        try {
            run.run();
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        String text = bytes.toString(StandardCharsets.UTF_8);
        out.print(text);
        return text;
    }

    /** A WAV of noise seeded by its name, so that no two tracks share a hash. */
    static Path wav(Path file, double seconds, int channels, int bits) throws IOException {
        AudioFormat format = new AudioFormat(44100, bits, channels, bits > 8, false);
        int frames = (int) (44100 * seconds);
        byte[] data = new byte[frames * format.getFrameSize()];
        new Random(file.getFileName().hashCode()).nextBytes(data);
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(data), format, frames),
                AudioFileFormat.Type.WAVE, file.toFile());
        return file;
    }

    static Path copy(String track, Path dir) throws IOException {
        try (InputStream in = TestHost.class.getResourceAsStream("/tracks/" + track)) {
            Files.copy(in, dir.resolve(track));
        }
        return dir.resolve(track);
    }

    static UUID uuid(String name) {
        return new ServerPlayer(null, name).getUUID();
    }
}
