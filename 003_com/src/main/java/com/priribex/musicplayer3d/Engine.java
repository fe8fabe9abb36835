/*
 * Runs the player's audio pipeline as a singleton: a producer thread decodes the requested
 * playlist file with MediaExtractor and MediaCodec, passes the PCM through DSPManager and appends
 * it to pcmQueue, and a consumer thread writes that queue into an AudioTrack. A play/pause thread
 * ramps output volume for fades, and a normalizer thread decodes the file again to find its peak
 * sample and build cached seekbar points. Public calls such as playTrack and seekToPercent store
 * intent in shared fields (pendingRequest under lock, seekTargetMs) and then call the producer's
 * looper. The four threads start only once the playlist has loaded, and release waits for four
 * exit callbacks or 500 ms.
 */
package com.priribex.musicplayer3d;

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

import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

import com.priribex.library.LibraryUtils;
import com.priribex.musicplayer3d.UI.MusicLibrary.PanelMusicLibrary;
import com.priribex.musicplayer3d.UI.PanelHolder;
import com.priribex.taglibrary.audio.AudioFileIO;

import callbacks.LoadCallback;
import ud.m_2;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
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
 * The nested static thread classes and receivers reach the running engine through the static
 * engineInstance, so a second Engine would take over that field from the first. Fields are
 * declared throughout the class body, and several of them (pcmQueue, samplesWritten,
 * pendingRequest, seekTarget) are read and written from more than one thread.
 */
public class Engine
{
    public enum ShuffleMode
    {
        ON, OFF
    }

    public enum RepeatMode
    {
        Off, One, All
    }

    public enum TrackTarget
    {
        Current, Next, Previous
    }

    /**
     * The constructor assigns engineInstance, so calling create replaces the instance that
     * getInstance returns. isServiceStart is later passed as autoPlay to the first playTrack,
     * which runs when the producer thread reports onEngineInitialized.
     */
    public static Engine create(EngineListener listener, boolean isServiceStart)
    {
        return new Engine(listener, isServiceStart);
    }

    /**
     * Set by the constructor and set back to null by release, either when all four worker threads
     * report their exit or when its 500 ms timeout fires; code that can run after release checks
     * it for null first.
     */
    private static Engine engineInstance;

    public static Engine getInstance()
    {
        return engineInstance;
    }

    /**
     * Reapplies a sound effect preset when the media router calls h for a route matching the
     * LIVE_AUDIO selector registered in the constructor. The preset comes from the device-specific
     * list stored in preferences, keyed by a device address or by a fixed key, and falls back to
     * the last selected preset name when find returns null.
     */
    private MediaRouter.Callback routeCallback = new MediaRouter.Callback()
    {
        @Override
        public void h(MediaRouter router, MediaRouter.RouteInfo route)
        {
            // The router can call back after the service has gone; the preference and Bluetooth
            // work below needs AppService, so the callback does nothing then.
            if (AppService.getInstance() == null)
                return;

            if (route.f() == 3)
            {
                // Bluetooth route
                if (AppService.getInstance() == null)
                    return;

                // Only the saved last listening device is stored here; the preset lookup below
                // uses the address reported by the A2DP proxy, not this value.
                deviceAddress = Preferences.get(AppUtils.getAppContext()).read(Preferences.PrefKey.LastListeningDevice, String.class);

                // Both values are read now and captured as finals for the proxy listener, which
                // runs later once the A2DP profile connects.
                final String lastPreset = Preferences.get(AppUtils.getAppContext()).read(Preferences.PrefKey.LastSelectedPresetName, String.class);
                final ArrayList<AppUtils.DeviceEffect> deviceList = AppUtils.DeviceEffect.parse(Preferences.get(AppUtils.getAppContext()).read(Preferences.PrefKey.Settings_DeviceSpecificSoundEffects, String.class));

                // getProfileProxy answers asynchronously through the listener, so the service may
                // be gone by the time onServiceConnected runs, which is why that method checks
                // AppService again.
                BluetoothAdapter.getDefaultAdapter().getProfileProxy(AppService.getInstance().getApplicationContext(), new BluetoothProfile.ServiceListener()
                {
                    @Override
                    public void onServiceConnected(int profile, BluetoothProfile proxy)
                    {
                        if (AppService.getInstance() == null)
                            return;

                        BluetoothA2dp btA2DP = (BluetoothA2dp) proxy;

                        // From API 31, if the result for BLUETOOTH_CONNECT is not
                        // PERMISSION_GRANTED the listener returns before listing devices and the
                        // current preset stays as it is.
                        if (Build.VERSION.SDK_INT >= 31 && androidx.core.content.a_2.a(AppUtils.getAppContext(), "android.permission.BLUETOOTH_CONNECT") != PackageManager.PERMISSION_GRANTED)
                            return;

                        List<BluetoothDevice> btDevices = btA2DP.getConnectedDevices();
                        if (btDevices.size() > 0)
                        {
                            // With several A2DP devices connected only the first in the list
                            // decides the preset; with none connected nothing is loaded.
                            BluetoothDevice btDevice = btDevices.get(0);

                            AppUtils.DeviceEffect deviceEffect = AppUtils.DeviceEffect.find(deviceList, btDevice.getAddress());

                            dspManager.loadPreset(deviceEffect == null ? lastPreset : deviceEffect.preset, true, Engine.class);
                        }
                    }

                    @Override
                    public void onServiceDisconnected(int profile)
                    {
                    }
                }, BluetoothProfile.A2DP);
            }
            else
            {
                // Non-Bluetooth route
                String lastPreset = Preferences.get(AppUtils.getAppContext()).read(Preferences.PrefKey.LastSelectedPresetName, String.class);

                ArrayList<AppUtils.DeviceEffect> deviceList = AppUtils.DeviceEffect.parse(Preferences.get(AppUtils.getAppContext()).read(Preferences.PrefKey.Settings_DeviceSpecificSoundEffects, String.class));
                // Non-Bluetooth routes share the entry keyed "0", the same key the noisy-broadcast
                // receiver uses, while the headset-plug receiver uses "1". A null result from find
                // means no saved entry, so the last selected preset is reloaded.
                AppUtils.DeviceEffect deviceEffect = AppUtils.DeviceEffect.find(deviceList, "0");

                Engine.getInstance().dspManager.loadPreset(deviceEffect == null ? lastPreset : deviceEffect.preset, true, Engine.class);
            }
        }
    };

    /**
     * Kept so release can remove routeCallback from the same router instance it was added to.
     */
    MediaRouter playerRoute;
    MediaRouteSelector mediaRouteSelector;

    private String deviceAddress = "";
    /**
     * These defaults are overwritten in the constructor from the Repeat and Shuffle preferences.
     */
    public RepeatMode repeatMode = RepeatMode.All;
    public ShuffleMode shuffleMode = ShuffleMode.OFF;

    /**
     * Holds the showFinishAlert flag from scheduleSleepTimer; when it is set, the sleep handler
     * restarts the app once its pause completes. sleepHour and sleepMinute only record the last
     * scheduled time.
     */
    private boolean sleepTimerOn;
    private int sleepHour;
    private int sleepMinute;
    /**
     * Wall-clock time of the last throttled media session and listener update made by
     * positionListener.
     */
    private long lastUpdateTime = 0L;

    /**
     * Steps depend on order: engineInstance is assigned first because callbacks and nested classes
     * read it, and AppService.getInstance() must already be non-null since the audio manager and
     * router come from it. Repeat and shuffle are restored with valueOf, which throws if the
     * stored text is not a constant name. The playlist loads asynchronously and the worker threads
     * are created in its completion callback, so producer, consumer, playPause and normalizer stay
     * null until then, and methods that use them cannot run earlier.
     */
    private Engine(EngineListener listener, boolean isServiceStart)
    {
        recordChannelConfig = 16;
        recordEncoding = 2;
        engineInstance = this;
        this.isServiceStart = isServiceStart;
        audioManager = (AudioManager) AppService.getInstance().getSystemService(Context.AUDIO_SERVICE);
        this.listener = listener;
        this.repeatMode = RepeatMode.valueOf(Preferences.get(AppUtils.getAppContext()).read(Preferences.PrefKey.Repeat, String.class));
        this.shuffleMode = ShuffleMode.valueOf(Preferences.get(AppUtils.getAppContext()).read(Preferences.PrefKey.Shuffle, String.class));
        this.dspManager = new DSPManager(internalListener);

        playerRoute = MediaRouter.getInstance(AppService.getInstance());
        mediaRouteSelector = new MediaRouteSelector.Builder().addControlCategory("android.media.intent.category.LIVE_AUDIO").build();
        // Removed again in release through playerRoute.removeCallback.
        playerRoute.addCallback(mediaRouteSelector, routeCallback);

        playlist = new Playlist();
        playlist.load(new LoadCallback()
        {
            @Override
            public void onComplete(Object[] results, Exception error)
            {
                // Reports the load and saves the current play order before any worker thread
                // exists.
                internalListener.onPlaylistLoaded(true);
                // The producer starts first; its run sets Initialized and calls
                // onEngineInitialized, which posts the first request through playTrack.
                // pausePlayback returns at once there because the state is not Playing, so
                // playPause is not needed yet.
                producer = new ProducerThread();
                producer.start();
                consumer = new ConsumerThread();
                consumer.start();
                playPause = new PlayPauseThread();
                playPause.start();
                normalizer = new NormalizerThread();
                normalizer.start();

                Random rand = new Random(System.currentTimeMillis());
                // Debuggable means either FLAG_DEBUGGABLE on the app or the ADB_ENABLED global
                // setting equal to 1; the rooted test goes through md.b_2 and the emulator test
                // through AppUtils.
                boolean isDebuggable = (0 != (AppUtils.getAppContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE)) || (Settings.Secure.getInt(AppUtils.getAppContext().getContentResolver(), Settings.Global.ADB_ENABLED, 0) == 1);
                boolean isRooted = (new md.b_2(AppUtils.getAppContext())).n();
                boolean isEmulator = AppUtils.isEmulator();

                // Restart the app on debuggable, rooted or emulated devices
                if (isRooted || isDebuggable || isEmulator)
                {
                    AppUtils.logError(new Exception("temp"));

                    // The restart is posted on a Handler bound to the thread running this
                    // callback, after a random delay of 0 to 2999 ms from rand.nextInt(3000).
                    new Handler(new Handler.Callback()
                    {
                        @Override
                        public boolean handleMessage(Message msg)
                        {
                            AppUtils.restartApp(true);
                            return false;
                        }
                    }).sendEmptyMessageDelayed(0, rand.nextInt(3000));
                }
            }
        });
    }

    public Playlist getPlaylist()
    {
        return playlist;
    }

    /**
     * Applies the headset preset when a wired headset is plugged in: state 1 loads the entry keyed
     * "1" from the device-specific list, or the last selected preset if there is none, while state
     * 0, other values and a missing extra (read as -1) only log. The registered flag lets
     * initMediaSession and releaseMediaSession call register and unregister repeatedly without
     * double registration.
     */
    public static class HeadSetPlugUnplugBroadcastReceiver extends BroadcastReceiver
    {
        boolean registered = false;

        void register(Context context, IntentFilter filter)
        {
            if (!registered)
            {
                context.registerReceiver(this, filter);
                registered = true;
            }
        }

        void unregister(Context context)
        {
            // An exception from unregisterReceiver is dropped and registered stays true, so a
            // later unregister tries again.
            try
            {
                if (registered)
                {
                    context.unregisterReceiver(this);
                    registered = false;
                }
            }
            catch (Exception ex)
            {
            }
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String intentAction = intent.getAction();
            if (intentAction.equals(Intent.ACTION_HEADSET_PLUG))
            {
                int headSetPlugState = intent.getIntExtra("state", -1);
                if (headSetPlugState == 0)
                {
                    LibraryUtils.log("00000");
                }
                else if (headSetPlugState == 1)
                {
                    String lastPreset = Preferences.get(AppUtils.getAppContext()).read(Preferences.PrefKey.LastSelectedPresetName, String.class);

                    ArrayList<AppUtils.DeviceEffect> deviceList = AppUtils.DeviceEffect.parse(Preferences.get(AppUtils.getAppContext()).read(Preferences.PrefKey.Settings_DeviceSpecificSoundEffects, String.class));
                    AppUtils.DeviceEffect deviceEffect = AppUtils.DeviceEffect.find(deviceList, "1");

                    // The engine or its DSPManager can be missing during startup or after release;
                    // the preference reads above happen before this check.
                    if (Engine.getInstance() == null || Engine.getInstance().getDSPManager() == null)
                        return;

                    Engine.getInstance().getDSPManager().loadPreset(deviceEffect == null ? lastPreset : deviceEffect.preset, true, Engine.class);
                }
                else
                {
                    LibraryUtils.log("9999999");
                }
            }
        }
    }

    /**
     * Reacts to ACTION_AUDIO_BECOMING_NOISY, which Android sends when output is about to fall back
     * to the speaker, for example when headphones are removed. It pauses at once, sets skipNext
     * and reloads the preset stored for key "0" or the last selected one.
     */
    public static class AudioRouteChangeBroadcastReceiver extends BroadcastReceiver
    {
        boolean registered = false;

        void register(Context context, IntentFilter filter)
        {
            if (!registered)
            {
                context.registerReceiver(this, filter);
                registered = true;
            }
        }

        void unregister(Context context)
        {
            try
            {
                if (registered)
                {
                    context.unregisterReceiver(this);
                    registered = false;
                }
            }
            catch (Exception ex)
            {
            }
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String intentAction = intent.getAction();
            if (intentAction.equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
            {
                if (Engine.getInstance() == null)
                    return;

                // fixedPause true zeroes the output volume before the play/pause thread runs, so
                // its fade loop ends after one 30 ms step instead of about 600 ms.
                Engine.getInstance().pausePlayback(true, null);
                Engine.getInstance().markSkipNext();

                String lastPreset = Preferences.get(AppUtils.getAppContext()).read(Preferences.PrefKey.LastSelectedPresetName, String.class);

                ArrayList<AppUtils.DeviceEffect> deviceList = AppUtils.DeviceEffect.parse(Preferences.get(AppUtils.getAppContext()).read(Preferences.PrefKey.Settings_DeviceSpecificSoundEffects, String.class));
                AppUtils.DeviceEffect deviceEffect = AppUtils.DeviceEffect.find(deviceList, "0");

                Engine.getInstance().getDSPManager().loadPreset(deviceEffect == null ? lastPreset : deviceEffect.preset, true, Engine.class);
            }
        }
    }

    /**
     * One DSP-processed buffer of interleaved 16-bit samples waiting in pcmQueue. offset counts
     * shorts already written by the consumer; after a partial write the head chunk is replaced
     * with a larger offset. timeUs receives the millisecond timestamp passed to onSamples.
     */
    private static class PcmChunk
    {
        short[] samples;
        int offset;
        long timeUs;

        PcmChunk(short[] samples, int offset, long timeUs)
        {
            this.samples = samples;
            this.offset = offset;
            this.timeUs = timeUs;
        }
    }

    /**
     * A track to open, handed from playTrack, playAtIndex or switchAudioTrack to the producer
     * through pendingRequest. index is a playlist index; target lets a failed Next or Previous
     * keep moving the same way; autoPlay leads to a fade-in once 15 chunks are queued. seekIndex
     * -1 lets MediaDecoder.open pick the first audio track, and resumePositionMs -1 opens without
     * a seek.
     */
    static class PlaybackRequest
    {
        int index;
        TrackTarget target;
        boolean autoPlay;
        boolean fromUser;

        int seekIndex = -1;
        long resumePositionMs = -1L;

        PlaybackRequest(int index, TrackTarget target, boolean autoPlay, boolean fromUser)
        {
            this.index = index;
            this.target = target;
            this.autoPlay = autoPlay;
            this.fromUser = fromUser;
        }
    }

