/*
 * Shows one page of a music library: a layout that either hosts a Spotify or folder-browser panel,
 * or lists MediaStore rows for one library type in a RecyclerView that can drill down through
 * depth levels. Depth ZERO shows the panel's cached cursor right away. Deeper levels load through
 * MediaCursors.loadQueryResult, and a generation counter drops results that arrive after a newer
 * load has started. MusicAdapter binds cursor rows into ItemHolder views and tags each with an
 * ItemTag; clicks then play, drill down or toggle selection through PanelSelectedItemInfo. The
 * top-level scroll position is stored in Preferences per type, while CountLoader fills track
 * counts and durations off the main thread.
 */
package com.priribex.musicplayer3d.UI.MusicLibrary;

import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;
import com.priribex.library.AndroidUtils;
import com.priribex.musicplayer3d.AffiliateBanner;
import com.priribex.musicplayer3d.AppService;
import com.priribex.musicplayer3d.CommonUtils;
import com.priribex.musicplayer3d.Engine;
import com.priribex.musicplayer3d.MediaCursors;
import com.priribex.musicplayer3d.Preferences;
import com.priribex.musicplayer3d.Preferences.PrefKey;
import com.priribex.musicplayer3d.R;
import com.priribex.musicplayer3d.UI.ArtworkLoader;
import com.priribex.musicplayer3d.UI.MusicLibrary.PanelMusicLibrary.DepthLevel;
import com.priribex.musicplayer3d.UI.MusicLibrary.PanelMusicLibrary.LibraryType;
import com.priribex.musicplayer3d.UI.XControls.XImageView;
import com.priribex.musicplayer3d.db.QueueDao.Column;

import java.io.File;
import java.util.Locale;

public class PageMusicLibrary extends RelativeLayout {
    /**
     * For Track with a null argument this returns the full track query. With an argument array it
     * builds an in-memory cursor of (PLAY_ORDER, DATA) rows, one per element, so path must hold at
     * least argument.length entries. For other types it returns null when there are no ids, and
     * otherwise merges one query cursor per id in argument order. For example, album ids {3, 8}
     * give album 3's rows followed by album 8's rows.
     */
    public static Cursor buildCursor(Object[] argument, String[] path, LibraryType type) {
        Cursor result;

        if (type == LibraryType.Track) {
            if (argument == null) {
                result = MediaCursors.queryTracks();
            } else {
                String[] columns = {Column.PLAY_ORDER.getColumnName(), Column.DATA.getColumnName()};
                MatrixCursor cursor = new MatrixCursor(columns);
                for (int i = 0; i < argument.length; i++) {
                    // Only the index and path[i] are stored; the values in argument are used just
                    // for the count.
                    Object[] row = {i, path[i]};
                    cursor.addRow(row);
                }
                result = cursor;
            }
        } else {
            // Returning early here means a MergeCursor is never built over zero cursors.
            if (argument == null || argument.length == 0) return null;

            // Playlist, Album, Artist and Genre need Long ids and Composer and Year need String
            // keys, because the casts below would throw ClassCastException on any other value
            // type.
            Cursor[] cursors = new Cursor[argument.length];
            for (int i = 0; i < argument.length; i++) {
                if (type == LibraryType.Playlist) {
                    cursors[i] = MediaCursors.queryPlaylist((Long) argument[i]).cursor;
                } else if (type == LibraryType.Album) {
                    cursors[i] = MediaCursors.queryAlbum((Long) argument[i]).cursor;
                } else if (type == LibraryType.Artist) {
                    cursors[i] = MediaCursors.queryArtist((Long) argument[i]).cursor;
                } else if (type == LibraryType.Genre) {
                    cursors[i] = MediaCursors.queryGenre((Long) argument[i]).cursor;
                } else if (type == LibraryType.Composer || type == LibraryType.Year) {
                    cursors[i] = MediaCursors.queryComposerOrYear(type == LibraryType.Composer, (String) argument[i]).cursor;
                }
            }
            result = new MergeCursor(cursors);
        }

        return result;
    }

    /**
     * Set by the constructor; stays -1 only for a page built some other way.
     */
    public int pageIndex = -1;

    /**
     * Not fixed: navigateTo switches Artist to Album when opening depth TWO and switches it back
     * when leaving.
     */
    private LibraryType type;
    private FastScrollRecyclerView recyclerView;
    private ProgressBar progressBar;
    /**
     * Together with the two ids this is the navigation state. depthOneId is the item opened from
     * the top-level list, and depthTwoId is the album opened from an artist's list.
     */
    private DepthLevel depth = DepthLevel.ZERO;
    private Object depthOneId = null;
    private Object depthTwoId = null;

    /**
     * Restored by reload at depth ZERO. The two fields below are kept up to date by the scroll
     * listener for depths ONE and TWO.
     */
    private int savedScrollPosition = 0;
    private int depthOneScroll;
    private int depthTwoScroll;

    private PanelHeader header = null;
    private PanelCreatePlaylist createPlaylist = null;
    /**
     * Each reload increments this, and the async load callback compares its captured value against
     * it, so only the newest load can replace the list.
     */
    private int loadGeneration = 0;

    /**
     * A grid is used only for the top-level album list. An artist's album at depth TWO also has
     * type Album, but its depth makes it a list.
     */
    private boolean usesGrid() {
        return depth == DepthLevel.ZERO && type == LibraryType.Album;
    }

