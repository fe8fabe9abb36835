/*
 * Drives the music library through the panels MainActivity builds, once StartedApp has written and
 * installed the sample tracks and launched the app to the library panel. Each test picks a tab
 * with open, which moves the ViewPager and waits on host.runFor. Rows are reached through row,
 * which forces a layout so a view holder exists for the position; title, menu, select and
 * addToPlaylist build on row to read labels and fire popup items. Engine, Preferences,
 * FavouriteTracks and the media store are only checked after a host.runFor wait, so background
 * work and the main looper have finished.
 */
package com.priribex.musicplayer3d.UI.MusicLibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.priribex.musicplayer3d.Engine;
import com.priribex.musicplayer3d.FavouriteTracks;
import com.priribex.musicplayer3d.MainActivity;
import com.priribex.musicplayer3d.PlaylistHelper;
import com.priribex.musicplayer3d.Preferences;
import com.priribex.musicplayer3d.Preferences.PrefKey;
import com.priribex.musicplayer3d.R;
import com.priribex.musicplayer3d.UI.MusicLibrary.PanelMusicLibrary.LibraryType;
import com.priribex.musicplayer3d.UI.PanelMusicPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.util.ArrayList;

/** Library jobs through the panels MainActivity sets up, over six sample tracks. */
@RunWith(RobolectricTestRunner.class)
public class LibraryJobsTest extends com.priribex.musicplayer3d.StartedApp {

    /**
     * Set once per test from PanelMusicLibrary.getInstance() after startToLibrary has asserted it
     * exists; open, search and sort all go through it.
     */
    private PanelMusicLibrary library;

    @Before
    public void startWithMusic() throws Exception {
        // the music folder is the phone's storage, as the start does with a named folder
        ShadowEnvironment.setExternalStorageDirectory(music.getRoot().toPath());
        startToLibrary();
        library = PanelMusicLibrary.getInstance();
    }

