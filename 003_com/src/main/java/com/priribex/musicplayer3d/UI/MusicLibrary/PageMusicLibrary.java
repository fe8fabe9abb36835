/*
 * Shows one music library category as a scrollable list or album grid. The user can drill from the
 * category list (depth zero) into one item's tracks (depth one), and from an artist into one of
 * its albums (depth two). Radio and folder pages only host their own child panel; every other type
 * inflates a recycler view, a header, a create-playlist panel and a progress bar. navigate and
 * goBack change the depth, type and ids, then loadContent swaps in a fresh LibraryAdapter: depth
 * zero takes a shared cursor at once, while deeper levels load one asynchronously and drop results
 * that no longer match the page. The adapter binds rows from the cursor, starts background lookups
 * for counts, durations or path-only playlist entries, and routes taps into selection, navigation
 * or playback; the depth-zero scroll position is saved per type when scrolling stops and restored
 * after the first layout.
 */
package com.priribex.musicplayer3d.UI.MusicLibrary;

import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.os.AsyncTask;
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
import com.priribex.library.LibraryUtils;
import com.priribex.musicplayer3d.AffiliateBanner;
import com.priribex.musicplayer3d.AppService;
import com.priribex.musicplayer3d.AppUtils;
import com.priribex.musicplayer3d.CursorLoader;
import com.priribex.musicplayer3d.Engine;
import com.priribex.musicplayer3d.Preferences;
import com.priribex.musicplayer3d.R;
import com.priribex.musicplayer3d.UI.ArtLoader;
import com.priribex.musicplayer3d.UI.XControls.XImageView;

import java.io.File;
import java.util.Locale;

import playlist.PlaylistTable;

public class PageMusicLibrary extends RelativeLayout {

    /**
     * Position of this page among the library pages, given by the creator; it is -1 only until the
     * constructor assigns it.
     */
    public int pageIndex = -1;

    /**
     * Not final. Opening an album from an artist switches it to Album at depth two, and going back
     * restores Artist, so it describes what is shown now rather than the page's original category.
     */
    private PanelMusicLibrary.MusicLibraryType type;
    /**
     * Current drill level: ZERO is the category list, ONE is one item's tracks, TWO is an album
     * reached from an artist.
     */
    private PanelMusicLibrary.DepthLevel depth = PanelMusicLibrary.DepthLevel.ZERO;
    private Object rootId = null;
    /**
     * Key of the item opened at depth one. It is a Long for playlist, album, artist and genre, and
     * a String for composer and year, matching the casts in buildCursor and onBindViewHolder. It
     * stays set at depth two, so going back reloads the same artist.
     */
    private Object depthOneId = null;
    /**
     * Album id opened from an artist; only meaningful while depth is TWO.
     */
    private Object depthTwoId = null;

    /**
     * First visible row of the category list. It is updated when scrolling settles and before
     * navigate leaves for depth one, and loadContent scrolls back to it, so returning from an item
     * lands where the list was.
     */
    private int zeroScrollPosition = 0;
    /**
     * The depth-one, header and depth-two positions below are recorded by the scroll listener and
     * by navigate before moving one level deeper.
     */
    private int oneScrollPosition = 0;
    private int headerScrollPosition = 0;
    private int twoScrollPosition = 0;

    /**
     * Stays null on radio and folder pages, as do progressBar, header and createPlaylistPanel, so
     * any method touching these views must only run for the other types.
     */
    private FastScrollRecyclerView recyclerView;
    private ProgressBar progressBar;
    private PanelHeader header = null;
    private PanelCreatePlaylist createPlaylistPanel = null;

