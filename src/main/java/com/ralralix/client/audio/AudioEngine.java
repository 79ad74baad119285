/*
 * Decodes an OGG, WAV or MP3 file fully into an in-memory array of interleaved 16-bit stereo
 * samples, then streams it to a Java Sound SourceDataLine from a background task. play and
 * playSeeked call stop, bump a generation counter and start an async task that reads, decodes,
 * seeks and then loops writing 50 ms chunks. Each stage rechecks the generation so that work for a
 * replaced track quits. The sample rate and channel fields are shared state written by the
 * decoders, so seek and position math are only meaningful once decoding has finished. Pausing
 * freezes the offset, mutes the line and writes silence; the finish callback runs on the playback
 * thread when the array is used up.
 */
package com.ralralix.client.audio;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.SourceDataLine;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.SampleBuffer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * 音频播放引擎 — 管理 SourceDataLine 流式播放。
 * 支持中途 seek（从任意位置开始播放）和暂停/继续。
 */
@Environment(EnvType.CLIENT)
public class AudioEngine {

    // 解码后的 PCM 数据
    private volatile short[] currentPcm;
    /**
     * Holds the default until a decoder overwrites it from the playback task; seek, position and
     * the line format all read it.
     */
    private volatile int sampleRate = 44100;
    /**
     * Set by a decoder to the file's channel count, then forced to 2 by ensureStereo, so after a
     * successful decode it is always 2.
     */
    private int channels = 2;

    // 播放位置（PCM 样本偏移，每声道一个样本计为一个）
    private final AtomicInteger pcmOffset = new AtomicInteger(0);

    // 播放状态
    private final AtomicBoolean playing = new AtomicBoolean(false);
    private final AtomicBoolean paused = new AtomicBoolean(false);
    /**
     * Set true only when the loop runs out of samples, which lets the finally block tell a natural
     * end apart from stop or an error.
     */
    private volatile boolean finished = false;
    private volatile float volume = 1.0f;

    /**
     * Every play and stop increments this, and a playback task keeps the value it started with; a
     * mismatch means the task has been superseded and must quit.
     */
    private final AtomicInteger generation = new AtomicInteger(0);
    private CompletableFuture<Void> playbackFuture;
    /**
     * Volatile so pause, resume and setVolume on other threads see the line that the playback task
     * opened.
     */
    private volatile SourceDataLine currentLine;
    /**
     * Runs on the playback task's thread, not on the caller of play.
     */
    private Runnable onTrackFinished;

    public void setOnTrackFinished(Runnable callback) {
        this.onTrackFinished = callback;
    }

    /**
     * 加载并立即播放音频文件（从头开始）。
     */
    public synchronized void play(Path filePath, float startVolume) {
        playInternal(filePath, startVolume, 0);
    }

    /**
     * 加载并从 startTimeMs 位置开始播放。
     */
    public synchronized void playSeeked(Path filePath, float startVolume, long startTimeMs) {
        playInternal(filePath, startVolume, startTimeMs);
    }

    private void playInternal(Path filePath, float startVolume, long startTimeMs) {
        stop();
        // Calling stop first closes the old line and bumps the generation before the new
        // generation is taken, so the old task sees a mismatch.
        this.volume = Math.clamp(startVolume, 0f, 1f);
        int gen = generation.incrementAndGet();

        playbackFuture = CompletableFuture.runAsync(() -> {
            try {
                if (generation.get() != gen) return;

                // 读取文件并解码到内存
                byte[] fileData = Files.readAllBytes(filePath);
                short[] pcm = decodeToPcm(fileData, filePath);
                if (pcm == null || pcm.length == 0) {
                    System.err.println("[RalraLix] 解码失败: " + filePath.getFileName());
                    return;
                }

                // Decoding can take a long time, so this second check drops the result if stop or
                // another play happened in the meantime, instead of installing stale samples.
                if (generation.get() != gen) return;

                currentPcm = pcm;
                // Must follow decoding, because seekToMs uses the sample rate and channel count
                // that the decoder has just set.
                seekToMs(startTimeMs);

                // The flags become true only here, so isPlaying reports false while the file is
                // still loading or decoding.
                playing.set(true);
                paused.set(false);
                finished = false;

                streamPlayback(gen);

            } catch (Exception e) {
                System.err.println("[RalraLix] 播放异常: " + e.getMessage());
                playing.set(false);
            }
        });
    }