    @Test
    public void browseTabsDepthsFoldersAndSpotify() throws Exception {
        // Each entry reads "<Type> <count>": the first word goes to LibraryType.valueOf and the
        // second is the expected row count, so "Genre 2" opens the Genre tab and expects 2 rows;
        // the entry doubles as the assertion message.
        String[] expected = {"Track 6", "Album 3", "Artist 3", "Genre 2", "Composer 2", "Year 3", "Playlist 2"};
        for (String e : expected) {
            PageMusicLibrary page = open(LibraryType.valueOf(e.split(" ")[0]));
            assertEquals(e, Integer.parseInt(e.split(" ")[1]), list(page).getAdapter().getItemCount());
        }
        assertEquals("Dawn", title(open(LibraryType.Track), 0));
        // an album, an artist, a genre, a composer and a year open to their tracks
        String[] opened = {"Album First Light 2", "Artist Ben Pitch 2", "Genre Ambient 4", "Composer Clara Keys 3", "Year 2015 2"};
        // First word names the tab, last word the track count once the row is opened, and the
        // words between are the row's label; "Artist Ben Pitch 2" opens the Artist tab, finds the
        // row titled "Ben Pitch" and expects 2 tracks.
        for (String o : opened) {
            String[] w = o.split(" ");
            PageMusicLibrary page = open(LibraryType.valueOf(w[0]));
            // The scan stops at the first row whose title is a substring of the entry; it has no
            // upper bound, so every label here must be on its tab.
            int at = 0;
            while (!o.contains(title(page, at))) at++;
            row(page, at).performClick();
            host.runFor(500);
            assertEquals(o, PanelMusicLibrary.DepthLevel.ONE, page.getCurrentDepth());
            assertEquals(o, Integer.parseInt(w[w.length - 1]), list(page).getAdapter().getItemCount());
            // Backing out returns the page to its top list, so the next entry starts from the
            // tab's rows rather than from inside an opened item.
            assertTrue(page.handleBack());
            host.runFor(300);
        }

        // Folders: storage, then the music folder's files and its subfolder, then the subfolder's two
        PageMusicLibrary folders = open(LibraryType.Folder);
        // The Folder tab uses a ListView under R.id.list instead of the RecyclerView the other
        // tabs use, so its rows come from the adapter's getView.
        ListView rows = folders.findViewById(R.id.list);
        rows.getAdapter().getView(0, null, rows).performClick();
        host.runFor(500);
        // Five rows in the music folder: the subfolder "More" at index 0 and the four sample files
        // after it; clicking index 0 again at the end enters "More".
        assertEquals(5, rows.getAdapter().getCount());
        assertEquals("More", rows.getAdapter().getItem(0));
        // a file below the subfolder: it plays, and the queue of the folder's four files goes on from it
        String tapped = new File(music.getRoot(), (String) rows.getAdapter().getItem(2)).getPath();
        rows.getAdapter().getView(2, null, rows).performClick();
        // Waits up to 30 × 100 ms for the queue to hold the folder's four files; the tapped file
        // must then be both the current song and the entry at the playlist's current position.
        for (int i = 0; i < 30 && Engine.getInstance().getPlaylist().getCount() != 4; i++) host.runFor(100);
        assertEquals(tapped, Engine.getInstance().getCurrentSong().path);
        assertEquals(tapped, Engine.getInstance().getPlaylist().getPath(Engine.getInstance().getPlaylist().getCurrentPosition()));
        rows.getAdapter().getView(0, null, rows).performClick();
        host.runFor(500);
        assertEquals(2, rows.getAdapter().getCount());

        // Spotify: a blank search asks nothing; a search lists the catalogue's tracks that hold its words; a search that finds none says so
        PanelSpotify spotify = (PanelSpotify) open(LibraryType.Spotify).getChildAt(0);
        EditText input = spotify.findViewById(R.id.spotify_search_input);
        ListView results = spotify.findViewById(R.id.spotify_result_list);
        // a blank search asks nothing
        input.setText("  ");
        spotify.findViewById(R.id.spotify_search_button).performClick();
        host.runFor(1000);
        assertNull(results.getAdapter());
        input.setText("mira vale");
        spotify.findViewById(R.id.spotify_search_button).performClick();
        host.runFor(1000);
        // Each string joins the title, album and artists columns with "|", the same join the loop
        // builds; the second track's artists field holds two names separated by ", ".
        String[] shown = {"Harbour Lights|Night Ferry|Mira Vale", "Night Ferry|Night Ferry|Mira Vale, Tom Reed"};
        assertEquals(2, results.getAdapter().getCount());
        for (int i = 0; i < 2; i++) {
            View row = results.getAdapter().getView(i, null, results);
            assertEquals(shown[i], text(row, R.id.spotify_row_title) + "|" + text(row, R.id.spotify_row_album) + "|" + text(row, R.id.spotify_row_artists));
        }
        input.setText("zzz");
        spotify.findViewById(R.id.spotify_search_button).performClick();
        host.runFor(1000);
        // A search with no hits hides the result list and puts the message in spotify_message.
        assertEquals(View.GONE, results.getVisibility());
        assertEquals("No result found for 'zzz'", text(spotify, R.id.spotify_message));
    }

    @Test
    public void searchFiltersAndSortIsRemembered() throws Exception {
        PageMusicLibrary tracks = open(LibraryType.Track);
        // The first press opens the search field; "oo" matches only "Noon" among the six titles,
        // and the second press closes the search and brings back all six.
        library.findViewById(R.id.btnSearch).performClick();
        ((EditText) library.findViewById(R.id.txtSearch)).setText("oo");
        host.runFor(500);
        assertEquals("Noon", title(tracks, 0));
        assertEquals(1, list(tracks).getAdapter().getItemCount());
        library.findViewById(R.id.btnSearch).performClick();
        host.runFor(500);
        assertEquals(6, list(tracks).getAdapter().getItemCount());

        // Time, then descending: the longest first
        library.findViewById(R.id.btnSortBy).performClick();
        PopupMenu sort = ShadowPopupMenu.getLatestPopupMenu();
        select(sort, sort.getMenu().getItem(4)); // Time
        library.findViewById(R.id.btnSortBy).performClick();
        sort = ShadowPopupMenu.getLatestPopupMenu();
        // The last menu item toggles ascending; it starts on, so selecting it turns the order
        // descending.
        select(sort, sort.getMenu().getItem(sort.getMenu().size() - 1)); // ascending off
        host.runFor(300);
        // Both choices land in Preferences, which is what makes the sort remembered beyond the
        // panel.
        assertEquals("duration", Preferences.get(app).read(PrefKey.TracksSortBy, String.class));
        assertFalse(Preferences.get(app).read(PrefKey.TracksSortOrderASC, Boolean.class));
        assertEquals("Evening", title(tracks, 0));
    }

