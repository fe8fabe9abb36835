/*
 * Plays the tracks of a playlist by running four worker threads around a shared queue of decoded
 * samples. The producer thread opens each track with MediaExtractor and MediaCodec, runs the PCM
 * through the DSP manager and appends chunks to the queue. The consumer thread writes those chunks
 * into an AudioTrack. The fade thread ramps the track volume to start and pause playback. The
 * normalizer thread decodes the same file a second time to find its peak level and build seekbar
 * waveform buckets, which it caches in a file. Play, skip and seek requests reach the producer
 * through a single pendingRequest slot guarded by stateLock, followed by a wake-up on its lock. A
 * media session, audio focus and broadcast receivers map system controls onto these same calls,
 * and an inner listener wraps the caller's listener to add persistence and media session updates.
 */
package com.priribex.musicplayer3d;

import android.Manifest;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.audiofx.AcousticEchoCanceler;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.RatingCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import androidx.core.content.ContextCompat;

import com.priribex.library.UiUtils;
import com.priribex.musicplayer3d.UI.MusicLibrary.MusicLibraryPanel;
import com.priribex.musicplayer3d.UI.PanelHolder;
import com.priribex.taglibrary.audio.AudioFileIO;

import app.images.GlideUtils;
import app.images.WaitNotifyLock;
import callback.AsyncCallback;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Only one engine is reachable at a time. The constructor stores itself in the static instance,
 * and release clears it once the worker threads have exited or a 500 ms timeout passes. The worker
 * classes are static nested classes, so they reach every engine field through instance rather than
 * through an outer reference.
 */
public class PlaybackEngine {

    /**
     * Set first in the constructor, because DSPManager callbacks and every worker thread read
     * engine state through this field. It is null before create and again after release completes.
     */
    private static PlaybackEngine instance;
    /**
     * Wall-clock time of the last headset hook press. handleMediaButton compares against it to
     * tell a single press from a double press that comes within 300 ms.
     */
    private static long lastButtonMillis = 0;

    private int scheduledHour;
    private int scheduledMinute;
    private boolean alarmRepeat;
    private String listeningDevice = "";
    public RepeatMode repeatMode = RepeatMode.All;
    public ShuffleMode shuffleMode = ShuffleMode.OFF;
    private PlayState playState = PlayState.Released;
    private PlaybackListener listener = null;
    public AsyncCallback completionCallback = null;
    private AsyncCallback pendingCallback = null;
    private AsyncCallback stopCallback = null;
    private boolean messageToken = false;
    private boolean debugMode = false;
    private PlaybackStateCompat.Builder playbackStateBuilder = null;
    private AudioManager audioManager = null;
    private MediaSessionCompat mediaSession = null;
    /**
     * Stays true until the first track's info arrives. That first onTrackInfo restores the saved
     * position instead of resetting it. While the flag is true, onPositionChanged does not save
     * the position.
     */
    private boolean readyToPlay = true;
    private VideoPlayerView videoPlayerView = null;
    private DSPManager dspManager = null;
    /**
     * Holds a buffer threshold in frames, not a seek target. setSeekThreshold stores seconds times
     * the sample rate. The producer blocks once sampleCounter reaches it, and the consumer wakes
     * the producer when the count falls below a quarter of it. For example, 1.5 s at 44100 Hz
     * gives 66150 frames, so a refill starts below 16537.
     */
    int pendingSeekSamples = 0;
    /**
     * Number of frames held in sampleQueue, counted as shorts divided by the channel count. It is
     * changed under the sampleQueue lock and is reset to zero on every seek and track close.
     */
    int sampleCounter = 0;
    private ProducerThread producerThread = null;
    private ConsumerThread consumerThread = null;
    private SmoothPlayPauseThread smoothPlayPauseThread = null;
    private NormalizerThread normalizerThread = null;
    /**
     * FIFO of decoded, DSP-processed chunks. The producer appends to the tail. The consumer reads
     * the head and, after a partial write, replaces it with a copy whose offset has moved forward.
     * All structural changes happen under this list's own lock.
     */
    private final ArrayList<SampleChunk> sampleQueue = new ArrayList<SampleChunk>(500);
    private PlaybackEvent lastEvent = null;
    private long dumpCrc = 0;
    private long dump2Crc = 0;
    /**
     * A random permutation of playlist indexes while shuffle is on, and empty while it is off.
     * Access is synchronized on the list itself.
     */
    private ArrayList<Integer> shuffleOrder = new ArrayList<>();
    /**
     * Guards the hand-off of pendingRequest and the playlist position between UI-side callers and
     * the producer thread.
     */
    private final Object stateLock = new Object();
    /**
     * A single slot, so a newer request overwrites one the producer has not yet taken. The
     * producer takes it and nulls it under stateLock. While it is non-null, the decode callback's
     * shouldContinue returns false and the consumer waits, so a new request interrupts the current
     * track.
     */
    private PlayRequest pendingRequest = null;
    private long lastPosition = 0;
    private long lastNotifyTime = 0;
    private boolean resumeAfterFocus = false;
    private boolean ducked = false;
    private IntentFilter noisyFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
    private IntentFilter headsetFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
    private NoisyReceiver noisyReceiver = new PlaybackEngine.NoisyReceiver();
    private HeadsetReceiver headsetReceiver = new PlaybackEngine.HeadsetReceiver();
    /**
     * Wall-clock time in milliseconds at which the scheduled alarm fires. It is -1 until
     * scheduleAlarm is first called.
     */
    public long scheduledTimeMs = -1;
    private final int BIT_DEPTH = 16;
    private final int ENCODING_FORMAT = 2;
    private AcousticEchoCanceler echoCanceler = null;
    private AudioRecord audioRecord = null;
    private AudioTrack audioTrack = null;
    private float inputVolume = 0.0f;
    private int inputBufferSize = 0;
    private boolean stopRequested = false;
    private ArrayList<Object> pendingObjects = new ArrayList<>(100);
    public float masterVolume = 1.0f;
    t0.v_2 mediaRouter;
    t0.u_2 mediaRouteSelector;
    private Playlist playlist = null;

    /**
     * Returns null before create has run and after release has finished.
     */
    public static PlaybackEngine getInstance() {
        return instance;
    }

    /**
     * The second argument becomes debugMode, which onInitialized later passes as autoPlay when it
     * opens the first track.
     */
    public static PlaybackEngine create(PlaybackListener listener, boolean dummyEngine) {
        return new PlaybackEngine(listener, dummyEngine);
    }

    public static int getNotSet() {
        return 0;
    }

    /**
     * Field initializers, including uiListener and the receivers, run before this body, so
     * uiListener can be handed to DSPManager here. The worker threads start only after the
     * playlist has restored its last playing state.
     */
    private PlaybackEngine(PlaybackListener listener, boolean debugMode1) {
        instance = this;
        this.debugMode = debugMode1;
        this.audioManager = (AudioManager) AppService.getInstance().getSystemService(Context.AUDIO_SERVICE);
        this.listener = listener;

        // Enum.valueOf throws if the stored string is null or does not name a constant. Such an
        // exception escapes the constructor.
        this.repeatMode = RepeatMode.valueOf(Settings2.from(AppUtils.getContext()).read(Settings2.PreferenceKey.Repeat, String.class));
        this.shuffleMode = ShuffleMode.valueOf(Settings2.from(AppUtils.getContext()).read(Settings2.PreferenceKey.Shuffle, String.class));

        dspManager = new DSPManager(uiListener);
        mediaRouter = t0.v_2.g(AppService.getInstance());
        mediaRouteSelector = new t0.u_2.a_2().b("android.media.intent.category.LIVE_AUDIO").d();
        mediaRouter.a(mediaRouteSelector, mediaRouterCallback);

        playlist = new Playlist();
        // The threads start inside this callback, in the order producer, consumer, fade,
        // normalizer. The producer's run immediately fires onInitialized, which requests the
        // current track through producerThread.messageQueue.
        playlist.resumeLastPlaying(new AsyncCallback() {
            @Override
            public void onComplete(Object[] result, Exception e) {
                uiListener.onBusyChanged(true);

                producerThread = new ProducerThread();
                producerThread.start();

                consumerThread = new ConsumerThread();
                consumerThread.start();

                smoothPlayPauseThread = new SmoothPlayPauseThread();
                smoothPlayPauseThread.start();

                normalizerThread = new NormalizerThread();
                normalizerThread.start();

                Random random = new Random(System.currentTimeMillis());
                // quit after a random delay on debuggable, rooted or emulated devices
                final boolean isDebuggable = (0 != (AppUtils.getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
                final boolean isAdbEnabled = Settings.Secure.getInt(AppUtils.getContext().getContentResolver(), Settings.Secure.ADB_ENABLED, 0) == 1;
                final boolean isRooted = new n7.b_2(AppUtils.getContext()).n();
                final boolean isEmulator = AppUtils.isEmulator();

                if (isRooted || isDebuggable || isAdbEnabled || isEmulator) {
                    AppUtils.logException(new Exception("temp"));
                    // The delay comes from nextInt(3000), so the exit happens 0 to 2999 ms later
                    // on the Looper of the thread running this callback.
                    new Handler(new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message msg) {
                            AppUtils.exitApp(true);
                            return false;
                        }
                    }).sendEmptyMessageDelayed(0, random.nextInt(3000));
                }
            }
        });
    }

