/*
 * A TextureView that decodes the first video track of a file with MediaExtractor and MediaCodec on
 * a background DecoderThread and renders the frames onto its own surface texture. It paces them
 * against an audio clock pushed in through setAudioTimeMilli. openTrack stops any running thread,
 * sets up the decoder against the view's surface and starts a new thread. That thread reads
 * seekMilli, audioTimeMilli and its paused flag, which callers set, and publishes videoTimeMilli.
 * syncController is the shared signal: the thread waits on it between frames and while paused, and
 * pause, seek and stopThread wake it. setListener must come before the surface appears or a track
 * is opened, because listener callbacks use the field directly.
 */
package com.priribex.musicplayer3d;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

import app.images.WaitNotifyLock;

import java.nio.ByteBuffer;

public class VideoPlayerView extends TextureView {

    private MediaExtractor extractor;
    private MediaCodec codec;
    private MediaFormat format;
    private int videoWidth;
    private int videoHeight;

    private String filePath = "";
    /**
     * Presentation time of the last rendered frame, in milliseconds, written by the decoder
     * thread.
     */
    private long videoTimeMilli = 0;
    private long audioTimeMilli = 0;
    /**
     * -1 means no seek is pending. The decoder thread acts on any value of zero or more at the top
     * of its outer loop and then resets it.
     */
    private long seekMilli = -1;

    private DecoderThread decoderThread;

    /**
     * stopThread polls this state until the decoder thread reports STOPPED.
     */
    enum PlayerState{
        UNINITIALIZED,
        RUNNING,
        PAUSED,
        STOPPED
    }

    public interface VideoPlayerListener {
        public enum PlayerErrorType{
            TrackOpenFailed,
            DecoderError
        };

        void onSurfaceReady(VideoPlayerView player);
        void onVideoOpened(VideoPlayerView player, String filePath, int width, int height);
        void onVideoError(VideoPlayerView player, PlayerErrorType errorType, Exception exception);
    }

    private VideoPlayerListener listener;