    @Test
    public void playASelectionAddToQueueAndFavourites() throws Exception {
        PageMusicLibrary tracks = open(LibraryType.Track);
        String evening = new File(music.getRoot(), "Ben Pitch - Evening.flac").getPath();
        // Play on a single row replaces the queue with that one song, hence the count of 1.
        select(menu(tracks, 1), R.id.btnPlay); // Evening
        host.runFor(1500);
        assertEquals(evening, Engine.getInstance().getCurrentSong().path);
        assertEquals(1, Engine.getInstance().getPlaylist().getCount());
        // Add to queue appends Morning at index 1 and leaves Evening playing.
        select(menu(tracks, 2), R.id.btnAddToQueue); // Morning
        host.runFor(1500);
        assertEquals(2, Engine.getInstance().getPlaylist().getCount());
        assertEquals(new File(music.getRoot(), "Ada Tone - Morning.flac").getPath(), Engine.getInstance().getPlaylist().getPath(1));
        assertEquals(evening, Engine.getInstance().getCurrentSong().path);

        // favourites: from the item menu and from the player; the Favourites list holds both
        select(menu(tracks, 2), R.id.btnAddToFavourite);
        host.runFor(500);
        assertTrue(FavouriteTracks.isFavourite(new File(music.getRoot(), "Ada Tone - Morning.flac").getPath()));
        // The player's favourite button acts on the current song, Evening, so the Favourites list
        // ends with both tracks.
        PanelMusicPlayer.getInstance().findViewById(R.id.favourite).performClick();
        host.runFor(500);
        assertTrue(FavouriteTracks.isFavourite(evening));
        PageMusicLibrary playlists = open(LibraryType.Playlist);
        // Favourites is row 0 of the Playlist tab.
        row(playlists, 0).performClick(); // Favourites
        host.runFor(500);
        assertEquals(2, list(playlists).getAdapter().getItemCount());
    }

    @Test
    public void playlistsCreateAddRemoveDelete() throws Exception {
        PageMusicLibrary playlists = open(LibraryType.Playlist);
        View create = playlists.findViewById(R.id.create_playlist_button);
        create.performClick();
        // The first click shows the name field; the second, with it empty, must not create a
        // playlist, checked by findPlaylistId returning -1 for "".
        create.performClick(); // an empty name is refused
        host.runFor(300);
        assertEquals(-1, PlaylistHelper.findPlaylistId(app, ""));
        ((EditText) playlists.findViewById(R.id.playlist_name)).setText("Mix");
        create.performClick();
        host.runFor(500);
        // Three rows: the two existing playlists and the new "Mix" at index 2.
        assertEquals(3, list(playlists).getAdapter().getItemCount());
        assertEquals("Mix", title(playlists, 2));

        // two selected tracks, then one more from its menu: the second add comes after the first
        PageMusicLibrary tracks = open(LibraryType.Track);
        // A long click starts a selection with Morning, a plain click then adds Noon, and the
        // selection panel's more-action menu adds both at once.
        row(tracks, 2).performLongClick(); // Morning
        row(tracks, 4).performClick(); // Noon
        PanelSelectedItemInfo.getInstance().findViewById(R.id.image_view_more_action).performClick();
        addToPlaylist(ShadowPopupMenu.getLatestPopupMenu(), "Mix");
        addToPlaylist(menu(tracks, 0), "Mix"); // Dawn
        playlists = open(LibraryType.Playlist);
        row(playlists, 2).performClick();
        host.runFor(500);
        assertEquals(3, list(playlists).getAdapter().getItemCount());
        String[] order = {"Morning", "Noon", "Dawn"};
        // The playlist keeps add order: the two selected tracks, then Dawn from its own row menu.
        for (int i = 0; i < 3; i++) assertEquals(order[i], title(playlists, i));

        // Delete from a track's menu inside a playlist removes the track from that playlist only.
        select(menu(playlists, 0), R.id.btnDelete); // remove Morning
        host.runFor(500);
        assertEquals(2, list(playlists).getAdapter().getItemCount());
        assertEquals("Noon", title(playlists, 0));
        playlists.handleBack();
        host.runFor(500);
        // Back at the playlist list, Delete on row 2 removes "Mix" itself, leaving the two
        // playlists there at the start.
        select(menu(playlists, 2), R.id.btnDelete); // delete Mix
        host.runFor(500);
        assertEquals(2, list(playlists).getAdapter().getItemCount());
    }

