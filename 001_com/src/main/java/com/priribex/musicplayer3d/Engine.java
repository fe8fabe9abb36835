/*
 * Plays a queue of audio files through four worker threads that all reach shared state through the
 * static instance. A track request (changeTrack, playIndex or reopenWithAudioTrack) stores a
 * SeekRequest in pendingSeek under lock and wakes the producer. The producer opens a MediaDecoder
 * and an AudioTrackHolder, runs decodeLoop, passes each decoded block through DSPManager and
 * appends it to pcmQueue. The consumer writes the queue head into the AudioTrack, the play/pause
 * thread ramps the volume and starts or pauses the track, and the normalizer decodes the same file
 * a second time for the peak level and the seek bar waveform, which it caches on disk. The threads
 * exist only after the playlist restore callback runs, and release asks each to exit, then
 * finishes after four exit callbacks or a 500 ms fallback.
 */
package com.priribex.musicplayer3d;

import android.app.Service;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.RatingCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

import app.images.WaitNotifyLock;
import com.priribex.library.AndroidUtils;
import com.priribex.library.ResultCallback;
import com.priribex.musicplayer3d.UI.MusicLibrary.PanelMusicLibrary;
import com.priribex.musicplayer3d.UI.PanelHolder;
import org.jaudiotagger.audio.AudioFileIO;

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
 * Audio playback engine.
 * <p>
 * A producer thread decodes and processes the current track, a consumer thread writes the PCM chunks to the
 * AudioTrack, a play/pause thread fades the volume in and out and a normalizer thread builds the seek bar
 * waveform and the normalization level.
 */
public class Engine {

    /**
     * cycleRepeatMode steps Off to All to One and back to Off; getNextIndex steps Off and All the
     * same way, except that Off returns -101 when the stepped-to track holds the playlist's last
     * play order.
     */
    public enum RepeatMode {Off, One, All}

    /**
     * The constructor overwrites this default from preferences with valueOf, so the stored string
     * must match a constant name exactly or the constructor throws.
     */
    public RepeatMode repeatMode = RepeatMode.All;

    public enum ShuffleMode {ON, OFF}

    /**
     * Read by isShuffleOn; while ON, getNextIndex and getPreviousIndex step through shuffleOrder
     * instead of playlist order.
     */
    public ShuffleMode shuffleMode = ShuffleMode.OFF;

    /**
     * Written from the producer, consumer and play/pause threads as well as from callers; it
     * starts as Released, and each worker thread sets Released again as it leaves its loop.
     */
    public enum PlayerState {Initialized, FileOpened, Playing, Paused, FileClosed, Released, Error}

    /**
     * Static, so the headset double-press timing in handleMediaButton survives an engine release
     * and re-creation.
     */
    private static long lastMediaButtonTime;

    private AudioManager audioManager = null;
    /**
     * True until the first onSongLoaded, which then restores the saved position percentage instead
     * of saving a new one; onPositionUpdate also skips saving while it is true.
     */
    private boolean firstStart = true;
    /**
     * The router and the LIVE_AUDIO selector built in the constructor; routeCallback is registered
     * on them there and removed in release.
     */
    MediaRouter mediaRouter;
    MediaRouteSelector routeSelector;
    private String lastListeningDevice;
    /**
     * Set by setSleepTimer; when the sleep timer fires, a true value makes the pause callback exit
     * the app.
     */
    private boolean exitOnSleepTimer;

    /**
     * Clears the order and refills it only when shuffle is ON, with the indices 0 to count-1 in
     * random order, so in OFF mode the list stays empty. getNextIndex and getPreviousIndex look up
     * the current index with indexOf, so the list has to hold every playlist index while shuffle
     * is on.
     */
    public void rebuildShuffle() {
        // getNextIndex and getPreviousIndex lock the same list, so a rebuild never runs while one
        // of them is mapping an index.
        synchronized (shuffleOrder) {
            shuffleOrder.clear();

            if (shuffleMode == ShuffleMode.ON) {
                for (int i = 0; i < playlist.getCount(); i++)
                    shuffleOrder.add(i);
                Collections.shuffle(shuffleOrder);
            }
        }
    }

    private PlayerState playerState = PlayerState.Released;

    /**
     * The engine's own uiListener implements this interface and forwards each call to the external
     * listener, sometimes after extra work such as saving preferences or posting to the main
     * thread.
     */
    public interface EngineListener {
        void onError(PlayerError error);

        void onTrackOpening();

        void onPositionUpdate(String path, long positionMs, long durationMs);

        void onUiRefresh();

        void onRepeatModeChanged(RepeatMode mode);

        void onShuffleModeChanged(ShuffleMode mode);

        void onSeekbarProgress(String path, int percentDone);

        void onPlayStateChanged(String path, boolean isPlaying);

        /**
         * buckets is the static SeekerSampler array; the new values are the bucketsAdded entries
         * starting at bucketOffset, while a cached waveform arrives whole with offset 0.
         */
        void onWaveformSamples(String path, boolean portrait, int bucketOffset, final short[] buckets, int bucketsAdded);

        void onSongLoaded(Song song);

        void onTrackClosed(String path);

        void onEffectChanged(final boolean presetChanged, String presetName, final Integer band, final Class sender);

        void onQueueUpdated(boolean newList);
    }

    /**
     * The external listener given to create; every uiListener method forwards to it, so it must
     * not be null.
     */
    private EngineListener listener = null;
    /**
     * Fired once by the producer after a file is opened and then cleared; release clears it so no
     * thread fires it afterwards.
     */
    public ResultCallback completionCallback = null;
    /**
     * Set by pause and fired by the play/pause thread when the fade-out reaches volume 0;
     * changeTrack, playIndex and selectAudioTrack chain their next step through it.
     */
    private ResultCallback pendingCallback = null;
    /**
     * Fired by the producer after each track is closed.
     */
    private ResultCallback stopCallback = null;
    private static Engine instance = null;
    /**
     * Passed as the first argument to every WaitNotifyLock wait and notify call in this class.
     */
    private boolean handlerToken = false;
    /**
     * onTrackOpening passes it to the first changeTrack, so it decides whether the restored track
     * starts playing on its own.
     */
    private boolean autoPlay = false;
    /**
     * Created lazily by initMediaSession and cleared by releaseMediaSession, which can run on
     * permanent audio focus loss as well as on release.
     */
    private MediaSessionCompat mediaSession = null;

    /**
     * Returns null before create and after release has finished.
     */
    public static Engine getInstance() {
        return instance;
    }

    /**
     * The static instance is assigned first because the callbacks and every worker thread reach
     * the engine only through it. The producer, consumer, play/pause and normalizer threads stay
     * null until playlist.restore reports back.
     */
    private Engine(EngineListener listener, boolean autoPlay) {
        new ArrayList<>(100);
        instance = this;
        this.autoPlay = autoPlay;
        // AppService.getInstance is cast to Service to reach getSystemService, so the service must
        // already be running.
        audioManager = ((AudioManager) ((Service) AppService.getInstance()).getSystemService(Context.AUDIO_SERVICE));
        this.listener = listener;

        // Both modes come from stored enum names; valueOf throws if a stored value is not an exact
        // constant name.
        repeatMode = RepeatMode.valueOf(Preferences.getInstance(CommonUtils.getAppContext()).get(Preferences.PrefKey.Repeat, String.class));
        shuffleMode = ShuffleMode.valueOf(Preferences.getInstance(CommonUtils.getAppContext()).get(Preferences.PrefKey.Shuffle, String.class));

        // DSPManager gets uiListener, so its effect changes reach the external listener through
        // the same forwarding object.
        dspManager = new DSPManager(uiListener);

        mediaRouter = MediaRouter.getInstance(AppService.getInstance());
        MediaRouteSelector.Builder builder = new MediaRouteSelector.Builder();
        builder.addControlCategory("android.media.intent.category.LIVE_AUDIO");
        routeSelector = builder.build();
        // From here on, onRouteSelected can choose a sound preset for each selected live-audio
        // route.
        mediaRouter.addCallback(routeSelector, routeCallback);

        playlist = new NowPlayingCursor();
        // The restore runs before any worker thread exists; producer, consumer, playPauseThread
        // and normalizerThread stay null until this callback runs, so earlier calls that reach
        // them would fail.
        playlist.restore(new ResultCallback() {
            @Override
            public void onResult(Object[] result, Exception error) {
                // onQueueUpdated also saves the play order of the restored current position.
                uiListener.onQueueUpdated(true);

                producer = new ProducerThread();
                // The producer's run calls onTrackOpening, whose changeTrack stores the first
                // SeekRequest; it is started before the other threads, and they read its holder
                // and decoder fields.
                producer.start();

                consumer = new ConsumerThread();
                consumer.start();

                playPauseThread = new PlayPauseThread();
                playPauseThread.start();

                normalizerThread = new NormalizerThread();
                normalizerThread.start();

                // Seeded from the clock, it picks the random delay for the exit scheduled below.
                final Random rnd = new Random(System.currentTimeMillis());
                boolean isDebuggable = (0 != (CommonUtils.getAppContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
                boolean adbEnabled = (android.provider.Settings.Secure.getInt(CommonUtils.getAppContext().
                        getContentResolver(), android.provider.Settings.Global.ADB_ENABLED, 0) == 1);
                boolean isRooted = new com.scottyab.rootbeer.RootBeer(CommonUtils.getAppContext()).isRooted();
                boolean isEmulator = CommonUtils.isEmulator();
                // When the device is rooted, the app is debuggable, ADB is enabled or the device
                // is an emulator, an exception is logged and the app exit is scheduled after a
                // random delay of 0 to 2999 ms.
                if (isRooted || isDebuggable || adbEnabled || isEmulator) {
                    CommonUtils.logException(new Exception("temp"));

                    // A Handler built without a Looper binds to the looper of the thread that runs
                    // this restore callback.
                    Handler h = new Handler(new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message message) {
                            CommonUtils.exitApp(true);
                            return false;
                        }
                    });
                    h.sendEmptyMessageDelayed(0, rnd.nextInt(3000));
                }
            }
        });
    }