    /**
     * Carries a notification to the listener through onEngineEvent and is also kept as lastEvent.
     * The two-argument constructor sets path to an empty string and error to null; callers in this
     * class pass null as the message for EMPTY_QUEUE, END_OF_QUEUE and DeviceOffLine.
     */
    public static class EngineEvent
    {
        public enum EngineEventType
        {
            Nothing, UnauthorizedApp, WrongEngineState, EMPTY_QUEUE, AudioFocusNotReceived, END_OF_QUEUE, ObjectPass, Error, DeviceOffLine
        }

        public Object payload = null;
        public Exception error;
        public EngineEventType type;
        public String path;
        public String message;

        public EngineEvent(EngineEventType type, String path, String message, Exception error)
        {
            this.type = type;
            this.path = path;
            this.message = message;
            this.error = error;
        }

        public EngineEvent(EngineEventType type, String message)
        {
            this.error = null;
            this.type = type;
            this.path = "";
            this.message = message;
        }
    }

    /**
     * Metadata for one audio file. MediaDecoder extends it, so the decoder the producer holds is
     * also what getCurrentTrack returns and what listeners get in onTrackOpened. nextTrack and
     * previousTrack are filled by updateNeighbors from the current playlist order.
     */
    public static class TrackInfo
    {
        public interface ArtworkCallback
        {
            void onArtworkLoaded(Drawable drawable);
        }

        public TrackInfo nextTrack;
        public TrackInfo previousTrack;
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
         * Fills info from the first MediaStore row whose path matches; if the cursor is null or
         * empty, info keeps its values. Columns are looked up by name, so a missing column gives
         * getColumnIndex -1 and the read throws. The cursor is closed inside the found branch and,
         * if still open, after it.
         */
        public static void load(String path, TrackInfo info)
        {
            Cursor cursor = MediaStoreHelper.queryByPath(path);
            if (cursor != null)
            {
                if (cursor.moveToFirst())
                {
                    info.id = cursor.getLong(cursor.getColumnIndex("_id"));
                    info.title = cursor.getString(cursor.getColumnIndex("title"));
                    info.albumId = cursor.getLong(cursor.getColumnIndex("album_id"));
                    info.album = cursor.getString(cursor.getColumnIndex("album"));
                    info.artist = cursor.getString(cursor.getColumnIndex("artist"));
                    info.composer = cursor.getString(cursor.getColumnIndex("composer"));
                    info.year = cursor.getString(cursor.getColumnIndex("year"));
                    info.path = cursor.getString(cursor.getColumnIndex("_data"));
                    cursor.close();

                    try
                    {
                        // A link in this chain can throw or return null for files without a tag or
                        // embedded artwork; the empty catch keeps the MediaStore fields and leaves
                        // artworkCrc as it was.
                        byte[] artwork = AudioFileIO.read(new File(info.path)).getTag().getFirstArtwork().getBinaryData();
                        if (artwork != null)
                        {
                            CRC32 crc = new CRC32();
                            crc.update(artwork);
                            info.artworkCrc = crc.getValue();
                        }
                    }
                    catch (Exception ex)
                    {
                    }
                }

                if (!cursor.isClosed())
                    cursor.close();
            }
        }

        /**
         * Reads the embedded artwork bytes, updating artworkCrc, and falls back to the default
         * artwork resource when there are none. The target height keeps the image's aspect ratio
         * at the requested width, and an option object chosen from circular and cornerRadius goes
         * to the image request built through ud.g_2; the drawable reaches callback asynchronously.
         */
        public void loadArtwork(Context context, boolean circular, int cornerRadius, int width, final ArtworkCallback callback)
        {
            // Tracks with no MediaStore row keep id -1, so the path is passed instead of the id to
            // choose the default artwork.
            int defaultArtworkId = AppUtils.getDefaultArtworkResId(id == -1L ? path : Long.valueOf(id));
            Object artwork = null;
            byte[] artworkData;
            try
            {
                artworkData = AudioFileIO.read(new File(path)).getTag().getFirstArtwork().getBinaryData();
                artwork = artworkData;
                if (artwork != null)
                {
                    try
                    {
                        CRC32 crc = new CRC32();
                        crc.update(artworkData);
                        artworkCrc = crc.getValue();
                    }
                    catch (Exception ex)
                    {
                    }
                }
            }
            catch (Exception ex)
            {
                artworkData = null;
            }

            LibraryUtils.Size size;
            if (artwork == null)
                size = LibraryUtils.getDrawableSize(context, defaultArtworkId);
            else
                size = AppUtils.getImageSize(artworkData, null);

            // Height follows the aspect ratio: width 540 and a 1000 x 500 image give a ratio of
            // 2.0 and a height of 270.
            int height = Math.round(width / ((float) size.width / size.height));
            // circular takes precedence over cornerRadius; cornerRadius 0 selects the other fixed
            // option, and any other value goes into a new option object through f2.z_2.
            o2.f_2 options = circular ? o2.f_2.m0() : cornerRadius == 0 ? o2.f_2.l0() : new o2.f_2().h0(new f2.z_2(cornerRadius));
            ud.g_2.b(context).u(artwork == null ? Integer.valueOf(defaultArtworkId) : artwork).V(width, height).a(options).t0(new p2.g_2<Drawable>()
            {
                @Override
                public void b(Drawable drawable, q2.b_2<? super Drawable> transition)
                {
                    callback.onArtworkLoaded(drawable);
                }
            });
        }

        /**
         * Loads the file's metadata and then its neighbours; engineInstance and producer must
         * exist, because updateNeighbors reads them.
         */
        void loadTrackInfo(String path)
        {
            load(path, this);
            updateNeighbors();
        }

        /**
         * Uses nextIndex(true), which ignores repeat mode, and previousIndex; both return -100
         * only for an empty playlist, and then the neighbours stay as they were. When a neighbour
         * index equals the current track's index, as in a one-item playlist, this object is reused
         * instead of querying MediaStore again. Both index helpers start from pendingRequest when
         * one is waiting, so the neighbours follow the queued track.
         */
        void updateNeighbors()
        {
            int next = engineInstance.nextIndex(true);
            int previous = engineInstance.previousIndex();
            if (next >= 0 && previous >= 0)
            {
                if (next == engineInstance.getCurrentTrackId())
                    nextTrack = this;
                else
                {
                    nextTrack = new TrackInfo();
                    load(engineInstance.playlist.getPath(next), nextTrack);
                }

                if (previous == engineInstance.getCurrentTrackId())
                    previousTrack = this;
                else
                {
                    previousTrack = new TrackInfo();
                    load(engineInstance.playlist.getPath(previous), previousTrack);
                }
            }
        }
    }

    /**
     * Owns the current MediaDecoder and AudioOutput and repeats one cycle per track: take
     * pendingRequest, open decoder and AudioTrack, configure DSPManager, decode into pcmQueue, let
     * the AudioTrack play out, then close everything and queue the next track. state is written by
     * other threads: PauseThread makes handlePause and shouldContinue call into the looper, and
     * ExitThread ends the loop.
     */
    private static class ProducerThread extends Thread
    {
        enum ProducerCommand
        {
            Nothing, PauseThread, ExitThread
        }

        private m_2 looper = new m_2("Producer");
        private LoadCallback exitCallback = null;
        private ProducerCommand state = ProducerCommand.Nothing;
        private PlaybackRequest request = null;
        private MediaDecoder decoder = null;
        private AudioOutput output = null;
        private boolean failed = false;
        /**
         * Consecutive failures, reset when a track finishes without failing and compared with the
         * playlist size to stop auto-advance.
         */
        private int errorCount = 0;

        /**
         * Acts only when state is PauseThread: it resets state to Nothing, calls looper.e, and
         * returns false if requestExit set ExitThread in the meantime. In other cases, including
         * an exception, it returns true so decoding carries on.
         */
        public boolean handlePause()
        {
            try
            {
                if (state == ProducerCommand.PauseThread)
                {
                    state = ProducerCommand.Nothing;
                    looper.e(engineInstance.wasPlaying, 1116);

                    return state != ProducerCommand.ExitThread;
                }
            }
            catch (Exception ex)
            {
                AppUtils.logError(ex);
            }
            return true;
        }

        /**
         * exitCallback runs at the end of run, after the engine state is set to Released.
         */
        public void requestExit(LoadCallback completeCallback)
        {
            this.exitCallback = completeCallback;
            state = ProducerCommand.ExitThread;
            looper.c(engineInstance.wasPlaying, 1236);
        }