    /**
     * Radio and folder pages add a single child panel and stop here. Other types inflate the list
     * layout, wire up the header and the create-playlist panel, and wait for the first layout
     * before loading content.
     */
    public PageMusicLibrary(Context context, PanelMusicLibrary.MusicLibraryType type, int pageIndex) {
        super(context);
        this.type = type;
        this.pageIndex = pageIndex;

        if (type == PanelMusicLibrary.MusicLibraryType.Radio) {
            final PanelRadio panelRadio = new PanelRadio(getContext(), null);
            addView(panelRadio);
        } else if (type == PanelMusicLibrary.MusicLibraryType.Folder) {
            final PanelFolderBrowser panelFolderBrowser = new PanelFolderBrowser(getContext(), null);
            addView(panelFolderBrowser);
        } else {
            final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            //noinspection ConstantConditions
            inflater.inflate(R.layout.page_music_library, this, true);

            recyclerView = (FastScrollRecyclerView) findViewById(R.id.recyclerView);
            // Declares that adapter changes never resize the recycler itself, so RecyclerView can
            // skip relaying out its own bounds when rows change.
            recyclerView.setHasFixedSize(true);
            if (isAlbumGrid()) {
                // Initial column count only; loadContent installs a new GridLayoutManager sized by
                // orientation, 3 columns in portrait and 4 in landscape.
                final int gridColumns = (AppUtils.isTablet() ? 3 : 4);
                recyclerView.setLayoutManager(new GridLayoutManager(getContext(), gridColumns));
            } else {
                recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            }
            // The listener saves the first visible row whenever scrolling comes to rest.
            recyclerView.addOnScrollListener(scrollListener);

            header = (PanelHeader) findViewById(R.id.panelHeader);
            // Track pages never leave depth zero, because navigate returns early for them. Their
            // header view is removed from the layout, but the field stays set so updateHeader can
            // still hide it without a null check.
            if (type == PanelMusicLibrary.MusicLibraryType.Track) {
                this.removeView(header);
            } else {
                header.setParentPage(this);
            }
            createPlaylistPanel = (PanelCreatePlaylist) findViewById(R.id.panelCreatePlaylist);
            // Creating a playlist reloads the page so the new entry appears in the list.
            createPlaylistPanel.setListener(new PanelCreatePlaylist.PlaylistCreatedListener() {
                @Override
                public void onPlaylistCreated(String playlistName) {
                    loadContent();
                }
            });
            progressBar = (ProgressBar) findViewById(R.id.progressBar);
            // The spinner stays visible until loadContent has a result; on an error it is set to
            // INVISIBLE.
            progressBar.setVisibility(View.VISIBLE);

            // At depth zero this hides the header and shows the create-playlist panel only for
            // playlists.
            updateHeader(null);

            this.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    // The listener removes itself on the first call. Loading and scroll
                    // restoration therefore happen once, after the page has a size, and later
                    // layout passes do not reload.
                    PageMusicLibrary.this.removeOnLayoutChangeListener(this);
                    PanelMusicLibrary.getInstance().refreshPageChrome(PageMusicLibrary.this);
                    loadContent();

                    // Reads back the per-type preference that the scroll listener writes when a
                    // depth-zero scroll stops, so the list reopens at the row last seen.
                    int focusPosition;
                    if (type == PanelMusicLibrary.MusicLibraryType.Track) {
                        //noinspection ConstantConditions
                        focusPosition = Preferences.getInstance(PageMusicLibrary.this.getContext()).get(Preferences.PrefKey.MusicLibrary_FVI_DO_TRACK, Integer.class);
                    } else if (type == PanelMusicLibrary.MusicLibraryType.Album) {
                        //noinspection ConstantConditions
                        focusPosition = Preferences.getInstance(PageMusicLibrary.this.getContext()).get(Preferences.PrefKey.MusicLibrary_FVI_DO_ALBUM, Integer.class);
                    } else if (type == PanelMusicLibrary.MusicLibraryType.Artist) {
                        //noinspection ConstantConditions
                        focusPosition = Preferences.getInstance(PageMusicLibrary.this.getContext()).get(Preferences.PrefKey.MusicLibrary_FVI_DO_ARTIST, Integer.class);
                    } else if (type == PanelMusicLibrary.MusicLibraryType.Genre) {
                        //noinspection ConstantConditions
                        focusPosition = Preferences.getInstance(PageMusicLibrary.this.getContext()).get(Preferences.PrefKey.MusicLibrary_FVI_DO_GENRE, Integer.class);
                    } else if (type == PanelMusicLibrary.MusicLibraryType.Composer) {
                        //noinspection ConstantConditions
                        focusPosition = Preferences.getInstance(PageMusicLibrary.this.getContext()).get(Preferences.PrefKey.MusicLibrary_FVI_DO_COMPOSER, Integer.class);
                    } else if (type == PanelMusicLibrary.MusicLibraryType.Year) {
                        //noinspection ConstantConditions
                        focusPosition = Preferences.getInstance(PageMusicLibrary.this.getContext()).get(Preferences.PrefKey.MusicLibrary_FVI_DO_YEAR, Integer.class);
                    } else if (type == PanelMusicLibrary.MusicLibraryType.Playlist) {
                        //noinspection ConstantConditions
                        focusPosition = Preferences.getInstance(PageMusicLibrary.this.getContext()).get(Preferences.PrefKey.MusicLibrary_FVI_DO_PLAYLIST, Integer.class);
                    } else {
                        focusPosition = 0;
                    }
                    // Runs after loadContent, which at depth zero sets the adapter synchronously
                    // and scrolls to zeroScrollPosition (0 on a new page). This call then
                    // overrides that with the saved preference value.
                    recyclerOf(PageMusicLibrary.this).scrollToPosition(focusPosition);
                }
            });
        }
    }

    // Builds a cursor over the given items; a track list without ids falls back to all tracks.
    public static Cursor buildCursor(Object[] ids, String[] paths, PanelMusicLibrary.MusicLibraryType type) {
        Cursor cursor;
        if (type == PanelMusicLibrary.MusicLibraryType.Track) {
            if (ids == null) {
                // Null ids on a track list mean the whole track library.
                cursor = CursorLoader.queryAllTracks();
            } else {
                // Each row pairs a 0-based play order with one path, and paths needs at least
                // ids.length entries. For example, two ids with paths {"/a.mp3", "/b.mp3"} give
                // rows (0, "/a.mp3") and (1, "/b.mp3"). The id values themselves are not stored in
                // the cursor.
                MatrixCursor matrixCursor = new MatrixCursor(new String[]{PlaylistTable.Column.PLAY_ORDER.getName(), PlaylistTable.Column.DATA.getName()});
                for (int i = 0; i < ids.length; i++) {
                    matrixCursor.addRow(new Object[]{i, paths[i]});
                }
                cursor = matrixCursor;
            }
        } else {
            // Other types need at least one id: null or empty gives a null cursor. A non-null
            // empty array for tracks instead gives an empty MatrixCursor.
            if (ids == null || ids.length == 0) {
                return null;
            }
            // One query per id. They are merged in array order, so every row of the first item
            // comes before any row of the second.
            Cursor[] cursors = new Cursor[ids.length];
            for (int i = 0; i < ids.length; i++) {
                if (type == PanelMusicLibrary.MusicLibraryType.Playlist) {
                    cursors[i] = CursorLoader.queryPlaylist((Long) ids[i]).cursor;
                } else if (type == PanelMusicLibrary.MusicLibraryType.Album) {
                    cursors[i] = CursorLoader.queryAlbum((Long) ids[i]).cursor;
                } else if (type == PanelMusicLibrary.MusicLibraryType.Artist) {
                    cursors[i] = CursorLoader.queryArtist((Long) ids[i]).cursor;
                } else if (type == PanelMusicLibrary.MusicLibraryType.Genre) {
                    cursors[i] = CursorLoader.queryGenre((Long) ids[i]).cursor;
                } else if (type == PanelMusicLibrary.MusicLibraryType.Composer || type == PanelMusicLibrary.MusicLibraryType.Year) {
                    // Composers and years share one string-keyed query, and the boolean selects
                    // composer.
                    cursors[i] = CursorLoader.queryComposerOrYear(type == PanelMusicLibrary.MusicLibraryType.Composer, (String) ids[i]).cursor;
                }
            }
            // MergeCursor exposes the parts as one sequence of rows, and closing it closes every
            // part.
            cursor = new MergeCursor(cursors);
        }
        return cursor;
    }

    /**
     * Returns -1 when no layout manager is set. The checks compare exact classes, so a subclass of
     * either manager yields 0 rather than a real position.
     */
    public int getFirstVisibleItemPosition() {
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (layoutManager == null) {
            return -1;
        }
        if (layoutManager.getClass().equals(GridLayoutManager.class)) {
            return ((GridLayoutManager) layoutManager).findFirstVisibleItemPosition();
        } else if (layoutManager.getClass().equals(LinearLayoutManager.class)) {
            return ((LinearLayoutManager) layoutManager).findFirstVisibleItemPosition();
        } else {
            return 0;
        }
    }

    /**
     * Picks the cast from isAlbumGrid. It relies on loadContent having installed a
     * GridLayoutManager whenever isAlbumGrid is true, and a linear one otherwise.
     */
    public int getLastVisibleItemPosition() {
        if (recyclerView.getLayoutManager() == null) {
            return -1;
        }
        if (isAlbumGrid()) {
            return ((GridLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition();
        } else {
            return ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition();
        }
    }

    /**
     * Only the idle state does any work. When a scroll stops, the first visible row is stored for
     * the current depth; at depth zero it is also written to a per-type preference key, which the
     * constructor reads back after the first layout.
     */
    RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            switch (newState) {
                case RecyclerView.SCROLL_STATE_DRAGGING:
                    break;

                case RecyclerView.SCROLL_STATE_IDLE:
                    if (depthOf(PageMusicLibrary.this) == PanelMusicLibrary.DepthLevel.ZERO) {
                        zeroScrollPosition = getFirstVisibleItemPosition();
                        if (typeOf(PageMusicLibrary.this) == PanelMusicLibrary.MusicLibraryType.Track) {
                            Preferences.getInstance(getContext()).put(Preferences.PrefKey.MusicLibrary_FVI_DO_TRACK, zeroScrollOf(PageMusicLibrary.this), true);
                        } else if (typeOf(PageMusicLibrary.this) == PanelMusicLibrary.MusicLibraryType.Album) {
                            Preferences.getInstance(getContext()).put(Preferences.PrefKey.MusicLibrary_FVI_DO_ALBUM, zeroScrollOf(PageMusicLibrary.this), true);
                        } else if (typeOf(PageMusicLibrary.this) == PanelMusicLibrary.MusicLibraryType.Artist) {
                            Preferences.getInstance(getContext()).put(Preferences.PrefKey.MusicLibrary_FVI_DO_ARTIST, zeroScrollOf(PageMusicLibrary.this), true);
                        } else if (typeOf(PageMusicLibrary.this) == PanelMusicLibrary.MusicLibraryType.Genre) {
                            Preferences.getInstance(getContext()).put(Preferences.PrefKey.MusicLibrary_FVI_DO_GENRE, zeroScrollOf(PageMusicLibrary.this), true);
                        } else if (typeOf(PageMusicLibrary.this) == PanelMusicLibrary.MusicLibraryType.Composer) {
                            Preferences.getInstance(getContext()).put(Preferences.PrefKey.MusicLibrary_FVI_DO_COMPOSER, zeroScrollOf(PageMusicLibrary.this), true);
                        } else if (typeOf(PageMusicLibrary.this) == PanelMusicLibrary.MusicLibraryType.Year) {
                            Preferences.getInstance(getContext()).put(Preferences.PrefKey.MusicLibrary_FVI_DO_YEAR, zeroScrollOf(PageMusicLibrary.this), true);
                        } else if (typeOf(PageMusicLibrary.this) == PanelMusicLibrary.MusicLibraryType.Playlist) {
                            Preferences.getInstance(getContext()).put(Preferences.PrefKey.MusicLibrary_FVI_DO_PLAYLIST, zeroScrollOf(PageMusicLibrary.this), true);
                        }
                    } else if (depthOf(PageMusicLibrary.this) == PanelMusicLibrary.DepthLevel.ONE) {
                        // Deeper positions are kept only in memory and are never written to
                        // preferences.
                        oneScrollPosition = getFirstVisibleItemPosition();
                    } else if (depthOf(PageMusicLibrary.this) == PanelMusicLibrary.DepthLevel.TWO) {
                        twoScrollPosition = getFirstVisibleItemPosition();
                    }
                    break;

                case RecyclerView.SCROLL_STATE_SETTLING:
                    break;
            }
        }
    };

    public PanelMusicLibrary.DepthLevel getCurrentDepth() {
        return depth;
    }

    /**
     * While at depth two this returns Album, not Artist.
     */
    public PanelMusicLibrary.MusicLibraryType getType() {
        return type;
    }

    /**
     * Moves between depths. Only ZERO to ONE, ONE to ZERO, ONE to TWO (artists only) and TWO to
     * ONE change anything; other destinations are ignored. itemId is used only when going deeper,
     * and going back keeps the stored ids.
     */
    public void navigate(PanelMusicLibrary.DepthLevel destination, Object itemId) {
        if (type == PanelMusicLibrary.MusicLibraryType.Radio || type == PanelMusicLibrary.MusicLibraryType.Folder) {
            return;
        } else if (type == PanelMusicLibrary.MusicLibraryType.Track) {
            return;
        }

        // Any multi-selection is cleared before the depth checks, even when the requested move is
        // then ignored.
        PanelSelectedItemInfo.getInstance().clear();

        if (depth == PanelMusicLibrary.DepthLevel.ZERO) {
            if (destination == PanelMusicLibrary.DepthLevel.ONE) {
                // Saves the list position before leaving so the way back can restore it.
                zeroScrollPosition = getFirstVisibleItemPosition();
                depth = PanelMusicLibrary.DepthLevel.ONE;
                depthOneId = itemId;
                PanelMusicLibrary.getInstance().refreshPageChrome(this);
                loadContent();
            }
        } else if (depth == PanelMusicLibrary.DepthLevel.ONE) {
            if (destination == PanelMusicLibrary.DepthLevel.ZERO) {
                // depthOneId is left set; getDepthId ignores it at depth zero. loadContent then
                // restores zeroScrollPosition.
                depth = PanelMusicLibrary.DepthLevel.ZERO;
                loadContent();
            }
            if (destination == PanelMusicLibrary.DepthLevel.TWO) {
                // Only artists have a second level. For other types this returns after the
                // selection has already been cleared.
                if (type != PanelMusicLibrary.MusicLibraryType.Artist) {
                    return;
                }
                oneScrollPosition = getFirstVisibleItemPosition();
                // The header's own first visible position is saved along with the list position.
                headerScrollPosition = header.getFirstVisibleItemPosition();
                // From here on the page behaves as an album track list, but with depth TWO and the
                // album id held in depthTwoId.
                type = PanelMusicLibrary.MusicLibraryType.Album;
                depth = PanelMusicLibrary.DepthLevel.TWO;
                depthTwoId = itemId;
                loadContent();
            }
        } else if (depth == PanelMusicLibrary.DepthLevel.TWO) {
            // Back from an album opened through an artist: type returns to Artist and depth to
            // ONE, and depthOneId still holds the artist, so the reload shows the same artist.
            // destination is not checked here, so any call at depth two goes back exactly one
            // level.
            type = PanelMusicLibrary.MusicLibraryType.Artist;
            depth = PanelMusicLibrary.DepthLevel.ONE;
            loadContent();
        }
    }

    /**
     * True only for the album category list; every deeper level and every other type uses a
     * vertical list.
     */
    private boolean isAlbumGrid() {
        return depth == PanelMusicLibrary.DepthLevel.ZERO && type == PanelMusicLibrary.MusicLibraryType.Album;
    }

    /**
     * Null before the first setAdapterCursor and after releaseAdapter, because releaseCursor
     * detaches the adapter.
     */
    LibraryAdapter getMyAdapter() {
        return (LibraryAdapter) recyclerView.getAdapter();
    }

    /**
     * Null when the row at that adapter position is not currently laid out.
     */
    public ItemViewHolder getViewHolder(int position) {
        return (ItemViewHolder) recyclerView.findViewHolderForAdapterPosition(position);
    }

    /**
     * Refreshes the page chrome, then shows either the create-playlist panel (playlists at depth
     * zero) or the header, styled and sized for the current type and filled with headerInfo. Any
     * exception is logged rather than thrown, so a failure part way through leaves the panels as
     * they were at that point.
     */
    public void updateHeader(Object headerInfo) {
        try {
            PanelMusicLibrary.getInstance().refreshPageChrome(this);
            if (depth == PanelMusicLibrary.DepthLevel.ZERO) {
                if (type == PanelMusicLibrary.MusicLibraryType.Playlist) {
                    createPlaylistPanel.setVisibility(VISIBLE);
                } else {
                    createPlaylistPanel.setVisibility(GONE);
                }
                header.setVisibility(GONE);
            } else {
                // Types without a header return here, leaving the visibility of the header and the
                // create-playlist panel unchanged.
                if (!PanelHeader.hasHeader(type)) {
                    return;
                }
                createPlaylistPanel.setVisibility(GONE);
                // Size in dp: album 200, artist -2, and others 150 on tablets or 200 on phones.
                // Negative values pass through unconverted because -2 is
                // ViewGroup.LayoutParams.WRAP_CONTENT and must not be scaled.
                int size;
                if (type == PanelMusicLibrary.MusicLibraryType.Album) {
                    size = 200;
                } else if (type == PanelMusicLibrary.MusicLibraryType.Artist) {
                    size = -2;
                } else {
                    if (AppUtils.isTablet()) {
                        size = 150;
                    } else {
                        size = 200;
                    }
                }
                // Tablets set the header's height and phones set its width. For example, an album
                // on a phone gets width dp(200), and an artist gets WRAP_CONTENT on either axis.
                if (AppUtils.isTablet()) {
                    header.getLayoutParams().height = size < 0 ? size : LibraryUtils.dp(size);
                } else {
                    header.getLayoutParams().width = size < 0 ? size : LibraryUtils.dp(size);
                }
                header.setHeaderStyle(type);
                header.setVisibility(VISIBLE);
                header.setData(headerInfo);
            }
        } catch (Exception e) {
            AppUtils.logError(e);
        }
    }

    /**
     * Returns the id of the item open at the current depth, or null at depth zero. Old ids stay
     * stored after going back, so this method, not the raw fields, tells which id is in effect.
     */
    public Object getDepthId() {
        if (depth == PanelMusicLibrary.DepthLevel.ZERO) {
            return null;
        } else if (depth == PanelMusicLibrary.DepthLevel.ONE) {
            return depthOneId;
        } else if (depth == PanelMusicLibrary.DepthLevel.TWO) {
            return depthTwoId;
        }
        return null;
    }

    /**
     * Detaches the adapter and closes its cursor if the adapter owns it; does nothing when no
     * adapter is set.
     */
    void releaseAdapter() {
        LibraryAdapter adapter = getMyAdapter();
        if (adapter != null) {
            adapter.releaseCursor();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Radio and folder pages have no recycler or adapter to release.
        if (type != PanelMusicLibrary.MusicLibraryType.Radio && type != PanelMusicLibrary.MusicLibraryType.Folder) {
            releaseAdapter();
        }
    }

    /**
     * Returns true when the back press was used. A folder page defers to its browser. Otherwise an
     * active selection is cleared before any depth change, and only then does depth ONE go to ZERO
     * or TWO go to ONE. Depth zero with no selection returns false and leaves the press unhandled.
     */
    public boolean goBack() {
        if (type == PanelMusicLibrary.MusicLibraryType.Radio) {
            return false;
        } else if (type == PanelMusicLibrary.MusicLibraryType.Folder) {
            // The folder browser is the page's only child, added in the constructor.
            final PanelFolderBrowser panelFolderBrowser = (PanelFolderBrowser) getChildAt(0);
            return panelFolderBrowser.goUp();
        }

        if (PanelSelectedItemInfo.getInstance().hasSelection()) {
            PanelSelectedItemInfo.getInstance().clear();
            return true;
        } else if (depth == PanelMusicLibrary.DepthLevel.ZERO) {
            return false;
        } else if (depth == PanelMusicLibrary.DepthLevel.ONE) {
            navigate(PanelMusicLibrary.DepthLevel.ZERO, null);
            return true;
        } else if (depth == PanelMusicLibrary.DepthLevel.TWO) {
            navigate(PanelMusicLibrary.DepthLevel.ONE, null);
            return true;
        }
        return false;
    }

    public void loadContent() {
        // Closes the previous owned cursor and detaches the old adapter first, so no row binds
        // against a cursor that is about to be replaced.
        releaseAdapter();
        if (progressBar.getVisibility() != VISIBLE) {
            progressBar.setVisibility(VISIBLE);
        }

        // Depth zero is loaded synchronously from the panel's shared cursor.
        if (depth == PanelMusicLibrary.DepthLevel.ZERO) {
            updateHeader(null);

            // The layout manager is rebuilt on every load because grid versus list depends on
            // depth and type, both of which navigate may have changed.
            if (isAlbumGrid()) {
                final Configuration configuration = getContext().getResources().getConfiguration();
                // Portrait gets 3 columns and landscape 4.
                final int gridColumns = (configuration.orientation == Configuration.ORIENTATION_PORTRAIT ? 3 : 4);
                recyclerView.setLayoutManager(new GridLayoutManager(getContext(), gridColumns));
            } else {
                recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            }
            // Called before the adapter is set; a linear or grid manager keeps the position
            // pending and applies it on the next layout.
            recyclerView.scrollToPosition(zeroScrollPosition);

            PanelMusicLibrary.getInstance().refreshPageChrome(this);
            progressBar.setVisibility(GONE);
            // false: the cursor comes from PanelMusicLibrary.queryCursor and is not closed by this
            // page when its adapter is released.
            setAdapterCursor(PanelMusicLibrary.getInstance().queryCursor(type), false);
        } else {
            // Loaded asynchronously. A result whose request no longer matches the page's depth,
            // type and ids is discarded.
            final PanelMusicLibrary.DepthLevel requestDepth = depth;
            // Snapshot of the request, compared against the live fields when the result arrives.
            final PanelMusicLibrary.MusicLibraryType requestType = type;
            final Object requestOneId = depthOneId;
            final Object requestTwoId = depthTwoId;
            CursorLoader.loadCursor(type, depth, depthOneId, depthTwoId, new CursorLoader.CursorLoaderCallback() {
                @Override
                public void onLoaded(PanelMusicLibrary.MusicLibraryType type, Cursor cursor, long totalDuration, String name, int year) {
                    // The live fields are compared by reference with the snapshot. Any navigation
                    // between the request and the result therefore discards this cursor, even a
                    // return to the same item under a new key object. The cursor is closed here
                    // because no adapter will own it.
                    if (depthOf(PageMusicLibrary.this) != requestDepth || typeOf(PageMusicLibrary.this) != requestType
                            || depthOneIdOf(PageMusicLibrary.this) != requestOneId || depthTwoIdOf(PageMusicLibrary.this) != requestTwoId) {
                        if (cursor != null) {
                            cursor.close();
                        }
                        return;
                    }
                    progressBarOf(PageMusicLibrary.this).setVisibility(GONE);

                    if (depthOf(PageMusicLibrary.this) == PanelMusicLibrary.DepthLevel.ONE) {
                        final Object headerInfo;
                        // Album and artist headers cast the depth-one id to Long, and the artist
                        // header is given 0 for its year.
                        if (typeOf(PageMusicLibrary.this) == PanelMusicLibrary.MusicLibraryType.Album) {
                            headerInfo = new PanelHeader.AlbumHeaderInfo((Long) depthOneIdOf(PageMusicLibrary.this),
                                    name,
                                    cursor.getCount(),
                                    totalDuration,
                                    year);
                        } else if (typeOf(PageMusicLibrary.this) == PanelMusicLibrary.MusicLibraryType.Artist) {
                            headerInfo = new PanelHeader.ArtistHeaderInfo((Long) depthOneIdOf(PageMusicLibrary.this),
                                    name,
                                    cursor.getCount(),
                                    totalDuration,
                                    0);
                        } else {
                            // Only the default header passes the name through orUnknown; album and
                            // artist names are passed as they come.
                            headerInfo = new PanelHeader.DefaultHeaderInfo(
                                    depthOneIdOf(PageMusicLibrary.this),
                                    AppUtils.orUnknown(name),
                                    cursor.getCount(),
                                    totalDuration
                            );
                        }
                        updateHeader(headerInfo);
                        // Depth one always uses a vertical list. Depth two keeps this manager,
                        // since no other one is installed for it.
                        recyclerOf(PageMusicLibrary.this).setLayoutManager(new LinearLayoutManager(getContext()));
                    } else if (depthOf(PageMusicLibrary.this) == PanelMusicLibrary.DepthLevel.TWO) {
                        // Depth two is always an album opened from an artist, so its header
                        // describes the album held in depthTwoId.
                        PanelHeader.AlbumHeaderInfo headerInfo = new PanelHeader.AlbumHeaderInfo(
                                (Long) depthTwoIdOf(PageMusicLibrary.this),
                                name,
                                cursor.getCount(),
                                totalDuration,
                                year
                        );
                        updateHeader(headerInfo);
                    }
                    // true: the adapter owns this cursor and closes it when it is replaced or the
                    // page is detached.
                    setAdapterCursor(cursor, true);
                }

                @Override
                public void onLoadedAll(PanelMusicLibrary.MusicLibraryType[] types, Cursor[] cursors) {

                }

                @Override
                public void onError(PanelMusicLibrary.MusicLibraryType type, Exception e) {
                    AppUtils.logError(e);
                    progressBarOf(PageMusicLibrary.this).setVisibility(INVISIBLE);
                    LibraryUtils.toast(getContext(), e.getMessage(), Toast.LENGTH_SHORT);
                }
            });
        }
    }

    /**
     * closeCursorOnExit becomes the adapter's ownsCursor flag. Releasing first matters when this
     * is called directly, because otherwise the old adapter's owned cursor would stay open.
     */
    public void setAdapterCursor(Cursor cursor, boolean closeCursorOnExit) {
        releaseAdapter();
        recyclerView.setAdapter(new LibraryAdapter(cursor, closeCursorOnExit));
        getMyAdapter().notifyDataSetChanged();
    }

    /**
     * Static accessors for the page's fields. The listeners, the adapter and the holder call them
     * with PageMusicLibrary.this, so they read the current values at each call rather than copies
     * taken when they were created.
     */
    static PanelMusicLibrary.DepthLevel depthOf(PageMusicLibrary page) {
        return page.depth;
    }

    static int zeroScrollOf(PageMusicLibrary page) {
        return page.zeroScrollPosition;
    }

    static Object depthOneIdOf(PageMusicLibrary page) {
        return page.depthOneId;
    }

    static Object depthTwoIdOf(PageMusicLibrary page) {
        return page.depthTwoId;
    }

    static ProgressBar progressBarOf(PageMusicLibrary page) {
        return page.progressBar;
    }

    static FastScrollRecyclerView recyclerOf(PageMusicLibrary page) {
        return page.recyclerView;
    }

    static PanelMusicLibrary.MusicLibraryType typeOf(PageMusicLibrary page) {
        return page.type;
    }

    static boolean isGridLayoutOf(PageMusicLibrary page) {
        return page.isAlbumGrid();
    }

    /**
     * Holds one row's views. Which text views are looked up depends on the depth and layout when
     * the holder is created; the rest stay null, so binding must use the set that matches.
     */
    public class ItemViewHolder extends RecyclerView.ViewHolder {

        ViewGroup rootView;
        XImageView albumArt;
        TextView slNoText;
        TextView topText;

        TextView middleText;
        TextView bottomLeftText;
        TextView bottomMiddleText;

        TextView middleLeftText;
        TextView middleRightText;
        TextView bottomText;

        ImageView optionButton;

        ItemViewHolder(final ViewGroup itemView) {
            super(itemView);
            rootView = itemView;
            albumArt = (XImageView) itemView.findViewById(R.id.imageView_AlbumArt);
            slNoText = (TextView) itemView.findViewById(R.id.textView_SlNo);
            optionButton = (ImageView) itemView.findViewById(R.id.imageView_Option);
            topText = (TextView) itemView.findViewById(R.id.textView_Top);

            albumArt.reset();

            if (depthOf(PageMusicLibrary.this) == PanelMusicLibrary.DepthLevel.ZERO) {
                // slNoText is null-checked only on this depth-zero path. Deeper levels always use
                // the list layout and dereference it directly.
                if (slNoText != null) {
                    slNoText.setVisibility(GONE);
                }
                if (isGridLayoutOf(PageMusicLibrary.this)) {
                    middleText = (TextView) itemView.findViewById(R.id.textView_Middle);
                    bottomLeftText = (TextView) itemView.findViewById(R.id.textView_BottomLeft);
                    bottomMiddleText = (TextView) itemView.findViewById(R.id.textView_BottomMiddle);
                } else {
                    middleLeftText = (TextView) itemView.findViewById(R.id.textView_MiddleLeft);
                    middleRightText = (TextView) itemView.findViewById(R.id.textView_MiddleRight);
                    bottomText = (TextView) itemView.findViewById(R.id.textView_Bottom);
                }
            } else {
                // Serial numbers show only in an album's track list at depth one; depth two,
                // although its type is also Album, hides them.
                if (typeOf(PageMusicLibrary.this) == PanelMusicLibrary.MusicLibraryType.Album && depthOf(PageMusicLibrary.this) == PanelMusicLibrary.DepthLevel.ONE) {
                    slNoText.setVisibility(VISIBLE);
                } else {
                    slNoText.setVisibility(GONE);
                }
                middleLeftText = (TextView) itemView.findViewById(R.id.textView_MiddleLeft);
                middleRightText = (TextView) itemView.findViewById(R.id.textView_MiddleRight);
                bottomText = (TextView) itemView.findViewById(R.id.textView_Bottom);
            }

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View clickedView) {
                    final ItemTag clickedItemTag = (ItemTag) clickedView.getTag();
                    final PanelSelectedItemInfo selectedItemInfo = PanelSelectedItemInfo.getInstance();
                    // While any selection exists, taps toggle selection instead of opening or
                    // playing, and the returned state sets the background to match.
                    if (selectedItemInfo.hasSelection()) {
                        final boolean isNowSelected = selectedItemInfo.toggleSelection(
                                typeOf(PageMusicLibrary.this),
                                depthOf(PageMusicLibrary.this),
                                clickedItemTag.itemKey,
                                clickedItemTag.dataPath,
                                clickedItemTag.position,
                                depthOneIdOf(PageMusicLibrary.this),
                                depthTwoIdOf(PageMusicLibrary.this)
                        );
                        if (isNowSelected) {
                            clickedView.setBackgroundColor(getResources().getColor(R.color.listView_item_selected));
                        } else {
                            clickedView.setBackgroundColor(getResources().getColor(R.color.listView_item_normal));
                        }
                        // Deselecting the last item clears the selection state, so the next tap
                        // plays or navigates again.
                        if (selectedItemInfo.getCount() == 0) {
                            selectedItemInfo.clear();
                        }
                    } else {
                        // Track page: the queue gets no ids, the Track type, and the tapped row's
                        // position and path as its starting point.
                        if (typeOf(PageMusicLibrary.this) == PanelMusicLibrary.MusicLibraryType.Track) {
                            Engine.getInstance().setPlaylistItems(
                                    null,
                                    null,
                                    PanelMusicLibrary.MusicLibraryType.Track,
                                    clickedItemTag.position,
                                    clickedItemTag.dataPath,
                                    false,
                                    true,
                                    null
                            );
                        } else {
                            // Depth zero of any other type: the tapped row's key becomes
                            // depthOneId.
                            if (depthOf(PageMusicLibrary.this) == PanelMusicLibrary.DepthLevel.ZERO) {
                                navigate(PanelMusicLibrary.DepthLevel.ONE, clickedItemTag.itemKey);
                            } else {
                                LibraryUtils.log(String.format(Locale.US, "SetQueue : %d [%s]", clickedItemTag.position, clickedItemTag.dataPath));
                                // Deeper levels queue the open container: depthOneId at ONE, or
                                // depthTwoId at TWO together with the current type, which is Album
                                // at depth two. The tapped position and path choose the starting
                                // track.
                                Engine.getInstance().setPlaylistItems(
                                        new Object[]{
                                                (depthOf(PageMusicLibrary.this) == PanelMusicLibrary.DepthLevel.ONE) ? 
                                                        depthOneIdOf(PageMusicLibrary.this) : 
                                                        depthTwoIdOf(PageMusicLibrary.this)
                                        },
                                        null,
                                        typeOf(PageMusicLibrary.this),
                                        clickedItemTag.position,
                                        clickedItemTag.dataPath,
                                        false,
                                        true,
                                        null
                                );
                            }
                        }
                    }
                }
            });

            // Always toggles, even with no existing selection, which makes it the way to start
            // selecting. Returning true consumes the press, so the click listener does not also
            // fire.
            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    final ItemTag clickedItemTag = (ItemTag) view.getTag();
                    final PanelSelectedItemInfo selectedItemInfo = PanelSelectedItemInfo.getInstance();
                    final boolean isNowSelected = selectedItemInfo.toggleSelection(
                            typeOf(PageMusicLibrary.this),
                            depthOf(PageMusicLibrary.this),
                            clickedItemTag.itemKey,
                            clickedItemTag.dataPath,
                            clickedItemTag.position,
                            depthOneIdOf(PageMusicLibrary.this),
                            depthTwoIdOf(PageMusicLibrary.this)
                    );
                    if (isNowSelected) {
                        view.setBackgroundColor(getResources().getColor(R.color.listView_item_selected));
                    } else {
                        view.setBackgroundColor(getResources().getColor(R.color.listView_item_normal));
                    }
                    return true;
                }
            });

            optionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Reads the tag from the option button itself, which bindTag sets to the same
                    // ItemTag as the row.
                    ItemTag itemTag = (ItemTag) optionButton.getTag();
                    final Object depthId;
                    // The row is selected before the menu is built; the menu gets the id open at
                    // the current depth (null at depth zero) and the row's key.
                    PanelSelectedItemInfo.getInstance().selectItem(
                            typeOf(PageMusicLibrary.this),
                            depthOf(PageMusicLibrary.this),
                            itemTag.itemKey,
                            itemTag.dataPath,
                            itemTag.position,
                            depthOneIdOf(PageMusicLibrary.this),
                            depthTwoIdOf(PageMusicLibrary.this)
                    );
                    if (depthOf(PageMusicLibrary.this) == PanelMusicLibrary.DepthLevel.ZERO) {
                        depthId = null;
                    } else {
                        if (depthOf(PageMusicLibrary.this) == PanelMusicLibrary.DepthLevel.ONE) {
                            depthId = depthOneIdOf(PageMusicLibrary.this);
                        } else {
                            depthId = depthTwoIdOf(PageMusicLibrary.this);
                        }
                    }
                    PanelMusicLibrary.createOptionsMenu(
                            view,
                            typeOf(PageMusicLibrary.this),
                            depthOf(PageMusicLibrary.this),
                            depthId,
                            itemTag.itemKey,
                            PanelMusicLibrary.getInstance().menuItemListener
                    ).show();
                }
            });
        }

        /**
         * The row and its option button carry the same tag because each listener reads it from the
         * view it was invoked on.
         */
        void bindTag(ItemTag tag) {
            rootView.setTag(tag);
            optionButton.setTag(tag);
        }

        /**
         * Looks for an exact AffiliateBanner among the row's direct children. A recycled row keeps
         * a banner once it has been added, so this check, not the adapter's flag, decides the
         * extra height.
         */
        AffiliateBanner getAffiliateBanner() {
            if (rootView == null) {
                return null;
            }
            for (int i = 0; i < rootView.getChildCount(); i++) {
                View child = rootView.getChildAt(i);
                if (child.getClass().equals(AffiliateBanner.class)) {
                    return (AffiliateBanner) child;
                }
            }
            return null;
        }

        /**
         * Mirrors the selection styling at the end of onBindViewHolder for an already bound row;
         * it expects bindTag to have set the tag.
         */
        public void refreshSelection() {
            optionButton.setVisibility(PanelSelectedItemInfo.getInstance().hasSelection() ? GONE : VISIBLE);
            ItemTag clickedItemTag = (ItemTag) rootView.getTag();
            rootView.setBackgroundColor(getResources().getColor(
                    PanelSelectedItemInfo.getInstance().isSelected(typeOf(PageMusicLibrary.this), clickedItemTag.position) ? R.color.listView_item_selected : R.color.listView_item_normal
            ));
        }

        void setItemHeight(int height) {
            final ViewGroup.LayoutParams params = rootView.getLayoutParams();
            params.height = height;
            rootView.setLayoutParams(params);
        }
    }

    /**
     * Adapter over one cursor. ownsCursor tells releaseCursor whether to close it, and a
     * depth-zero cursor is shared and not owned. The row count becomes 0 once the cursor is null
     * or closed.
     */
    public class LibraryAdapter extends RecyclerView.Adapter<ItemViewHolder> {
        Cursor cursor;
        boolean ownsCursor;
        /**
         * At most one row per adapter gets an AffiliateBanner. A new adapter is made on each load,
         * so each load can add one again.
         */
        boolean bannerAdded;

        LibraryAdapter(Cursor cursor, boolean ownsCursor) {
            this.cursor = cursor;
            this.ownsCursor = ownsCursor;
        }

        @Override
        public int getItemCount() {
            if (cursor == null || cursor.isClosed()) {
                return 0;
            }
            return cursor.getCount();
        }

        /**
         * Detaches this adapter from the recycler before closing, so no bind runs against a closed
         * cursor. The reference is dropped in finally, even when closing throws.
         */
        void releaseCursor() {
            try {
                recyclerOf(PageMusicLibrary.this).setAdapter(null);
                if (ownsCursor) {
                    if (cursor != null && !cursor.isClosed()) {
                        cursor.close();
                    }
                }
            } catch (Exception e) {
                AppUtils.logError(e);
            } finally {
                cursor = null;
            }
        }

        @Override
        public void onBindViewHolder(ItemViewHolder holder, int position) {
            // One-based number shown beside a row; position 0 prints as "1.".
            int slNo = position + 1;
            if (cursor == null || cursor.isClosed()) {
                return;
            }
            // Moves the shared cursor to this row before every read below.
            cursor.moveToPosition(position);
            // The key's kind depends on type and depth: a Long id or a String group name, as the
            // later casts assume.
            final Object itemKey = CursorLoader.getItemValue(
                    cursor,
                    position,
                    typeOf(PageMusicLibrary.this),
                    depthOf(PageMusicLibrary.this),
                    depthOneIdOf(PageMusicLibrary.this)
            );
            final String dataPath;
            // Rows without a _data column get an empty path. Doubled single quotes are collapsed,
            // so a stored "it''s.mp3" becomes "it's.mp3".
            if (cursor.getColumnIndex("_data") >= 0) {
                dataPath = cursor.getString(cursor.getColumnIndex("_data")).replaceAll("''", "'");
            } else {
                dataPath = "";
            }

            // A new tag on every bind; the asynchronous playlist path below compares it by
            // identity to tell whether the row was rebound meanwhile.
            final ItemTag itemTag = new ItemTag(itemKey, dataPath, position);
            holder.bindTag(itemTag);

            if (!isGridLayoutOf(PageMusicLibrary.this)) {
                int height;
                height = LibraryUtils.dp(75);
                // The banner goes into the first list row bound while AppService exists and is not
                // paused.
                if (!bannerAdded) {
                    if (AppService.getInstance() != null && !AppService.getInstance().paused) {
                        holder.rootView.addView(new AffiliateBanner(getContext(), null));
                        bannerAdded = true;
                    }
                }
                if (holder.getAffiliateBanner() != null) {
                    // Adds a banner strip proportional to the list width; with a width of 1080 px,
                    // 1080 × 0.277778 rounds to 300 px, so the row becomes dp(75) + 300 px.
                    height += Math.round(recyclerOf(PageMusicLibrary.this).getWidth() * 0.277778);
                }
                holder.setItemHeight(height);
            }

            if (depthOf(PageMusicLibrary.this) == PanelMusicLibrary.DepthLevel.ZERO) {

                if (typeOf(PageMusicLibrary.this) == PanelMusicLibrary.MusicLibraryType.Album) {
                    String albumName = AppUtils.orUnknown(cursor.getString(cursor.getColumnIndex("album")));
                    String artistName = AppUtils.orUnknown(cursor.getString(cursor.getColumnIndex("artist")));
                    int numberOfTracks = 0;
                    int minYear = 0;
                    // minyear is read before numsongs, so if the first read throws, both stay 0;
                    // the error is logged and the row still binds.
                    try {
                        minYear = cursor.getInt(cursor.getColumnIndex("minyear"));
                        numberOfTracks = cursor.getInt(cursor.getColumnIndex("numsongs"));
                    } catch (Exception e) {
                        AppUtils.logError(e);
                    }

                    holder.topText.setText(albumName);
                    holder.middleText.setText(artistName);
                    // A year is shown only when positive. For example, 12 tracks from 1999 give
                    // "12 tracks \n1999". Counts of 0 or 1 use the singular word.
                    if (minYear > 0) {
                        holder.bottomMiddleText.setText(
                                String.format(
                                        Locale.US,
                                        "%d %s \n%d",
                                        numberOfTracks,
                                        (numberOfTracks > 1 ? AppUtils.getString(R.string.tracks) : AppUtils.getString(R.string.track)),
                                        minYear
                                )
                        );
                    } else {
                        holder.bottomMiddleText.setText(
                                String.format(
                                        Locale.US,
                                        "%d %s",
                                        numberOfTracks,
                                        (numberOfTracks > 1 ? AppUtils.getString(R.string.tracks) : AppUtils.getString(R.string.track))
                                )
                        );
                    }
                    holder.bottomLeftText.setText(
                            String.format(Locale.US, "%d.", slNo)
                    );
                } else {
                    TextView topValueTextView = holder.topText;
                    TextView middleLeftTextView = holder.middleLeftText;
                    TextView middleRightTextView = holder.middleRightText;
                    TextView bottomValueTextView = holder.bottomText;

                    // Cleared first so a recycled row never shows the previous item's text while
                    // an asynchronous count is pending.
                    topValueTextView.setText("");
                    middleLeftTextView.setText("");
                    middleRightTextView.setText("");
                    bottomValueTextView.setText("");

                    if (typeOf(PageMusicLibrary.this) == PanelMusicLibrary.MusicLibraryType.Playlist) {
                        topValueTextView.setText(cursor.getString(cursor.getColumnIndex("name")));
                        // "..." stays in place until MetadataLoadTask fills the count and
                        // duration.
                        middleLeftTextView.setText("...");
                        MetadataLoadTask metadataLoadTask = new MetadataLoadTask();
                        MetadataLoadTask.TaskParams taskParams = metadataLoadTask.createParams(
                                typeOf(PageMusicLibrary.this),
                                middleLeftTextView,
                                middleRightTextView,
                                (long) itemKey
                        );
                        // The thread-pool executor lets the count lookups for several rows run in
                        // parallel.
                        metadataLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, taskParams);
                    } else if (typeOf(PageMusicLibrary.this) == PanelMusicLibrary.MusicLibraryType.Track) {
                        String trackName = cursor.getString(cursor.getColumnIndex("title"));
                        String albumName = AppUtils.orUnknown(cursor.getString(cursor.getColumnIndex("album")));
                        String artistName = AppUtils.orUnknown(cursor.getString(cursor.getColumnIndex("artist")));
                        long duration = cursor.getLong(cursor.getColumnIndex("duration"));

                        topValueTextView.setText(trackName);
                        middleLeftTextView.setText(albumName);
                        middleRightTextView.setText(AppUtils.formatDuration(duration));
                        bottomValueTextView.setText(artistName);
                    } else if (typeOf(PageMusicLibrary.this) == PanelMusicLibrary.MusicLibraryType.Artist) {
                        String artistName = AppUtils.orUnknown(cursor.getString(cursor.getColumnIndex("artist")));
                        int numberOfAlbums = cursor.getInt(cursor.getColumnIndex("number_of_albums"));
                        int numberOfTracks = cursor.getInt(cursor.getColumnIndex("number_of_tracks"));

                        topValueTextView.setText(artistName);
                        middleLeftTextView.setText(String.format(Locale.US, "%d %s", numberOfAlbums, AppUtils.getString((numberOfAlbums > 1 ? R.string.albums : R.string.album))));
                        middleRightTextView.setText("");
                        bottomValueTextView.setText(String.format(Locale.US, "%d %s", numberOfTracks, (numberOfTracks > 1 ? AppUtils.getString(R.string.tracks) : AppUtils.getString(R.string.track))));
                    } else if (typeOf(PageMusicLibrary.this) == PanelMusicLibrary.MusicLibraryType.Genre) {
                        topValueTextView.setText(AppUtils.orUnknown(cursor.getString(cursor.getColumnIndex("name"))));
                        middleLeftTextView.setText("");
                        middleRightTextView.setText("");
                        bottomValueTextView.setText("");

                        MetadataLoadTask metadataLoadTask = new MetadataLoadTask();
                        MetadataLoadTask.TaskParams taskParams = metadataLoadTask.createParams(
                                typeOf(PageMusicLibrary.this),
                                middleLeftTextView,
                                middleRightTextView,
                                (long) itemKey
                        );
                        metadataLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, taskParams);
                    } else if (typeOf(PageMusicLibrary.this) == PanelMusicLibrary.MusicLibraryType.Composer || typeOf(PageMusicLibrary.this) == PanelMusicLibrary.MusicLibraryType.Year) {
                        // Composer and year keys are the group name itself, and the cursor holds
                        // total duration at index 1 and track count at index 2.
                        final String groupName = AppUtils.orUnknown((String) itemKey);
                        final long totalDuration = cursor.getLong(1);
                        final int numberOfTracks = cursor.getInt(2);

                        topValueTextView.setText(groupName);
                        middleLeftTextView.setText(String.format(Locale.US, "%d %s", numberOfTracks, (numberOfTracks > 1 ? AppUtils.getString(R.string.tracks) : AppUtils.getString(R.string.track))));
                        middleRightTextView.setText(AppUtils.formatDuration(totalDuration));
                        bottomValueTextView.setText("");
                    }
                }
                // Art for depth-zero rows is keyed by the page's type and the row key.
                ArtLoader.loadArt(holder.albumArt, typeOf(PageMusicLibrary.this), itemKey);
            } else {
                // A depth-one playlist whose id is -100 has rows with only a path, so each row
                // looks up its track metadata in the background.
                if ((typeOf(PageMusicLibrary.this) == PanelMusicLibrary.MusicLibraryType.Playlist) && ((long) depthOneIdOf(PageMusicLibrary.this) == -100)) {
                    AppUtils.executeTask(AsyncTask.THREAD_POOL_EXECUTOR, new AppUtils.TaskCallback() {
                        @Override
                        public Object doInBackground(Object[] params) {
                            // Returns a cursor only if it has rows; an empty cursor is closed, and
                            // the path is returned so the row can be shown from the file itself.
                            final Cursor cursor = CursorLoader.queryByPath(itemTag.dataPath);
                            if (cursor != null) {
                                if (cursor.getCount() > 0) {
                                    return cursor;
                                }
                                cursor.close();
                            }
                            return itemTag.dataPath;
                        }

                        @Override
                        public void onPostExecute(final Object returnObject) {
                            // If the holder was rebound while the lookup ran, the result is
                            // dropped, and a cursor is closed because nothing else will close it.
                            if (holder.rootView.getTag() != itemTag) {
                                if (returnObject instanceof Cursor) {
                                    ((Cursor) returnObject).close();
                                }
                                return;
                            }
                            long tempAlbumId = -1;
                            if (!returnObject.getClass().equals(String.class)) {
                                final Cursor ref = (Cursor) returnObject;
                                if (ref.moveToFirst()) {
                                    // tempAlbumId takes the matched row's _id column and stays -1
                                    // when nothing matched.
                                    tempAlbumId = ref.getLong(ref.getColumnIndex("_id"));
                                    String trackName = ref.getString(ref.getColumnIndex("title"));
                                    String albumName = AppUtils.orUnknown(ref.getString(ref.getColumnIndex("album")));
                                    String artistName = AppUtils.orUnknown(ref.getString(ref.getColumnIndex("artist")));
                                    long duration = ref.getLong(ref.getColumnIndex("duration"));

                                    holder.topText.setText(trackName);
                                    holder.middleLeftText.setText(albumName);
                                    holder.middleRightText.setText(AppUtils.formatDuration(duration));
                                    holder.bottomText.setText(artistName);

                                }
                                ref.close();
                            } else {
                                // Falls back to the file: for "/sdcard/Music/a.mp3" the split
                                // gives "", "sdcard", "Music", "a.mp3", so the second-to-last
                                // element, "Music", shows as the middle text.
                                final String path = ((String) returnObject).replaceAll("''", "'");
                                final File file = new File(path);
                                if (file.exists()) {
                                    final String[] stringsPath = path.split("/");
                                    holder.topText.setText(LibraryUtils.getFileName(file));
                                    holder.middleLeftText.setText(stringsPath[stringsPath.length - 2]);
                                    holder.middleRightText.setText("");
                                    holder.bottomText.setText("???");
                                } else {
                                    // A missing file shows the not-found text with "..."
                                    // placeholders.
                                    holder.topText.setText(R.string.file_not_found);
                                    holder.middleLeftText.setText("...");
                                    holder.middleRightText.setText("...");
                                    holder.bottomText.setText("...");
                                }
                            }
                            // Loads track art with -1 when no media row was found.
                            ArtLoader.loadArt(holder.albumArt, PanelMusicLibrary.MusicLibraryType.Track, tempAlbumId);
                        }

                        @Override
                        public void onCancelled() {

                        }
                    });
                } else {
                    // Ordinary track rows read title, album, artist and duration straight from the
                    // cursor.
                    String trackName = cursor.getString(cursor.getColumnIndex("title"));
                    String albumName = AppUtils.orUnknown(cursor.getString(cursor.getColumnIndex("album")));
                    String artistName = AppUtils.orUnknown(cursor.getString(cursor.getColumnIndex("artist")));
                    long duration = cursor.getLong(cursor.getColumnIndex("duration"));

                    holder.topText.setText(trackName);
                    holder.middleLeftText.setText(albumName);
                    holder.middleRightText.setText(AppUtils.formatDuration(duration));
                    holder.bottomText.setText(artistName);

                    if ((depthOf(PageMusicLibrary.this) == PanelMusicLibrary.DepthLevel.ONE) && (typeOf(PageMusicLibrary.this) == PanelMusicLibrary.MusicLibraryType.Album)) {
                        // Album track lists at depth one hide the art and show the serial number
                        // in its place.
                        holder.albumArt.setImageDrawable(null);
                        holder.albumArt.setImageBitmap(null);
                        holder.albumArt.setVisibility(INVISIBLE);
                        holder.slNoText.setVisibility(VISIBLE);
                        holder.slNoText.setText(String.format(Locale.US, "%d.", slNo));
                    } else {
                        ArtLoader.loadArt(holder.albumArt, PanelMusicLibrary.MusicLibraryType.Track, itemKey);
                    }
                }
            }
            // Done on every bind so recycled rows drop the styling of their previous item;
            // selection is looked up by type and adapter position.
            holder.optionButton.setVisibility(PanelSelectedItemInfo.getInstance().hasSelection() ? GONE : VISIBLE);
            holder.rootView.setBackgroundColor(getResources().getColor(
                    PanelSelectedItemInfo.getInstance().isSelected(typeOf(PageMusicLibrary.this), itemTag.position) ? R.color.listView_item_selected : R.color.listView_item_normal
            ));
        }

        /**
         * Only the depth-zero album list inflates the grid item layout; every other case uses the
         * list item layout.
         */
        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater;
            int resId;
            if (depthOf(PageMusicLibrary.this) == PanelMusicLibrary.DepthLevel.ZERO) {
                inflater = LayoutInflater.from(parent.getContext());
                if (isGridLayoutOf(PageMusicLibrary.this)) {
                    resId = R.layout.gridview_item_in_music_library;
                } else {
                    resId = R.layout.listview_item_in_music_library;
                }
                ViewGroup layout = (ViewGroup) inflater.inflate(resId, parent, false);
                return new ItemViewHolder(layout);
            } else {
                inflater = LayoutInflater.from(parent.getContext());
                resId = R.layout.listview_item_in_music_library;
                ViewGroup layout = (ViewGroup) inflater.inflate(resId, parent, false);
                return new ItemViewHolder(layout);
            }
        }
    }

    /**
     * Per-bind record of a row's key, path and adapter position. It is stored on the row and its
     * option button, and compared by identity to detect a rebind.
     */
    public static class ItemTag {
        Object itemKey;
        String dataPath;
        int position;

        ItemTag(Object itemKey, String dataPath, int position) {
            this.itemKey = itemKey;
            this.dataPath = dataPath;
            this.position = position;
        }
    }

    /**
     * Counts the tracks and sums the duration of one playlist or genre off the main thread, then
     * writes them into the row's two text views. Each run is checked against the views' tags both
     * before the query and before writing, so a row rebound to another item ignores older results.
     */
    private static class MetadataLoadTask extends AsyncTask<MetadataLoadTask.TaskParams, Void, MetadataLoadTask.TaskParams> {

        @Override
        protected TaskParams doInBackground(TaskParams... params) {
            final TaskParams taskParams = params[0];
            if (isStale(taskParams)) {
                return null;
            }
            taskParams.trackCount = 0;
            taskParams.totalDuration = 0;
            CursorLoader.QueryResult queryResult = null;
            if (taskParams.type == PanelMusicLibrary.MusicLibraryType.Genre) {
                queryResult = CursorLoader.queryGenre(taskParams.itemId);
            } else if (taskParams.type == PanelMusicLibrary.MusicLibraryType.Playlist) {
                queryResult = CursorLoader.queryPlaylist(taskParams.itemId);
            }
            // The count is taken only when moveToFirst succeeds, so an empty result keeps 0; the
            // cursor is closed here either way.
            if ((queryResult != null) && (queryResult.cursor != null)) {
                if (queryResult.cursor.moveToFirst()) {
                    taskParams.trackCount = queryResult.cursor.getCount();
                }
                queryResult.cursor.close();
            }
            // The duration comes from the query result rather than from the cursor's rows.
            taskParams.totalDuration = queryResult.totalDuration;
            return taskParams;
        }

        @Override
        protected void onPostExecute(final TaskParams taskParams) {
            if (taskParams == null) {
                return;
            }
            if (isStale(taskParams)) {
                return;
            }
            // For example, 3 tracks give "3 tracks", while 0 or 1 use the singular word.
            taskParams.countText.setText(String.format(Locale.US, "%d %s", taskParams.trackCount, AppUtils.getString((taskParams.trackCount > 1 ? R.string.tracks : R.string.track))));
            // The -100 playlist shows a blank duration instead of a formatted total.
            if ((taskParams.type == PanelMusicLibrary.MusicLibraryType.Playlist) && (taskParams.itemId == -100)) {
                taskParams.durationText.setText("");
            } else {
                taskParams.durationText.setText(AppUtils.formatDuration(taskParams.totalDuration));
            }

        }

        /**
         * Stale when the count view's tag no longer equals this task's id; the newest TaskParams
         * for that view sets the tag. For example, a row bound to genre 5 and then rebound to
         * genre 9 before the first task ends has tag 9, so the genre-5 result is dropped.
         */
        boolean isStale(TaskParams taskParams) {
            return (((long) taskParams.countText.getTag()) != taskParams.itemId);
        }

        MetadataLoadTask.TaskParams createParams(PanelMusicLibrary.MusicLibraryType type, TextView countTextView, TextView durationTextView, long itemId) {
            return new MetadataLoadTask.TaskParams(type, countTextView, durationTextView, itemId);
        }

        /**
         * Carries the request into the background and the result back out; trackCount and
         * totalDuration are filled by doInBackground.
         */
        class TaskParams {
            PanelMusicLibrary.MusicLibraryType type;
            TextView countText;
            TextView durationText;

            long itemId;
            int trackCount;
            long totalDuration;

            TaskParams(PanelMusicLibrary.MusicLibraryType type, TextView countTextView, TextView durationTextView, long itemId) {
                this.type = type;
                this.countText = countTextView;
                this.durationText = durationTextView;
                this.itemId = itemId;
                // Tagging both views with the id at creation makes this the newest request for
                // that row, which isStale checks.
                this.countText.setTag(itemId);
                this.durationText.setTag(itemId);
                trackCount = 0;
                totalDuration = 0;
            }
        }

    }
}
