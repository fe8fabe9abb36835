package com.priribex.musicplayer3d.UI;

import static org.junit.Assert.*;

import com.priribex.musicplayer3d.Engine;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.images.AndroidArtwork;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

/** The tag editor's write path (jaudiotagger) on an MP3 file the test makes. */
@RunWith(RobolectricTestRunner.class)
public class MetadataTagsTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** About 0.5 s of silent MPEG-1 Layer III frames (128 kbit/s, 44.1 kHz, 417 bytes each), no tag. */
    File mp3() throws Exception {
        byte[] frames = new byte[20 * 417];
        for (int i = 0; i < frames.length; i += 417) {
            frames[i] = (byte) 0xFF;
            frames[i + 1] = (byte) 0xFB;
            frames[i + 2] = (byte) 0x90;
            frames[i + 3] = (byte) 0x64;
        }
        File f = tmp.newFile("song.mp3");
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(frames);
        }
        return f;
    }

    @Test
    public void writeTagsWritesAndReadsBackThroughJaudiotagger() throws Exception {
        Engine.Song song = new Engine.Song();
        song.path = mp3().getPath();
        song.title = "Title";
        song.album = "Album";
        song.artist = "Artist";
        song.composer = "Composer";
        song.year = "1999";
        // a file with no tag gets the format's default tag
        assertNull(PanelMediaMetadataEditor.writeTags(song, PanelMediaMetadataEditor.EditMode.TRACK));
        Tag tag = AudioFileIO.read(new File(song.path)).getTag();
        assertEquals("Title", tag.getFirst(FieldKey.TITLE));
        assertEquals("Album", tag.getFirst(FieldKey.ALBUM));
        assertEquals("Artist", tag.getFirst(FieldKey.ARTIST));
        assertEquals("Composer", tag.getFirst(FieldKey.COMPOSER));
        assertEquals("1999", tag.getFirst(FieldKey.YEAR));

        // cover art as the editor stages it, then an ALBUM edit: only the album changes, the rest and the art stay
        AudioFile af = AudioFileIO.read(new File(song.path));
        AndroidArtwork art = new AndroidArtwork();
        byte[] jpeg = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, 1, 2, 3, 4, (byte) 0xFF, (byte) 0xD9};
        art.setBinaryData(jpeg);
        art.setMimeType("image/jpeg");
        art.setPictureType(0);
        art.setLinked(false);
        af.getTag().setField(art);
        af.commit();
        song.album = "Other album";
        song.title = "ignored in ALBUM mode";
        assertNull(PanelMediaMetadataEditor.writeTags(song, PanelMediaMetadataEditor.EditMode.ALBUM));
        tag = AudioFileIO.read(new File(song.path)).getTag();
        assertEquals("Other album", tag.getFirst(FieldKey.ALBUM));
        assertEquals("Title", tag.getFirst(FieldKey.TITLE));
        assertEquals("1999", tag.getFirst(FieldKey.YEAR));
        assertArrayEquals(jpeg, tag.getFirstArtwork().getBinaryData());

        // a file jaudiotagger cannot read is reported, not thrown
        song.path = tmp.newFile("broken.flac").getPath();
        assertNotNull(PanelMediaMetadataEditor.writeTags(song, PanelMediaMetadataEditor.EditMode.TRACK));
    }
}
