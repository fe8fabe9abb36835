/*
 * Stand-in for the MediaExtractor of a phone, used by the start and by tests: Robolectric's
 * ShadowMediaExtractor, fed when a FLAC file is opened by path with that file's PCM (16-bit,
 * MIME audio/raw, as a phone's FLAC extractor gives it), with a pass-through audio/raw decoder in
 * ShadowMediaCodec. Added to what Robolectric has: seekTo and getSampleTime, which Engine's decode
 * loop uses for seeking and for the position after a seek. An AVI file (AviVideo) gives a video/raw
 * track of its frames, one sample a frame, with a pass-through video/raw decoder whose frames go
 * to the surface (nothing is drawn), and an audio/raw track of its sound. Other files have no
 * track, so they can't be played. Registered in robolectric.properties (shadows=...).
 */
package com.priribex.musicplayer3d.host;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@Implements(MediaExtractor.class)
public class PhoneMediaExtractor extends ShadowMediaExtractor {
    /** The size of the decoder's buffers; one read of the extractor fills one. */
    static final int BUFFER_SIZE = 8192;

    private static final Set<String> fed = new HashSet<>();

    @Override
    @Implementation
    protected void setDataSource(String path) {
        synchronized (PhoneMediaExtractor.class) {
            feed(path);
            super.setDataSource(path);
        }
    }

    private static void feed(String path) {
        if (path.toLowerCase().endsWith(".avi") && fed.add(path)) {
            feedVideo(path);
        }
        if (!path.toLowerCase().endsWith(".flac") || !fed.add(path)) {
            return;
        }
        try {
            FlacAudio audio = FlacAudio.decode(new File(path));
            addPcmTrack(path, audio.pcm, audio.sampleRate, audio.channels);
        } catch (Exception e) {
            // not decodable: the file has no track, as on a phone
        }
    }

    /** A 16-bit PCM track (MIME audio/raw) of the file at path, and the decoder a phone has for it: PCM in, PCM out. */
    private static void addPcmTrack(String path, byte[] pcm, int sampleRate, int channels) {
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, sampleRate, channels);
        format.setLong(MediaFormat.KEY_DURATION, pcm.length / (2L * channels) * 1000000L / sampleRate);
        format.setInteger(MediaFormat.KEY_PCM_ENCODING, android.media.AudioFormat.ENCODING_PCM_16BIT);
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, BUFFER_SIZE);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), format, pcm);
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_RAW, new ShadowMediaCodec.CodecConfig(BUFFER_SIZE, BUFFER_SIZE,
                (in, out) -> out.put(in)));
    }

    private static void feedVideo(String path) {
        try {
            AviVideo avi = AviVideo.read(new File(path));
            MediaFormat video = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_RAW, avi.width, avi.height);
            video.setInteger(MediaFormat.KEY_FRAME_RATE, avi.framesPerSecond);
            video.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, avi.frameSize());
            video.setLong(MediaFormat.KEY_DURATION, avi.frames.size() / avi.frameSize() * 1000000L / avi.framesPerSecond);
            ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), video, avi.frames.toByteArray());
            addPcmTrack(path, avi.pcm.toByteArray(), avi.sampleRate, avi.channels);
            // one frame in (the codec's input buffer holds one, so each read is one sample), the same frame out
            ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_RAW, new ShadowMediaCodec.CodecConfig(avi.frameSize(), avi.frameSize(),
                    (in, out) -> out.put(in)));
        } catch (Exception e) {
            // not readable: the file has no track, as on a phone
        }
    }

    /** The time of the next sample, or -1 after the last. */
    @Implementation
    protected long getSampleTime() {
        int track = getSampleTrackIndex();
        if (track < 0 || positions()[track] >= length(track)) {
            return -1;
        }
        return positions()[track] / frameSize(track) * 1000000L / rate(track);
    }

    /** Every PCM frame is a sync sample, so each mode lands on the frame at timeUs. */
    @Implementation
    protected void seekTo(long timeUs, int mode) {
        int track = getSampleTrackIndex();
        if (track < 0) {
            return;
        }
        long frame = Math.max(0, timeUs) * rate(track) / 1000000L;
        positions()[track] = (int) Math.min(frame * frameSize(track), length(track));
        ReflectionHelpers.<int[]>getField(this, "trackLastReadSize")[track] = 0;
    }

    private int[] positions() {
        return ReflectionHelpers.getField(this, "trackSampleReadPositions");
    }

    private int length(int track) {
        Object info = ReflectionHelpers.<List<?>>getField(this, "tracks").get(track);
        return ReflectionHelpers.<byte[]>getField(info, "sampleData").length;
    }

    /** The bytes of one audio frame (all channels), or of one video frame. */
    private int frameSize(int track) {
        MediaFormat format = getTrackFormat(track);
        return format.containsKey(MediaFormat.KEY_FRAME_RATE) ? format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE)
                : 2 * format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
    }

    /** Audio frames or video frames a second. */
    private int rate(int track) {
        MediaFormat format = getTrackFormat(track);
        return format.getInteger(format.containsKey(MediaFormat.KEY_FRAME_RATE) ? MediaFormat.KEY_FRAME_RATE : MediaFormat.KEY_SAMPLE_RATE);
    }

    @Resetter
    public static void reset() {
        synchronized (PhoneMediaExtractor.class) {
            fed.clear();
        }
        ShadowMediaExtractor.reset();
    }
}