    /**
     * 跳转到指定时间位置（毫秒）。
     */
    public void seekToMs(long ms) {
        // The offset counts interleaved shorts. For example, 1500 ms at 44100 Hz gives 66150
        // frames, and times 2 channels gives an offset of 132300. Negative times clamp to 0, and a
        // time past the end makes the loop finish at once.
        long sample = Math.max(0, ms * sampleRate / 1000);
        pcmOffset.set((int) (sample * channels));
    }

    /**
     * 获取当前播放位置（毫秒）。
     */
    public long getCurrentPositionMs() {
        if (currentPcm == null) return 0;
        long samples = pcmOffset.get();
        long total = (long) sampleRate * channels;
        // This is the inverse of seekToMs: 132300 * 1000 / 88200 = 1500 ms.
        return total > 0 ? samples * 1000 / total : 0;
    }

    /**
     * 获取总时长（毫秒）。
     */
    public long getTotalDurationMs() {
        if (currentPcm == null || sampleRate == 0) return 0;
        long total = (long) sampleRate * channels;
        // Multiplying by 1000L keeps the product in long range for long arrays.
        return total > 0 ? currentPcm.length * 1000L / total : 0;
    }

    /**
     * 暂停播放（静音，保持位置）。
     */
    public synchronized void pause() {
        if (playing.get() && !paused.get()) {
            paused.set(true);
            // Muting at -80 dB covers audio already buffered in the line, while the loop switches
            // to writing silence.
            setLineVolume(-80f);
        }
    }

    /**
     * 继续播放。
     */
    public synchronized void resume() {
        if (playing.get() && paused.get()) {
            paused.set(false);
            applyVolume();
        }
    }

    private void setLineVolume(float db) {
        if (currentLine != null && currentLine.isOpen()) {
            try {
                FloatControl ctrl = (FloatControl) currentLine.getControl(FloatControl.Type.MASTER_GAIN);
                // Clamped to the control's own range, since -80 dB may be below the minimum the
                // mixer allows.
                float clamped = Math.max(ctrl.getMinimum(), Math.min(db, ctrl.getMaximum()));
                ctrl.setValue(clamped);
            } catch (Exception ignored) {}
        }
    }

    public synchronized void stop() {
        playing.set(false);
        paused.set(false);
        // Closing the line makes any blocked write return. cancel() on a CompletableFuture does
        // not interrupt the running task, so the bump makes a file still being read or decoded
        // give up instead of starting.
        generation.incrementAndGet();
        // Closing the line before clearing the samples makes a blocked write return, so the loop
        // can notice the changed generation and exit.
        closeLine();
        if (playbackFuture != null) {
            playbackFuture.cancel(true);
            playbackFuture = null;
        }
        // Nulling the samples also stops a loop that has not yet checked the generation, because
        // it breaks when it reads null.
        currentPcm = null;
        pcmOffset.set(0);
    }

    public void setVolume(float vol) {
        this.volume = Math.clamp(vol, 0f, 1f);
        applyVolume();
    }

    public boolean isPlaying() { return playing.get(); }
    public boolean isPaused() { return paused.get(); }
    public float getVolume() { return volume; }

    /**
     * 分步流写入 PCM：每次写 50ms，检查暂停状态和 generation。
     */
    private void streamPlayback(int gen) {
        // Signed 16-bit little-endian matches the byte order used when packing each chunk below.
        AudioFormat format = new AudioFormat(sampleRate, 16, channels, true, false);
        DataLine.Info info = new DataLine.Info(SourceDataLine.class, format);

        try (SourceDataLine line = (SourceDataLine) AudioSystem.getLine(info)) {
            currentLine = line;
            // stop may have run while the line was being obtained; returning here still lets
            // try-with-resources close the line.
            if (generation.get() != gen || !playing.get()) return;

            // A 4096-byte buffer holds 1024 stereo frames, about 23 ms at 44100 Hz, so pause and
            // volume changes take effect quickly.
            line.open(format, 4096);
            applyVolume();
            line.start();

            // 每次写 50ms 的 PCM 数据
            int chunkSamples = sampleRate / 20 * channels; // 50ms * channels

            while (playing.get() && generation.get() == gen) {
                if (paused.get()) {
                    // 暂停状态：写静音以推进 SourceDataLine，但保持 pcmOffset 不变
                    byte[] silence = new byte[chunkSamples * 2];
                    try {
                        line.write(silence, 0, silence.length);
                    } catch (Exception ignored) {
                        // A write that fails, for example on a closed line, ends the loop.
                        break;
                    }
                    continue;
                }

                // Read once into a local so a concurrent stop cannot null the array between the
                // length check and the copy.
                short[] pcm = currentPcm;
                if (pcm == null) break;
                int currentOffset = pcmOffset.get();
                int remaining = pcm.length - currentOffset;
                if (remaining <= 0) {
                    finished = true;
                    playing.set(false);
                    break;
                }

                // The last chunk may be shorter, e.g. 1000 remaining shorts against 4410 per
                // chunk.
                int toWrite = Math.min(chunkSamples, remaining);
                byte[] writeBuf = new byte[toWrite * 2];
                ByteBuffer.wrap(writeBuf).order(ByteOrder.LITTLE_ENDIAN)
                        .asShortBuffer().put(pcm, currentOffset, toWrite);
                line.write(writeBuf, 0, writeBuf.length);
                // The offset advances only after the blocking write, so the reported position
                // tracks data already handed to the line.
                pcmOffset.addAndGet(toWrite);
            }
            // drain waits for buffered audio to play out, so the finish callback fires after the
            // sound has ended.
            line.drain();

        } catch (Exception e) {
            System.err.println("[RalraLix] 播放错误: " + e.getMessage());
        } finally {
            // The callback is skipped if a newer play() started, so a replaced track does not
            // report completion, and the flag and line, which stop() cleared, are then the new
            // track's.
            boolean current = generation.get() == gen;
            // For example, if play bumped the generation from 3 to 5 while task 3 was ending,
            // current is false and no callback runs even though finished was set.
            boolean wasFinished = finished && current;
            if (current) {
                playing.set(false);
                currentLine = null;
            }
            if (wasFinished && onTrackFinished != null) {
                // Exceptions from the callback are swallowed so they cannot escape the async task.
                try { onTrackFinished.run(); } catch (Exception ignored) {}
            }
        }
    }

