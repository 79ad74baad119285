// Stand-in for a sound card (stubs/), not a real device: a javax.sound mixer whose output lines take
// PCM at the pace of real time and discard it, so that a track plays as long as it lasts on a
// machine with no sound card. Registered in META-INF/services; the JDK's own devices come first.
package stubs.sound;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

public class PacedSoundCard extends MixerProvider {

    private static final Mixer.Info INFO = new Mixer.Info("Paced silent output", "stubs", "No sound card", "1") {};
    private static final Line.Info LINE_INFO = new Line.Info(SourceDataLine.class);

    @Override
    public Mixer.Info[] getMixerInfo() { return new Mixer.Info[]{INFO}; }

    @Override
    public Mixer getMixer(Mixer.Info info) {
        if (info != INFO) throw new IllegalArgumentException("Unknown mixer " + info);
        return new CardMixer();
    }

    private static final class CardMixer implements Mixer {
        @Override public Mixer.Info getMixerInfo() { return INFO; }
        @Override public Line.Info[] getSourceLineInfo() { return new Line.Info[]{LINE_INFO}; }
        @Override public Line.Info[] getTargetLineInfo() { return new Line.Info[0]; }
        @Override public Line.Info[] getSourceLineInfo(Line.Info info) { return isLineSupported(info) ? getSourceLineInfo() : getTargetLineInfo(); }
        @Override public Line.Info[] getTargetLineInfo(Line.Info info) { return getTargetLineInfo(); }
        @Override public boolean isLineSupported(Line.Info info) { return LINE_INFO.matches(info); }
        @Override public int getMaxLines(Line.Info info) { return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0; }
        /**
         * No line is ever listed as open, whereas a real mixer's getSourceLines returns the lines
         * currently open on it.
         */
        @Override public Line[] getSourceLines() { return new Line[0]; }
        @Override public Line[] getTargetLines() { return new Line[0]; }
        @Override public void synchronize(Line[] lines, boolean maintainSync) { throw new IllegalArgumentException("No synchronization"); }
        @Override public void unsynchronize(Line[] lines) { }
        @Override public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) { return false; }
        @Override public Line.Info getLineInfo() { return new Line.Info(Mixer.class); }
        @Override public void open() { }
        @Override public void close() { }
        /**
         * The mixer reads as open at all times, even before open() and after close(), while a real
         * mixer reports false until it is opened.
         */
        @Override public boolean isOpen() { return true; }
        @Override public Control[] getControls() { return new Control[0]; }
        @Override public boolean isControlSupported(Control.Type control) { return false; }
        @Override public Control getControl(Control.Type control) { throw new IllegalArgumentException("No controls"); }
        @Override public void addLineListener(LineListener listener) { }
        @Override public void removeLineListener(LineListener listener) { }

        @Override
        public Line getLine(Line.Info info) {
            if (!isLineSupported(info)) throw new IllegalArgumentException("Not supported: " + info);
            return new PacedLine();
        }
    }

    /** Frames written stand in a buffer of the opened size; the buffer drains at the format's frame rate. */
    private static final class PacedLine implements SourceDataLine {
        /**
         * The gain can be set and read but changes nothing, unlike a real MASTER_GAIN control,
         * which scales the volume.
         */
        private final FloatControl gain = new FloatControl(FloatControl.Type.MASTER_GAIN,
                -80f, 6.0206f, 0.01f, -1, 0f, "dB") {};
        private AudioFormat format = new AudioFormat(44100, 16, 2, true, false);
        private volatile boolean open;
        private boolean running;
        private long bufferFrames, written, played, markNanos;

        @Override
        public synchronized void open(AudioFormat format, int bufferSize) {
            this.format = format;
            bufferFrames = Math.max(1, bufferSize / format.getFrameSize());
            written = played = 0;
            open = true;
        }

        @Override public void open(AudioFormat format) { open(format, (int) format.getFrameRate() / 2 * format.getFrameSize()); }
        @Override public void open() { open(format); }
        @Override public synchronized void close() { open = false; running = false; }
        @Override public boolean isOpen() { return open; }

        @Override public synchronized void start() { advance(); running = true; }
        @Override public synchronized void stop() { advance(); running = false; }
        @Override public synchronized boolean isRunning() { return running; }
        @Override public boolean isActive() { return isRunning(); }

        /** Moves the played position on by the time passed while running, never past what was written. */
        private void advance() {
            long now = System.nanoTime();
            long frames = running ? (long) ((now - markNanos) * (double) format.getFrameRate() / 1e9) : 0;
            if (played + frames >= written || !running) {
                played = Math.min(written, played + frames);
                markNanos = now;
            } else {
                played += frames;
                markNanos += (long) (frames * 1e9 / format.getFrameRate());
            }
        }

        /** Frames that must still play before the given number of frames is left to play. */
        private synchronized long framesAbove(long left) {
            advance();
            return written - played - left;
        }

        private void waitUntilBelow(long left) {
            for (long excess; open && (excess = framesAbove(left)) > 0; ) {
                try {
                    Thread.sleep(Math.max(1, (long) (excess * 1000 / format.getFrameRate())));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }

        @Override
        public int write(byte[] data, int offset, int length) {
            synchronized (this) {
                if (!open) return 0;
                // A trailing partial frame is dropped silently and still counted in the returned
                // length, where the interface calls for an IllegalArgumentException on a length
                // that is not a whole number of frames.
                written += length / format.getFrameSize();
            }
            waitUntilBelow(bufferFrames);
            return length;
        }

        @Override public void drain() { waitUntilBelow(0); }
        @Override public synchronized void flush() { played = written; }
        @Override public synchronized int available() { return (int) -framesAbove(bufferFrames) * format.getFrameSize(); }
        @Override public int getBufferSize() { return (int) bufferFrames * format.getFrameSize(); }
        @Override public AudioFormat getFormat() { return format; }
        @Override public int getFramePosition() { return (int) getLongFramePosition(); }
        @Override public synchronized long getLongFramePosition() { advance(); return played; }
        @Override public long getMicrosecondPosition() { return (long) (getLongFramePosition() * 1e6 / format.getFrameRate()); }
        @Override public float getLevel() { return AudioSystem.NOT_SPECIFIED; }
        @Override public Line.Info getLineInfo() { return new DataLine.Info(SourceDataLine.class, format); }
        @Override public Control[] getControls() { return new Control[]{gain}; }
        @Override public boolean isControlSupported(Control.Type control) { return control == FloatControl.Type.MASTER_GAIN; }
        /**
         * Listeners are dropped, so no OPEN, CLOSE, START or STOP events are ever sent, as a real
         * line sends them.
         */
        @Override public void addLineListener(LineListener listener) { }
        @Override public void removeLineListener(LineListener listener) { }

        @Override
        public Control getControl(Control.Type control) {
            if (!isControlSupported(control)) throw new IllegalArgumentException("Unsupported control " + control);
            return gain;
        }
    }
}
