package audio;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Stand-in for a sound device, for machines that have none (a CI host, Xvfb): a mixer whose lines
 * take the sound effects and the music that MicroEmulator plays and make no sound. Without a
 * device Java Sound has no line, and MicroEmulator's players then fail.
 */
public final class NullMixerProvider extends MixerProvider {
    static final Mixer.Info INFO = new Mixer.Info("Silent", "stand-in", "a sound device that plays nothing", "1") {
    };

    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] { INFO };
    }

    public Mixer getMixer(Mixer.Info info) {
        if (info != INFO) {
            throw new IllegalArgumentException("not this provider's mixer");
        }
        return new SilentMixer();
    }

    /** What every line here has: events and no controls. */
    static class SilentLine implements Line {
        private final java.util.Vector listeners = new java.util.Vector();
        boolean open;

        void fire(LineEvent.Type type) {
            for (int i = 0; i < listeners.size(); i++) {
                ((LineListener) listeners.elementAt(i)).update(new LineEvent(this, type, 0));
            }
        }

        public Line.Info getLineInfo() {
            return new Line.Info(getClass());
        }

        public void open() {
            open = true;
            fire(LineEvent.Type.OPEN);
        }

        public void close() {
            open = false;
            fire(LineEvent.Type.CLOSE);
        }

        public boolean isOpen() {
            return open;
        }

        public Control[] getControls() {
            return new Control[0];
        }

        public boolean isControlSupported(Control.Type control) {
            return false;
        }

        public Control getControl(Control.Type control) {
            throw new IllegalArgumentException("no controls");
        }

        public void addLineListener(LineListener listener) {
            listeners.addElement(listener);
        }

        public void removeLineListener(LineListener listener) {
            listeners.removeElement(listener);
        }
    }

    static final class SilentMixer extends SilentLine implements Mixer {
        private static final Line.Info[] LINES = { new DataLine.Info(Clip.class, null), new DataLine.Info(SourceDataLine.class, null) };

        public Mixer.Info getMixerInfo() {
            return INFO;
        }

        public Line.Info[] getSourceLineInfo() {
            return LINES;
        }

        public Line.Info[] getTargetLineInfo() {
            return new Line.Info[0];
        }

        public Line.Info[] getSourceLineInfo(Line.Info info) {
            return isLineSupported(info) ? getSourceLineInfo() : new Line.Info[0];
        }

        public Line.Info[] getTargetLineInfo(Line.Info info) {
            return new Line.Info[0];
        }

        public boolean isLineSupported(Line.Info info) {
            return info.getLineClass() == Clip.class || info.getLineClass() == SourceDataLine.class;
        }

        public Line getLine(Line.Info info) {
            if (!isLineSupported(info)) {
                throw new IllegalArgumentException("only clips and source lines");
            }
            return info.getLineClass() == Clip.class ? (Line) new SilentClip() : new SilentSourceLine();
        }

        public int getMaxLines(Line.Info info) {
            return AudioSystem.NOT_SPECIFIED;
        }

        public Line[] getSourceLines() {
            return new Line[0];
        }

        public Line[] getTargetLines() {
            return new Line[0];
        }

        public void synchronize(Line[] lines, boolean maintainSync) {
            throw new IllegalArgumentException("no synchronization");
        }

        public void unsynchronize(Line[] lines) {
        }

        public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) {
            return false;
        }
    }

    /** A data line that takes the audio and plays nothing: running from start to stop. */
    static class SilentDataLine extends SilentLine implements DataLine {
        AudioFormat format;
        int bufferSize;
        private boolean running;

        public void drain() {
        }

        public void flush() {
        }

        public void start() {
            running = true;
            fire(LineEvent.Type.START);
        }

        public void stop() {
            running = false;
            fire(LineEvent.Type.STOP);
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isActive() {
            return running;
        }

        public AudioFormat getFormat() {
            return format;
        }

        public int getBufferSize() {
            return bufferSize;
        }

        public int available() {
            return bufferSize;
        }

        public int getFramePosition() {
            return 0;
        }

        public long getLongFramePosition() {
            return 0;
        }

        public long getMicrosecondPosition() {
            return 0;
        }

        public float getLevel() {
            return AudioSystem.NOT_SPECIFIED;
        }
    }

    /** Holds the clip's format and length. */
    static final class SilentClip extends SilentDataLine implements Clip {
        public void open(AudioFormat format, byte[] data, int offset, int length) {
            this.format = format;
            bufferSize = length;
            open();
        }

        public void open(AudioInputStream stream) {
            format = stream.getFormat();
            bufferSize = (int) stream.getFrameLength() * format.getFrameSize();
            open();
        }

        public int getFrameLength() {
            return bufferSize / Math.max(1, format.getFrameSize());
        }

        public long getMicrosecondLength() {
            return (long) (getFrameLength() * 1000000L / format.getFrameRate());
        }

        public void setFramePosition(int frame) {
        }

        public void setMicrosecondPosition(long microseconds) {
        }

        public void setLoopPoints(int start, int end) {
        }

        public void loop(int count) {
            start();
        }
    }

    /** Takes a stream of audio (the MIDI synthesizer's) as fast as it would play. */
    static final class SilentSourceLine extends SilentDataLine implements SourceDataLine {
        public void open(AudioFormat format, int bufferSize) {
            this.format = format;
            this.bufferSize = bufferSize;
            open();
        }

        public void open(AudioFormat format) {
            open(format, (int) format.getFrameRate() * format.getFrameSize() / 10);
        }

        public int write(byte[] data, int offset, int length) {
            try {
                Thread.sleep((long) (length * 1000L / (format.getFrameRate() * format.getFrameSize())));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return length;
        }
    }
}
