/*
 * A header view shown above library listings, with art, name, track count and total duration for
 * an album, an artist or another collection. setHeaderStyle must run before setData, because
 * setData casts the data to the info class picked by headerType and looks up views in the layout
 * that setHeaderStyle inflated. For an artist it also loads that artist's albums from MediaStore
 * on a background AsyncTask and shows them as tiles in a RecyclerView; tapping a tile asks the
 * parent page to navigate to depth TWO with that album's id. The album cursor belongs to the
 * adapter and is closed when replaced, when the style changes, or on detach, and reattaching
 * reloads it.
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

import com.priribex.library.UiUtils;
import com.priribex.musicplayer3d.AppUtils;
import com.priribex.musicplayer3d.MainActivity;
import com.priribex.musicplayer3d.R;
import com.priribex.musicplayer3d.UI.ArtworkLoader;
import com.priribex.musicplayer3d.UI.XControls.XImageView;

import java.lang.ref.WeakReference;
import java.util.Locale;

import app.images.StyleableIds;

public class PanelHeader extends RelativeLayout {
    /**
     * The page is held weakly so the header does not keep it alive; album tile clicks dereference
     * it.
     */
    public void setParentPage(MusicLibraryPage parentPageInterface) {
        this.parentPage = new WeakReference<>(parentPageInterface);
    }

    private WeakReference<MusicLibraryPage> parentPage = null;
    private MusicLibraryPanel.LibraryType headerType;
    private RecyclerView recyclerView;
    private Object data;

    public PanelHeader(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, StyleableIds.panelHeaderAttrs);

        // With none of the styled attributes set, the album layout is used.
        if (typedArray.getIndexCount() == 0) {
            LayoutInflater.from(context).inflate(R.layout.header_for_album, this, true);
        } else {
            for (int i = 0; i < typedArray.getIndexCount(); i++) {
                int attr = typedArray.getIndex(i);

                // Only index 0 is handled: true or absent gives the album layout, false the artist
                // layout.
                switch (attr) {
                    case 0:
                        boolean isAlbumHeader = typedArray.getBoolean(attr, true);
                        if(isAlbumHeader)
                            LayoutInflater.from(context).inflate(R.layout.header_for_album, this, true);
                        else
                            LayoutInflater.from(context).inflate(R.layout.header_for_artist, this, true);
                        break;
                }
            }
        }

        // A TypedArray must be recycled once read so it can return to the shared pool.
        typedArray.recycle();
    }

    /**
     * artistKey is handed to loadAlbums, which passes it on to the recycler view once the album
     * adapter is in place.
     */
    static class ArtistInfo {
        long artistId;
        String artistName;
        int trackCount;
        long totalDuration;
        int artistKey;

        ArtistInfo(long artistId, String artistName, int trackCount, long totalDuration, int artistKey) {
            this.artistId = artistId;
            this.artistName = artistName;
            this.trackCount = trackCount;
            this.totalDuration = totalDuration;
            this.artistKey = artistKey;
        }
    }

    static class AlbumInfo {
        long albumId;
        String albumName;
        int trackCount;
        long totalDuration;
        int year;

        AlbumInfo(long albumId, String albumName, int trackCount, long totalDuration, int year) {
            this.albumId = albumId;
            this.albumName = albumName;
            this.trackCount = trackCount;
            this.totalDuration = totalDuration;
            this.year = year;
        }
    }

    static class PlaylistInfo {
        /**
         * Kept as Object because it goes straight to ArtworkLoader; for the Playlist type setData
         * casts it to Long.
         */
        Object playlistId;
        String playlistName;
        int trackCount;
        long totalDuration;

        PlaylistInfo(Object playlistId, String playlistName, int trackCount, long totalDuration) {
            this.playlistId = playlistId;
            this.playlistName = playlistName;
            this.trackCount = trackCount;
            this.totalDuration = totalDuration;
        }
    }

    public int getFirstVisibleItemPosition() {
        // Only artist headers own a list; every other type reports position 0.
        if(headerType == MusicLibraryPanel.LibraryType.Artist) {
            return ((LinearLayoutManager)recyclerView.getLayoutManager()).V1();
        }

        return 0;
    }

    public void setData(final Object data) {
        // Stored so that loadAlbums can read the artist id and onAttachedToWindow can reload the
        // albums later.
        this.data = data;

        if (headerType == MusicLibraryPanel.LibraryType.Album) {
            AlbumInfo albumInfo = (AlbumInfo) data;

            XImageView artImageView = findViewById(R.id.imageView_AlbumArt);
            // Clearing the image first keeps the previous item's art from staying visible before
            // the new artwork is set.
            artImageView.setImageBitmap(null);
            ArtworkLoader.loadArtwork(artImageView, headerType, albumInfo.albumId);

            TextView textView = findViewById(R.id.textView_AlbumName);
            textView.setText(albumInfo.albumName);
            textView = findViewById(R.id.textView_TrackCount);
            // Counts of 0 or 1 use the singular string and anything larger the plural, e.g. 12
            // gives "12 " plus the plural word.
            textView.setText(String.format(Locale.US, "%d %s", albumInfo.trackCount, AppUtils.getStringById(albumInfo.trackCount <= 1 ? R.string.track : R.string.tracks)));
            textView = findViewById(R.id.textView_TotalDuration);
            textView.setText(AppUtils.formatDuration(albumInfo.totalDuration));
            textView = findViewById(R.id.textView_Year);
            // A year of 0 or 1 is shown blank, while e.g. 1999 is shown as "1999".
            if(albumInfo.year > 1)
                textView.setText(String.format(Locale.US, "%d", albumInfo.year));
            else
                textView.setText("");
        }
        else if (headerType == MusicLibraryPanel.LibraryType.Artist) {
            ArtistInfo artistInfo = (ArtistInfo) data;

            XImageView artistImageView = findViewById(R.id.imageView_AlbumArt);
            artistImageView.setImageBitmap(null);
            ArtworkLoader.loadArtwork(artistImageView, headerType, artistInfo.artistId);

            TextView textView = findViewById(R.id.textView_TrackName);
            textView.setText(artistInfo.artistName);
            textView = findViewById(R.id.textView_TrackCount);
            textView.setText(String.format(Locale.US, "%d %s", artistInfo.trackCount, AppUtils.getStringById(artistInfo.trackCount <= 1 ? R.string.track : R.string.tracks)));
            textView = findViewById(R.id.textView_TotalDuration);
            textView.setText(AppUtils.formatDuration(artistInfo.totalDuration));

            // Called last, after the text is set; loadAlbums reads this.data, which was already
            // replaced at the top.
            loadAlbums(artistInfo.artistKey);
        }
        else {
            // Every type other than Album and Artist lands here and uses the shared "others"
            // layout.
            PlaylistInfo albumInfo = (PlaylistInfo) data;

            XImageView artImageView = findViewById(R.id.imageView_AlbumArt);
            artImageView.setImageBitmap(null);
            ArtworkLoader.loadArtwork(artImageView, headerType, albumInfo.playlistId);

            TextView textView = findViewById(R.id.textView_Type);
            textView.setText(headerType.getTitle());
            textView = findViewById(R.id.textView_Name);
            textView.setText(albumInfo.playlistName);
            textView = findViewById(R.id.textView_TrackCount);
            textView.setText(String.format(Locale.US, "%d %s", albumInfo.trackCount, AppUtils.getStringById(albumInfo.trackCount <= 1 ? R.string.track : R.string.tracks)));
            textView = findViewById(R.id.textView_TotalDuration);

            // For the Playlist type the id is unboxed as a Long, and an id of -100 gets a blank
            // duration.
            if(headerType == MusicLibraryPanel.LibraryType.Playlist && ((Long)albumInfo.playlistId) == -100) {
                textView.setText("");
            }
            else {
                textView.setText(AppUtils.formatDuration(albumInfo.totalDuration));
            }
        }
    }

    /**
     * The MediaStore query runs off the main thread, and the callback runs on the main thread in
     * onPostExecute.
     */
    private static class AlbumLoadTask extends AsyncTask<PanelHeader, Void, Cursor> {

        interface AlbumsLoadedCallback {
            public void onAlbumsLoaded(Cursor cursor);
        }

        AlbumsLoadedCallback callback = null;
        long artistId;

        @Override
        protected Cursor doInBackground(PanelHeader... params) {
            PanelHeader header = params[0];
            // The artist id is taken on the main thread when the task is created.
            long artistId = this.artistId;

            // Below Android Q the album id column is _ID, from Q on it is ALBUM_ID;
            // onBindViewHolder makes the same choice so the lookup matches.
            String albumColumn = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ? BaseColumns._ID : MediaStore.Audio.Media.ALBUM_ID;

            final String[] columns = {
                    albumColumn,                    //0
                    MediaStore.Audio.Genres.Members.ALBUM,          //1
                    MediaStore.Audio.Artists.Albums.ARTIST,         //2
                    MediaStore.Audio.Artists.Albums.FIRST_YEAR,     //3
                    MediaStore.Audio.Artists.Albums.NUMBER_OF_SONGS, //4
            };

            // Queries the albums of the artist with this id, sorted by album name ascending; the
            // cursor stays open and passes to the callback.
            Cursor cursor = MainActivity.getInstance().getContentResolver().query(MediaStore.Audio.Artists.Albums.getContentUri("external", artistId), columns,
                    null, null, "album ASC");

            //log
            for(int i=0; i<cursor.getCount(); i++) {
                // Logging walks every row and leaves the cursor on the last one, which is harmless
                // because onBindViewHolder repositions it before each read.
                cursor.moveToPosition(i);
                UiUtils.logInfoFormat("%d %s %s %s %d", cursor.getInt(0), cursor.getString(1), cursor.getString(2), cursor.getInt(3), cursor.getInt(4));
            }

            return cursor;
        }

        @Override
        protected void onPostExecute(Cursor cursor) {
            callback.onAlbumsLoaded(cursor);
        }
    }

    /**
     * Marks the newest load; a result from any other task is closed and dropped on arrival.
     */
    private AlbumLoadTask currentAlbumLoadTask = null;
    /**
     * Set on detach when an artist is shown, so the next attach knows to reload its albums.
     */
    private boolean albumsReleased = false;

    private void releaseAlbums() {
        // Clearing the current task makes any load still in flight discard its cursor when it
        // finishes.
        currentAlbumLoadTask = null;
        if(recyclerView != null && recyclerView.getAdapter() != null)
            ((AlbumAdapter) recyclerView.getAdapter()).closeCursor();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Reloads only when the detach happened while an artist was shown, which brings back the
        // cursor closed at detach.
        if(albumsReleased && headerType == MusicLibraryPanel.LibraryType.Artist && data instanceof ArtistInfo)
            loadAlbums(((ArtistInfo) data).artistKey);
        albumsReleased = false;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Recorded before releaseAlbums, because releasing does not change headerType or data.
        albumsReleased = headerType == MusicLibraryPanel.LibraryType.Artist && data instanceof ArtistInfo;
        releaseAlbums();
    }

    private void loadAlbums(final int position) {
        final AlbumLoadTask albumLoadTask = new AlbumLoadTask();
        // Recorded before the task starts so the callback can tell whether a newer load or a
        // release has superseded it.
        currentAlbumLoadTask = albumLoadTask;
        albumLoadTask.artistId = ((ArtistInfo) data).artistId;
        albumLoadTask.callback = new AlbumLoadTask.AlbumsLoadedCallback() {
            @Override
            public void onAlbumsLoaded(Cursor c) {
                // A stale result is closed here, since nothing else would ever close that cursor.
                if(currentAlbumLoadTask != albumLoadTask) {
                    if(c != null)
                        c.close();
                    return;
                }
                // The old adapter's cursor is closed before its replacement is installed.
                if(getRecyclerView(PanelHeader.this).getAdapter() != null)
                    ((AlbumAdapter) getRecyclerView(PanelHeader.this).getAdapter()).closeCursor();
                getRecyclerView(PanelHeader.this).setAdapter(new PanelHeader.AlbumAdapter(c));
                getRecyclerView(PanelHeader.this).k1(position);
            }
        };
        // The thread pool executor runs loads in parallel rather than one after another; the
        // staleness check above copes with them finishing out of order.
        albumLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
    }

    private class AlbumAdapter extends RecyclerView.Adapter<AlbumAdapter.AlbumViewHolder> {
        Cursor cursor;

        AlbumAdapter(Cursor cursor) {
            this.cursor = cursor;
        }

        @Override
        public int getItemCount() {
            // A null or closed cursor counts as zero items, so a released adapter reports an empty
            // list.
            if (cursor == null || cursor.isClosed()) {
                return 0;
            } else {
                return cursor.getCount();
            }
        }

        void closeCursor() {
            try {
                // Any exception from closing is ignored, and finally always nulls the field so the
                // adapter never touches that cursor again.
                if(cursor != null && !cursor.isClosed())
                    cursor.close();
            }
            catch(Exception e) {

            }
            finally {
                cursor = null;
            }
        }

        class AlbumViewHolder extends RecyclerView.ViewHolder {
            XImageView artView;
            TextView nameView;
            /**
             * Filled in at bind time so the click handler can navigate without going back to the
             * cursor.
             */
            Object albumId = null;

            public AlbumViewHolder(View itemView) {
                super(itemView);

                artView = itemView.findViewById(R.id.imageView_AlbumArt);
                nameView = itemView.findViewById(R.id.textView_AlbumName);

                itemView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The holder is found from the clicked view, so each click uses the
                        // albumId bound most recently.
                        AlbumViewHolder holder = (AlbumViewHolder) getRecyclerView(PanelHeader.this).i0(v);
                        parentPage.get().navigateTo(MusicLibraryPanel.Depth.TWO, holder.albumId);
                    }
                });
            }
        }

        @Override
        public void onBindViewHolder(AlbumViewHolder holder, int position) {
            // moveToFirst then move(position) lands on the zero-based row, e.g. position 3 reads
            // the fourth album.
            cursor.moveToFirst();
            cursor.move(position);
            holder.artView.setImageBitmap(null);

            long albumId = cursor.getLong(cursor.getColumnIndex(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ? BaseColumns._ID : MediaStore.Audio.Media.ALBUM_ID));
            // nonEmptyOrDefault is applied to the album name before it is shown, so a missing or
            // empty name is not displayed as is.
            String albumName = AppUtils.nonEmptyOrDefault(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Genres.Members.ALBUM)));

            holder.nameView.setText(albumName);
            holder.albumId = albumId;
            ArtworkLoader.loadArtwork(holder.artView, MusicLibraryPanel.LibraryType.Album, albumId);
        }

        @Override
        public AlbumViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.gridview_in_panel_header, parent, false);
            // Each tile has a fixed width of 120 dp and a height that wraps its content.
            view.setLayoutParams(new ViewGroup.LayoutParams(UiUtils.dpToPx(120), ViewGroup.LayoutParams.WRAP_CONTENT));
            return new AlbumViewHolder(view);
        }
    }

    public void setHeaderStyle(MusicLibraryPanel.LibraryType headerType) {
        // Releasing comes first so the old cursor is closed before the views holding it are
        // removed.
        releaseAlbums();
        this.removeAllViews();
        this.headerType = headerType;

        // Types without a header leave the view empty, but headerType is still recorded for later
        // checks.
        if (!hasHeader(headerType)) return;

        if (headerType == MusicLibraryPanel.LibraryType.Album) {
            LayoutInflater.from(MainActivity.getInstance()).inflate(R.layout.header_for_album, this, true);
        } else if (headerType == MusicLibraryPanel.LibraryType.Artist) {
            LayoutInflater.from(MainActivity.getInstance()).inflate(R.layout.header_for_artist, this, true);

            recyclerView = findViewById(R.id.recyclerView);
            recyclerView.setHasFixedSize(true);
            // Portrait shows a single horizontal row of albums, landscape a vertical grid of two
            // columns.
            if(AppUtils.isPortraitOrientation()) {
                recyclerView.setLayoutManager(new GridLayoutManager(MainActivity.getInstance(), 1, GridLayoutManager.HORIZONTAL, false));
            }
            else {
                recyclerView.setLayoutManager(new GridLayoutManager(MainActivity.getInstance(), 2, GridLayoutManager.VERTICAL, false));
            }
        } else {
            LayoutInflater.from(MainActivity.getInstance()).inflate(R.layout.header_for_others, this, true);
        }
    }

    /**
     * Static accessors expose the private state to other code in this package without going
     * through an instance method.
     */
    static Object getData(PanelHeader panelHeader) {
        return panelHeader.data;
    }

    static WeakReference getParentPage(PanelHeader panelHeader) {
        return panelHeader.parentPage;
    }

    static RecyclerView getRecyclerView(PanelHeader panelHeader) {
        return panelHeader.recyclerView;
    }

    /**
     * Radio, Folder and Track have no header; every other type gets one.
     */
    public static boolean hasHeader(MusicLibraryPanel.LibraryType type) {
        if(type == MusicLibraryPanel.LibraryType.Radio ||
            type == MusicLibraryPanel.LibraryType.Folder ||
            type == MusicLibraryPanel.LibraryType.Track)
            return false;

        return true;
    }
}
