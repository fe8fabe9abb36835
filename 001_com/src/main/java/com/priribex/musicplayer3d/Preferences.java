/*
 * Keeps the app's settings in one private SharedPreferences file named Preferences, one entry per
 * PrefKey constant under the constant's name. A single instance is made on the first getInstance
 * call and every alias getter returns it. get picks the typed SharedPreferences getter from the
 * requested class and passes the key's default, while put picks the typed setter from the runtime
 * class of the value, so a key written as an Integer must be read with Integer.class. The other
 * accessors only forward to get, put and getInstance.
 */
package com.priribex.musicplayer3d;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

/**
 * The app's settings, kept in one SharedPreferences file under the names of the PrefKey
 * constants. A key that was never written reads as its default. Values are read back with the
 * class they were written with (Boolean, Integer, Long, Float or String).
 */
public class Preferences {

    /**
     * The Java class of each default decides which typed getter can read the key: 1 is an Integer,
     * 0L a Long, 0f a Float, true a Boolean.
     */
    public enum PrefKey {
        AffiliateActivityPageList(""),
        AffiliateBannerImageList(""),
        AlbumsSortBy("album"),
        AlbumsSortOrderASC(true),
        AppIntroShown(false),
        AppTheme(1),
        ArtistsSortBy("artist"),
        ArtistsSortOrderASC(true),
        ComposersSortBy("composer"),
        ComposersSortOrderASC(true),
        Engine_LastPlaybackPositionPercentage(0f),
        Engine_LastPlayingPlayOrder(0),
        GenresSortBy("name"),
        GenresSortOrderASC(true),
        LastListeningDevice(""),
        LastRequestDateToLikeAndFollowFacebookPage(0L),
        LastSelectedPresetName("Speaker"),
        MusicLibrary_FVI_DO_TRACK(0),
        MusicLibrary_FVI_DO_ALBUM(0),
        MusicLibrary_FVI_DO_ARTIST(0),
        MusicLibrary_FVI_DO_GENRE(0),
        MusicLibrary_FVI_DO_COMPOSER(0),
        MusicLibrary_FVI_DO_YEAR(0),
        MusicLibrary_FVI_DO_PLAYLIST(0),
        MusicLibrary_LastVisibleLibraryTypeIndex(0),
        NotificationStyle("AndroidStyle"),
        PanelFolderBrowser_CurrentParentFolderPath(""),
        PanelFolderBrowser_FirstVisiblePosition(0),
        PanelFolderBrowser_TopVisibleIndex(""),
        PlaylistSortBy("name"),
        PlaylistSortOrderASC(true),
        Repeat("All"),
        // -1 until the seek bar has measured its width; the waveform sampler waits for it.
        SeekerControlSampleCount(-1),
        SeekerControlSampleCountLandscape(-1),
        /**
         * Stored as a String, the label of the quality level, not the enum constant.
         */
        Settings_AmbientNoiseClarity(Engine.SampleRateQuality.Normal.label),
        Settings_AmbientNoiseZoom(1f),
        Settings_AudioEffectsCopied(false),
        Settings_BackgroundColor(Color.BLACK),
        // A percentage, 0 to 100.
        Settings_BackgroundColorTransparency(50),
        /**
         * This default is computed once, when the enum is first loaded.
         */
        Settings_DeviceSpecificSoundEffects(CommonUtils.JsonEntry.defaultEntriesJson()),
        Settings_ENGINE_OPEN_COUNT(0),
        Settings_PAN_Percentage(0),
        Settings_SeekbarColorLeft(Color.WHITE),
        Settings_SeekbarColorRight(Color.GRAY),
        Settings_SeekbarType("Wave"),
        Settings_ShowAlbumArtOnLockScreen(true),
        Shuffle("OFF"),
        TracksSortBy("title"),
        TracksSortOrderASC(true),
        UiOrientationPortrait(true),
        VideoPlayerBrightness(0.5f),
        VideoPlayerSizeMode("FIT_TO_SCREEN"),
        YearsSortBy("year"),
        YearsSortOrderASC(true);

        /**
         * Also the value every get of a never-written key returns.
         */
        public final Object defaultValue;

        PrefKey(Object defaultValue) {
            this.defaultValue = defaultValue;
        }
    }

    /**
     * Created lazily and kept for the life of the process.
     */
    private static Preferences instance = null;
    private final SharedPreferences prefs;

    private Preferences(Context context) {
        // The application context is taken so the held SharedPreferences does not keep an activity
        // alive.
        prefs = context.getApplicationContext().getSharedPreferences("Preferences", Context.MODE_PRIVATE);
    }

    /**
     * synchronized so two threads calling first cannot make two instances; later calls ignore the
     * context passed.
     */
    public static synchronized Preferences getInstance(Context context) {
        if (instance == null) instance = new Preferences(context);
        return instance;
    }

    public static Preferences get(Context context) { return getInstance(context); }
    public static Preferences of(Context context) { return getInstance(context); }
    public static Preferences getPrefs(Context context) { return getInstance(context); }
    public static Preferences getPreferences(Context context) { return getInstance(context); }

    /**
     * type must be the class the key's value is kept as, e.g. Boolean for AppIntroShown.
     */
    public <T> T get(PrefKey key, Class<T> type) {
        Object value;
        // The default is cast to the requested class, so a mismatch such as get(AppTheme,
        // Boolean.class) throws ClassCastException, as SharedPreferences does when the stored
        // entry has another type.
        if (type == Boolean.class) value = prefs.getBoolean(key.name(), (Boolean) key.defaultValue);
        else if (type == Integer.class) value = prefs.getInt(key.name(), (Integer) key.defaultValue);
        else if (type == Long.class) value = prefs.getLong(key.name(), (Long) key.defaultValue);
        else if (type == Float.class) value = prefs.getFloat(key.name(), (Float) key.defaultValue);
        else value = prefs.getString(key.name(), (String) key.defaultValue);
        return type.cast(value);
    }

    public <T> T read(PrefKey key, Class<T> type) { return get(key, type); }
    public <T> T getValue(PrefKey key, Class<T> type) { return get(key, type); }

    /**
     * With commit the value is on disk when this returns; without it, it is written in the
     * background. Either way later reads see it at once. Returns this, so writes can be chained.
     */
    public Preferences put(PrefKey key, Object value, boolean commit) {
        SharedPreferences.Editor editor = prefs.edit();
        // A Double or any other object is stored through toString as a String; null goes to
        // putString, which SharedPreferences treats as removing the key.
        if (value instanceof Boolean) editor.putBoolean(key.name(), (Boolean) value);
        else if (value instanceof Integer) editor.putInt(key.name(), (Integer) value);
        else if (value instanceof Long) editor.putLong(key.name(), (Long) value);
        else if (value instanceof Float) editor.putFloat(key.name(), (Float) value);
        else editor.putString(key.name(), value == null ? null : value.toString());
        // commit blocks on the disk write, so it is the choice when the value must survive an
        // immediate process end.
        if (commit) editor.commit();
        else editor.apply();
        return this;
    }

    public Preferences write(PrefKey key, Object value, boolean commit) { return put(key, value, commit); }
    public Preferences set(PrefKey key, Object value, boolean commit) { return put(key, value, commit); }
    public Preferences setValue(PrefKey key, Object value, boolean commit) { return put(key, value, commit); }
    public Preferences putValue(PrefKey key, Object value, boolean commit) { return put(key, value, commit); }
    /**
     * Despite its name it accepts any value and stores it by its runtime class like put.
     */
    public Preferences setInt(PrefKey key, Object value, boolean commit) { return put(key, value, commit); }
}