    /**
     * Tries the full decoder life cycle for the first video track: create, configure without a
     * surface, start, stop and release. Only when all of it succeeds is the result true. A file
     * with no video track gives false, and any exception is reported and also gives false. The
     * finally block always releases the extractor.
     */
    public static boolean canOpenVideo(String filename) {
        boolean retVal = false;
        MediaExtractor extractor = null;
        try {
            extractor = new MediaExtractor();
            extractor.setDataSource(filename);
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                if (mime.startsWith("video/")) {
                    extractor.selectTrack(i);
                    MediaCodec codec = MediaCodec.createDecoderByType(mime);
                    codec.configure(format, null, null, 0);
                    codec.start();
                    codec.stop();
                    codec.release();
                    retVal = true;
                    break;
                }
            }
        } catch (Exception e) {
            retVal = false;
            CommonUtils.reportError("CanOpenVideoPlayer", e, new String[]{"FilePath"}, filename);
        } finally {
            if (extractor != null)
                extractor.release();
        }
        return retVal;
    }

    public VideoPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // onSurfaceReady, sent from this listener, is the point from which getSurfaceTexture
        // returns the texture that openTrack hands to the decoder.
        setSurfaceTextureListener(surfaceListener);
    }

    private SurfaceTextureListener surfaceListener = new SurfaceTextureListener() {

        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            CommonUtils.logCrashlyticsMessage("onSurfaceTextureAvailable w=%d h=%d", width, height);
            listener.onSurfaceReady(VideoPlayerView.this);
        }


        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            CommonUtils.logCrashlyticsMessage("onSurfaceTextureSizeChanged w=%d h=%d", width, height);
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            // Returning false tells TextureView not to release the SurfaceTexture itself after
            // this callback.
            CommonUtils.logCrashlyticsMessage("onSurfaceTextureDestroyed");
            return false;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            CommonUtils.logCrashlyticsMessage("onSurfaceTextureUpdated");
        }
    };

    public String getFilePath() {
        return filePath;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    public long getVideoTimeMilli() {
        return videoTimeMilli;
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    /**
     * Blocks until the current decoder thread has released its codec and extractor; see
     * stopThread.
     */
    public void stopDecoding() {
        if(decoderThread != null) {
            decoderThread.stopThread();
        }
    }

    /**
     * startMilli becomes the pending seek, so the new thread seeks there before feeding any input,
     * and a negative value starts from the beginning. With notify false a successful open is
     * silent, but failures are still reported through onVideoError.
     */
    public void openTrack(String filename, long startMilli, boolean notify) {
        CommonUtils.logCrashlyticsMessage("VideoOpenTrack %s seekMilli=%d", filename, startMilli);
        // Must run first: the old thread's finally block releases the extractor and codec that the
        // fields point to, so they can only be replaced once it has stopped.
        stopDecoding();
        // Reset so that getVideoTimeMilli does not report the previous file's position before the
        // first new frame is rendered.
        videoTimeMilli = 0;
        filePath = filename;
        this.seekMilli = startMilli;
        try {
            extractor = new MediaExtractor();
            extractor.setDataSource(filename);
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                if (mime.startsWith("video/")) {
                    extractor.selectTrack(i);
                    videoWidth = format.getInteger(MediaFormat.KEY_WIDTH);
                    videoHeight = format.getInteger(MediaFormat.KEY_HEIGHT);
                    codec = MediaCodec.createDecoderByType(mime);
                    // Decoded frames go straight to this view's SurfaceTexture, so the surface
                    // must already be available.
                    codec.configure(format, new Surface(getSurfaceTexture()), null, 0);
                    codec.start();

                    // The thread is started only after codec.start, because run reads the codec's
                    // buffers at once.
                    decoderThread = new DecoderThread();
                    decoderThread.start();
                    CommonUtils.logCrashlyticsMessage("VideoOpenTrack Successful");
                    if(notify) {
                        listener.onVideoOpened(this, filename, videoWidth, videoHeight);
                    }
                    return;
                }
            }
            // Reached only when the loop finds no track whose MIME type starts with "video/".
            CommonUtils.logCrashlyticsMessage("VideoOpenTrack Failed");
            listener.onVideoError(this, VideoPlayerListener.PlayerErrorType.TrackOpenFailed, new Exception("VideoTrack Not found!"));
        } catch (Exception e) {
            CommonUtils.logCrashlyticsMessage("VideoOpenTrack Failed (%s)", e.getMessage());
            CommonUtils.logException(e);
            listener.onVideoError(this, VideoPlayerListener.PlayerErrorType.TrackOpenFailed, e);
        }
    }

    private class DecoderThread extends Thread {
        boolean stopRequested = false;
        /**
         * Starts true, so after its first pass the thread holds at the end of the outer loop until
         * pause() clears the flag.
         */
        boolean paused = true;
        PlayerState state = PlayerState.UNINITIALIZED;


        /**
         * Takes free input buffers with a 1 ms timeout until none is left and discards their
         * indices. It is used before flush during a seek.
         */
        void drainInput() {
            int inputRetVal;
            do{
                inputRetVal = codec.dequeueInputBuffer(1000);
            }while (inputRetVal >= 0);
        }

        /**
         * Does the same for output buffers, without rendering them.
         */
        void drainOutput() {
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            int outputRetVal;
            do{
                outputRetVal = codec.dequeueOutputBuffer(info, 1000);
            }while (outputRetVal >= 0);
        }

        /**
         * Returns at once if the thread was never started. Otherwise it blocks the caller until
         * run() reaches STOPPED, even when run() has not begun yet, signalling every 50 ms so
         * waits inside run() wake up and see stopRequested.
         */
        void stopThread(){
            stopRequested = true;
            // A thread that was never started will never reach STOPPED, so waiting would never
            // end.
            if(state == PlayerState.UNINITIALIZED && !isAlive())
                return;
            while (state!=PlayerState.STOPPED){
                syncController.notifyLocked(false, 1);
                try {
                    Thread.sleep(50);
                } catch (Exception e) {
                }
            }
        }

        @Override
        public void run() {
            state = PlayerState.RUNNING;
            try {
            // Decoding runs at audio-level priority so that frames keep up with playback.
            android.os.Process.setThreadPriority(android.os.Process.myTid(), android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
            CommonUtils.logCrashlyticsMessage("VideoPlayerView LocalThread.run() Started");
            boolean isEOS = false;
            boolean outputEOS = false;
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            // These arrays are used only below API 21. They are fetched again after a flush and on
            // INFO_OUTPUT_BUFFERS_CHANGED.
            ByteBuffer[] inputBuffers = codec.getInputBuffers();
            ByteBuffer[] outputBuffers = codec.getOutputBuffers();
            int inputRetVal;
            int outputRetVal;
            int queueInputBufferCount;
            // Counts consecutive outer passes that ended with no output buffer. It is reset
            // whenever a buffer arrives.
            int noOutputCounter = 0;

            while (true) {
                // A seek moves the extractor to the sync frame at or before the target. The target
                // is given in microseconds, so 2500 ms becomes 2500000. The codec is then emptied
                // and flushed, and both end-of-stream flags are cleared so that feeding starts
                // again.
                if (seekMilli >= 0) {
                    extractor.seekTo(seekMilli * 1000, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                    drainInput();
                    drainOutput();
                    codec.flush();
                    inputBuffers = codec.getInputBuffers();
                    outputBuffers = codec.getOutputBuffers();
                    isEOS = false;
                    outputEOS = false;
                    seekMilli = -1;
                }
                inputRetVal = 0;
                queueInputBufferCount = 0;
                // Fills every free input buffer until dequeue reports INFO_TRY_AGAIN_LATER (-1),
                // input ends, or a stop is requested.
                while (inputRetVal != -1 && !isEOS && !stopRequested) {
                    inputRetVal = codec.dequeueInputBuffer(1000);
                    if (inputRetVal >= 0) {
                        ByteBuffer buffer = null;
                        if (Build.VERSION.SDK_INT >= 21) {
                            buffer = codec.getInputBuffer(inputRetVal);
                        } else {
                            buffer = inputBuffers[inputRetVal];
                        }
                        int sampleSize = extractor.readSampleData(buffer, 0);
                        long presentationTimeUs = 0;
                        // Once samples run out, an empty buffer carrying the end-of-stream flag is
                        // queued so the decoder gives out its remaining frames.
                        if (sampleSize < 0) {
                            isEOS = true;
                            sampleSize = 0;
                        } else {
                            presentationTimeUs = extractor.getSampleTime();
                        }
                        codec.queueInputBuffer(inputRetVal, 0, sampleSize,presentationTimeUs, isEOS ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                        queueInputBufferCount++;
                        if (!isEOS) {
                            // When advance finds no further sample, input for this file ends until
                            // a seek clears isEOS.
                            isEOS = !extractor.advance();
                        }
                    }
                }

                outputRetVal = 0;
                // Leaves on INFO_TRY_AGAIN_LATER, on output end, on a stop request, or as soon as
                // a seek is pending, so that the seek is handled on the next outer pass.
                while(outputRetVal != -1 && !outputEOS && !stopRequested && seekMilli==-1) {
                    try {
                        outputRetVal = codec.dequeueOutputBuffer(info, 1000);
                    }catch (Exception e){
                        CommonUtils.logCrashlyticsMessage("mediaCodec.dequeueOutputBuffer %s queueInputBufferCount=%d", filePath, queueInputBufferCount);
                        CommonUtils.logException(e);
                        // A failed dequeue is reported as DecoderError and ends only this output
                        // pass; the outer loop keeps running.
                        listener.onVideoError(VideoPlayerView.this, VideoPlayerListener.PlayerErrorType.DecoderError, e);
                        break;
                    }
                    if(outputRetVal >=0){
                        ByteBuffer buffer = null;
                        if(Build.VERSION.SDK_INT>=21) {
                            buffer = codec.getOutputBuffer(outputRetVal);
                        }else{
                            buffer = outputBuffers[outputRetVal];
                        }
                        if(info.size!=0) {
                            if (Build.VERSION.SDK_INT < 21 && buffer != null) {
                                buffer.clear();
                            }
                            // Passing true renders the frame to the surface.
                            codec.releaseOutputBuffer(outputRetVal, true);
                            // For example, presentationTimeUs 33367 gives 33.367, which rounds to
                            // 33 ms.
                            videoTimeMilli = Math.round(((double)info.presentationTimeUs) / 1000);
                            if(seekMilli == -1) {
                                // Hold the frame while video and audio are in step; pause when they drift too far apart
                                synchronized (syncController) {
                                    // Under 50 ms apart or ahead of the audio, the thread waits for the next signal
                                    // (the audio clock's pause() call) before the next frame. Over 1000 ms behind, it sets
                                    // paused, which blocks at the end of the outer loop until
                                    // pause() clears it. Between the two, decoding continues
                                    // without waiting, catching up.
                                    long diff = Math.abs(videoTimeMilli - audioTimeMilli);
                                    // Worked cases: video 1020 and audio 1000 are 20 ms apart, so
                                    // the thread waits. Video 900 and audio 1000 are 100 ms apart
                                    // with video behind, so it continues. Video 800 and audio 2000
                                    // are 1200 ms apart, so paused is set.
                                    if (diff < 50 || videoTimeMilli > audioTimeMilli) {
                                        state = PlayerState.PAUSED;
                                        try {
                                            syncController.awaitNotify(false, 111);
                                        } catch (Exception e) {
                                        }
                                        state = PlayerState.RUNNING;
                                    } else if (diff > 1000) {
                                        paused = true;
                                    }
                                }
                            }
                            // The end-of-stream flag is checked only on buffers that carry data.
                            if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                                outputEOS = true;
                            }
                        } else {
                            // Empty buffers are given back without rendering.
                            codec.releaseOutputBuffer(outputRetVal, false);
                        }
                        noOutputCounter = 0;
                    }else if(outputRetVal == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED){
                        CommonUtils.logCrashlyticsMessage("MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED");
                        outputBuffers = codec.getOutputBuffers();
                    }else if(outputRetVal==MediaCodec.INFO_OUTPUT_FORMAT_CHANGED){

                    }else if(outputRetVal==MediaCodec.INFO_TRY_AGAIN_LATER){
                        // A -1 result also ends this output pass, so the error comes after 101
                        // outer passes in a row without any output.
                        noOutputCounter++;
                        if(noOutputCounter>100) {
                            listener.onVideoError(VideoPlayerView.this, VideoPlayerListener.PlayerErrorType.DecoderError, new Exception("MediaCodec Failed (INFO_TRY_AGAIN_LATER)!"));
                            break;
                        }
                    }
                }
                // stopThread's repeated signals and pause() both wake this wait.
                while (paused && !stopRequested) {
                    state = PlayerState.PAUSED;
                    syncController.awaitQuietly(false, 123);
                }
                state = PlayerState.RUNNING;
                // The loop ends on a stop request, or when the flags of the last dequeued buffer
                // equal exactly the end-of-stream flag.
                if (info.flags == MediaCodec.BUFFER_FLAG_END_OF_STREAM || stopRequested) {
                    break;
                }
            }
            } finally {
            // Releases whatever extractor and codec the fields hold at this point, also when a
            // codec call has thrown.
            extractor.release();
            codec.stop();
            codec.release();
            format = null;
            // STOPPED is set last, so stopThread returns only after the codec and extractor have
            // been released.
            state = PlayerState.STOPPED;
            }
        }
    }



    // Clears the decoder thread's paused flag and wakes it up.
    public void pause() {
        if (decoderThread != null)
            decoderThread.paused = false;
        syncController.notifyLocked(false, 0);
    }

    public void setListener(VideoPlayerListener listener) {
        this.listener = listener;
    }

    /**
     * This lock is shared by the caller's thread and the decoder thread for every wait and signal
     * in the class.
     */
    private final WaitNotifyLock syncController = new WaitNotifyLock("VideoPlayerView");

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
    }

    public void seek(long seekMilli) {
        // Clamped because -1 is the no-seek marker and any negative value would be ignored by the
        // thread.
        if(seekMilli<0)
            seekMilli = 0;
        this.seekMilli = seekMilli;
        // Clears paused and wakes any wait, so a held thread reaches the seek at the top of its
        // next outer loop.
        pause();
    }

    /**
     * Read by the decoder thread after each rendered frame to choose between waiting, continuing
     * and pausing.
     */
    public void setAudioTimeMilli(long audioTimeMilli) {
        this.audioTimeMilli = audioTimeMilli;
    }
}
