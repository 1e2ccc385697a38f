package com.pelsavia.device;

import static java.util.concurrent.TimeUnit.MILLISECONDS;

import android.media.MediaFormat;
import android.net.Uri;

import com.pelsavia.FnPS.ExoPlayer2Wrapper;
import com.pelsavia.FnPS.PlayerWrapperInterface;

import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/**
 * Robolectric as the device for a 16-bit WAV (kept out of the instrumented package, so its time
 * bound is real time): writes one, tells the device's MediaExtractor its
 * track and gives ExoPlayer a raw PCM decoder, and runs the main looper while a wrapper plays.
 */
public class WavMedia {
    private static final int CODEC_BUFFER_SIZE = 256 * 1024;

    /** Writes a 440 Hz tone, the same on every channel. */
    public static File write(File file, int channels, int sampleRate, double seconds) throws IOException {
        int frames = (int) (sampleRate * seconds);
        ByteBuffer wav = ByteBuffer.allocate(44 + frames * channels * 2).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes()).putInt(wav.capacity() - 8).put("WAVEfmt ".getBytes());
        wav.putInt(16).putShort((short) 1).putShort((short) channels).putInt(sampleRate)
                .putInt(sampleRate * channels * 2).putShort((short) (channels * 2)).putShort((short) 16);
        wav.put("data".getBytes()).putInt(frames * channels * 2);
        for (int i = 0; i < frames; ++i) {
            short sample = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / sampleRate));
            for (int c = 0; c < channels; ++c) {
                wav.putShort(sample);
            }
        }
        Files.write(file.toPath(), wav.array());
        return file;
    }

    /** Registers the file's track, with the rate and channels of its header, and the decoder. */
    public static void register(File file) throws IOException {
        byte[] bytes = Files.readAllBytes(file.toPath());
        ByteBuffer header = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        MediaFormat format = MediaFormat.createAudioFormat("audio/raw", header.getInt(24), header.getShort(22));
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(Uri.fromFile(file).toString()), format,
                Arrays.copyOfRange(bytes, 44, bytes.length));
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName("OMX.google.raw.decoder")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(format).build())
                .build());
        ShadowMediaCodec.addDecoder("OMX.google.raw.decoder", new ShadowMediaCodec.CodecConfig(
                CODEC_BUFFER_SIZE, CODEC_BUFFER_SIZE, (in, out) -> out.put(in)));
    }

    /** Runs the main looper, 20 ms of device time a step, until done or the real-time bound passes. */
    public static void idleUntil(BooleanSupplier done, long boundMs) {
        long end = System.currentTimeMillis() + boundMs;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(20, MILLISECONDS);
        }
    }

    /** Lets the player run until it completes or fails, or the time bound passes. */
    public static int play(ExoPlayer2Wrapper wrapper, long boundMs) {
        idleUntil(() -> {
            int state = wrapper.update();
            return state == PlayerWrapperInterface.PLAYER_STATE_COMPLETED
                    || state == PlayerWrapperInterface.PLAYER_STATE_ERROR;
        }, boundMs);
        return wrapper.update();
    }
}
