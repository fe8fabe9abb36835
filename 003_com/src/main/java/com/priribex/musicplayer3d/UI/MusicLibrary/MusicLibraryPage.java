/*
 * Shows one music-library category as a page: Radio and Folder pages just host a child view, while
 * every other type inflates a list with a header and a create-playlist panel. Each list page moves
 * between depths ZERO, ONE and TWO through navigateTo, and every move ends in reload(). At ZERO,
 * reload() shows the cursor cached by MusicLibraryPanel without taking ownership. Deeper levels
 * load asynchronously through MediaQueries.loadData, and loadGeneration drops results that a newer
 * reload has overtaken. ItemAdapter binds cursor rows to ItemHolder views, and their click
 * handlers start multi-selection, go one level deeper, or hand a queue to PlaybackEngine. A cursor
 * is closed only by the adapter that owns it, in releaseCursor.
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
import com.priribex.library.Utils;
import com.priribex.musicplayer3d.AffiliateBannerPager;
import com.priribex.musicplayer3d.AppService;
import com.priribex.musicplayer3d.AppUtils;
import com.priribex.musicplayer3d.MediaQueries;
import com.priribex.musicplayer3d.PlaybackEngine;
import com.priribex.musicplayer3d.R;
import com.priribex.musicplayer3d.Settings2;
import com.priribex.musicplayer3d.UI.ArtworkLoader;
import com.priribex.musicplayer3d.UI.XControls.XImageView;

import java.io.File;
import java.util.Locale;

import database.PlaylistDatabase;

public class MusicLibraryPage extends RelativeLayout {
    /**
     * Not final: navigateTo switches an Artist page to Album while it shows one album at depth
     * TWO, and back to Artist on the way up, so every binder and listener reads the current value
     * rather than the constructor's.
     */
    private MusicLibraryPanel.LibraryType type;
    private MusicLibraryPanel.Depth depth = MusicLibraryPanel.Depth.ZERO;
    private Object zeroId = null;
    /**
     * Item id chosen at depth ZERO; it is kept after going back to ZERO and is only replaced by
     * the next ZERO-to-ONE move.
     */
    private Object depthOneId = null;
    /**
     * Album id chosen at depth ONE of an Artist page; it is read only while depth is TWO.
     */
    private Object depthTwoId = null;
    public int pageIndex = -1;

    private FastScrollRecyclerView recyclerView;
    private ProgressBar progressBar;
    private PanelHeader header = null;
    private PanelCreatePlaylist createPlaylistPanel = null;

    /**
     * First visible index for each depth; only the ZERO value is also written to Settings2, so
     * only the root position outlives this page instance.
     */
    private int zeroScrollPosition = 0;
    private int oneScrollPosition = 0;
    private int headerScrollPosition = 0;
    private int twoScrollPosition = 0;
    /**
     * Incremented on each reload(); an async result that carries an older number is discarded and
     * its cursor is closed.
     */
    private int loadGeneration = 0;

    public MusicLibraryPage(Context context, MusicLibraryPanel.LibraryType type, int pageIndex) {
        super(context);
        this.type = type;
        this.pageIndex = pageIndex;

        // These two types never inflate the list layout, so recyclerView, header and progressBar
        // stay null for them; every method that uses those fields returns early for Radio and
        // Folder.
        if (type == MusicLibraryPanel.LibraryType.Radio)
            addView(new RadioPanelView(getContext(), null));
        else if (type == MusicLibraryPanel.LibraryType.Folder)
            addView(new FolderBrowserView(getContext(), null));
        else {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            inflater.inflate(R.layout.page_music_library, this, true);

            recyclerView = findViewById(R.id.recyclerView);
            recyclerView.setHasFixedSize(true);

            // depth is still ZERO here, so only an Album page gets a grid: 3 columns in portrait,
            // 4 in landscape. Every other type gets a vertical list.
            if (isAlbumRoot()) {
                int gridCount = AppUtils.isPortraitOrientation() ? 3 : 4;
                recyclerView.setLayoutManager(new GridLayoutManager(getContext(), gridCount));
            }
            else {
                RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getContext());
                recyclerView.setLayoutManager(layoutManager);
            }

            recyclerView.n(scrollListener);

            header = findViewById(R.id.panelHeader);
            // A Track page never leaves depth ZERO, because navigateTo returns at once for Track,
            // so it has no use for a header. The removed view is still referenced, and
            // updateHeader keeps setting it to GONE.
            if (type == MusicLibraryPanel.LibraryType.Track) {
                removeView(header);
            } else {
                header.setParentPage(this);
            }

            createPlaylistPanel = findViewById(R.id.panelCreatePlaylist);
            // Creating a playlist changes the root playlist list, so the page reloads to show it.
            createPlaylistPanel.setListener(new PanelCreatePlaylist.PlaylistCreatedListener() {
                @Override
                public void onPlaylistCreated(String playlistName) {
                    reload();
                }
            });

            progressBar = findViewById(R.id.progressBar);
            // The spinner stays up until reload() either hides it at ZERO or gets an async result.
            progressBar.setVisibility(VISIBLE);
            // At depth ZERO this only sets visibility: the create-playlist panel for Playlist
            // pages, and the header hidden for all types.
            updateHeader(null);

            // The first load waits for the first layout so that the list has a size. The listener
            // removes itself first, so later layouts do not reload again.
            addOnLayoutChangeListener(new OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    v.removeOnLayoutChangeListener(this);

                    MusicLibraryPanel.getInstance().refreshForPage(MusicLibraryPage.this);
                    reload();

                    // Reads the root index that scrollListener stored for this page's type, using
                    // the same key it writes. Types without a stored key start at 0.
                    int initialPosition;
                    if (type == MusicLibraryPanel.LibraryType.Track) {
                        initialPosition = Settings2.getInstance(getContext()).getValue(Settings2.PreferenceKey.MusicLibrary_FVI_DO_TRACK, Integer.class);
                    } else if (type == MusicLibraryPanel.LibraryType.Album) {
                        initialPosition = Settings2.getInstance(getContext()).getValue(Settings2.PreferenceKey.MusicLibrary_FVI_DO_ALBUM, Integer.class);
                    } else if (type == MusicLibraryPanel.LibraryType.Artist) {
                        initialPosition = Settings2.getInstance(getContext()).getValue(Settings2.PreferenceKey.MusicLibrary_FVI_DO_ARTIST, Integer.class);
                    } else if (type == MusicLibraryPanel.LibraryType.Genre) {
                        initialPosition = Settings2.getInstance(getContext()).getValue(Settings2.PreferenceKey.MusicLibrary_FVI_DO_GENRE, Integer.class);
                    } else if (type == MusicLibraryPanel.LibraryType.Composer) {
                        initialPosition = Settings2.getInstance(getContext()).getValue(Settings2.PreferenceKey.MusicLibrary_FVI_DO_COMPOSER, Integer.class);
                    } else if (type == MusicLibraryPanel.LibraryType.Year) {
                        initialPosition = Settings2.getInstance(getContext()).getValue(Settings2.PreferenceKey.MusicLibrary_FVI_DO_YEAR, Integer.class);
                    } else if (type == MusicLibraryPanel.LibraryType.Playlist) {
                        initialPosition = Settings2.getInstance(getContext()).getValue(Settings2.PreferenceKey.MusicLibrary_FVI_DO_PLAYLIST, Integer.class);
                    } else
                        initialPosition = 0;
                    recyclerView.k1(initialPosition);
                }
            });
        }
    }

    /**
     * Static helper that turns a selection of items into a single cursor. For Track, a null id
     * list means every track, from MediaQueries.queryTracks(). Otherwise a two-column in-memory
     * cursor is built with the play order and the path of each entry. For other types, each item's
     * own cursor is loaded and merged in order.
     */
    public static Cursor buildCursor(Object[] itemIdList, String[] itemPathList, MusicLibraryPanel.LibraryType type) {
        Cursor forCursor;

        if (type == MusicLibraryPanel.LibraryType.Track) {
            if (itemIdList==null) forCursor = MediaQueries.queryTracks();
            else {
                // Rows hold their index as PLAY_ORDER and the matching path as DATA. For example,
                // ids [a, b] with paths [p, q] give rows (0, p) and (1, q). itemPathList must be
                // at least as long as itemIdList.
                MatrixCursor matrixCursor = new MatrixCursor(
                        new String[]{PlaylistDatabase.Column.PLAY_ORDER.columnName(), PlaylistDatabase.Column.DATA.columnName()}
                );
                for (int i=0; i<itemIdList.length; i++) {
                    matrixCursor.addRow(new Object[]{i, itemPathList[i]});
                }
                forCursor = matrixCursor;
            }
        }
        else {
            // A null or empty list gives a null cursor rather than an empty one, so callers must
            // check for null.
            if (itemIdList == null || itemIdList.length==0) {
                forCursor = null;
            }
            else {
                // Ids are cast to Long for Playlist, Album, Artist and Genre and to String for
                // Composer and Year, so passing the wrong kind throws ClassCastException. A type
                // outside these leaves its slot null.
                Cursor[] cursors = new Cursor[itemIdList.length];
                for (int i = 0; i < itemIdList.length; i++) {
                    if (type == MusicLibraryPanel.LibraryType.Playlist) {
                        cursors[i] = MediaQueries.loadPlaylist((Long)itemIdList[i]).cursor;
                    } else if (type == MusicLibraryPanel.LibraryType.Album) {
                        cursors[i] = MediaQueries.loadAlbum((Long)itemIdList[i]).cursor;
                    } else if (type == MusicLibraryPanel.LibraryType.Artist) {
                        cursors[i] = MediaQueries.loadArtist((Long)itemIdList[i]).cursor;
                    } else if (type == MusicLibraryPanel.LibraryType.Genre) {
                        cursors[i] = MediaQueries.loadGenre((Long)itemIdList[i]).cursor;
                    } else if (type == MusicLibraryPanel.LibraryType.Composer || type == MusicLibraryPanel.LibraryType.Year) {
                        cursors[i] = MediaQueries.loadComposerOrYear((type == MusicLibraryPanel.LibraryType.Composer), (String) itemIdList[i]).cursor;
                    }
                }
                // The merged cursor lists the rows of the first item, then those of the second,
                // and so on. For example, albums X (3 tracks) and Y (2 tracks) give 5 rows, with
                // X's rows at positions 0 to 2.
                forCursor = new MergeCursor(cursors);
            }
        }

        return forCursor;
    }

    /**
     * Returns the container id for the current level: null at the root, depthOneId at ONE,
     * depthTwoId at TWO.
     */
    public Object getDepthId() {
        if (depth == MusicLibraryPanel.Depth.ZERO) return null;
        else if (depth == MusicLibraryPanel.Depth.ONE) return depthOneId;
        else if (depth == MusicLibraryPanel.Depth.TWO) return depthTwoId;
        return null;
    }

    /**
     * Records the position only when scrolling comes to rest, not on every pixel moved. At depth
     * ZERO it is also saved under the type's key, which the constructor reads back on the next
     * first layout.
     */
    RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView view, int newState) {
            if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {

            } else if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                if (depth == MusicLibraryPanel.Depth.ZERO) {
                    // The first visible index of an idle grid or list is what gets saved.
                    // getFirstVisibleItemPosition returns -1 if no layout manager is set, and that
                    // value is stored as is.
                    zeroScrollPosition = getFirstVisibleItemPosition();
                    if (type == MusicLibraryPanel.LibraryType.Track) {
                        Settings2.getInstance(getContext()).setValue(Settings2.PreferenceKey.MusicLibrary_FVI_DO_TRACK, zeroScrollPosition, true);
                    } else if (type == MusicLibraryPanel.LibraryType.Album) {
                        Settings2.getInstance(getContext()).setValue(Settings2.PreferenceKey.MusicLibrary_FVI_DO_ALBUM, zeroScrollPosition, true);
                    } else if (type == MusicLibraryPanel.LibraryType.Artist) {
                        Settings2.getInstance(getContext()).setValue(Settings2.PreferenceKey.MusicLibrary_FVI_DO_ARTIST, zeroScrollPosition, true);
                    } else if (type == MusicLibraryPanel.LibraryType.Genre) {
                        Settings2.getInstance(getContext()).setValue(Settings2.PreferenceKey.MusicLibrary_FVI_DO_GENRE, zeroScrollPosition, true);
                    } else if (type == MusicLibraryPanel.LibraryType.Composer) {
                        Settings2.getInstance(getContext()).setValue(Settings2.PreferenceKey.MusicLibrary_FVI_DO_COMPOSER, zeroScrollPosition, true);
                    } else if (type == MusicLibraryPanel.LibraryType.Year) {
                        Settings2.getInstance(getContext()).setValue(Settings2.PreferenceKey.MusicLibrary_FVI_DO_YEAR, zeroScrollPosition, true);
                    } else if (type == MusicLibraryPanel.LibraryType.Playlist) {
                        Settings2.getInstance(getContext()).setValue(Settings2.PreferenceKey.MusicLibrary_FVI_DO_PLAYLIST, zeroScrollPosition, true);
                    }
                } else if (depth == MusicLibraryPanel.Depth.ONE) {
                    oneScrollPosition = getFirstVisibleItemPosition();
                } else if (depth == MusicLibraryPanel.Depth.TWO) {
                    twoScrollPosition = getFirstVisibleItemPosition();
                }
            }
        }
    };

    /**
     * Compares exact classes because GridLayoutManager extends LinearLayoutManager, so an
     * instanceof test on LinearLayoutManager would also match grids. A subclass of either class
     * falls to the last branch and gives 0.
     */
    public int getFirstVisibleItemPosition() {
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (layoutManager == null) return -1;
        if (layoutManager.getClass().equals(GridLayoutManager.class)) {
            return ((GridLayoutManager)(layoutManager)).a2();
        } else if (layoutManager.getClass().equals(LinearLayoutManager.class)) {
            return ((LinearLayoutManager)(layoutManager)).a2();
        } else {
            return 0;
        }
    }

    /**
     * Picks the cast from isAlbumRoot(), which matches the rule reload() and the constructor use
     * when they choose grid or list. Returns -1 when no layout manager has been set yet.
     */
    public int getLastVisibleItemPosition() {
        if (recyclerView.getLayoutManager() == null) {
            return -1;
        }
        if (isAlbumRoot())
            return ((GridLayoutManager)(recyclerView.getLayoutManager())).d2();
        else
            return ((LinearLayoutManager)(recyclerView.getLayoutManager())).d2();
    }

    /**
     * Only these moves are honoured: ZERO to ONE, ONE to ZERO, ONE to TWO (Artist only), and any
     * request while at TWO, which always returns to ONE as Artist. Other pairs, such as ZERO to
     * TWO, change nothing, although the selection is still cleared.
     */
    public void navigateTo(MusicLibraryPanel.Depth newDepth, Object itemId) {
        if (type == MusicLibraryPanel.LibraryType.Radio || type == MusicLibraryPanel.LibraryType.Folder || type == MusicLibraryPanel.LibraryType.Track) {
            return;
        }

        // A selection is tied to the level where it was made, so it is dropped before the view
        // changes.
        PanelSelectedItemInfo.getInstance().clearSelection();

        if (depth == MusicLibraryPanel.Depth.ZERO) {
            if (newDepth == MusicLibraryPanel.Depth.ONE) {
                // Saves the root position so that going back restores it. oneScrollPosition is
                // reset because a different item is being opened.
                zeroScrollPosition = getFirstVisibleItemPosition();
                oneScrollPosition = 0;
                depth = MusicLibraryPanel.Depth.ONE;
                depthOneId = itemId;
                // Lets the panel update for the new depth before the async load begins.
                MusicLibraryPanel.getInstance().refreshForPage(this);
                reload();
            }
        } else if (depth == MusicLibraryPanel.Depth.ONE) {
            if (newDepth == MusicLibraryPanel.Depth.ZERO) {
                // depthOneId is left as it is. reload() restores zeroScrollPosition and the cached
                // root cursor.
                depth = MusicLibraryPanel.Depth.ZERO;
                reload();
            }
            else if (newDepth == MusicLibraryPanel.Depth.TWO) {
                // Only an artist's album can be opened one level deeper. Every other type returns
                // here without saving anything.
                if (type != MusicLibraryPanel.LibraryType.Artist) return;
                oneScrollPosition = getFirstVisibleItemPosition();
                headerScrollPosition = header.getFirstVisibleItemPosition();
                // At TWO the page behaves as an album, so loading, header style and row layout
                // follow Album rules until it steps back up.
                type = MusicLibraryPanel.LibraryType.Album;
                depth = MusicLibraryPanel.Depth.TWO;
                depthTwoId = itemId;
                reload();
            }
        } else if (depth == MusicLibraryPanel.Depth.TWO) {
            // newDepth and itemId are ignored here: from TWO the only way is back to the artist,
            // whose id is still in depthOneId.
            type = MusicLibraryPanel.LibraryType.Artist;
            depth = MusicLibraryPanel.Depth.ONE;
            reload();
        }
    }

    /**
     * Shows or hides the header and the create-playlist panel for the current depth and type, then
     * passes data to the header. Any exception is logged and swallowed, so a failing header never
     * interrupts a reload.
     */
    public void updateHeader(Object data) {
        try {
            MusicLibraryPanel.getInstance().refreshForPage(this);

            // The root level never shows a header. Only Playlist pages offer the create-playlist
            // panel there.
            if (depth == MusicLibraryPanel.Depth.ZERO) {
                if (type == MusicLibraryPanel.LibraryType.Playlist) {
                    createPlaylistPanel.setVisibility(VISIBLE);
                }
                else {
                    createPlaylistPanel.setVisibility(GONE);
                }
                header.setVisibility(GONE);
                return;
            }

            // Types without a header style keep the header's earlier state; the create-playlist
            // panel is not hidden either, because that only happens below.
            if (!PanelHeader.hasHeader(type)) return;

            createPlaylistPanel.setVisibility(GONE);
            int preferredHeaderHeight;
            // Album headers are 200 dp and other types 150 dp in portrait or 200 dp in landscape.
            // Artist passes -2 through dpToPx instead of a dp size.
            if (type == MusicLibraryPanel.LibraryType.Album) {
                preferredHeaderHeight = 200;
            }
            else if (type == MusicLibraryPanel.LibraryType.Artist) {
                preferredHeaderHeight = -2;
            }
            else {
                preferredHeaderHeight = AppUtils.isPortraitOrientation() ? 150 : 200;
            }
            // In portrait the header is a band above the list, so the size sets its height. In
            // landscape it sits beside the list, so the size sets its width.
            if (AppUtils.isPortraitOrientation()) {
                header.getLayoutParams().height = Utils.dpToPx(preferredHeaderHeight);
            } else {
                header.getLayoutParams().width = Utils.dpToPx(preferredHeaderHeight);
            }
            header.setHeaderStyle(type);
            header.setVisibility(VISIBLE);
            header.setData(data);
        } catch (Exception e) {
            AppUtils.logException(e);
        }
    }

    /**
     * Goes through releaseCursor, which detaches the adapter from the list and closes the cursor
     * only if this adapter owns it.
     */
    void releaseAdapter() {
        ItemAdapter currentAdapter = getMyAdapter();
        if (currentAdapter!=null) {
            currentAdapter.releaseCursor();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // These page types never created recyclerView, so calling releaseAdapter on them would
        // dereference a null field.
        if (type == MusicLibraryPanel.LibraryType.Radio || type == MusicLibraryPanel.LibraryType.Folder) {
            return;
        }

        releaseAdapter();
    }

    /**
     * Returns true when the back press was used here. The order is: Folder goes up a directory; an
     * active multi-selection is cleared; then the page moves up one depth. At depth ZERO it
     * returns false, so the caller handles back.
     */
    public boolean handleBack() {
        if (type == MusicLibraryPanel.LibraryType.Radio) {
            return false;
        }
        if (type == MusicLibraryPanel.LibraryType.Folder) {
            return ((FolderBrowserView)getChildAt(0)).goUp();
        }

        // A multi-selection takes priority over navigation, so the first back only leaves
        // selection mode and keeps the depth.
        if (PanelSelectedItemInfo.getInstance().isMultipleSelection()) {
            PanelSelectedItemInfo.getInstance().clearSelection();
            return true;
        }

        if (depth == MusicLibraryPanel.Depth.ZERO) {
            return false;
        } else if (depth == MusicLibraryPanel.Depth.ONE) {
            navigateTo(MusicLibraryPanel.Depth.ZERO, null);
            return true;
        } else if (depth == MusicLibraryPanel.Depth.TWO) {
            // navigateTo treats any request at TWO as a return to the artist, so the depth passed
            // here is just the target level.
            navigateTo(MusicLibraryPanel.Depth.ONE, null);
            return true;
        }
        return false;
    }

    /**
     * True only for the Album root grid. Album at depth ONE or TWO uses the list layout.
     */
    private boolean isAlbumRoot() {
        return (depth == MusicLibraryPanel.Depth.ZERO && type == MusicLibraryPanel.LibraryType.Album);
    }

    public void reload() {
        // Taking the number before any work lets a later reload invalidate this one. For example,
        // if two reloads run back to back, they get 1 and 2; when the first result arrives
        // loadGeneration is 2, so that result is closed and dropped.
        final int generation = ++loadGeneration;
        // Releases the previous adapter first, so its cursor is closed and no row is bound from it
        // while the new data loads.
        releaseAdapter();

        if (progressBar.getVisibility()!=VISIBLE)
            progressBar.setVisibility(VISIBLE);

        if (depth == MusicLibraryPanel.Depth.ZERO) {
            updateHeader(null);

            // The layout manager is rebuilt on each root reload, so the column count follows the
            // current orientation. It is read from the Configuration here, not from AppUtils as in
            // the constructor.
            if (isAlbumRoot()) {
                int gridCount = getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? 3 : 4;
                recyclerView.setLayoutManager(new GridLayoutManager(getContext(), gridCount));
            }
            else {
                recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            }

            recyclerView.k1(zeroScrollPosition);

            MusicLibraryPanel.getInstance().refreshForPage(this);
            progressBar.setVisibility(GONE);
            // The root cursor belongs to MusicLibraryPanel's cache, so takeOwnership is false and
            // releasing this page leaves it open for the next reload.
            setCursorAdapter(MusicLibraryPanel.getInstance().getCachedCursor(type), false);
        } else {
            MediaQueries.loadData(type, depth, depthOneId, depthTwoId, new MediaQueries.LoadCallback() {
                @Override
                public void onCursorsLoaded(MusicLibraryPanel.LibraryType type, Cursor[] cursors) {}

                @Override
                public void onError(MusicLibraryPanel.LibraryType type, Exception e) {
                    AppUtils.logException(e);

                    // Hidden with INVISIBLE on error, while success uses GONE.
                    progressBar.setVisibility(INVISIBLE);
                    Utils.showToast(getContext(), e.getMessage(), Toast.LENGTH_SHORT);
                }

                @Override
                public void onResult(MusicLibraryPanel.LibraryType actualType, Cursor actualCursor, long actualDuration, String actualTitle, int extra) {
                    // A newer reload has already replaced this request, so this cursor will never
                    // be shown and must be closed here.
                    if (generation != loadGeneration) {
                        if (actualCursor != null) actualCursor.close();
                        return;
                    }
                    progressBar.setVisibility(GONE);
                    // At ONE, header data depends on the container type. Album passes extra on,
                    // Artist passes 0, and every other type, such as Playlist, Genre, Composer or
                    // Year, gets PlaylistInfo with a non-empty title.
                    if (depth == MusicLibraryPanel.Depth.ONE) {
                        Object data;
                        if (type == MusicLibraryPanel.LibraryType.Album) {
                            data = new PanelHeader.AlbumInfo(
                                    (long)depthOneId,
                                    actualTitle,
                                    actualCursor.getCount(),
                                    actualDuration,
                                    extra
                            );
                        }
                        else if (type == MusicLibraryPanel.LibraryType.Artist) {
                            data = new PanelHeader.ArtistInfo(
                                    (long)depthOneId,
                                    actualTitle,
                                    actualCursor.getCount(),
                                    actualDuration,
                                    0
                            );
                        }
                        else {
                            data = new PanelHeader.PlaylistInfo(
                                    depthOneId,
                                    AppUtils.nonEmptyOrDefault(actualTitle),
                                    actualCursor.getCount(),
                                    actualDuration
                            );
                        }
                        updateHeader(data);
                        // Level ONE always uses a list, replacing the grid an Album root may have
                        // left behind.
                        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
                        recyclerView.k1(oneScrollPosition);
                    } else if (depth == MusicLibraryPanel.Depth.TWO) {
                        // At TWO the type is already Album, so the header describes the artist's
                        // album picked by depthTwoId.
                        Object data = new PanelHeader.AlbumInfo(
                                (long)depthTwoId,
                                actualTitle,
                                actualCursor.getCount(),
                                actualDuration,
                                extra
                        );
                        updateHeader(data);
                    }
                    // This cursor came from a fresh query that nothing else holds, so the adapter
                    // takes ownership and closes it on release.
                    setCursorAdapter(actualCursor, true);
                }
            });
        }
    }

    /**
     * Every reload builds a new adapter, which also resets its adViewAdded flag. takeOwnership
     * decides whether releaseCursor closes the cursor.
     */
    public void setCursorAdapter(Cursor cursor, boolean takeOwnership) {
        recyclerView.setAdapter(new ItemAdapter(cursor, takeOwnership));
        getMyAdapter().h();
    }

    /**
     * Binds rows of one cursor to holders. It reads the page's type, depth and depth ids live when
     * binding, so it depends on reload() replacing it whenever they change.
     */
    public class ItemAdapter extends RecyclerView.Adapter<ItemHolder> {
        /**
         * Keeps at most one banner per adapter. It is added to the first list holder bound while
         * the app service exists and is not purchased, and it stays in that holder as the holder
         * is recycled.
         */
        boolean adViewAdded;
        Cursor cursor;
        boolean ownsCursor;

        ItemAdapter(Cursor cursor, boolean ownsCursor) {
            this.cursor = cursor;
            this.ownsCursor = ownsCursor;
        }

        @Override
        public ItemHolder onCreateViewHolder(ViewGroup parent, int i) {
            ViewGroup root;
            if (depth == MusicLibraryPanel.Depth.ZERO) {
                if (isAlbumRoot())
                    root = (ViewGroup) LayoutInflater.from(parent.getContext()).inflate(R.layout.gridview_item_in_music_library, parent, false);
                else
                    root = (ViewGroup) LayoutInflater.from(parent.getContext()).inflate(R.layout.listview_item_in_music_library, parent, false);

            } else {
                root = (ViewGroup) LayoutInflater.from(parent.getContext()).inflate(R.layout.listview_item_in_music_library, parent, false);
            }
            return new ItemHolder(root);
        }

        void releaseCursor() {
            try {
                // Detaches before closing, so the list cannot bind rows from a cursor that is
                // being closed.
                recyclerView.setAdapter(null);
                if (ownsCursor) {
                    if (cursor != null && !cursor.isClosed()) {
                        cursor.close();
                    }
                }
            } catch (Exception e) {
                AppUtils.logException(e);
            } finally {
                // Cleared in finally, even if close throws, so getItemCount reports 0 afterwards
                // and onBindViewHolder returns early.
                cursor = null;
            }
        }

        @Override
        public int getItemCount() {
            if (cursor == null || cursor.isClosed()) return 0;
            else return cursor.getCount();
        }

        @Override
        public void onBindViewHolder(final ItemHolder holder, int i) {
            // Guards against binds that arrive after releaseCursor or after an outside close.
            if (cursor == null || cursor.isClosed()) return;
            cursor.moveToPosition(i);
            // The id whose kind depends on the level: MediaQueries.getItemValue derives it from
            // the row, type, depth and depthOneId.
            final Object itemId = MediaQueries.getItemValue(cursor, i, type, depth, depthOneId);
            // The path is empty when the cursor has no DATA column. Doubled single quotes are
            // collapsed, so a stored "it''s.mp3" becomes "it's.mp3".
            final String itemPath = cursor.getColumnIndex(MediaStore.MediaColumns.DATA)>=0 ? cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA)).replaceAll("''", "'") : "";
            // The tag holds the row index, the path and the id. Click and menu handlers read this
            // tag instead of capturing the position, so they always act on the row the holder
            // shows now.
            final ItemTag itemTag = new ItemTag(itemId, itemPath, i);
            holder.bind(itemTag);

            if (!isAlbumRoot()) {
                // Only list rows get a fixed height; grid items keep their layout size. The base
                // is 75 dp converted to pixels, and a banner adds its own height on top.
                int heightDP = Utils.dpToPx(75);
                if (!adViewAdded) {
                    AppService service = AppService.getInstance();
                    if (service != null && !service.purchased) {
                        holder.root.addView(new AffiliateBannerPager(getContext(), null));
                        adViewAdded = true;
                    }
                }
                AffiliateBannerPager affiliateBannerPager = holder.findBannerView();
                if (affiliateBannerPager != null) {
                    // banner height scales with the list width
                    double dBannerHeight = (double) recyclerView.getWidth() * 0.277778;
                    int iBannerHeight = (int)Math.round(dBannerHeight);
                    heightDP += iBannerHeight;
                }
                holder.setHeight(heightDP);
            }

            if (depth == MusicLibraryPanel.Depth.ZERO) {
                if (type == MusicLibraryPanel.LibraryType.Album) {
                    String title = AppUtils.nonEmptyOrDefault(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM)));
                    String artist = AppUtils.nonEmptyOrDefault(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Albums.ARTIST)));
                    int numSongs = 0;
                    int year = 0;
                    try {
                        // If either column is missing or unreadable, the exception is logged and
                        // the values default to 0. A zero year drops the year line, and a zero
                        // count still prints.
                        year = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Albums.FIRST_YEAR));
                        numSongs = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Albums.NUMBER_OF_SONGS));
                    } catch (Exception e) {
                        AppUtils.logException(e);
                    }

                    holder.topText.setText(title);
                    holder.middleText.setText(artist);
                    // The plural is used only above one, so 0 and 1 both read as singular. For
                    // example, 12 songs from 2001 give "12 tracks", a line break, then "2001".
                    if (year > 0)
                        holder.bottomMiddleText.setText(String.format(
                                Locale.US,
                                "%d %s \n%d",
                                numSongs, (numSongs > 1 ? AppUtils.getStringById(R.string.tracks) : AppUtils.getStringById(R.string.track)),
                                year)
                        );
                    else
                        holder.bottomMiddleText.setText(String.format(
                                Locale.US,
                                "%d %s",
                                numSongs, (numSongs > 1 ? AppUtils.getStringById(R.string.tracks) : AppUtils.getStringById(R.string.track)))
                        );
                    // Shows the 1-based index, so row 0 reads "1.".
                    holder.bottomLeftText.setText(String.format(Locale.US, "%d.", i+1));
                } else {
                    // Recycled holders keep the previous row's text, so every list field is
                    // blanked before the type branches fill in what they need.
                    holder.topText.setText("");
                    holder.middleLeftText.setText("");
                    holder.middleRightText.setText("");
                    holder.bottomText.setText("");

                    if (type == MusicLibraryPanel.LibraryType.Playlist) {
                        holder.topText.setText(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Playlists.NAME)));
                        // This placeholder shows until CountTask writes the playlist's track count
                        // and duration into these two views.
                        holder.middleLeftText.setText("...");

                        // The track count and duration of a playlist or genre need a separate
                        // query, so that query runs on the thread pool rather than during binding.
                        CountTask countTask = new CountTask();
                        countTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, countTask.createParams(
                                type,
                                holder.middleLeftText,
                                holder.middleRightText,
                                (long)itemId
                        ));
                    }
                    else if (type == MusicLibraryPanel.LibraryType.Track) {
                        String title = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
                        String album = AppUtils.nonEmptyOrDefault(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM)));
                        String artist = AppUtils.nonEmptyOrDefault(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST)));
                        long duration = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION));

                        holder.topText.setText(title);
                        holder.middleLeftText.setText(album);
                        holder.middleRightText.setText(AppUtils.formatDuration(duration));
                        holder.bottomText.setText(artist);
                    }
                    else if (type == MusicLibraryPanel.LibraryType.Artist) {
                        String artist = AppUtils.nonEmptyOrDefault(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Artists.ARTIST)));
                        int albumCount = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Artists.NUMBER_OF_ALBUMS));
                        int trackCount = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Artists.NUMBER_OF_TRACKS));

                        holder.topText.setText(artist);
                        holder.middleLeftText.setText(String.format(Locale.US, "%d %s", albumCount, (albumCount > 1 ? AppUtils.getStringById(R.string.albums) : AppUtils.getStringById(R.string.album))));
                        holder.middleRightText.setText("");
                        holder.bottomText.setText(String.format(Locale.US, "%d %s", trackCount, (trackCount > 1 ? AppUtils.getStringById(R.string.tracks) : AppUtils.getStringById(R.string.track))));
                    }
                    else if (type == MusicLibraryPanel.LibraryType.Genre) {
                        String genre = AppUtils.nonEmptyOrDefault(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Genres.NAME)));
                        holder.topText.setText(genre);
                        holder.middleLeftText.setText("");
                        holder.middleRightText.setText("");
                        holder.bottomText.setText("");

                        CountTask countTask = new CountTask();
                        countTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, countTask.createParams(
                                type,
                                holder.middleLeftText,
                                holder.middleRightText,
                                (long)itemId
                        ));
                    }
                    else if (type == MusicLibraryPanel.LibraryType.Composer || type == MusicLibraryPanel.LibraryType.Year) {
                        // For Composer and Year, the item id itself is the name shown. Duration
                        // and track count are read from columns 1 and 2 by position, not by name.
                        String title = AppUtils.nonEmptyOrDefault((String)itemId);
                        long duration = cursor.getLong(1);
                        int trackCount = cursor.getInt(2);

                        holder.topText.setText(title);
                        holder.middleLeftText.setText(String.format(Locale.US, "%d %s", trackCount, (trackCount > 1 ? AppUtils.getStringById(R.string.tracks) : AppUtils.getStringById(R.string.track))));
                        holder.middleRightText.setText(AppUtils.formatDuration(duration));
                        holder.bottomText.setText("");
                    }
                }
                // At root level the artwork is requested for the item's own type and id, not for a
                // track.
                ArtworkLoader.loadArtwork(holder.albumArt, type, itemId);
            } else {
                // entries of this playlist are resolved from their file paths
                if (type == MusicLibraryPanel.LibraryType.Playlist && (long)depthOneId == -100L) {
                    // Looks up the track row for this path off the main thread. The result is
                    // either a non-empty cursor or the path string itself.
                    AppUtils.executeAsync(AsyncTask.THREAD_POOL_EXECUTOR, new AppUtils.AsyncCallback() {
                        @Override
                        public void onStart() {}

                        @Override
                        public Object computeInBackground(Object[] inputParams) {
                            Cursor cursor = MediaQueries.queryTracksByPath(itemTag.name);
                            if (cursor != null) {
                                // An empty cursor is closed here and replaced by the path, so
                                // onResult only receives a cursor that has rows.
                                if (cursor.getCount() > 0) {
                                    return cursor;
                                }
                                cursor.close();
                            }
                            return itemTag.name;
                        }

                        @Override
                        public void onResult(Object result) {
                            // The holder may have been rebound while the query ran. Comparing tags
                            // by identity catches that, and the stale cursor is closed without
                            // touching the views.
                            if (holder.root.getTag() != itemTag) {
                                if (result instanceof Cursor) ((Cursor) result).close();
                                return;
                            }
                            // Stays -1 when the path has no track row, and is then passed to the
                            // artwork loader.
                            long embeddedArtId = -1;
                            if (!result.getClass().equals(String.class)) {
                                Cursor cursor = (Cursor) result;
                                if (cursor.moveToFirst()) {
                                    embeddedArtId = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media._ID));
                                    String title = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
                                    String album = AppUtils.nonEmptyOrDefault(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM)));
                                    String artist = AppUtils.nonEmptyOrDefault(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST)));
                                    long duration = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION));

                                    holder.topText.setText(title);
                                    holder.middleLeftText.setText(album);
                                    holder.middleRightText.setText(AppUtils.formatDuration(duration));
                                    holder.bottomText.setText(artist);
                                }
                                cursor.close();
                            } else {
                                // Collapses doubled quotes again, because the result may be the
                                // raw path returned from the background lookup.
                                String strPath = ((String) result).replaceAll("''", "'");
                                File file = new File(strPath);
                                if (file.exists()) {
                                    String[] segments = strPath.split("/");
                                    holder.topText.setText(Utils.getFileName(file));
                                    // Shows the parent folder's name. For example,
                                    // "/sdcard/Music/song.mp3" splits into "", "sdcard", "Music",
                                    // "song.mp3", so "Music" is shown.
                                    holder.middleLeftText.setText(segments[segments.length - 2]);
                                    holder.middleRightText.setText("");
                                    holder.bottomText.setText("???");
                                } else {
                                    holder.topText.setText(R.string.file_not_found);
                                    holder.middleLeftText.setText("...");
                                    holder.middleRightText.setText("...");
                                    holder.bottomText.setText("...");
                                }
                            }

                            ArtworkLoader.loadArtwork(holder.albumArt, MusicLibraryPanel.LibraryType.Track, embeddedArtId);
                        }
                    });
                }
                else {
                    String title = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
                    String album = AppUtils.nonEmptyOrDefault(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM)));
                    String artist = AppUtils.nonEmptyOrDefault(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST)));
                    long duration = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION));

                    holder.topText.setText(title);
                    holder.middleLeftText.setText(album);
                    holder.middleRightText.setText(AppUtils.formatDuration(duration));
                    holder.bottomText.setText(artist);
                    // Album tracks show their 1-based number in place of artwork. The drawable and
                    // bitmap are cleared so that a recycled holder does not keep an old image.
                    if (depth == MusicLibraryPanel.Depth.ONE && type == MusicLibraryPanel.LibraryType.Album) {
                        holder.albumArt.setImageDrawable(null);
                        holder.albumArt.setImageBitmap(null);
                        holder.albumArt.setVisibility(INVISIBLE);
                        holder.serialNumber.setVisibility(VISIBLE);
                        holder.serialNumber.setText(String.format(Locale.US, "%d.", i + 1));
                    } else {
                        ArtworkLoader.loadArtwork(holder.albumArt, MusicLibraryPanel.LibraryType.Track, itemId);
                    }
                }
            }
            // Selection state is applied on every bind, because holders are recycled across
            // positions. The option button is hidden while multi-selection is active.
            holder.optionButton.setVisibility(PanelSelectedItemInfo.getInstance().isMultipleSelection() ? GONE : VISIBLE);
            holder.root.setBackgroundColor(
                getResources().getColor(
                    PanelSelectedItemInfo.getInstance().containsItem(type,
                            i
                    )
                    ?
                    R.color.listView_item_selected
                    :
                    R.color.listView_item_normal
                )
            );
        }
    }

    /**
     * Carries what a row's handlers need: the item id, the path or name shown in name, and the row
     * position.
     */
    public static class ItemTag {
        Object id;
        String name;
        int position;

        ItemTag(Object id, String name, int position) {
            this.id = id;
            this.name = name;
            this.position = position;
        }
    }

    /**
     * Holds the views of one row. Which text views are set depends on depth and type when the
     * holder is created: album grid items fill middleText, bottomLeftText and bottomMiddleText,
     * list items fill the middle-left, middle-right and bottom views, and the rest stay null.
     */
    public class ItemHolder extends RecyclerView.ViewHolder {
        ViewGroup root;
        XImageView albumArt;
        TextView serialNumber;
        ImageView optionButton;
        TextView topText;

        TextView middleText;//artist (album grid)
        TextView bottomLeftText;//numbering (album grid)
        TextView bottomMiddleText;//numsongs & minyear (album grid)

        TextView middleLeftText;
        TextView middleRightText;
        TextView bottomText;

        ItemHolder(ViewGroup root) {
            super(root);
            this.root = root;
            albumArt = root.findViewById(R.id.imageView_AlbumArt);
            serialNumber = root.findViewById(R.id.textView_SlNo);
            optionButton = root.findViewById(R.id.imageView_Option);
            topText = root.findViewById(R.id.textView_Top);

            // albumArt must exist in both item layouts, because it is initialized without a null
            // check.
            albumArt.initialize();

            // Root list rows may have no serial-number view, so it is null-checked here. Deeper
            // rows always have one, and they show it only for album tracks at depth ONE.
            if (depth == MusicLibraryPanel.Depth.ZERO) {
                if (serialNumber!=null) {
                    serialNumber.setVisibility(GONE);
                }
                if (isAlbumRoot()) {
                    middleText = root.findViewById(R.id.textView_Middle);
                    bottomLeftText = root.findViewById(R.id.textView_BottomLeft);
                    bottomMiddleText = root.findViewById(R.id.textView_BottomMiddle);
                }
                else {
                    middleLeftText = root.findViewById(R.id.textView_MiddleLeft);
                    middleRightText = root.findViewById(R.id.textView_MiddleRight);
                    bottomText = root.findViewById(R.id.textView_Bottom);
                }
            } else {
                if (type == MusicLibraryPanel.LibraryType.Album && depth == MusicLibraryPanel.Depth.ONE) {
                    serialNumber.setVisibility(VISIBLE);
                } else {
                    serialNumber.setVisibility(GONE);
                }
                middleLeftText = root.findViewById(R.id.textView_MiddleLeft);
                middleRightText = root.findViewById(R.id.textView_MiddleRight);
                bottomText = root.findViewById(R.id.textView_Bottom);
            }

            // Each click reads the tag set by the last bind, and then acts in one of three ways.
            // During multi-selection it toggles the row. On a Track page it plays all tracks from
            // this row. Otherwise it either opens the item (at depth ZERO) or queues the open
            // container starting from this row.
            root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ItemTag itemTag = (ItemTag) v.getTag();
                    PanelSelectedItemInfo info = PanelSelectedItemInfo.getInstance();
                    if (info.isMultipleSelection()) {
                        boolean added = info.updateSelection(type, depth, itemTag.id, itemTag.name, itemTag.position, depthOneId, depthTwoId);
                        v.setBackgroundColor(getResources().getColor(
                            added ?
                                    R.color.listView_item_selected :
                                    R.color.listView_item_normal
                        ));
                        // Deselecting the last item leaves selection mode, so the next click acts
                        // as a normal click.
                        if (info.getCount()==0) {
                            info.clearSelection();
                        }
                        return;
                    }

                    if (type == MusicLibraryPanel.LibraryType.Track) {
                        // No container ids are given for a Track-type queue. The row position and
                        // its path choose where playback starts.
                        PlaybackEngine.getInstance().setQueue(
                                null,
                                null,
                                MusicLibraryPanel.LibraryType.Track,
                                itemTag.position,
                                itemTag.name,
                                false,
                                true,
                            null
                        );
                        return;
                    }
                    if (depth == MusicLibraryPanel.Depth.ZERO) {
                        navigateTo(MusicLibraryPanel.Depth.ONE, itemTag.id);
                    } else {
                        Utils.log(String.format(Locale.US, "SetQueue : %d [%s]", itemTag.position, itemTag.name));
                        // The queue is the container now shown, depthOneId at ONE or depthTwoId at
                        // TWO, starting at the tapped row's position.
                        PlaybackEngine.getInstance().setQueue(
                                new Object[]{depth == MusicLibraryPanel.Depth.ONE ? depthOneId : depthTwoId},
                                null,
                                type,
                                itemTag.position,
                                itemTag.name,
                                false,
                                true,
                            null
                        );
                    }
                }
            });

            // A long click always adds or removes the row in the selection, whatever the current
            // mode, and consumes the event.
            root.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    ItemTag itemTag = (ItemTag) v.getTag();
                    boolean added = PanelSelectedItemInfo.getInstance().updateSelection(type, depth, itemTag.id, itemTag.name, itemTag.position, depthOneId, depthTwoId);
                    v.setBackgroundColor(getResources().getColor(
                            added ?
                                    R.color.listView_item_selected :
                                    R.color.listView_item_normal
                    ));
                    return true;
                }
            });

            optionButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The option button has its own copy of the tag from bind, so it needs no
                    // lookup through root.
                    ItemTag itemTag = (ItemTag) optionButton.getTag();
                    // The menu acts on the single item selected here, using the container id of
                    // the current level.
                    PanelSelectedItemInfo.getInstance().selectSingleItem(type, depth, itemTag.id, itemTag.name, itemTag.position, depthOneId, depthTwoId);
                    Object forDepthId = depth == MusicLibraryPanel.Depth.ZERO ? null :
                                    (depth == MusicLibraryPanel.Depth.ONE ? depthOneId : depthTwoId);
                    MusicLibraryPanel.createItemMenu(v, type, depth, forDepthId, itemTag.id, MusicLibraryPanel.getInstance().menuListener).show();
                }
            });
        }

        /**
         * Returns the first direct child of root whose class is exactly AffiliateBannerPager, or
         * null. It tells onBindViewHolder whether this recycled holder already carries the banner.
         */
        com.priribex.musicplayer3d.AffiliateBannerPager findBannerView() {
            com.priribex.musicplayer3d.AffiliateBannerPager affiliateBannerPager = null;
            if (root==null) return null;
            for (int i=0; i<root.getChildCount(); i++) {
                View childView = root.getChildAt(i);
                if (childView.getClass().equals(com.priribex.musicplayer3d.AffiliateBannerPager.class)) {
                    affiliateBannerPager = (com.priribex.musicplayer3d.AffiliateBannerPager) childView;
                    break;
                }
            }
            return affiliateBannerPager;
        }

        /**
         * The value is assigned to LayoutParams.height as is, so it must already be in pixels.
         * Setting the params again triggers a new layout.
         */
        void setHeight(int heightDP) {
            ViewGroup.LayoutParams params = root.getLayoutParams();
            params.height = heightDP;
            root.setLayoutParams(params);
        }

        /**
         * Both views get the same tag, so row clicks and the option button act on the same item.
         */
        void bind(ItemTag itemTag) {
            root.setTag(itemTag);
            optionButton.setTag(itemTag);
        }

        /**
         * Repeats the selection styling of onBindViewHolder for holders already on screen, so a
         * change of selection does not need a full rebind. The holder must have been bound once,
         * because the tag is read without a null check.
         */
        public void refreshSelection() {
            optionButton.setVisibility(PanelSelectedItemInfo.getInstance().isMultipleSelection() ? GONE : VISIBLE);
            ItemTag itemTag = (ItemTag) root.getTag();
            root.setBackgroundColor(getResources().getColor(
                    PanelSelectedItemInfo.getInstance().containsItem(type,
                            itemTag.position
                    )
                    ?
                    R.color.listView_item_selected
                    :
                    R.color.listView_item_normal
            ));
        }
    }

    public MusicLibraryPanel.Depth getCurrentDepth() {
        return depth;
    }

    /**
     * Casts whatever adapter is set. This is null after releaseCursor, which callers such as
     * releaseAdapter check for.
     */
    ItemAdapter getMyAdapter() {
        return (ItemAdapter) recyclerView.getAdapter();
    }

    public MusicLibraryPanel.LibraryType getType() {
        return type;
    }

    public ItemHolder getHolderAt(int position) {
        return (ItemHolder) recyclerView.a0(position);
    }

    /**
     * Counts the tracks and sums the duration of one playlist or genre off the main thread, then
     * writes them into a row's two text views. Staleness is checked before the query and again
     * before writing, so a rebound row never shows another item's numbers.
     */
    private static class CountTask extends AsyncTask<CountTask.CountParams, Void, CountTask.CountParams> {
        /**
         * An inner class of CountTask, so instances need a CountTask; createParams builds them
         * from the task that will run them.
         */
        class CountParams {
            MusicLibraryPanel.LibraryType type;
            TextView countView;
            TextView sizeView;
            long id;
            int trackCount;
            long duration;

            CountParams(MusicLibraryPanel.LibraryType type, TextView countView, TextView sizeView, long id) {
                this.type = type;
                this.countView = countView;
                this.sizeView = sizeView;
                this.id = id;
                // Tagging both views with the id marks which item they belong to now. A later bind
                // of the same views overwrites the tags, which makes this earlier work stale.
                countView.setTag(id);
                sizeView.setTag(id);
                trackCount = 0;
                duration = 0L;
            }
        }

        CountParams createParams(MusicLibraryPanel.LibraryType type, TextView countView, TextView sizeView, long id) {
            return new CountParams(type, countView, sizeView, id);
        }

        // the views may have been rebound to another item meanwhile
        boolean isStale(CountParams params) {
            // For example, a task started for id 7 finds a tag of 9 after the row was rebound to
            // item 9, so it is stale and its result is dropped.
            return (long)params.countView.getTag() != params.id;
        }

        @Override
        protected CountParams doInBackground(CountParams... works) {
            CountParams work = works[0];
            // Skips the query when the row has already moved on before the task started.
            if (isStale(work)) return null;
            work.trackCount = 0;
            work.duration = 0L;
            MediaQueries.QueryResult result = null;
            if (work.type == MusicLibraryPanel.LibraryType.Genre) {
                result = MediaQueries.loadGenre(work.id);
            } else if (work.type == MusicLibraryPanel.LibraryType.Playlist) {
                result = MediaQueries.loadPlaylist(work.id);
            }
            if (result!=null && result.cursor!=null) {
                // An empty cursor keeps trackCount at 0. The cursor is closed either way, because
                // only its count and the result's duration are kept.
                if (result.cursor.moveToFirst()) {
                    work.trackCount = result.cursor.getCount();
                }
                result.cursor.close();
            }
            work.duration = result.duration;
            return work;
        }

        @Override
        protected void onPostExecute(CountParams work) {
            if (work==null) return;
            // Checks again, because the row may have been rebound while the query ran.
            if (isStale(work)) return;
            // The plural is used only above one, so a count of 0 or 1 is shown as singular, for
            // example "0 track".
            work.countView.setText(String.format(Locale.US, "%d %s", work.trackCount, AppUtils.getStringById(work.trackCount>1 ? R.string.tracks : R.string.track)));
            // The playlist id -100 gets an empty duration field instead of a formatted duration.
            if (work.type == MusicLibraryPanel.LibraryType.Playlist && work.id == -100L) {
                work.sizeView.setText("");
            }
            else {
                work.sizeView.setText(AppUtils.formatDuration(work.duration));
            }
        }
    }
}
