/*
 * Stand-in for the music of a phone, used by the start and by tests: install() puts a folder of
 * audio files where the app looks for music, as the MediaStore (MediaStoreProvider, replacing
 * Robolectric's FakeMediaProvider) and as what Engine's MediaMetadataRetriever reads of each file.
 * The shadows in robolectric.properties do the rest of the phone: PhoneMediaExtractor (FLAC to PCM
 * through Robolectric's MediaExtractor and MediaCodec shadows), PhoneAudioTrack (plays PCM in real
 * time) and PhoneMediaScanner (rescans). writeSamples() makes a small folder of tagged FLAC tones,
 * writeVideo() adds a small AVI video for the tests that need one.
 */
package com.priribex.musicplayer3d.host;

import android.content.Context;
import android.content.pm.ProviderInfo;
import android.provider.MediaStore;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class PhoneMedia {
    /** jaudiotagger tells of every block of every file it reads, at level INFO. */
    private static final Logger TAGGER_LOG = Logger.getLogger("org.jaudiotagger");

    static {
        TAGGER_LOG.setLevel(Level.WARNING);
    }

    private PhoneMedia() {
    }

    /**
     * Makes folder (and what is under it) the phone's music: registers a MediaStore provider of
     * its audio files for the authority "media" of context's content resolver. Call it in each
     * test (or start) before the app queries the MediaStore; Robolectric drops the provider after
     * each test.
     */
    public static void install(Context context, File musicFolder) {
        ProviderInfo info = new ProviderInfo();
        info.authority = MediaStore.AUTHORITY;
        info.exported = true;
        MediaStoreProvider provider = new MediaStoreProvider();
        provider.attachInfo(context, info);
        provider.scanFolder(musicFolder);
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, provider);
    }

    /**
     * Writes six tagged FLAC files (44.1 kHz stereo sine tones of 2 to 4 s; three artists, three
     * albums, two composers, two genres, three years; two of them in the subfolder "More"), one of
     * which ("Scratched") has undecodable audio, into folder, unless it already holds audio.
     * Returns folder.
     */
    public static File writeSamples(File folder) {
        if (holdsAudio(folder)) {
            return folder;
        }
        // file, title, artist, album, composer, genre, year, track, tone (Hz), seconds
        Object[][] samples = {
                {"Ada Tone - Morning.flac", "Morning", "Ada Tone", "First Light", "Clara Keys", "Ambient", "2001", "1", 440.0, 3.0},
                {"Ada Tone - Noon.flac", "Noon", "Ada Tone", "First Light", "Clara Keys", "Ambient", "2001", "2", 523.25, 2.0},
                {"Ben Pitch - Evening.flac", "Evening", "Ben Pitch", "Second Wave", "Dan Chord", "Electronic", "2010", "1", 329.63, 4.0},
                {"More/Ben Pitch - Night.flac", "Night", "Ben Pitch", "Second Wave", "Dan Chord", "Electronic", "2010", "2", 659.25, 2.0},
                {"More/Cleo Sine - Dawn.flac", "Dawn", "Cleo Sine", "Third Hour", "Clara Keys", "Ambient", "2015", "1", 880.0, 3.0},
                {"Cleo Sine - Scratched.flac", "Scratched", "Cleo Sine", "Third Hour", "Dan Chord", "Ambient", "2015", "2", 220.0, 2.0}};
        try {
            for (Object[] s : samples) {
                File file = new File(folder, (String) s[0]);
                file.getParentFile().mkdirs();
                FlacAudio.writeTone(file, (Double) s[8], (Double) s[9], 44100, 2);
                AudioFile audio = AudioFileIO.read(file);
                Tag tag = audio.getTagOrCreateAndSetDefault();
                FieldKey[] keys = {FieldKey.TITLE, FieldKey.ARTIST, FieldKey.ALBUM, FieldKey.COMPOSER, FieldKey.GENRE, FieldKey.YEAR, FieldKey.TRACK};
                for (int i = 0; i < keys.length; i++) {
                    tag.setField(keys[i], (String) s[i + 1]);
                }
                audio.commit();
            }
            // the audio frames of the last one become noise: its tags read, its audio doesn't decode
            File scratched = new File(folder, (String) samples[samples.length - 1][0]);
            byte[] bytes = Files.readAllBytes(scratched.toPath());
            int frames = 4;
            while ((bytes[frames] & 0xFF) != 0xFF || (bytes[frames + 1] & 0xFF) != 0xF8) frames++;
            Arrays.fill(bytes, frames, bytes.length, (byte) 0x55);
            Files.write(scratched.toPath(), bytes);
        } catch (Exception e) {
            throw new IllegalStateException("cannot write the sample music to " + folder, e);
        }
        return folder;
    }

    /** Writes "Clip.avi" into folder: 6 s of 32x24 frames at 10 frames a second with a stereo tone. Returns the file. */
    public static File writeVideo(File folder) {
        File file = new File(folder, "Clip.avi");
        try {
            AviVideo.write(file, 32, 24, 10, 6.0);
        } catch (Exception e) {
            throw new IllegalStateException("cannot write the sample video to " + folder, e);
        }
        return file;
    }

    private static boolean holdsAudio(File folder) {
        File[] files = folder.listFiles();
        if (files == null) return false;
        for (File file : files) {
            String name = file.getName();
            if (file.isDirectory() ? holdsAudio(file)
                    : MediaStoreProvider.MIME_TYPES.containsKey(name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US))) {
                return true;
            }
        }
        return false;
    }
}
