/*
 * Decodes the first video track of a file onto this view's SurfaceTexture with MediaExtractor and
 * MediaCodec, pacing frames against an audio time that the caller supplies. openTrack stops any
 * earlier playback, opens the extractor, starts a decoder bound to a Surface over the texture, and
 * starts a PlaybackThread that alternately feeds samples and renders decoded frames. The thread
 * and the public methods share seekMilli, audioTimeMilli, videoTimeMilli and the pause flag, and
 * meet on the WaitNotifyLock held in logger: the thread waits on it, while resumePlayback, seekTo2
 * and shutdown notify it. setListener must be called before the surface becomes available and
 * before openTrack, because callbacks are made without a null check.
 */
package com.priribex.musicplayer3d;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Process;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

import java.nio.ByteBuffer;

import app.images.WaitNotifyLock;

public class VideoPlayerView extends TextureView
{
    private String filePath = "";
    private MediaExtractor extractor;
    private MediaCodec codec;
    private int videoWidth;
    private int videoHeight;
    private MediaFormat trackFormat = null;
    private PlaybackThread playbackThread;
    private String mimeType = "";

    private long videoTimeMilli = 0;
    private long audioTimeMilli = 0;
    private long seekMilli = -1;
    private VideoPlayerListener listener;

    /**
     * Only the available event reaches the listener; the other callbacks just log.
     */
    private TextureView.SurfaceTextureListener surfaceListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
            AppUtils.logCrashlyticsMessage("onSurfaceTextureAvailable w=%d h=%d", width, height);
            listener.onSurfaceAvailable(VideoPlayerView.this);
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
            AppUtils.logCrashlyticsMessage("onSurfaceTextureDestroyed");
            // Returning false tells TextureView not to release the SurfaceTexture when it is
            // destroyed.
            return false;
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
            AppUtils.logCrashlyticsMessage("onSurfaceTextureSizeChanged w=%d h=%d", width, height);
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
            AppUtils.logCrashlyticsMessage("onSurfaceTextureUpdated");
        }
    };

    public VideoPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSurfaceTextureListener(surfaceListener);
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
    }


    // Checks whether a decoder can be started for the first video track of the file.
    public static boolean canOpenVideo(String filePath) {
        // The decoder is configured without an output surface, so this check needs no view. The
        // first track whose MIME type starts with video/ decides the answer, and later tracks are
        // not tried.
        MediaExtractor extractor = null;
        try {
            extractor = new MediaExtractor();
            extractor.setDataSource(filePath);
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat trackFormat = extractor.getTrackFormat(i);
                String mimeType =trackFormat.getString(MediaFormat.KEY_MIME);
                if (mimeType.startsWith("video/")) {
                    extractor.selectTrack(i);
                    MediaCodec codec = MediaCodec.createDecoderByType(mimeType);
                    codec.configure(trackFormat, null, null, 0);
                    codec.start();
                    codec.stop();
                    codec.release();
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            // Any failure, from an unreadable file to a decoder that rejects the format, is logged
            // with the path and counts as not openable. The finally block still releases the
            // extractor.
            AppUtils.logExceptionWithKeys("CanOpenVideoPlayer", e, new String[]{"FilePath"}, filePath);
            return false;
        } finally {
            if (extractor!=null)
                extractor.release();
        }
    }

    /**
     * UNINITIALIZED until run() starts, PAUSED while the thread waits on the lock, and STOPPED
     * once the codec and extractor are released; shutdown() polls this value.
     */
    enum PlaybackState {
        UNINITIALIZED,
        RUNNING,
        PAUSED,
        STOPPED,
    }

    private class PlaybackThread extends Thread {

        /**
         * MediaCodec's dequeue calls take microseconds, so each dequeue here waits at most 1000
         * µs, that is 1 ms.
         */
        final long timeoutMs = 1000;
        boolean stopRequested = false;
        /**
         * Starts true, so the thread decodes and renders one pass and then parks until the first
         * resumePlayback().
         */
        boolean paused = true;
        PlaybackState state = PlaybackState.UNINITIALIZED;

        /**
         * Dequeues free input buffers without queuing them, until none frees up within the
         * timeout; it is used only during a seek, just before codec.flush().
         */
        void flushInput() {
            int inputIndex;
            do {
                inputIndex = codec.dequeueInputBuffer(timeoutMs);
            } while (inputIndex >= 0);
        }

        /**
         * Dequeues output until a negative code such as try-again-later or buffers-changed,
         * without releasing or rendering the buffers; it is used only during a seek, before
         * codec.flush().
         */
        void flushOutput() {
            int outputIndex = 0;
            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            while (outputIndex >= 0 ) {
                outputIndex = codec.dequeueOutputBuffer(bufferInfo, timeoutMs);
            }
        }

        /**
         * Blocks the caller, waking the lock every 50 ms, until run() has released the codec, also
         * when run() has not yet set RUNNING. If the thread was never started, this returns at once.
         */
        void shutdown() {
            // Each loop in run() reads this flag; once it is set they end their pass and fall
            // through to the finally block.
            stopRequested = true;
            // A thread that never ran would never set STOPPED, so the wait below would never end.
            if (state==PlaybackState.UNINITIALIZED && !isAlive())
                return;
            while (state!=PlaybackState.STOPPED) {
                // Wakes the thread if it is waiting on the lock, so that it sees stopRequested.
                logger.notifyLocked(false, 1);
                try {
                    Thread.sleep(50);
                } catch (Exception e) {

                }
            }
        }

        @Override
        public void run() {
            // Set before the try so that shutdown() waits for the finally block even if setup
            // throws.
            state = PlaybackState.RUNNING;
            try {

            // Gives the decode loop audio-class scheduling priority.
            Process.setThreadPriority(Process.myTid(), Process.THREAD_PRIORITY_URGENT_AUDIO);

            AppUtils.logCrashlyticsMessage("VideoPlayerView LocalThread.run() Started");

            final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            // The buffer arrays are used only below Lollipop; newer releases fetch each buffer by
            // index.
            ByteBuffer[] inputBuffers = codec.getInputBuffers();
            ByteBuffer[] outputBuffers = codec.getOutputBuffers();
            boolean isInputEos = false;
            boolean isOutputEos = false;
            int tryAgainLaterCount = 0;

            // Each pass applies a pending seek, feeds input, drains output while pacing against
            // audio, and then parks while paused. The loop ends on a stop request or when the
            // flags of the last dequeued output equal exactly END_OF_STREAM.
            do {
                // Example: seekMilli 12000 seeks the extractor to 12,000,000 µs, landing on the
                // sync frame at or before that point. The value passed to openTrack triggers this
                // on the first pass, and -1 means no seek.
                if (seekMilli >= 0) {
                    extractor.seekTo(seekMilli * 1000, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                    flushInput();
                    flushOutput();
                    codec.flush();
                    inputBuffers = codec.getInputBuffers();
                    outputBuffers = codec.getOutputBuffers();
                    // Clearing both end flags lets decoding start again after the stream has
                    // already ended.
                    isInputEos = false;
                    isOutputEos = false;
                    seekMilli = -1;
                }

                int inputIndex = 0;
                int unitsQueuedToInputCount = 0;
                // -1 is INFO_TRY_AGAIN_LATER, so input is fed until no buffer frees up within the
                // timeout, the samples run out, or a stop is requested.
                while (inputIndex != -1 && !isInputEos && !stopRequested) {
                    inputIndex = codec.dequeueInputBuffer(timeoutMs);
                    if (inputIndex >= 0) {
                        ByteBuffer inputBuffer;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                            inputBuffer = codec.getInputBuffer(inputIndex);
                        else
                            inputBuffer = inputBuffers[inputIndex];
                        int sampleSize = extractor.readSampleData(inputBuffer, 0);
                        long presentationTimeUs = 0;
                        // A negative size marks the end of the samples; an empty buffer flagged
                        // END_OF_STREAM is queued in its place.
                        if (sampleSize < 0) {
                            isInputEos = true;
                            sampleSize = 0;
                        } else {
                            presentationTimeUs = extractor.getSampleTime();
                        }
                        codec.queueInputBuffer(
                                inputIndex,
                                0,
                                sampleSize,
                                presentationTimeUs,
                                isInputEos ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                        unitsQueuedToInputCount++;
                        if (!isInputEos) {
                            // advance() returns false when no sample follows, which also ends
                            // feeding.
                            isInputEos = !extractor.advance();
                        }
                    }
                }

                int outputIndex = 0;

                // A seek requested through seekTo2() ends the drain, so the next pass can
                // reposition.
                while (outputIndex != -1 && !isOutputEos && !stopRequested && seekMilli==-1) {
                    try {
                        outputIndex = codec.dequeueOutputBuffer(bufferInfo, timeoutMs);
                    } catch (Exception e) {
                        // The failure is reported and ends this pass, as a stalled decoder does.
                        AppUtils.logCrashlyticsMessage("mediaCodec.dequeueOutputBuffer %s queueInputBufferCount=%d", filePath, unitsQueuedToInputCount);
                        AppUtils.logException(e);
                        listener.onError(VideoPlayerView.this, VideoPlayerListener.ErrorType.DecoderError, e);
                        break;
                    }
                    if (outputIndex >= 0) {
                        ByteBuffer outputBuffer;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                            outputBuffer = codec.getOutputBuffer(outputIndex);
                        else
                            outputBuffer = outputBuffers[outputIndex];
                        // Buffers with no data are released without rendering and skip both the
                        // end check and the pacing below.
                        boolean doRender = (bufferInfo.size != 0);
                        if (doRender) {

                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP &&
                                    outputBuffer!=null) {
                                outputBuffer.clear();
                            }

                            // true renders the frame to the Surface that openTrack passed to
                            // configure().
                            codec.releaseOutputBuffer(outputIndex, true);

                            // Example: presentationTimeUs 5,020,400 gives round(5020.4) = 5020 ms.
                            videoTimeMilli = Math.round((double) bufferInfo.presentationTimeUs / 1000d);

                            // Keep video in step with the audio clock
                            if (seekMilli == -1) {
                                // Holds the lock's monitor while reading audioTimeMilli and
                                // waiting; resumePlayback() and shutdown() notify this same lock.
                                synchronized(logger) {
                                    long difMilli = Math.abs(videoTimeMilli - audioTimeMilli);
                                    // Example: against audio at 5000 ms, video at 5020 ms (20 ms
                                    // apart) or at 5300 ms (ahead) waits on the lock. At 3500 ms
                                    // the gap exceeds 1000 ms and the thread parks after this pass
                                    // until resumePlayback().
                                    if (difMilli < 50 || videoTimeMilli > audioTimeMilli) {
                                        state = PlaybackState.PAUSED;
                                        try {
                                            logger.awaitNotify(false, 111);
                                        } catch (Exception e) {

                                        }
                                        state = PlaybackState.RUNNING;
                                    } else if (difMilli > 1000){
                                        // Video trails audio by more than a second here, so this
                                        // frame is not held and draining goes on.
                                        paused = true;
                                    }
                                }
                            }
                            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                                isOutputEos = true;
                            }
                            tryAgainLaterCount = 0;
                        } else {
                            codec.releaseOutputBuffer(outputIndex, false);
                            tryAgainLaterCount = 0;
                        }
                    } else if (outputIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                        AppUtils.logCrashlyticsMessage("MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED");
                        // The refreshed array is needed only on the pre-Lollipop path above.
                        outputBuffers = codec.getOutputBuffers();
                    } else if (outputIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                        // INFO_TRY_AGAIN_LATER equals -1, so the loop ends right after this count.
                        // The count therefore grows by one per pass without output and is reset by
                        // any output buffer, and the 101st such pass in a row reports a
                        // DecoderError.
                        tryAgainLaterCount++;
                        if (tryAgainLaterCount > 100) {
                            listener.onError(VideoPlayerView.this,
                                    VideoPlayerListener.ErrorType.DecoderError,
                                    new Exception("MediaCodec Failed (INFO_TRY_AGAIN_LATER)!"));
                            break;
                        }
                    }
                }

                // Wait here until resumePlayback() clears the pause flag
                while (paused && !stopRequested) {
                    state = PlaybackState.PAUSED;
                    logger.awaitQuietly(false, 123);
                }
                state = PlaybackState.RUNNING;
            } while (bufferInfo.flags != MediaCodec.BUFFER_FLAG_END_OF_STREAM && !stopRequested);

            } finally {
            // STOPPED is set only after the codec is released, also when a codec call has thrown,
            // so shutdown() returns once those resources are freed.
            extractor.release();
            codec.stop();
            codec.release();
            trackFormat = null;
            state = PlaybackState.STOPPED;
            }
        }
    }

    /**
     * onError with DecoderError arrives on the playback thread, while openTrack calls
     * onTrackOpened and reports TrackOpenFailed on the caller's thread.
     */
    public interface VideoPlayerListener {
        enum ErrorType {
            TrackOpenFailed,
            DecoderError,
        }
        void onSurfaceAvailable(VideoPlayerView videoView);
        void onTrackOpened(VideoPlayerView videoView, String filePath, int width, int height);
        void onError(VideoPlayerView videoView, ErrorType errorType, Exception exception);
    }

    /**
     * Blocks until the thread has released its codec. playbackThread is kept, and a second call
     * returns at once because its state stays STOPPED.
     */
    public void stopPlayback() {
        if (playbackThread != null) {
            playbackThread.shutdown();
        }
    }

    /**
     * seekMilli of -1 starts at the beginning; any other value is a start position in ms. notify
     * false suppresses onTrackOpened but not onError.
     */
    public void openTrack(final String filePath, final long seekMilli, boolean notify) {
        AppUtils.logCrashlyticsMessage("VideoOpenTrack %s seekMilli=%d", filePath, seekMilli);

        // run()'s finally block releases whatever extractor and codec the fields hold, so the old
        // thread must end before the fields are replaced.
        stopPlayback();

        // Reset so that a reading taken before the first frame is 0 and not the previous file's
        // position.
        videoTimeMilli = 0;
        this.filePath = filePath;
        this.seekMilli = seekMilli;

        try {
            extractor = new MediaExtractor();
            extractor.setDataSource(filePath);
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat trackFormat = extractor.getTrackFormat(i);
                String mimeType = trackFormat.getString(MediaFormat.KEY_MIME);
                if (mimeType.startsWith("video/")) {
                    this.trackFormat = trackFormat;
                    this.mimeType = mimeType;
                    extractor.selectTrack(i);
                    videoWidth = trackFormat.getInteger(MediaFormat.KEY_WIDTH);
                    videoHeight = trackFormat.getInteger(MediaFormat.KEY_HEIGHT);

                    codec = MediaCodec.createDecoderByType(mimeType);
                    // Needs the view's SurfaceTexture, so openTrack should be called after
                    // onSurfaceAvailable; decoded frames are drawn into that texture.
                    codec.configure(trackFormat, new Surface(getSurfaceTexture()), null, 0);
                    codec.start();

                    // Started only after the codec is running, because run() uses the codec at
                    // once.
                    playbackThread = new PlaybackThread();
                    playbackThread.start();

                    AppUtils.logCrashlyticsMessage("VideoOpenTrack Successful");

                    if (notify)
                        listener.onTrackOpened(this, filePath, videoWidth, videoHeight);
                    return;
                }
            }
            AppUtils.logCrashlyticsMessage("VideoOpenTrack Failed");
            // Reached when no track's MIME type starts with video/.
            listener.onError(this, VideoPlayerListener.ErrorType.TrackOpenFailed, new Exception("VideoTrack Not found!"));
        } catch (Exception e) {
            AppUtils.logCrashlyticsMessage("VideoOpenTrack Failed (%s)", e.getMessage());
            AppUtils.logException(e);
            listener.onError(this, VideoPlayerListener.ErrorType.TrackOpenFailed, e);
        }
    }

    /**
     * Clears the pause flag and wakes the thread from either wait: the frame hold in the sync
     * check or the pause loop at the end of a pass. Before any track is opened it only notifies.
     */
    public void resumePlayback() {
        if (playbackThread != null)
            playbackThread.paused = false;
        logger.notifyLocked(false, 0);
    }


    /**
     * Negative targets clamp to 0. The seek also resumes playback, since resumePlayback() clears
     * the pause flag; the thread applies the seek at the start of its next pass.
     */
    public void seekTo2(long milli) {
        if (milli<0)
            milli = 0;
        seekMilli = milli;
        resumePlayback();
    }

    public String getFilePath() {
        return filePath;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    /**
     * Presentation time, in ms, of the last rendered frame; it reads 0 after openTrack until a
     * frame is rendered.
     */
    public long getVideoTimeMilli() {
        return videoTimeMilli;
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    /**
     * The clock the playback thread paces against: a frame at or ahead of this value is held on
     * the lock, so the caller updates it as audio plays.
     */
    public void setAudioTimeMilli(long audioTimeMilli) {
        this.audioTimeMilli = audioTimeMilli;
    }

    public void setListener(VideoPlayerListener listener) {
        this.listener = listener;
    }

    /**
     * Declared last but assigned before the constructor body runs, as every field initializer is;
     * the thread's waits and the notifications from resumePlayback() and shutdown() all use it.
     */
    private final WaitNotifyLock logger = new WaitNotifyLock("VideoPlayerView");
}