    private void applyVolume() {
        if (currentLine == null || !currentLine.isOpen()) return;
        try {
            FloatControl ctrl = (FloatControl) currentLine.getControl(FloatControl.Type.MASTER_GAIN);
            // Converts linear volume to decibels: 1.0 gives 0 dB, 0.5 gives about -6.02 dB and 0
            // gives -80 dB; the 6 dB cap is never reached because volume is clamped to at most 1.
            float db = volume <= 0f ? -80f : (float) (20.0 * Math.log10(volume));
            db = Math.max(-80f, Math.min(db, 6.0f));
            ctrl.setValue(db);
        } catch (Exception ignored) {}
    }

    private void closeLine() {
        if (currentLine != null) {
            // stop and close are guarded separately so close still runs if stop throws.
            try { currentLine.stop(); } catch (Exception ignored) {}
            try { currentLine.close(); } catch (Exception ignored) {}
            currentLine = null;
        }
    }

    // ==================== 解码 ====================

    private short[] decodeToPcm(byte[] data, Path filePath) throws Exception {
        // The decoder is chosen by a case-insensitive file extension; any other extension yields
        // null, which the caller reports as a decode failure.
        String lower = filePath.getFileName().toString().toLowerCase();
        short[] raw = null;

        if (lower.endsWith(".ogg")) raw = decodeOgg(data);
        else if (lower.endsWith(".wav")) raw = decodeWav(data);
        else if (lower.endsWith(".mp3")) raw = decodeMp3(data);

        if (raw == null) return null;
        return ensureStereo(raw);
    }

    private short[] ensureStereo(short[] input) {
        if (channels == 2) return input;
        // Keeps one sample per frame and duplicates it: 1000 mono shorts become 2000, and 600
        // shorts of 6-channel audio keep the first channel of 100 frames and become 200.
        short[] stereo = new short[input.length / channels * 2];
        for (int i = 0; i < input.length / channels; i++) {
            short val = (channels == 1) ? input[i] : input[i * channels];
            stereo[i * 2] = val;
            stereo[i * 2 + 1] = val;
        }
        // Resetting to 2 makes later seeks, position reads and the line format match the stereo
        // array.
        channels = 2;
        return stereo;
    }