    @Test
    public void shareDeleteAndRefresh() throws Exception {
        PageMusicLibrary tracks = open(LibraryType.Track);
        select(menu(tracks, 0), R.id.btnShare); // Dawn
        host.runFor(500);
        // The share starts a chooser whose EXTRA_INTENT carries the stream list.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        ArrayList<Uri> streams = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(1, streams.size());
        // The file goes out as a FileProvider URI with a read grant flag, so the receiving app can
        // open it.
        assertEquals("com.example.musicplayer3d.fileprovider", streams.get(0).getAuthority());
        assertTrue(streams.get(0).getPath().endsWith("Cleo Sine - Dawn.flac"));
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        select(menu(tracks, 5), R.id.btnDelete); // Scratched
        host.runFor(500);
        assertEquals(5, list(tracks).getAdapter().getItemCount());
        // Delete removes the track from the media store as well as from the list; a query by title
        // finds no row.
        Cursor left = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, "title=?", new String[]{"Scratched"}, null);
        assertEquals(0, left.getCount());
        left.close();

        // refresh reads the store again: a playlist made behind the panel's back shows
        android.content.ContentValues values = new android.content.ContentValues();
        values.put(MediaStore.Audio.Playlists.NAME, "Outside");
        // The playlist is inserted straight through the content resolver, so only Refresh makes it
        // appear: Favourites, the sample playlist and "Outside" give 3.
        app.getContentResolver().insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values);
        select(menu(tracks, 0), R.id.btnRefresh);
        host.runFor(500);
        assertEquals(3, list(open(LibraryType.Playlist)).getAdapter().getItemCount());
    }

    @Test
    public void backBeforeAnAlbumOpensKeepsTheAlbums() throws Exception {
        PageMusicLibrary albums = open(LibraryType.Album);
        row(albums, 0).performClick();
        // Back right after the click, before any runFor, must leave the album list in place
        // instead of the album's tracks replacing it when their load completes.
        assertTrue(albums.handleBack()); // before the album's tracks have loaded
        host.runFor(500);
        assertEquals(3, list(albums).getAdapter().getItemCount());
    }

    /**
     * setCurrentItem with smooth scroll off switches the page at once; the visible page's type is
     * asserted so a wrong index fails here.
     */
    private PageMusicLibrary open(LibraryType type) throws InterruptedException {
        ViewPager pager = library.findViewById(R.id.viewPager);
        pager.setCurrentItem(PanelMusicLibrary.indexOfType(type), false);
        host.runFor(500);
        PageMusicLibrary page = library.getVisiblePage();
        assertEquals(type, page.getType());
        return page;
    }

    private static RecyclerView list(PageMusicLibrary page) {
        return page.findViewById(R.id.music_library);
    }

    /**
     * scrollToPosition only requests the scroll; measuring and laying out at the current size
     * binds the holder so findViewHolderForAdapterPosition returns it.
     */
    private static View row(PageMusicLibrary page, int position) {
        RecyclerView list = list(page);
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String title(PageMusicLibrary page, int position) {
        return ((TextView) row(page, position).findViewById(R.id.main_list_primary_text)).getText().toString();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * The shadow's latest popup is the one the row's menu button just showed.
     */
    private static PopupMenu menu(PageMusicLibrary page, int position) {
        row(page, position).findViewById(R.id.button_music_library_menu).performClick();
        return ShadowPopupMenu.getLatestPopupMenu();
    }

    private static void select(PopupMenu menu, int id) {
        select(menu, menu.getMenu().findItem(id));
    }

    /**
     * Calls the menu's listener directly with the item, so no shown menu view is needed to pick
     * it.
     */
    private static void select(PopupMenu menu, MenuItem item) {
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(item);
    }

    /**
     * Selecting the parent item first lets the listener fill the submenu with playlist names; the
     * item titled name is then selected, compared with contentEquals because getTitle returns a
     * CharSequence.
     */
    private void addToPlaylist(PopupMenu menu, String name) throws InterruptedException {
        MenuItem add = menu.getMenu().findItem(R.id.btnAddToPlaylists);
        select(menu, add); // fills the submenu
        for (int i = 0; i < add.getSubMenu().size(); i++) {
            if (name.contentEquals(add.getSubMenu().getItem(i).getTitle())) select(menu, add.getSubMenu().getItem(i));
        }
        host.runFor(300);
    }
}