        /**
         * After reporting initialization it returns early for an empty playlist, reporting
         * EMPTY_QUEUE; that path skips the Released state and exitCallback, so release can then
         * finish only through its timeout. Per-track errors are caught inside the loop, so one bad
         * file does not end the thread.
         */
        @Override
        public void run()
        {
            android.os.Process.setThreadPriority(android.os.Process.myTid(), android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

            engineInstance.engineState = EngineState.Initialized;
            engineInstance.internalListener.onEngineInitialized();

            if (engineInstance.playlist.getCount() <= 0)
            {
                engineInstance.internalListener.onEngineEvent(new EngineEvent(EngineEvent.EngineEventType.EMPTY_QUEUE, null));
                return;
            }

            // Reads the CRCs of entries z1 and z2 in the installed package file after calling
            // getDump and getDump2; they are later passed to DSPManager.configure as decimal
            // strings. A missing entry makes getCrc throw on null, and the empty catch leaves the
            // value at 0.
            ZipFile apkPkgZipFile = null;
            try
            {
                engineInstance.dumpCrc1 = 0L;
                String apkPkg = AppUtils.getAppContext().getPackageCodePath();
                apkPkgZipFile = new ZipFile(apkPkg);

                engineInstance.dspManager.getDump();
                ZipEntry dump1Entry = apkPkgZipFile.getEntry("z1");
                engineInstance.dumpCrc1 = dump1Entry.getCrc();

                engineInstance.dumpCrc2 = 0L;
                engineInstance.dspManager.getDump2();
                ZipEntry dump2Entry = apkPkgZipFile.getEntry("z2");
                engineInstance.dumpCrc2 = dump2Entry.getCrc();
            }
            catch (Exception ex)
            {
            }
            finally
            {
                if (apkPkgZipFile != null)
                {
                    try { apkPkgZipFile.close(); } catch (Exception ex) {}
                }
            }

            while (state != ProducerCommand.ExitThread)
            {
                try
                {
                    // This check runs on each loop pass, before the producer takes its next
                    // request.
                    int securityFlag = AppUtils.getAppContext().getApplicationInfo().flags;
                    boolean isDebuggable = (0 != (securityFlag & ApplicationInfo.FLAG_DEBUGGABLE));

                    boolean isDebuggable2 = Settings.Secure.getInt(AppUtils.getAppContext().getContentResolver(), Settings.Global.ADB_ENABLED, 0) == 1;
                    boolean isRooted = (new md.b_2(AppUtils.getAppContext())).n();
                    boolean isEmulator = AppUtils.isEmulator();

                    // Restart the app on debuggable, rooted or emulated devices
                    if (isRooted || isDebuggable2 || isDebuggable || isEmulator)
                    {
                        AppUtils.logError(new Exception("temp"));
                        AppUtils.restartApp(true);
                    }

                    if (engineInstance.pendingRequest == null)
                        looper.e(engineInstance.wasPlaying, 1037); // wait for a playback request
                    // The request is taken and pendingRequest cleared under lock, so a request
                    // posted while this track plays is seen by shouldContinue and ends the current
                    // decode. setCurrentIndex is updated before opening, so getCurrentIndex points
                    // at this track even if opening fails.
                    synchronized (engineInstance.lock)
                    {
                        request = engineInstance.pendingRequest;
                        engineInstance.playlist.setCurrentIndex(request.index);
                        engineInstance.pendingRequest = null;
                    }

                    failed = false;
                    engineInstance.playbackPositionMs = 0L;

                    String path = engineInstance.playlist.getPath(request.index);
                    // open reports problems through decoder.error instead of throwing; rethrowing
                    // here sends them to the catch below, which emits an Error event and lets the
                    // finally block advance.
                    decoder = MediaDecoder.open(path, true, request.seekIndex, request.resumePositionMs);
                    if (decoder.error != null)
                        throw decoder.error;
                    output = AudioOutput.create(decoder);
                    if (output.error != null)
                        throw output.error;

                    // The CRCs are formatted with Locale.US so the digits stay ASCII, for example
                    // 305419896 becomes "305419896".
                    engineInstance.dspManager.configure(
                            decoder.sampleRate,
                            String.format(Locale.US, "%d", engineInstance.dumpCrc1),
                            String.format(Locale.US, "%d", engineInstance.dumpCrc2),
                            Preferences.get(AppUtils.getAppContext()).read(Preferences.PrefKey.LastSelectedPresetName, String.class), Engine.class);

                    engineInstance.enablePositionUpdates(true);
                    engineInstance.engineState = EngineState.FileOpened;
                    // loadCallback fires once per open and is cleared by assigning the null that
                    // invokeAndClear returns.
                    engineInstance.loadCallback = invokeAndClear(engineInstance.loadCallback);
                    engineInstance.internalListener.onTrackOpened(decoder);
                    engineInstance.internalListener.onPositionChanged(decoder.path, decoder.basePosition, decoder.durationMs);

                    // Request normalizer
                    engineInstance.normalizer.looper.c(engineInstance.wasPlaying, 1073);

                    // A false result means requestExit arrived while paused; break still runs the
                    // finally block, which skips cleanup because state is ExitThread.
                    if (!handlePause())
                        break;

                    // seekTarget is a frame count: the producer stops filling once that many
                    // frames are queued, and the consumer asks for more below a quarter of it.
                    // With MainActivity present and 44100 Hz, 1.5 s gives 66150 frames. It is set
                    // only while seekTarget is 0 or less, so later tracks keep the first value
                    // unless setPreloadThreshold changes it.
                    if (engineInstance.seekTarget <= 0)
                        engineInstance.setPreloadThreshold(MainActivity.getInstance() == null ? 5.0f : 1.5f);

                    // A one-element array so onFormatChanged can change the channel count the
                    // anonymous callback divides by.
                    final int[] channels = new int[]{decoder.channelCount};

                    decode(decoder, new MediaDecoder.DecoderCallback()
                    {
                        // Each decoded buffer is processed by DSPManager, appended under the
                        // pcmQueue monitor and counted in frames: 4096 shorts of stereo add 2048
                        // to samplesWritten. One of three branches then drives the consumer: the
                        // autoPlay start, the full-buffer branch, or an ordinary call while data
                        // is queued.
                        @Override
                        public void onSamples(short[] input, long timeMs)
                        {
                            try
                            {
                                // Apply DSP
                                short[] samples = engineInstance.dspManager.process(input, channels[0]);

                                synchronized (engineInstance.pcmQueue)
                                {
                                    engineInstance.pcmQueue.add(new PcmChunk(samples, 0, timeMs));
                                    engineInstance.samplesWritten += samples.length / channels[0];
                                }

                                // Starting playback waits for 15 queued chunks; then autoPlay is
                                // cleared so this happens once per request, and drainPending makes
                                // the consumer call playPause.fadeIn after its next write.
                                if (request.autoPlay && engineInstance.pcmQueue.size() >= 15)
                                {
                                    request.autoPlay = false;
                                    engineInstance.consumer.drainPending = true;
                                    engineInstance.consumer.looper.c(engineInstance.wasPlaying, 1118);
                                }
                                else if (engineInstance.samplesWritten >= engineInstance.seekTarget)
                                {
                                    // Once queued frames reach seekTarget the producer stops
                                    // feeding unless a command or new request is already pending;
                                    // the consumer calls producer.looper.c again when
                                    // samplesWritten drops below seekTarget / 4, for example 16537
                                    // frames when seekTarget is 66150.
                                    engineInstance.consumer.looper.c(engineInstance.wasPlaying, 438);
                                    if (state == ProducerCommand.Nothing && engineInstance.pendingRequest == null)
                                        looper.e(engineInstance.wasPlaying, 1131); // buffer full, wait
                                }
                                else if (engineInstance.pcmQueue.size() >= 1)
                                {
                                    engineInstance.consumer.looper.c(engineInstance.wasPlaying, 438);
                                }
                            }
                            catch (Exception ex)
                            {
                                AppUtils.logError(ex);
                            }
                        }

                        // MediaCodec may report its real output format only after decoding starts.
                        // The AudioTrack is recreated at the new sample rate and played again if
                        // the old one was playing, DSPManager is reconfigured, position updates
                        // are reattached to the new track, and channels[0] is refreshed so frame
                        // counting matches the new layout.
                        @Override
                        public void onFormatChanged()
                        {
                            decoder.format = decoder.codec.getOutputFormat();
                            decoder.sampleRate = decoder.format.getInteger(MediaFormat.KEY_SAMPLE_RATE);

                            int playState;
                            if (output != null)
                            {
                                playState = output.track.getPlayState();
                                AudioOutput.release(output);
                            }
                            else
                                playState = 0;

                            output = AudioOutput.create(decoder);
                            if (output.error == null && playState == AudioTrack.PLAYSTATE_PLAYING)
                                output.track.play();

                            engineInstance.dspManager.configure(
                                    decoder.sampleRate,
                                    String.format(Locale.US, "%d", engineInstance.dumpCrc1),
                                    String.format(Locale.US, "%d", engineInstance.dumpCrc2),
                                    Preferences.get(AppUtils.getAppContext()).read(Preferences.PrefKey.LastSelectedPresetName, String.class), Engine.class);

                            engineInstance.enablePositionUpdates(true);
                            channels[0] = decoder.codec.getOutputFormat().getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                        }

                        // Called by decode after the extractor jumped, so queued PCM from the old
                        // position is dropped and the AudioTrack is flushed. headOffset records
                        // the head after the flush so getPlaybackPosition adds to basePosition
                        // only frames played since the seek.
                        @Override
                        public void onSeeked()
                        {
                            // Seeked: clear the queued samples and the AudioTrack buffer
                            synchronized (engineInstance.pcmQueue)
                            {
                                engineInstance.samplesWritten = 0;
                                engineInstance.pcmQueue.clear();
                            }

                            output.track.flush();
                            output.headOffset = output.track.getPlaybackHeadPosition();
                            engineInstance.enablePositionUpdates(true);

                            // The video view follows the new audio position.
                            if (engineInstance.videoPlayer != null)
                                engineInstance.videoPlayer.seekTo(decoder.basePosition);
                        }

                        // Mirrors the catch block below: failed makes the finally block keep the
                        // request's direction, and errorCount counts toward clearing the playlist.
                        @Override
                        public void onError(Exception reason)
                        {
                            try
                            {
                                failed = true;
                                errorCount = errorCount + 1;
                                engineInstance.playbackPositionMs = 0L;
                                engineInstance.engineState = EngineState.Error;
                                engineInstance.internalListener.onEngineEvent(new EngineEvent(EngineEvent.EngineEventType.Error, decoder.path, "", reason));
                            }
                            catch (Exception ex)
                            {
                                AppUtils.logError(ex);
                            }
                        }

                        // While the producer is paused with nothing pending, the decode loop calls
                        // looper.f before going on. Given the three states, the return is false
                        // exactly when state is ExitThread or a new pendingRequest exists, which
                        // makes decode return.
                        @Override
                        public boolean shouldContinue()
                        {
                            if (state == ProducerCommand.PauseThread && engineInstance.pendingRequest == null)
                                looper.f(true, 12344);

                            return !((state != ProducerCommand.Nothing && state != ProducerCommand.PauseThread) || engineInstance.pendingRequest != null);
                        }
                    });

                    // Waits for the AudioTrack to play out what was written: the head position is
                    // polled every 300 ms and the loop ends once two readings match, meaning
                    // playback stopped advancing. The first comparison with -1 always passes. An
                    // exit request, a new pending request or a pause that ends with ExitThread
                    // leaves early.
                    int lastHeadPosition = -1;
                    if (output.track.getState() != AudioTrack.STATE_UNINITIALIZED)
                    {
                        while (output.track.getPlaybackHeadPosition() != lastHeadPosition)
                        {
                            if ((state != ProducerCommand.Nothing && state != ProducerCommand.PauseThread) || engineInstance.pendingRequest != null || !handlePause())
                                break;

                            lastHeadPosition = output.track.getPlaybackHeadPosition();
                            Thread.sleep(300);
                            LibraryUtils.log("waiting for at internal buffer in AudioTrack to be cleared.....");
                        }
                    }
                }
                catch (Exception ex)
                {
                    // decoder may still be the previous track or null here; the inner catch drops
                    // failures while reporting.
                    try
                    {
                        failed = true;
                        errorCount++;
                        engineInstance.playbackPositionMs = 0L;
                        engineInstance.engineState = EngineState.Error;
                        engineInstance.internalListener.onEngineEvent(new EngineEvent(EngineEvent.EngineEventType.Error, decoder.path, "", ex));
                    }
                    catch (Exception ignored)
                    {
                    }

                    AppUtils.logError(ex);
                }
                finally
                {
                    // Skipped on exit so no new track is queued while release is shutting the
                    // threads down.
                    if (state != ProducerCommand.ExitThread)
                    {
                        try
                        {
                            // The consumer and normalizer both read producer.decoder and
                            // producer.output, so they are asked to pause or close the track
                            // before those are released below.
                            engineInstance.consumer.requestPause(null);

                            if (!engineInstance.normalizer.looper.a()) // normalizer still working
                            {
                                engineInstance.normalizer.command = NormalizerThread.NormalizerCommand.CloseTrack;
                                try
                                {
                                    engineInstance.normalizer.looper2.e(engineInstance.wasPlaying, 1192); // wait till the normalizer closes the track
                                }
                                catch (Exception e)
                                {
                                }
                            }

                            engineInstance.engineState = EngineState.FileClosed;

                            // Both release helpers catch and log their own failures, so the queue
                            // is still emptied and the next track queued.
                            MediaDecoder.releaseDecoder(decoder);
                            AudioOutput.release(output);

                            synchronized (engineInstance.pcmQueue)
                            {
                                engineInstance.samplesWritten = 0;
                                engineInstance.pcmQueue.clear();
                            }

                            invokeAndClear(engineInstance.normalizerCallback);
                            engineInstance.internalListener.onTrackClosed(decoder.path);

                            // Auto-advance continues while fewer consecutive failures than playlist
                            // entries have been counted. Once errorCount reaches the count, the playlist
                            // is cleared instead of cycling through failing files.
                            if (!failed)
                                errorCount = 0;
                            // playTrack is called only if nothing is pending, so a track chosen
                            // during this one wins. After a failed Next or Previous the same
                            // direction is kept; otherwise Next is used with fromUser false so
                            // repeat mode applies. With 3 tracks that all fail, errorCount reaches
                            // 1 and 2 while advancing, and at 3 the playlist is cleared.
                            if (errorCount < engineInstance.playlist.getCount())
                            {
                                synchronized (engineInstance.lock)
                                {
                                    if (engineInstance.pendingRequest == null)
                                        engineInstance.playTrack(failed && request.target != TrackTarget.Current ? request.target : TrackTarget.Next, true, false, true);
                                }
                            }
                            else
                            {
                                // Every track failed
                                engineInstance.setPlaylistItems(null, null, PanelMusicLibrary.MusicLibraryType.Track, -1, null, false, false, null);
                                errorCount = 0;
                            }
                        }
                        catch (Exception ex)
                        {
                            AppUtils.logError(ex);
                        }
                    }
                }
            }

            // Reached once state is ExitThread, whether the loop condition or a break ended it.
            if (engineInstance != null)
                engineInstance.engineState = EngineState.Released;
            exitCallback = invokeAndClear(exitCallback);

            LibraryUtils.log("ThreadProducer Stoped..");
        }
    }

    /**
     * Moves PCM from pcmQueue into the producer's AudioTrack. It starts in PauseThread, so its
     * first pass goes to the looper call; afterwards it writes the head chunk, removes or trims
     * it, lowers samplesWritten, and asks the producer for more when the queue runs low. After 100
     * empty writes while the track is not playing it pauses itself.
     */
    private static class ConsumerThread extends Thread
    {
        private enum ConsumerCommand
        {
            Nothing, PauseThread, ExitThread
        }

        private ConsumerCommand command = ConsumerCommand.PauseThread;
        private boolean drainPending = false;
        private final m_2 looper = new m_2("Consumer");
        private LoadCallback pauseDone = null;
        private LoadCallback exitCallback = null;
        int lastWrite = 0;
        int idleCount = 0;

        /**
         * Runs under the looper monitor, like the check in run. If looper.a() is true the callback
         * fires at once; otherwise PauseThread is set and pauseDone is called at the top of the
         * run loop just before the looper.d call.
         */
        public void requestPause(LoadCallback completeCallback)
        {
            synchronized (looper)
            {
                if (looper.a())
                {
                    if (completeCallback != null)
                        completeCallback.onComplete(null, null);
                    return;
                }

                pauseDone = completeCallback;
                command = ConsumerCommand.PauseThread;
            }
        }

        public void requestExit(LoadCallback completeCallback)
        {
            this.exitCallback = completeCallback;
            command = ConsumerCommand.ExitThread;
            looper.c(engineInstance.wasPlaying, 1338);
        }

        @Override
        public void run()
        {
            android.os.Process.setThreadPriority(android.os.Process.myTid(), android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

            while (command != ConsumerCommand.ExitThread)
            {
                try
                {
                    // It stops at the looper when nothing is buffered, a pause was asked for or a
                    // new track is pending. command is reset to Nothing before that call, so the
                    // check after this block sees ExitThread only if requestExit set it meanwhile.
                    synchronized (looper)
                    {
                        if (engineInstance.samplesWritten == 0 || command == ConsumerCommand.PauseThread || engineInstance.pendingRequest != null)
                        {
                            command = ConsumerCommand.Nothing;
                            pauseDone = invokeAndClear(pauseDone);
                            looper.d(engineInstance.wasPlaying, 1279); // wait for samples
                        }
                    }

                    if (command == ConsumerCommand.ExitThread)
                        break;

                    // Read on each pass because the producer replaces output for each track and in
                    // onFormatChanged.
                    AudioOutput output = engineInstance.producer.output;
                    PcmChunk chunk;
                    synchronized (engineInstance.pcmQueue)
                    {
                        if (engineInstance.pcmQueue.size() == 0)
                            continue;
                        // The chunk is only peeked, so a partial write can continue from its
                        // offset next time; an empty queue just restarts the loop.
                        chunk = engineInstance.pcmQueue.get(0);
                    }
                    if (chunk == null)
                        continue;

                    int toWrite = chunk.samples.length - chunk.offset;
                    // write returns the number of shorts accepted or a negative error code.
                    int written = output.track.write(chunk.samples, chunk.offset, toWrite);
                    lastWrite = written;

                    if (written < 0)
                    {
                        // A write error reopens the current track through playTrack, playing if
                        // the track was playing.
                        engineInstance.playTrack(TrackTarget.Current, output.track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING, false, true);
                        continue;
                    }

                    // With the track not playing, 100 empty writes with no successful write
                    // between them, separated by 10 ms sleeps, set PauseThread so the next pass
                    // stops at the looper.
                    if (written == 0 && engineInstance.producer.output.track.getPlayState() != AudioTrack.PLAYSTATE_PLAYING)
                    {
                        idleCount++;
                        if (idleCount == 100)
                        {
                            command = ConsumerCommand.PauseThread;
                            idleCount = 0;
                        }
                        else
                            Thread.sleep(10);
                    }

                    // Partial writes keep the remainder: a 4096-short chunk with offset 0 and 1024
                    // written becomes offset 1024, and samplesWritten drops by 1024 / 2 = 512
                    // frames for stereo. The decrement uses the decoder's channelCount.
                    if (lastWrite > 0)
                    {
                        idleCount = 0;
                        synchronized (engineInstance.pcmQueue)
                        {
                            if (engineInstance.pcmQueue.size() > 0)
                            {
                                if (lastWrite == toWrite)
                                    engineInstance.pcmQueue.remove(0);
                                else
                                    engineInstance.pcmQueue.set(0, new PcmChunk(chunk.samples, chunk.offset + lastWrite, chunk.timeUs));
                                engineInstance.samplesWritten -= lastWrite / engineInstance.producer.decoder.channelCount;

                                // Request more samples
                                if (engineInstance.samplesWritten < engineInstance.seekTarget / 4)
                                    engineInstance.producer.looper.c(engineInstance.wasPlaying, 1306);
                            }
                        }
                    }

                    // Set by the producer's autoPlay branch and by startPlayback, so the fade-in
                    // begins only after audio has reached the AudioTrack.
                    if (drainPending)
                    {
                        drainPending = false;
                        engineInstance.playPause.fadeIn();
                    }
                }
                catch (Exception ex)
                {
                    AppUtils.logError(ex);
                }
            }

            engineInstance.engineState = EngineState.Released;
            exitCallback = invokeAndClear(exitCallback);

            LibraryUtils.log("ThreadConsumer Stoped..");
        }
    }

    /**
     * Fades producer.output between silence and full volume in 30 ms steps of size step: 0.05
     * takes about 20 steps, roughly 600 ms, to go from 0 to 1. A positive step starts the track
     * and sets Playing; reaching 0 pauses the track, sets Paused and fires pauseCallback. step is
     * read on every pass, so pausePlayback during a fade-in reverses it without waiting.
     */
    private static class PlayPauseThread extends Thread
    {
        private enum PlayPauseCommand
        {
            Nothing, CloseAfterPause, ExitThread
        }

        /**
         * Positive for fade-in, negative for fade-out; togglePlayPause reads it to tell which way
         * playback is heading.
         */
        float step;
        m_2 looper = new m_2("SmoothPlayPause");
        PlayPauseCommand command = PlayPauseCommand.Nothing;
        LoadCallback exitCallback = null;

        /**
         * Starts a fade in from silence.
         */
        public void fadeIn()
        {
            // Zeroing volume first makes the ramp start from silence, and the positive step sends
            // the run loop into the branch that calls play and reports Playing.
            step = 0.05f;
            engineInstance.producer.output.volume = 0f;
            applyVolume(engineInstance.producer.output);
            looper.c(engineInstance.wasPlaying, 1407);
        }

        public void requestExit(LoadCallback completeCallback)
        {
            exitCallback = completeCallback;
            command = PlayPauseCommand.ExitThread;
            looper.c(engineInstance.wasPlaying, 1499);
        }

