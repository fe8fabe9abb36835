/*
 * Header view shown above a music library list. setHeaderStyle inflates a layout for the library
 * type, and setData then fills it from an AlbumItem, ArtistItem or GenericItem. setHeaderStyle
 * must run before setData, because setData casts data by the stored libraryType and looks up views
 * that exist only in the inflated layout. For artists, setData starts a background MediaStore
 * query for that artist's albums. The resulting cursor goes to an AlbumCursorAdapter on the UI
 * thread and is shown in a horizontal row or a two-column grid. The adapter owns the cursor, which
 * is closed when the style changes, when a new cursor arrives or when the view detaches.
 */
package com.priribex.musicplayer3d.UI.MusicLibrary;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.priribex.library.AndroidUtils;
import com.priribex.musicplayer3d.CommonUtils;
import com.priribex.musicplayer3d.MainActivity;
import com.priribex.musicplayer3d.R;
import com.priribex.musicplayer3d.UI.ArtworkLoader;
import com.priribex.musicplayer3d.UI.XControls.XImageView;
import com.priribex.musicplayer3d.StyleableIds;

import java.lang.ref.WeakReference;
import java.util.Locale;

public class PanelHeader extends RelativeLayout {

    /**
     * Inflates a starting layout when the view comes from XML. With no toolbar attributes it uses
     * the generic header. Otherwise the boolean at index 0 of StyleableIds.toolbarAttrs picks the
     * generic layout (true, the default) or the artist layout (false).
     */
    public PanelHeader (Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, StyleableIds.toolbarAttrs);
        if (a.getIndexCount() == 0) {
            LayoutInflater.from(context).inflate(R.layout.rel_layout_header_generic, this, true);
        } else {
            for (int i = 0; i < a.getIndexCount(); i++) {
                int attr = a.getIndex(i);
                if (attr == 0) {
                    if (a.getBoolean(attr, true))
                        LayoutInflater.from(context).inflate(R.layout.rel_layout_header_generic, this, true);
                    else
                        LayoutInflater.from(context).inflate(R.layout.rel_layout_header_artist, this, true);
                }
            }
        }
        // A TypedArray is a shared framework resource and must be recycled once its values have
        // been read.
        a.recycle();
    }


    /**
     * Spotify, Folder and Track libraries get no header, and setHeaderStyle leaves the panel empty
     * for them; every other type returns true.
     */
    public static boolean hasHeaderStyle(PanelMusicLibrary.LibraryType type) {
        return
                type != PanelMusicLibrary.LibraryType.Spotify
                        && type != PanelMusicLibrary.LibraryType.Folder
                        && type != PanelMusicLibrary.LibraryType.Track;
    }

    /**
     * Only the artist header has a scrolling album list. For it this returns the adapter position
     * of the first fully visible card, or -1 (RecyclerView.NO_POSITION) if none is fully visible;
     * every other type gets 0. The cast holds because GridLayoutManager extends
     * LinearLayoutManager.
     */
    public int getFirstVisibleItemPosition() {
        if (libraryType == PanelMusicLibrary.LibraryType.Artist) {
            LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            return linearLayoutManager.findFirstCompletelyVisibleItemPosition();
        }
        return 0;
    }


    /**
     * The caller must pass the holder that matches the current libraryType: AlbumItem for Album,
     * ArtistItem for Artist and GenericItem for anything else. A mismatch throws
     * ClassCastException. data is kept so that loadAlbumsAndScroll can read the artist.
     */
    public void setData(Object data) {
        this.data = data;
        if (libraryType == PanelMusicLibrary.LibraryType.Album) {
            AlbumItem albumItem = (AlbumItem) data;
            XImageView xImageView = findViewById(R.id.xImageView);

            // showcase the album art to artwork container
            // -clear xImageView
            xImageView.setImageBitmap(null);
            // The image was cleared just above, so the previous item's art does not stay visible
            // while ArtworkLoader fetches this album's art by id.
            ArtworkLoader.loadArtwork(xImageView, libraryType, albumItem.albumId);

            // showcase the album title
            TextView textView = findViewById(R.id.text_view_title);
            textView.setText(albumItem.title);

            TextView txtViewAlbumCount = findViewById(R.id.text_view_album_count);
            // Count followed by a word. For example, songCount 1 gives 1 plus the singular string
            // and 12 gives 12 plus the plural; 0 also takes the singular because the test is <= 1.
            txtViewAlbumCount.setText(String.format(Locale.US,"%d %s", albumItem.songCount, CommonUtils.getStringOrEmpty(albumItem.songCount <= 1  ? R.string.song_singular : R.string.song_plural)));

            TextView txtViewDuration = findViewById(R.id.text_view_duration);
            txtViewDuration.setText(CommonUtils.formatDuration(albumItem.duration));

            TextView txtViewYear = findViewById(R.id.text_view_year);
            // A year of 0 or 1 counts as unknown and leaves the field blank; 1999 prints as 1999
            // with US digits.
            if (albumItem.year > 1)
                txtViewYear.setText(String.format(Locale.US, "%d", albumItem.year));
            else
                txtViewYear.setText("");
        } else if (libraryType == PanelMusicLibrary.LibraryType.Artist) {
            ArtistItem artistItem = (ArtistItem) data;
            XImageView xImageView = findViewById(R.id.xImageView);

            // showcase the album art to artwork container
            // -clear xImageView
            xImageView.setImageBitmap(null);
            ArtworkLoader.loadArtwork(xImageView, libraryType, artistItem.artistId);

            // showcase the artist name
            TextView textView = findViewById(R.id.text_view_name);
            textView.setText(artistItem.artistName);

            TextView txtViewAlbumCount = findViewById(R.id.text_view_album_count);
            // Uses the same count-and-word formatting as the album header, applied to albumCount.
            txtViewAlbumCount.setText(String.format(Locale.US,"%d %s", artistItem.albumCount, CommonUtils.getStringOrEmpty(artistItem.albumCount <= 1  ? R.string.song_singular : R.string.song_plural)));

            TextView txtViewDuration = findViewById(R.id.text_view_duration);
            txtViewDuration.setText(CommonUtils.formatDuration(artistItem.durationMs));

            // Runs after the text views are filled. It starts the asynchronous album query and
            // passes position through, so the list can scroll there once the cursor arrives.
            loadAlbumsAndScroll(artistItem.position);
        } else {
            // Every other header type shares GenericItem, whose itemId is an Object so each type
            // can carry its own kind of id.
            GenericItem gItem = (GenericItem) data;
            XImageView xImageView = findViewById(R.id.xImageView);

            // showcase the album art to artwork container
            // -clear xImageView
            xImageView.setImageBitmap(null);

            // load album art
            ArtworkLoader.loadArtwork(xImageView, libraryType, gItem.itemId);

            TextView textViewTitle = findViewById(R.id.text_view_library_type);
            // The top line shows the library type's label, and the item's own title goes on the
            // line beneath it.
            textViewTitle.setText(libraryType.getLabel());

            TextView textViewSub = findViewById(R.id.text_view_sub);
            textViewSub.setText(gItem.title);

            TextView txtViewAlbumCount = findViewById(R.id.text_view_album_count);
            txtViewAlbumCount.setText(String.format(Locale.US,"%d %s", gItem.count, CommonUtils.getStringOrEmpty(gItem.count <= 1  ? R.string.song_singular : R.string.song_plural)));

            TextView txtViewDuration = findViewById(R.id.text_view_duration);
            // For a playlist whose id is -100 the duration is left blank. For playlists, itemId
            // must be a Long, since the cast unboxes it for the comparison.
            if (libraryType == PanelMusicLibrary.LibraryType.Playlist && (Long) gItem.itemId == -100)
                txtViewDuration.setText("");
            else
                txtViewDuration.setText(CommonUtils.formatDuration(gItem.duration));
        }
    }

    /**
     * Switches the header layout for a new library type. The current album adapter's cursor is
     * closed first, because removeAllViews drops the views while recyclerView still refers to the
     * old list. Layouts are inflated with MainActivity's instance as the context.
     */
    public void setHeaderStyle(PanelMusicLibrary.LibraryType library) {
        if (recyclerView != null && recyclerView.getAdapter() != null)
            ((AlbumCursorAdapter) recyclerView.getAdapter()).closeCursor();
        this.removeAllViews();
        // libraryType is stored before the early return, so setData and
        // getFirstVisibleItemPosition see the new type even when no header is inflated.
        this.libraryType = library;
        if (!hasHeaderStyle(library)) {
            return;
        }

        if (library == PanelMusicLibrary.LibraryType.Album) {
            LayoutInflater.from(MainActivity.getInstance()).inflate(R.layout.rel_layout_header_generic, this, true);
        } else if (library == PanelMusicLibrary.LibraryType.Artist) {
            LayoutInflater.from(MainActivity.getInstance()).inflate(R.layout.rel_layout_header_artist, this, true);
            recyclerView = findViewById(R.id.recycler_view);
            // Tells RecyclerView that adapter changes do not alter its own size, so it can skip a
            // relayout of itself.
            recyclerView.setHasFixedSize(true);
            // Portrait shows one horizontal row of album cards; landscape shows two vertical
            // columns.
            if (CommonUtils.isUiOrientationPortrait())
                recyclerView.setLayoutManager(new GridLayoutManager(MainActivity.getInstance(), 1, RecyclerView.HORIZONTAL, false));
            else
                recyclerView.setLayoutManager(new GridLayoutManager(MainActivity.getInstance(), 2, RecyclerView.VERTICAL, false));
        } else {
            LayoutInflater.from(MainActivity.getInstance()).inflate(R.layout.rel_layout_header_song, this, true);
        }
    }

    /**
     * Builds a one-shot AlbumQueryTask for the current artist; a new task is made per call because
     * an AsyncTask can execute only once. The listener runs on the UI thread. It closes the
     * previous adapter's cursor, installs a new adapter that owns the fresh cursor, then scrolls
     * to position.
     */
    private void loadAlbumsAndScroll(int position) {
        AlbumQueryTask albumQueryTask = new AlbumQueryTask();

        albumQueryTask.listener = new AlbumQueryTask.OnAlbumsLoadedListener() {
            @Override
            public void onCursorReady(Cursor albumCursor) {

                if (recyclerView.getAdapter() != null)
                    ((AlbumCursorAdapter) recyclerView.getAdapter()).closeCursor();

                recyclerView.setAdapter(new AlbumCursorAdapter(albumCursor));
                recyclerView.scrollToPosition(position);
            }
        };
        // data must already hold an ArtistItem; setData assigns it before calling this method.
        albumQueryTask.artist = (ArtistItem) data;
        // THREAD_POOL_EXECUTOR lets this query run without waiting behind other tasks on
        // AsyncTask's default serial executor.
        albumQueryTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
    }
    /**
     * Queries MediaStore for one artist's albums off the UI thread and hands the open cursor to
     * its listener, which takes over closing it. Being static, the task holds no implicit
     * reference to the header.
     */
    private static class AlbumQueryTask extends AsyncTask<PanelHeader, Void, Cursor> {

        interface OnAlbumsLoadedListener {
            void onCursorReady (Cursor cursor);
        }
        OnAlbumsLoadedListener listener = null;
        ArtistItem artist = null;
        @Override
        protected Cursor doInBackground(PanelHeader... artHeaderPanels) {
            // The artist is captured on the UI thread before the task starts.
            ArtistItem artist = this.artist;

            // Before Android Q (API 29) the album id is read from the row's _ID column; from Q on,
            // ALBUM_ID is requested instead. The logging loop below reads these five columns by
            // index, so their order matters there.
            String[] cols = new String[] {
                    Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ? BaseColumns._ID : MediaStore.Audio.Albums.ALBUM_ID,
                    MediaStore.Audio.Albums.ALBUM,
                    MediaStore.Audio.Albums.ARTIST,
                    MediaStore.Audio.Albums.FIRST_YEAR,
                    MediaStore.Audio.Albums.NUMBER_OF_SONGS
            };

            // Asks for every album of this artist on external storage, sorted by album title
            // ascending.
            Cursor cursor = (MainActivity.getInstance()).getContentResolver().query(
                    MediaStore.Audio.Artists.Albums.getContentUri("external", artist.artistId),
                    cols, null, null, MediaStore.Audio.Albums.ALBUM + " ASC");

            // Walking the rows moves the cursor's position, so readers must set the position
            // themselves; the adapter moves to the first row on every bind.
            for (int k = 0; k < cursor.getCount(); k++) {
                cursor.moveToPosition(k);
                AndroidUtils.logInfoFormat("%d %s %s %s %d", cursor.getInt(0), cursor.getString(1), cursor.getString(2), cursor.getInt(3), cursor.getInt(4));
            }
            return cursor;
        }

        @Override
        protected void onPostExecute(Cursor cursor) {
            // onPostExecute runs on the UI thread, so the listener can touch views directly.
            listener.onCursorReady(cursor);
        }
    }

    /**
     * Adapter over an album cursor it owns, with one card per row. It is an inner class so its
     * click handler can reach the header's recyclerView and parentPage.
     */
    private class AlbumCursorAdapter extends RecyclerView.Adapter<AlbumCursorAdapter.AlbumViewHolder> {

        Cursor cursor = null;

        AlbumCursorAdapter(Cursor _cursor) {
            cursor = _cursor;
        }

        /**
         * Closes the cursor if it is still open and always nulls the field. Repeated calls do
         * nothing further, and getItemCount then reports 0. Exceptions from close are ignored.
         */
        void closeCursor()
        {
            try {
                if (cursor != null && !cursor.isClosed())
                    cursor.close();
            } catch (Exception e) {

            } finally {
                cursor = null;
            }
        }

        class AlbumViewHolder extends RecyclerView.ViewHolder {
            XImageView artView;
            TextView titleView;
            /**
             * Set on every bind, so a recycled holder carries the id of the album it currently
             * shows.
             */
            Object albumId;
            AlbumViewHolder(View itemView) {
                super(itemView);
                albumId = null;
                artView = itemView.findViewById(R.id.xImageView);
                titleView = itemView.findViewById(R.id.text_view_title);
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The holder is looked up from the clicked view at click time, so it
                        // reflects the latest binding.
                        AlbumViewHolder holder = (AlbumViewHolder) recyclerView.getChildViewHolder(view);
                        // Opens this album at depth two on the parent page; setParentPage must
                        // have been called before a card is clicked.
                        parentPage.get().navigateTo(PanelMusicLibrary.DepthLevel.TWO, holder.albumId);
                    }
                });
            }
        }


        @Override
        public AlbumCursorAdapter.AlbumViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Each card is 120 dp wide, converted to pixels, and its height follows its content.
            int width = AndroidUtils.dpToPx(120);
            int height = ViewGroup.LayoutParams.WRAP_CONTENT;

            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.rel_layout_card_view_album, parent, false);
            itemView.setLayoutParams(new ViewGroup.LayoutParams(width, height));
            return new AlbumViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(AlbumViewHolder holder, int position) {
            // Moves to row position by going to the first row and stepping forward; for example,
            // position 3 ends on the fourth row.
            cursor.moveToFirst();
            cursor.move(position);

            // -clear xImageView
            holder.artView.setImageBitmap(null);

            // The column name must match the one AlbumQueryTask requested for the same SDK level;
            // otherwise getColumnIndex returns -1.
            long album_id = cursor.getLong(cursor.getColumnIndex(
                    Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ? BaseColumns._ID : MediaStore.Audio.Albums.ALBUM_ID
            ));
            String album_title = CommonUtils.getOrUnknown(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM)));
            holder.titleView.setText(album_title);
            holder.albumId = album_id;

            // load album art
            ArtworkLoader.loadArtwork(holder.artView, PanelMusicLibrary.LibraryType.Album, album_id);
        }

        @Override
        public int getItemCount() {
            // A closed or absent cursor yields an empty list, which is what the list sees after
            // closeCursor.
            return cursor != null && !cursor.isClosed() ? cursor.getCount() : 0;
        }
    }

    private PanelMusicLibrary.LibraryType libraryType;
    private Object data;

    /**
     * Held weakly so the header does not keep the page alive.
     */
    private WeakReference <PageMusicLibrary> parentPage = null;
    private RecyclerView recyclerView;

    /**
     * Header data for library types other than Album and Artist; for playlists, itemId is read as
     * a Long.
     */
    static class GenericItem {
        GenericItem(Object itemId, String title, int count, long duration) {
            this.itemId = itemId;
            this.title = title;
            this.count = count;
            this.duration = duration;
        }
        Object itemId;
        String title;
        int count;
        long duration;
    }

    /**
     * position is the album-list index to scroll to after the artist's albums load.
     */
    static class ArtistItem {
        ArtistItem(long artistId, String artistName, int albumCount, long durationMs, int position) {
            this.artistId = artistId;
            this.artistName = artistName;
            this.albumCount = albumCount;
            this.durationMs = durationMs;
            this.position = position;
        }
        long artistId;
        String artistName;
        int albumCount;
        long durationMs;
        int position;
    }

    static class AlbumItem {
        AlbumItem(long albumId, String title, int songCount, long duration, int year) {
            this.albumId = albumId;
            this.title = title;
            this.songCount = songCount;
            this.duration = duration;
            this.year = year;
        }
        long albumId;
        String title;
        int songCount;
        long duration;
        int year;
    }

    public void setParentPage(PageMusicLibrary page) {
        parentPage = new WeakReference <>(page);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Closes the album cursor when the header leaves the window; the adapter stays attached
        // but then reports zero items.
        super.onDetachedFromWindow();
        if (recyclerView != null && recyclerView.getAdapter() != null)
            ((AlbumCursorAdapter) recyclerView.getAdapter()).closeCursor();
    }

}