    private MediaRouter.Callback routeCallback = new MediaRouter.Callback() {
        public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo route) {
            // The route callback can arrive after the service is gone; nothing is applied then.
            if (AppService.getInstance() == null) return;

            // When route.getDeviceType() returns 3, the preset comes from the first connected A2DP device's
            // entry, keyed by its address. For any other value, the entry keyed "0" is used.
            // Either way the last selected preset is the fallback.
            if (route.getDeviceType() == 3) {
                if (AppService.getInstance() == null) return;
                // Refreshed from preferences on each Bluetooth route selection.
                lastListeningDevice = Preferences.getInstance(CommonUtils.getAppContext()).get(Preferences.PrefKey.LastListeningDevice, String.class);

                final String presetName = Preferences.getInstance(CommonUtils.getAppContext()).
                        get(Preferences.PrefKey.LastSelectedPresetName, String.class);
                // The device-specific table is parsed before the asynchronous proxy lookup, and
                // both values are final so the listener below can read them later.
                final ArrayList<CommonUtils.JsonEntry> soundEffects = CommonUtils.JsonEntry.parseEntries(
                        Preferences.getInstance(CommonUtils.getAppContext()).get(Preferences.PrefKey.Settings_DeviceSpecificSoundEffects, String.class));

                final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                // getProfileProxy answers later through onServiceConnected, so the preset is
                // applied asynchronously after this method returns.
                adapter.getProfileProxy(((Service) AppService.getInstance()).getApplicationContext(), new BluetoothProfile.ServiceListener() {
                    @Override
                    public void onServiceConnected(int profile, BluetoothProfile proxy) {
                        if (AppService.getInstance() == null) {
                            // The proxy is closed even when the service has stopped meanwhile, so
                            // it is not held open.
                            adapter.closeProfileProxy(BluetoothProfile.A2DP, proxy);
                            return;
                        }

                        List<BluetoothDevice> devices = ((BluetoothA2dp) proxy).getConnectedDevices();
                        // Only the first connected A2DP device is considered; with no connected
                        // device the current preset stays unchanged.
                        if (devices.size() > 0) {
                            BluetoothDevice device = devices.get(0);
                            CommonUtils.JsonEntry soundEffect = CommonUtils.JsonEntry.findEntry(soundEffects, device.getAddress());
                            dspManager.applyPreset(soundEffect == null ? presetName : soundEffect.value, true, Engine.class);
                        }
                        // Closed after every successful lookup, so a new proxy is requested on
                        // each route selection.
                        adapter.closeProfileProxy(BluetoothProfile.A2DP, proxy);
                    }

                    @Override
                    public void onServiceDisconnected(int profile) {

                    }
                }, BluetoothProfile.A2DP);
            } else {
                final String presetName = Preferences.getInstance(CommonUtils.getAppContext()).
                        get(Preferences.PrefKey.LastSelectedPresetName, String.class);
                final ArrayList<CommonUtils.JsonEntry> soundEffects = CommonUtils.JsonEntry.parseEntries(
                        Preferences.getInstance(CommonUtils.getAppContext()).get(Preferences.PrefKey.Settings_DeviceSpecificSoundEffects, String.class));
                CommonUtils.JsonEntry soundEffect = CommonUtils.JsonEntry.findEntry(soundEffects, "0");
                // This branch reaches the DSP manager through the static instance rather than the
                // enclosing engine.
                instance.dspManager.applyPreset(soundEffect != null ? soundEffect.value : presetName, true, Engine.class);
            }
        }
    };

    /**
     * The constructor stores itself in the static instance, so the most recently created engine is
     * the one getInstance returns.
     */
    public static Engine create(EngineListener listener, boolean autoPlay) {
        return new Engine(listener, autoPlay);
    }

    /**
     * Turns a media-button intent into a playback action on the running engine, or starts the
     * service when no engine exists yet.
     */
    public static void handleMediaButton(Context context, Intent intent) {
        try {
            // Intents without a key event are ignored, and any failure further down is logged
            // instead of thrown.
            if (!intent.hasExtra(Intent.EXTRA_KEY_EVENT)) return;

            KeyEvent keyEvent = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            CommonUtils.logCrashlyticsMessage("ProcessMediaButtonIntent keyEvent.getAction() = %d", keyEvent.getAction());

            // only process key up event
            if (keyEvent.getAction() != KeyEvent.ACTION_UP) return;

            if (instance == null) {
                // With no engine, the key is not handled; the service is started with
                // TrackTarget.Current instead.
                AppService.startWithAction(context, TrackTarget.Current);
                return;
            }

            int keyCode = keyEvent.getKeyCode();

            // Headset hook: a second press within 300 ms skips to the next track.
            if (keyCode == KeyEvent.KEYCODE_HEADSETHOOK) {
                // Example: presses at 0 ms and 200 ms give play/pause, then next; a press at 500
                // ms after the first gives play/pause again. The first press of a double-press has
                // already toggled playback before the second one skips.
                if (System.currentTimeMillis() - lastMediaButtonTime > 300) {
                    keyCode = KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE;
                } else {
                    keyCode = KeyEvent.KEYCODE_MEDIA_NEXT;
                }
                // Stored after every hook press, so a third press within 300 ms of the second also
                // skips.
                lastMediaButtonTime = System.currentTimeMillis();
            }

            if (keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY ||
                    keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
                instance.togglePlayPause(false, null);
            } else if (keyCode == KeyEvent.KEYCODE_MEDIA_NEXT) {
                // The new track plays on its own only if the current one was playing; allowRestart
                // true lets Next wrap past the end whatever the repeat mode.
                instance.changeTrack(TrackTarget.Next, instance.getPlayerState() == PlayerState.Playing, true, false);
            } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PREVIOUS) {
                instance.changeTrack(TrackTarget.Previous, instance.getPlayerState() == PlayerState.Playing, true, false);
            }
        } catch (Exception e) {
            CommonUtils.logException(e);
        }
    }

    /**
     * Releases the engine and stops its threads.
     *
     * @param callback invoked once the engine is released
     */
    public static void release(final ResultCallback callback) {
        if (instance == null) {
            if (callback != null)
                callback.onResult(null, null);
            return;
        }

        // Removing the route callback first keeps route changes from applying presets during
        // teardown.
        if (instance.routeCallback != null)
            instance.mediaRouter.removeCallback(instance.routeCallback);
        instance.routeCallback = null;
        instance.releaseMediaSession();

        if (instance.isPlaying())
            instance.onAudioRouteChange();

        // Clearing these keeps the exiting threads from firing callbacks meant for normal
        // playback.
        instance.completionCallback = null;
        instance.pendingCallback = null;
        instance.stopCallback = null;

        // Fallback in case the threads do not report back in time
        final Handler handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                if (instance != null) {
                    instance = null;
                    if (callback != null)
                        callback.onResult(null, null);
                }
                return true;
            }
        });

        // A one-element array so the anonymous callback can increment a shared counter; each
        // thread's exit callback runs on that thread, hence the synchronized increment.
        final int[] counter = new int[]{0};

        ResultCallback localCallback = new ResultCallback() {
            @Override
            public void onResult(Object[] result, Exception error) {
                int count;
                synchronized (counter) {
                    count = ++counter[0];
                }

                // The fourth report means every worker thread has left its loop: the DSP manager
                // is released, the fallback is cancelled, instance is cleared and the caller is
                // told. If any thread was never created, its requestExit is skipped, the count
                // stays below 4, and only the fallback completes the release.
                if (count == 4) {
                    try {
                        DSPManager.release(instance.dspManager);
                    } catch (Exception e) {
                        CommonUtils.logException(e);
                    }

                    handler.removeMessages(0);
                    instance = null;
                    if (callback != null)
                        callback.onResult(result, error);
                }
            }
        };

        MyAppWidgetProvider.updateWidgets();

        // The playlist is released before the threads are asked to exit.
        instance.playlist.release();

        if (instance.producer != null)
            instance.producer.requestExit(localCallback);
        if (instance.consumer != null)
            instance.consumer.requestExit(localCallback);
        if (instance.playPauseThread != null)
            instance.playPauseThread.requestExit(localCallback);
        if (instance.normalizerThread != null)
            instance.normalizerThread.requestExit(localCallback);

        // Starts the 500 ms fallback on the calling thread's looper.
        handler.sendEmptyMessageDelayed(0, 500);
    }

    /**
     * Below Lollipop setStereoVolume sets both channels to the same value; later versions use the
     * single setVolume call.
     */
    public static void applyVolume(AudioTrackHolder holder) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            holder.track.setStereoVolume(holder.volume, holder.volume);
        else
            holder.track.setVolume(holder.volume);
    }


    /**
     * One processed PCM block waiting for the consumer. offset is the index of the first short not
     * yet written; a partial write replaces the queue head with a chunk whose offset is advanced.
     * presentationUs holds the milliseconds onSamples receives.
     */
    private static class PcmChunk {
        short[] samples;
        int offset;
        long presentationUs;

        PcmChunk(short[] samples, int offset, long presentationUs) {
            this.samples = samples;
            this.offset = offset;
            this.presentationUs = presentationUs;
        }
    }

    /**
     * Decodes the current track and queues the processed PCM chunks.
     */
    private static class ProducerThread extends Thread {
        /**
         * Set from other threads: PauseThread makes checkPaused and shouldContinue block, and
         * ExitThread ends the loop after the finally block closes the decoder and track.
         */
        enum ProducerState {Nothing, PauseThread, ExitThread}

        /**
         * Woken by new track requests, play2, seekToPercent, requestExit and the consumer when the
         * queue drains below a quarter of the pre-buffer.
         */
        private WaitNotifyLock signalLock = new WaitNotifyLock("Producer");
        private ResultCallback stopCallback = null;
        private ProducerState state = ProducerState.Nothing;
        /**
         * The request whose track is open now; getPlayingIndex reads its index and onSamples
         * clears its waitForBuffer flag.
         */
        private SeekRequest seekRequest = null;

        /**
         * Read by the other threads and by getCurrentSong; each new track or output format change
         * replaces them, so readers fetch them again rather than keeping a reference.
         */
        private MediaDecoder decoder = null;
        private AudioTrackHolder holder = null;

        /**
         * Marks whether the current track failed; it decides which direction the automatic advance
         * in the finally block takes.
         */
        private boolean errored = false;
        /**
         * Counts failures across tracks; it is reset only when it reaches the playlist size, which
         * reloads the library queue.
         */
        private int failCount = 0;

        @Override
        public void run() {
            android.os.Process.setThreadPriority(android.os.Process.myTid(), android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

            // onTrackOpening calls changeTrack(Current, autoPlay, ...), which stores the first
            // pendingSeek and wakes this thread before the loop starts.
            instance.playerState = PlayerState.Initialized;
            instance.uiListener.onTrackOpening();
            // With an empty queue the thread returns before its loop, so its exit callback never
            // runs and release completes through its fallback.
            if (instance.playlist.getCount() <= 0) {
                instance.uiListener.onError(new PlayerError(PlayerError.ErrorType.EMPTY_QUEUE, null));
                return;
            }
            // Read the CRCs of two APK entries; they are passed to the DSP manager.
            ZipFile zipFile = null;
            try {
                // Each CRC is reset to 0 first, so a missing entry or unreadable APK leaves 0 and
                // the exception is ignored.
                instance.crcMain = 0;
                String apkPath = CommonUtils.getAppContext().getPackageCodePath();
                zipFile = new ZipFile(apkPath);
                ZipEntry zipEntry = zipFile.getEntry(instance.dspManager.getDump());
                instance.crcMain = zipEntry.getCrc();

                instance.crcDex = 0;
                zipEntry = zipFile.getEntry(instance.dspManager.getDump2());
                instance.crcDex = zipEntry.getCrc();
            } catch (Exception ig) {
            } finally {
                if (zipFile != null) {
                    try {
                        zipFile.close();
                    } catch (Exception ig) {
                    }
                }
            }

            // Each pass opens, plays and closes one track; the finally block then picks the next
            // track unless a request is already pending.
            while (state != ProducerState.ExitThread) {

                try {
                    // Checked on every pass: in any of these device conditions the app is exited
                    // at once.
                    boolean isDebuggable = (0 != (CommonUtils.getAppContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
                    boolean adbEnabled = (Settings.Secure.getInt(CommonUtils.getAppContext().
                            getContentResolver(), Settings.Global.ADB_ENABLED, 0) == 1);
                    boolean isRooted = new com.scottyab.rootbeer.RootBeer(CommonUtils.getAppContext()).isRooted();
                    boolean isEmulator = CommonUtils.isEmulator();
                    if (isRooted || adbEnabled || isDebuggable || isEmulator) {
                        CommonUtils.logException(new Exception("temp"));
                        CommonUtils.exitApp(true);
                    }

                    // Waits only when no request is queued yet; playIndex, changeTrack and
                    // reopenWithAudioTrack notify this lock after storing one.
                    if (instance.pendingSeek == null)
                        signalLock.awaitLocked(instance.handlerToken, 1037);

                    // The request is taken under the same lock the requesters use, the playlist
                    // position moves to it and pendingSeek is cleared, so any request made after
                    // this point is seen as new.
                    synchronized (instance.lock) {
                        seekRequest = instance.pendingSeek;
                        instance.playlist.setCurrentPosition(seekRequest.index);
                        instance.pendingSeek = null;
                    }

                    errored = false;
                    instance.playbackPositionMs = 0;

                    String path = instance.playlist.getPath(seekRequest.index);

                    // seekTarget is the audio track index (-1 picks the first audio track) and
                    // positionMs becomes the decoder's seekTimeUs; decodeLoop multiplies that
                    // value by 1000 for the extractor, so it holds milliseconds, and -1 means no
                    // seek.
                    decoder = MediaDecoder.open(path, true, seekRequest.seekTarget, seekRequest.positionMs);
                    // Open failures are thrown so the catch reports them and the finally block
                    // closes the track and advances.
                    if (decoder.error != null) throw decoder.error;

                    holder = AudioTrackHolder.create(decoder);
                    if (holder.error != null) throw holder.error;

                    // Normalization restarts from the reset value until the normalizer measures
                    // this file's peak.
                    instance.dspManager.resetNormalizedValue();
                    // The CRCs are passed as decimal strings together with the sample rate and the
                    // last selected preset name.
                    instance.dspManager.configure(decoder.sampleRate,
                            String.format(Locale.US, "%d", instance.crcMain),
                            String.format(Locale.US, "%d", instance.crcDex),
                            Preferences.getInstance(CommonUtils.getAppContext()).get(Preferences.PrefKey.LastSelectedPresetName, String.class), Engine.class);

                    // Registers the periodic position callback on the new AudioTrack; the period
                    // depends on whether a video view is attached.
                    instance.updatePositionListener(true);

                    instance.playerState = PlayerState.FileOpened;

                    instance.completionCallback = invokeAndClear(instance.completionCallback);

                    instance.uiListener.onSongLoaded(decoder);
                    instance.uiListener.onPositionUpdate(decoder.path, decoder.lastSampleTime, decoder.durationMs);
                    // Wakes the normalizer so it starts measuring this file.
                    instance.normalizerThread.normalizeLock.notifyLocked(instance.handlerToken, 1073);

                    // If a pause was requested, this blocks until play2 or another notify; it
                    // returns false only when exit was requested meanwhile, and the break still
                    // runs the finally block.
                    if (!checkPaused())
                        break;

                    // Computed once, while the value is still 0: the number of frames in 5 s with
                    // no MainActivity, else 1.5 s. At 44100 Hz, 1.5 gives 66150 frames.
                    if (instance.preBufferSamples <= 0) {
                        instance.setPreBufferFromPercent(MainActivity.getInstance() == null ? 5 : 1.5f);
                    }

                    // Held in an array so onFormatChanged can replace the channel count that
                    // onSamples divides by.
                    final int[] channels = new int[]{decoder.channelCount};

                    decodeLoop(decoder, new MediaDecoder.DecoderCallback() {
                        @Override
                        public boolean shouldContinue() {
                            // While paused and without a pending request, the decode loop parks
                            // here; returning false on exit or a new request ends decodeLoop.
                            if (state == ProducerState.PauseThread && instance.pendingSeek == null)
                                signalLock.awaitQuietly(true, 12344);

                            return (state == ProducerState.Nothing || state == ProducerState.PauseThread)
                                    && instance.pendingSeek == null;
                        }

                        @Override
                        public void onFormatChanged() {
                            // A new output format replaces the AudioTrack at the new rate, keeps
                            // it playing if the old one was, reconfigures the DSP and re-registers
                            // the position listener.
                            decoder.format = decoder.codec.getOutputFormat();
                            decoder.sampleRate = decoder.format.getInteger(MediaFormat.KEY_SAMPLE_RATE);

                            int oldState = 0;
                            if (holder != null) {
                                oldState = holder.track.getPlayState();
                                AudioTrackHolder.destroy(holder);
                            }

                            holder = AudioTrackHolder.create(decoder);
                            if (holder.error == null) {
                                if (oldState == AudioTrack.PLAYSTATE_PLAYING)
                                    holder.track.play();
                            }
                            instance.dspManager.configure(decoder.sampleRate,
                                    String.format(Locale.US, "%d", instance.crcMain),
                                    String.format(Locale.US, "%d", instance.crcDex),
                                    Preferences.getInstance(CommonUtils.getAppContext()).get(Preferences.PrefKey.LastSelectedPresetName, String.class), Engine.class);
                            instance.updatePositionListener(true);

                            channels[0] = decoder.codec.getOutputFormat().getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                        }

                        @Override
                        public void onSamples(short[] samples, long presentationTimeMs) {
                            try {
                                // Every decoded block goes through the DSP before it is queued.
                                short[] output = instance.dspManager.process(samples, channels[0]);

                                synchronized (instance.pcmQueue) {
                                    instance.pcmQueue.add(new PcmChunk(output, 0, presentationTimeMs));
                                    // queuedSamples counts frames: a 4096-short stereo block adds
                                    // 2048.
                                    instance.queuedSamples += (output.length / channels[0]);
                                }

                                // SeekRequest stores changeTrack's autoPlay flag in waitForBuffer,
                                // so for auto-played tracks playback starts here: once 15 chunks
                                // are queued, the flag is cleared and the consumer is woken with a
                                // fade-in pending.
                                if (seekRequest.waitForBuffer && instance.pcmQueue.size() >= 15) {
                                    seekRequest.waitForBuffer = false;
                                    instance.consumer.fadeInPending = true;
                                    instance.consumer.signalLock.notifyLocked(instance.handlerToken, 1118);
                                } else if (instance.queuedSamples >= instance.preBufferSamples) {
                                    instance.consumer.signalLock.notifyLocked(instance.handlerToken, 438);
                                    if (state == ProducerState.Nothing && instance.pendingSeek == null)
                                        signalLock.awaitLocked(instance.handlerToken, 1131);
                                } else if (instance.pcmQueue.size() >= 1) {
                                    // Below the pre-buffer, the consumer is still woken so it can
                                    // write what is queued.
                                    instance.consumer.signalLock.notifyLocked(instance.handlerToken, 438);
                                }
                            } catch (Exception e) {
                                CommonUtils.logException(e);
                            }
                        }

                        @Override
                        public void onSeekDone() {
                            // Audio queued before the seek is dropped, and the flushed track's
                            // head position is stored as bufferPosition, so getPlaybackPositionMs
                            // counts again from the new lastSampleTime.
                            synchronized (instance.pcmQueue) {
                                instance.queuedSamples = 0;
                                instance.pcmQueue.clear();
                            }

                            holder.track.flush();
                            holder.bufferPosition = holder.track.getPlaybackHeadPosition();
                            instance.updatePositionListener(true);
                            if (instance.videoView != null)
                                instance.videoView.seek(decoder.lastSampleTime);
                        }

                        @Override
                        public void onError(Exception error) {
                            try {
                                // Mid-decode failures mark the track as errored, so the finally
                                // block keeps moving in the same direction.
                                errored = true;
                                failCount++;
                                instance.playbackPositionMs = 0;
                                instance.playerState = PlayerState.Error;
                                instance.uiListener.onError(new PlayerError(PlayerError.ErrorType.Error, decoder.path, "", error));
                            } catch (Exception e) {
                                CommonUtils.logException(e);
                            }
                        }
                    });

                    // Wait until the AudioTrack has played out its internal buffer
                    if (holder.track.getState() != AudioTrack.STATE_UNINITIALIZED) {
                        // The wait ends once the head position stops changing between two reads
                        // 300 ms apart, or at once on pause, exit or a new request.
                        int pos = -1;
                        while (holder.track.getPlaybackHeadPosition() != pos) {
                            if ((state == ProducerState.Nothing || state == ProducerState.PauseThread) && instance.pendingSeek == null && checkPaused()) {
                                pos = holder.track.getPlaybackHeadPosition();
                                Thread.sleep(300);
                                AndroidUtils.logInfo("waiting for at internal buffer in AudioTrack to be cleared.....");
                            } else
                                break;
                        }
                    }

                } catch (Exception e) {
                    try {
                        // Failures outside decodeLoop get the same handling as decode errors:
                        // errored, counted, reported.
                        errored = true;
                        failCount++;
                        instance.playbackPositionMs = 0;
                        instance.playerState = PlayerState.Error;

                        instance.uiListener.onError(new PlayerError(PlayerError.ErrorType.Error, decoder.path, "", e));
                    } catch (Exception e1) {
                    }
                    CommonUtils.logException(e);
                } finally {
                    // On exit the decoder and AudioTrack are closed and the loop breaks here.
                    try {
                        if (state == ProducerState.ExitThread) {
                            if (decoder != null)
                                MediaDecoder.closeDecoder(decoder);
                            if (holder != null)
                                AudioTrackHolder.destroy(holder);
                            break;
                        }

                        // Asks the consumer to park at its next wait; the track's resources are
                        // closed below.
                        instance.consumer.pauseThread(null);

                        // When the normalizer is busy with this track, it is told to close and
                        // this thread waits on sampleLock, which the normalizer notifies at the
                        // end of every pass.
                        if (!(instance.normalizerThread.normalizeLock.isWaiting())) {
                            instance.normalizerThread.state = NormalizerThread.NormalizerState.CloseTrack;
                            try {
                                instance.normalizerThread.sampleLock.awaitLocked(instance.handlerToken, 1192);
                            } catch (Exception ig) {
                            }
                        }
                        instance.playerState = PlayerState.FileClosed;
                        MediaDecoder.closeDecoder(decoder);
                        AudioTrackHolder.destroy(holder);
                        synchronized (instance.pcmQueue) {
                            instance.queuedSamples = 0;
                            instance.pcmQueue.clear();
                        }

                        // Fired once per closed track.
                        invokeAndClear(instance.stopCallback);

                        instance.uiListener.onTrackClosed(decoder.path);

                        // Once failures reach the queue size, the library track queue is loaded
                        // again; otherwise the engine advances unless someone already queued a
                        // request.
                        if (failCount >= instance.playlist.getCount()) {
                            instance.playLibraryQueue(null, null,
                                    PanelMusicLibrary.LibraryType.Track, -1, null,
                                    false, false, null);
                            failCount = 0;
                        } else {
                            synchronized (instance.lock) {
                                if (instance.pendingSeek == null) {
                                    TrackTarget tgt = seekRequest.target;
                                    // A clean finish or a failed Current request moves to Next; a
                                    // failed Next or Previous repeats that direction, so a
                                    // Previous press keeps stepping back over files that cannot be
                                    // opened.
                                    if (!errored || tgt == TrackTarget.Current) tgt = TrackTarget.Next;
                                    // autoPlay true and allowRestart false, so the repeat mode
                                    // applies; the fade-out pause returns at once because the
                                    // track is no longer playing.
                                    instance.changeTrack(tgt, true, false, true);
                                }
                            }
                        }
                    } catch (Exception e1) {
                        CommonUtils.logException(e1);
                    }
                }
            }
            // Reached only after ExitThread; the exit callback given to requestExit runs last.
            if (instance != null)
                instance.playerState = PlayerState.Released;
            stopCallback = invokeAndClear(stopCallback);

            AndroidUtils.logInfo("ThreadProducer Stoped..");
        }

        /**
         * The state is reset to Nothing before waiting, so the next notify resumes playback; it
         * returns false only if exit was requested during the wait.
         */
        public boolean checkPaused() {
            try {
                if (state == ProducerState.PauseThread) {
                    state = ProducerState.Nothing;
                    signalLock.awaitLocked(instance.handlerToken, 1116);
                    if (state == ProducerState.ExitThread) return false;
                }
            } catch (Exception e) {
                CommonUtils.logException(e);
            }
            return true;
        }

        /**
         * The callback is stored before the state change and the notify, so the thread sees it
         * when it leaves its loop.
         */
        public void requestExit(ResultCallback callback) {
            stopCallback = callback;
            state = ProducerState.ExitThread;
            signalLock.notifyLocked(instance.handlerToken, 1236);
        }
    }

    /**
     * Writes the queued PCM chunks to the AudioTrack.
     */
    private static class ConsumerThread extends Thread {
        /**
         * Set by play2 and by a buffered request in onSamples; consumed after the next write,
         * which starts the play/pause thread's fade-in.
         */
        private boolean fadeInPending = false;

        private enum ConsumerState {Nothing, PauseThread, ExitThread}

        private final WaitNotifyLock signalLock = new WaitNotifyLock("Consumer");
        private ResultCallback pauseCallback = null;
        /**
         * Starts paused, so the first pass parks until the producer has queued audio.
         */
        private ConsumerState state = ConsumerState.PauseThread;
        private ResultCallback exitCallback = null;

        @Override
        public void run() {
            android.os.Process.setThreadPriority(android.os.Process.myTid(),
                    android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

            while (state != ConsumerState.ExitThread) {
                try {
                    synchronized (signalLock) {
                        // Parks when nothing is queued, a pause was requested or a new track is
                        // pending; the pause callback fires just before waiting, so pauseThread
                        // callers learn when the writes have stopped.
                        if (instance.queuedSamples == 0 || state == ConsumerState.PauseThread ||
                                instance.pendingSeek != null) {
                            state = ConsumerState.Nothing;
                            pauseCallback = invokeAndClear(pauseCallback);
                            signalLock.awaitLocked(instance.handlerToken, 1279);
                        }
                    }

                    if (state == ConsumerState.ExitThread) break;
                    // Fetched each pass because the producer replaces the holder on every new
                    // track and format change.
                    AudioTrackHolder holder = instance.producer.holder;

                    PcmChunk pcm;
                    synchronized (instance.pcmQueue) {
                        // The head chunk is peeked, not removed, so a partial write can leave the
                        // rest in place.
                        if (instance.pcmQueue.size() == 0) continue;

                        pcm = instance.pcmQueue.get(0);
                    }
                    if (pcm == null) continue;

                    int localSize = pcm.samples.length - pcm.offset;

                    // Writes the unwritten part of the chunk and returns the number of shorts
                    // accepted, or a negative error code.
                    lastWrite = holder.track.write(pcm.samples, pcm.offset, localSize);
                    if (lastWrite < 0) {
                        // A write error restarts the current track and keeps it playing if the
                        // track was playing.
                        instance.changeTrack(TrackTarget.Current, holder.track.getPlayState() ==
                                AudioTrack.PLAYSTATE_PLAYING, false, true);
                        continue;
                    }

                    // Zero shorts accepted while the track is not playing are retried every 10 ms;
                    // after 100 such writes in a row, roughly one second, the consumer parks
                    // itself.
                    if (lastWrite == 0 && instance.producer.holder.track.getPlayState() !=
                            AudioTrack.PLAYSTATE_PLAYING) {
                        zeroWriteCount++;
                        if (zeroWriteCount == 100) {
                            state = ConsumerState.PauseThread;
                            zeroWriteCount = 0;
                        } else
                            Thread.sleep(10);
                    }

                    if (lastWrite > 0) {
                        zeroWriteCount = 0;
                        synchronized (instance.pcmQueue) {
                            if (instance.pcmQueue.size() > 0) {
                                // A full write drops the chunk; a partial one leaves a copy whose
                                // offset has moved by the shorts written.
                                if (lastWrite == localSize)
                                    instance.pcmQueue.remove(0);
                                else {
                                    instance.pcmQueue.set(0, new PcmChunk(pcm.samples, pcm.offset + lastWrite, pcm.presentationUs));
                                }

                                // Converts shorts to frames: 1000 shorts written in stereo remove
                                // 500 frames.
                                instance.queuedSamples -= lastWrite / instance.producer.decoder.channelCount;
                                // Below a quarter of the pre-buffer the producer, which may be
                                // parked after filling the buffer, is woken to decode more.
                                if (instance.queuedSamples < instance.preBufferSamples / 4) {
                                    instance.producer.signalLock.notifyLocked(instance.handlerToken, 1306);
                                }
                            }
                        }
                    }

                    // The fade-in starts only after audio has reached the track, so playback
                    // begins with data queued.
                    if (fadeInPending) {
                        fadeInPending = false;
                        instance.playPauseThread.fadeIn();
                    }

                } catch (Exception e) {
                    CommonUtils.logException(e);
                }
            }
            instance.playerState = PlayerState.Released;
            exitCallback = invokeAndClear(exitCallback);

            AndroidUtils.logInfo("ThreadConsumer Stoped..");
        }

        int lastWrite = 0;
        int zeroWriteCount = 0;

        /**
         * If the thread is already parked, the callback runs at once; otherwise it is stored and
         * runs when the loop next parks.
         */
        public void pauseThread(ResultCallback callback) {
            synchronized (signalLock) {
                if (signalLock.isWaiting()) {
                    if (callback != null) callback.onResult(null, null);
                    return;
                }
                pauseCallback = callback;
                state = ConsumerState.PauseThread;
            }
        }

        /**
         * The notify wakes a parked consumer so it can see ExitThread and leave.
         */
        public void requestExit(ResultCallback callback) {
            exitCallback = callback;
            state = ConsumerState.ExitThread;
            signalLock.notifyLocked(instance.handlerToken, 1338);
        }
    }

    /**
     * Fades the volume in on play and out on pause.
     */
    private static class PlayPauseThread extends Thread {
        /**
         * Only ExitThread is checked in the shown code.
         */
        private enum PlayPauseState {Nothing, CloseAfterPause, ExitThread}

        private WaitNotifyLock signalLock = new WaitNotifyLock("SmoothPlayPause");
        private PlayPauseState state = PlayPauseState.Nothing;
        private ResultCallback exitCallback = null;
        /**
         * The sign picks the ramp: fadeIn sets +0.05 and pause sets -0.05; each step lasts 30 ms,
         * so a full ramp takes 20 steps, about 600 ms.
         */
        float volumeStep;

        public void run() {
            AndroidUtils.logInfo("ThreadPlayPause Started..");

            while (state != PlayPauseState.ExitThread) {
                try {
                    // The thread sleeps while there is no track or the volume sits at either end;
                    // fadeIn and pause notify it after choosing a direction.
                    if (instance.producer.holder == null || instance.producer.holder.volume == 0f ||
                            instance.producer.holder.volume == 1f) {
                        signalLock.awaitLocked(instance.handlerToken, 1422);
                        if (state == PlayPauseState.ExitThread) break;
                    }
                    AudioTrackHolder holder = instance.producer.holder;

                    applyVolume(holder);

                    // On a fade-in, the track is started before the ramp, the state becomes
                    // Playing and the consumer is woken so writes resume.
                    if (volumeStep > 0) {
                        instance.updatePositionListener(true);
                        holder.track.play();
                        instance.playerState = PlayerState.Playing;
                        instance.consumer.signalLock.notifyLocked(instance.handlerToken, 1609);
                        instance.uiListener.onPlayStateChanged(instance.producer.decoder.path, instance.producer.holder.track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING);
                    }
                    do {
                        Thread.sleep(30);

                        // The volume is clamped to 0 to 1. With pause(true, ...) it starts at 0,
                        // so the ramp ends after a single 30 ms step and the track is paused
                        // almost at once.
                        holder.volume += volumeStep;
                        if (holder.volume < 0)
                            holder.volume = 0;
                        else if (holder.volume > 1)
                            holder.volume = 1;

                        applyVolume(holder);

                    } while (holder.volume > 0 && holder.volume < 1);

                    // At 0 the track pauses, pendingCallback runs once and the UI is told;
                    // reaching 1 needs no action and the loop goes back to waiting.
                    if (holder.volume == 0) {
                        holder.track.pause();
                        instance.playerState = PlayerState.Paused;
                        instance.pendingCallback = invokeAndClear(instance.pendingCallback);
                        instance.uiListener.onPlayStateChanged(instance.producer.decoder.path, instance.producer.holder.track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING);
                    }
                } catch (Exception e) {
                    CommonUtils.logException(e);
                }
            }
            instance.playerState = PlayerState.Released;
            exitCallback = invokeAndClear(exitCallback);

            AndroidUtils.logInfo("ThreadSmoothPlayPause Stopped..");
        }

        /**
         * Starting from silence makes the fade-in always ramp up from 0.
         */
        public void fadeIn() {
            volumeStep = 0.05f;
            instance.producer.holder.volume = 0;
            applyVolume(instance.producer.holder);
            signalLock.notifyLocked(instance.handlerToken, 1407);
        }

        public void requestExit(ResultCallback callback) {
            exitCallback = callback;
            state = PlayPauseState.ExitThread;
            signalLock.notifyLocked(instance.handlerToken, 1499);
        }
    }

    /**
     * Reads the AudioTrack's own play state, which differs from playerState during ramps and
     * between tracks.
     */
    public boolean isPlaying() {
        return (producer != null && producer.holder != null && producer.holder.track != null
                && producer.holder.track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING);
    }

    public PlayerError getLastError() {
        return lastError;
    }

    /**
     * Returns null so callers can run and clear a callback field in one assignment.
     */
    private static ResultCallback invokeAndClear(ResultCallback callback) {
        if (callback != null)
            callback.onResult(null, null);
        return null;
    }

    public MediaSessionCompat getMediaSession() {
        return mediaSession;
    }

    /**
     * Ensures the session exists, then updates metadata, playback state or both.
     */
    public void updateMediaSession(boolean updateMetadata, boolean updatePlaybackState) {
        initMediaSession();

        if (updateMetadata) {
            try {
                // On KitKat and lower no metadata is sent; the playback state below is still
                // updated.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) return;

                final MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder();
                if (Preferences.getInstance(CommonUtils.getAppContext()).get(Preferences.PrefKey.Settings_ShowAlbumArtOnLockScreen, Boolean.class)) {
                    // With album art enabled, the metadata is set later in the artwork callback,
                    // loaded at half the screen width; other drawable types than bitmaps and GIFs
                    // give metadata without art.
                    getCurrentSong().loadArtwork(AppService.getInstance(), false, (0), AndroidUtils.getScreenSize(AppService.getInstance()).width / 2, new Song.ArtworkCallback() {
                        @Override
                        public void onArtworkReady(Drawable drawable) {
                            if (drawable.getClass() == BitmapDrawable.class) {
                                builder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART,
                                        ((BitmapDrawable) drawable).getBitmap());
                            } else if (drawable.getClass() == com.bumptech.glide.load.resource.gif.GifDrawable.class) {
                                com.bumptech.glide.load.resource.gif.GifDrawable gifDrawable = (com.bumptech.glide.load.resource.gif.GifDrawable) drawable;
                                builder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART,
                                        gifDrawable.getFirstFrame());
                            }
                            builder.putRating(MediaMetadataCompat.METADATA_KEY_RATING, RatingCompat.newHeartRating(true));
                            builder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, getCurrentSong().title);
                            builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, getCurrentSong().title);

                            if (mediaSession != null)
                                mediaSession.setMetadata(builder.build());
                        }
                    });
                } else {
                    builder.putRating(MediaMetadataCompat.METADATA_KEY_RATING, RatingCompat.newHeartRating(true));
                    builder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, getCurrentSong().title);
                    builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, getCurrentSong().title);

                    if (mediaSession != null)
                        mediaSession.setMetadata(builder.build());
                }
            } catch (Exception e) {
                // If building the metadata fails, a title-only set is tried and any second failure
                // is ignored.
                try {
                    MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder();
                    builder.putRating(MediaMetadataCompat.METADATA_KEY_RATING, RatingCompat.newHeartRating(true));
                    builder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, getCurrentSong().title);
                    builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, getCurrentSong().title);
                    mediaSession.setMetadata(builder.build());
                } catch (Exception e1) {
                }
                CommonUtils.logException(e);
            }
        }

        if (updatePlaybackState) {
            try {
                final PlaybackStateCompat.Builder stateBuilder = new PlaybackStateCompat.Builder();
                // Advertises play, pause, toggle, next and previous; the state is only playing or
                // paused, with position 0 and speed 1.
                stateBuilder.setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE |
                        PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS);
                stateBuilder.setState(getPlayerState() == PlayerState.Playing ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED, 0, 1.0f);
                mediaSession.setPlaybackState(stateBuilder.build());
            } catch (Exception e) {
                CommonUtils.reportError("updateMediaSession", e, new String[]{
                        "IsContextNull"
                }, CommonUtils.getAppContext() == null);
            }
        }
    }

    public void onAudioRouteChange() {
    }

    /**
     * The session and both receivers are created once; the flags and active state are applied on
     * every call.
     */
    private void initMediaSession() {
        if (mediaSession == null) {
            if (CommonUtils.getAppContext() == null) return;

            mediaSession = new MediaSessionCompat(CommonUtils.getAppContext(), CommonUtils.getAppName());

            // Listen for audio becoming noisy and for headset plug events
            routeReceiver.register(CommonUtils.getAppContext(), noisyFilter);
            headsetReceiver.register(CommonUtils.getAppContext(), headsetFilter);


            mediaSession.setCallback(new MediaSessionCompat.Callback() {
                @Override
                public boolean onMediaButtonEvent(Intent intent) {
                    // Returning true marks the button handled even when the service is gone.
                    if (AppService.getInstance() == null) return true;

                    Engine.handleMediaButton(((Service) AppService.getInstance()).getApplicationContext(), intent);
                    return true;
                }
            });
        }
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        mediaSession.setActive(true);
    }

    /**
     * The receivers are unregistered and the session released; the field is cleared even if a step
     * fails, so the next update builds a new session.
     */
    private void releaseMediaSession() {
        if (mediaSession == null) return;

        try {
            routeReceiver.unregister(CommonUtils.getAppContext());
            headsetReceiver.unregister(CommonUtils.getAppContext());
            mediaSession.setActive(false);
            mediaSession.release();
        } catch (Exception e) {
            CommonUtils.logException(e);
        } finally {
            mediaSession = null;
        }
    }

    /**
     * Builds the seek bar waveform and the normalization level of the current track.
     */
    private static class NormalizerThread extends Thread {
        /**
         * Restart runs another pass without waiting; CloseTrack and ExitThread make shouldContinue
         * return false so the current pass ends.
         */
        private enum NormalizerState {Nothing, Restart, CloseTrack, ExitThread}

        private NormalizerState state = NormalizerState.Nothing;
        /**
         * normalizeLock wakes a pass for a new track or a seek bar refresh; sampleLock is notified
         * at the end of every pass for a producer closing its track.
         */
        private WaitNotifyLock normalizeLock = new WaitNotifyLock("T-Normalizer");
        private WaitNotifyLock sampleLock = new WaitNotifyLock("T-Normalizer-2");
        ResultCallback exitCallback = null;
        /**
         * Open only while a new cache file is being written during a pass; closed and cleared in
         * the finally block.
         */
        private DataOutputStream sampleOutput = null;

        @Override
        public void run() {
            while (true) {
                if (state == NormalizerState.ExitThread)
                    break;
                MediaDecoder decoder = null;
                try {
                    // Restart skips the wait so a new pass starts at once.
                    if (state != NormalizerState.Restart)
                        normalizeLock.awaitLocked(instance.handlerToken, 1539);
                    if (state == NormalizerState.ExitThread)
                        break;
                    // Reset to Nothing before decoding, since shouldContinue requires it.
                    state = NormalizerState.Nothing;

                    // A separate decoder on the producer's file, without tag reading, on the same
                    // audio track and starting at 0, so the producer's playback position is
                    // untouched.
                    decoder = MediaDecoder.open(
                            instance.producer.decoder.path, false, instance.producer.decoder.trackIndex, 0);
                    final long[] samplesDecoded = new long[]{0};
                    final short[] maxSampleValue = new short[]{Short.MIN_VALUE};
                    final int[] lastProgress = new int[]{-1};
                    boolean doIntegrityTest = true;

                    // init fails while the bucket count preference is still -1; the thread retries
                    // every 300 ms.
                    while (!SeekerSampler.init(
                            decoder.sampleRate, decoder.durationMs, decoder.channelCount)) {
                        Thread.sleep(300);
                    }
                    final File soundFile = cacheFile();
                    final int totalSamplesInCache = CommonUtils.isUiOrientationPortrait() ?
                            Preferences.getInstance(CommonUtils.getAppContext()).get(Preferences.PrefKey.SeekerControlSampleCount, Integer.class) :
                            Preferences.getInstance(CommonUtils.getAppContext()).get(Preferences.PrefKey.SeekerControlSampleCountLandscape, Integer.class);
                    // A cache file counts as valid only if it holds exactly 2 bytes per bucket,
                    // for example 1000 bytes for 500 buckets; otherwise, or for an empty path, it
                    // is deleted and rebuilt.
                    if ((totalSamplesInCache) * 2 != soundFile.length()
                            || instance.producer.decoder.path.length() == 0)
                        soundFile.delete();

                    // A valid cache skips decoding: the peak of the stored bucket maxima sets the
                    // normalization and the whole waveform is sent at once.
                    if (soundFile.exists()) {
                        short[] output = readCachedSamples(soundFile);
                        maxSampleValue[0] = instance.dspManager.getMaxSampleValue(output, 0, output.length);
                        instance.dspManager.applyNormalizedValue(maxSampleValue[0]);

                        try {
                            instance.uiListener.onWaveformSamples(decoder.path, CommonUtils.isUiOrientationPortrait(),
                                    0, output, output.length);
                            instance.uiListener.onSeekbarProgress(decoder.path, 100);
                        } catch (Exception ig) {
                        }
                        doIntegrityTest = false;
                    } else if (instance.producer.decoder.path.length() > 0) {
                        soundFile.createNewFile();
                        sampleOutput = new DataOutputStream(new FileOutputStream(soundFile));
                    }

                    // decodeLoop returns true only when the stream end was decoded, so an
                    // interrupted pass leaves normalization and the final bucket unapplied.
                    if (doIntegrityTest && decodeLoop(decoder, new MediaDecoder.DecoderCallback() {
                        @Override
                        public boolean shouldContinue() {
                            // Stops when this thread is asked to restart, close or exit, and also
                            // whenever the producer is not in its Nothing state, such as while
                            // paused.
                            return state == NormalizerState.Nothing && instance.producer.state == ProducerThread.ProducerState.Nothing;
                        }

                        @Override
                        public void onFormatChanged() {
                        }

                        @Override
                        public void onSeekDone() {
                        }

                        @Override
                        public void onSamples(short[] samples, long presentationTimeMs) {
                            if (maxSampleValue[0] <= Short.MAX_VALUE) {
                                short localMax = instance.dspManager.getMaxSampleValue(samples, 0, samples.length);
                                if (localMax > maxSampleValue[0]) maxSampleValue[0] = localMax;

                                samplesDecoded[0] += samples.length / instance.producer.decoder.channelCount;
                                // Progress is frames decoded over total frames: for 240000 ms at
                                // 44100 Hz the total is 10584000, so 2116800 decoded frames give
                                // 20 percent.
                                int progress = (int) Math.round((double) (samplesDecoded[0] * 100L) /
                                        (double) (instance.producer.decoder.durationMs * instance.producer.decoder.sampleRate / 1000.0f));
                                // Only a changed whole percent is sent to the UI.
                                if (progress != lastProgress[0]) {
                                    lastProgress[0] = progress;
                                    instance.uiListener.onSeekbarProgress(instance.producer.decoder.path, progress);
                                }
                            }

                            // True when at least one bucket closed; the new buckets go to the UI
                            // and are appended to the cache while the file is below its final
                            // size.
                            if (SeekerSampler.accumulate(samples)) {
                                instance.uiListener.onWaveformSamples(instance.producer.decoder.path, SeekerSampler.portrait, SeekerSampler.bucketOffset,
                                        SeekerSampler.buckets, SeekerSampler.bucketsAdded);

                                if (sampleOutput != null) {
                                    if (soundFile.length() < totalSamplesInCache * 2) {
                                        try {
                                            for (int k = 0; k < SeekerSampler.bucketsAdded; k++)
                                                sampleOutput.writeShort(
                                                        SeekerSampler.buckets[SeekerSampler.bucketOffset + k]);
                                        } catch (Exception e) {
                                            CommonUtils.logException(e);
                                        }
                                    }
                                }

                            }
                        }

                        @Override
                        public void onError(Exception exception) {
                            CommonUtils.logException(exception);
                        }
                    })) {
                        if (soundFile.length() < totalSamplesInCache * 2) {
                            // Writes the last, partly filled bucket if no bucket closed on the
                            // final block.
                            if (SeekerSampler.flushPending())
                                sampleOutput.writeShort(SeekerSampler.buckets[SeekerSampler.bucketOffset]);
                        }

                        instance.dspManager.applyNormalizedValue(maxSampleValue[0]);
                        instance.uiListener.onSeekbarProgress(decoder.path, 100);
                    }
                } catch (Exception e) {
                    CommonUtils.logException(e);
                } finally {
                    // The stream and decoder are closed on every path, and sampleLock is notified
                    // so a producer waiting to close its track goes on.
                    if (sampleOutput != null) {
                        try {
                            sampleOutput.close();
                        } catch (Exception ig) {
                        }
                        sampleOutput = null;
                    }

                    if (decoder != null)
                        MediaDecoder.closeDecoder(decoder);

                    if (instance != null)
                        instance.normalizerThread.sampleLock.notifyLocked(instance.handlerToken, 1632);
                }
            }
            if (exitCallback != null)
                exitCallback.onResult(null, null);

            AndroidUtils.logInfo("ThreadNormalizer Stoped...");
        }

        /**
         * Both locks are notified so the thread sees ExitThread whichever it is waiting on.
         */
        public void requestExit(ResultCallback callback) {
            exitCallback = callback;
            state = NormalizerState.ExitThread;
            sampleLock.notifyLocked(instance.handlerToken, 1647);
            normalizeLock.notifyLocked(instance.handlerToken, 1647);
        }

        private File cacheFile() {
            long fileSize = (new File(instance.producer.decoder.path)).length();
            // The name joins the MediaStore id, the file size and a landscape suffix: id 42 with
            // 5000000 bytes in landscape gives 42_5000000_land.sbs.
            final String filePath = String.format(Locale.US, "%d_%d%s.sbs", instance.producer.decoder.id, fileSize, CommonUtils.isUiOrientationPortrait() ? "" : "_land");
            File folder = new File(((Service) AppService.getInstance()).getFilesDir() + "/SeekbarSamples");
            // mkdir creates only the last folder level, inside the service's files directory.
            if (!folder.exists()) folder.mkdir();
            return new File(folder.getAbsolutePath(), filePath);
        }

        /**
         * DataInputStream reads big-endian shorts, matching writeShort; any read failure returns
         * null.
         */
        private short[] readCachedSamples(File soundFile) {
            short[] output = new short[(int) (soundFile.length() / 2)];
            DataInputStream inputStream = null;
            try {
                inputStream = new DataInputStream(new FileInputStream(soundFile));
                for (int i = 0; i < soundFile.length() / 2; i++) {
                    output[i] = inputStream.readShort();
                }
            } catch (Exception e) {
                CommonUtils.logException(e);
                output = null;
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (Exception ig) {
                    }
                }
            }
            return output;
        }
    }

    private NowPlayingCursor playlist;
    private ProducerThread producer = null;
    private ConsumerThread consumer = null;
    private PlayPauseThread playPauseThread = null;
    private NormalizerThread normalizerThread = null;


    /**
     * Guarded by its own monitor together with queuedSamples; the producer appends, the consumer
     * takes from the head, and seeks and closes clear it.
     */
    private final ArrayList<PcmChunk> pcmQueue = new ArrayList<>(500);
    /**
     * Measured in frames; the producer pauses at this level and is woken below a quarter of it.
     */
    int preBufferSamples = 0;
    /**
     * Frames queued but not yet written; the consumer parks while it is 0.
     */
    int queuedSamples = 0;

    private VideoPlayerView videoView = null;

    private PlayerError lastError = null;

    private DSPManager dspManager = null;
    /**
     * The CRCs read from the APK in the producer's run, passed to every DSP configure call as
     * decimal strings.
     */
    private long crcMain = 0L;
    private long crcDex = 0L;
    private ArrayList<Integer> shuffleOrder = new ArrayList<>();
    /**
     * Guards pendingSeek between requesting threads, the producer and the index helpers.
     */
    private final Object lock = new Object();
    /**
     * A non-null value makes the decode loop and the consumer stop, and getNextIndex steps from
     * it, so repeated Next presses advance further before the producer acts.
     */
    private SeekRequest pendingSeek = null;
    /**
     * Updated by the position listener and reset to 0 when a track opens or fails.
     */
    private long playbackPositionMs = 0L;
    /**
     * Holds the time of the last UI position update, used to space them at least 500 ms apart.
     */
    private long lastPositionNotifyTime = 0L;
    /**
     * Records whether a transient focus loss paused playback, so that focus gain resumes only in
     * that case; duckedByFocus does the same for the reduced volume.
     */
    private boolean pausedByFocusLoss = false;
    private boolean duckedByFocus = false;
    private IntentFilter noisyFilter = new IntentFilter("android.media.AUDIO_BECOMING_NOISY");
    private IntentFilter headsetFilter = new IntentFilter("android.intent.action.HEADSET_PLUG");
    private AudioRouteChangeBroadcastReceiver routeReceiver = new AudioRouteChangeBroadcastReceiver();
    private HeadSetPlugUnplugBroadcastReceiver headsetReceiver = new HeadSetPlugUnplugBroadcastReceiver();
    /**
     * The wall-clock time in milliseconds when the sleep timer fires; -1 until setSleepTimer runs.
     */
    public long sleepTimerTime = -1L;
    private AudioTrack audioTrack = null;


    /**
     * Reports speaker output only when neither Bluetooth A2DP nor a wired headset is on.
     */
    public boolean isSpeakerOutput() {
        return !audioManager.isBluetoothA2dpOn() && !audioManager.isWiredHeadsetOn();
    }

    /**
     * Replays the current state to a panel that has just been shown; nothing is sent before a
     * track has been opened.
     */
    public void refreshForPanel(PanelHolder.PanelKind panelType) {
        Song song = getCurrentSong();
        if (song == null) return;

        if (panelType == PanelHolder.PanelKind.AudioPlayer) {
            uiListener.onSongLoaded(song);
            uiListener.onPlayStateChanged(song.path, playerState == PlayerState.Playing);
            uiListener.onRepeatModeChanged(repeatMode);
            uiListener.onShuffleModeChanged(shuffleMode);
            // The player panel gets only the Virtual3D and ReverbLevel bands; the sound effect
            // panel gets every band.
            uiListener.onEffectChanged(false, null, DSPManager.BandLimit.Virtual3D.value, Engine.class);
            uiListener.onEffectChanged(false, null, DSPManager.BandLimit.ReverbLevel.value, Engine.class);
            uiListener.onUiRefresh();
        } else if (panelType == PanelHolder.PanelKind.MusicLibrary) {
            uiListener.onSongLoaded(song);
            uiListener.onPlayStateChanged(song.path, playerState == PlayerState.Playing);
        } else if (panelType == PanelHolder.PanelKind.SoundEffect) {
            DSPManager.BandLimit[] bandLimits = DSPManager.BandLimit.values();
            for (int c = 0; c < bandLimits.length; c++) {
                uiListener.onEffectChanged(false, null, bandLimits[c].value, Engine.class);
            }
        } else if (panelType == PanelHolder.PanelKind.Settings) {
            uiListener.onUiRefresh();
        }
    }

    /**
     * Out-of-range indices are ignored. Without noFadeOut, the current track is paused first and
     * the method calls itself again from the pause callback with noFadeOut true.
     */
    public void playIndex(final int index, final boolean autoPlay, final boolean waitForBuffer, final boolean noFadeOut) {
        if (index < 0 || index >= playlist.getCount())
            return;

        if (!noFadeOut) {
            pause(noFadeOut, new ResultCallback() {
                @Override
                public void onResult(Object[] result, Exception error) {
                    playIndex(index, autoPlay, waitForBuffer, true);
                }
            });
        } else {
            synchronized (lock) {
                // autoPlay takes the constructor's waitForBuffer slot, so it decides whether
                // onSamples starts playback once 15 chunks are queued.
                pendingSeek = new SeekRequest(index, TrackTarget.Current, autoPlay, waitForBuffer);
            }
            producer.signalLock.notifyLocked(handlerToken, 851);
        }
    }

    public enum TrackTarget {Current, Next, Previous}

    public void changeTrack(final TrackTarget target, final boolean autoPlay, final boolean allowRestart, final boolean fadeOut) {
        // Calls made after the engine is released or before the producer starts are ignored.
        if (playerState == PlayerState.Released) return;
        MainActivity activity = MainActivity.getInstance();

        int count = Preferences.getInstance(CommonUtils.getAppContext()).get(Preferences.PrefKey.Settings_ENGINE_OPEN_COUNT, Integer.class);
        // The stored counter rises on every track change and goes back to 0 once it has reached 10
        // while the activity is visible.
        if (count >= 10 && activity != null && !activity.paused)
            Preferences.getInstance(CommonUtils.getAppContext()).put(
                    Preferences.PrefKey.Settings_ENGINE_OPEN_COUNT, 0, true);
        else
            Preferences.getInstance(CommonUtils.getAppContext()).put(
                    Preferences.PrefKey.Settings_ENGINE_OPEN_COUNT, ++count, true);


        // The index is computed after the pause, so a pending request made meanwhile is taken into
        // account.
        pause(fadeOut, new ResultCallback() {
            @Override
            public void onResult(Object[] result, Exception error) {
                int index = playlist.getCurrentPosition();

                if (target == TrackTarget.Next || target == TrackTarget.Previous) {
                    if (target == TrackTarget.Next) {
                        index = getNextIndex(allowRestart);
                    } else if (target == TrackTarget.Previous) {
                        index = getPreviousIndex();
                    }
                }

                // -100 means an empty queue and -101 the end of the queue with repeat off; both
                // become errors and no request is stored.
                if (index == -100)
                    uiListener.onError(new PlayerError(PlayerError.ErrorType.EMPTY_QUEUE, null));
                else if (index == -101)
                    uiListener.onError(new PlayerError(PlayerError.ErrorType.END_OF_QUEUE, null));
                else {
                    synchronized (lock) {
                        // autoPlay lands in waitForBuffer, which onSamples uses to start playback;
                        // allowRestart goes to a parameter the constructor does not store.
                        pendingSeek = new SeekRequest(index, target, autoPlay, allowRestart);
                    }
                    producer.signalLock.notifyLocked(handlerToken, 851);
                }
            }
        });
    }


    public void pause(final boolean fadeOut, final ResultCallback callback) {
        // Only a playing track is paused; otherwise the callback runs at once, which lets
        // changeTrack go ahead directly.
        if (playerState != PlayerState.Playing) {
            if (callback != null)
                callback.onResult(null, null);
            return;
        }

        pendingCallback = callback;

        playPauseThread.state = PlayPauseThread.PlayPauseState.Nothing;
        playPauseThread.volumeStep = -0.05f;
        // fadeOut true sets the volume to 0 at once, so the ramp ends after one step instead of
        // fading over about 600 ms.
        if (fadeOut)
            producer.holder.volume = 0f;
        playPauseThread.signalLock.notifyLocked(handlerToken, 930);
    }

    public PlayerError play2() {
        // Without a purchase and with no network connection, playback is refused with
        // DeviceOffLine.
        if (!AppService.getInstance().purchased && !CommonUtils.isNetworkConnected()) {
            PlayerError error = new PlayerError(PlayerError.ErrorType.DeviceOffLine, null);
            uiListener.onError(error);
            return error;
        }
        // Playback is accepted only with a file opened, paused or playing.
        if (playerState == PlayerState.Initialized || playerState == PlayerState.Error
                || playerState == PlayerState.FileClosed || playerState == PlayerState.Released)
            return new PlayerError(PlayerError.ErrorType.WrongEngineState,
                    "play() only accepted when state = opened or paused!");

        int result;
        // Below Android O focus is requested for the music stream; later versions use an
        // AudioFocusRequest with media attributes, without delayed gain and without pausing on
        // duck.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            result = audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        } else {
            AudioAttributes focusAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build();

            AudioFocusRequest focusRequest = new AudioFocusRequest
                    .Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(focusAttributes)
                    .setAcceptsDelayedFocusGain(false)
                    .setWillPauseWhenDucked(false)
                    .setOnAudioFocusChangeListener(focusListener)
                    .build();
            result = audioManager.requestAudioFocus(focusRequest);
        }
        if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            AndroidUtils.logInfo("AudioFocus NOT Received!");
            return new PlayerError(PlayerError.ErrorType.AudioFocusNotReceived, "");
        }

        // Both threads leave any pause; the producer is woken from checkPaused and the consumer's
        // first write then starts the fade-in, which plays the track.
        producer.state = ProducerThread.ProducerState.Nothing;
        consumer.state = ConsumerThread.ConsumerState.Nothing;

        consumer.fadeInPending = true;

        producer.signalLock.notifyLocked(handlerToken, 877);

        return null;
    }

    /**
     * Returns true when an action was started; a pause request returns false, as does a Released
     * engine.
     */
    public boolean togglePlayPause(boolean fadeOut, ResultCallback callback) {
        boolean result = false;
        if (playerState == PlayerState.Playing) {
            // While fading in or fully playing the call pauses; during a fade-out play2 runs again
            // to reverse it.
            if (playPauseThread.volumeStep > 0) {
                pause(fadeOut, callback);
                return result;
            }
            play2();
        } else if (playerState == PlayerState.FileOpened || playerState == PlayerState.Paused) {
            play2();
        } else if (playerState == PlayerState.Initialized || playerState == PlayerState.FileClosed ||
                playerState == PlayerState.Error) {
            // A track that is not open is requested again and auto-played.
            changeTrack(TrackTarget.Current, true, true, true);
        } else
            return result;
        return true;
    }

    /**
     * Wakes the normalizer for another pass on the current track.
     */
    public void requestSeekbarRefresh() {
        normalizerThread.normalizeLock.notifyLocked(handlerToken, 1002);
    }

    public void requestNormalizerRestart() {
        // Takes effect at the normalizer's next shouldContinue or loop check, which starts a new
        // pass without waiting.
        normalizerThread.state = NormalizerThread.NormalizerState.Restart;
    }

    /**
     * seekPercent is a fraction: 0.5 on a 240000 ms track sets 120000, which decodeLoop seeks to
     * as 120000000 microseconds. With checkLastSeekTime, seeks less than 300 ms apart are dropped.
     */
    public boolean seekToPercent(float seekPercent, boolean checkLastSeekTime) {
        if (playerState != PlayerState.FileOpened && playerState != PlayerState.Playing && playerState != PlayerState.Paused)
            return false;

        if (checkLastSeekTime) {
            if (System.currentTimeMillis() - producer.decoder.lastSeekMs < 300)
                return false;
        }

        producer.decoder.lastSeekMs = System.currentTimeMillis();
        producer.decoder.seekTimeUs = Math.round(seekPercent * producer.decoder.durationMs);
        // The notify wakes a producer parked on a full buffer so its decode loop reaches the seek.
        producer.signalLock.notifyLocked(instance.handlerToken, 11);
        return true;
    }

    public void setPreBufferFromPercent(float percent) {
        try {
            if (producer == null || producer.decoder == null)
                return;
            // Frames for the given seconds: 1.5 at 48000 Hz gives 72000.
            preBufferSamples = Math.round(percent * producer.decoder.sampleRate);
        } catch (Exception e) {
            CommonUtils.logException(e);
        }
    }

    public void playSearchList(String pattern, ArrayList<String> trackPathList, int startIndex,
                               String autoPlayTitle, final boolean dontChange, final boolean autoPlay) {


        // onReady returns true only for a new queue, which is played from its current track;
        // otherwise dontAutoPlay or dontChange keep the current track and only refresh its
        // neighbours.
        playlist.loadPaths(pattern,
                trackPathList, startIndex,
                autoPlayTitle, dontChange, new NowPlayingCursor.PlaybackCallback() {
                    @Override
                    public boolean onReady(boolean newQueue, boolean dontAutoPlay) {
                        if (newQueue) {
                            uiListener.onQueueUpdated(true);
                            changeTrack(TrackTarget.Current, autoPlay, true, true);
                            return true;
                        }
                        Song cs = getCurrentSong();
                        if (dontAutoPlay) {
                            if (cs != null) cs.refreshNeighbors();
                            uiListener.onQueueUpdated(false);
                        } else {
                            if (dontChange) {
                                if (cs != null) cs.refreshNeighbors();
                                uiListener.onQueueUpdated(false);
                            } else {
                                uiListener.onQueueUpdated(true);
                                changeTrack(TrackTarget.Current, autoPlay, true, true);
                            }
                        }
                        return false;
                    }

                    @Override
                    public void onEmpty() {

                    }
                });
    }

    public void playLibraryQueue(Object[] customTracks, String[] customAutoPlayList,
                                 PanelMusicLibrary.LibraryType ignoredPivotType,
                                 int startIndex,
                                 String autoPlayTitle, final boolean dontChange, final boolean autoPlay,
                                 final ResultCallback callback) {

        // Same handling as playSearchList, except that the callback runs whenever the queue is not
        // new.
        playlist.loadLibrary(
                customTracks, customAutoPlayList, ignoredPivotType, startIndex,
                autoPlayTitle, dontChange, new NowPlayingCursor.PlaybackCallback() {
                    @Override
                    public boolean onReady(boolean newQueue, boolean dontAutoPlay) {
                        if (newQueue) {
                            uiListener.onQueueUpdated(true);
                            changeTrack(TrackTarget.Current, autoPlay, true, true);
                            return true;
                        }
                        Song cs = getCurrentSong();
                        if (dontAutoPlay) {
                            if (cs != null) cs.refreshNeighbors();
                            uiListener.onQueueUpdated(false);
                        } else {
                            if (dontChange) {
                                if (cs != null) cs.refreshNeighbors();
                                uiListener.onQueueUpdated(false);
                            } else {
                                uiListener.onQueueUpdated(true);
                                changeTrack(TrackTarget.Current, autoPlay, true, true);
                            }
                        }
                        if (callback != null)
                            callback.onResult(null, null);
                        return false;
                    }

                    @Override
                    public void onEmpty() {

                    }
                });
    }


    /**
     * A previous view stops decoding before the new one is attached, and the position period is
     * rebuilt for the video rate.
     */
    public void attachVideoView(VideoPlayerView videoView) {
        if (this.videoView != null)
            this.videoView.stopDecoding();

        this.videoView = videoView;

        updatePositionListener(true);
        // The new view opens the current file at the current audio position; a null view just
        // detaches.
        if (videoView != null)
            videoView.openTrack(producer.decoder.path, instance.getPlaybackPositionMs(), true);
    }


    /**
     * Most methods forward directly; the play-state and song-loaded calls are posted to the main
     * looper because worker threads raise them.
     */
    private EngineListener uiListener = new EngineListener() {
        @Override
        public void onUiRefresh() {
            listener.onUiRefresh();
        }

        @Override
        public void onEffectChanged(boolean presetChanged, String presetName, Integer band, Class sender) {
            listener.onEffectChanged(presetChanged, presetName, band, sender);
        }

        @Override
        public void onSeekbarProgress(String path, int percentDone) {
            listener.onSeekbarProgress(path, percentDone);
        }

        @Override
        public void onRepeatModeChanged(RepeatMode mode) {
            listener.onRepeatModeChanged(mode);
        }

        @Override
        public void onTrackClosed(String path) {
            listener.onTrackClosed(path);
        }

        @Override
        public void onShuffleModeChanged(ShuffleMode mode) {
            listener.onShuffleModeChanged(mode);
        }

        @Override
        public void onPlayStateChanged(final String path, final boolean isPlaying) {
            // Updating the media session and the listener on the main thread keeps UI work off the
            // audio threads.
            new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message message) {
                    updateMediaSession(false, true);
                    listener.onPlayStateChanged(path, isPlaying);
                }
            }.sendEmptyMessage(0);
        }

        @Override
        public void onSongLoaded(final Song song) {
            new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message message) {
                    updateMediaSession(true, true);
                    listener.onSongLoaded(song);
                }
            }.sendEmptyMessage(0);
            // Only the first loaded song seeks to the saved percentage, without the 300 ms check;
            // later loads save the play order and reset the saved percentage to 0.
            if (firstStart) {
                firstStart = false;
                seekToPercent(Preferences.getInstance(CommonUtils.getAppContext()).get(Preferences.PrefKey.Engine_LastPlaybackPositionPercentage, Float.class),
                        false);
            } else {
                int playOrder = playlist.playOrderAt(playlist.getCurrentPosition());
                Preferences.getInstance(CommonUtils.getAppContext()).put(Preferences.PrefKey.Engine_LastPlayingPlayOrder, playOrder, false)
                        .put(Preferences.PrefKey.Engine_LastPlaybackPositionPercentage, 0.0F, true);
                AndroidUtils.logDebug("--->>> LastPlayingPlayOrder = %d", playOrder);
            }
        }

        @Override
        public void onTrackOpening() {
            listener.onTrackOpening();
            // The first track request comes from here, which the producer triggers at the start of
            // its run.
            changeTrack(TrackTarget.Current, autoPlay, true, true);
        }

        @Override
        public void onQueueUpdated(boolean newList) {
            int playOrder = playlist.playOrderAt(playlist.getCurrentPosition());
            // The play order of the current position is saved on every queue change.
            Preferences.getInstance(CommonUtils.getAppContext()).put(Preferences.PrefKey.Engine_LastPlayingPlayOrder, playOrder, true);
            listener.onQueueUpdated(newList);
        }

        @Override
        public void onWaveformSamples(String path, boolean portrait, int bucketOffset, short[] buckets, int bucketsAdded) {
            listener.onWaveformSamples(path, portrait, bucketOffset, buckets, bucketsAdded);
        }

        @Override
        public void onPositionUpdate(String path, long positionMs, long durationMs) {
            // positionMs / 3600 is rounded, and a multiple of 3 allows a save: that holds from
            // 9000 to 12599 ms, so about 3.6 s of every 10.8 s, several times at the 500 ms update
            // rate.
            int round = Math.round(positionMs / 3600.0F);
            if (!firstStart && round % 3 == 0) {
                Preferences.getInstance(CommonUtils.getAppContext()).put(Preferences.PrefKey.Engine_LastPlaybackPositionPercentage,
                        (float) ((double) positionMs / (double) durationMs), true);
                // The same offline check as play2 runs during playback and pauses the track at
                // once.
                if (!AppService.getInstance().purchased && !CommonUtils.isNetworkConnected()) {
                    pause(true, null);
                    PlayerError error = new PlayerError(PlayerError.ErrorType.DeviceOffLine, null);
                    Engine.this.uiListener.onError(error);
                    return;
                }
                // The same device conditions as in the producer end the app here too.
                boolean isDebuggable = (0 != (CommonUtils.getAppContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
                boolean adbEnabled = (Settings.Secure.getInt(CommonUtils.getAppContext().
                        getContentResolver(), Settings.Global.ADB_ENABLED, 0) == 1);
                boolean isRooted = new com.scottyab.rootbeer.RootBeer(CommonUtils.getAppContext()).isRooted();
                boolean isEmulator = CommonUtils.isEmulator();
                if (isRooted || isDebuggable || adbEnabled || isEmulator) {
                    CommonUtils.logException(new Exception("temp"));
                    CommonUtils.exitApp(true);
                }
            }
            listener.onPositionUpdate(path, positionMs, durationMs);
        }

        @Override
        public void onError(PlayerError error) {
            lastError = error;
            listener.onError(error);
        }
    };

    private AudioTrack.OnPlaybackPositionUpdateListener positionListener = new AudioTrack.OnPlaybackPositionUpdateListener() {
        @Override
        public void onPeriodicNotification(AudioTrack track) {
            try {
                // The position is derived from the track head rather than the callback's argument.
                playbackPositionMs = getPlaybackPositionMs();
                if (videoView != null) {
                    long audioTime = playbackPositionMs;
                    long videoTime = videoView.getVideoTimeMilli();
                    videoView.setAudioTimeMilli(audioTime);
                    // The video is paused when its clock is behind the audio, after the audio time
                    // has been passed to it.
                    if (videoTime < audioTime) {
                        videoView.pause();
                    }
                }
                // Updates are skipped while a seek is pending and limited to one every 500 ms.
                if (producer.decoder.seekTimeUs == -1L && System.currentTimeMillis() - lastPositionNotifyTime >= 500L) {
                    lastPositionNotifyTime = System.currentTimeMillis();
                    uiListener.onPositionUpdate(producer.decoder.path, playbackPositionMs, producer.decoder.durationMs);
                }
            } catch (Exception e) {
                CommonUtils.logException(e);
            }
        }

        @Override
        public void onMarkerReached(AudioTrack track) {
        }
    };

    private AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            try {
                if (instance == null) return;

                // A transient loss pauses with a fade and sets pausedByFocusLoss, so only that
                // pause is resumed on gain.
                if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                    if (instance.getPlayerState() == PlayerState.Playing) {
                        instance.pause(false, null);
                        pausedByFocusLoss = true;
                    }
                } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                    if (instance.getPlayerState() == PlayerState.Playing) {
                        // Ducking sets a fixed volume of 0.2 and gain restores 1.0.
                        instance.producer.holder.volume = 0.2F;
                        applyVolume(instance.producer.holder);
                        duckedByFocus = true;
                    }
                } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                    if (pausedByFocusLoss && instance.getPlayerState() == PlayerState.Paused) {
                        pausedByFocusLoss = false;
                        instance.play2();
                    } else if (duckedByFocus && instance.getPlayerState() == PlayerState.Playing) {
                        duckedByFocus = false;
                        instance.producer.holder.volume = 1.0F;
                        applyVolume(instance.producer.holder);
                    }
                } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                    // Permanent loss gives focus up and releases the media session, and playback
                    // is paused; play2 requests focus again later.
                    audioManager.abandonAudioFocus(Engine.this.focusListener);
                    releaseMediaSession();
                    if (instance.getPlayerState() == PlayerState.Playing) {
                        instance.pause(false, null);
                    }
                }
            } catch (Exception e) {
                CommonUtils.logException(e);
            }
        }
    };

    /**
     * The handler is built while the engine is constructed, so it runs on the constructing
     * thread's looper; its message fires at the time chosen in setSleepTimer.
     */
    private Handler sleepTimerHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            instance.pause(false, new ResultCallback() {
                @Override
                public void onResult(Object[] result, Exception error) {
                    // The app exits only after the pause has completed, and only when the timer
                    // was set with exitApp.
                    if (exitOnSleepTimer) {
                        CommonUtils.exitApp(true);
                    }
                }
            });
            if (MainActivity.getInstance() != null) {
                MainActivity.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Refresh failures are ignored, for example when no settings panel
                            // exists.
                            PanelSettings.getCurrentInstance().refresh();
                        } catch (Exception e) {
                        }
                    }
                });
            }
            return false;
        }
    });

    private void updatePositionListener(boolean enable) {
        if (enable) {
            // The period is in frames: at 44100 Hz it is 22050 frames, every 0.5 s, without video,
            // and 1470 frames, about 33 ms, with a video view.
            int period = (int) (producer.decoder.sampleRate / (videoView == null ? 2 : 30));
            producer.holder.track.setPositionNotificationPeriod(period);
            producer.holder.track.setPlaybackPositionUpdateListener(instance.positionListener);
        } else {
            producer.holder.track.setPlaybackPositionUpdateListener(null);
        }
    }

    private void reopenWithAudioTrack(int audioTrackIndex, boolean autoPlay) {
        synchronized (lock) {
            // The request keeps the current track and playback position but forces the chosen
            // audio track; the producer opens it with that index and seeks to the saved position.
            SeekRequest request = new SeekRequest(playlist.getCurrentPosition(), TrackTarget.Current, autoPlay, true);
            pendingSeek = request;
            request.seekTarget = audioTrackIndex;
            request.positionMs = getPlaybackPositionMs();
        }
        producer.signalLock.notifyLocked(handlerToken, 851);
    }

    /**
     * Feeds the extractor's samples to the codec and hands the decoded PCM to the callback.
     *
     * @return true if the end of the stream was decoded
     */
    private static boolean decodeLoop(MediaDecoder decoder, MediaDecoder.DecoderCallback callback) {
        MediaCodec.BufferInfo info;
        ByteBuffer[] inputBuffers;
        ByteBuffer[] outputBuffers;
        boolean running;
        boolean inputDone;
        boolean outputDone = false;
        int idleCount;
        try {
            // shouldContinue is asked once before the codec starts so an early stop skips the
            // input loop.
            running = callback.shouldContinue();
            decoder.codec.start();
            inputBuffers = decoder.codec.getInputBuffers();
            outputBuffers = decoder.codec.getOutputBuffers();
            info = new MediaCodec.BufferInfo();
            inputDone = false;
            idleCount = 0;
        } catch (Exception e) {
            // A codec that fails to start reports the error and returns false, since no stream end
            // was reached.
            callback.onError(e);
            return outputDone;
        }

        try {
            outer:
            while (true) {
                if (decoder.seekTimeUs > -1L) {
                    try {
                        // seekTimeUs holds milliseconds, so it is multiplied by 1000 for the
                        // extractor; pending input and output buffers are drained and the codec
                        // flushed before decoding resumes from the nearest sync sample.
                        decoder.extractor.seekTo(decoder.seekTimeUs * 1000L, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                        while (decoder.codec.dequeueInputBuffer(1000L) >= 0) {
                        }
                        MediaCodec.BufferInfo discardInfo = new MediaCodec.BufferInfo();
                        while (decoder.codec.dequeueOutputBuffer(discardInfo, 1000L) >= 0) {
                        }
                        decoder.codec.flush();
                        inputBuffers = decoder.codec.getInputBuffers();
                        outputBuffers = decoder.codec.getOutputBuffers();
                        // lastSampleTime is the extractor's new position in milliseconds, the base
                        // getPlaybackPositionMs counts from.
                        decoder.lastSampleTime = decoder.extractor.getSampleTime() / 1000L;
                        callback.onSeekDone();
                    } catch (Exception e) {
                        AndroidUtils.logDebug("ERROR %s", e.toString());
                    } finally {
                        // Reset on every path so a failed seek is not retried forever.
                        decoder.seekTimeUs = -1L;
                    }
                }

                int inputIndex = 0;
                // Feeds input until no buffer is free, the extractor is exhausted or
                // shouldContinue returns false.
                for (; inputIndex != -1 && !inputDone && running; running = callback.shouldContinue()) {
                    inputIndex = decoder.codec.dequeueInputBuffer(1000L);
                    if (inputIndex >= 0) {
                        ByteBuffer buffer = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                                ? decoder.codec.getInputBuffer(inputIndex) : inputBuffers[inputIndex];
                        int sampleSize = decoder.extractor.readSampleData(buffer, 0);
                        long sampleTime;
                        // A negative size means the extractor has no more data; an empty buffer
                        // with the end-of-stream flag is queued instead.
                        if (sampleSize < 0) {
                            sampleTime = 0L;
                            inputDone = true;
                            sampleSize = 0;
                        } else {
                            sampleTime = decoder.extractor.getSampleTime();
                        }
                        decoder.codec.queueInputBuffer(inputIndex, 0, sampleSize, sampleTime,
                                inputDone ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                        if (!inputDone) {
                            // advance returning false also marks the input finished, so the next
                            // available buffer carries the end-of-stream flag.
                            inputDone = !decoder.extractor.advance();
                        }
                    }
                }

                int outputIndex = 0;
                while (true) {
                    drain:
                    {
                        ByteBuffer outputBuffer;
                        short[] samples;
                        long presentationTimeUs;
                        process:
                        {
                            // The drain stops at no available buffer, the end of output, a stop
                            // request or a new seek; a new seek goes back to the outer loop to
                            // perform it.
                            while (outputIndex != -1 && !outputDone && running && decoder.seekTimeUs <= -1L) {
                                outputIndex = decoder.codec.dequeueOutputBuffer(info, 1000L);
                                if (outputIndex >= 0) {
                                    outputBuffer = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                                            ? decoder.codec.getOutputBuffer(outputIndex) : outputBuffers[outputIndex];
                                    int size = info.size;
                                    // Empty output buffers reset the idle count and are released
                                    // unprocessed; an empty end-of-stream buffer ends the output.
                                    if (size == 0) {
                                        // An empty buffer resets the idle count and is released at
                                        // once; when it carries the end-of-stream flag, output is
                                        // finished.
                                        idleCount = 0;
                                        decoder.codec.releaseOutputBuffer(outputIndex, false);
                                        outputDone = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                                        continue;
                                    }
                                    samples = DSPManager.toShortArray(outputBuffer, size);
                                    presentationTimeUs = info.presentationTimeUs;
                                    break process;
                                }
                                if (outputIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                                    outputBuffers = decoder.codec.getOutputBuffers();
                                    break drain;
                                }
                                if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                                    callback.onFormatChanged();
                                    break drain;
                                }
                                // Each consecutive empty 1 ms poll raises idleCount; above 100,
                                // running turns false and the loop ends.
                                if (outputIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                                    idleCount++;
                                }
                                break drain;
                            }
                            // When the drain loop ends without samples, decoding continues with
                            // more input unless the codec reported end of stream or running is
                            // false, in which case the method returns.
                            if (info.flags != MediaCodec.BUFFER_FLAG_END_OF_STREAM && running) {
                                continue outer;
                            }
                            return outputDone;
                        }
                        // Microseconds are rounded to milliseconds: 23219 becomes 23.
                        callback.onSamples(samples, Math.round(presentationTimeUs / 1000.0));
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                            ((Buffer) outputBuffer).clear();
                        }
                        decoder.codec.releaseOutputBuffer(outputIndex, false);
                        // The last block with samples can carry the end-of-stream flag; output
                        // then ends after it has been passed on.
                        if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            outputDone = true;
                        }
                        idleCount = 0;
                    }
                    // Checked after every block and every status code, so a pause or seek request
                    // takes effect within one block.
                    running = callback.shouldContinue() && idleCount <= 100;
                }
            }
        } catch (Exception e) {
            callback.onError(e);
            return outputDone;
        }
    }

    /**
     * Returns a playlist index, -100 for an empty queue or -101 at the end with repeat off. Steps
     * from the pending request if there is one, so quick Next presses add up.
     */
    private int getNextIndex(boolean ignoreRepeat) {
        if (playlist.getCount() == 0) return -100;

        int index;
        synchronized (lock) {
            if (pendingSeek == null) {
                index = playlist.getCurrentPosition();
            } else {
                index = pendingSeek.index;
            }
        }
        // With shuffle on, the index is turned into its position in shuffleOrder, stepped there
        // and turned back at the end.
        if (isShuffleOn()) {
            synchronized (shuffleOrder) {
                index = shuffleOrder.indexOf(index);
            }
        }
        if (!ignoreRepeat) {
            // Repeat One keeps the current track
            if (repeatMode == RepeatMode.Off || repeatMode == RepeatMode.All) {
                // Wraps around: at position 4 of 5 the next is 0. With repeat off, landing on the
                // playlist's last play order returns -101 instead.
                index++;
                if (index >= playlist.getCount()) index = 0;
                if (repeatMode == RepeatMode.Off && playlist.playOrderAt(index) == playlist.getLastPlayOrder())
                    return -101;
            }
        } else {
            // ignoreRepeat always steps with wrap-around, even for Repeat One.
            index++;
            if (index >= playlist.getCount()) index = 0;
        }
        if (isShuffleOn()) {
            synchronized (shuffleOrder) {
                index = shuffleOrder.get(index);
            }
        }
        return index;
    }

    /**
     * Always steps back with wrap-around, whatever the repeat mode: from 0 in a queue of 5 it
     * gives 4.
     */
    private int getPreviousIndex() {
        if (playlist.getCount() == 0) return -100;

        int index;
        synchronized (lock) {
            if (pendingSeek == null) {
                index = playlist.getCurrentPosition();
            } else {
                index = pendingSeek.index;
            }
        }
        if (isShuffleOn()) {
            synchronized (shuffleOrder) {
                index = shuffleOrder.indexOf(index);
            }
        }
        if (--index < 0) index = playlist.getCount() - 1;
        if (isShuffleOn()) {
            synchronized (shuffleOrder) {
                index = shuffleOrder.get(index);
            }
        }
        return index;
    }

    public boolean isSleepTimerSet() {
        return sleepTimerHandler.hasMessages(0);
    }

    public boolean isExitOnSleepTimer() {
        return exitOnSleepTimer;
    }

    public boolean isShuffleOn() {
        return shuffleMode == ShuffleMode.ON;
    }

    /**
     * Takes today's date at the given hour and minute; a time at or before now moves to tomorrow.
     * At 23:30, 07:00 gives a delay of 27000000 ms. Any earlier timer is cancelled first.
     */
    public boolean setSleepTimer(int hour, int minute, boolean exitApp) {
        cancelSleepTimer();
        exitOnSleepTimer = exitApp;
        Calendar now = Calendar.getInstance();
        long time = new Date().getTime();
        GregorianCalendar calendar = new GregorianCalendar(now.get(Calendar.YEAR), now.get(Calendar.MONTH),
                now.get(Calendar.DAY_OF_MONTH), hour, minute, 0);
        if (calendar.getTimeInMillis() <= time) calendar.add(Calendar.DAY_OF_MONTH, 1);
        long delay = calendar.getTimeInMillis() - time;
        sleepTimerTime = calendar.getTimeInMillis();
        return sleepTimerHandler.sendEmptyMessageDelayed(0, delay);
    }

    /**
     * Each call moves one step Off, All, One, Off and tells the listener directly.
     */
    public void cycleRepeatMode() {
        RepeatMode mode = instance.repeatMode;
        if (mode == RepeatMode.Off) {
            instance.repeatMode = RepeatMode.All;
        } else if (instance.repeatMode == RepeatMode.All) {
            instance.repeatMode = RepeatMode.One;
        } else if (instance.repeatMode == RepeatMode.One) {
            instance.repeatMode = RepeatMode.Off;
        }
        listener.onRepeatModeChanged(instance.repeatMode);
    }

    /**
     * Rebuilding the order and the current song's neighbours keeps next and previous in line with
     * the new mode.
     */
    public void toggleShuffle() {
        ShuffleMode mode = shuffleMode;
        if (mode == ShuffleMode.OFF) {
            shuffleMode = ShuffleMode.ON;
        } else if (mode == ShuffleMode.ON) {
            shuffleMode = ShuffleMode.OFF;
        }
        rebuildShuffle();
        getCurrentSong().refreshNeighbors();
        listener.onShuffleModeChanged(shuffleMode);
    }

    public void selectAudioTrack(final int audioTrackIndex) {
        // Selecting the open track again does nothing.
        if (producer.decoder.trackIndex == audioTrackIndex) return;

        final boolean wasPlaying = playerState == PlayerState.Playing;
        // The pause drops the volume at once; the new track then plays only if the old one was
        // playing.
        pause(true, new ResultCallback() {
            @Override
            public void onResult(Object[] result, Exception error) {
                reopenWithAudioTrack(audioTrackIndex, wasPlaying);
            }
        });
    }

    public void cancelSleepTimer() {
        sleepTimerHandler.removeMessages(0);
    }

    public int getPlayingIndex() {
        // Returns 0 until the producer has taken its first request.
        return producer.seekRequest == null ? 0 : producer.seekRequest.index;
    }

    public int getCurrentPlayOrder() {
        return playlist.playOrderAt(playlist.getCurrentPosition());
    }

    public PlayerState getPlayerState() {
        return playerState;
    }

    public DSPManager getDspManager() {
        return dspManager;
    }

    public Song getCurrentSong() {
        if (producer == null) return null;
        return producer.decoder;
    }

    public long getPlaybackPositionMs() {
        long startMs;
        int elapsedMs;
        try {
            long headPosition = producer.holder.track.getPlaybackHeadPosition();
            startMs = producer.decoder.lastSampleTime;
            // Position is the last seek time plus head frames since that seek: with lastSampleTime
            // 60000, 88200 frames and 44100 Hz it is 62000 ms. Any failure returns 0.
            elapsedMs = Math.round((headPosition - producer.holder.bufferPosition) / producer.decoder.sampleRate * 1000.0F);
        } catch (Exception e) {
            CommonUtils.logException(e);
            return 0L;
        }
        return startMs + elapsedMs;
    }

    public NowPlayingCursor getPlaylist() {
        return playlist;
    }

    public static int getDefaultValue() {
        return 0;
    }

    /**
     * The constructor keeps only the label; the sample rate number is not stored.
     */
    public enum SampleRateQuality {
        Poor("Poor (8000 Hz)", 8000),
        Low("Low (11025 Hz)", 11025),
        Medium("Medium (16000 Hz)", 16000),
        Normal("Normal (22050 Hz)", 22050),
        High("High (44100 Hz)", 44100);

        public String label = "";

        SampleRateQuality(String label, int sampleRate) {
            this.label = label;
        }

        public static String[] getLabels() {
            SampleRateQuality[] qualities = values();
            String[] labels = new String[qualities.length];
            for (int i = 0; i < qualities.length; i++) {
                labels[i] = qualities[i].label;
            }
            return labels;
        }
    }

    /**
     * seekTarget is an audio track index and positionMs a start position, both -1 for the
     * defaults: the first audio track and no seek.
     */
    static class SeekRequest {
        int seekTarget = -1;
        long positionMs = -1L;
        int index;
        TrackTarget target;
        boolean waitForBuffer;

        /**
         * The third argument becomes waitForBuffer; allowRestart is accepted but not stored.
         */
        SeekRequest(int index, TrackTarget target, boolean waitForBuffer, boolean allowRestart) {
            this.index = index;
            this.target = target;
            this.waitForBuffer = waitForBuffer;
        }
    }

    /**
     * Applies a preset when a headset is plugged in; the device-specific entry keyed "1" wins over
     * the last selected preset.
     */
    public static class HeadSetPlugUnplugBroadcastReceiver extends BroadcastReceiver {
        boolean registered = false;

        void register(Context context, IntentFilter filter) {
            // The flag keeps the receiver from being registered twice, and unregister ignores the
            // failure of an unregistered receiver.
            if (!registered) {
                context.registerReceiver(this, filter);
                registered = true;
            }
        }

        void unregister(Context context) {
            try {
                if (registered) {
                    context.unregisterReceiver(this);
                    registered = false;
                }
            } catch (Exception e) {
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("android.intent.action.HEADSET_PLUG")) {
                int plugState = intent.getIntExtra("state", -1);
                // A state of 0 and unknown states are only logged.
                if (plugState == 0) {
                    AndroidUtils.logInfo("00000");
                } else if (plugState == 1) {
                    String presetName = Preferences.getInstance(CommonUtils.getAppContext()).get(Preferences.PrefKey.LastSelectedPresetName, String.class);
                    CommonUtils.JsonEntry soundEffect = CommonUtils.JsonEntry.findEntry(CommonUtils.JsonEntry.parseEntries(
                            Preferences.getInstance(CommonUtils.getAppContext()).get(Preferences.PrefKey.Settings_DeviceSpecificSoundEffects, String.class)), "1");
                    if (instance != null && instance.dspManager != null) {
                        instance.dspManager.applyPreset(soundEffect != null ? soundEffect.value : presetName, true, Engine.class);
                    }
                } else {
                    AndroidUtils.logInfo("9999999");
                }
            }
        }
    }

    /**
     * When audio becomes noisy, playback is paused at once and the entry keyed "0", or the last
     * selected preset, is applied.
     */
    public static class AudioRouteChangeBroadcastReceiver extends BroadcastReceiver {
        boolean registered = false;

        void register(Context context, IntentFilter filter) {
            if (!registered) {
                context.registerReceiver(this, filter);
                registered = true;
            }
        }

        void unregister(Context context) {
            try {
                if (registered) {
                    context.unregisterReceiver(this);
                    registered = false;
                }
            } catch (Exception e) {
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("android.media.AUDIO_BECOMING_NOISY")) {
                if (instance == null) return;

                instance.pause(true, null);
                instance.onAudioRouteChange();
                String presetName = Preferences.getInstance(CommonUtils.getAppContext()).get(Preferences.PrefKey.LastSelectedPresetName, String.class);
                CommonUtils.JsonEntry soundEffect = CommonUtils.JsonEntry.findEntry(CommonUtils.JsonEntry.parseEntries(
                        Preferences.getInstance(CommonUtils.getAppContext()).get(Preferences.PrefKey.Settings_DeviceSpecificSoundEffects, String.class)), "0");
                instance.dspManager.applyPreset(soundEffect != null ? soundEffect.value : presetName, true, Engine.class);
            }
        }
    }

    /**
     * Reduces the decoded samples to one peak value per seek bar bucket.
     */
    private static class SeekerSampler {
        /**
         * All state is static, so only one waveform pass can run at a time; init resets it for
         * each track.
         */
        private static int frameCount;
        private static int previousFrameCount;
        private static int framesPerBucket;
        private static int channelCount;
        private static short currentMax;
        private static boolean portrait;
        private static int bucketOffset;
        private static short[] buckets;
        private static int bucketsAdded;
        private static boolean bucketClosed;

        private static boolean accumulate(short[] samples) {
            // Example: 21168 frames per bucket, 20000 already counted and a 4096-short stereo
            // block give 22048 frames, so one bucket closes with the first (21168 - 20000) * 2 =
            // 2336 shorts and 880 frames carry over.
            frameCount = (previousFrameCount = frameCount) + samples.length / channelCount;
            // The offset moves past the buckets reported by the previous call before new ones are
            // counted.
            bucketOffset += bucketsAdded;
            bucketsAdded = (int) Math.floor((double) frameCount / (double) framesPerBucket);
            int firstBucketEnd = (framesPerBucket - previousFrameCount) * channelCount;
            if (bucketsAdded > 0) {
                frameCount = frameCount % framesPerBucket;
                int start = 0;
                for (int i = 0; i < bucketsAdded; i++) {
                    int end = framesPerBucket * channelCount * i + firstBucketEnd;
                    short max = instance.dspManager.getMaxSampleValue(samples, start, end - start);
                    if (max > currentMax) currentMax = max;
                    // Each closed bucket keeps the larger of the carried maximum and its own part
                    // of the block, then the carried maximum restarts.
                    buckets[bucketOffset + i] = currentMax;
                    currentMax = Short.MIN_VALUE;
                    start = end;
                }
                // Shorts after the last closed bucket start the maximum of the next bucket.
                if (start < samples.length)
                    currentMax = instance.dspManager.getMaxSampleValue(samples, start, samples.length - start);
                bucketClosed = true;
                return true;
            }
            // No bucket closed: the block only raises the running maximum.
            currentMax = (short) Math.max(instance.dspManager.getMaxSampleValue(samples, 0, samples.length), currentMax);
            bucketClosed = false;
            return false;
        }

        /**
         * Returns false while the bucket count preference is -1. durationMs / 1000.0 keeps the
         * fraction of a second. For 240 s at 44100 Hz with 500 buckets, each bucket covers 10584000 / 500
         * = 21168 frames.
         */
        private static boolean init(float sampleRate, long durationMs, int channels) {
            int sampleCount = Preferences.getInstance(CommonUtils.getAppContext())
                    .get(CommonUtils.isUiOrientationPortrait() ? Preferences.PrefKey.SeekerControlSampleCount
                            : Preferences.PrefKey.SeekerControlSampleCountLandscape, Integer.class);
            if (sampleCount == -1) return false;

            portrait = CommonUtils.isUiOrientationPortrait();
            frameCount = 0;
            previousFrameCount = 0;
            currentMax = Short.MIN_VALUE;
            bucketOffset = 0;
            // The array is reused when its size matches and is zeroed either way, since the UI
            // receives this same array.
            if (buckets == null || buckets.length != sampleCount) {
                buckets = new short[sampleCount];
            }
            for (int i = 0; i < sampleCount; i++) {
                buckets[i] = 0;
            }
            bucketsAdded = 0;
            channelCount = channels;
            double durationSec = durationMs / 1000.0;
            // The long frame count is divided as an integer, so a remainder of frames is dropped
            // before rounding.
            framesPerBucket = Math.round(Math.round(durationSec * sampleRate) / sampleCount);
            return true;
        }

        /**
         * Stores the running maximum as one more bucket when the last block closed none; false
         * means nothing is pending.
         */
        private static boolean flushPending() {
            if (!bucketClosed) {
                buckets[bucketOffset] = currentMax;
                bucketsAdded = 1;
                return true;
            }
            return false;
        }
    }

    /**
     * volume is the ramp level from 0 to 1; bufferPosition is the track head when the last seek
     * was done, the base for position math.
     */
    private static class AudioTrackHolder {
        AudioTrack track = null;
        float volume = 0.0F;
        int bufferPosition = 0;
        Exception error = null;

        public static AudioTrackHolder create(MediaDecoder decoder) {
            AudioTrackHolder holder = null;
            try {
                holder = new AudioTrackHolder();
                holder.error = null;
                // The track is always opened as 16-bit stereo at the decoder's rate, with the
                // smallest buffer the platform reports.
                int minBufferSize = AudioTrack.getMinBufferSize((int) decoder.sampleRate,
                        AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
                // Before Android M the legacy music-stream constructor is used; later versions use
                // the builder with media attributes.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    holder.track = new AudioTrack(AudioManager.STREAM_MUSIC, (int) decoder.sampleRate,
                            AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT, minBufferSize, AudioTrack.MODE_STREAM);
                } else {
                    holder.track = new AudioTrack.Builder()
                            .setAudioAttributes(new AudioAttributes.Builder()
                                    .setUsage(AudioAttributes.USAGE_MEDIA)
                                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                                    .build())
                            .setAudioFormat(new AudioFormat.Builder()
                                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                                    .setSampleRate((int) decoder.sampleRate)
                                    .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO)
                                    .build())
                            .setBufferSizeInBytes(minBufferSize)
                            .build();
                }
                // New tracks start at full volume; fadeIn sets 0 before it ramps.
                holder.volume = 1.0F;
                applyVolume(holder);
            } catch (Exception e) {
                CommonUtils.logException(e);
                // On failure the error is stored and the track is destroyed, but the holder is
                // still returned so callers can check error.
                holder.error = e;
                destroy(holder);
            }
            return holder;
        }

        public static void destroy(AudioTrackHolder holder) {
            try {
                // Flush, stop if playing, then release; a failure is logged and not thrown.
                holder.track.flush();
                if (holder.track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                    AndroidUtils.logInfo("audioTrack.stop------------------------------");
                    holder.track.stop();
                }
                holder.track.release();
            } catch (Exception e) {
                CommonUtils.logException(e);
            }
        }
    }

    /**
     * Extends Song, so the open decoder also serves as the current song for the UI and the media
     * session.
     */
    private static class MediaDecoder extends Song {
        MediaExtractor extractor = null;
        int trackIndex = -1;
        MediaFormat format = null;
        MediaCodec codec = null;
        /**
         * Holds milliseconds despite its name; -1 means no seek is pending.
         */
        long seekTimeUs = -1L;
        long lastSampleTime = 0L;
        long lastSeekMs = 0L;
        String mime = "";
        Exception error = null;

        /**
         * Returns the decoder even on failure, with error set and extractor and codec released.
         * The codec is configured here but started only in decodeLoop.
         */
        public static MediaDecoder open(String path, boolean readTags, int audioTrackIndex, long seekTime) {
            MediaDecoder decoder = null;
            try {
                decoder = new MediaDecoder();
                decoder.path = path;
                File file = new File(path);
                if (!file.exists()) {
                    throw new Exception(String.format(Locale.US, "File path=[%s] NOT Found!", path));
                }
                // Files with a wav extension are rejected before any decoding.
                if (AndroidUtils.getExtension(path, false).toLowerCase().equals("wav")) {
                    throw new Exception("Wave File Not Supported!");
                }
                if (readTags) {
                    decoder.load(path);
                    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                    try {
                        retriever.setDataSource(path);
                        String bitrateText = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
                        // The bitrate comes in bits per second and is stored in kbps: 320000
                        // becomes 320.
                        if (bitrateText != null)
                            decoder.bitrate = Integer.valueOf(bitrateText) / 1000;
                        if (decoder.title == null || decoder.title.length() == 0) {
                            decoder.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                            if (decoder.title == null || decoder.title.length() == 0) {
                                decoder.title = AndroidUtils.getFileNameWithoutExtension(file);
                            }
                        }
                        if (decoder.album == null || decoder.album.length() == 0) {
                            decoder.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                            // With no album tag, the parent folder name is used: a path ending in
                            // Live/a.mp3 gives Live.
                            if (decoder.album == null || decoder.album.length() == 0) {
                                String[] parts = path.split("/");
                                if (parts.length >= 2) {
                                    decoder.album = parts[parts.length - 2];
                                }
                            }
                        }
                        if (decoder.artist == null || decoder.artist.length() == 0) {
                            decoder.artist = CommonUtils.getOrUnknown(
                                    decoder.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST));
                        }
                        if (decoder.composer == null || decoder.composer.length() == 0) {
                            decoder.composer = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_COMPOSER);
                        }
                        if (decoder.year == null || decoder.year.length() == 0) {
                            decoder.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
                        }
                    } finally {
                        retriever.release();
                    }
                }
                (decoder.extractor = new MediaExtractor()).setDataSource(decoder.path);
                // Without a requested index, the first track whose MIME type starts with audio/ is
                // selected.
                if (audioTrackIndex <= -1) {
                    for (int i = 0; i < decoder.extractor.getTrackCount(); i++) {
                        MediaFormat trackFormat = decoder.extractor.getTrackFormat(i);
                        String trackMime = trackFormat.getString(MediaFormat.KEY_MIME);
                        if (trackMime.startsWith("audio/")) {
                            decoder.trackIndex = i;
                            decoder.format = trackFormat;
                            decoder.mime = trackMime;
                            decoder.extractor.selectTrack(i);
                            break;
                        }
                    }
                } else {
                    decoder.trackIndex = audioTrackIndex;
                    decoder.mime = (decoder.format = decoder.extractor.getTrackFormat(audioTrackIndex)).getString(MediaFormat.KEY_MIME);
                    decoder.extractor.selectTrack(audioTrackIndex);
                }
                if (decoder.format == null) {
                    throw new Exception("MediaFormat Not Found!");
                }
                if (decoder.mime == null || decoder.mime.length() == 0) {
                    throw new Exception("Mime Not Found!");
                }
                decoder.sampleRate = decoder.format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                decoder.channelCount = decoder.format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                // Duration arrives in microseconds and is stored in milliseconds.
                decoder.durationMs = decoder.format.getLong(MediaFormat.KEY_DURATION) / 1000L;
                decoder.seekTimeUs = seekTime;
                decoder.lastSampleTime = 0L;
                (decoder.codec = MediaCodec.createDecoderByType(decoder.mime)).configure(decoder.format, null, null, 0);
            } catch (Exception e) {
                decoder.error = e;
                closeDecoder(decoder);
                CommonUtils.logException(e);
            }
            return decoder;
        }

        /**
         * Extractor and codec are released separately, so one failure still lets the other be
         * released.
         */
        public static void closeDecoder(MediaDecoder decoder) {
            try {
                MediaExtractor extractor = decoder.extractor;
                if (extractor != null) {
                    extractor.release();
                }
            } catch (Exception e) {
                CommonUtils.logException(e);
            }
            try {
                MediaCodec codec = decoder.codec;
                if (codec != null) {
                    codec.release();
                }
            } catch (Exception e) {
                CommonUtils.logException(e);
            }
        }

        /**
         * decodeLoop asks shouldContinue after every input and output step, so an implementation
         * can block there to pause decoding.
         */
        private interface DecoderCallback {
            void onSamples(short[] samples, long presentationTimeMs);

            void onFormatChanged();

            void onSeekDone();

            void onError(Exception error);

            boolean shouldContinue();
        }
    }

    public static class Song {
        /**
         * Filled by refreshNeighbors; they point back to this song when the neighbour is the
         * playing index.
         */
        public Song next;
        public Song previous;
        /**
         * -1 means the song did not come from MediaStore; loadArtwork then keys the placeholder
         * art on the path.
         */
        public long id = -1L;
        public String path = "";
        public String title = "";
        public String album = "";
        public long albumId = 0L;
        public String artist = "";
        public String composer = "";
        public String year = "";
        public Long artworkCrc = null;
        public float sampleRate = 0.0F;
        public int bitrate = 0;
        public int channelCount = 0;
        public long durationMs = 0L;

        /**
         * Only the first matching row is used; the artwork CRC comes from the file's first
         * embedded artwork, and failures leave it null.
         */
        public static void loadFromMediaStore(String path, Song song) {
            Cursor cursor = MediaCursors.queryTracksByPath(path);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    song.id = cursor.getLong(cursor.getColumnIndex("_id"));
                    song.title = cursor.getString(cursor.getColumnIndex("title"));
                    song.albumId = cursor.getLong(cursor.getColumnIndex("album_id"));
                    song.album = cursor.getString(cursor.getColumnIndex("album"));
                    song.artist = cursor.getString(cursor.getColumnIndex("artist"));
                    song.composer = cursor.getString(cursor.getColumnIndex("composer"));
                    song.year = cursor.getString(cursor.getColumnIndex("year"));
                    song.path = cursor.getString(cursor.getColumnIndex("_data"));
                    cursor.close();
                    try {
                        byte[] binaryData = AudioFileIO.read(new File(song.path)).getTag().getFirstArtwork().getBinaryData();
                        if (binaryData != null) {
                            CRC32 crc = new CRC32();
                            crc.update(binaryData);
                            song.artworkCrc = crc.getValue();
                        }
                    } catch (Exception e) {
                    }
                }
                // Closes the cursor on the no-row path too.
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            }
        }

        public void loadArtwork(Context context, boolean circleCrop, int cornerRadius, int width, final ArtworkCallback callback) {
            long songId = id;
            // The placeholder is picked from the id, or from the path when the id is -1.
            int defaultArtResId = CommonUtils.getPlaceholderArtRes(songId == -1L ? path : Long.valueOf(songId));
            Object artwork = null;
            byte[] binaryData;
            try {
                binaryData = AudioFileIO.read(new File(path)).getTag().getFirstArtwork().getBinaryData();
                artwork = binaryData;
                if (artwork != null) {
                    try {
                        CRC32 crc = new CRC32();
                        crc.update(binaryData);
                        artworkCrc = crc.getValue();
                    } catch (Exception e) {
                    }
                }
            } catch (Exception e) {
                binaryData = null;
            }
            AndroidUtils.Size size;
            if (artwork == null) {
                size = AndroidUtils.getImageSize(context, defaultArtResId);
            } else {
                size = CommonUtils.decodeByteArraySize(binaryData, null);
            }
            // Keeps the aspect ratio: width 540 for a 1000 by 500 image gives height 270.
            int height = Math.round(width / ((float) size.width / size.height));
            // Circle crop takes precedence; otherwise a radius of 0 means centre crop and any
            // other radius gives rounded corners.
            com.bumptech.glide.request.RequestOptions options = circleCrop ? com.bumptech.glide.request.RequestOptions.circleCropTransform()
                    : cornerRadius == 0 ? com.bumptech.glide.request.RequestOptions.centerCropTransform()
                    : (com.bumptech.glide.request.RequestOptions) ((com.bumptech.glide.request.BaseRequestOptions) new com.bumptech.glide.request.RequestOptions())
                    .transform((com.bumptech.glide.load.Transformation) new com.bumptech.glide.load.resource.bitmap.RoundedCorners(cornerRadius));
            ((com.bumptech.glide.RequestBuilder) GlideApp.with(context).load(artwork == null ? Integer.valueOf(defaultArtResId) : artwork)
                    .override(width, height)
                    .apply((com.bumptech.glide.request.BaseRequestOptions) options))
                    .into(new com.bumptech.glide.request.target.SimpleTarget<Drawable>() {
                        @Override
                        public void onResourceReady(Drawable drawable, com.bumptech.glide.request.transition.Transition<? super Drawable> transition) {
                            callback.onArtworkReady(drawable);
                        }
                    });
        }

        void load(String path) {
            loadFromMediaStore(path, this);
            refreshNeighbors();
        }

        /**
         * Uses getNextIndex(true), which ignores repeat, and getPreviousIndex; neighbours are
         * rebuilt only when both indices are valid.
         */
        void refreshNeighbors() {
            int nextIndex = instance.getNextIndex(true);
            int previousIndex = instance.getPreviousIndex();
            if (nextIndex >= 0 && previousIndex >= 0) {
                if (nextIndex == instance.getPlayingIndex()) {
                    next = this;
                } else {
                    next = new Song();
                    loadFromMediaStore(instance.playlist.getPath(nextIndex), next);
                }
                if (previousIndex == instance.getPlayingIndex()) {
                    previous = this;
                } else {
                    previous = new Song();
                    loadFromMediaStore(instance.playlist.getPath(previousIndex), previous);
                }
            }
        }

        public interface ArtworkCallback {
            void onArtworkReady(Drawable drawable);
        }
    }

    /**
     * The two-argument constructor leaves path empty and exception null.
     */
    public static class PlayerError {
        public ErrorType type = ErrorType.Nothing;
        public String path = "";
        public String message = "";
        public Exception exception = null;

        public PlayerError(ErrorType type, String path, String message, Exception exception) {
            this.type = type;
            this.path = path;
            this.message = message;
            this.exception = exception;
        }

        public PlayerError(ErrorType type, String message) {
            this.type = type;
            this.path = "";
            this.message = message;
        }

        public enum ErrorType {
            Nothing,
            UnauthorizedApp,
            WrongEngineState,
            EMPTY_QUEUE,
            AudioFocusNotReceived,
            END_OF_QUEUE,
            ObjectPass,
            Error,
            DeviceOffLine
        }
    }
}