        @Override
        public void run()
        {
            LibraryUtils.log("ThreadPlayPause Started..");

            while (command != PlayPauseCommand.ExitThread)
            {
                try
                {
                    // The loop goes to the looper only at the end points 0 and 1; with volume in
                    // between it continues the current ramp at once.
                    if (engineInstance.producer.output == null || engineInstance.producer.output.volume == 0f || engineInstance.producer.output.volume == 1f)
                    {
                        looper.e(engineInstance.wasPlaying, 1422); // wait for play/pause
                        if (command == PlayPauseCommand.ExitThread)
                            break;
                    }

                    AudioOutput output = engineInstance.producer.output;
                    applyVolume(output);

                    // On fade-in the track is started before the first step, the state becomes
                    // Playing and the consumer looper is called so buffered PCM flows.
                    if (step > 0f)
                    {
                        engineInstance.enablePositionUpdates(true);
                        output.track.play();
                        engineInstance.engineState = EngineState.Playing;
                        engineInstance.consumer.looper.c(engineInstance.wasPlaying, 1609);
                        engineInstance.internalListener.onPlayStateChanged(engineInstance.producer.decoder.path, engineInstance.producer.output.track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING);
                    }

                    // Clamping makes the loop end at exactly 0 or 1, since repeated float
                    // additions of 0.05 need not land on those values.
                    do
                    {
                        Thread.sleep(30);

                        output.volume += step;
                        if (output.volume < 0f)
                            output.volume = 0f;
                        else if (output.volume > 1f)
                            output.volume = 1f;
                        applyVolume(output);
                    }
                    while (output.volume > 0f && output.volume < 1f);

                    // AudioTrack.pause keeps the queued data, so a later fade-in continues from
                    // where playback stopped.
                    if (output.volume == 0f)
                    {
                        output.track.pause();
                        engineInstance.engineState = EngineState.Paused;
                        engineInstance.pauseCallback = invokeAndClear(engineInstance.pauseCallback);
                        engineInstance.internalListener.onPlayStateChanged(engineInstance.producer.decoder.path, engineInstance.producer.output.track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING);
                    }
                }
                catch (Exception ex)
                {
                    AppUtils.logError(ex);
                }
            }

            engineInstance.engineState = EngineState.Released;
            exitCallback = invokeAndClear(exitCallback);

            LibraryUtils.log("ThreadSmoothPlayPause Stopped..");
        }
    }

    /**
     * For the track the producer opened, decodes the file a second time, without metadata and from
     * the start, to find its largest sample for DSPManager.applyNormalizedValue and to build
     * seekbar points through PeakSampler. Points are cached as big-endian shorts under
     * SeekbarSamples, and a cache of the expected length is read instead of decoding. Restart
     * repeats the scan without waiting, and looper2, which the producer waits on, is called at the
     * end of each pass.
     */
    private static class NormalizerThread extends Thread
    {
        private enum NormalizerCommand
        {
            Nothing, Restart, CloseTrack, ExitThread
        }

        private NormalizerCommand command = NormalizerCommand.Nothing;
        private m_2 looper = new m_2("T-Normalizer");
        private m_2 looper2 = new m_2("T-Normalizer-2");
        LoadCallback exitCallback = null;
        private DataOutputStream seekbarStream = null;

        /**
         * The name combines decoder id, file length and orientation, so a changed file or
         * orientation gets its own cache: id 42 and length 5000000 in landscape give
         * 42_5000000_land.sbs. mkdir creates only the last folder, under the app's files
         * directory.
         */
        private File getSeekbarFile()
        {
            long fileLength = new File(engineInstance.producer.decoder.path).length();
            String sbsFileName = String.format(Locale.US, "%d_%d%s.sbs", engineInstance.producer.decoder.id, fileLength, AppUtils.isPortrait() ? "" : "_land");
            File sbsFolder = new File(AppService.getInstance().getFilesDir() + "/SeekbarSamples");

            if (!sbsFolder.exists())
                sbsFolder.mkdir();

            return new File(sbsFolder.getAbsolutePath(), sbsFileName);
        }

        /**
         * Reads file.length() / 2 big-endian shorts, the layout DataOutputStream.writeShort
         * produces; an odd trailing byte is ignored. Returns null after logging if reading fails.
         */
        private short[] readSamples(File file)
        {
            short[] seekbarSamples = new short[(int) (file.length() / 2)];
            DataInputStream peakInputStream = null;
            try
            {
                peakInputStream = new DataInputStream(new FileInputStream(file));
                for (int i = 0; i < file.length() / 2; i++)
                    seekbarSamples[i] = peakInputStream.readShort();

                return seekbarSamples;
            }
            catch (Exception ex)
            {
                AppUtils.logError(ex);
            }
            finally
            {
                if (peakInputStream != null)
                {
                    try { peakInputStream.close(); } catch (Exception ex){}
                }
            }
            return null;
        }

        /**
         * looper2 is called as well as looper because the producer may be waiting on looper2 for
         * this thread to close its track.
         */
        public void requestExit(LoadCallback completeCallback)
        {
            this.exitCallback = completeCallback;
            command = NormalizerCommand.ExitThread;
            looper2.c(engineInstance.wasPlaying, 1647);
            looper.c(engineInstance.wasPlaying, 1647);
        }

        @Override
        public void run()
        {
            while (command != NormalizerCommand.ExitThread)
            {
                MediaDecoder decoder = null;
                try
                {
                    // Restart skips the wait so the scan starts again for the producer's current
                    // track.
                    if (command != NormalizerCommand.Restart)
                        looper.e(engineInstance.wasPlaying, 1539); // wait for a track or a restart
                    if (command == NormalizerCommand.ExitThread)
                        break;
                    // Reset so a CloseTrack, Restart or ExitThread set from now on stops this pass
                    // through shouldContinue.
                    command = NormalizerCommand.Nothing;

                    // Seek target 0 rather than -1 makes decode seek to the start before reading,
                    // and the producer's trackIndex keeps both decoders on the same stream.
                    decoder = MediaDecoder.open(engineInstance.producer.decoder.path, false, engineInstance.producer.decoder.trackIndex, 0L);
                    boolean needDecode = true;
                    // Single-element arrays let the anonymous callback update the frame count, the
                    // running maximum and the last reported percentage.
                    final long[] frameCounter = new long[]{0L};
                    final short[] maxRef = new short[]{Short.MIN_VALUE};
                    final int[] progressDecoder = new int[]{-1};

                    // initPeaks returns false while the sample count for this orientation is -1.
                    // The thread keeps retrying every 300 ms until that setting changes or a
                    // command arrives.
                    while (command == NormalizerCommand.Nothing && !PeakSampler.init(decoder.sampleRate, decoder.durationMs, decoder.channelCount))
                        Thread.sleep(300);
                    // A command that arrived during the retry wait ends this pass; the finally
                    // block still releases the decoder.
                    if (command != NormalizerCommand.Nothing)
                        continue;

                    final File seekbarFile = getSeekbarFile();
                    // The cache holds one short per point, so 300 points need 600 bytes. A file of
                    // another size, for example after the point count changed, is deleted, as is
                    // any file when the producer's path is empty; length() of a missing file is 0.
                    final int seekbarSamplePoint = Preferences.get(AppUtils.getAppContext()).read(AppUtils.isPortrait() ? Preferences.PrefKey.SeekerControlSampleCount : Preferences.PrefKey.SeekerControlSampleCountLandscape, Integer.class);

                    long fileLength = seekbarFile.length();
                    long expectedLength = seekbarSamplePoint * 2;
                    if (expectedLength != fileLength || engineInstance.producer.decoder.path.length() == 0)
                        seekbarFile.delete();

                    if (seekbarFile.exists())
                    {
                        // Cached seekbar samples
                        short[] seekbarSamples = readSamples(seekbarFile);
                        // The normalization peak is taken from the cached points, which are
                        // per-bar maxima, so the full decode is skipped.
                        maxRef[0] = engineInstance.dspManager.getMaxSampleValue(seekbarSamples, 0, seekbarSamples.length);
                        engineInstance.dspManager.applyNormalizedValue(maxRef[0]);

                        try
                        {
                            engineInstance.internalListener.onSeekbarSamples(decoder.path, AppUtils.isPortrait(), 0, seekbarSamples, seekbarSamples.length);
                            engineInstance.internalListener.onNormalizeProgress(decoder.path, 100);
                        }
                        catch (Exception ex)
                        {
                        }

                        needDecode = false;
                    }
                    else if (engineInstance.producer.decoder.path.length() > 0)
                    {
                        // A new cache file is opened and points are appended as bars complete.
                        seekbarFile.createNewFile();
                        seekbarStream = new DataOutputStream(new FileOutputStream(seekbarFile));
                    }

                    if (needDecode && decode(decoder, new MediaDecoder.DecoderCallback()
                    {
                        @Override
                        public void onSamples(short[] input, long timeMs)
                        {
                            // Progress is the share of expected frames decoded: 180000 ms at 44100
                            // Hz is about 7938000 frames, so 79380 frames give 1%. Only changes in
                            // the rounded percentage reach the listener.
                            if (maxRef[0] <= Short.MAX_VALUE)
                            {
                                short peak = engineInstance.dspManager.getMaxSampleValue(input, 0, input.length);
                                if (peak > maxRef[0])
                                    maxRef[0] = peak;

                                frameCounter[0] += (long) (input.length / engineInstance.producer.decoder.channelCount);
                                double scaledFrames = frameCounter[0] * 100L;
                                double totalFrames = engineInstance.producer.decoder.durationMs * engineInstance.producer.decoder.sampleRate / 1000.0F;
                                int progressAbs = (int) Math.round(scaledFrames / totalFrames);
                                if (progressAbs != progressDecoder[0])
                                {
                                    progressDecoder[0] = progressAbs;
                                    engineInstance.internalListener.onNormalizeProgress(engineInstance.producer.decoder.path, progressAbs);
                                }
                            }

                            // feed returns true when this chunk completed at least one bar; those
                            // points go to the listener as a batch starting at peakIndex and are
                            // written to the cache while it is shorter than its expected size.
                            if (PeakSampler.feed(input))
                            {
                                engineInstance.internalListener.onSeekbarSamples(engineInstance.producer.decoder.path, PeakSampler.isStereo(), PeakSampler.getPeakIndex(), PeakSampler.getPeaks(), PeakSampler.getPeaksAdded());

                                if (seekbarStream != null && seekbarFile.length() < seekbarSamplePoint * 2)
                                {
                                    try
                                    {
                                        for (int i = 0; i < PeakSampler.getPeaksAdded(); i++)
                                            seekbarStream.writeShort(PeakSampler.getPeaks()[PeakSampler.getPeakIndex() + i]);
                                    }
                                    catch (Exception ex)
                                    {
                                        AppUtils.logError(ex);
                                    }
                                }
                            }
                        }

                        @Override
                        public void onFormatChanged()
                        {
                        }

                        @Override
                        public void onSeeked()
                        {
                        }

                        @Override
                        public void onError(Exception reason)
                        {
                            AppUtils.logError(reason);
                        }

                        @Override
                        public boolean shouldContinue()
                        {
                            // Stops the scan on any command, or when the producer is paused or
                            // exiting.
                            return command == NormalizerCommand.Nothing && engineInstance.producer.state == ProducerThread.ProducerCommand.Nothing;
                        }
                    }))
                    {
                        // Whole track decoded: write the last peak and apply the normalized value
                        if (seekbarFile.length() < expectedLength && PeakSampler.flush())
                            seekbarStream.writeShort(PeakSampler.getPeaks()[PeakSampler.getPeakIndex()]);

                        // decode returns true only after end-of-stream output, so a scan stopped
                        // early applies no normalization and leaves a short cache file, which
                        // fails the length check and is deleted on the next pass.
                        engineInstance.dspManager.applyNormalizedValue(maxRef[0]);
                        engineInstance.internalListener.onNormalizeProgress(decoder.path, 100);
                    }
                }
                catch (Exception ex)
                {
                    AppUtils.logError(ex);
                }
                finally
                {
                    // Runs on each pass, including failures and the early continue, so the stream
                    // and the second decoder are closed and a producer waiting on looper2 can go
                    // on.
                    if (seekbarStream != null)
                    {
                        try
                        {
                            seekbarStream.close();
                        }
                        catch (Exception ex){}
                        seekbarStream = null;
                    }
                    if (decoder != null)
                        MediaDecoder.releaseDecoder(decoder);
                    if (engineInstance != null)
                        engineInstance.normalizer.looper2.c(engineInstance.wasPlaying, 1632);
                }
            }

            if (exitCallback != null)
                exitCallback.onComplete(null, null);

            LibraryUtils.log("ThreadNormalizer Stoped...");
        }
    }

    /**
     * A TrackInfo that also holds the open extractor and codec for one file. seekTargetMs is -1
     * when no seek is pending and otherwise a position in ms that decode applies on its next loop;
     * basePosition is where the last seek landed, in ms, and lastSeekTime feeds the 300 ms
     * throttle in seekToPercent.
     */
    private static class MediaDecoder extends TrackInfo
    {
        /**
         * decode calls onSamples for each non-empty output buffer, onFormatChanged on
         * INFO_OUTPUT_FORMAT_CHANGED, onSeeked after applying seekTargetMs, onError on exceptions,
         * and shouldContinue between buffer operations to decide whether to keep going.
         */
        private interface DecoderCallback
        {
            void onSamples(short[] pcm, long timeMs);

            /**
             * Indicates the MediaCodec output format has changed
             */
            void onFormatChanged();

            /**
             * Indicates seek completed
             */
            void onSeeked();

            void onError(Exception reason);

            boolean shouldContinue();
        }

        MediaExtractor extractor = null;
        int trackIndex = -1;
        MediaFormat format = null;
        MediaCodec codec = null;
        long seekTargetMs = -1L;
        long basePosition = 0L;
        long lastSeekTime = 0L;
        String mime = "";
        Exception error = null;

        /**
         * Reports failures through error instead of throwing, after releasing whatever was
         * created, so callers must check error before using the decoder. Steps: the file must
         * exist and not be .wav; with requestMetaData, MediaStore fields are loaded and
         * MediaMetadataRetriever fills empty ones; an audio track is selected; sample rate,
         * channels and duration are read; the codec is created and configured but not started,
         * which decode does.
         */
        public static MediaDecoder open(String path, boolean requestMetaData, int trackIndex, long seekTarget)
        {
            MediaDecoder audioDecoder = null;

            try
            {
                audioDecoder = new MediaDecoder();
                audioDecoder.path = path;

                File file = new File(path);
                if (!file.exists())
                    throw new Exception(String.format(Locale.US, "File path=[%s] NOT Found!", path));

                // The extension is lower-cased first, so song.WAV is rejected as well.
                if (LibraryUtils.getExtension(path, false).toLowerCase().equals("wav"))
                    throw new Exception("Wave File Not Supported!");

                if (requestMetaData)
                {
                    audioDecoder.loadTrackInfo(path);

                    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                    retriever.setDataSource(path);

                    String bitrateText = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
                    // The retriever reports bits per second; dividing by 1000 stores kbps, so
                    // "320000" becomes 320.
                    if (bitrateText != null)
                        audioDecoder.bitrate = Integer.valueOf(bitrateText) / 1000;

                    if (audioDecoder.title == null || audioDecoder.title.length() == 0)
                    {
                        audioDecoder.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                        if (audioDecoder.title == null || audioDecoder.title.length() == 0)
                            audioDecoder.title = LibraryUtils.getFileTitle(file);
                    }

                    if (audioDecoder.album == null || audioDecoder.album.length() == 0)
                    {
                        audioDecoder.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                        if (audioDecoder.album == null || audioDecoder.album.length() == 0)
                        {
                            // The fallback album is the parent folder: /sdcard/Music/Rock/a.mp3
                            // gives Rock.
                            final String[] paths = path.split("/");
                            if (paths.length >= 2)
                                audioDecoder.album = paths[paths.length - 2];
                        }
                    }

                    if (audioDecoder.artist == null || audioDecoder.artist.length() == 0)
                    {
                        audioDecoder.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                        audioDecoder.artist = AppUtils.normalizeText(audioDecoder.artist);
                    }

                    if (audioDecoder.composer == null || audioDecoder.composer.length() == 0)
                        audioDecoder.composer = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_COMPOSER);

                    if (audioDecoder.year == null || audioDecoder.year.length() == 0)
                        audioDecoder.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);

                    retriever.release();
                }

                audioDecoder.extractor = new MediaExtractor();
                audioDecoder.extractor.setDataSource(audioDecoder.path);