    private short[] decodeOgg(byte[] oggData) {
        // stb_vorbis reads from a direct buffer, which BufferUtils allocates; flip sets the limit
        // to the data length.
        java.nio.ByteBuffer oggBuf = org.lwjgl.BufferUtils.createByteBuffer(oggData.length);
        oggBuf.put(oggData).flip();

        java.nio.IntBuffer error = org.lwjgl.BufferUtils.createIntBuffer(1);
        long decoder = org.lwjgl.stb.STBVorbis.stb_vorbis_open_memory(oggBuf, error, null);
        // A zero handle means the open failed, and error holds the library's code.
        if (decoder == 0) {
            System.err.println("[RalraLix] OGG error: " + error.get(0));
            return null;
        }
        try {
            try (org.lwjgl.stb.STBVorbisInfo info = org.lwjgl.stb.STBVorbisInfo.malloc()) {
                org.lwjgl.stb.STBVorbis.stb_vorbis_get_info(decoder, info);
                sampleRate = info.sample_rate();
                channels = info.channels();
                // The length is in frames per channel, so the buffer needs numSamples * channels
                // shorts.
                int numSamples = org.lwjgl.stb.STBVorbis.stb_vorbis_stream_length_in_samples(decoder);
                if (numSamples > 0) {
                    java.nio.ShortBuffer pcm = org.lwjgl.BufferUtils.createShortBuffer(numSamples * channels);
                    int decoded = org.lwjgl.stb.STBVorbis.stb_vorbis_get_samples_short_interleaved(decoder, channels, pcm);
                    // The result is sized by the frame count actually decoded, which may be lower
                    // than the reported length.
                    short[] result = new short[decoded * channels];
                    pcm.rewind(); pcm.get(result);
                    return result;
                }
                // A non-positive length means the total is unknown, so decoding falls back to
                // fixed-size reads.
                return decodeOggStreaming(decoder);
            }
        } finally {
            // The decoder handle is closed on both the direct and the streaming path.
            org.lwjgl.stb.STBVorbis.stb_vorbis_close(decoder);
        }
    }

    private short[] decodeOggStreaming(long decoder) {
        java.util.List<short[]> chunks = new java.util.ArrayList<>();
        int total = 0;
        java.nio.ShortBuffer buf = org.lwjgl.BufferUtils.createShortBuffer(4096 * channels);
        while (true) {
            int n = org.lwjgl.stb.STBVorbis.stb_vorbis_get_samples_short_interleaved(decoder, channels, buf);
            if (n <= 0) break;
            int len = n * channels;
            short[] chunk = new short[len];
            // The buffer is rewound before and after each copy so every read fills it from
            // position 0.
            buf.rewind(); buf.get(chunk, 0, len); buf.rewind();
            chunks.add(chunk);
            total += len;
        }
        short[] result = new short[total];
        int offset = 0;
        for (short[] c : chunks) { System.arraycopy(c, 0, result, offset, c.length); offset += c.length; }
        return result;
    }

    private short[] decodeWav(byte[] wavData) throws Exception {
        try (javax.sound.sampled.AudioInputStream ais =
                     javax.sound.sampled.AudioSystem.getAudioInputStream(
                             new java.io.ByteArrayInputStream(wavData))) {
            javax.sound.sampled.AudioFormat fmt = ais.getFormat();
            sampleRate = (int) fmt.getSampleRate();
            channels = fmt.getChannels();
            byte[] raw = ais.readAllBytes();
            // Only 16-bit and 8-bit data are converted, with 16-bit read as little-endian; any
            // other sample size returns null.
            if (fmt.getSampleSizeInBits() == 16) {
                short[] pcm = new short[raw.length / 2];
                ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(pcm);
                return pcm;
            } else if (fmt.getSampleSizeInBits() == 8) {
                short[] pcm = new short[raw.length];
                for (int i = 0; i < raw.length; i++)
                    pcm[i] = (short) ((raw[i] - 128) * 256);
                return pcm;
            }
        }
        return null;
    }

    private short[] decodeMp3(byte[] mp3Data) throws Exception {
        Bitstream bitstream = null;
        try {
            bitstream = new Bitstream(new java.io.ByteArrayInputStream(mp3Data));
            Decoder decoder = new Decoder();
            java.util.List<short[]> frames = new java.util.ArrayList<>();
            int totalSamples = 0;
            Header header;
            boolean first = true;
            while ((header = bitstream.readFrame()) != null) {
                // Each decoded frame's valid samples are copied into their own array before the
                // next frame is read.
                SampleBuffer output = (SampleBuffer) decoder.decodeFrame(header, bitstream);
                int len = output.getBufferLength();
                short[] frame = new short[len];
                System.arraycopy(output.getBuffer(), 0, frame, 0, len);
                frames.add(frame); totalSamples += len;
                if (first) {
                    // The rate and channel count come from the first frame only and are assumed to
                    // hold for the whole file.
                    sampleRate = header.frequency();
                    channels = Math.min(output.getChannelCount(), 2);
                    first = false;
                }
                // closeFrame must be called before readFrame can move on to the next frame.
                bitstream.closeFrame();
            }
            short[] result = new short[totalSamples];
            int offset = 0;
            for (short[] f : frames) { System.arraycopy(f, 0, result, offset, f.length); offset += f.length; }
            return result;
        } finally {
            if (bitstream != null) try { bitstream.close(); } catch (Exception ignored) {}
        }
    }
}