    /**
     * Reapplies a sound preset when the output route changes. For the route type checked below, it
     * looks up the first connected A2DP device and uses the preset stored under that device's
     * address, falling back to the last selected preset. Any other route uses the preset stored
     * under key "0", or the last selected preset if there is none.
     */
    private t0.v_2.b_2 mediaRouterCallback = new t0.v_2.b_2() {

        @Override
        public void h(t0.v_2 router, t0.v_2.i_2 route) {
            if (AppService.getInstance() == null) {
                return;
            }
            // 3: bluetooth route
            if (route.f() == 3) {
                if (AppService.getInstance() == null) {
                    return;
                }
                listeningDevice = Settings2.from(AppUtils.getContext()).read(Settings2.PreferenceKey.LastListeningDevice, String.class);
                String preset = Settings2.from(AppUtils.getContext()).read(Settings2.PreferenceKey.LastSelectedPresetName, String.class);
                ArrayList<AppUtils.KeyValueSetting> list = AppUtils.KeyValueSetting.fromJson(Settings2.from(AppUtils.getContext()).read(Settings2.PreferenceKey.Settings_DeviceSpecificSoundEffects, String.class));
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                // The A2DP proxy arrives asynchronously. Every return path in onServiceConnected
                // closes it, including the early exits.
                adapter.getProfileProxy(AppService.getInstance().getApplicationContext(), new BluetoothProfile.ServiceListener() {
                    @Override
                    public void onServiceConnected(int profile, BluetoothProfile proxy) {
                        if (AppService.getInstance() == null) {
                            adapter.closeProfileProxy(profile, proxy);
                            return;
                        }
                        BluetoothA2dp a2dp = (BluetoothA2dp) proxy;
                        // From Android 12 on, listing connected devices needs BLUETOOTH_CONNECT.
                        // Without that permission the proxy is closed and no preset is applied.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            if (ContextCompat.checkSelfPermission(AppUtils.getContext(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                                adapter.closeProfileProxy(profile, proxy);
                                return;
                            }
                        }
                        List<BluetoothDevice> list1 = a2dp.getConnectedDevices();
                        // Only the first connected device is considered. With no device connected,
                        // the preset is left unchanged.
                        if (list1.size() > 0) {
                            BluetoothDevice device = list1.get(0);
                            AppUtils.KeyValueSetting setting = AppUtils.KeyValueSetting.findByKey(list, device.getAddress());
                            dspManager.applyPreset(setting == null ? preset : setting.value, true, PlaybackEngine.class);
                        }
                        adapter.closeProfileProxy(profile, proxy);
                    }

                    @Override
                    public void onServiceDisconnected(int profile) {
                    }

                }, BluetoothProfile.A2DP);

            } else {
                String preset = Settings2.from(AppUtils.getContext()).read(Settings2.PreferenceKey.LastSelectedPresetName, String.class);
                ArrayList<AppUtils.KeyValueSetting> list = AppUtils.KeyValueSetting.fromJson(Settings2.from(AppUtils.getContext()).read(Settings2.PreferenceKey.Settings_DeviceSpecificSoundEffects, String.class));
                // Key "0" is also what NoisyReceiver uses when audio becomes noisy, while a wired
                // headset plug looks up key "1".
                AppUtils.KeyValueSetting setting = AppUtils.KeyValueSetting.findByKey(list, "0");
                instance.dspManager.applyPreset(setting != null ? setting.value : preset, true, PlaybackEngine.class);
            }
        }
    };

    /**
     * Only ACTION_UP events act, so each press is handled once rather than on both down and up. If
     * no engine exists yet, the service is started for the current track instead of toggling.
     */
    public static void handleMediaButton(Context context, Intent intent) {
        try {
            KeyEvent event;
            if (!intent.hasExtra(Intent.EXTRA_KEY_EVENT)) {
                return;
            }
            event = (KeyEvent) intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

            AppUtils.logCrashlyticsMessage("ProcessMediaButtonIntent keyEvent.getAction() = %d", event.getAction());

            if (event.getAction() != KeyEvent.ACTION_UP) {
                return;
            }

            if (instance == null) {
                AppService.start(context, TrackNavigation.Current);
                return;
            }
            int keyCode = event.getKeyCode();
            if (keyCode == KeyEvent.KEYCODE_HEADSETHOOK) {
                // single press toggles, a quick double press skips
                if (System.currentTimeMillis() - lastButtonMillis > 300)
                    keyCode = KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE;
                else
                    keyCode = KeyEvent.KEYCODE_MEDIA_NEXT;
                // Example: two presses 200 ms apart. The first becomes play/pause, and the second
                // sees a gap under 300 ms and becomes next. The first press has still toggled
                // playback by then.
                lastButtonMillis = System.currentTimeMillis();
            }
            if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY || keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
                instance.togglePlayPause(false, null);

            } else if (keyCode == KeyEvent.KEYCODE_MEDIA_NEXT) {
                // autoPlay follows the current state, so skipping while paused opens the new track
                // without starting it.
                instance.playNavigation(TrackNavigation.Next, instance.getPlayState() == PlayState.Playing, true, false);
            } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PREVIOUS) {
                instance.playNavigation(TrackNavigation.Previous, instance.getPlayState() == PlayState.Playing, true, false);
            }
        } catch (Exception ex) {
            AppUtils.logException(ex);
        }
    }

    /**
     * Shutdown first unhooks the route callback and media session and drops any pending callbacks.
     * It then asks each worker thread to exit. Whichever comes first, the fourth thread exit or
     * the 500 ms timeout, clears instance and invokes callback. markFinished makes sure that
     * happens only once. The DSP manager is released only on the thread-exit path.
     */
    public static void release(AsyncCallback callback) {
        if (instance == null) {
            if (callback != null) {
                callback.onComplete(null, null);
            }
            return;
        }

        if (instance.mediaRouterCallback != null) {
            instance.mediaRouter.o(instance.mediaRouterCallback);
        }
        instance.mediaRouterCallback = null;
        instance.tearDownMediaSession();

        if (instance.isAudioTrackPlaying()) {
            instance.releaseSoundCore();
        }

        instance.completionCallback = null;
        instance.pendingCallback = null;
        instance.stopCallback = null;

        final PlaybackEngine engine = instance;
        // One flag is shared by the timeout handler and the thread counter, so whichever path
        // finishes second does nothing.
        final boolean[] finished = {false};
        Handler h = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (markFinished(finished)) {
                    // The singleton is cleared only if it is still this engine, so an engine
                    // created in the meantime is left in place.
                    if (instance == engine) {
                        instance = null;
                    }
                    if (callback != null) {
                        callback.onComplete(null, null);
                    }
                }
                return true;
            }
        });

        // completes once all four worker threads have exited
        int[] counter = {0};
        // Each worker's exit invokes this once, and the synchronized counter makes the fourth exit
        // the one that finishes. A thread that was never started gets no requestExit, so the count
        // stays below 4 and the timeout path completes instead.
        AsyncCallback cb = new AsyncCallback() {
            @Override
            public void onComplete(Object[] result, Exception e) {
                int count;
                synchronized (counter) {
                    count = ++counter[0];
                }
                if (count == 4) {
                    try {
                        DSPManager.release(engine.dspManager);
                    } catch (Exception ex) {
                        AppUtils.logException(ex);
                    }
                    // Removes the pending timeout so it does not fire after the fourth exit has
                    // already finished.
                    h.removeMessages(0);
                    if (markFinished(finished)) {
                        if (instance == engine) {
                            instance = null;
                        }
                        if (callback != null) {
                            callback.onComplete(result, e);
                        }
                    }
                }
            }
        };

        MyAppWidgetProvider.refreshWidgets();
        instance.playlist.close();

        if (instance.producerThread != null) {
            instance.producerThread.requestExit(cb);
        }
        if (instance.consumerThread != null) {
            instance.consumerThread.requestExit(cb);
        }
        if (instance.smoothPlayPauseThread != null) {
            instance.smoothPlayPauseThread.requestExit(cb);
        }
        if (instance.normalizerThread != null) {
            instance.normalizerThread.requestExit(cb);
        }

        // Upper bound on the wait. If the threads have not all exited within 500 ms, release
        // completes without releasing the DSP manager.
        h.sendEmptyMessageDelayed(0, 500);
    }

    /**
     * Sets the same volume on both channels. Before Lollipop this goes through setStereoVolume,
     * and from Lollipop on through setVolume.
     */
    public static void applyVolume(AudioOutput audioOutput) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            audioOutput.track.setStereoVolume(audioOutput.volume, audioOutput.volume);
        } else {
            audioOutput.track.setVolume(audioOutput.volume);
        }
    }

    /**
     * Invokes the callback if one is set and returns null, so a caller can run and clear a
     * callback field in one assignment, x = takeCallback(x).
     */
    private static AsyncCallback takeCallback(AsyncCallback callback) {
        if (callback != null) {
            callback.onComplete(null, null);
        }
        return null;
    }

    /**
     * Returns true to exactly one caller, the first; every later caller gets false. The check and
     * the set happen under the array's lock.
     */
    private static boolean markFinished(boolean[] finished) {
        synchronized (finished) {
            if (finished[0]) {
                return false;
            }
            finished[0] = true;
            return true;
        }
    }

    /**
     * Feeds the decoder from the extractor and hands decoded samples to the callback.
     * Returns true when the end of stream was reached.
     */
    private static boolean decodeLoop(AudioDecoder decoder, AudioDecoder.DecodeCallback callback) {
        MediaCodec.BufferInfo info;
        ByteBuffer[] inputBuffers;
        ByteBuffer[] outputBuffers;
        boolean running;
        boolean inputDone;
        boolean outputDone = false;
        int tryAgainCount;
        try {
            // Evaluated before the codec starts. In the producer this call may block while
            // playback is paused.
            running = callback.shouldContinue();
            decoder.codec.start();
            inputBuffers = decoder.codec.getInputBuffers();
            outputBuffers = decoder.codec.getOutputBuffers();
            info = new MediaCodec.BufferInfo();
            inputDone = false;
            tryAgainCount = 0;
        } catch (Exception ex) {
            callback.onError(ex);
            return false;
        }
        try {
            while (true) {
                // A seek requested from another thread is handled at the top of each outer pass.
                // Example: 90000 ms becomes 90000000 µs. Because the extractor lands on the
                // closest sync sample, currentPosition is then taken from the sample time it
                // actually reached rather than from the request.
                long seekMs = decoder.pendingSeekMs;
                if (seekMs > -1) {
                    try {
                        decoder.extractor.seekTo(seekMs * 1000, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                        // drop whatever is still queued in the codec
                        while (decoder.codec.dequeueInputBuffer(1000) >= 0) {
                        }
                        MediaCodec.BufferInfo flushInfo = new MediaCodec.BufferInfo();
                        while (decoder.codec.dequeueOutputBuffer(flushInfo, 1000) >= 0) {
                        }
                        // flush invalidates the buffers the codec handed out, so both arrays are
                        // fetched again before they are used.
                        decoder.codec.flush();
                        inputBuffers = decoder.codec.getInputBuffers();
                        outputBuffers = decoder.codec.getOutputBuffers();
                        decoder.currentPosition = decoder.extractor.getSampleTime() / 1000;
                        // Lets the caller drop audio it queued from before the seek and realign
                        // its position base.
                        callback.onSeeked();
                    } catch (Exception ex) {
                        UiUtils.logInfoFormat("ERROR %s", ex.toString());
                    } finally {
                        // Reset even when the seek failed, so a bad seek is not retried on every
                        // pass.
                        decoder.pendingSeekMs = -1;
                    }
                }

                // Input phase. It fills as many input buffers as the codec grants, waiting up to 1
                // ms for each. It stops when dequeue returns -1 (INFO_TRY_AGAIN_LATER), once input
                // has ended, or when the callback says to stop.
                int inputIndex = 0;
                while (inputIndex != -1 && !inputDone && running) {
                    inputIndex = decoder.codec.dequeueInputBuffer(1000);
                    if (inputIndex >= 0) {
                        ByteBuffer buffer = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? decoder.codec.getInputBuffer(inputIndex) : inputBuffers[inputIndex];
                        int size = decoder.extractor.readSampleData(buffer, 0);
                        long presentationTimeUs;
                        // A negative size means the extractor has no more samples. An empty buffer
                        // is queued with the end-of-stream flag so the codec drains and reports
                        // end of stream on its output.
                        if (size < 0) {
                            presentationTimeUs = 0;
                            inputDone = true;
                            size = 0;
                        } else {
                            presentationTimeUs = decoder.extractor.getSampleTime();
                        }
                        decoder.codec.queueInputBuffer(inputIndex, 0, size, presentationTimeUs, inputDone ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                        if (!inputDone) {
                            // advance returning false also marks the end, so the next filled
                            // buffer is the last one sent without the flag.
                            inputDone = !decoder.extractor.advance();
                        }
                    }
                    running = callback.shouldContinue();
                }

                // Output phase. Each pass of the inner while handles at most one codec event and
                // then breaks out to deliver samples or re-check state. outputIndex carries over
                // between passes.
                int outputIndex = 0;
                while (true) {
                    boolean drained = true;
                    boolean hasSamples = false;
                    short[] samples = null;
                    ByteBuffer outputBuffer = null;
                    long presentationTimeUs = 0;
                    // A pending seek also stops output draining, which returns control quickly to
                    // the seek handling at the top of the outer loop.
                    while (outputIndex != -1 && !outputDone && running && decoder.pendingSeekMs <= -1) {
                        outputIndex = decoder.codec.dequeueOutputBuffer(info, 1000);
                        if (outputIndex >= 0) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                outputBuffer = decoder.codec.getOutputBuffer(outputIndex);
                            } else {
                                outputBuffer = outputBuffers[outputIndex];
                            }
                            // Empty output buffers are returned to the codec at once. The
                            // end-of-stream flag can still arrive on one of them.
                            if (info.size == 0) {
                                decoder.codec.releaseOutputBuffer(outputIndex, false);
                                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                                    outputDone = true;
                                }
                                tryAgainCount = 0;
                                continue;
                            }
                            // Copies the PCM out before the buffer is released, because the codec
                            // reuses the buffer after releaseOutputBuffer.
                            samples = DSPManager.toShortArray(outputBuffer, info.size);
                            presentationTimeUs = info.presentationTimeUs;
                            hasSamples = true;
                        } else if (outputIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                            outputBuffers = decoder.codec.getOutputBuffers();
                        } else if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                            callback.onFormatChanged();
                        } else if (outputIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                            tryAgainCount++;
                        }
                        // Any event, including a format change or a retry-later, marks this pass
                        // as not drained.
                        drained = false;
                        break;
                    }
                    // Drained means the inner loop did not run at all, after a -1 index, finished
                    // output, a stop or a pending seek. Unless end of stream was seen or the
                    // callback said to stop, control goes back to the outer loop to feed input or
                    // perform the seek; otherwise the method returns.
                    if (drained) {
                        if (info.flags != MediaCodec.BUFFER_FLAG_END_OF_STREAM && running) {
                            break;
                        }
                        return outputDone;
                    }
                    if (hasSamples) {
                        // Converts microseconds to milliseconds with rounding, for example 1234567
                        // µs to 1235 ms.
                        callback.onSamples(samples, Math.round(presentationTimeUs / 1000.0));
                        // Before Lollipop the output buffers come from a reused array, so each
                        // one's position and limit are cleared before it goes back to the codec.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                            ((Buffer) outputBuffer).clear();
                        }
                        decoder.codec.releaseOutputBuffer(outputIndex, false);
                        if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            outputDone = true;
                        }
                        tryAgainCount = 0;
                    }
                    // More than 100 consecutive retry-later results, each after a wait of up to 1
                    // ms, also end the loop.
                    running = callback.shouldContinue() && tryAgainCount <= 100;
                }
            }
        } catch (Exception ex) {
            callback.onError(ex);
            return outputDone;
        }
    }

    /**
     * The producer sets Initialized on start, FileOpened after opening a track and FileClosed
     * after closing it. The fade thread sets Playing and Paused. Error follows a failure, and
     * threads set Released when they exit.
     */
    public enum PlayState {
        Initialized,
        FileOpened,
        Playing,
        Paused,
        FileClosed,
        Released,
        Error,
    }

    /**
     * Metadata for one track, plus links to the previous and next tracks for display. It is also
     * the base of AudioDecoder, so the object the UI receives is the live decoder.
     */
    public static class TrackInfo {
        public long trackId = -1;
        public String filePath = "";
        public String title = "";
        public String album = "";
        public long albumId = 0;
        public String artist = "";
        public String composer = "";
        public String year = "";
        /**
         * CRC32 of the embedded artwork bytes. It stays null when the tag has no artwork or cannot
         * be read.
         */
        public Long artworkCrc = null;

        public float sampleRate = 0.0f;
        public int durationSec = 0;
        public int channelCount = 0;
        public long durationMs = 0;

        public TrackInfo previousTrack;
        public TrackInfo nextTrack;

        /**
         * Uses the first matching media store row. With no cursor or no row, every field of info
         * keeps its previous value. Artwork read failures are ignored.
         */
        public static void loadTrackInfo(String filePath, TrackInfo info) {
            Cursor cursor = MediaQueries.queryTracksByPath(filePath);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    info.trackId = cursor.getLong(cursor.getColumnIndex("_id"));
                    info.title = cursor.getString(cursor.getColumnIndex("title"));
                    info.albumId = cursor.getLong(cursor.getColumnIndex("album_id"));
                    info.album = cursor.getString(cursor.getColumnIndex("album"));
                    info.artist = cursor.getString(cursor.getColumnIndex("artist"));
                    info.composer = cursor.getString(cursor.getColumnIndex("composer"));
                    info.year = cursor.getString(cursor.getColumnIndex("year"));
                    info.filePath = cursor.getString(cursor.getColumnIndex("_data"));
                    // The cursor is closed before the slower tag read. The check further down
                    // avoids closing it a second time.
                    cursor.close();
                    try {
                        byte[] artworkBinaryData = AudioFileIO.read(new File(info.filePath)).getTag().getFirstArtwork().getBinaryData();
                        if (artworkBinaryData != null) {
                            CRC32 crc = new CRC32();
                            crc.update(artworkBinaryData);
                            info.artworkCrc = crc.getValue();
                        }
                    } catch (Exception ex) {
                    }
                }
                if (cursor.isClosed() == false) {
                    cursor.close();
                }
            }
        }

        /**
         * Loads the embedded artwork if there is any, and otherwise the app's default album-art
         * resource. It keeps the source aspect ratio at the requested width. Example: a 600x400
         * source at width 300 gives a scale of 1.5 and a height of 200. callback receives the
         * resulting drawable.
         */
        public void loadArtwork(Context ctx, boolean circle, int cornerRadius, int expectedAlbumArtWidth, TrackInfo.ArtworkCallback callback) {
            // The resource lookup is keyed by file path when the track has no media store id, and
            // by the id otherwise.
            int drawableRes = AppUtils.getAlbumArtResource(trackId == -1 ? filePath : Long.valueOf(trackId));
            Object artwork = null;
            byte[] artworkBinaryData;
            try {
                artworkBinaryData = AudioFileIO.read(new File(filePath)).getTag().getFirstArtwork().getBinaryData();
                artwork = artworkBinaryData;
                if (artwork != null) {
                    try {
                        CRC32 crc = new CRC32();
                        crc.update(artworkBinaryData);
                        artworkCrc = crc.getValue();
                    } catch (Exception ex) {
                    }
                }
            } catch (Exception ex) {
                artworkBinaryData = null;
            }
            UiUtils.Size srcSize;
            if (artwork == null) {
                srcSize = UiUtils.getImageSize(ctx, drawableRes);
            } else {
                srcSize = AppUtils.decodeByteArraySize(artworkBinaryData, null);
            }
            float scale = srcSize.width / (float) srcSize.height;
            int s = Math.round(expectedAlbumArtWidth / scale);
            r2.f_2 requestOptions;
            if (circle) {
                requestOptions = r2.f_2.l0();
            } else if (cornerRadius == 0) {
                requestOptions = r2.f_2.k0();
            } else {
                requestOptions = new r2.f_2().h0(new i2.z_2(cornerRadius));
            }
            GlideUtils
                    .getRequestManager(ctx)
                    .load(artwork == null ? Integer.valueOf(drawableRes) : artwork)
                    .override(expectedAlbumArtWidth, s)
                    .apply(requestOptions)
                    .into(new s2.g_2<Drawable>() {
                        @Override
                        public void c(Drawable drawable, t2.b_2<? super Drawable> transition) {
                            callback.onLoaded(drawable);
                        }
                    });
        }

        /**
         * Fills metadata from the media store and then resolves the neighbor tracks. The engine
         * and its playlist must already exist.
         */
        void load(String filePath) {
            loadTrackInfo(filePath, this);
            updateNeighbors();
        }

        /**
         * Both indexes must be non-negative; -100 for an empty queue leaves the neighbors
         * unchanged. When a neighbor is the current track, for example in a one-track playlist,
         * this object is reused instead of querying again.
         */
        void updateNeighbors() {
            int nextIndex = instance.nextIndex(true);
            int previousIndex = instance.previousIndex();

            if (nextIndex >= 0 && previousIndex >= 0) {
                if (nextIndex == instance.getCurrentTrackId()) {
                    nextTrack = this;
                } else {
                    nextTrack = new TrackInfo();
                    loadTrackInfo(instance.playlist.getPath(nextIndex), nextTrack);
                }
                if (previousIndex == instance.getCurrentTrackId()) {
                    previousTrack = this;
                } else {
                    previousTrack = new TrackInfo();
                    loadTrackInfo(instance.playlist.getPath(previousIndex), previousTrack);
                }
            }
        }

        public interface ArtworkCallback {
            void onLoaded(Drawable drawable);
        }
    }

    /**
     * The producer's decoder doubles as the current TrackInfo. This returns null before the
     * threads start, and also before the first track is opened.
     */
    public TrackInfo getCurrentTrack() {
        if (producerThread == null) {
            return null;
        }
        return producerThread.decoder;
    }

    public enum RepeatMode {
        Off,
        One,
        All,
    }

    public enum ShuffleMode {
        ON,
        OFF,
    }

    public static class PlaybackEvent {
        public Object payload = null;

        public enum EventType {
            Nothing,
            UnauthorizedApp,
            WrongEngineState,
            EMPTY_QUEUE,
            AudioFocusNotReceived,
            END_OF_QUEUE,
            ObjectPass,
            Error,
            DeviceOffLine,
        }

        public EventType type = EventType.Nothing;
        public String message = "";
        public String detail = "";
        public Exception exception = null;

        public PlaybackEvent(EventType t, String message, String detail, Exception ex) {
            this.type = t;
            this.message = message;
            this.detail = detail;
            exception = ex;
        }

        public PlaybackEvent(PlaybackEvent.EventType t, String detail) {
            this.type = t;
            this.message = "";
            this.detail = detail;
            exception = null;
        }
    }

    /**
     * Callbacks from the engine to the UI, many of them invoked from worker threads. uiListener
     * posts only onPlayStateChanged and onTrackInfo to the main looper; the rest arrive on the
     * calling thread.
     */
    public interface PlaybackListener {
        void onReset();

        void onSoundEffectChanged(boolean enabled, String name, Integer selectedIndex, Class initiator);

        void onNormalizeProgress(String fileName, int progressPercent);

        void onRepeatModeChanged(RepeatMode newRepeatMode);

        void onTrackClosed(String fileName);

        void onShuffleChanged(PlaybackEngine.ShuffleMode newShuffleMode);

        void onPlayStateChanged(String trackInfo, boolean playing);

        void onTrackInfo(TrackInfo params);

        void onInitialized();

        void onBusyChanged(boolean isBusy);

        void onSeekbarSamples(String fileName, boolean portraitMode, int bucketOffset, short[] buckets, int bucketCount);

        void onPositionChanged(String fileName, long position, long duration);

        void onEvent(PlaybackEvent event);
    }

    /**
     * Sits between the engine and the caller's listener. It adds saving of position and play
     * order, media session updates, and the reporting checks in onPositionChanged.
     */
    private PlaybackEngine.PlaybackListener uiListener = new PlaybackEngine.PlaybackListener() {
        @Override
        public void onInitialized() {
            listener.onInitialized();
            // Opens the current track as soon as the producer is ready, starting playback only
            // when the engine was created in debug mode.
            playNavigation(TrackNavigation.Current, debugMode, true, true);
        }

        @Override
        public void onBusyChanged(boolean isBusy) {
            // Saves the play order at the playlist's current position each time the busy state
            // changes.
            int playingPlayOrder = playlist.getPlayOrderAt(playlist.getPosition());
            Settings2.from(AppUtils.getContext()).write(Settings2.PreferenceKey.Engine_LastPlayingPlayOrder, playingPlayOrder, true);
            listener.onBusyChanged(isBusy);
        }

        @Override
        public void onPlayStateChanged(String track, boolean playing) {
            // Posted to the main thread because the fade and producer threads call this method.
            new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    updateMediaSession(false, true);
                    listener.onPlayStateChanged(track, playing);
                }
            }.sendEmptyMessage(0);
        }

        @Override
        public void onTrackInfo(TrackInfo params) {
            new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    updateMediaSession(true, true);
                    listener.onTrackInfo(params);
                }
            }.sendEmptyMessage(0);

            if (readyToPlay) {
                // first track after start: restore the last saved position
                readyToPlay = false;
                seekToPercent(Settings2.from(AppUtils.getContext()).read(Settings2.PreferenceKey.Engine_LastPlaybackPositionPercentage, Float.class).floatValue(), false);
            } else {
                // For every later track, saves its play order and resets the saved position to
                // zero so a restart begins at the top of that track.
                int playingPlayOrder = playlist.getPlayOrderAt(playlist.getPosition());
                Settings2.from(AppUtils.getContext()).write(Settings2.PreferenceKey.Engine_LastPlayingPlayOrder, playingPlayOrder, false).write(Settings2.PreferenceKey.Engine_LastPlaybackPositionPercentage, 0.0f, true);
                UiUtils.logInfoFormat("--->>> LastPlayingPlayOrder = %d", playingPlayOrder);
            }
        }

        @Override
        public void onPositionChanged(String fileName, long position, long duration) {
            // Each position report also refreshes the media session state as playing.
            if (mediaSession != null && playbackStateBuilder != null) {
                mediaSession.setPlaybackState(playbackStateBuilder.setState(PlaybackStateCompat.STATE_PLAYING, position, 1.0f).build());
            }

            // Saves only when position/3600 rounds to a multiple of 3. Example: positions from
            // 9000 to 12599 ms round to 3 and save, while 12600 ms rounds to 4 and does not. With
            // reports about every 500 ms, that gives several saves in each such 3.6 s window.
            int pos = Math.round(position / 3600f);
            if (!readyToPlay && pos % 3 == 0) {
                Settings2.from(AppUtils.getContext()).write(Settings2.PreferenceKey.Engine_LastPlaybackPositionPercentage, (float) ((double) position / (double) duration), true);
                // Without a purchase and without a network connection, playback fades out,
                // DeviceOffLine is raised, and this position is not forwarded to the listener.
                if (AppService.getInstance().purchased == false && AppUtils.isNetworkConnected() == false) {
                    fadeOutAndRun(true, null);
                    PlaybackEvent event = new PlaybackEvent(PlaybackEvent.EventType.DeviceOffLine, null);
                    onEvent(event);
                    return;
                }
                // The same environment checks as in the constructor, but here the app exits
                // without delay.
                boolean isDebuggable = (0 != (AppUtils.getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
                boolean isAdbEnabled = Settings.Secure.getInt(AppUtils.getContext().getContentResolver(), Settings.Secure.ADB_ENABLED, 0) == 1;
                boolean isRooted = new n7.b_2(AppUtils.getContext()).n();
                final boolean isEmulator = AppUtils.isEmulator();

                if (isRooted || isDebuggable || isAdbEnabled || isEmulator) {
                    AppUtils.logException(new Exception("temp"));
                    AppUtils.exitApp(true);
                }
            }

            listener.onPositionChanged(fileName, position, duration);
        }

        @Override
        public void onEvent(PlaybackEvent event) {
            // Kept so getLastEvent can return it to code that attaches after the event has fired.
            lastEvent = event;
            listener.onEvent(event);
        }

        @Override
        public void onReset() {
            listener.onReset();
        }

        @Override
        public void onSoundEffectChanged(boolean enabled2, String name, Integer selectedIndex, Class initiator) {
            listener.onSoundEffectChanged(enabled2, name, selectedIndex, initiator);
        }

        @Override
        public void onNormalizeProgress(String fileName, int progress) {
            listener.onNormalizeProgress(fileName, progress);
        }

        @Override
        public void onRepeatModeChanged(RepeatMode newRepeatMode) {
            listener.onRepeatModeChanged(newRepeatMode);
        }

        @Override
        public void onTrackClosed(String fileName) {
            listener.onTrackClosed(fileName);
        }

        @Override
        public void onShuffleChanged(ShuffleMode newShuffleMode) {
            listener.onShuffleChanged(newShuffleMode);
        }

        @Override
        public void onSeekbarSamples(String filePath, boolean portraitMode, int bucketOffset, short[] buckets, int bucketCount) {
            listener.onSeekbarSamples(filePath, portraitMode, bucketOffset, buckets, bucketCount);
        }
    };

    /**
     * Fires when the scheduled alarm time arrives. It fades playback out gradually, and when
     * alarmRepeat is set it exits the app after the fade; fadeOutAndRun runs that callback at once
     * if nothing is playing. It also resets the settings panel on the UI thread.
     */
    private Handler timerHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            instance.fadeOutAndRun(false, new AsyncCallback() {
                @Override
                public void onComplete(Object[] result, Exception e) {
                    if (alarmRepeat) {
                        AppUtils.exitApp(true);
                    }
                }
            });
            if (MainActivity.getInstance() != null) {
                MainActivity.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            SettingsPanel.getInstance().reset();
                        } catch (Exception ex) {
                        }
                    }
                });
            }
            return false;
        }
    });

    /**
     * Replaces any earlier alarm. Example: at 23:30, scheduling 07:15 finds today's 07:15 already
     * past, moves it to tomorrow, and posts with a delay of 7 h 45 min, which is 27900000 ms.
     * Returns whether the Handler accepted the message.
     */
    public boolean scheduleAlarm(int hour, int minute, boolean repeat) {
        cancelScheduled();
        alarmRepeat = repeat;
        this.scheduledHour = hour;
        this.scheduledMinute = minute;
        Calendar calendar = Calendar.getInstance();
        long currentTime = new Date().getTime();
        GregorianCalendar schedTime = new GregorianCalendar(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), hour, minute, 0);
        if (schedTime.getTimeInMillis() <= currentTime) {
            // tomorrow
            schedTime.add(Calendar.DATE, 1);
        }
        long duration = schedTime.getTimeInMillis() - currentTime;
        scheduledTimeMs = schedTime.getTimeInMillis();
        return timerHandler.sendEmptyMessageDelayed(0, duration);
    }

    /**
     * Cycles Off, then All, then One, then back to Off, and tells the listener.
     */
    public void cycleRepeatMode() {
        if (instance.repeatMode == RepeatMode.Off) {
            instance.repeatMode = RepeatMode.All;
        } else if (instance.repeatMode == RepeatMode.All) {
            instance.repeatMode = RepeatMode.One;
        } else if (instance.repeatMode == RepeatMode.One) {
            instance.repeatMode = RepeatMode.Off;
        }
        listener.onRepeatModeChanged(instance.repeatMode);
    }

    /**
     * Rebuilds the shuffle order before refreshing the neighbors, since they are computed through
     * it. A track must already be open, because getCurrentTrack is dereferenced.
     */
    public void cycleShuffleMode() {
        if (shuffleMode == ShuffleMode.OFF) {
            shuffleMode = ShuffleMode.ON;
        } else if (shuffleMode == ShuffleMode.ON) {
            shuffleMode = ShuffleMode.OFF;
        }
        rebuildShuffleOrder();
        getCurrentTrack().updateNeighbors();
        listener.onShuffleChanged(shuffleMode);
    }

    public boolean isShuffleOn() {
        return shuffleMode == ShuffleMode.ON;
    }

    /**
     * Returns true whenever neither A2DP nor a wired headset is active, so the built-in speaker
     * counts as no output device.
     */
    public boolean isNoOutputDevice() {
        if (audioManager.isBluetoothA2dpOn()) {
            return false;
        } else if (audioManager.isWiredHeadsetOn()) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * seekSamples is passed to AudioDecoder.open as the audio track index, and startOffset as the
     * initial seek in milliseconds. -1 in each means the first audio track and no seek.
     */
    static class PlayRequest {
        int trackIndex = 0;
        TrackNavigation navigation = null;
        boolean autoPlay = false;
        boolean fromUser = false;
        int seekSamples = -1;
        long startOffset = -1;

        PlayRequest(int trackIndex, TrackNavigation navigation, boolean autoPlay, boolean fromUser) {
            this.trackIndex = trackIndex;
            this.navigation = navigation;
            this.autoPlay = autoPlay;
            this.fromUser = fromUser;
        }
    }

    /**
     * Adds the extractor and codec to a TrackInfo, so opening a file fills in the same object the
     * UI displays.
     */
    private static class AudioDecoder extends TrackInfo {

        private interface DecodeCallback {
            void onSamples(short[] samples, long presentationTimeMs);

            void onFormatChanged();

            void onSeeked();

            void onError(Exception ex);

            boolean shouldContinue();
        }

        MediaExtractor extractor = null;
        int trackIndex = -1;
        MediaFormat format = null;
        MediaCodec codec = null;
        /**
         * -1 means no seek. seekToPercent sets it from other threads, and decodeLoop consumes it
         * and resets it.
         */
        long pendingSeekMs = -1;
        /**
         * Position in milliseconds where decoding last started or seeked. getPlaybackPositionMs
         * adds the time the track has played since then.
         */
        long currentPosition = 0;
        /**
         * Time of the last seek that was accepted. seekToPercent uses it to throttle seeks to one
         * per 300 ms.
         */
        long lastUpdate = 0;
        String mime = "";
        /**
         * open never throws. Callers check this field instead, and the producer rethrows it.
         */
        Exception openError = null;

        /**
         * Checks the file exists and is not a .wav file. It optionally loads metadata, filling
         * gaps from embedded tags, the file name and the parent folder. It then selects an audio
         * track and configures a decoder for it without starting it. Any failure leaves the
         * exception in openError and releases what was already created.
         */
        public static AudioDecoder open(String filePath, boolean loadMetaData, int trackIndex, long pendingSeekMs) {
            AudioDecoder decoder = null;
            try {
                decoder = new AudioDecoder();
                decoder.filePath = filePath;

                File f = new File(filePath);
                if (!f.exists()) {
                    throw new Exception(String.format(Locale.US, "File path=[%s] NOT Found!", filePath));
                }

                String ext = UiUtils.getExtension(filePath, false);
                // Rejection is by file extension, compared in lower case.
                if (ext.toLowerCase().equals("wav")) {
                    throw new Exception("Wave File Not Supported!");
                }

                if (loadMetaData) {
                    decoder.load(filePath);
                    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                    retriever.setDataSource(filePath);
                    // The duration string is in milliseconds and is truncated to whole seconds. A
                    // missing value makes Integer.valueOf throw, which ends up in openError.
                    decoder.durationSec = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) / 1000;
                    if (decoder.title == null || decoder.title.length() == 0) {
                        decoder.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                        if (decoder.title == null || decoder.title.length() == 0) {
                            decoder.title = UiUtils.getFileNameWithoutExtension(f);
                        }
                    }
                    if (decoder.album == null || decoder.album.length() == 0) {
                        decoder.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                        if (decoder.album == null || decoder.album.length() == 0) {
                            // fall back to the parent folder name
                            String[] parts = filePath.split("/");
                            // Example: /sdcard/Music/Live/song.mp3 yields Live. A bare file name
                            // with no slash gives one part and leaves the album as it was.
                            if (parts.length >= 2) {
                                decoder.album = parts[parts.length - 2];
                            }
                        }
                    }
                    if (decoder.artist == null || decoder.artist.length() == 0) {
                        decoder.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                        decoder.artist = AppUtils.nonEmptyOrDefault(decoder.artist);
                    }

                    if (decoder.composer == null || decoder.composer.length() == 0) {
                        decoder.composer = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_COMPOSER);
                    }
                    if (decoder.year == null || decoder.year.length() == 0) {
                        decoder.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
                    }
                    retriever.release();
                }
                decoder.extractor = new MediaExtractor();
                decoder.extractor.setDataSource(decoder.filePath);

                // A negative index picks the first track whose MIME type starts with audio/.
                // Otherwise the given index is used without checking its type.
                if (trackIndex <= -1) {
                    for (int i = 0; i < decoder.extractor.getTrackCount(); i++) {
                        MediaFormat trackFormat = decoder.extractor.getTrackFormat(i);
                        String mime = trackFormat.getString(MediaFormat.KEY_MIME);
                        if (mime.startsWith("audio/")) {
                            decoder.trackIndex = i;
                            decoder.format = trackFormat;
                            decoder.mime = mime;
                            decoder.extractor.selectTrack(i);
                            break;
                        }
                    }
                } else {
                    decoder.trackIndex = trackIndex;
                    decoder.format = decoder.extractor.getTrackFormat(trackIndex);
                    decoder.mime = decoder.format.getString(MediaFormat.KEY_MIME);
                    decoder.extractor.selectTrack(trackIndex);
                }
                if (decoder.format == null) {
                    throw new Exception("MediaFormat Not Found!");
                }
                if (decoder.mime == null || decoder.mime.length() == 0) {
                    throw new Exception("Mime Not Found!");
                }
                decoder.sampleRate = decoder.format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                decoder.channelCount = decoder.format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                // KEY_DURATION is in microseconds, so 240000000 becomes 240000 ms.
                decoder.durationMs = decoder.format.getLong(MediaFormat.KEY_DURATION) / 1000;
                // A non-negative offset makes decodeLoop seek there before feeding any input.
                decoder.pendingSeekMs = pendingSeekMs;
                decoder.currentPosition = 0;
                // The codec is configured but not started; decodeLoop starts it.
                decoder.codec = MediaCodec.createDecoderByType(decoder.mime);
                decoder.codec.configure(decoder.format, null, null, 0);

            } catch (Exception ex) {
                decoder.openError = ex;
                release(decoder);
                AppUtils.logException(ex);
            }

            return decoder;
        }

        /**
         * Each part is released in its own try block, so a failure on the extractor still lets the
         * codec be released.
         */
        public static void release(AudioDecoder decoder) {
            try {
                if (decoder.extractor != null) {
                    decoder.extractor.release();
                }
            } catch (Exception ex) {
                AppUtils.logException(ex);
            }
            try {
                if (decoder.codec != null) {
                    decoder.codec.release();
                }
            } catch (Exception ex) {
                AppUtils.logException(ex);
            }
        }
    }

    /**
     * One AudioTrack together with the volume the engine applies to it. frameOffset is the
     * playback head position at the last seek, which the position calculation subtracts.
     */
    private static class AudioOutput {
        AudioTrack track = null;
        float volume = 0.0f;
        int frameOffset = 0;
        Exception initError = null;

        /**
         * Builds a streaming stereo 16-bit track at the decoder's sample rate, using the minimum
         * buffer size, and starts it at full volume. Failures are stored in initError, and the
         * partly built output is released.
         */
        public static AudioOutput create(AudioDecoder decoder) {
            AudioOutput audioOutput = null;
            try {
                audioOutput = new AudioOutput();
                audioOutput.initError = null;

                int bufferSize = AudioTrack.getMinBufferSize((int) decoder.sampleRate, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
                // Before Android 6 the deprecated stream-type constructor is used; from then on a
                // builder with media and music attributes.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    audioOutput.track = new AudioTrack(AudioManager.STREAM_MUSIC, (int) decoder.sampleRate, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
                } else {
                    audioOutput.track = new AudioTrack.Builder()
                            .setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
                            .setAudioFormat(new AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT).setSampleRate((int) decoder.sampleRate).setChannelMask(AudioFormat.CHANNEL_OUT_STEREO).build())
                            .setBufferSizeInBytes(bufferSize)
                            .build();
                }
                audioOutput.volume = 1.0f;

                PlaybackEngine.applyVolume(audioOutput);
            } catch (Exception ex) {
                AppUtils.logException(ex);
                audioOutput.initError = ex;
                release(audioOutput);
            }

            return audioOutput;
        }

        /**
         * Flushes before stopping so queued audio is dropped rather than played out. stop is
         * called only while the track is playing. Any failure, including a track that was never
         * created, is only logged.
         */
        public static void release(AudioOutput audioOutput) {
            try {
                audioOutput.track.flush();
                if (audioOutput.track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                    UiUtils.logInfo("audioTrack.stop------------------------------");
                    audioOutput.track.stop();
                }
                audioOutput.track.release();
            } catch (Exception ex) {
                AppUtils.logException(ex);
            }
        }
    }

    /**
     * Opens one track per loop pass and decodes it into sampleQueue. After a track ends or fails,
     * it queues the next one itself unless a request is already pending.
     */
    private static class ProducerThread extends Thread {
        private WaitNotifyLock messageQueue = new WaitNotifyLock("Producer");
        private AsyncCallback doneCallback = null;
        private ThreadState threadState = ThreadState.Nothing;
        private PlayRequest currentRequest = null;

        private AudioDecoder decoder = null;
        private AudioOutput audioOutput = null;
        private boolean errorOccurred = false;
        /**
         * Incremented on each failure and cleared only when it reaches the playlist size, at which
         * point the queue is reloaded from the library.
         */
        private int failureCount = 0;

        enum ThreadState {
            Nothing,
            PauseThread,
            ExitThread,
        }

        /**
         * A pause state is consumed and the thread blocks until it is notified. The method returns
         * false only if an exit was requested during that wait.
         */
        public boolean shouldContinue() {
            try {
                if (threadState == ThreadState.PauseThread) {
                    threadState = ThreadState.Nothing;
                    messageQueue.awaitLocked(instance.messageToken, 1116);
                    return threadState != ThreadState.ExitThread;
                }
            } catch (Exception ex) {
                AppUtils.logException(ex);
            }
            return true;
        }

        /**
         * The state is set before the wake-up so the woken thread sees ExitThread.
         */
        public void requestExit(AsyncCallback callback) {
            doneCallback = callback;
            threadState = ProducerThread.ThreadState.ExitThread;
            messageQueue.notifyLocked(instance.messageToken, 1236);
        }

        @Override
        public void run() {
            android.os.Process.setThreadPriority(android.os.Process.myTid(), android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
            instance.playState = PlayState.Initialized;
            instance.uiListener.onInitialized();

            // With an empty playlist the thread ends here without invoking doneCallback, so
            // release finishes through its timeout.
            if (instance.playlist.getTotalCount() <= 0) {
                instance.uiListener.onEvent(new PlaybackEvent(PlaybackEvent.EventType.EMPTY_QUEUE, null));
                return;
            }
            // Stores the CRCs of two package entries named by the DSP manager. DSP configuration
            // receives them as decimal strings. Any failure leaves the remaining values at zero.
            instance.dumpCrc = 0;
            try (ZipFile zipFile = new ZipFile(AppUtils.getContext().getPackageCodePath())) {
                ZipEntry zipEntry = zipFile.getEntry(instance.dspManager.getDump());
                instance.dumpCrc = zipEntry.getCrc();
                instance.dump2Crc = 0;
                zipEntry = zipFile.getEntry(instance.dspManager.getDump2());
                instance.dump2Crc = zipEntry.getCrc();
            } catch (Exception ex) {
            }
            while (threadState != ThreadState.ExitThread) {
                try {
                    int debuggable = (AppUtils.getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE);
                    boolean isAdbEnabled = Settings.Secure.getInt(AppUtils.getContext().getContentResolver(), Settings.Secure.ADB_ENABLED, 0) == 1;
                    boolean isRooted = new n7.b_2(AppUtils.getContext()).n();
                    final boolean isEmulator = AppUtils.isEmulator();

                    if (isRooted || isAdbEnabled || debuggable != 0 || isEmulator) {
                        AppUtils.logException(new Exception("temp"));
                        AppUtils.exitApp(true);
                    }

                    // Waits only when no request is queued, so a request posted while the previous
                    // track was closing is picked up at once.
                    if (instance.pendingRequest == null) {
                        messageQueue.awaitLocked(instance.messageToken, 1037);
                    }

                    // The request is taken and cleared under stateLock, so a request arriving
                    // afterwards stays queued for the next pass.
                    synchronized (instance.stateLock) {
                        currentRequest = instance.pendingRequest;
                        instance.playlist.setPosition(currentRequest.trackIndex);
                        instance.pendingRequest = null;
                    }

                    this.errorOccurred = false;
                    instance.lastPosition = 0;

                    String filePath = instance.playlist.getPath(currentRequest.trackIndex);
                    // Metadata is loaded here, and the request's track index and start offset are
                    // passed through.
                    decoder = AudioDecoder.open(filePath, true, currentRequest.seekSamples, currentRequest.startOffset);
                    if (decoder.openError != null) {
                        throw decoder.openError;
                    }
                    audioOutput = AudioOutput.create(decoder);
                    if (audioOutput.initError != null) {
                        throw audioOutput.initError;
                    }

                    instance.dspManager.configure(decoder.sampleRate, String.format(Locale.US, "%d", instance.dumpCrc), String.format(Locale.US, "%d", instance.dump2Crc), Settings2.from(AppUtils.getContext()).read(Settings2.PreferenceKey.LastSelectedPresetName, String.class), PlaybackEngine.class);
                    instance.configureTrackPositionUpdates(true);
                    instance.playState = PlayState.FileOpened;

                    // The one-shot completionCallback runs once the new track is open and is then
                    // cleared.
                    instance.completionCallback = PlaybackEngine.takeCallback(instance.completionCallback);
                    instance.uiListener.onTrackInfo(decoder);
                    instance.uiListener.onPositionChanged(decoder.filePath, decoder.currentPosition, decoder.durationMs);

                    // Wakes the normalizer to analyze this file while playback starts.
                    instance.normalizerThread.messageQueue.notifyLocked(instance.messageToken, 1073);
                    if (shouldContinue() == false) {
                        break;
                    }

                    // Set only while no threshold exists yet: 5 s of audio when no activity is
                    // present, and 1.5 s otherwise. Example: at 44100 Hz that is 220500 or 66150
                    // frames.
                    if (instance.pendingSeekSamples <= 0) {
                        instance.setSeekThreshold(MainActivity.getInstance() == null ? 5.0f : 1.5f);
                    }

                    // Held in an array so onFormatChanged can update the channel count that
                    // onSamples uses.
                    final int[] channels = new int[]{decoder.channelCount};

                    decodeLoop(decoder, new AudioDecoder.DecodeCallback() {
                        @Override
                        public void onSamples(short[] samples, long timestamp) {
                            try {
                                short[] processedSamples = instance.dspManager.process(samples, channels[0]);
                                synchronized (instance.sampleQueue) {
                                    instance.sampleQueue.add(new SampleChunk(processedSamples, 0, timestamp));
                                    instance.sampleCounter += processedSamples.length / channels[0];
                                }

                                // With autoPlay, playback starts once 15 chunks are buffered. The
                                // consumer's resumeSignal makes it start the fade-in after its
                                // next write.
                                if (currentRequest.autoPlay && instance.sampleQueue.size() >= 15) {
                                    // enough buffered: start playback with a fade in
                                    currentRequest.autoPlay = false;
                                    instance.consumerThread.resumeSignal = true;
                                    instance.consumerThread.messageQueue.notifyLocked(instance.messageToken, 1118);
                                } else if (instance.sampleCounter >= instance.pendingSeekSamples) {
                                    instance.consumerThread.messageQueue.notifyLocked(instance.messageToken, 438);
                                    if (threadState == ThreadState.Nothing && instance.pendingRequest == null) {
                                        messageQueue.awaitLocked(instance.messageToken, 1131);
                                    }
                                } else if (instance.sampleQueue.size() >= 1) {
                                    instance.consumerThread.messageQueue.notifyLocked(instance.messageToken, 438);
                                }
                            } catch (Exception ex) {
                                AppUtils.logException(ex);
                            }
                        }

                        @Override
                        public void onFormatChanged() {
                            decoder.format = decoder.codec.getOutputFormat();
                            decoder.sampleRate = decoder.format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                            int state;
                            if (audioOutput != null) {
                                state = audioOutput.track.getPlayState();
                                AudioOutput.release(audioOutput);
                            } else {
                                state = 0;
                            }
                            audioOutput = AudioOutput.create(decoder);
                            if (audioOutput.initError == null && state == AudioTrack.PLAYSTATE_PLAYING) {
                                audioOutput.track.play();
                            }
                            instance.dspManager.configure(decoder.sampleRate, String.format(Locale.US, "%d", instance.dumpCrc), String.format(Locale.US, "%d", instance.dump2Crc), Settings2.from(AppUtils.getContext()).read(Settings2.PreferenceKey.LastSelectedPresetName, String.class), PlaybackEngine.class);
                            instance.configureTrackPositionUpdates(true);
                            channels[0] = decoder.channelCount = decoder.codec.getOutputFormat().getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                        }

                        @Override
                        public void onSeeked() {
                            synchronized (instance.sampleQueue) {
                                instance.sampleCounter = 0;
                                instance.sampleQueue.clear();
                            }
                            audioOutput.track.flush();
                            audioOutput.frameOffset = audioOutput.track.getPlaybackHeadPosition();
                            instance.configureTrackPositionUpdates(true);
                            if (instance.videoPlayerView != null) {
                                instance.videoPlayerView.seekTo(decoder.currentPosition);
                            }
                        }

                        @Override
                        public void onError(Exception ex) {
                            try {
                                errorOccurred = true;
                                failureCount++;
                                instance.lastPosition = 0;
                                instance.playState = PlayState.Error;

                                PlaybackEvent event = new PlaybackEvent(PlaybackEvent.EventType.Error, decoder.filePath, "", ex);
                                instance.uiListener.onEvent(event);
                            } catch (Exception ex2) {
                                AppUtils.logException(ex2);
                            }
                        }

                        @Override
                        public boolean shouldContinue() {
                            if (threadState == ThreadState.PauseThread && instance.pendingRequest == null) {
                                messageQueue.awaitOnce(true, 12344);
                            }
                            return (threadState == ThreadState.Nothing || threadState == ThreadState.PauseThread) && instance.pendingRequest == null;
                        }
                    });

                    // let the AudioTrack play out what it already holds
                    int lastPlaybackHeadPosition = -1;
                    if (audioOutput.track.getState() != AudioTrack.STATE_UNINITIALIZED) {
                        // Polls every 300 ms until the head position stops moving, meaning the
                        // track has played its buffer. A new request or an exit ends the wait
                        // early.
                        while (audioOutput.track.getPlaybackHeadPosition() != lastPlaybackHeadPosition) {
                            if ((threadState != ThreadState.Nothing && threadState != ThreadState.PauseThread) || instance.pendingRequest != null || !shouldContinue()) {
                                break;
                            }
                            lastPlaybackHeadPosition = audioOutput.track.getPlaybackHeadPosition();
                            Thread.sleep(300);
                            UiUtils.logInfo("waiting for at internal buffer in AudioTrack to be cleared.....");
                        }
                    }
                } catch (Exception ex) {
                    // Covers failures before or outside decodeLoop, such as open or output errors,
                    // with the same bookkeeping as onError.
                    try {
                        errorOccurred = true;
                        failureCount++;
                        instance.lastPosition = 0;
                        instance.playState = PlayState.Error;
                        instance.uiListener.onEvent(new PlaybackEvent(PlaybackEvent.EventType.Error, decoder.filePath, "", ex));
                    } catch (Exception ignored) {
                    }
                    AppUtils.logException(ex);
                } finally {
                    // On exit the per-track cleanup is skipped and the loop ends.
                    if (threadState == ThreadState.ExitThread) {
                        break;
                    }
                    try {
                        // Pausing the consumer first keeps it from writing into the output that is
                        // released below.
                        instance.consumerThread.requestPause(null);
                        // If the normalizer is busy with this track, it is told to close, and this
                        // thread waits until the normalizer's finally block signals on
                        // secondaryQueue.
                        if (!instance.normalizerThread.messageQueue.isWaiting()) {
                            instance.normalizerThread.state = NormalizerThread.NormalizerState.CloseTrack;
                            try {
                                instance.normalizerThread.secondaryQueue.awaitLocked(instance.messageToken, 1192);
                            } catch (Exception ignored) {
                            }
                        }
                        instance.playState = PlayState.FileClosed;
                        AudioDecoder.release(decoder);
                        AudioOutput.release(audioOutput);
                        synchronized (instance.sampleQueue) {
                            instance.sampleCounter = 0;
                            instance.sampleQueue.clear();
                        }
                        // Runs stopCallback, if one is set, after the track is closed.
                        PlaybackEngine.takeCallback(instance.stopCallback);
                        instance.uiListener.onTrackClosed(decoder.filePath);
                        // Advances automatically unless a request is already queued. After a
                        // failure the same direction is kept, so a failing Previous keeps stepping
                        // back. fromUser false lets nextIndex apply the repeat mode.
                        if (failureCount < instance.playlist.getTotalCount()) {
                            synchronized (instance.stateLock) {
                                if (instance.pendingRequest == null) {
                                    TrackNavigation navigation = TrackNavigation.Next;
                                    if (this.errorOccurred && currentRequest.navigation != TrackNavigation.Current) {
                                        navigation = currentRequest.navigation;
                                    }
                                    instance.playNavigation(navigation, true, false, true);
                                }
                            }
                        } else {
                            // every track failed: reset the queue
                            instance.setQueueFromLibrary(null, null, MusicLibraryPanel.ListType.Track, -1, null, false, false, null);
                            // Starts the failure count again for the newly loaded queue.
                            failureCount = 0;
                        }
                    } catch (Exception ex) {
                        AppUtils.logException(ex);
                    }
                }
            }

            if (instance != null) {
                instance.playState = PlayState.Released;
            }
            doneCallback = PlaybackEngine.takeCallback(doneCallback);
            UiUtils.logInfo("ThreadProducer Stoped..");
        }
    }

    /**
     * Copies queued chunks into the current AudioTrack. It starts paused and waits whenever the
     * queue is empty, a pause is requested or a new request is pending.
     */
    private static class ConsumerThread extends Thread {
        private enum ConsumerState {Nothing, PauseThread, ExitThread}

        private ConsumerState state = ConsumerState.PauseThread;
        private boolean resumeSignal = false;
        private final WaitNotifyLock messageQueue = new WaitNotifyLock("Consumer");
        private AsyncCallback pauseCallback = null;
        private AsyncCallback exitCallback = null;
        int writeResult = 0;
        int idleCount = 0;

        /**
         * Holds the same lock as the consumer's wait check, so a pause cannot slip in between that
         * check and the wait. If the thread is already waiting, the callback runs at once;
         * otherwise it runs when the thread next reaches its wait.
         */
        public void requestPause(AsyncCallback callback) {
            synchronized (messageQueue) {
                if (messageQueue.isWaiting() == true) {
                    if (callback != null) {
                        callback.onComplete(null, null);
                    }
                    return;
                }
                pauseCallback = callback;
                state = ConsumerState.PauseThread;
            }
        }

        public void requestExit(AsyncCallback callback) {
            exitCallback = callback;
            state = ConsumerState.ExitThread;
            this.messageQueue.notifyLocked(instance.messageToken, 1338);
        }

        @Override
        public void run() {
            android.os.Process.setThreadPriority(android.os.Process.myTid(), android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

            while (state != ConsumerState.ExitThread) {
                try {
                    synchronized (messageQueue) {
                        // The state is set to Nothing before waiting, so a later notify resumes
                        // writing. Any pause callback runs just before the wait.
                        if (instance.sampleCounter == 0 || state == ConsumerState.PauseThread || instance.pendingRequest != null) {
                            state = ConsumerState.Nothing;
                            pauseCallback = PlaybackEngine.takeCallback(pauseCallback);
                            messageQueue.awaitNotify(instance.messageToken, 1279);
                        }
                    }
                    if (state == ConsumerState.ExitThread) {
                        break;
                    }
                    // Read on every pass because the producer replaces the output for each track
                    // and after a format change.
                    AudioOutput audioOutput = instance.producerThread.audioOutput;
                    SampleChunk audioSample;
                    synchronized (instance.sampleQueue) {
                        if (instance.sampleQueue.size() == 0) {
                            continue;
                        }
                        audioSample = instance.sampleQueue.get(0);
                    }
                    if (audioSample == null) {
                        continue;
                    }
                    // Writes only what remains after the offset. Example: a 4096-short chunk with
                    // offset 1024 writes 3072 shorts.
                    int sampleLength = audioSample.samples.length - audioSample.offset;
                    writeResult = audioOutput.track.write(audioSample.samples, audioSample.offset, sampleLength);

                    // A negative result is an error code, and the current track is reopened,
                    // playing again if it was playing.
                    if (writeResult < 0) {
                        instance.playNavigation(TrackNavigation.Current, audioOutput.track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING, false, true);
                        continue;
                    }
                    // When nothing is written and the track is not playing, each pass sleeps 10
                    // ms. After 100 such passes, about one second, the consumer pauses itself.
                    if (writeResult == 0 && instance.producerThread.audioOutput.track.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
                        idleCount++;
                        if (idleCount == 100) {
                            state = ConsumerState.PauseThread;
                            idleCount = 0;
                        } else {
                            Thread.sleep(10);
                        }
                    }
                    if (writeResult > 0) {
                        idleCount = 0;
                        synchronized (instance.sampleQueue) {
                            if (instance.sampleQueue.size() > 0) {
                                // A full write removes the chunk. A partial write replaces it with
                                // the same array and the offset moved past what was written.
                                if (writeResult == sampleLength) {
                                    instance.sampleQueue.remove(0);
                                } else {
                                    instance.sampleQueue.set(0, new SampleChunk(audioSample.samples, audioSample.offset + writeResult, audioSample.timestamp));
                                }
                                // Shorts are converted to frames. Example: 2048 shorts of stereo
                                // audio are 1024 frames.
                                instance.sampleCounter -= writeResult / instance.producerThread.decoder.channelCount;
                                // refill when the buffer runs low
                                if (instance.sampleCounter < instance.pendingSeekSamples / 4) {
                                    instance.producerThread.messageQueue.notifyLocked(instance.messageToken, 1306);
                                }
                            }
                        }
                    }
                    // The fade-in starts only after a write has succeeded, so the track has data
                    // when play is called.
                    if (resumeSignal) {
                        resumeSignal = false;
                        instance.smoothPlayPauseThread.startFadeIn();
                    }
                } catch (Exception ex) {
                    AppUtils.logException(ex);
                }
            }
            instance.playState = PlayState.Released;
            exitCallback = PlaybackEngine.takeCallback(exitCallback);
            UiUtils.logInfo("ThreadConsumer Stoped..");
        }
    }

    /**
     * Ramps volume in steps of 0.05 every 30 ms, about 20 steps or 600 ms for a full fade. It
     * starts the track at the beginning of a fade-in and pauses it at the end of a fade-out.
     */
    private static class SmoothPlayPauseThread extends Thread {
        private enum FadeState {Nothing, CloseAfterPause, ExitThread}

        WaitNotifyLock messageQueue = new WaitNotifyLock("SmoothPlayPause");

        float volumeStep;
        FadeState state = FadeState.Nothing;
        AsyncCallback completionCallback = null;

        /**
         * Starts at silence with a positive step and wakes the thread.
         */
        public void startFadeIn() {
            this.volumeStep = 0.05f;
            instance.producerThread.audioOutput.volume = 0.0f;
            PlaybackEngine.applyVolume(instance.producerThread.audioOutput);
            messageQueue.notifyLocked(instance.messageToken, 1407);
        }

        public void requestExit(AsyncCallback callback) {
            completionCallback = callback;
            state = FadeState.ExitThread;
            messageQueue.notifyLocked(instance.messageToken, 1499);
        }

        @Override
        public void run() {
            UiUtils.logInfo("ThreadPlayPause Started..");
            while (state != FadeState.ExitThread) {
                try {
                    // Waits while there is nothing to ramp, with the volume at 0 or 1. After
                    // waking it continues without re-checking, so an immediate fade-out that has
                    // already set the volume to 0 still reaches the pause below.
                    if (instance.producerThread.audioOutput == null || instance.producerThread.audioOutput.volume == 0.0f || instance.producerThread.audioOutput.volume == 1.0f) {
                        messageQueue.awaitLocked(instance.messageToken, 1422);
                        if (state == FadeState.ExitThread) {
                            break;
                        }
                    }
                    AudioOutput audioOutput = instance.producerThread.audioOutput;
                    PlaybackEngine.applyVolume(audioOutput);

                    // On a fade-in, the track starts playing at volume 0, the state becomes
                    // Playing, and the consumer and UI are notified before the ramp begins.
                    if (volumeStep > 0) {
                        instance.configureTrackPositionUpdates(true);
                        audioOutput.track.play();
                        instance.playState = PlayState.Playing;

                        instance.consumerThread.messageQueue.notifyLocked(instance.messageToken, 1609);
                        instance.uiListener.onPlayStateChanged(instance.producerThread.decoder.filePath, instance.producerThread.audioOutput.track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING);
                    }
                    // step the volume until it reaches 0 or 1
                    do {
                        Thread.sleep(30);
                        audioOutput.volume += volumeStep;
                        if (audioOutput.volume < 0.0f) {
                            audioOutput.volume = 0.0f;
                        } else if (audioOutput.volume > 1.0f) {
                            audioOutput.volume = 1.0f;
                        }
                        PlaybackEngine.applyVolume(audioOutput);
                    } while (audioOutput.volume > 0.0f && audioOutput.volume < 1.0f);
                    // At silence the track is paused and the state becomes Paused. The callback
                    // stashed by fadeOutAndRun runs here on this thread and is then cleared.
                    if (audioOutput.volume == 0.0f) {
                        audioOutput.track.pause();
                        instance.playState = PlayState.Paused;
                        instance.pendingCallback = PlaybackEngine.takeCallback(instance.pendingCallback);
                        instance.uiListener.onPlayStateChanged(instance.producerThread.decoder.filePath, instance.producerThread.audioOutput.track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING);
                    }
                } catch (Exception ex) {
                    AppUtils.logException(ex);
                }
            }
            instance.playState = PlayState.Released;
            completionCallback = PlaybackEngine.takeCallback(completionCallback);
            UiUtils.logInfo("ThreadSmoothPlayPause Stopped..");
        }
    }

    /**
     * Reduces decoded audio to a fixed number of peak buckets for the seekbar. All state is static
     * and is reset by initBuckets for each analyzed track.
     */
    private static class SeekerSampler {
        private static boolean landscape = false;
        private static int startIndex = 0;
        private static int readIndex = 0;
        private static int samples_2_Count = 0;
        private static int channelCount = 0;
        private static short peak = Short.MIN_VALUE;
        private static int bucketOffset = 0;
        private static short[] buckets = null;
        private static int bucketCount = 0;

        private static boolean lastWasEmpty = false;

        /**
         * Example: samples_2_Count 1000, stereo, readIndex 700, and a chunk of 1152 shorts, which
         * is 576 frames. readIndex becomes 1276, then bucketCount is 1 and readIndex wraps to 276.
         * dataIndex is (1000-700)*2=600, so the bucket is the larger of the running peak and the
         * maximum of samples 600 to 1151.
         */
        private static boolean accumulate(short[] samples) {
            startIndex = readIndex;
            readIndex += samples.length / channelCount;
            // Moves past the buckets the previous call wrote, so each call writes after the last
            // one.
            bucketOffset += bucketCount;
            bucketCount = (int) Math.floor(readIndex / (double) samples_2_Count);
            int dataIndex = ((samples_2_Count - startIndex) * channelCount);
            if (bucketCount > 0) {
                readIndex = readIndex % samples_2_Count;
                for (int i = 0; i < bucketCount; i++) {
                    int index = samples_2_Count * i + dataIndex;
                    short peak2 = instance.dspManager.getMaxSampleValue(samples, index, Math.min(samples_2_Count, samples.length - index));
                    if (peak2 > peak) {
                        peak = peak2;
                    }
                    buckets[bucketOffset + i] = peak;
                    peak = Short.MIN_VALUE;
                }
                lastWasEmpty = true;
                return true;
            } else {
                // No bucket completed, so this chunk's maximum is folded into the running peak.
                peak = (short) Math.max(instance.dspManager.getMaxSampleValue(samples, 0, samples.length), peak);
                lastWasEmpty = false;
                return false;
            }
        }

        /**
         * Returns false while the bucket-count setting is -1; the normalizer retries every 300 ms.
         * Frames per bucket equal whole seconds times rate divided by buckets. Example: 240000 ms
         * at 44100 Hz over 500 buckets gives 240*44100/500=21168.
         */
        private static boolean initBuckets(float totalSampleCount, long id3Duration, int channelCount) {
            int samplesToDraw = Settings2.from(AppUtils.getContext()).read(
                    AppUtils.isPortraitOrientation() ?
                            Settings2.PreferenceKey.SeekerControlSampleCount
                            : Settings2.PreferenceKey.SeekerControlSampleCountLandscape
                    , Integer.class);
            if (samplesToDraw == -1) {
                return false;
            }
            landscape = AppUtils.isPortraitOrientation();
            readIndex = 0;
            startIndex = 0;
            peak = Short.MIN_VALUE;
            bucketOffset = 0;
            if (SeekerSampler.buckets == null || SeekerSampler.buckets.length != samplesToDraw) {
                SeekerSampler.buckets = new short[samplesToDraw];
            }
            for (int i = 0; i < samplesToDraw; i++) {
                SeekerSampler.buckets[i] = 0;
            }
            bucketCount = 0;
            SeekerSampler.channelCount = channelCount;
            SeekerSampler.samples_2_Count = Math.round((Math.round((id3Duration / 1000) * totalSampleCount) / samplesToDraw));
            return true;
        }

        /**
         * Stores the peak of a last, partly filled bucket at the current offset. It returns false
         * when the last call had just completed a bucket.
         */
        private static boolean flushLast() {
            if (lastWasEmpty == false) {
                SeekerSampler.buckets[SeekerSampler.bucketOffset] = peak;
                SeekerSampler.bucketCount = 1;
                return true;
            }
            return false;
        }
    }

    /**
     * Decodes the current track a second time with its own decoder. It reports progress, finds the
     * peak sample for normalization and builds seekbar buckets, reusing a cached bucket file when
     * that file has the expected length.
     */
    private static class NormalizerThread extends Thread {

        private enum NormalizerState {Nothing, Restart, CloseTrack, ExitThread}

        private NormalizerState state = NormalizerState.Nothing;

        private WaitNotifyLock messageQueue = new WaitNotifyLock("T-Normalizer");
        private WaitNotifyLock secondaryQueue = new WaitNotifyLock("T-Normalizer-2");

        AsyncCallback completionCallback = null;

        private DataOutputStream sampleWriter = null;

        /**
         * The name combines the media store id, the file size in bytes and an orientation suffix,
         * so a changed file or orientation gets its own cache entry.
         */
        private File getSampleFile() {
            long length = new File(instance.producerThread.decoder.filePath).length();
            String fileName = String.format(Locale.US, "%d_%d%s.sbs", instance.producerThread.decoder.trackId, length, (AppUtils.isPortraitOrientation() ? "" : "_land"));
            File dir = new File(AppService.getInstance().getFilesDir() + "/SeekbarSamples");
            if (dir.exists() == false) {
                dir.mkdir();
            }
            return new File(dir.getAbsolutePath(), fileName);
        }

        /**
         * Reads big-endian shorts, matching DataOutputStream.writeShort. A trailing odd byte is
         * ignored. Returns null on a read error.
         */
        private short[] readSamples(File src) {
            short[] tmp = new short[(int) (src.length() / 2)];
            DataInputStream ds = null;
            try {
                ds = new DataInputStream(new FileInputStream(src));
                for (int i = 0; i < src.length() / 2; i++) {
                    tmp[i] = ds.readShort();
                }
                return tmp;
            } catch (Exception ex) {
                AppUtils.logException(ex);
                return null;
            } finally {
                if (ds != null) {
                    try {
                        ds.close();
                    } catch (Exception ex) {
                    }
                }
            }
        }

        /**
         * Both locks are signalled, so a producer waiting on secondaryQueue for this thread is
         * released too.
         */
        public void requestExit(AsyncCallback callback) {
            completionCallback = callback;
            state = NormalizerState.ExitThread;
            secondaryQueue.notifyLocked(instance.messageToken, 1647);
            messageQueue.notifyLocked(instance.messageToken, 1647);
        }

        @Override
        public void run() {
            while (state != NormalizerState.ExitThread) {
                AudioDecoder decoder = null;
                try {
                    // Restart skips the wait and analyzes the current track again right away.
                    if (state != NormalizerState.Restart) {
                        messageQueue.awaitLocked(instance.messageToken, 1539);
                    }
                    if (state == NormalizerState.ExitThread) {
                        break;
                    }
                    state = NormalizerState.Nothing;

                    // Uses the producer's track index and a start offset of 0, so decodeLoop first
                    // seeks to the start.
                    decoder = AudioDecoder.open(instance.producerThread.decoder.filePath, false, instance.producerThread.decoder.trackIndex, 0);

                    boolean doFetch = true;
                    final long[] totalSamplesProcessed = new long[]{0};
                    final short[] maxSampleValue = new short[]{Short.MIN_VALUE};
                    final int[] currentPercentage = new int[]{-1};

                    while (!SeekerSampler.initBuckets(decoder.sampleRate, decoder.durationMs, decoder.channelCount)) {
                        Thread.sleep(300);
                    }
                    File sampleFile = getSampleFile();
                    int controlSampleCount = Settings2.from(AppUtils.getContext()).read(AppUtils.isPortraitOrientation() ? Settings2.PreferenceKey.SeekerControlSampleCount : Settings2.PreferenceKey.SeekerControlSampleCountLandscape, Integer.class);
                    // Two bytes per bucket. Example: 500 buckets means a 1000-byte file.
                    long expectedLength = controlSampleCount * 2;
                    // delete an outdated sample file
                    if (expectedLength != sampleFile.length() || instance.producerThread.decoder.filePath.length() == 0) {
                        sampleFile.delete();
                    }
                    // A valid cache supplies both the peak and the waveform, reported at 100%
                    // without decoding.
                    if (sampleFile.exists()) {
                        short[] samples = readSamples(sampleFile);
                        maxSampleValue[0] = instance.dspManager.getMaxSampleValue(samples, 0, samples.length);
                        instance.dspManager.applyNormalizedValue(maxSampleValue[0]);
                        try {
                            instance.uiListener.onSeekbarSamples(decoder.filePath, AppUtils.isPortraitOrientation(), 0, samples, samples.length);
                            instance.uiListener.onNormalizeProgress(decoder.filePath, 100);
                        } catch (Exception ignored) {
                        }
                        doFetch = false;
                    } else if (instance.producerThread.decoder.filePath.length() > 0) {
                        sampleFile.createNewFile();
                        sampleWriter = new DataOutputStream(new FileOutputStream(sampleFile));
                    }
                    if (doFetch && decodeLoop(decoder, new AudioDecoder.DecodeCallback() {
                        @Override
                        public void onSamples(short[] samplesChunk, long presentationMs) {
                            if (maxSampleValue[0] <= Short.MAX_VALUE) {
                                short maxSampleValue2 = instance.dspManager.getMaxSampleValue(samplesChunk, 0, samplesChunk.length);
                                if (maxSampleValue2 > maxSampleValue[0]) {
                                    maxSampleValue[0] = maxSampleValue2;
                                }

                                // Percent equals frames processed times 100 divided by duration
                                // times rate. Example: 2205000 of 240000 ms at 44100 Hz (10584000
                                // frames) gives 20.8, reported as 21. The listener is called only
                                // when the percent changes.
                                totalSamplesProcessed[0] += (samplesChunk.length / instance.producerThread.decoder.channelCount);
                                double processed = totalSamplesProcessed[0] * 100;
                                double total = instance.producerThread.decoder.durationMs * instance.producerThread.decoder.sampleRate / 1000.0F;
                                int p = (int) Math.round(processed / total);
                                if (p != currentPercentage[0]) {
                                    currentPercentage[0] = p;
                                    instance.uiListener.onNormalizeProgress(instance.producerThread.decoder.filePath, p);
                                }
                            }

                            // Completed buckets go to the UI. They are also appended to the cache
                            // file, but only while it is shorter than the expected size.
                            if (SeekerSampler.accumulate(samplesChunk)) {
                                instance.uiListener.onSeekbarSamples(instance.producerThread.decoder.filePath, SeekerSampler.landscape, SeekerSampler.bucketOffset, SeekerSampler.buckets, SeekerSampler.bucketCount);

                                if (sampleWriter != null && sampleFile.length() < controlSampleCount * 2) {
                                    try {
                                        for (int i = 0; i < SeekerSampler.bucketCount; i++) {
                                            sampleWriter.writeShort(SeekerSampler.buckets[SeekerSampler.bucketOffset + i]);
                                        }
                                    } catch (Exception ex) {
                                        AppUtils.logException(ex);
                                    }
                                }
                            }
                        }

                        @Override
                        public void onFormatChanged() {
                        }

                        @Override
                        public void onSeeked() {
                        }

                        @Override
                        public void onError(Exception ex) {
                            AppUtils.logException(ex);
                        }

                        @Override
                        public boolean shouldContinue() {
                            // Analysis stops on Restart, CloseTrack or exit, and whenever the
                            // producer leaves its normal state.
                            return state == NormalizerState.Nothing && instance.producerThread.threadState == ProducerThread.ThreadState.Nothing;
                        }
                    })) {
                        // Runs only when decodeLoop reached end of stream, so a stopped pass never
                        // writes a partial cache or applies a partial peak.
                        if (sampleFile.length() < expectedLength && SeekerSampler.flushLast()) {
                            sampleWriter.writeShort(SeekerSampler.buckets[SeekerSampler.bucketOffset]);
                        }
                        instance.dspManager.applyNormalizedValue(maxSampleValue[0]);
                        instance.uiListener.onNormalizeProgress(decoder.filePath, 100);
                    }
                } catch (Exception ex) {
                    AppUtils.logException(ex);
                } finally {
                    // Closes the cache file and decoder on every path. It then signals
                    // secondaryQueue, which a producer closing this track may be waiting on.
                    if (sampleWriter != null) {
                        try {
                            sampleWriter.close();
                        } catch (Exception ex) {
                        }
                        sampleWriter = null;
                    }
                    if (decoder != null) {
                        AudioDecoder.release(decoder);
                    }

                    if (instance != null) {
                        instance.normalizerThread.secondaryQueue.notifyLocked(instance.messageToken, 1632);
                    }
                }
            }

            if (completionCallback != null) {
                completionCallback.onComplete(null, null);
            }
            UiUtils.logInfo("ThreadNormalizer Stoped...");
        }
    }

    public boolean hasAlarmRepeat() {
        return alarmRepeat;
    }

    public enum TrackNavigation {
        Current,
        Next,
        Previous,
    }

    /**
     * getLabels returns labels in declaration order, so index i of the result corresponds to
     * values()[i].
     */
    public enum SampleRateOption {
        Poor("Poor (8000 Hz)", 8000),
        Low("Low (11025 Hz)", 11025),
        Medium("Medium (16000 Hz)", 16000),
        Normal("Normal (22050 Hz)", 22050),
        High("High (44100 Hz)", 44100);

        public String label;
        public int sampleRate;

        SampleRateOption(String label, int sampleRate) {
            this.label = label;
            this.sampleRate = sampleRate;
        }

        public static String[] getLabels() {
            SampleRateOption[] values = SampleRateOption.values();
            String[] items = new String[values.length];
            for (int i = 0; i < values.length; i++) {
                items[i] = values[i].label;
            }
            return items;
        }
    }

    /**
     * offset counts shorts from samples already written to the AudioTrack. The consumer replaces
     * the chunk rather than changing it.
     */
    private static class SampleChunk {
        short[] samples = null;
        int offset = 0;
        long timestamp = 0;

        SampleChunk(short[] samples, int offset, long timestamp) {
            this.samples = samples;
            this.offset = offset;
            this.timestamp = timestamp;
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public boolean isAudioTrackPlaying() {
        return audioTrack != null && audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING;
    }

    /**
     * True while a scheduled alarm message is still queued.
     */
    public boolean hasPendingMessage() {
        return timerHandler.hasMessages(0);
    }

    public void startNormalizer() {
        normalizerThread.messageQueue.notifyLocked(messageToken, 1002);
    }

    /**
     * Only sets a flag. The running analysis stops when its shouldContinue sees it, and the next
     * loop pass starts again without waiting.
     */
    public void restartNormalizer() {
        normalizerThread.state = NormalizerThread.NormalizerState.Restart;
    }

    public void cancelScheduled() {
        timerHandler.removeMessages(0);
    }

    /**
     * Returns the playlist index of the request being played, or 0 before any request.
     */
    public int getCurrentTrackId() {
        return producerThread.currentRequest == null ? 0 : producerThread.currentRequest.trackIndex;
    }

    public int getCurrentPlayOrder() {
        return playlist.getPlayOrderAt(playlist.getPosition());
    }

    public PlayState getPlayState() {
        return playState;
    }

    public DSPManager getDspManager() {
        return dspManager;
    }

    public PlaybackEvent getLastEvent() {
        return lastEvent;
    }

    public MediaSessionCompat getMediaSession() {
        return mediaSession;
    }

    public void releaseSoundCore() {
        stopRequested = true;
    }

    /**
     * Loads paths into the playlist. If the load reports playNow, or the queue was replaced rather
     * than cleared or appended, the current track is reopened. After a clear or an append, only
     * the neighbor tracks are refreshed.
     */
    public void setQueueFromPaths(String queueName, ArrayList<String> paths, int position, String startPath, boolean append, boolean autoPlay) {
        playlist.loadPaths(queueName, paths, position, startPath, append, new Playlist.LoadListener() {
            @Override
            public boolean onLoaded(boolean playNow, boolean cleared) {
                if (playNow) {
                    uiListener.onBusyChanged(true);
                    playNavigation(TrackNavigation.Current, autoPlay, true, true);
                    return true;
                }
                TrackInfo track = getCurrentTrack();
                if (cleared) {
                    if (track != null) {
                        track.updateNeighbors();
                    }
                    uiListener.onBusyChanged(false);
                } else if (append) {
                    if (track != null) {
                        track.updateNeighbors();
                    }
                    uiListener.onBusyChanged(false);
                } else {
                    uiListener.onBusyChanged(true);
                    playNavigation(TrackNavigation.Current, autoPlay, true, true);
                }
                return false;
            }

            @Override
            public void onCancelled() {
            }
        });
    }

    /**
     * Same flow as setQueueFromPaths for a library query. callback runs only on the non-playNow
     * path.
     */
    public void setQueueFromLibrary(Object[] keys, String[] columns, MusicLibraryPanel.ListType listType, int position, String startPath,
                                    boolean append, boolean autoPlay, AsyncCallback callback) {
        playlist.loadQuery(keys, columns, listType, position, startPath, append, new Playlist.LoadListener() {
            @Override
            public boolean onLoaded(boolean playNow, boolean cleared) {
                if (playNow) {
                    uiListener.onBusyChanged(true);
                    playNavigation(TrackNavigation.Current, autoPlay, true, true);
                    return true;
                }
                TrackInfo track = getCurrentTrack();
                if (cleared) {
                    if (track != null) {
                        track.updateNeighbors();
                    }
                    uiListener.onBusyChanged(false);
                } else if (append) {
                    if (track != null) {
                        track.updateNeighbors();
                    }
                    uiListener.onBusyChanged(false);
                } else {
                    uiListener.onBusyChanged(true);
                    playNavigation(TrackNavigation.Current, autoPlay, true, true);
                }
                if (callback != null) {
                    callback.onComplete(null, null);
                }
                return false;
            }

            @Override
            public void onCancelled() {
            }
        });
    }

    /**
     * register and unregister are guarded by the registered flag, so repeated calls do nothing.
     * When audio becomes noisy, playback fades out immediately and the preset stored under key "0"
     * is applied.
     */
    public static class NoisyReceiver extends BroadcastReceiver {
        boolean registered = false;

        void register(Context context, IntentFilter noisyFilter2) {
            if (registered == false) {
                context.registerReceiver(this, noisyFilter2);
                registered = true;
            }
        }

        void unregister(Context context) {
            try {
                if (registered) {
                    context.unregisterReceiver(this);
                    registered = false;
                }
            } catch (Exception ex) {
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY) == false) {
                return;
            }
            if (PlaybackEngine.getInstance() == null) {
                return;
            }
            PlaybackEngine.getInstance().fadeOutAndRun(true, null);
            PlaybackEngine.getInstance().releaseSoundCore();

            String lastSelectedPresetName = Settings2.from(AppUtils.getContext()).read(Settings2.PreferenceKey.LastSelectedPresetName, String.class);
            ArrayList<AppUtils.KeyValueSetting> deviceSpecificSoundEffects = AppUtils.KeyValueSetting.fromJson(Settings2.from(AppUtils.getContext()).read(Settings2.PreferenceKey.Settings_DeviceSpecificSoundEffects, String.class));

            AppUtils.KeyValueSetting deviceSetting = AppUtils.KeyValueSetting.findByKey(deviceSpecificSoundEffects, "0");
            PlaybackEngine.getInstance().getDspManager().applyPreset(deviceSetting == null ? lastSelectedPresetName : deviceSetting.value, true, PlaybackEngine.class);
        }
    }

    /**
     * On a plug event with state 1, the preset stored under key "1" is applied. State 0 and any
     * other value only log.
     */
    public static class HeadsetReceiver extends BroadcastReceiver {
        boolean registered = false;

        void register(Context context, IntentFilter headsetFilter2) {
            if (registered == false) {
                context.registerReceiver(this, headsetFilter2);
                registered = true;
            }
        }

        void unregister(Context context) {
            try {
                if (registered) {
                    context.unregisterReceiver(this);
                    registered = false;
                }
            } catch (Exception ex) {
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG) == false) {
                return;
            }
            int event = intent.getIntExtra("state", -1);
            if (event == 0) {
                UiUtils.logInfo("00000");
            } else if (event == 1) {
                String lastSelectedPresetName = Settings2.from(AppUtils.getContext()).read(Settings2.PreferenceKey.LastSelectedPresetName, String.class);
                ArrayList<AppUtils.KeyValueSetting> deviceSpecificSoundEffects = AppUtils.KeyValueSetting.fromJson(Settings2.from(AppUtils.getContext()).read(Settings2.PreferenceKey.Settings_DeviceSpecificSoundEffects, String.class));

                AppUtils.KeyValueSetting deviceSetting = AppUtils.KeyValueSetting.findByKey(deviceSpecificSoundEffects, "1");
                if (PlaybackEngine.getInstance() != null && PlaybackEngine.getInstance().getDspManager() != null) {
                    PlaybackEngine.getInstance().getDspManager().applyPreset(deviceSetting == null ? lastSelectedPresetName : deviceSetting.value, true, PlaybackEngine.class);
                }
            } else {
                UiUtils.logInfo("9999999");
            }
        }
    }

    /**
     * Returns the next playlist index, -100 for an empty queue or -101 at the end of a non-repeating queue.
     */
    private int nextIndex(boolean probeOnly) {
        if (playlist.getTotalCount() == 0) {
            return -100;
        }
        int tIndex;
        synchronized (stateLock) {
            if (pendingRequest == null) {
                // Starts from a pending request when there is one, so repeated Next presses before
                // the producer acts step forward from each other.
                tIndex = playlist.getPosition();
            } else {
                tIndex = pendingRequest.trackIndex;
            }
        }
        // With shuffle on, the playlist index is mapped to its position in shuffleOrder, stepped
        // there, and mapped back further down.
        if (isShuffleOn()) {
            synchronized (shuffleOrder) {
                tIndex = shuffleOrder.indexOf(tIndex);
            }
        }
        if (probeOnly == false) {
            // This branch applies repeat rules. With repeat One nothing is incremented, so
            // automatic advance replays the same track. Example: with 5 tracks at position 4, Off
            // and All both wrap to 0. Off then returns -101 when that wrapped index's play order
            // equals playlist.getPlayOrder().
            if (repeatMode == RepeatMode.Off || repeatMode == RepeatMode.All) {
                tIndex++;
                if (tIndex >= playlist.getTotalCount()) {
                    tIndex = 0;
                }
                if (repeatMode == RepeatMode.Off &&
                        playlist.getPlayOrderAt(tIndex) == playlist.getPlayOrder()) {
                    return -101;
                }
            }
        } else {
            // The probe path, used for user skips and neighbor lookup, always steps one with
            // wrap-around whatever the repeat mode.
            tIndex++;
            if (tIndex >= playlist.getTotalCount()) {
                tIndex = 0;
            }
        }

        if (isShuffleOn()) {
            synchronized (shuffleOrder) {
                tIndex = shuffleOrder.get(tIndex);
            }
        }

        return tIndex;
    }

    /**
     * Steps back one with wrap-around whatever the repeat mode. Example: position 0 of 5 gives 4.
     * An empty queue returns -100.
     */
    private int previousIndex() {
        if (playlist.getTotalCount() == 0) {
            return -100;
        }

        int tIndex;
        synchronized (stateLock) {
            if (pendingRequest == null) {
                tIndex = playlist.getPosition();
            } else {
                tIndex = pendingRequest.trackIndex;
            }
        }
        if (isShuffleOn()) {
            synchronized (shuffleOrder) {
                tIndex = shuffleOrder.indexOf(tIndex);
            }
        }
        tIndex = tIndex - 1;
        if (tIndex < 0) {
            tIndex = playlist.getTotalCount() - 1;
        }

        if (isShuffleOn()) {
            synchronized (shuffleOrder) {
                tIndex = shuffleOrder.get(tIndex);
            }
        }

        return tIndex;
    }

    /**
     * Converts seconds of audio to frames, for example 1.5 at 48000 Hz gives 72000. It does
     * nothing until a decoder exists.
     */
    public void setSeekThreshold(float controlValue) {
        try {
            if (producerThread == null || producerThread.decoder == null) {
                return;
            }
            pendingSeekSamples = Math.round(controlValue * producerThread.decoder.sampleRate);
        } catch (Exception ex) {
            AppUtils.logException(ex);
        }
    }

    /**
     * The notification period is sampleRate/2 frames, about 500 ms, or sampleRate/30, about 33 ms,
     * while a video view needs tighter sync. Example at 48000 Hz: 24000 or 1600 frames.
     */
    private void configureTrackPositionUpdates(boolean enable) {
        if (enable) {
            int period = (int) (producerThread.decoder.sampleRate / (videoPlayerView == null ? 2 : 30));
            producerThread.audioOutput.track.setPositionNotificationPeriod(period);
            producerThread.audioOutput.track.setPlaybackPositionUpdateListener(instance.positionListener);
        } else {
            producerThread.audioOutput.track.setPlaybackPositionUpdateListener(null);
        }
    }

    /**
     * Reopens the same playlist entry with another audio track, starting at the current playback
     * position so playback continues where it was.
     */
    private void reopenWithAudioTrack(int audioTrackIndex, boolean autoPlay) {
        synchronized (stateLock) {
            PlayRequest request = new PlayRequest(playlist.getPosition(), TrackNavigation.Current, autoPlay, true);
            pendingRequest = request;
            request.seekSamples = audioTrackIndex;
            request.startOffset = getPlaybackPositionMs();
        }
        producerThread.messageQueue.notifyLocked(messageToken, 851);
    }

    /**
     * Does nothing when that track is already selected. Otherwise it fades out immediately and
     * reopens, playing again only if it was playing before.
     */
    public void selectAudioTrack(int audioTrackIndex) {
        if (producerThread.decoder.trackIndex == audioTrackIndex) {
            return;
        }
        boolean wasPlaying = playState == PlayState.Playing;
        fadeOutAndRun(true, new AsyncCallback() {
            @Override
            public void onComplete(Object[] result, Exception e) {
                reopenWithAudioTrack(audioTrackIndex, wasPlaying);
            }
        });
    }

    /**
     * Stops any previous view, recomputes the notification period for the new view or for no view,
     * and opens the video at the current audio position.
     */
    public void attachVideoView(VideoPlayerView videoView2) {
        if (this.videoPlayerView != null) {
            this.videoPlayerView.stopPlayback();
        }
        this.videoPlayerView = videoView2;
        configureTrackPositionUpdates(true);
        if (videoView2 != null) {
            videoView2.openTrack(producerThread.decoder.filePath, instance.getPlaybackPositionMs(), true);
        }
    }

    /**
     * Sends the current state again to a panel that has just been shown. Each panel type receives
     * only the callbacks it uses.
     */
    public void refreshPanel(PanelHolder.PanelType newType) {
        TrackInfo ti = getCurrentTrack();
        if (ti == null) {
            return;
        }
        if (newType == PanelHolder.PanelType.AudioPlayer) {
            uiListener.onTrackInfo(ti);
            uiListener.onPlayStateChanged(ti.filePath, playState == PlayState.Playing);
            uiListener.onRepeatModeChanged(repeatMode);
            uiListener.onShuffleChanged(shuffleMode);
            uiListener.onSoundEffectChanged(false, null, DSPManager.DspParameter.Virtual3D.id, PlaybackEngine.class);
            uiListener.onSoundEffectChanged(false, null, DSPManager.DspParameter.ReverbLevel.id, PlaybackEngine.class);
            uiListener.onReset();
        } else if (newType == PanelHolder.PanelType.MusicLibrary) {
            uiListener.onTrackInfo(ti);
            uiListener.onPlayStateChanged(ti.filePath, playState == PlayState.Playing);
        } else if (newType == PanelHolder.PanelType.SoundEffect) {
            DSPManager.DspParameter[] dspValues = DSPManager.DspParameter.values();
            for (int i = 0; i < dspValues.length; i++) {
                uiListener.onSoundEffectChanged(false, null, dspValues[i].id, PlaybackEngine.class);
            }
        } else if (newType == PanelHolder.PanelType.Settings) {
            uiListener.onReset();
        }
    }

    /**
     * Ignores out-of-range indexes. Without immediate, it fades out first and then calls itself
     * with immediate set.
     */
    public void playAt(int trackIndex, boolean autoPlay, boolean fromUser, boolean immediate) {
        if (trackIndex >= 0 && trackIndex < playlist.getTotalCount()) {
            if (!immediate) {
                fadeOutAndRun(immediate, new AsyncCallback() {
                    @Override
                    public void onComplete(Object[] result, Exception e) {
                        playAt(trackIndex, autoPlay, fromUser, true);
                    }
                });
            } else {
                synchronized (stateLock) {
                    pendingRequest = new PlayRequest(trackIndex, TrackNavigation.Current, autoPlay, fromUser);
                }
                producerThread.messageQueue.notifyLocked(messageToken, 851);
            }
        }
    }

    public void playNavigation(TrackNavigation navigation, boolean autoPlay, boolean fromUser, boolean immediate) {
        if (playState == PlayState.Released) {
            return;
        }
        MainActivity activity = MainActivity.getInstance();
        // Counts calls in a setting. The count resets to zero once it has reached 10 while an
        // activity exists and is not locked; otherwise it grows by one.
        int openCount = Settings2.from(AppUtils.getContext()).read(Settings2.PreferenceKey.Settings_ENGINE_OPEN_COUNT, Integer.class).intValue();
        if (openCount >= 10 && activity != null && !activity.openCountLocked) {
            Settings2.from(AppUtils.getContext()).write(Settings2.PreferenceKey.Settings_ENGINE_OPEN_COUNT, 0, true);
        } else {
            Settings2.from(AppUtils.getContext()).write(Settings2.PreferenceKey.Settings_ENGINE_OPEN_COUNT, openCount + 1, true);
        }
        // The next index is computed only after the fade, so it reflects any request posted during
        // the fade. fromUser is passed as probeOnly, so user skips ignore the repeat-mode end of
        // queue.
        fadeOutAndRun(immediate, new AsyncCallback() {
            @Override
            public void onComplete(Object[] result, Exception e) {
                int index = playlist.getPosition();
                if (navigation == TrackNavigation.Next) {
                    index = nextIndex(fromUser);
                } else if (navigation == TrackNavigation.Previous) {
                    index = previousIndex();
                }
                if (index == -100) {
                    uiListener.onEvent(new PlaybackEvent(PlaybackEvent.EventType.EMPTY_QUEUE, null));
                } else if (index == -101) {
                    uiListener.onEvent(new PlaybackEvent(PlaybackEvent.EventType.END_OF_QUEUE, null));
                } else {
                    synchronized (stateLock) {
                        pendingRequest = new PlayRequest(index, navigation, autoPlay, fromUser);
                    }
                    producerThread.messageQueue.notifyLocked(messageToken, 851);
                }
            }
        });
    }

    /**
     * When nothing is playing, the callback runs immediately on the calling thread. Otherwise it
     * replaces any earlier pendingCallback without running that one, and it runs on the fade
     * thread once the track pauses. With immediate, the volume drops to 0 so the pause happens on
     * the fade thread's first step.
     */
    public void fadeOutAndRun(boolean immediate, AsyncCallback callback) {
        if (playState != PlayState.Playing) {
            if (callback != null) {
                callback.onComplete(null, null);
            }
            return;
        }
        pendingCallback = callback;
        SmoothPlayPauseThread fadeThread = smoothPlayPauseThread;
        fadeThread.state = SmoothPlayPauseThread.FadeState.Nothing;
        fadeThread.volumeStep = -0.05f;
        if (immediate) {
            producerThread.audioOutput.volume = 0.0f;
        }
        smoothPlayPauseThread.messageQueue.notifyLocked(messageToken, 930);
    }

    /**
     * Starts or resumes playback of an opened or paused track, or of one still playing, after
     * gaining audio focus. It returns null on success and an event describing the reason
     * otherwise. The consumer's resumeSignal makes the fade-in start after its next successful
     * write.
     */
    public PlaybackEvent play2() {
        if (!AppService.getInstance().purchased && !AppUtils.isNetworkConnected()) {
            PlaybackEvent event = new PlaybackEvent(PlaybackEvent.EventType.DeviceOffLine, null);
            uiListener.onEvent(event);
            return event;
        }
        PlayState state = playState;
        if (state != PlayState.Initialized && state != PlayState.Error && state != PlayState.FileClosed && state != PlayState.Released) {
            int requestAudioFocus;
            // From Android 8 on, focus is requested with an AudioFocusRequest for media music that
            // neither accepts delayed gain nor pauses when ducked.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                requestAudioFocus = audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            } else {
                AudioAttributes attributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
                AudioFocusRequest request = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN).setAudioAttributes(attributes)
                        .setAcceptsDelayedFocusGain(false).setWillPauseWhenDucked(false)
                        .setOnAudioFocusChangeListener(audioFocusListener).build();
                requestAudioFocus = audioManager.requestAudioFocus(request);
            }
            if (requestAudioFocus != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                UiUtils.logInfo("AudioFocus NOT Received!");
                return new PlaybackEvent(PlaybackEvent.EventType.AudioFocusNotReceived, "");
            }
            producerThread.threadState = ProducerThread.ThreadState.Nothing;
            consumerThread.state = ConsumerThread.ConsumerState.Nothing;
            consumerThread.resumeSignal = true;
            producerThread.messageQueue.notifyLocked(messageToken, 877);
            return null;
        }
        return new PlaybackEvent(PlaybackEvent.EventType.WrongEngineState, "play() only accepted when state = opened or paused!");
    }

    /**
     * While playing and not already fading out, this fades out and returns false. During a
     * fade-out it calls play2, which starts the fade back in. An opened or paused track resumes,
     * and an idle, closed or failed engine reopens the current track with autoPlay. It returns
     * false in the Released state.
     */
    public boolean togglePlayPause(boolean immediate, AsyncCallback callback) {
        PlayState state = playState;
        if (state == PlayState.Playing) {
            if (smoothPlayPauseThread.volumeStep > 0.0f) {
                fadeOutAndRun(immediate, callback);
                return false;
            }
            play2();
        } else if (state == PlayState.FileOpened || state == PlayState.Paused) {
            play2();
        } else {
            if (state != PlayState.Initialized && state != PlayState.FileClosed && state != PlayState.Error) {
                return false;
            }
            playNavigation(TrackNavigation.Current, true, true, true);
        }
        return true;
    }

    /**
     * Only works while a track is open. Example: 0.25 of a 240000 ms track requests 60000 ms. The
     * producer is woken in case it is blocked on a full buffer, so decodeLoop sees the seek.
     */
    public boolean seekToPercent(float percent, boolean throttle) {
        PlayState state = playState;
        if (state != PlayState.FileOpened && state != PlayState.Playing && state != PlayState.Paused) {
            return false;
        }
        if (throttle && System.currentTimeMillis() - producerThread.decoder.lastUpdate < 300) {
            return false;
        }
        producerThread.decoder.lastUpdate = System.currentTimeMillis();
        producerThread.decoder.pendingSeekMs = Math.round(percent * producerThread.decoder.durationMs);
        producerThread.messageQueue.notifyLocked(instance.messageToken, 11);
        return true;
    }

    /**
     * Adds the time played since the last seek to the position of that seek. Example:
     * currentPosition 60000, head 150000, frameOffset 18000 at 44100 Hz gives 132000 frames, 2993
     * ms, so the result is 62993. Any error returns 0.
     */
    public long getPlaybackPositionMs() {
        long currentPosition;
        int offset;
        try {
            long head = producerThread.audioOutput.track.getPlaybackHeadPosition();
            currentPosition = producerThread.decoder.currentPosition;
            offset = Math.round((head - producerThread.audioOutput.frameOffset) / producerThread.decoder.sampleRate * 1000.0F);
        } catch (Exception ex) {
            AppUtils.logException(ex);
            return 0;
        }
        return currentPosition + offset;
    }

    private AudioTrack.OnPlaybackPositionUpdateListener positionListener = new AudioTrack.OnPlaybackPositionUpdateListener() {

        @Override
        public void onMarkerReached(AudioTrack audioTrack) {
        }

        // Runs once per notification period. It keeps an attached video in step with the audio
        // clock. Media session and UI updates are skipped during a pending seek and are limited to
        // one per 500 ms.
        @Override
        public void onPeriodicNotification(AudioTrack track) {
            try {
                lastPosition = getPlaybackPositionMs();
                if (videoPlayerView != null) {
                    long audioTime = lastPosition;
                    long videoTime = videoPlayerView.getVideoTimeMilli();
                    videoPlayerView.setAudioTimeMilli(audioTime);
                    if (videoTime < audioTime) {
                        videoPlayerView.catchUp();
                    }
                }
                if (producerThread.decoder.pendingSeekMs == -1 && System.currentTimeMillis() - lastNotifyTime >= 500) {
                    mediaSession.setPlaybackState(playbackStateBuilder.setState(PlaybackStateCompat.STATE_PLAYING, lastPosition, 1.0f).build());
                    lastNotifyTime = System.currentTimeMillis();
                    uiListener.onPositionChanged(producerThread.decoder.filePath, lastPosition, producerThread.decoder.durationMs);
                }
            } catch (Exception ex) {
                AppUtils.logException(ex);
            }
        }
    };

    /**
     * A transient loss fades out and remembers to resume. Ducking drops the volume to 0.2. A
     * regained focus resumes or restores full volume. A permanent loss gives up focus, removes the
     * media session and fades out.
     */
    private AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {

        @Override
        public void onAudioFocusChange(int focusChange) {
            try {
                if (getInstance() == null) {
                    return;
                }
                if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                    if (getInstance().getPlayState() == PlayState.Playing) {
                        getInstance().fadeOutAndRun(false, null);
                        resumeAfterFocus = true;
                    }
                } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                    if (getInstance().getPlayState() == PlayState.Playing) {
                        getInstance().producerThread.audioOutput.volume = 0.2f;
                        PlaybackEngine.applyVolume(getInstance().producerThread.audioOutput);
                        ducked = true;
                    }
                } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                    if (resumeAfterFocus && getInstance().getPlayState() == PlayState.Paused) {
                        resumeAfterFocus = false;
                        getInstance().play2();
                    } else if (ducked && getInstance().getPlayState() == PlayState.Playing) {
                        ducked = false;
                        getInstance().producerThread.audioOutput.volume = 1.0f;
                        PlaybackEngine.applyVolume(getInstance().producerThread.audioOutput);
                    }
                } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                    audioManager.abandonAudioFocus(this);
                    tearDownMediaSession();
                    if (getInstance().getPlayState() == PlayState.Playing) {
                        getInstance().fadeOutAndRun(false, null);
                    }
                }
            } catch (Exception ex) {
                AppUtils.logException(ex);
            }
        }
    };

    /**
     * The session and both receivers are created and registered together, only once. The flags and
     * active state are set again on every call.
     */
    private void setupMediaSession() {
        if (mediaSession == null) {
            if (AppUtils.getContext() == null) {
                return;
            }
            mediaSession = new MediaSessionCompat(AppUtils.getContext(), AppUtils.getAppName());
            noisyReceiver.register(AppUtils.getContext(), noisyFilter);
            headsetReceiver.register(AppUtils.getContext(), headsetFilter);
            mediaSession.setCallback(new MediaSessionCompat.Callback() {

                @Override
                public void onCustomAction(String action, Bundle extras) {
                    // "400" is the id of the custom Close action that updateMediaSession adds to
                    // the playback state.
                    if (action.equals("400")) {
                        AppUtils.exitApp(true);
                    }
                }

                @Override
                public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
                    if (AppService.getInstance() == null) {
                        return true;
                    }
                    PlaybackEngine.handleMediaButton(AppService.getInstance().getApplicationContext(), mediaButtonEvent);
                    return true;
                }

                @Override
                public void onSkipToPrevious() {
                    playNavigation(TrackNavigation.Previous, true, true, false);
                }

                // Pause and play both toggle, so the result depends on the engine state rather
                // than on which control was used.
                @Override
                public void onPause() {
                    togglePlayPause(true, null);
                }

                @Override
                public void onPlay() {
                    togglePlayPause(true, null);
                }

                @Override
                public void onSeekTo(long pos) {
                    // The session gives a position in milliseconds, which is turned into a
                    // fraction of the current track's duration.
                    seekToPercent((float) ((double) pos / (double) getCurrentTrack().durationMs), false);
                }

                @Override
                public void onSkipToNext() {
                    playNavigation(TrackNavigation.Next, true, true, false);
                }
            });
        }
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        mediaSession.setActive(true);
    }

    /**
     * mediaSession is nulled in finally even if release fails, so the next setup creates a new
     * session and registers the receivers again.
     */
    private void tearDownMediaSession() {
        if (mediaSession == null) {
            return;
        }
        try {
            noisyReceiver.unregister(AppUtils.getContext());
            headsetReceiver.unregister(AppUtils.getContext());
            mediaSession.setActive(false);
            mediaSession.release();
        } catch (Exception ex) {
            AppUtils.logException(ex);
        } finally {
            mediaSession = null;
        }
    }

    /**
     * Holds 0 to n-1 in random order while shuffle is on. nextIndex and previousIndex look up
     * positions in this list, so it has to match the current playlist size.
     */
    public void rebuildShuffleOrder() {
        synchronized (shuffleOrder) {
            shuffleOrder.clear();
            if (shuffleMode == ShuffleMode.ON) {
                for (int i = 0; i < playlist.getTotalCount(); i++) {
                    shuffleOrder.add(i);
                }
                Collections.shuffle(shuffleOrder);
            }
        }
    }

    /**
     * Creates the session on first use. When metadata changed, it sets title and rating, and with
     * the lock-screen artwork setting it loads the art asynchronously and also adds artwork and
     * duration. A failure falls back to title-only metadata. When the playback state changed, it
     * reports playing or paused with the current position.
     */
    public void updateMediaSession(boolean metaChanged, boolean playbackStateChanged) {
        setupMediaSession();
        if (metaChanged && Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            try {
                MediaMetadataCompat.Builder b = new MediaMetadataCompat.Builder();
                if (Settings2.from(AppUtils.getContext()).read(Settings2.PreferenceKey.Settings_ShowAlbumArtOnLockScreen, Boolean.class).booleanValue()) {
                    getCurrentTrack().loadArtwork(AppService.getInstance(), false, 0, UiUtils.getScreenSize(AppService.getInstance()).width / 2, new TrackInfo.ArtworkCallback() {
                        @Override
                        public void onLoaded(Drawable drawable) {
                            // The class is compared exactly. Drawables of other types add no
                            // artwork, but the metadata is still set.
                            if (drawable.getClass() == BitmapDrawable.class) {
                                BitmapDrawable bmpDrawable = (BitmapDrawable) drawable;
                                b.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, bmpDrawable.getBitmap());
                            } else if (drawable.getClass() == m2.c_2.class) {
                                m2.c_2 frameDrawable = (m2.c_2) drawable;
                                b.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, frameDrawable.e());
                            }
                            b.putRating(MediaMetadataCompat.METADATA_KEY_RATING, RatingCompat.newHeartRating(true));
                            b.putString(MediaMetadataCompat.METADATA_KEY_TITLE, getCurrentTrack().title);
                            b.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, getCurrentTrack().title);
                            b.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, getCurrentTrack().durationMs);
                            if (mediaSession != null) {
                                mediaSession.setMetadata(b.build());
                            }
                        }
                    });
                } else {
                    b.putRating(MediaMetadataCompat.METADATA_KEY_RATING, RatingCompat.newHeartRating(true));
                    b.putString(MediaMetadataCompat.METADATA_KEY_TITLE, getCurrentTrack().title);
                    b.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, getCurrentTrack().title);
                    if (mediaSession != null) {
                        mediaSession.setMetadata(b.build());
                    }
                }
            } catch (Exception ex) {
                try {
                    MediaMetadataCompat.Builder b = new MediaMetadataCompat.Builder();
                    b.putRating(MediaMetadataCompat.METADATA_KEY_RATING, RatingCompat.newHeartRating(true));
                    b.putString(MediaMetadataCompat.METADATA_KEY_TITLE, getCurrentTrack().title);
                    b.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, getCurrentTrack().title);
                    mediaSession.setMetadata(b.build());
                } catch (Exception iex) {
                }
                AppUtils.logException(ex);
            }
        }
        if (playbackStateChanged) {
            try {
                // The builder is created once with the supported transport actions and the custom
                // Close action, then reused for every state update, including those from position
                // reports.
                if (playbackStateBuilder == null) {
                    playbackStateBuilder = new PlaybackStateCompat.Builder();
                    playbackStateBuilder.setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_SEEK_TO | PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS);
                    playbackStateBuilder.addCustomAction("400", "Close", R.drawable.close_icon_2);
                }
                playbackStateBuilder.setState(getPlayState() == PlayState.Playing ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED, getPlaybackPositionMs(), 1.0f);
                mediaSession.setPlaybackState(playbackStateBuilder.build());
            } catch (Exception ex) {
                AppUtils.logException("updateMediaSession", ex, new String[]{"IsContextNull"}, (AppUtils.getContext() == null));
            }
        }
    }
}