                // A negative index means the first track whose MIME starts with audio/; if no
                // track matches, format stays null and the check below throws.
                if (trackIndex <= -1)
                {
                    for (int i = 0; i < audioDecoder.extractor.getTrackCount(); i++)
                    {
                        MediaFormat format = audioDecoder.extractor.getTrackFormat(i);
                        String mime = format.getString(MediaFormat.KEY_MIME);
                        if (mime.startsWith("audio/"))
                        {
                            audioDecoder.trackIndex = i;
                            audioDecoder.format = format;
                            audioDecoder.mime = mime;

                            audioDecoder.extractor.selectTrack(i);
                            break;
                        }
                    }
                }
                else
                {
                    audioDecoder.trackIndex = trackIndex;
                    audioDecoder.format = audioDecoder.extractor.getTrackFormat(trackIndex);
                    audioDecoder.mime = audioDecoder.format.getString(MediaFormat.KEY_MIME);
                    audioDecoder.extractor.selectTrack(trackIndex);
                }

                if (audioDecoder.format == null)
                    throw new Exception("MediaFormat Not Found!");
                if (audioDecoder.mime == null || audioDecoder.mime.length() == 0)
                    throw new Exception("Mime Not Found!");

                audioDecoder.sampleRate = audioDecoder.format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                audioDecoder.channelCount = audioDecoder.format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                // durationUs is in microseconds, so 180500000 becomes 180500 ms.
                audioDecoder.durationMs = audioDecoder.format.getLong("durationUs") / 1000;
                audioDecoder.seekTargetMs = seekTarget;
                audioDecoder.basePosition = 0L;

                audioDecoder.codec = MediaCodec.createDecoderByType(audioDecoder.mime);
                audioDecoder.codec.configure(audioDecoder.format, null, null, 0);
            }
            catch (Exception ex)
            {
                audioDecoder.error = ex;
                releaseDecoder(audioDecoder);
                AppUtils.logError(ex);
            }

            return audioDecoder;
        }

        /**
         * Each release has its own try, so a failure releasing the extractor does not stop the
         * codec release; null fields are skipped, which allows calls after a partial open.
         */
        public static void releaseDecoder(MediaDecoder audioDecoder)
        {
            try
            {
                if (audioDecoder.extractor != null)
                    audioDecoder.extractor.release();
            }
            catch (Exception ex)
            {
                AppUtils.logError(ex);
            }

            try
            {
                if (audioDecoder.codec != null)
                    audioDecoder.codec.release();
            }
            catch (Exception ex)
            {
                AppUtils.logError(ex);
            }
        }
    }

