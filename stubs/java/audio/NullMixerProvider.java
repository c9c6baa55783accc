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
import javax.sound.sampled.spi.MixerProvider;

/**
 * Stand-in for a sound device, for machines that have none (a CI host, Xvfb): a mixer whose clips
 * take the sound effects that MicroEmulator plays and make no sound. Without a device Java Sound
 * has no Clip, and MicroEmulator's player then fails with IllegalArgumentException.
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
        private static final Line.Info CLIP = new DataLine.Info(Clip.class, null);

        public Mixer.Info getMixerInfo() {
            return INFO;
        }

        public Line.Info[] getSourceLineInfo() {
            return new Line.Info[] { CLIP };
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
            return info.getLineClass() == Clip.class;
        }

        public Line getLine(Line.Info info) {
            if (!isLineSupported(info)) {
                throw new IllegalArgumentException("only clips");
            }
            return new SilentClip();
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

    /** Holds the clip's format and length; starting it plays nothing until it is stopped. */
    static final class SilentClip extends SilentLine implements Clip {
        private AudioFormat format;
        private int frames;
        private boolean running;

        public void open(AudioFormat format, byte[] data, int offset, int length) {
            this.format = format;
            frames = length / Math.max(1, format.getFrameSize());
            open();
        }

        public void open(AudioInputStream stream) {
            format = stream.getFormat();
            frames = (int) stream.getFrameLength();
            open();
        }

        public int getFrameLength() {
            return frames;
        }

        public long getMicrosecondLength() {
            return (long) (frames * 1000000L / format.getFrameRate());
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
            return frames * format.getFrameSize();
        }

        public int available() {
            return 0;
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
}
