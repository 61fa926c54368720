/*
 * Builds a Java Sound mixer provider entirely from dynamic proxies. getMixerInfo reports one
 * mixer, and getMixer answers with a proxy mixer whose getLine hands out a new proxy
 * SourceDataLine on each call. Each line keeps its format, running flag and written frame count in
 * one-element arrays captured by its handler, so writes advance the position queries. Calls that
 * neither handler names fall through to common, which gives fixed answers.
 */
package jdev;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Test stand-in for a sound card, for machines that have none (CI): one mixer whose output lines
 * take the samples at the pace of their format and play them nowhere. With it, the Java Sound
 * synthesizer behind MicroEmulator's MIDI player opens, so the game's music can be played.
 */
public final class NullAudio extends MixerProvider {

    /**
     * The empty anonymous subclass is needed because the Mixer.Info constructor is protected.
     */
    static final Mixer.Info INFO = new Mixer.Info("Null audio", "tests", "plays to nowhere", "1") {
    };
    /**
     * The one line type offered: source lines in 44.1 kHz, 16-bit, stereo, signed, little-endian
     * PCM, which is also each new line's format until open passes another.
     */
    static final Line.Info LINE = new DataLine.Info(SourceDataLine.class,
            new AudioFormat(44100, 16, 2, true, false));

    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] {INFO};
    }

    /**
     * The info argument is not checked, and each call builds a new proxy mixer.
     */
    public Mixer getMixer(Mixer.Info info) {
        InvocationHandler mixer = (proxy, method, args) -> {
            switch (method.getName()) {
                case "getMixerInfo":
                    return INFO;
                case "getSourceLineInfo":
                    return new Line.Info[] {LINE};
                case "getTargetLineInfo":
                    return new Line.Info[0];
                case "isLineSupported":
                    // A request is supported when its line class is SourceDataLine or one of its
                    // superinterfaces, such as Line or DataLine; Clip or TargetDataLine requests
                    // are refused.
                    return SourceDataLine.class.isAssignableFrom(((Line.Info) args[0]).getLineClass());
                case "getLine":
                    return line();
                case "getMaxLines":
                    // -1 is the Java Sound value for no set limit on lines.
                    return -1;
                case "getSourceLines":
                case "getTargetLines":
                    return new Line[0];
                default:
                    return common(method.getName(), method.getReturnType());
            }
        };
        return (Mixer) Proxy.newProxyInstance(Mixer.class.getClassLoader(), new Class<?>[] {Mixer.class},
                mixer);
    }

    static SourceDataLine line() {
        final AudioFormat[] format = {((DataLine.Info) LINE).getFormats()[0]};
        final boolean[] running = {false};
        final long[] frames = {0};
        InvocationHandler line = (proxy, method, args) -> {
            switch (method.getName()) {
                case "open":
                    // open() with no arguments keeps the current format, while open(format) and
                    // open(format, bufferSize) both take args[0].
                    if (args != null) {
                        format[0] = (AudioFormat) args[0];
                    }
                    return null;
                case "write": {
                    int length = (Integer) args[2];
                    // A format that reports its frame size as unknown (-1) is treated as one byte
                    // per frame, so the division below cannot be by zero.
                    int frameSize = Math.max(1, format[0].getFrameSize());
                    frames[0] += length / frameSize;
                    // Sleeping for the written audio's play time paces the writer as a real device
                    // would: 4096 bytes at 4 bytes per frame is 1024 frames, and 1024 * 1000 /
                    // 44100 gives about 23 ms.
                    Thread.sleep((long) (length / frameSize * 1000 / format[0].getFrameRate()));
                    return length;
                }
                case "start":
                case "stop":
                    // start and stop share this case; the flag is true only after start.
                    running[0] = method.getName().equals("start");
                    return null;
                case "isRunning":
                case "isActive":
                    return running[0];
                case "getFormat":
                    return format[0];
                case "getBufferSize":
                case "available":
                    // Buffer size and free space are both a fixed 4096 bytes, so a writer that
                    // checks available never finds the buffer full.
                    return 4096;
                case "getFramePosition":
                    return (int) frames[0];
                case "getLongFramePosition":
                    return frames[0];
                case "getMicrosecondPosition":
                    // Example: 44100 frames written at 44100 Hz report 1,000,000 microseconds.
                    return (long) (frames[0] * 1000000 / format[0].getFrameRate());
                case "getLevel":
                    return -1f;
                case "getLineInfo":
                    return LINE;
                default:
                    return common(method.getName(), method.getReturnType());
            }
        };
        return (SourceDataLine) Proxy.newProxyInstance(SourceDataLine.class.getClassLoader(),
                new Class<?>[] {SourceDataLine.class}, line);
    }

    /** What a mixer and a line answer alike: open, no controls, no synchronisation. */
    static Object common(String name, Class<?> returns) {
        switch (name) {
            case "isOpen":
                return true;
            case "getControls":
                return new Control[0];
            case "getControl":
                throw new IllegalArgumentException("no controls");
            case "hashCode":
                // A fixed hash code lets the proxies sit in hash-based collections without calling
                // into the handler recursively.
                return 0;
            default:
                // Any other boolean method answers false, and the rest return null, which suits
                // void methods such as close, drain and flush.
                return returns == boolean.class ? Boolean.FALSE : null;
        }
    }
}