    /**
     * Decodes the selected track, handing PCM chunks to the callback. Returns true when the end of stream was reached.
     */
    private static boolean decode(MediaDecoder decoder, MediaDecoder.DecoderCallback callback)
    {
        boolean running;
        boolean inputDone = false;
        boolean outputDone = false;
        int outputEmptyCounter = 0;
        ByteBuffer[] inputBuffers;
        ByteBuffer[] outputBuffers;
        MediaCodec.BufferInfo info;

        try
        {
            // shouldContinue is asked before starting the codec; if it is already false the loops
            // below are skipped and decode returns false on its first check.
            running = callback.shouldContinue();
            decoder.codec.start();
            inputBuffers = decoder.codec.getInputBuffers();
            outputBuffers = decoder.codec.getOutputBuffers();
            info = new MediaCodec.BufferInfo();
        }
        catch (Exception ex)
        {
            callback.onError(ex);
            return false;
        }

        try
        {
            while (true)
            {
                // SEEK_TO_CLOSEST_SYNC lands on a sync sample that can differ from the request, so
                // basePosition records where it landed: a request for 61234 ms landing at 61000000
                // µs gives 61000. The drain loops dequeue whatever buffers are free without using
                // them, and flush then hands every buffer back to the codec and drops pending
                // data.
                if (decoder.seekTargetMs > -1)
                {
                    try
                    {
                        decoder.extractor.seekTo(decoder.seekTargetMs * 1000, MediaExtractor.SEEK_TO_CLOSEST_SYNC);

                        while (decoder.codec.dequeueInputBuffer(1000) >= 0)
                        {
                        }

                        MediaCodec.BufferInfo discardInfo = new MediaCodec.BufferInfo();
                        while (decoder.codec.dequeueOutputBuffer(discardInfo, 1000) >= 0)
                        {
                        }

                        decoder.codec.flush();

                        // Refreshed for the pre-Lollipop path, which indexes these arrays.
                        inputBuffers = decoder.codec.getInputBuffers();
                        outputBuffers = decoder.codec.getOutputBuffers();

                        decoder.basePosition = decoder.extractor.getSampleTime() / 1000;
                        callback.onSeeked();
                    }
                    catch (Exception ex)
                    {
                        LibraryUtils.logFormat("ERROR %s", ex.toString());
                    }
                    finally
                    {
                        // Reset in finally, so a seek that throws is dropped rather than attempted
                        // again on each loop.
                        decoder.seekTargetMs = -1L;
                    }
                }

                // Feed input
                int inputBufIndex = 0;
                // Feeds until no input buffer is free within 1 ms (-1), input has ended, or
                // shouldContinue says stop. A negative readSampleData result queues an empty
                // buffer flagged end of stream.
                while (inputBufIndex != -1 && !inputDone && running)
                {
                    inputBufIndex = decoder.codec.dequeueInputBuffer(1_000);
                    if (inputBufIndex >= 0)
                    {
                        ByteBuffer inputBuffer = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? decoder.codec.getInputBuffer(inputBufIndex) : inputBuffers[inputBufIndex];
                        int sampleSize = decoder.extractor.readSampleData(inputBuffer, 0);
                        long presentationTimeUs;

                        if (sampleSize < 0)
                        {
                            presentationTimeUs = 0L;
                            inputDone = true;
                            sampleSize = 0;
                        }
                        else
                        {
                            presentationTimeUs = decoder.extractor.getSampleTime();
                        }

                        decoder.codec.queueInputBuffer(inputBufIndex, 0, sampleSize, presentationTimeUs, inputDone ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                        if (!inputDone)
                            inputDone = !decoder.extractor.advance();
                    }
                    running = callback.shouldContinue();
                }

                // Pull output
                int outputIndex = 0;
                // Output is not pulled while a seek is pending, so stale buffers are not
                // delivered; the next outer pass performs the seek first. INFO_TRY_AGAIN_LATER is
                // -1, so a poll with no output ends this inner loop after counting it.
                while (outputIndex != -1 && !outputDone && running && decoder.seekTargetMs <= -1)
                {
                    outputIndex = decoder.codec.dequeueOutputBuffer(info, 1_000);
                    if (outputIndex >= 0)
                    {
                        ByteBuffer outputBuffer = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? decoder.codec.getOutputBuffer(outputIndex) : outputBuffers[outputIndex];
                        if (info.size == 0)
                        {
                            outputEmptyCounter = 0;
                            decoder.codec.releaseOutputBuffer(outputIndex, false);
                            if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0)
                                outputDone = true;
                            continue;
                        }

                        // info.size is in bytes; the buffer is converted to shorts before the
                        // callback.
                        short[] shortArray = DSPManager.toShortArray(outputBuffer, info.size);
                        long timeStamp = info.presentationTimeUs;
                        // Timestamps are microseconds rounded to ms: 1234567 becomes 1235.
                        callback.onSamples(shortArray, Math.round(timeStamp / 1000.0));

                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                            outputBuffer.clear();
                        decoder.codec.releaseOutputBuffer(outputIndex, false);
                        if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0)
                            outputDone = true;
                        outputEmptyCounter = 0;
                    }
                    else if (outputIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED)
                    {
                        outputBuffers = decoder.codec.getOutputBuffers();
                    }
                    else if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED)
                    {
                        callback.onFormatChanged();
                    }
                    else if (outputIndex == MediaCodec.INFO_TRY_AGAIN_LATER)
                    {
                        outputEmptyCounter++;
                    }

                    // outputEmptyCounter resets on any buffer, so more than 100 consecutive empty
                    // polls, each waiting up to 1 ms, stop decoding.
                    running = callback.shouldContinue() && outputEmptyCounter <= 100;
                }

                // Returns when the last buffer's flags equal end of stream exactly or decoding was
                // stopped; otherwise the outer loop repeats. The result is true only if
                // end-of-stream output was seen.
                if (info.flags == MediaCodec.BUFFER_FLAG_END_OF_STREAM || !running)
                    return outputDone;
            }
        }
        catch (Exception ex)
        {
            callback.onError(ex);
            return outputDone;
        }
    }

    /**
     * Splits a PCM stream into bars of window frames and keeps the largest sample of each bar in
     * peaks, whose size is the configured point count. Its state is static, so it follows one
     * track at a time; in this class only the normalizer thread feeds it. Call init before the
     * first chunk, feed for each chunk and flush after the last.
     */
    private static class PeakSampler
    {
        private static int writePos;               // frames accumulated for the current bar
        private static int readPos;                // frames accumulated before the latest chunk
        private static int window;                 // frames per peak bar
        private static int channels;               // channel count
        private static short currentPeak;          // running maximum for the current bar
        private static boolean stereo;             // orientation flag captured at init
        private static int peakIndex;              // index of first peak in current batch
        private static short[] peaks;              // final amplitude points
        private static int peaksAdded;             // number of peaks added in latest chunk
        private static boolean peakPending;        // true if the latest chunk completed peaks

        /**
         * Feed one PCM chunk.  Returns true when peaks[] contains fresh data.
         */
        private static boolean computePeaks(short[] samples)
        {
            // Worked example with window 1000 and 2 channels: 300 frames carried over and a
            // 4000-short chunk give writePos 2300, peaksAdded 2 and beginningPos 1400. Bar one
            // covers shorts 0 to 1400, bar two 1400 to 3400, the last 600 shorts seed currentPeak,
            // and writePos becomes 300.
            readPos = writePos;
            writePos = readPos + samples.length / channels;
            // Advancing by the previous batch keeps batches contiguous in peaks.
            peakIndex += peaksAdded;
            peaksAdded = (int) Math.floor(writePos / (double) window);
            final int beginningPos = (window - readPos) * channels;

            if (peaksAdded > 0)
            {
                writePos = writePos % window;
                for (int i = 0; i < peaksAdded; i++)
                {
                    int pos = i == 0 ? 0 : window * channels * (i - 1) + beginningPos;
                    int end = window * channels * i + beginningPos;
                    short peak = engineInstance.dspManager.getMaxSampleValue(samples, pos, end - pos);
                    if (peak > currentPeak)
                        currentPeak = peak;
                    // The bar's value combines the maximum carried from earlier chunks with this
                    // chunk's part; the running peak then restarts for the next bar.
                    peaks[peakIndex + i] = currentPeak;
                    currentPeak = Short.MIN_VALUE;
                }
                int tailPos = window * channels * (peaksAdded - 1) + beginningPos;
                if (tailPos < samples.length)
                    currentPeak = engineInstance.dspManager.getMaxSampleValue(samples, tailPos, samples.length - tailPos);
                peakPending = true;
                return true;
            }

            // No bar finished, so the chunk's maximum is folded into the running peak.
            currentPeak = (short) Math.max(engineInstance.dspManager.getMaxSampleValue(samples, 0, samples.length), currentPeak);
            peakPending = false;
            return false;
        }

        /**
         * Prepare the sampler before the first chunk of a new track.
         *
         * @param sampleRate   sample (frames) per second
         * @param durationMs   track duration in milliseconds
         * @param channelCount channel count
         * @return false if sampling is disabled for this orientation
         */
        private static boolean initPeaks(float sampleRate, long durationMs, int channelCount)
        {
            int count = Preferences.get(AppUtils.getAppContext()).read(AppUtils.isPortrait() ? Preferences.PrefKey.SeekerControlSampleCount : Preferences.PrefKey.SeekerControlSampleCountLandscape, Integer.class);
            if (count == -1)
                return false;

            stereo = AppUtils.isPortrait();

            writePos = 0;
            readPos = 0;
            currentPeak = Short.MIN_VALUE;
            peakIndex = 0;

            // The array is reused and zeroed when the point count is unchanged, so getPeaks can
            // return the same array across tracks.
            if (peaks == null || peaks.length != count)
                peaks = new short[count];
            for (int i = 0; i < count; i++)
                peaks[i] = 0;

            peaksAdded = 0;
            channels = channelCount;

            // Keeps the fractional second, e.g. 180500 ms gives 180.5.
            double seconds = durationMs / 1000.0;
            // window is frames per point: 180.5 s at 44100 Hz is 7960050 frames, and with 300
            // points integer division gives 26533 frames per bar.
            window = Math.round(Math.round(seconds * sampleRate) / count);

            return true;
        }

        /**
         * Stores the unfinished last bar at the next free slot only when the latest chunk
         * completed no bar; otherwise it returns false and the carried tail is not stored.
         */
        private static boolean flushPeak()
        {
            if (!peakPending)
            {
                peaks[peakIndex] = currentPeak;
                peaksAdded = 1;
                return true;
            }

            return false;
        }

        static boolean isStereo()
        {
            return stereo;
        }

        static short[] getPeaks()
        {
            return peaks;
        }

        static int getPeaksAdded()
        {
            return peaksAdded;
        }

        static int getPeakIndex()
        {
            return peakIndex;
        }

        static boolean feed(short[] samples)
        {
            return computePeaks(samples);
        }

        static boolean init(float sampleRate, long durationMs, int channelCount)
        {
            return initPeaks(sampleRate, durationMs, channelCount);
        }

        static boolean flush()
        {
            return flushPeak();
        }
    }

    /**
     * One AudioTrack in stream mode, configured as 16-bit stereo at the decoder's sample rate with
     * the minimum buffer size. volume holds the gain last applied through applyVolume by the fade
     * and focus code, and headOffset is the playback head position right after the last seek.
     */
    private static class AudioOutput
    {
        AudioTrack track = null;
        float volume = 0f;
        int headOffset = 0;
        Exception error = null;

        /**
         * Below API 23 uses the STREAM_MUSIC constructor; from 23 builds attributes for media
         * music. Starts at full volume, since fades set volume themselves. A failure is logged,
         * stored in error and followed by release, and the object is still returned.
         */
        public static AudioOutput create(MediaDecoder audioDecoder)
        {
            AudioOutput audioOutput = null;
            try
            {
                audioOutput = new AudioOutput();
                audioOutput.error = null;

                int minBuf = AudioTrack.getMinBufferSize((int) audioDecoder.sampleRate, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                    audioOutput.track = new AudioTrack(AudioManager.STREAM_MUSIC, (int) audioDecoder.sampleRate, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT, minBuf, AudioTrack.MODE_STREAM);
                else
                {
                    AudioAttributes attributes = new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .build();
                    AudioFormat audioTrackFormat = new AudioFormat.Builder()
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setSampleRate((int) audioDecoder.sampleRate)
                            .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO)
                            .build();
                    audioOutput.track = new AudioTrack.Builder()
                            .setAudioAttributes(attributes)
                            .setAudioFormat(audioTrackFormat)
                            .setBufferSizeInBytes(minBuf)
                            .build();
                }

                audioOutput.volume = 1f;
                applyVolume(audioOutput);
            }
            catch (Exception ex)
            {
                AppUtils.logError(ex);
                audioOutput.error = ex;
                release(audioOutput);
            }

            return audioOutput;
        }

        /**
         * flush drops unplayed data, stop is called only while playing, then the track is
         * released; the first exception skips the remaining steps.
         */
        public static void release(AudioOutput audioOutput)
        {
            try
            {
                audioOutput.track.flush();
                if (audioOutput.track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING)
                {
                    LibraryUtils.log("audioTrack.stop------------------------------");
                    audioOutput.track.stop();
                }

                audioOutput.track.release();
            }
            catch (Exception ex)
            {
                AppUtils.logError(ex);
            }
        }
    }

    /**
     * Removes the route callback, releases the media session and drops pending callbacks, then
     * asks the four threads to exit with one shared callback. When the fourth exit is counted,
     * DSPManager is released, engineInstance cleared and doneCallback called with the last
     * results. A 500 ms Handler timeout clears engineInstance and calls doneCallback if
     * engineInstance is still set.
     */
    public static void release(final LoadCallback doneCallback)
    {
        if (engineInstance == null)
        {
            if (doneCallback != null)
                doneCallback.onComplete(null, null);
            return;
        }

        if (engineInstance.routeCallback != null)
            engineInstance.playerRoute.removeCallback(engineInstance.routeCallback);
        engineInstance.routeCallback = null;

        engineInstance.releaseMediaSession();

        if (engineInstance.isAudioPlaying())
            engineInstance.markSkipNext();
        engineInstance.loadCallback = null;
        engineInstance.pauseCallback = null;
        engineInstance.normalizerCallback = null;

        final Handler timeOutHandler = new Handler(new Handler.Callback()
        {
            @Override
            public boolean handleMessage(Message msg)
            {
                if (engineInstance != null)
                {
                    engineInstance = null;
                    if (doneCallback != null)
                        doneCallback.onComplete(null, null);
                }
                return true;
            }
        });

        // Counted under a lock because the exit callbacks come from four different threads; if a
        // thread was never created the count stays below 4 and only the timeout completes release.
        final int[] completeCounter = new int[]{0};
        LoadCallback completeCallback = new LoadCallback()
        {
            @Override
            public void onComplete(Object[] results, Exception error)
            {
                int completed;
                synchronized (completeCounter)
                {
                    completed = ++completeCounter[0];
                }
                if (completed == 4)
                {
                    try
                    {
                        DSPManager.release(engineInstance.dspManager);
                    }
                    catch (Exception ex)
                    {
                        AppUtils.logError(ex);
                    }

                    timeOutHandler.removeMessages(0);
                    engineInstance = null;
                    if (doneCallback != null)
                        doneCallback.onComplete(results, error);
                }
            }
        };

        // Refresh widgets before the threads quit
        MyAppWidgetProvider.refresh();
        engineInstance.playlist.close();

        if (engineInstance.producer != null)
            engineInstance.producer.requestExit(completeCallback);
        if (engineInstance.consumer != null)
            engineInstance.consumer.requestExit(completeCallback);
        if (engineInstance.playPause != null)
            engineInstance.playPause.requestExit(completeCallback);
        if (engineInstance.normalizer != null)
            engineInstance.normalizer.requestExit(completeCallback);

        // The Handler is bound to the calling thread's looper, so release must be called on a
        // thread that has a Looper.
        timeOutHandler.sendEmptyMessageDelayed(0, 500);
    }

    /**
     * Replays current state to the listener for the panel now shown: track, play state, modes and
     * two effects for the player; track and play state for the library; each effect type for the
     * sound-effect panel; a refresh for settings. Nothing happens before a decoder exists.
     */
    public void onPanelChanged(PanelHolder.PanelId currentPanel)
    {
        TrackInfo info = getCurrentTrack();
        if (info == null)
            return;

        if (currentPanel == PanelHolder.PanelId.AudioPlayer)
        {
            internalListener.onTrackOpened(info);
            internalListener.onPlayStateChanged(info.path, engineState == EngineState.Playing);
            internalListener.onRepeatModeChanged(repeatMode);
            internalListener.onShuffleModeChanged(shuffleMode);
            internalListener.onEffectChanged(false, null, DSPManager.EffectType.Virtual3D.value, Engine.class);
            internalListener.onEffectChanged(false, null, DSPManager.EffectType.ReverbLevel.value, Engine.class);
            internalListener.onRefresh();
        }
        else if (currentPanel == PanelHolder.PanelId.MusicLibrary)
        {
            internalListener.onTrackOpened(info);
            internalListener.onPlayStateChanged(info.path, engineState == EngineState.Playing);
        }
        else if (currentPanel == PanelHolder.PanelId.SoundEffect)
        {
            DSPManager.EffectType[] fxTypes = DSPManager.EffectType.values();
            for (int i = 0; i < fxTypes.length; i++)
                internalListener.onEffectChanged(false, null, fxTypes[i].value, Engine.class);
        }
        else if (currentPanel == PanelHolder.PanelId.Settings)
        {
            internalListener.onRefresh();
        }
    }

    /**
     * API levels below 21 use setStereoVolume with the same value on both sides; setVolume is used
     * from 21.
     */
    public static void applyVolume(AudioOutput audioOutput)
    {
        if (Build.VERSION.SDK_INT < 21)
            audioOutput.track.setStereoVolume(audioOutput.volume, audioOutput.volume);
        else
            audioOutput.track.setVolume(audioOutput.volume);
    }

    /**
     * The notification period is in frames: sampleRate / 2 is every half second (22050 frames at
     * 44100 Hz), and with a video player sampleRate / 30, about every 33 ms, so positionListener
     * can keep video in step. producer.output must exist.
     */
    private void enablePositionUpdates(boolean enable)
    {
        if (enable)
        {
            int interval = (int) (producer.decoder.sampleRate / (videoPlayer == null ? 2 : 30));
            producer.output.track.setPositionNotificationPeriod(interval);
            producer.output.track.setPlaybackPositionUpdateListener(engineInstance.positionListener);
        }
        else
            producer.output.track.setPlaybackPositionUpdateListener(null);
    }

    /**
     * Reopens the current playlist entry on another extractor track, resuming at the current
     * playback position, by posting a request whose seekIndex and resumePositionMs carry both
     * values.
     */
    private void switchAudioTrack(int trackIndex, boolean autoPlay)
    {
        synchronized (lock)
        {
            PlaybackRequest request = new PlaybackRequest(playlist.getCurrentIndex(), TrackTarget.Current, autoPlay, true);
            pendingRequest = request;
            request.seekIndex = trackIndex;
            request.resumePositionMs = getPlaybackPosition();
        }
        producer.looper.c(wasPlaying, 851);
    }

    /**
     * Returns null so callers can write field = invokeAndClear(field) to fire a stored callback
     * once.
     */
    private static LoadCallback invokeAndClear(LoadCallback callback)
    {
        if (callback != null)
            callback.onComplete(null, null);
        return null;
    }

    public static int getDefaultState()
    {
        return 0;
    }

    /**
     * Fires when the sleep time is reached: fades out and, if sleepTimerOn is set, restarts the
     * app once the pause completes, at once if nothing was playing. The settings panel is
     * refreshed on the UI thread when MainActivity exists.
     */
    private Handler sleepHandler = new Handler(new Handler.Callback()
    {
        @Override
        public boolean handleMessage(Message msg)
        {
            Engine.getInstance().pausePlayback(false, new LoadCallback()
            {
                @Override
                public void onComplete(Object[] results, Exception error)
                {
                    if (sleepTimerOn)
                        AppUtils.restartApp(true);
                }
            });

            if (MainActivity.getInstance() != null)
            {
                MainActivity.getInstance().runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            PanelSettings.getInstance().onShow();
                        }
                        catch (Exception ex) {}
                    }
                });
            }

            return false;
        }
    });
    /**
     * Threshold in frames for how much decoded audio the producer keeps queued (see
     * setPreloadThreshold), not a seek position.
     */
    int seekTarget = 0;
    /**
     * Frames, not shorts, currently in pcmQueue; changed under the pcmQueue monitor by the
     * producer and consumer.
     */
    int samplesWritten = 0;
    private ProducerThread producer = null;
    private ConsumerThread consumer = null;
    private PlayPauseThread playPause = null;
    private NormalizerThread normalizer = null;
    /**
     * Guarded by its own monitor; the producer appends and the consumer reads and trims the head.
     */
    private final ArrayList<PcmChunk> pcmQueue = new ArrayList<>(500);

    /**
     * Written and taken under lock; non-null means a track change is waiting, which stops the
     * current decode through shouldContinue.
     */
    private PlaybackRequest pendingRequest = null;

    private EngineState engineState = EngineState.Released;
    private EngineEvent lastEvent = null;
    private long dumpCrc1 = 0L;
    private long dumpCrc2 = 0L;

    /**
     * True until the first onTrackOpened, which uses it to restore the saved position percentage
     * once.
     */
    private boolean autoAdvance = true;
    private PlaybackStateCompat.Builder playbackState = null;

    /**
     * A permutation of playlist indices when shuffle is on and empty otherwise; an index's
     * position in it is its shuffled order.
     */
    private ArrayList<Integer> shuffleOrder = new ArrayList<>();

    private final Object lock = new Object();
    /**
     * Passed as the first argument to every looper call in this class.
     */
    private boolean wasPlaying = false;
    private boolean isServiceStart = false;
    private AudioManager audioManager = null;

    private LoadCallback pauseCallback = null;
    private LoadCallback normalizerCallback = null;

    private IntentFilter noisyFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
    private IntentFilter headsetFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
    private AudioRouteChangeBroadcastReceiver routeChangeReceiver = new AudioRouteChangeBroadcastReceiver();
    private HeadSetPlugUnplugBroadcastReceiver headsetReceiver = new HeadSetPlugUnplugBroadcastReceiver();

    private Playlist playlist;

    private VideoPlayerView videoPlayer = null;

    public LoadCallback loadCallback = null;
    private EngineListener listener = null;
    private MediaSessionCompat mediaSession = null;

    public long sleepTriggerTime = -1L;
    private DSPManager dspManager = null;

    /**
     * Wraps the external listener for callbacks from the worker threads. Play-state and
     * track-opened events are reposted to the main looper because they also update the media
     * session; the others are forwarded on the calling thread, some after saving state.
     */
    private EngineListener internalListener = new EngineListener()
    {
        @Override
        public void onRefresh()
        {
            listener.onRefresh();
        }

        @Override
        public void onPlayStateChanged(final String path, final boolean playing)
        {
            new Handler(Looper.getMainLooper())
            {
                @Override
                public void handleMessage(Message msg)
                {
                    Engine.this.updateMediaSession(false, true);
                    listener.onPlayStateChanged(path, playing);
                }
            }.sendEmptyMessage(0);
        }

        @Override
        public void onTrackOpened(final TrackInfo trackInfo)
        {
            new Handler(Looper.getMainLooper())
            {
                @Override
                public void handleMessage(Message msg)
                {
                    Engine.this.updateMediaSession(true, true);
                    listener.onTrackOpened(trackInfo);
                }
            }.sendEmptyMessage(0);

            // The first track opened after start resumes at the saved percentage; later opens
            // store their play order and reset the saved percentage to 0.
            if (autoAdvance)
            {
                autoAdvance = false;
                Engine.this.seekToPercent(Preferences.get(AppUtils.getAppContext()).read(Preferences.PrefKey.Engine_LastPlaybackPositionPercentage, Float.class), false);
            }
            else
            {
                int playOrder = playlist.getPlayOrder(playlist.getCurrentIndex());
                Preferences.get(AppUtils.getAppContext()).write(Preferences.PrefKey.Engine_LastPlayingPlayOrder, playOrder, false)
                             .write(Preferences.PrefKey.Engine_LastPlaybackPositionPercentage, 0.0F, true);
                LibraryUtils.logFormat("--->>> LastPlayingPlayOrder = %d", playOrder);
            }
        }

        @Override
        public void onSeekbarSamples(String path, boolean erase, int channel, final short[] samples, int sampleCount)
        {
            listener.onSeekbarSamples(path, erase, channel, samples, sampleCount);
        }

        @Override
        public void onNormalizeProgress(String path, int progress)
        {
            listener.onNormalizeProgress(path, progress);
        }

        @Override
        public void onEffectChanged(boolean erase, String filterName, Integer fxTypeValue, Class callerTag)
        {
            listener.onEffectChanged(erase, filterName, fxTypeValue, callerTag);
        }

        @Override
        public void onEngineInitialized()
        {
            listener.onEngineInitialized();
            Engine.this.playTrack(TrackTarget.Current, isServiceStart, true, true);
        }

        @Override
        public void onTrackClosed(String path)
        {
            listener.onTrackClosed(path);
        }

        @Override
        public void onPositionChanged(String path, long position, long duration)
        {
            // The session is told STATE_PLAYING at speed 1 on each position report.
            if (mediaSession != null && playbackState != null)
                mediaSession.setPlaybackState(playbackState.setState(PlaybackStateCompat.STATE_PLAYING, position, 1f).build());

            int seconds = Math.round(position / 3600.0f);
            if (!autoAdvance && seconds % 3 == 0)
            {
                // Saved as a fraction of the track: 90000 ms of 180000 ms stores 0.5, which the
                // resume in onTrackOpened uses.
                Preferences.get(AppUtils.getAppContext()).write(Preferences.PrefKey.Engine_LastPlaybackPositionPercentage, (float) (position / (double) duration), true);

                // Offline validation
                if (!AppService.getInstance().offlineAllowed && !AppUtils.isOnline())
                {
                    // Pauses at once and reports DeviceOffLine, returning before the listener gets
                    // the position.
                    Engine.this.pausePlayback(true, null);
                    EngineEvent event = new EngineEvent(EngineEvent.EngineEventType.DeviceOffLine, null);
                    internalListener.onEngineEvent(event);
                    return;
                }

                boolean isDebuggable = (0 != (AppUtils.getAppContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
                boolean isDebuggable2 = Settings.Secure.getInt(AppUtils.getAppContext().getContentResolver(), Settings.Global.ADB_ENABLED, 0) == 1;
                boolean isRooted = (new md.b_2(AppUtils.getAppContext())).n();
                boolean isEmulator = AppUtils.isEmulator();

                // Restart the app on debuggable, rooted or emulated devices
                if (isRooted || isDebuggable || isDebuggable2 || isEmulator)
                {
                    AppUtils.logError(new Exception("temp"));
                    AppUtils.restartApp(true);
                }
            }

            listener.onPositionChanged(path, position, duration);
        }

        @Override
        public void onRepeatModeChanged(RepeatMode mode)
        {
            listener.onRepeatModeChanged(mode);
        }

        @Override
        public void onShuffleModeChanged(ShuffleMode mode)
        {
            listener.onShuffleModeChanged(mode);
        }

        @Override
        public void onEngineEvent(EngineEvent event)
        {
            // Kept so getLastEvent can return it.
            Engine.this.lastEvent = event;

            listener.onEngineEvent(event);
        }

        @Override
        public void onPlaylistLoaded(boolean initDone)
        {
            // Saves the current play order whenever a playlist finishes loading.
            int playOrder = playlist.getPlayOrder(playlist.getCurrentIndex());
            Preferences.get(AppUtils.getAppContext()).write(Preferences.PrefKey.Engine_LastPlayingPlayOrder, playOrder, true);

            listener.onPlaylistLoaded(initDone);
        }
    };

    private long playbackPositionMs = 0L;

    /**
     * AudioTrack calls onPeriodicNotification at the period set in enablePositionUpdates. Each
     * call recomputes playbackPositionMs and, with a video player, hands it the audio time and
     * skips a frame when video lags behind.
     */
    private AudioTrack.OnPlaybackPositionUpdateListener positionListener = new AudioTrack.OnPlaybackPositionUpdateListener()
    {
        @Override
        public void onMarkerReached(AudioTrack track)
        {
        }

        @Override
        public void onPeriodicNotification(AudioTrack track)
        {
            try
            {
                playbackPositionMs = getPlaybackPosition();
                if (videoPlayer != null)
                {
                    long audioTime = playbackPositionMs;
                    long videoTime = videoPlayer.getVideoTimeMilli();

                    videoPlayer.setAudioTimeMilli(audioTime);
                    if (videoTime < audioTime)
                        videoPlayer.skipFrame();
                }

                // Throttle media session and listener updates to every 500 ms while no seek is pending
                if (producer.decoder.seekTargetMs == -1L && System.currentTimeMillis() - lastUpdateTime >= 500L)
                {
                    mediaSession.setPlaybackState(playbackState.setState(PlaybackStateCompat.STATE_PLAYING, playbackPositionMs, 1f).build());
                    lastUpdateTime = System.currentTimeMillis();
                    internalListener.onPositionChanged(producer.decoder.path, playbackPositionMs, producer.decoder.durationMs);
                }
            }
            catch (Exception ex)
            {
                AppUtils.logError(ex);
            }
        }
    };

    /**
     * Flow: Released until the producer starts, then Initialized, FileOpened after a track opens,
     * Playing and Paused from the fade thread, FileClosed after a track ends, Error on failure,
     * and Released again when a thread exits.
     */
    public enum EngineState
    {
        Initialized, FileOpened, Playing, Paused, FileClosed, Released, Error
    }

    public EngineState getState()
    {
        return engineState;
    }

    /**
     * Record whether the engine itself paused or ducked for focus, so AUDIOFOCUS_GAIN undoes only
     * its own changes.
     */
    private boolean focusPaused = false;
    private boolean focusDucked = false;
    private AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener()
    {
        @Override
        public void onAudioFocusChange(int focusChange)
        {
            try
            {
                if (engineInstance == null)
                    return;

                if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
                {
                    // Pause playback
                    if (engineInstance.getState() == EngineState.Playing)
                    {
                        // Fades out rather than stopping at once.
                        engineInstance.pausePlayback(false, null);
                        focusPaused = true;
                    }
                }
                else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK)
                {
                    // Lower the volume
                    if (engineInstance.getState() == EngineState.Playing)
                    {
                        // Set directly, without a fade.
                        engineInstance.producer.output.volume = 0.2f;
                        applyVolume(engineInstance.producer.output);
                        focusDucked = true;
                    }
                }
                else if (focusChange == AudioManager.AUDIOFOCUS_GAIN)
                {
                    // Resume playback
                    if (focusPaused && engineInstance.getState() == EngineState.Paused)
                    {
                        focusPaused = false;
                        engineInstance.startPlayback();
                    }
                    else if (focusDucked && engineInstance.getState() == EngineState.Playing)
                    {
                        focusDucked = false;
                        engineInstance.producer.output.volume = 1.0f;
                        applyVolume(engineInstance.producer.output);
                    }
                }
                else if (focusChange == AudioManager.AUDIOFOCUS_LOSS)
                {
                    // Stop playback
                    audioManager.abandonAudioFocus(focusListener);
                    // Permanent loss gives up the media session as well as pausing, after focus
                    // was abandoned above.
                    releaseMediaSession();
                    if (engineInstance.getState() == EngineState.Playing)
                        engineInstance.pausePlayback(false, null);
                }
            }
            catch (Exception ex)
            {
                AppUtils.logError(ex);
            }
        }
    };

    public boolean isShuffleOn()
    {
        return shuffleMode == ShuffleMode.ON;
    }

    /**
     * True when neither Bluetooth A2DP nor a wired headset is reported as on.
     */
    public boolean isOnSpeaker()
    {
        return !audioManager.isBluetoothA2dpOn() && !audioManager.isWiredHeadsetOn();
    }

    public enum ResampleQuality
    {
        Poor("Poor (8000 Hz)", 8000),
        Low("Low (11025 Hz)", 11025),
        Medium("Medium (16000 Hz)", 16000),
        Normal("Normal (22050 Hz)", 22050),
        High("High (44100 Hz)", 44100);

        public String label;
        public int sampleRate;

        ResampleQuality(String label, int sampleRate)
        {
            this.label = label;
            this.sampleRate = sampleRate;
        }

        /**
         * Labels come in declaration order, from Poor to High.
         */
        public static String[] getLabels()
        {
            ResampleQuality[] resamples = ResampleQuality.values();
            String[] labels = new String[resamples.length];
            for (int i = 0; i < resamples.length; i++)
                labels[i] = resamples[i].label;
            return labels;
        }
    }

    public MediaSessionCompat getMediaSession()
    {
        return mediaSession;
    }

    public EngineEvent getLastEvent()
    {
        return lastEvent;
    }

    public int getCurrentPlayOrder()
    {
        return playlist.getPlayOrder(playlist.getCurrentIndex());
    }

    /**
     * The playlist index of the request the producer last took, 0 before any.
     */
    public int getCurrentTrackId()
    {
        if (producer.request == null)
            return 0;
        return producer.request.index;
    }

    /**
     * The producer's current decoder, null before the producer exists or before a track has been
     * opened.
     */
    public TrackInfo getCurrentTrack()
    {
        if (producer == null)
            return null;
        return producer.decoder;
    }

    /**
     * Position is the last seek point plus the time played since: basePosition 60000, headOffset 0
     * and a head of 22050 frames at 44100 Hz give 60500 ms. A failure, such as no open track, logs
     * and returns 0.
     */
    public long getPlaybackPosition()
    {
        long basePosition;
        int playedMs;
        try
        {
            long headPosition = producer.output.track.getPlaybackHeadPosition(); // frames
            basePosition = producer.decoder.basePosition;
            playedMs = Math.round((headPosition - producer.output.headOffset) / producer.decoder.sampleRate * 1000.0F);
        }
        catch (Exception ex)
        {
            AppUtils.logError(ex);
            return 0L;
        }
        return basePosition + playedMs;
    }

    /**
     * Many callbacks arrive on the engine's worker threads; onPlayStateChanged and onTrackOpened
     * pass through internalListener, which posts them to the main thread.
     */
    public interface EngineListener
    {
        void onPlayStateChanged(String path, boolean playing);

        void onPositionChanged(String path, long position, long duration);

        void onRefresh();

        void onEffectChanged(boolean erase, String nameTag, Integer value, Class callerTag);

        void onEngineEvent(EngineEvent event);

        void onShuffleModeChanged(ShuffleMode mode);

        void onRepeatModeChanged(RepeatMode mode);

        void onNormalizeProgress(String path, int progress);

        void onEngineInitialized();

        void onTrackClosed(String path);

        void onTrackOpened(TrackInfo trackInfo);

        void onSeekbarSamples(String path, boolean erase, int channel, final short[] samples, int sampleCount);

        void onPlaylistLoaded(boolean state);
    }

    /**
     * Acts on key-up only. With no engine it asks AppService to start with TrackTarget.Current.
     * Play, pause and play/pause all toggle, while next and previous keep the current play state.
     */
    public static void processMediaButtonIntent(Context context, Intent intent)
    {
        try
        {
            if (!intent.hasExtra(Intent.EXTRA_KEY_EVENT))
                return;

            KeyEvent keyEvent = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            AppUtils.logDebug("ProcessMediaButtonIntent keyEvent.getAction() = %d", keyEvent.getAction());

            if (keyEvent.getAction() != KeyEvent.ACTION_UP)
                return;

            if (Engine.getInstance() == null)
            {
                AppService.sendCommand(context, TrackTarget.Current);
                return;
            }

            int keyCode = keyEvent.getKeyCode();
            // Headset hook: a second press within 300 ms skips to the next track
            if (keyCode == KeyEvent.KEYCODE_HEADSETHOOK)
            {
                if (System.currentTimeMillis() - lastMediaButtonTime > 300)
                    keyCode = KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE;
                else
                    keyCode = KeyEvent.KEYCODE_MEDIA_NEXT;
                lastMediaButtonTime = System.currentTimeMillis();
            }

            if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY
                    || keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE
                    || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
            {
                Engine.getInstance().togglePlayPause(false, null);
            }
            else if (keyCode == KeyEvent.KEYCODE_MEDIA_NEXT)
            {
                Engine.getInstance().playTrack(TrackTarget.Next, Engine.getInstance().getState() == EngineState.Playing, true, false);
            }
            else if (keyCode == KeyEvent.KEYCODE_MEDIA_PREVIOUS)
            {
                Engine.getInstance().playTrack(TrackTarget.Previous, Engine.getInstance().getState() == EngineState.Playing, true, false);
            }
        }
        catch (Exception e)
        {
            AppUtils.logError(e);
        }
    }

    private static long lastMediaButtonTime = 0L;

    public void setPreloadThreshold(float seconds)
    {
        try
        {
            if (producer == null || producer.decoder == null)
                return;
            // Seconds become frames: 1.5 s at 48000 Hz is 72000.
            seekTarget = Math.round(seconds * producer.decoder.sampleRate);
        }
        catch (Exception ex)
        {
            AppUtils.logError(ex);
        }
    }

    /**
     * Releases the previous view, reattaches position updates at the video period, and opens the
     * new view at the current audio position; a null argument goes back to audio-only updates.
     */
    public void setVideoPlayer(VideoPlayerView videoPlayer)
    {
        if (this.videoPlayer != null)
            this.videoPlayer.release();
        this.videoPlayer = videoPlayer;
        enablePositionUpdates(true);

        if (videoPlayer != null)
            videoPlayer.open(producer.decoder.path, engineInstance.getPlaybackPosition(), true);
    }

    /**
     * Computes the next occurrence of hour:minute: at 23:30 a request for 00:15 falls before now
     * today, so a day is added and the delay is 45 minutes. An earlier timer is cancelled first.
     * Returns the result of sendEmptyMessageDelayed.
     */
    public boolean scheduleSleepTimer(int hour24Base, int minute, boolean showFinishAlert)
    {
        cancelSleepTimer();

        sleepTimerOn = showFinishAlert;
        sleepHour = hour24Base;
        sleepMinute = minute;

        Calendar calendarNow = Calendar.getInstance();
        Date dateNow = new Date();
        long timeNow = dateNow.getTime();

        GregorianCalendar future = new GregorianCalendar(calendarNow.get(Calendar.YEAR),
                calendarNow.get(Calendar.MONTH),
                calendarNow.get(Calendar.DAY_OF_MONTH),
                hour24Base, minute, 0);

        if (future.getTimeInMillis() <= timeNow) // time already passed today
            future.add(Calendar.DAY_OF_MONTH, 1);

        long delayMillis = future.getTimeInMillis() - timeNow;
        sleepTriggerTime = future.getTimeInMillis();
        return sleepHandler.sendEmptyMessageDelayed(0, delayMillis);
    }

    /**
     * Reports the alert flag from scheduleSleepTimer, not whether a timer is queued;
     * isSleepTimerOn checks that.
     */
    public boolean hasPendingSleep()
    {
        return sleepTimerOn;
    }

    public boolean isAudioPlaying()
    {
        return audioTrack != null && audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING;
    }

    public boolean isSleepTimerOn()
    {
        return sleepHandler.hasMessages(0);
    }

    /**
     * Cycles Off to All to One and back to Off; only the listener is told, the preference is not
     * written here.
     */
    public void cycleRepeatMode()
    {
        if (engineInstance.repeatMode == RepeatMode.Off)
            engineInstance.repeatMode = RepeatMode.All;
        else if (engineInstance.repeatMode == RepeatMode.All)
            engineInstance.repeatMode = RepeatMode.One;
        else if (engineInstance.repeatMode == RepeatMode.One)
            engineInstance.repeatMode = RepeatMode.Off;
        listener.onRepeatModeChanged(engineInstance.repeatMode);
    }

    /**
     * The shuffle order is rebuilt and the current track's neighbours refreshed, so a track must
     * be open.
     */
    public void toggleShuffle()
    {
        if (shuffleMode == ShuffleMode.OFF)
            shuffleMode = ShuffleMode.ON;
        else if (shuffleMode == ShuffleMode.ON)
            shuffleMode = ShuffleMode.OFF;

        rebuildShuffleOrder();
        getCurrentTrack().updateNeighbors();
        listener.onShuffleModeChanged(shuffleMode);
    }

    public void requestNormalizer()
    {
        normalizer.looper.c(wasPlaying, 1002);
    }

    /**
     * Restart makes the normalizer's shouldContinue return false, and its loop then starts a new
     * scan without waiting.
     */
    public void restartNormalizer()
    {
        normalizer.command = NormalizerThread.NormalizerCommand.Restart;
    }

    /**
     * With shuffle off the list stays empty; with it on it holds 0 to count - 1 in the random
     * order from Collections.shuffle.
     */
    public void rebuildShuffleOrder()
    {
        synchronized (shuffleOrder)
        {
            shuffleOrder.clear();

            if (shuffleMode == ShuffleMode.ON)
            {
                for (int i = 0; i < playlist.getCount(); i++)
                    shuffleOrder.add(i);
                Collections.shuffle(shuffleOrder);
            }
        }
    }

    /**
     * Playlist calls onReady once the new items are set. playRequested starts the current track
     * and returns true without doneCallback; refreshOnly or shuffle only refresh neighbours;
     * otherwise the current track starts. doneCallback runs in those last three cases.
     */
    public void setPlaylistItems(Object[] refs, String[] paths, PanelMusicLibrary.MusicLibraryType libraryType, int sortBy, String search, final boolean shuffle, final boolean autoPlay, final LoadCallback doneCallback)
    {
        playlist.setLibraryItems(refs, paths, libraryType, sortBy, search, shuffle, new Playlist.PlayCallback()
        {
            @Override
            public boolean onReady(boolean playRequested, boolean refreshOnly)
            {
                if (playRequested)
                {
                    internalListener.onPlaylistLoaded(true);
                    playTrack(TrackTarget.Current, autoPlay, true, true);
                    return true;
                }

                TrackInfo info = getCurrentTrack();
                if (refreshOnly)
                {
                    if (info != null)
                        info.updateNeighbors();
                    internalListener.onPlaylistLoaded(false);
                }
                else if (shuffle)
                {
                    if (info != null)
                        info.updateNeighbors();
                    internalListener.onPlaylistLoaded(false);
                }
                else
                {
                    internalListener.onPlaylistLoaded(true);
                    playTrack(TrackTarget.Current, autoPlay, true, true);
                }

                if (doneCallback != null)
                    doneCallback.onComplete(null, null);
                return false;
            }

            @Override
            public void onProgress()
            {
            }
        });
    }

    /**
     * Same handling as setPlaylistItems but without a done callback.
     */
    public void setPlaylistAndPlay(String caption, ArrayList<String> paths, int playOrder, String projectPath, final boolean shuffle, final boolean autoPlay)
    {
        playlist.setItems(caption, paths, playOrder, projectPath, shuffle, new Playlist.PlayCallback()
        {
            @Override
            public boolean onReady(boolean playRequested, boolean refreshOnly)
            {
                if (playRequested)
                {
                    internalListener.onPlaylistLoaded(true);
                    playTrack(TrackTarget.Current, autoPlay, true, true);
                    return true;
                }

                TrackInfo info = getCurrentTrack();
                if (refreshOnly)
                {
                    if (info != null)
                        info.updateNeighbors();
                    internalListener.onPlaylistLoaded(false);
                }
                else if (shuffle)
                {
                    if (info != null)
                        info.updateNeighbors();
                    internalListener.onPlaylistLoaded(false);
                }
                else
                {
                    internalListener.onPlaylistLoaded(true);
                    playTrack(TrackTarget.Current, autoPlay, true, true);
                }
                return false;
            }

            @Override
            public void onProgress()
            {
            }
        });
    }

    /**
     * Indices outside the playlist are ignored. Without startNow it first fades out and then calls
     * itself with startNow true; skipPlayHistory is stored as the request's fromUser.
     */
    public void playAtIndex(final int playOrder, final boolean autoPlay, final boolean skipPlayHistory, final boolean startNow)
    {
        if (playOrder < 0 || playOrder >= playlist.getCount())
            return;

        if (!startNow)
        {
            pausePlayback(startNow, new LoadCallback()
            {
                @Override
                public void onComplete(Object[] results, Exception error)
                {
                    playAtIndex(playOrder, autoPlay, skipPlayHistory, true);
                }
            });
        }
        else
        {
            synchronized (lock)
            {
                pendingRequest = new PlaybackRequest(playOrder, TrackTarget.Current, autoPlay, skipPlayHistory);
            }
            producer.looper.c(wasPlaying, 851);
        }
    }

    /**
     * Does nothing once Released. It counts opens in preferences, resetting the count to 0 once it
     * reaches 10 while an activity exists with openCountLocked false, then pauses (at once when
     * startNow) and in the pause callback picks the index and posts the request. -100 reports
     * EMPTY_QUEUE and -101 END_OF_QUEUE.
     */
    public void playTrack(final TrackTarget target, final boolean autoPlay, final boolean fromUser, final boolean startNow)
    {
        if (engineState == EngineState.Released)
            return;

        MainActivity activity = MainActivity.getInstance();
        int openCount = Preferences.get(AppUtils.getAppContext()).read(Preferences.PrefKey.Settings_ENGINE_OPEN_COUNT, Integer.class);
        if (openCount >= 10 && activity != null && !activity.openCountLocked)
            Preferences.get(AppUtils.getAppContext()).write(Preferences.PrefKey.Settings_ENGINE_OPEN_COUNT, 0, true);
        else
            Preferences.get(AppUtils.getAppContext()).write(Preferences.PrefKey.Settings_ENGINE_OPEN_COUNT, openCount + 1, true);

        pausePlayback(startNow, new LoadCallback()
        {
            @Override
            public void onComplete(Object[] results, Exception error)
            {
                int playOrder = playlist.getCurrentIndex();
                if (target == TrackTarget.Next || target == TrackTarget.Previous)
                {
                    if (target == TrackTarget.Next)
                        playOrder = nextIndex(fromUser);
                    else if (target == TrackTarget.Previous)
                        playOrder = previousIndex();
                }

                if (playOrder == -100)
                    internalListener.onEngineEvent(new EngineEvent(EngineEvent.EngineEventType.EMPTY_QUEUE, null));
                else if (playOrder == -101)
                    internalListener.onEngineEvent(new EngineEvent(EngineEvent.EngineEventType.END_OF_QUEUE, null));
                else
                {
                    synchronized (lock)
                    {
                        pendingRequest = new PlaybackRequest(playOrder, target, autoPlay, fromUser);
                    }

                    producer.looper.c(wasPlaying, 851);
                }
            }
        });
    }

    /**
     * Returns -100 for an empty playlist and, for automatic advance with repeat Off, -101 when the
     * next track is the playlist's start. Starting from a pending request's index makes repeated
     * Next presses move on from the queued track. With shuffle the index is mapped to its
     * position, advanced and mapped back: order [2, 0, 1] and current 0 give position 1, then 2,
     * so index 1 is returned.
     */
    private int nextIndex(boolean fromUser)
    {
        int playOrder;
        if (playlist.getCount() == 0)
            return -100;

        synchronized (lock)
        {
            playOrder = pendingRequest == null ? playlist.getCurrentIndex() : pendingRequest.index;
        }

        if (isShuffleOn())
        {
            synchronized (shuffleOrder)
            {
                playOrder = shuffleOrder.indexOf(playOrder);
            }
        }

        if (!fromUser)
        {
            if (repeatMode == RepeatMode.Off || repeatMode == RepeatMode.All)
            {
                playOrder++;
                if (playOrder >= playlist.getCount())
                    playOrder = 0;
                if (repeatMode == RepeatMode.Off && playlist.getPlayOrder(playOrder) == playlist.getStartPlayOrder())
                    return -101;
            }
            // RepeatMode.One keeps the current track
        }
        else
        {
            playOrder++;
            if (playOrder >= playlist.getCount())
                playOrder = 0;
        }

        if (isShuffleOn())
        {
            synchronized (shuffleOrder)
            {
                playOrder = shuffleOrder.get(playOrder);
            }
        }

        return playOrder;
    }

    /**
     * Ignores repeat mode and wraps from the first entry to the last; shuffle uses the same
     * index-to-position mapping as nextIndex.
     */
    private int previousIndex()
    {
        if (playlist.getCount() == 0)
            return -100;

        int playOrder;
        synchronized (lock)
        {
            playOrder = pendingRequest == null ? playlist.getCurrentIndex() : pendingRequest.index;
        }

        if (isShuffleOn())
        {
            synchronized (shuffleOrder)
            {
                playOrder = shuffleOrder.indexOf(playOrder);
            }
        }

        playOrder--;
        if (playOrder < 0)
            playOrder = playlist.getCount() - 1;

        if (isShuffleOn())
        {
            synchronized (shuffleOrder)
            {
                playOrder = shuffleOrder.get(playOrder);
            }
        }

        return playOrder;
    }

    /**
     * Refuses while offline unless allowed, and in Initialized, Error, FileClosed or Released.
     * Focus is requested by stream below O and through AudioFocusRequest from O, both with
     * focusListener. On grant it clears both thread commands and sets drainPending so the consumer
     * calls fadeIn after its next write. Returns null on success, otherwise an event; only the
     * offline event also goes to the listener.
     */
    public EngineEvent startPlayback()
    {
        if (!AppService.getInstance().offlineAllowed && !AppUtils.isOnline())
        {
            EngineEvent event = new EngineEvent(EngineEvent.EngineEventType.DeviceOffLine, null);
            internalListener.onEngineEvent(event);
            return event;
        }

        if (engineState != EngineState.Initialized && engineState != EngineState.Error && engineState != EngineState.FileClosed && engineState != EngineState.Released)
        {
            int focusResult;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
                focusResult = audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            else
            {
                AudioAttributes playbackAttributes = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build();
                AudioFocusRequest focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                        .setAudioAttributes(playbackAttributes)
                        .setAcceptsDelayedFocusGain(false)
                        .setWillPauseWhenDucked(false)
                        .setOnAudioFocusChangeListener(focusListener)
                        .build();

                focusResult = audioManager.requestAudioFocus(focusRequest);
            }

            if (focusResult != AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
            {
                LibraryUtils.log("AudioFocus NOT Received!");
                return new EngineEvent(EngineEvent.EngineEventType.AudioFocusNotReceived, "");
            }

            producer.state = ProducerThread.ProducerCommand.Nothing;
            consumer.command = ConsumerThread.ConsumerCommand.Nothing;
            consumer.drainPending = true;

            producer.looper.c(wasPlaying, 877);
            return null;
        }

        return new EngineEvent(EngineEvent.EngineEventType.WrongEngineState, "play() only accepted when state = opened or paused!");
    }

    /**
     * While Playing, a positive step (fading in or at full volume) pauses, and a non-positive one
     * (fading out) restarts playback. FileOpened and Paused resume, and Initialized, FileClosed
     * and Error reopen the current track. Returns false when pausing or when Released.
     */
    public boolean togglePlayPause(boolean focusPause, LoadCallback completeCallback)
    {
        if (engineState == EngineState.Playing)
        {
            if (playPause.step > 0)
            {
                pausePlayback(focusPause, completeCallback);
                return false;
            }
            startPlayback();
        }
        else if (engineState == EngineState.FileOpened || engineState == EngineState.Paused)
        {
            startPlayback();
        }
        else if (engineState == EngineState.Initialized || engineState == EngineState.FileClosed || engineState == EngineState.Error)
        {
            playTrack(TrackTarget.Current, true, true, true);
        }
        else
        {
            return false;
        }

        return true;
    }

    /**
     * Choosing the audio track already open does nothing; otherwise it pauses at once and reopens
     * the file on the other track, keeping the earlier play state.
     */
    public void seekToTrack(final int targetIndex)
    {
        if (producer.decoder.trackIndex == targetIndex)
            return;

        final boolean playing = engineState == EngineState.Playing;
        pausePlayback(true, new LoadCallback()
        {
            @Override
            public void onComplete(Object[] results, Exception error)
            {
                switchAudioTrack(targetIndex, playing);
            }
        });
    }

    private static final long SEEK_THROTTLE_MS = 300;

    /**
     * percent is a fraction of the duration: 0.25 of 200000 ms seeks to 50000. With
     * byPassOptimization true, calls within 300 ms of the last seek are rejected. decode applies
     * the target on its next loop and then calls onSeeked.
     */
    public boolean seekToPercent(float percent, boolean byPassOptimization)
    {
        // Seek only allowed once the file is opened
        if (engineState != EngineState.FileOpened && engineState != EngineState.Playing && engineState != EngineState.Paused)
            return false;

        if (byPassOptimization && System.currentTimeMillis() - producer.decoder.lastSeekTime < SEEK_THROTTLE_MS)
            return false;

        producer.decoder.lastSeekTime = System.currentTimeMillis();
        producer.decoder.seekTargetMs = Math.round(percent * producer.decoder.durationMs);
        producer.looper.c(engineInstance.wasPlaying, 11);
        return true;
    }

    public void markSkipNext()
    {
        skipNext = true;
    }

    /**
     * Outside Playing the callback runs at once. Otherwise pauseCallback is replaced, so an
     * earlier one still waiting for a fade is dropped, and a step of -0.05 fades out over about
     * 600 ms; fixedPause zeroes the volume so the fade ends after one step.
     */
    public void pausePlayback(boolean fixedPause, LoadCallback completeCallback)
    {
        if (engineState != EngineState.Playing)
        {
            if (completeCallback != null)
                completeCallback.onComplete(null, null);
            return;
        }

        pauseCallback = completeCallback;
        playPause.command = PlayPauseThread.PlayPauseCommand.Nothing;
        playPause.step = -0.05f;

        if (fixedPause)
            producer.output.volume = 0f;
        playPause.looper.c(wasPlaying, 930);
    }

    public void cancelSleepTimer()
    {
        sleepHandler.removeMessages(0);
    }

    /**
     * Creates the session and registers both receivers once; later calls only repeat j(3) and
     * g(true). The custom command "400" matches the action added in updateMediaSession and
     * restarts the app. Transport callbacks map to playTrack, togglePlayPause and seekToPercent,
     * with a seek position in ms turned into a fraction of the duration.
     */
    private void initMediaSession()
    {
        if (mediaSession == null)
        {
            if (AppUtils.getAppContext() == null)
                return;

            mediaSession = new MediaSessionCompat(AppUtils.getAppContext(), AppUtils.getAppTag());

            routeChangeReceiver.register(AppUtils.getAppContext(), noisyFilter);
            headsetReceiver.register(AppUtils.getAppContext(), headsetFilter);

            mediaSession.setCallback(new MediaSessionCompat.Callback()
            {
                @Override
                public void e(String command, Bundle bundle)
                {
                    if (command.equals("400"))
                        AppUtils.restartApp(true);
                }

                @Override
                public boolean onMediaButtonEvent(Intent mediaButtonEvent)
                {
                    if (AppService.getInstance() == null)
                        return true;
                    Engine.processMediaButtonIntent(AppService.getInstance().getApplicationContext(), mediaButtonEvent);
                    return true;
                }

                @Override
                public void A()
                {
                    Engine.this.playTrack(TrackTarget.Previous, true, true, false);
                }

                @Override
                public void h()
                {
                    Engine.this.togglePlayPause(true, null);
                }

                @Override
                public void i()
                {
                    Engine.this.togglePlayPause(true, null);
                }

                @Override
                public void s(long pos)
                {
                    Engine.this.seekToPercent((float) (pos / (double) Engine.this.getCurrentTrack().durationMs), false);
                }

                @Override
                public void z()
                {
                    Engine.this.playTrack(TrackTarget.Next, true, true, false);
                }
            });
        }

        mediaSession.j(3);
        mediaSession.g(true);
    }

    /**
     * On KitKat and below it returns early, skipping the playback-state update too. With album art
     * enabled the metadata is built inside the artwork callback and set asynchronously; otherwise
     * title and rating are set at once. Failures fall back to title-only metadata. The
     * playback-state builder is created the first time with play/pause, seek, next, previous and
     * the "400" action.
     */
    public void updateMediaSession(boolean updateMetadata, boolean updatePlaybackState)
    {
        initMediaSession();

        if (updateMetadata)
        {
            try
            {
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT)
                    return;

                final MediaMetadataCompat.Builder mediaMetaDataBuilder = new MediaMetadataCompat.Builder();
                if (Preferences.get(AppUtils.getAppContext()).read(Preferences.PrefKey.Settings_ShowAlbumArtOnLockScreen, Boolean.class))
                {
                    getCurrentTrack().loadArtwork(AppService.getInstance(), false, 0, LibraryUtils.getScreenSize(AppService.getInstance()).width / 2, new TrackInfo.ArtworkCallback()
                    {
                        @Override
                        public void onArtworkLoaded(Drawable drawable)
                        {
                            if (drawable.getClass() == BitmapDrawable.class)
                                mediaMetaDataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, ((BitmapDrawable) drawable).getBitmap());
                            else if (drawable.getClass() == j2.c_2.class)
                                mediaMetaDataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, ((j2.c_2) drawable).e());

                            mediaMetaDataBuilder.putRating(MediaMetadataCompat.METADATA_KEY_RATING, RatingCompat.h(true));
                            mediaMetaDataBuilder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, Engine.this.getCurrentTrack().title);
                            mediaMetaDataBuilder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, Engine.this.getCurrentTrack().title);
                            mediaMetaDataBuilder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, Engine.this.getCurrentTrack().durationMs);

                            if (mediaSession != null)
                                mediaSession.setMetadata(mediaMetaDataBuilder.build());
                        }
                    });
                }
                else
                {
                    mediaMetaDataBuilder.putRating(MediaMetadataCompat.METADATA_KEY_RATING, RatingCompat.h(true));
                    mediaMetaDataBuilder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, getCurrentTrack().title);
                    mediaMetaDataBuilder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, getCurrentTrack().title);

                    if (mediaSession != null)
                        mediaSession.setMetadata(mediaMetaDataBuilder.build());
                }
            }
            catch (Exception ex)
            {
                try
                {
                    MediaMetadataCompat.Builder fallbackBuilder = new MediaMetadataCompat.Builder();
                    fallbackBuilder.putRating(MediaMetadataCompat.METADATA_KEY_RATING, RatingCompat.h(true));
                    fallbackBuilder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, getCurrentTrack().title);
                    fallbackBuilder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, getCurrentTrack().title);
                    mediaSession.setMetadata(fallbackBuilder.build());
                }
                catch (Exception ignored)
                {
                }
                AppUtils.logError(ex);
            }
        }

        if (updatePlaybackState)
        {
            try
            {
                if (playbackState == null)
                {
                    playbackState = new PlaybackStateCompat.Builder();
                    playbackState.d(PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_SEEK_TO | PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS);
                    playbackState.addCustomAction("400", "Close", R.drawable.close_icon_2);
                }

                playbackState.setState(getState() == EngineState.Playing ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED, getPlaybackPosition(), 1f);
                mediaSession.setPlaybackState(playbackState.build());
            }
            catch (Exception ex)
            {
                AppUtils.reportError("updateMediaSession", ex, new String[]{"IsContextNull"}, AppUtils.getAppContext() == null);
            }
        }
    }

    /**
     * Unregisters both receivers and releases the session; mediaSession is nulled in finally so
     * initMediaSession creates a new one next time, even after a failure.
     */
    private void releaseMediaSession()
    {
        if (mediaSession == null)
            return;

        try
        {
            routeChangeReceiver.unregister(AppUtils.getAppContext());
            headsetReceiver.unregister(AppUtils.getAppContext());
            mediaSession.g(false);
            mediaSession.f();
        }
        catch (Exception e)
        {
            AppUtils.logError(e);
        }
        finally
        {
            mediaSession = null;
        }
    }

    public DSPManager getDSPManager()
    {
        return dspManager;
    }

    private final int recordChannelConfig;
    private final int recordEncoding;

    private AcousticEchoCanceler echoCanceler = null;
    private AudioRecord audioRecord = null;
    private AudioTrack audioTrack = null;
    private float recordVolume = 0.0F;
    private int bufferCount = 0;
    private boolean skipNext = false;
    private ArrayList<Object> pendingItems = new ArrayList<>(100);

    public float volume = 1.0F;
}
