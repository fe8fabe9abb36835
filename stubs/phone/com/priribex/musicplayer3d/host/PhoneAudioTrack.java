/*
 * Stand-in for the AudioTrack of a phone (its speaker), used by the start and by tests:
 * Robolectric's ShadowAudioTrack takes byte writes at once and drops short writes (Engine writes
 * shorts), so a track would end as soon as it is decoded. Here written frames play out in real
 * time at the track's sample rate: a blocking write waits for room in the buffer while the track
 * plays, and returns what fitted while it is paused; the playback head counts the frames played;
 * flush drops what a paused track has not played; the periodic position notification comes every
 * period of played frames, through the track's own handler. The frames still reach
 * ShadowAudioTrack's audio data listeners. Registered in robolectric.properties (shadows=...).
 */
package com.priribex.musicplayer3d.host;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.ref.WeakReference;

@Implements(AudioTrack.class)
public class PhoneAudioTrack extends ShadowAudioTrack {
    /** AudioTrack's NATIVE_EVENT_NEW_POS. */
    private static final int NEW_POSITION = 4;

    @RealObject private AudioTrack track;
    private long written;
    private long played;
    /** While playing: System.nanoTime() at which played was base; -1 while paused or stopped. */
    private long since = -1;
    private long base;
    private int period;
    private long nextPeriod;
    private boolean released;

    @Override
    @Implementation
    protected int native_write_byte(byte[] data, int offset, int size, int format, boolean blocking) {
        int frameSize = 2 * track.getChannelCount();
        int done = 0;
        while (done + frameSize <= size && !released) {
            int frames;
            boolean playing;
            synchronized (this) {
                frames = (int) Math.min((size - done) / frameSize,
                        Math.max(track.getBufferSizeInFrames(), track.getSampleRate() / 10) - (written - settle()));
                playing = since >= 0;
            }
            if (frames > 0) {
                super.native_write_byte(data, offset + done, frames * frameSize, format, blocking);
                synchronized (this) {
                    written += frames;
                }
                done += frames * frameSize;
            } else if (!playing || !blocking) {
                break;
            } else {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        return done;
    }

    @Implementation
    protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
        byte[] bytes = new byte[2 * size];
        for (int i = 0; i < size; i++) {
            bytes[2 * i] = (byte) data[offset + i];
            bytes[2 * i + 1] = (byte) (data[offset + i] >> 8);
        }
        return native_write_byte(bytes, 0, bytes.length, format, blocking) / 2;
    }

    /** Frames play at the sample rate while playing, up to the last written; a dry track waits. */
    private synchronized long settle() {
        if (since >= 0) {
            long now = System.nanoTime();
            played = base + (now - since) * track.getSampleRate() / 1000000000L;
            if (played >= written) {
                played = base = written;
                since = now;
            }
        }
        if (period > 0 && played >= nextPeriod) {
            nextPeriod = (played / period + 1) * period;
            ReflectionHelpers.callStaticMethod(AudioTrack.class, "postEventFromNative",
                    ClassParameter.from(Object.class, new WeakReference<>(track)), ClassParameter.from(int.class, NEW_POSITION),
                    ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 0), ClassParameter.from(Object.class, null));
        }
        return played;
    }

    @Override
    @Implementation
    protected synchronized int getPlaybackHeadPosition() {
        return (int) settle();
    }

    @Implementation
    protected synchronized void native_start() {
        if (since < 0) {
            base = played;
            since = System.nanoTime();
        }
    }

    @Implementation
    protected synchronized void native_pause() {
        settle();
        since = -1;
    }

    @Implementation
    protected void native_stop() {
        native_pause();
    }

    @Implementation
    protected synchronized void native_release() {
        native_pause();
        released = true;
    }

    @Override
    @Implementation
    protected synchronized void flush() {
        if (since < 0) {
            written = played;
        }
    }

    @Implementation
    protected synchronized int native_set_pos_update_period(int periodInFrames) {
        period = periodInFrames;
        nextPeriod = period > 0 ? (settle() / period + 1) * period : 0;
        return AudioTrack.SUCCESS;
    }
}