    /**
     * Runs when scrolling settles. At depth ZERO it stores the first visible position in
     * savedScrollPosition and in a per-type preference, which the constructor's layout listener
     * reads back when the page is next created.
     */
    RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            // Only the idle state is handled, so positions are not written on every frame of a
            // fling.
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                //Stops scrolling
                if (depth == DepthLevel.ZERO) {
                    savedScrollPosition = getFirstVisibleItemPosition();
                    if (type == LibraryType.Track)
                        Preferences.getInstance(getContext()).setValue(PrefKey.MusicLibrary_FVI_DO_TRACK, savedScrollPosition, true);
                    else if (type == LibraryType.Album)
                        Preferences.getInstance(getContext()).setValue(PrefKey.MusicLibrary_FVI_DO_ALBUM, savedScrollPosition, true);
                    else if (type == LibraryType.Artist)
                        Preferences.getInstance(getContext()).setValue(PrefKey.MusicLibrary_FVI_DO_ARTIST, savedScrollPosition, true);
                    else if (type == LibraryType.Genre)
                        Preferences.getInstance(getContext()).setValue(PrefKey.MusicLibrary_FVI_DO_GENRE, savedScrollPosition, true);
                    else if (type == LibraryType.Composer)
                        Preferences.getInstance(getContext()).setValue(PrefKey.MusicLibrary_FVI_DO_COMPOSER, savedScrollPosition, true);
                    else if (type == LibraryType.Year)
                        Preferences.getInstance(getContext()).setValue(PrefKey.MusicLibrary_FVI_DO_YEAR, savedScrollPosition, true);
                    else if (type == LibraryType.Playlist)
                        Preferences.getInstance(getContext()).setValue(PrefKey.MusicLibrary_FVI_DO_PLAYLIST, savedScrollPosition, true);
                } else if (depth == DepthLevel.ONE) {
                    // Deeper positions are kept only in fields and are not persisted.
                    depthOneScroll = getFirstVisibleItemPosition();
                } else if (depth == DepthLevel.TWO) {
                    depthTwoScroll = getFirstVisibleItemPosition();
                }
            }
        }
    };

    /**
     * Spotify and Folder pages only host a child panel; recyclerView, header, createPlaylist and
     * progressBar stay null for them. navigateTo, onDetachedFromWindow and handleBack test the
     * type before touching those fields.
     */
    public PageMusicLibrary(Context context, LibraryType type, int pageIndex) {
        super(context);

        this.type = type;
        this.pageIndex = pageIndex;

        if (type == LibraryType.Spotify) {
            addView(new PanelSpotify(getContext(), null));
        } else if (type == LibraryType.Folder) {
            addView(new PanelFolderBrowser(getContext(), null));
        } else {
            LayoutInflater inflater = (LayoutInflater)
                    context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflates into this layout (attach = true), so the findViewById calls below search
            // the inflated children.
            inflater.inflate(R.layout.page_music_library, this, true);

            recyclerView = (FastScrollRecyclerView) findViewById(R.id.music_library);
            recyclerView.setHasFixedSize(true);
            // Depth is ZERO at this point, so an Album page gets a grid with 3 columns in portrait
            // and 4 otherwise.
            if (usesGrid()) {
                recyclerView.setLayoutManager(new GridLayoutManager(getContext(), CommonUtils.isUiOrientationPortrait() ? 3 : 4));
            } else {
                recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            }
            recyclerView.addOnScrollListener(scrollListener);

            header = (PanelHeader) findViewById(R.id.music_library_header);
            // Track pages never drill down, so they have no use for the header.
            if (type == LibraryType.Track) {
                removeView(header);
            } else {
                header.setParentPage(this);
            }

            createPlaylist = (PanelCreatePlaylist) findViewById(R.id.panel_create_playlist);
            // The new playlist must show up in the top-level list, which is reloaded through the
            // panel.
            createPlaylist.setListener(new PanelCreatePlaylist.PlaylistCreatedListener() {
                @Override
                public void onPlaylistCreated(String title) {
                    // The top-level list is the panel's cached cursor: the panel reloads it.
                    PanelMusicLibrary.getInstance().loadLibrary(true, null);
                }
            });

            progressBar = findViewById(R.id.progressBar);
            // Stays visible until reload sets a cursor or a load fails.
            progressBar.setVisibility(VISIBLE);

            // At depth ZERO this hides the header and shows the create-playlist panel only on
            // Playlist pages.
            updateHeader(null);

            //Schedule load on layout
            addOnLayoutChangeListener(new OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                           int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    removeOnLayoutChangeListener(this);

                    // The panel is told about this page before reload, which itself reads the
                    // panel's cursor for this type.
                    PanelMusicLibrary.getInstance().onPageChanged(PageMusicLibrary.this);
                    reload();

                    // Same per-type keys the scroll listener writes. For example, a stored value
                    // of 42 makes the list open at row 42, overriding reload's scroll to
                    // savedScrollPosition, which is still 0 here.
                    int pos = 0;
                    if (type == LibraryType.Track)
                        pos = Preferences.getInstance(getContext()).getValue(PrefKey.MusicLibrary_FVI_DO_TRACK, Integer.class);
                    else if (type == LibraryType.Album)
                        pos = Preferences.getInstance(getContext()).getValue(PrefKey.MusicLibrary_FVI_DO_ALBUM, Integer.class);
                    else if (type == LibraryType.Artist)
                        pos = Preferences.getInstance(getContext()).getValue(PrefKey.MusicLibrary_FVI_DO_ARTIST, Integer.class);
                    else if (type == LibraryType.Genre)
                        pos = Preferences.getInstance(getContext()).getValue(PrefKey.MusicLibrary_FVI_DO_GENRE, Integer.class);
                    else if (type == LibraryType.Composer)
                        pos = Preferences.getInstance(getContext()).getValue(PrefKey.MusicLibrary_FVI_DO_COMPOSER, Integer.class);
                    else if (type == LibraryType.Year)
                        pos = Preferences.getInstance(getContext()).getValue(PrefKey.MusicLibrary_FVI_DO_YEAR, Integer.class);
                    else if (type == LibraryType.Playlist)
                        pos = Preferences.getInstance(getContext()).getValue(PrefKey.MusicLibrary_FVI_DO_PLAYLIST, Integer.class);

                    recyclerView.scrollToPosition(pos);
                }
            });
        }

    }

    public DepthLevel getCurrentDepth() {
        return depth;
    }

    public LibraryType getType() {
        return type;
    }

    /**
     * Returns the id that belongs to the current depth: null at ZERO, depthOneId at ONE,
     * depthTwoId at TWO.
     */
    public Object getDepthId() {
        return depth == DepthLevel.ZERO ?
                null :
                depth == DepthLevel.ONE ?
                        depthOneId :
                        depth == DepthLevel.TWO ?
                                depthTwoId :
                                null;
    }

    /**
     * Allowed moves are ZERO to ONE, ONE to ZERO, ONE to TWO (Artist pages only), and TWO back to
     * ONE whatever level is passed; other requests are ignored. Selection is cleared first because
     * selected positions refer to the list being replaced. Track, Spotify and Folder pages never
     * change depth.
     */
    public void navigateTo(DepthLevel level, Object id) {
        if (type == LibraryType.Spotify || type == LibraryType.Folder) return;
        if (type == LibraryType.Track) return;

        PanelSelectedItemInfo.getInstance().clearSelection();
        if (depth == DepthLevel.ZERO) {
            if (level == DepthLevel.ONE) {
                // Remembers the top-level position so that reload can scroll back to it when
                // returning to ZERO.
                savedScrollPosition = getFirstVisibleItemPosition();
                depth = level;
                depthOneId = id;
                // The panel is notified with the new depth already set, before the load starts.
                PanelMusicLibrary.getInstance().onPageChanged(PageMusicLibrary.this);
                reload();
            }
        } else if (depth == DepthLevel.ONE) {
            // depthOneId is kept, but getDepthId ignores it at ZERO.
            if (level == DepthLevel.ZERO) {
                depth = level;
                reload();
            } else if (level == DepthLevel.TWO) {
                if (type != LibraryType.Artist) return;
                getFirstVisibleItemPosition();
                header.getFirstVisibleItemPosition();
                // Switching the type makes the load query album tracks and gives the header the
                // album style; leaving depth TWO switches it back.
                type = LibraryType.Album;
                depth = level;
                depthTwoId = id;
                reload();
            }
        } else if (depth == DepthLevel.TWO) {
            // Returns to the artist's list; depthOneId still holds the artist, so reload queries
            // it again.
            type = LibraryType.Artist;
            depth = DepthLevel.ONE;
            reload();
        }
    }

    /**
     * Returns -1 when there is no layout manager. Classes are matched exactly, so any other
     * manager class yields 0.
     */
    public int getFirstVisibleItemPosition() {
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (layoutManager == null) return -1;

        int firstVisibleItemPosition = 0;
        if (layoutManager.getClass().equals(GridLayoutManager.class)) {
            firstVisibleItemPosition = ((GridLayoutManager) layoutManager).findFirstVisibleItemPosition();
        } else if (layoutManager.getClass().equals(LinearLayoutManager.class)) {
            firstVisibleItemPosition = ((LinearLayoutManager) layoutManager).findFirstVisibleItemPosition();
        }
        return firstVisibleItemPosition;
    }

    /**
     * Chooses the cast from usesGrid, so it relies on the current layout manager matching the
     * current depth and type.
     */
    public int getLastVisibleItemPosition() {
        if (recyclerView.getLayoutManager() == null) return -1;
        int lastVisibleItemPosition = usesGrid() ?
                ((GridLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition() :
                ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition();
        return lastVisibleItemPosition;
    }

    /**
     * Null when no adapter is attached, for example after releaseAdapter.
     */
    MusicAdapter getMyAdapter() {
        return (MusicAdapter) recyclerView.getAdapter();
    }

    /**
     * At depth ZERO it hides the header. Deeper, it sizes the header, applies the type's style and
     * fills it with headerItem. Any exception is logged rather than thrown, so a failed header
     * update does not stop the load callback that called it.
     */
    public void updateHeader(Object headerItem) {
        try {
            PanelMusicLibrary.getInstance().onPageChanged(PageMusicLibrary.this);

            if (depth == DepthLevel.ZERO) {
                if (type == LibraryType.Playlist) {
                    createPlaylist.setVisibility(VISIBLE);
                } else {
                    createPlaylist.setVisibility(GONE);
                }

                header.setVisibility(GONE);
            } else {
                // Types without a header style return here, leaving header and create-playlist
                // visibility unchanged.
                if (!PanelHeader.hasHeaderStyle(type)) return;

                createPlaylist.setVisibility(GONE);

                // Album uses 200dp and Artist WRAP_CONTENT. Other types use 150dp in portrait and
                // 200dp otherwise; for example, a Genre header in portrait gets dpToPx(150).
                int heightDp = 200;
                if (type != LibraryType.Album) {
                    if (type == LibraryType.Artist)
                        heightDp = ViewGroup.LayoutParams.WRAP_CONTENT;
                    else
                        heightDp = CommonUtils.isUiOrientationPortrait() ? 150 : heightDp;
                }

                // In portrait the value sets the header's height; otherwise it sets the width.
                // Negative values such as WRAP_CONTENT are passed through without dp conversion.
                if (CommonUtils.isUiOrientationPortrait())
                    header.getLayoutParams().height = heightDp < 0 ? heightDp : AndroidUtils.dpToPx(heightDp);
                else
                    header.getLayoutParams().width = heightDp < 0 ? heightDp : AndroidUtils.dpToPx(heightDp);
                header.setHeaderStyle(type);
                header.setVisibility(VISIBLE);
                header.setData(headerItem);
            }
        } catch (Exception ex) {
            CommonUtils.logException(ex);
        }
    }

    /**
     * Bumps the generation before anything else so that any load still running is treated as
     * stale. It then releases the old adapter, closing its cursor only if that adapter owns it.
     * Depth ZERO binds synchronously to the panel's cursor without taking ownership; deeper depths
     * load asynchronously and hand the adapter an owned cursor.
     */
    public void reload() {
        final int generation = ++loadGeneration;
        releaseAdapter();

        if (progressBar.getVisibility() != VISIBLE) progressBar.setVisibility(VISIBLE);
        if (depth == DepthLevel.ZERO) {
            updateHeader(null);
            //Layout for the top-level list
            if (usesGrid()) {
                // The column count follows the current configuration: 3 in portrait, 4 otherwise.
                int orientation = getContext().getResources().getConfiguration().orientation;
                recyclerView.setLayoutManager(new GridLayoutManager(getContext(), orientation == Configuration.ORIENTATION_PORTRAIT ? 3 : 4));
            } else {
                recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            }

            recyclerView.scrollToPosition(savedScrollPosition);

            PanelMusicLibrary.getInstance().onPageChanged(PageMusicLibrary.this);
            progressBar.setVisibility(GONE);
            // false: the cursor belongs to the panel's cache, so closing this adapter must not
            // close it.
            setCursor(PanelMusicLibrary.getInstance().getCursor(type), false);
        } else {
            MediaCursors.LoadCallback callback = new MediaCursors.LoadCallback() {
                @Override
                public void onLoaded(LibraryType type, Cursor cursor, long duration, String title, int year) {
                    // For example, the user opens an album (generation 5) and goes back before it
                    // loads (generation 6). The album's callback sees 5 != 6, closes its cursor
                    // and leaves the list alone.
                    if (generation != loadGeneration) {
                        if (cursor != null && !cursor.isClosed()) cursor.close();
                        return;
                    }
                    progressBar.setVisibility(GONE);
                    //Update header
                    if (depth == DepthLevel.ONE) {
                        Object headerItem;
                        if (PageMusicLibrary.this.type == LibraryType.Album) {
                            headerItem = new PanelHeader.AlbumItem(
                                    (Long) depthOneId,
                                    title,
                                    cursor.getCount(),
                                    duration,
                                    year);
                        } else if (PageMusicLibrary.this.type == LibraryType.Artist) {
                            headerItem = new PanelHeader.ArtistItem(
                                    (Long) depthOneId,
                                    title,
                                    cursor.getCount(),
                                    duration,
                                    0);
                        } else {
                            headerItem = new PanelHeader.GenericItem(
                                    depthOneId,
                                    CommonUtils.getOrUnknown(title),
                                    cursor.getCount(),
                                    duration);
                        }
                        updateHeader(headerItem);

                        //Load defaut list layout
                        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

                    } else if (depth == DepthLevel.TWO) {
                        PanelHeader.AlbumItem headerItem = new PanelHeader.AlbumItem(
                                (Long) depthTwoId,
                                title,
                                cursor.getCount(),
                                duration,
                                year);
                        updateHeader(headerItem);
                    }
                    // true: this adapter now owns the loaded cursor and closes it on release.
                    setCursor(cursor, true);
                }

                @Override
                public void onLoadedAll(LibraryType[] type, Cursor[] cursor) {
                }

                @Override
                public void onError(LibraryType type, Exception ex) {
                    // Because the previous adapter was released before loading, the list stays
                    // empty after an error.
                    CommonUtils.logException(ex);
                    progressBar.setVisibility(INVISIBLE);
                    AndroidUtils.showToast(getContext(), ex.getMessage(), Toast.LENGTH_SHORT);
                }
            };
            MediaCursors.loadQueryResult(type, depth, depthOneId, depthTwoId, callback);
        }
    }

    /**
     * Each call attaches a fresh adapter. reload releases the previous adapter before calling
     * this.
     */
    public void setCursor(Cursor cursor, boolean doManageCursor) {
        MusicAdapter myAdapter = new MusicAdapter(cursor, doManageCursor);
        recyclerView.setAdapter(myAdapter);

        getMyAdapter().notifyDataSetChanged();
    }

    /**
     * Returns null for positions that currently have no bound view holder.
     */
    public ItemHolder getViewHolder(int index) {
        return (ItemHolder) recyclerView.findViewHolderForAdapterPosition(index);
    }

    /**
     * Detaches the adapter from the RecyclerView and closes its cursor when the adapter owns it.
     */
    void releaseAdapter() {
        MusicAdapter adapter = (MusicAdapter)getMyAdapter();
        if (adapter != null) adapter.close();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Spotify and Folder pages have no RecyclerView or adapter to release.
        if(type != LibraryType.Spotify && type != LibraryType.Folder)
            releaseAdapter();
    }

    /**
     * Returns true when back was consumed. An active selection is cleared first; otherwise the
     * page steps up one depth. Folder pages delegate to the browser's own history, and false at
     * depth ZERO leaves back to the caller.
     */
    public boolean handleBack() {
        if (type == LibraryType.Spotify) return false;
        else if (type == LibraryType.Folder) {
            PanelFolderBrowser folderBrowser = (PanelFolderBrowser) getChildAt(0);
            return folderBrowser.goBack();
        } else {
            if (PanelSelectedItemInfo.getInstance().hasSelection()) {
                PanelSelectedItemInfo.getInstance().clearSelection();
                return true;
            }
            if (depth == DepthLevel.ZERO)
                return false;
            if (depth == DepthLevel.ONE) {
                navigateTo(DepthLevel.ZERO, null);
                return true;
            }
            if (depth == DepthLevel.TWO) {
                navigateTo(DepthLevel.ONE, null);
                return true;
            }
        }
        return false;
    }

    /**
     * Binds one cursor to rows. closeCursor records whether this adapter owns the cursor.
     * affiliateShown lets at most one banner be added per adapter, and since reload creates a new
     * adapter, each load can add a banner again.
     */
    public class MusicAdapter extends RecyclerView.Adapter<ItemHolder> {
        Cursor cursor;
        boolean closeCursor;

        boolean affiliateShown;

        MusicAdapter(Cursor cursor, boolean doManageCursor) {
            this.cursor = cursor;
            this.closeCursor = doManageCursor;
        }

        /**
         * The adapter is detached before the cursor is closed so that no bind runs against a
         * closed cursor. The cursor reference is nulled in finally, so getItemCount reports 0
         * afterwards even if closing threw.
         */
        void close() {
            try {
                recyclerView.setAdapter(null);
                if (closeCursor && cursor != null && !cursor.isClosed())
                    cursor.close();
            } catch (Exception ex) {
                CommonUtils.logException(ex);
            } finally {
                cursor = null;
            }
        }

        @Override
        public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The grid cell layout is used only for the top-level album grid; every other case
            // uses the list row.
            int layoutId = depth == DepthLevel.ZERO ?
                    (usesGrid() ? R.layout.music_list_grid_row_layout : R.layout.music_list_row_layout) :
                    R.layout.music_list_row_layout;
            ViewGroup layout = (ViewGroup) LayoutInflater.from(parent.getContext())
                    .inflate(layoutId, parent, false);
            ItemHolder holder = new ItemHolder(layout);

            return holder;
        }

        @Override
        public void onBindViewHolder(ItemHolder holder, int position) {
            // Guards against binding after close, when the cursor is null or closed.
            if (cursor == null || cursor.isClosed())
                return;

            cursor.moveToPosition(position);
            // The argument is the row's item value, used for navigation, artwork, count loading
            // and selection.
            Object argument = MediaCursors.itemAt(cursor, position, type, depth,
                    depthOneId);

            //Store clicked item
            String path = "";
            // The path is read only when the cursor has a DATA column; otherwise it stays "".
            // Doubled single quotes are collapsed, so Rock''n''Roll.mp3 becomes Rock'n'Roll.mp3.
            if (cursor.getColumnIndex(MediaStore.Audio.AudioColumns.DATA) >= 0)
                path = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.DATA)).replaceAll("''", "'");
            // The tag goes on both the row and the menu button. Click handlers read it, and the
            // async path lookup compares it by identity to detect a rebound row.
            ItemTag tag = new ItemTag(argument, path, position);
            holder.bindTag(tag);
            if (!usesGrid()) {
                // List rows are 75dp tall; grid cells keep their layout's height.
                int rowHeight = AndroidUtils.dpToPx(75);

                //Set Affliate row
                if (!affiliateShown) {
                    AppService service = AppService.getInstance();
                    if (service != null && !service.purchased) {
                        AffiliateBanner banner = new AffiliateBanner(getContext(), null);
                        holder.rowView.addView(banner);
                        affiliateShown = true;
                    }
                }

                //Set height, leaving room for the banner
                if (holder.findAffiliateBanner() != null)
                    rowHeight += Math.round(recyclerView.getWidth() * 0.277778);
                holder.setHeight(rowHeight);
            }
            if (depth == DepthLevel.ZERO) {
                // Grid cell for an album. If reading the year or track count throws, the error is
                // logged and both values that were not yet read stay at 0.
                if (type == LibraryType.Album) {
                    //Album grid row
                    String title = CommonUtils.getOrUnknown(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM)));
                    String artist = CommonUtils.getOrUnknown(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST)));
                    int year = 0;
                    int numberOfSongs = 0;
                    try {
                        year = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Albums.FIRST_YEAR));
                        numberOfSongs = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Albums.NUMBER_OF_SONGS));
                    } catch (Exception ex) {
                        CommonUtils.logException(ex);
                    }

                    holder.titleText.setText(title);
                    holder.albumArtistText.setText(artist);
                    // For example, 12 songs from 1999 give "12 <tracks>\n1999", and year 0 gives
                    // just "12 <tracks>". Counts of 0 and 1 use the singular string.
                    if (year > 0 )
                        holder.countText.setText(
                                String.format(Locale.US, "%d %s \n%d",
                                        numberOfSongs,
                                        numberOfSongs > 1 ? CommonUtils.getStringOrEmpty(R.string.title_tracks) : CommonUtils.getStringOrEmpty(R.string.title_track),
                                        year));
                    else
                    holder.countText.setText(
                            String.format(Locale.US, "%d %s",
                                    numberOfSongs,
                                    numberOfSongs > 1 ? CommonUtils.getStringOrEmpty(R.string.title_tracks) : CommonUtils.getStringOrEmpty(R.string.title_track)));
                    // Shows a 1-based index; position 0 displays "1.".
                    holder.albumIndex.setText(String.format(Locale.US,
                            "%d.",
                            position + 1));
                } else {
                    //Default list row
                    TextView titleText = holder.titleText;
                    TextView detailText = holder.detailText;
                    TextView durationText = holder.durationText;
                    TextView artistText = holder.artistText;

                    // Holders are recycled, so old texts are cleared before this row's values are
                    // written.
                    titleText.setText("");
                    detailText.setText("");
                    durationText.setText("");
                    artistText.setText("");

                    if (type == LibraryType.Playlist) {
                        String title = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Playlists.NAME));
                        titleText.setText(title);

                        // "..." is a placeholder until CountLoader writes the track count and
                        // duration for this playlist id.
                        detailText.setText("...");
                        CountLoader loader = new CountLoader();
                        CountLoader.LoadParams params = loader
                                .createParams(type, detailText, durationText, (Long) argument);
                        loader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
                    } else if (type == LibraryType.Track) {
                        String title = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
                        String album = CommonUtils.getOrUnknown(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM)));
                        String artist = CommonUtils.getOrUnknown(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST)));
                        long duration = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION));

                        titleText.setText(title);
                        detailText.setText(album);
                        durationText.setText(CommonUtils.formatDuration(duration));
                        artistText.setText(artist);
                    } else if (type == LibraryType.Artist) {
                        String artist = CommonUtils.getOrUnknown(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Artists.ARTIST)));
                        int numberOfAlbums = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Artists.NUMBER_OF_ALBUMS));
                        int numberOfTracks = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Artists.NUMBER_OF_TRACKS));

                        titleText.setText(artist);
                        String albumStr = numberOfAlbums > 1 ? CommonUtils.getStringOrEmpty(R.string.title_cppl_albums) : CommonUtils.getStringOrEmpty(R.string.title_cppl_album);
                        detailText.setText(String.format(Locale.US, "%d %s", numberOfAlbums, albumStr));

                        durationText.setText("");

                        String tracksStr = numberOfTracks > 1 ? CommonUtils.getStringOrEmpty(R.string.title_tracks) : CommonUtils.getStringOrEmpty(R.string.title_track);
                        artistText.setText(String.format(Locale.US, "%d %s", numberOfTracks, tracksStr));
                    } else if (type == LibraryType.Genre) {
                        String title = CommonUtils.getOrUnknown(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Genres.NAME)));

                        titleText.setText(title);
                        detailText.setText("");
                        durationText.setText("");
                        artistText.setText("");

                        // The genre's count and duration are also filled in asynchronously; the
                        // detail and duration views stay blank until then.
                        CountLoader loader = new CountLoader();
                        CountLoader.LoadParams params = loader.createParams(type, detailText, durationText, (Long) argument);
                        loader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
                    } else if (type == LibraryType.Composer || type == LibraryType.Year) {
                        String title = CommonUtils.getOrUnknown((String) argument);

                        long duration = cursor.getLong(1);
                        int numberOfSongs = cursor.getInt(2);

                        titleText.setText(title);
                        // For example, 5 songs give "5 <tracks>" and 1 song gives "1 <track>".
                        detailText.setText(String.format(Locale.US,
                                "%d %s", numberOfSongs, numberOfSongs > 1 ? CommonUtils.getStringOrEmpty(R.string.title_tracks) : CommonUtils.getStringOrEmpty(R.string.title_track)));
                        durationText.setText(CommonUtils.formatDuration(duration));
                        artistText.setText("");
                    }
                }

                //Load album art
                ArtworkLoader.loadArtwork(holder.artwork, type, argument);
            } else if (type == LibraryType.Playlist && ((Long) depthOneId).longValue() == -100L) {
                CommonUtils.executeTask(AsyncTask.THREAD_POOL_EXECUTOR, new CommonUtils.AsyncCallback() {
                    @Override
                    public void onStart() {

                    }

                    @Override
                    public Object runInBackground(Object[] params) {
                        Cursor cursor = MediaCursors.queryTracksByPath(tag.path);
                        if (cursor != null) {
                            if (cursor.getCount() > 0) return cursor;
                            else cursor.close();
                        }
                        return tag.path;
                    }

                    @Override
                    public void onResult(Object result) {
                        // If the holder was rebound while the query ran, its tag differs. The
                        // result is dropped and any cursor closed, so the row shows the newer
                        // item.
                        if (holder.rowView.getTag() != tag) {
                            if (result instanceof Cursor) ((Cursor) result).close();
                            return;
                        }
                        // Stays -1 unless a matching track is found; the matched row's _ID is then
                        // passed as a Track artwork argument.
                        long albumId = -1;
                        if (!result.getClass().equals(String.class)) {
                            Cursor fallBack = (Cursor) result;
                            if (fallBack.moveToFirst()) {
                                albumId = fallBack.getLong(fallBack.getColumnIndex(MediaStore.Audio.AudioColumns._ID));
                                String title = fallBack.getString(fallBack.getColumnIndex(MediaStore.Audio.Media.TITLE));
                                String album = CommonUtils.getOrUnknown(fallBack.getString(fallBack.getColumnIndex(MediaStore.Audio.Media.ALBUM)));
                                String artist = CommonUtils.getOrUnknown(fallBack.getString(fallBack.getColumnIndex(MediaStore.Audio.Media.ARTIST)));
                                long duration = fallBack.getLong(fallBack.getColumnIndex(MediaStore.Audio.Media.DURATION));

                                holder.titleText.setText(title);
                                holder.detailText.setText(album);
                                holder.durationText.setText(CommonUtils.formatDuration(duration));
                                holder.artistText.setText(artist);
                            }
                            fallBack.close();
                        } else {
                            //Display info from path
                            String path = ((String) result).replaceAll("''", "'");
                            File file = new File(path);
                            boolean fileFound = file.exists();
                            if (fileFound) {
                                String album = path.split("/")[path.split("/").length - 2];
                                holder.titleText.setText(AndroidUtils.getFileNameWithoutExtension(file));
                                holder.detailText.setText(album);
                                holder.durationText.setText("");
                                holder.artistText.setText("???");
                            } else {
                                // A path that does not exist shows a placeholder title and "..."
                                // in the other fields.
                                holder.titleText.setText(R.string.title_mystery_item);
                                holder.detailText.setText("...");
                                holder.durationText.setText("...");
                                holder.artistText.setText("...");
                            }
                        }

                        ArtworkLoader.loadArtwork(holder.artwork, LibraryType.Track, albumId);
                    }
                });
            } else {
                // Deeper lists show track rows, so the track columns are read directly.
                String title = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
                String album = CommonUtils.getOrUnknown(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM)));
                String artist = CommonUtils.getOrUnknown(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST)));
                long duration = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION));

                holder.titleText.setText(title);
                holder.detailText.setText(album);
                holder.durationText.setText(CommonUtils.formatDuration(duration));
                holder.artistText.setText(artist);

                // Inside an album, the artwork is hidden and replaced by a 1-based track number
                // overlay.
                if(depth == DepthLevel.ONE && type == LibraryType.Album) {
                    //Show track order in album
                    holder.artwork.setImageDrawable(null);
                    holder.artwork.setImageBitmap(null);
                    holder.artwork.setVisibility(INVISIBLE);
                    holder.overlayIndex.setVisibility(VISIBLE);
                    holder.overlayIndex.setText(String.format(Locale.US,
                            "%d.",
                            position + 1));  //text to show in overlay
                } else {
                    // Load standard album art
                    ArtworkLoader.loadArtwork(holder.artwork, LibraryType.Track, argument);
                }
            }

            // The menu button is hidden while a selection is active. The background is chosen from
            // the selection state by type and position.
            holder.menuButton.setVisibility(
                    PanelSelectedItemInfo.getInstance().hasSelection() ?
                    GONE :
                    VISIBLE);
            holder.rowView.setBackgroundColor(getResources().getColor(PanelSelectedItemInfo.getInstance().isSelected(type, position) ? R.color.library_item_selected_background : R.color.library_item_default_background));
        }

        @Override
        public int getItemCount() {
            // Reports 0 once the adapter is closed, so the RecyclerView shows nothing instead of
            // reading a closed cursor.
            if (cursor == null || cursor.isClosed()) return 0;

            return cursor.getCount();
        }
    }

    /**
     * Loads the track count and total duration for one Genre or Playlist row off the main thread.
     * Each bind starts its own task, and staleness is judged by the id stored in the count view's
     * tag. For example, a row bound for genre 7 and then rebound for genre 9 has tag 9, so the
     * task for 7 skips its query or its UI update.
     */
    private static class CountLoader extends AsyncTask<CountLoader.LoadParams, Void, CountLoader.LoadParams> {
        class LoadParams {
            LibraryType type;
            TextView countView;
            TextView durationView;
            long id;

            int count;
            long duration;

            LoadParams(LibraryType type, TextView countView, TextView durationView, long id) {
                this.type = type;
                this.countView = countView;
                this.durationView = durationView;
                this.id = id;
                // Tagging happens on the binding thread when the params are created, so a later
                // bind of the same view overwrites the tag before the older task checks it.
                countView.setTag(Long.valueOf(id));
                durationView.setTag(Long.valueOf(id));
                this.count = 0;
                this.duration = 0;
            }
        }

        LoadParams createParams(LibraryType type, TextView countView, TextView durationView, long id) {
            return new LoadParams(type, countView, durationView, id);
        }

        @Override
        protected LoadParams doInBackground(LoadParams... params) {
            LoadParams loadParams = params[0];

            // Checked before the query, so rows that were already rebound skip the database work.
            if (isStale(loadParams)) return null;

            loadParams.count = 0;
            loadParams.duration = 0;
            MediaCursors.QueryResult queryResult = null;
            // Other types leave queryResult null.
            if (loadParams.type == LibraryType.Genre) {
                queryResult = MediaCursors.queryGenre(loadParams.id);
            } else if (loadParams.type == LibraryType.Playlist) {
                queryResult = MediaCursors.queryPlaylist(loadParams.id);
            }

            if (queryResult != null && queryResult.cursor != null) {
                // The count is taken only when the cursor has a first row, so an empty result
                // keeps 0. The cursor is closed once counted.
                if (queryResult.cursor.moveToFirst()) {
                    loadParams.count = queryResult.cursor.getCount();
                }
                queryResult.cursor.close();
            }

            loadParams.duration = queryResult.duration;

            return loadParams;
        }

        boolean isStale(LoadParams loadParams) {
            return ((Long) loadParams.countView.getTag()).longValue() != loadParams.id;
        }

        @Override
        protected void onPostExecute(LoadParams loadParams) {
            // Null means the task found its row stale before querying.
            if (loadParams == null) return;

            //Update UI
            if (isStale(loadParams)) return;

            // Counts of 0 and 1 use the singular track string; for example, 3 gives "3 <tracks>".
            String countText = String.format(Locale.US,
                    "%d %s",
                    loadParams.count,
                    CommonUtils.getStringOrEmpty(loadParams.count > 1 ? R.string.title_tracks : R.string.title_track));
            loadParams.countView.setText(countText);
            // The playlist with id -100 shows a blank duration; every other row shows the
            // formatted total.
            if(loadParams.type == LibraryType.Playlist && loadParams.id == -100) {
                loadParams.durationView.setText("");
            } else {
                loadParams.durationView.setText(CommonUtils.formatDuration(loadParams.duration));
            }
        }
    }

    /**
     * Per-row data kept on the row and menu views: item is the value from MediaCursors.itemAt,
     * path is the DATA value or "", and position is the adapter position at bind time.
     */
    public static class ItemTag {
        Object item;
        String path;
        int position;

        ItemTag(Object item, String path, int position) {
            this.item = item;
            this.path = path;
            this.position = position;
        }
    }

    /**
     * Views are looked up when the holder is created. Which text fields exist depends on depth and
     * usesGrid at that moment: grid cells fill albumArtistText, albumIndex and countText, while
     * list rows fill detailText, durationText and artistText. Fields that are not looked up stay
     * null.
     */
    public class ItemHolder extends RecyclerView.ViewHolder {
        ViewGroup rowView;
        XImageView artwork;
        TextView overlayIndex;
        TextView titleText;
        TextView detailText;
        TextView durationText;
        TextView artistText;
        TextView albumArtistText;
        ImageView menuButton;
        TextView albumIndex, countText;

        ItemHolder(ViewGroup v) {
            super(v);
            rowView = v;
            artwork = v.findViewById(R.id.main_list_album_artwork);
            overlayIndex = v.findViewById(R.id.main_list_album_artwork_overlay_text);
            menuButton = v.findViewById(R.id.button_music_library_menu);
            titleText = v.findViewById(R.id.main_list_primary_text);
            // New holders start with empty artwork until a bind loads an image.
            artwork.clearImage();
            if (depth == DepthLevel.ZERO) {
                // The overlay view may be absent from the grid layout, so it is null-checked at
                // depth ZERO.
                if (overlayIndex != null)
                    overlayIndex.setVisibility(GONE);
                if (usesGrid()) {
                    albumArtistText = v.findViewById(R.id.main_list_artist_text);
                    albumIndex = v.findViewById(R.id.main_list_album_index);
                    countText = v.findViewById(R.id.main_list_album_count_text);
                } else {
                    detailText = v.findViewById(R.id.main_list_secondary_text);
                    durationText = v.findViewById(R.id.main_list_duration_text);
                    artistText = v.findViewById(R.id.main_list_tertiary_text);
                }
            } else {
                // The overlay shows only for the track list inside an album at depth ONE.
                if(PageMusicLibrary.this.type == LibraryType.Album && depth == DepthLevel.ONE)
                    overlayIndex.setVisibility(VISIBLE);
                else
                    overlayIndex.setVisibility(GONE);

                detailText = v.findViewById(R.id.main_list_secondary_text);
                durationText = v.findViewById(R.id.main_list_duration_text);
                artistText = v.findViewById(R.id.main_list_tertiary_text);
            }

            // While a selection is active, a tap toggles the row and leaves selection mode once
            // nothing is left selected. Otherwise a Track row plays the whole library from its
            // position, a top-level row drills down, and a deeper row plays the current depth's
            // list starting at the tapped item.
            v.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ItemTag itemTag = (ItemTag) v.getTag();
                    PanelSelectedItemInfo selectedItemInfo = PanelSelectedItemInfo.getInstance();
                    if (selectedItemInfo.hasSelection()) {
                        boolean selected = selectedItemInfo.toggleSelection(type, depth, itemTag.item, itemTag.path, itemTag.position,
                                depthOneId, depthTwoId);
                        v.setBackgroundColor(getResources().getColor(selected ?
                                R.color.library_item_selected_background :
                                R.color.library_item_default_background));
                        if (selectedItemInfo.getCount() == 0) {
                            selectedItemInfo.clearSelection();
                        }
                    } else {
                        if (type == LibraryType.Track) {
                            Engine.getInstance().playLibraryQueue(null, null, type, itemTag.position, itemTag.path, false, true, null);
                        } else {
                            if (depth == DepthLevel.ZERO) {
                                navigateTo(DepthLevel.ONE, itemTag.item);
                            } else {
                                AndroidUtils.logInfo(String.format(Locale.US, "SetQueue : %d [%s]", itemTag.position, itemTag.path));
                                // The queue source is the id of the list being shown: depthOneId
                                // at ONE and depthTwoId at TWO.
                                Engine.getInstance().playLibraryQueue(new Object[]{depth == DepthLevel.ONE ?
                                                depthOneId :
                                                depthTwoId},
                                        null,
                                        type,
                                        itemTag.position,
                                        itemTag.path,
                                        false,
                                        true,
                                        null);
                            }
                        }
                    }
                }
            });

            // A long press toggles the row into or out of the selection and returns true so the
            // press does not also count as a click.
            v.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    ItemTag itemTag = (ItemTag) v.getTag();
                    PanelSelectedItemInfo selectedItemInfo = PanelSelectedItemInfo.getInstance();
                    boolean selected = selectedItemInfo.toggleSelection(type, depth, itemTag.item, itemTag.path, itemTag.position,
                            depthOneId, depthTwoId);
                    v.setBackgroundColor(getResources().getColor(selected ?
                            R.color.library_item_selected_background :
                            R.color.library_item_default_background));
                    return true;
                }
            });

            // The menu acts on this one row: it first becomes the single selection, then the popup
            // opens with the id of the current depth (null at ZERO).
            menuButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ItemTag tag = (ItemTag) menuButton.getTag();
                    PanelSelectedItemInfo.getInstance().selectSingle(type, depth, tag.item, tag.path, tag.position,
                            depthOneId, depthTwoId);

                    Object depthItemId = depth == DepthLevel.ZERO ?
                            null :
                            (depth == DepthLevel.ONE ?
                                    depthOneId :
                                    depthTwoId);
                    PanelMusicLibrary.createPopupMenu(v,
                            type, depth, depthItemId,
                            tag.item,
                            PanelMusicLibrary.getInstance().menuItemListener).show();
                }
            });
        }

        /**
         * Looks among the row's direct children for a view whose class is exactly AffiliateBanner;
         * returns null if there is none.
         */
        AffiliateBanner findAffiliateBanner() {
            if (rowView == null) return null;
            for(int i=0; i<rowView.getChildCount(); i++){
                View childView = rowView.getChildAt(i);
                if(childView.getClass().equals(AffiliateBanner.class)){
                    return (AffiliateBanner)childView;
                }
            }
            return null;
        }

        /**
         * Re-applies menu visibility and background for the current selection state without
         * rebinding. It reads the row's tag, so the holder must already be bound.
         */
        public void refreshSelection() {
            menuButton.setVisibility(PanelSelectedItemInfo.getInstance().hasSelection() ?
                    GONE :
                    VISIBLE);
            ItemTag tag = (ItemTag) rowView.getTag();
            rowView.setBackgroundColor(getResources().getColor(PanelSelectedItemInfo.getInstance().isSelected(type, tag.position) ? R.color.library_item_selected_background : R.color.library_item_default_background));
        }

        /**
         * Changes the existing layout params, which the inflated row already has from being
         * inflated with its parent.
         */
        void setHeight(int height) {
            ViewGroup.LayoutParams lp = rowView.getLayoutParams();
            lp.height = height;
            rowView.setLayoutParams(lp);
        }

        /**
         * Sets the same tag on both views, because the row's click handlers and the menu button's
         * handler each read the tag from their own view.
         */
        void bindTag(ItemTag tag) {
            rowView.setTag(tag);
            menuButton.setTag(tag);
        }
    }
}
