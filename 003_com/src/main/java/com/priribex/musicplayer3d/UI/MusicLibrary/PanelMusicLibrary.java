/*
 * Runs the tabbed music library screen: a view pager with one PageMusicLibrary per entry of
 * libraryTypes, a header with search, sort, menu and ad controls, and a mini player. Cursors for
 * all library types load together through CursorLoader.loadCursors and are stored in cursorCache.
 * Pages at depth zero take their adapter cursor from that cache, and deeper pages reload their own
 * content. Search edits, sort choices, item menu actions and re-attachment all lead to
 * reloadCursors, which swaps in the new cursors, closes the replaced ones and pushes the results
 * to the live pages. Selection state is shared through the PanelSelectedItemInfo singleton, and a
 * weak static reference exposes the current panel.
 */
package com.priribex.musicplayer3d.UI.MusicLibrary;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.LongSparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.priribex.library.LibraryUtils;
import com.priribex.musicplayer3d.AppService;
import com.priribex.musicplayer3d.AppUtils;
import com.priribex.musicplayer3d.Engine;
import com.priribex.musicplayer3d.FavouriteUtils;
import com.priribex.musicplayer3d.MainActivity;
import com.priribex.musicplayer3d.PanelPurchaseOption;
import com.priribex.musicplayer3d.CursorLoader;
import com.priribex.musicplayer3d.Preferences;
import com.priribex.musicplayer3d.R;
import com.priribex.musicplayer3d.UI.PanelHolder;
import com.priribex.musicplayer3d.UI.PanelMediaMetadataEditor;
import com.priribex.musicplayer3d.UI.PanelMenu;
import com.priribex.musicplayer3d.UI.PanelMiniAudioPlayer;
import com.priribex.musicplayer3d.UI.XControls.XImageView;
import com.priribex.musicplayer3d.UI.XControls.XViewPager;
import com.priribex.musicplayer3d.UI.PanelCallback;
import com.priribex.musicplayer3d.VideoPlayerViewActivity;
import playlist.PlaylistStore;
import callback.LoadCallback;
import ads.AdManager;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Implements Engine.EngineListener, but only onTrackInfoLoaded and onTrackChanged do anything:
 * they switch the mini player on and off. Every other callback is empty. The static instance, the
 * cursor cache and the pager adapter are the state that the nested listeners share.
 */
public class PanelMusicLibrary extends RelativeLayout implements Engine.EngineListener {
    /**
     * Each label is resolved once through AppUtils.getString when the enum class first
     * initializes, and the constructor is the only place that sets it. A label therefore keeps the
     * text it had at that moment, even if resources would later give a different string.
     */
    public enum MusicLibraryType
    {
        Track(0, AppUtils.getString(R.string.track)),
        Album(1, AppUtils.getString(R.string.album)),
        Artist(2, AppUtils.getString(R.string.artist)),
        Genre(3, AppUtils.getString(R.string.genre)),
        Composer(4, AppUtils.getString(R.string.composer)),
        Year(5, AppUtils.getString(R.string.year)),
        Playlist(6, AppUtils.getString(R.string.playlist)),
        Folder(7, AppUtils.getString(R.string.folder)),
        Radio(9, "FM-Radio 3D 7.1");

        /**
         * Supplies the tab titles to PageAdapter.getPageTitle and returns the same value as
         * getLabel.
         */
        static String labelOf(MusicLibraryType type) {
            return type.label;
        }

        private final int typeId;
        private String label = null;
        MusicLibraryType(int typeId, String labelName) {
            this.typeId = typeId;
            this.label = labelName;
        }

        public String getLabel() {
            return label;
        }
    }

    /**
     * A linear search over libraryTypes, so the result is a tab position, not typeId. For example,
     * Track returns 3, because Radio, Folder and Playlist come before it in the array, while its
     * typeId is 0. All nine enum constants appear in libraryTypes, so -1 is returned only if that
     * array is changed.
     */
    public static int indexOfType(MusicLibraryType type) {
        for(int i = 0; i < libraryTypes.length; i++) {
            if(libraryTypes[i] == type) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Tells how far a page has drilled in. At ZERO a page shows the top-level cursor from
     * cursorCache. ONE and TWO are deeper listings that the page rebuilds with loadContent. The
     * code here treats ONE and TWO alike, except for playlists at ONE.
     */
    public enum DepthLevel
    {
        ZERO(0), ONE(1), TWO(2);

        int level;
        DepthLevel(int level) {
            this.level = level;
        }
    };

    private PageAdapter pageAdapter = null;
    /**
     * Held weakly so the static field does not keep a detached view alive. The constructor sets it
     * and onDetachedFromWindow clears it.
     */
    private static WeakReference<PanelMusicLibrary> instance = null;
    private XViewPager viewPager = null;
    private TabLayout tabLayout = null;
    private XImageView sortButton = null;
    private XImageView searchButton = null;
    private TextView headerView = null;
    private EditText searchField = null;

    /**
     * Sets the tab order of the pager. PageAdapter positions, the saved
     * MusicLibrary_LastVisibleLibraryTypeIndex preference and the arrays handed to onAllLoaded are
     * all indexed by position in this array. Reordering it therefore changes which tab a stored
     * index restores.
     */
    public static MusicLibraryType[] libraryTypes = new MusicLibraryType[]{
            MusicLibraryType.Radio,
            MusicLibraryType.Folder,
            MusicLibraryType.Playlist,
            MusicLibraryType.Track,
            MusicLibraryType.Album,
            MusicLibraryType.Artist,
            MusicLibraryType.Genre,
            MusicLibraryType.Composer,
            MusicLibraryType.Year,
    };

    //region createItemMenu (static)
    public static PopupMenu createItemMenu(View previewItem, MusicLibraryType musicLibraryType, PanelMusicLibrary.DepthLevel depth, Object param1, Object param2, PopupMenu.OnMenuItemClickListener menuItemListener) {
        // Edit metadata needs a non-null param2 and either depth ZERO on the Track or Album tab,
        // or any deeper depth. For example, a genre row at depth ZERO gets no edit entry, while a
        // track listed inside that genre at depth ONE does.
        boolean canShowEditMetadata = param2 != null && (depth == PanelMusicLibrary.DepthLevel.ZERO && (musicLibraryType == PanelMusicLibrary.MusicLibraryType.Track || musicLibraryType == PanelMusicLibrary.MusicLibraryType.Album) || depth != PanelMusicLibrary.DepthLevel.ZERO);

        // The popup is anchored to the pressed row but built with the activity context. The
        // running order counter keeps entries in insertion order, whichever optional items are
        // skipped.
        PopupMenu popupMenu = new PopupMenu(MainActivity.getInstance(), previewItem);
        popupMenu.setOnMenuItemClickListener(menuItemListener);
        Menu menu = popupMenu.getMenu();

        int order = 0;
        menu.add(Menu.NONE, R.id.popup_menu_music_library__play, order++, R.string.play);

        menu.add(Menu.NONE, R.id.popup_menu_music_library__add_to_queue, order++, R.string.add_to_queue);

        // Added as an empty submenu. menuItemListener fills it with the create entry and the
        // stored playlists when this parent entry is clicked.
        menu.addSubMenu(Menu.NONE, R.id.popup_menu_music_library__add_to_playlist, order++, R.string.add_to_playlist);

        // flag hides Add to favourite on the Playlist tab when the id is -100. At depth ZERO that
        // id is read from param2, and at depth ONE from param1. Both casts to long require boxed
        // Long values in those params.
        boolean flag = false;
        if(musicLibraryType == MusicLibraryType.Playlist) {
            if (depth == DepthLevel.ZERO && param2 != null && (long) param2 == -100) {
                flag = true;
            } else if (depth == DepthLevel.ONE && (long) param1 == -100) {
                flag = true;
            }
        }

        if(!flag) {
            menu.add(Menu.NONE, R.id.popup_menu_music_library__add_to_favourite, order++, R.string.add_to_favourite);
        }

        menu.add(Menu.NONE, R.id.popup_menu_music_library__share, order++, R.string.share);

        if(canShowEditMetadata) {
            menu.add(Menu.NONE, R.id.popup_menu_music_library__edit_info, order++, R.string.edit_metadata);
        }

        // All three labels share the delete item id. menuItemListener checks the page depth to
        // decide whether delete removes a playlist, removes tracks from one, or deletes media
        // rows.
        if(musicLibraryType == PanelMusicLibrary.MusicLibraryType.Playlist) {
            if(depth == DepthLevel.ZERO) {
                menu.add(Menu.NONE, R.id.popup_menu_music_library__delete, order++,
                        R.string.remove);
            }
            else {
                menu.add(Menu.NONE, R.id.popup_menu_music_library__delete, order++,
                        R.string.remove_from_playlist);
            }
        } else {
            menu.add(Menu.NONE, R.id.popup_menu_music_library__delete, order++, R.string.delete);
        }

        // Reload is always offered and maps to reloadLibrary.
        menu.add(Menu.NONE, R.id.popup_menu_music_library__reload_library, order++, R.string.reload);

        return popupMenu;
    }
    //endregion

    //region getInstance & constructor
    public static PanelMusicLibrary getInstance() {
        // Returns null before any panel is constructed, and after the last one has detached or
        // been collected.
        return instance != null ? instance.get() : null;
    }

    /**
     * The panel publishes itself as the static instance before inflating, so any code reached from
     * here that calls getInstance already finds this panel.
     */
    public PanelMusicLibrary(Context context) {
        super(context);
        PanelMusicLibrary.instance = new WeakReference<>(this);

        this.setFocusableInTouchMode(true);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.panel_music_library, PanelMusicLibrary.this, true);
        // menuItemListener is a field initializer. Java runs field initializers after super() and
        // before the rest of the constructor body, so it is non-null here even though it is
        // declared further down.
        PanelSelectedItemInfo.getInstance().setMenuListener(menuItemListener);

        // In the layout editor only the ad container visibility is applied, and the method returns
        // early. Everything after this point needs runtime services and the inflated controls.
        if (this.isInEditMode()) {
            (this.findViewById(R.id.adContainer)).setVisibility(
                    AppService.getInstance().hideAds ?
                            View.GONE: View.VISIBLE);
            return;
        }

        headerView = (TextView) this.findViewById(R.id.textView_Header);

        searchField = (EditText) this.findViewById(R.id.editText_Search);
        searchField.setFocusable(true);
        searchField.setFocusableInTouchMode(true);
        // Each text change triggers a full reloadCursors with page refresh, so every keystroke
        // runs one CursorLoader.loadCursors pass. The typed text is visible to others through
        // getSearchText only while the field is shown.
        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                reloadCursors(true, null);
            }

            @Override
            public void afterTextChanged(Editable s) { }

        });

        this.findViewById(R.id.imageView_ShowPanelMenu).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ads in this panel's container are loaded again once the menu panel reports it is
                // shown.
                PanelMenu.show3(getContext(), new PanelCallback() {
                    @Override
                    public void onPanelShown(ViewGroup viewGroup) {
                        AdManager.loadAds((ViewGroup) PanelMusicLibrary.this.findViewById(R.id.adContainer));
                    }
                });
            }
        });

        sortButton = (XImageView) this.findViewById(R.id.imageView_Sort);
        // Starts disabled. onPageSelected enables it for any tab other than Radio and Folder.
        setSortEnabled(false);
        sortButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sort settings are stored per library type in Preferences. Radio, Folder and the
                // playlist member list at depth ONE get no sort popup at all.
                final PageMusicLibrary pageMusicLibrary = pageAdapter.getCurrentPage();
                if(pageMusicLibrary.getType() == MusicLibraryType.Radio
                        || pageMusicLibrary.getType() == MusicLibraryType.Folder
                        || (pageMusicLibrary.getCurrentDepth() == DepthLevel.ONE && pageMusicLibrary.getType() == MusicLibraryType.Playlist)) {
                    return;
                }
                PopupMenu popupMenu = new PopupMenu(PanelMusicLibrary.this.getContext(), v);
                Menu menu = popupMenu.getMenu();

                // Holds the ascending flag read from the matching preference. Its default of true
                // is used only if no branch below assigns it.
                boolean asc = true; // sort order

                // Group 0 is a disabled caption. Group 1 holds exclusive column choices whose
                // Intent action carries the MediaStore column name, and that name is what gets
                // stored as the SortBy preference. Group 2 is the separate ascending toggle.
                menu.add(0, 0, 0, R.string.sort_by);
                menu.setGroupEnabled(0, false);
                // At depth ZERO the choices match the columns of the tab's own cursor. Genre,
                // Composer and Year offer a single column, so for them only the order toggle has
                // an effect in the click handler.
                if(pageMusicLibrary.getCurrentDepth() == DepthLevel.ZERO) {
                    String sortBy;
                    if (pageMusicLibrary.getType() == MusicLibraryType.Playlist) {
                        // The preference is looked up by exact MediaStore column name. The choice
                        // whose action equals the stored value is the one shown checked.
                        sortBy = Preferences.getInstance(getContext()).get(Preferences.PrefKey.PlaylistSortBy, String.class);
                        asc = Preferences.getInstance(getContext()).get(Preferences.PrefKey.PlaylistSortOrderASC, Boolean.class);
                        menu.add(1,0,1, R.string.playlist_name).setIntent(new Intent().setAction(MediaStore.Audio.Playlists.NAME)).setChecked(sortBy.equals(MediaStore.Audio.Playlists.NAME));
                        menu.add(1,1,2, R.string.date_added).setIntent(new Intent().setAction(MediaStore.Audio.Playlists.DATE_ADDED)).setChecked(sortBy.equals(MediaStore.Audio.Playlists.DATE_ADDED));
                        menu.add(1,2,3, R.string.date_modified).setIntent(new Intent().setAction(MediaStore.Audio.Playlists.DATE_MODIFIED)).setChecked(sortBy.equals(MediaStore.Audio.Playlists.DATE_MODIFIED));
                    } else if (pageMusicLibrary.getType() == MusicLibraryType.Track) {
                        sortBy = Preferences.getInstance(getContext()).get(Preferences.PrefKey.TracksSortBy, String.class);
                        asc = Preferences.getInstance(getContext()).get(Preferences.PrefKey.TracksSortOrderASC, Boolean.class);
                        menu.add(1,0,1, R.string.title).setIntent(new Intent().setAction(MediaStore.Audio.Media.TITLE)).setChecked(sortBy.equals(MediaStore.Audio.Media.TITLE));
                        menu.add(1,1,2, R.string.album).setIntent(new Intent().setAction(MediaStore.Audio.Media.ALBUM)).setChecked(sortBy.equals(MediaStore.Audio.Media.ALBUM));
                        menu.add(1,2,3, R.string.artist).setIntent(new Intent().setAction(MediaStore.Audio.Media.ARTIST)).setChecked(sortBy.equals(MediaStore.Audio.Media.ARTIST));
                        menu.add(1,3,4, R.string.duration).setIntent(new Intent().setAction(MediaStore.Audio.Media.DURATION)).setChecked(sortBy.equals(MediaStore.Audio.Media.DURATION));
                        menu.add(1,4,5, R.string.track_no).setIntent(new Intent().setAction(MediaStore.Audio.Media.TRACK)).setChecked(sortBy.equals(MediaStore.Audio.Media.TRACK));
                    } else if (pageMusicLibrary.getType() == MusicLibraryType.Album) {
                        sortBy = Preferences.getInstance(getContext()).get(Preferences.PrefKey.AlbumsSortBy, String.class);
                        asc = Preferences.getInstance(getContext()).get(Preferences.PrefKey.AlbumsSortOrderASC, Boolean.class);
                        menu.add(1,0,1, R.string.album).setIntent(new Intent().setAction(MediaStore.Audio.Albums.ALBUM)).setChecked(sortBy.equals(MediaStore.Audio.Albums.ALBUM));
                        menu.add(1,1,2, R.string.artist).setIntent(new Intent().setAction(MediaStore.Audio.Albums.ARTIST)).setChecked(sortBy.equals(MediaStore.Audio.Albums.ARTIST));
                        menu.add(1,2,3, R.string.no_of_tracks).setIntent(new Intent().setAction(MediaStore.Audio.Albums.NUMBER_OF_SONGS)).setChecked(sortBy.equals(MediaStore.Audio.Albums.NUMBER_OF_SONGS));
                    } else if (pageMusicLibrary.getType() == MusicLibraryType.Artist) {
                        sortBy = Preferences.getInstance(getContext()).get(Preferences.PrefKey.ArtistsSortBy, String.class);
                        asc = Preferences.getInstance(getContext()).get(Preferences.PrefKey.ArtistsSortOrderASC, Boolean.class);
                        menu.add(1,0,1, R.string.artist).setIntent(new Intent().setAction(MediaStore.Audio.Artists.ARTIST)).setChecked(sortBy.equals(MediaStore.Audio.Artists.ARTIST));
                        menu.add(1,1,2, R.string.no_of_albums).setIntent(new Intent().setAction(MediaStore.Audio.Artists.NUMBER_OF_ALBUMS)).setChecked(sortBy.equals(MediaStore.Audio.Artists.NUMBER_OF_ALBUMS));
                        menu.add(1,2,3, R.string.no_of_tracks).setIntent(new Intent().setAction(MediaStore.Audio.Artists.NUMBER_OF_TRACKS)).setChecked(sortBy.equals(MediaStore.Audio.Artists.NUMBER_OF_TRACKS));
                    } else if (pageMusicLibrary.getType() == MusicLibraryType.Genre) {
                        sortBy = Preferences.getInstance(getContext()).get(Preferences.PrefKey.GenresSortBy, String.class);
                        asc = Preferences.getInstance(getContext()).get(Preferences.PrefKey.GenresSortOrderASC, Boolean.class);
                        menu.add(1,0,1, R.string.genre).setIntent(new Intent().setAction(MediaStore.Audio.Genres.NAME)).setChecked(sortBy.equals(MediaStore.Audio.Genres.NAME));
                    } else if (pageMusicLibrary.getType() == MusicLibraryType.Composer) {
                        sortBy = Preferences.getInstance(getContext()).get(Preferences.PrefKey.ComposersSortBy, String.class);
                        asc = Preferences.getInstance(getContext()).get(Preferences.PrefKey.ComposersSortOrderASC, Boolean.class);
                        menu.add(1,0,1, R.string.composer).setIntent(new Intent().setAction(MediaStore.Audio.Media.COMPOSER)).setChecked(sortBy.equals(MediaStore.Audio.Media.COMPOSER));
                    } else if (pageMusicLibrary.getType() == MusicLibraryType.Year) {
                        sortBy = Preferences.getInstance(getContext()).get(Preferences.PrefKey.YearsSortBy, String.class);
                        asc = Preferences.getInstance(getContext()).get(Preferences.PrefKey.YearsSortOrderASC, Boolean.class);
                        menu.add(1,0,1, R.string.year).setIntent(new Intent().setAction(MediaStore.Audio.Media.YEAR)).setChecked(sortBy.equals(MediaStore.Audio.Media.YEAR));
                    }
                    // Exclusive checking in group 1 makes the column choices behave as radio
                    // buttons.
                    menu.setGroupCheckable(1, true, true);
                }
                else { // Depth One or Two
                    // Deeper levels list tracks on every tab, so they share the Tracks sort
                    // preferences. Changing the sort inside an album therefore also changes the
                    // order on the Tracks tab.
                    String sortBy = Preferences.getInstance(getContext()).get(Preferences.PrefKey.TracksSortBy, String.class);
                    asc = Preferences.getInstance(getContext()).get(Preferences.PrefKey.TracksSortOrderASC, Boolean.class);
                    menu.add(1,0,1, R.string.title).setIntent(new Intent().setAction(MediaStore.Audio.Media.TITLE)).setChecked(sortBy.equals(MediaStore.Audio.Media.TITLE));
                    menu.add(1,1,2, R.string.album).setIntent(new Intent().setAction(MediaStore.Audio.Media.ALBUM)).setChecked(sortBy.equals(MediaStore.Audio.Media.ALBUM));
                    menu.add(1,2,3, R.string.artist).setIntent(new Intent().setAction(MediaStore.Audio.Media.ARTIST)).setChecked(sortBy.equals(MediaStore.Audio.Media.ARTIST));
                    menu.add(1,3,4, R.string.duration).setIntent(new Intent().setAction(MediaStore.Audio.Media.DURATION)).setChecked(sortBy.equals(MediaStore.Audio.Media.DURATION));
                    menu.add(1,4,5, R.string.track_no).setIntent(new Intent().setAction(MediaStore.Audio.Media.TRACK)).setChecked(sortBy.equals(MediaStore.Audio.Media.TRACK));
                    menu.setGroupCheckable(1, true, true);
                }
                menu.add(2,0,5, R.string.ascending).setChecked(asc);
                // The toggle is checkable but not exclusive, so it can be ticked and unticked on
                // its own.
                menu.setGroupCheckable(2, true, false);

                // The click listener is attached after show, before the user can pick anything.
                popupMenu.show();
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
                        item.setActionView(new View(PanelMusicLibrary.this.getContext()));
                        // Clicking the caption does nothing. The order toggle flips its own check,
                        // while a column choice is checked and the exclusive group clears the
                        // others.
                        if(item.getGroupId() == 0) {
                            return false;
                        }
                        if(item.getGroupId() == 2) {
                            item.setCheckable(true);
                            item.setChecked(!item.isChecked());
                        } else {
                            item.setChecked(true);
                        }
                        // At depth ZERO the new preference is saved first. Then only this tab's
                        // cursor is rebuilt directly, rather than running a full reloadCursors. A
                        // column click on Genre, Composer or Year returns before anything is
                        // saved, because there is only one column.
                        if(pageMusicLibrary.getCurrentDepth() == DepthLevel.ZERO) {
                            Cursor c = null;
                            if(pageMusicLibrary.getType() == MusicLibraryType.Playlist) {
                                if(item.getGroupId() == 1) { Preferences.getInstance(PanelMusicLibrary.this.getContext()).put(Preferences.PrefKey.PlaylistSortBy, item.getIntent().getAction(), true); }
                                else { Preferences.getInstance(PanelMusicLibrary.this.getContext()).put(Preferences.PrefKey.PlaylistSortOrderASC, item.isChecked(), true); }
                                c = CursorLoader.playlistCursor();
                            }
                            else if(pageMusicLibrary.getType() == MusicLibraryType.Track) {
                                if(item.getGroupId() == 1) { Preferences.getInstance(PanelMusicLibrary.this.getContext()).put(Preferences.PrefKey.TracksSortBy, item.getIntent().getAction(), true); }
                                else { Preferences.getInstance(PanelMusicLibrary.this.getContext()).put(Preferences.PrefKey.TracksSortOrderASC, item.isChecked(), true); }
                                c = CursorLoader.trackCursor();
                            }
                            else if(pageMusicLibrary.getType() == MusicLibraryType.Album) {
                                if(item.getGroupId() == 1) { Preferences.getInstance(PanelMusicLibrary.this.getContext()).put(Preferences.PrefKey.AlbumsSortBy, item.getIntent().getAction(), true); }
                                else { Preferences.getInstance(PanelMusicLibrary.this.getContext()).put(Preferences.PrefKey.AlbumsSortOrderASC, item.isChecked(), true); }
                                c = CursorLoader.albumCursor();
                            }
                            else if(pageMusicLibrary.getType() == MusicLibraryType.Artist) {
                                if(item.getGroupId() == 1) { Preferences.getInstance(PanelMusicLibrary.this.getContext()).put(Preferences.PrefKey.ArtistsSortBy, item.getIntent().getAction(), true); }
                                else { Preferences.getInstance(PanelMusicLibrary.this.getContext()).put(Preferences.PrefKey.ArtistsSortOrderASC, item.isChecked(), true); }
                                c = CursorLoader.artistCursor();
                            }
                            else if(pageMusicLibrary.getType() == MusicLibraryType.Genre) {
                                if(item.getGroupId() == 1) { return false; }
                                else { Preferences.getInstance(PanelMusicLibrary.this.getContext()).put(Preferences.PrefKey.GenresSortOrderASC, item.isChecked(), true); }
                                c = CursorLoader.genreCursor();
                            }
                            else if(pageMusicLibrary.getType() == MusicLibraryType.Composer) {
                                if(item.getGroupId() == 1) { return false; }
                                else { Preferences.getInstance(PanelMusicLibrary.this.getContext()).put(Preferences.PrefKey.ComposersSortOrderASC, item.isChecked(), true); }
                                c = CursorLoader.composerOrYearCursor(true);
                            }
                            else if(pageMusicLibrary.getType() == MusicLibraryType.Year) {
                                if(item.getGroupId() == 1) { return false; }
                                else { Preferences.getInstance(PanelMusicLibrary.this.getContext()).put(Preferences.PrefKey.YearsSortOrderASC, item.isChecked(), true); }
                                c = CursorLoader.composerOrYearCursor(false);
                            }
                            // A cursor with at least one row replaces the cached cursor, and the
                            // old one is closed inside the lock before the page gets the new
                            // cursor. An empty or failed result is closed or dropped, and the page
                            // keeps showing its previous cursor.
                            if(c != null && c.moveToFirst()) {
                                synchronized (cursorCache) {
                                    if(cursorCache.containsKey(pageMusicLibrary.getType())) {
                                        Cursor only = cursorCache.get(pageMusicLibrary.getType());
                                        only.close();
                                    }
                                    cursorCache.put(pageMusicLibrary.getType(), c);
                                }
                                pageMusicLibrary.setAdapterCursor(c, false);
                            } else if(c != null) {
                                c.close();
                            }
                        }
                        else { // Depth One or Two
                            // Deeper levels save to the shared Tracks preferences, and the page
                            // reloads its own list with loadContent.
                            if(item.getGroupId() == 1) { Preferences.getInstance(PanelMusicLibrary.this.getContext()).put(Preferences.PrefKey.TracksSortBy, item.getIntent().getAction(), true); }
                            else { Preferences.getInstance(PanelMusicLibrary.this.getContext()).put(Preferences.PrefKey.TracksSortOrderASC, item.isChecked(), true); }
                            pageMusicLibrary.loadContent();
                        }
                        return false;
                    }
                });
            }
        });

        searchButton = (XImageView) this.findViewById(R.id.imageView_Search);
        this.setSearchEnabled(false);
        searchButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggling search always reloads. Once the field is hidden, getSearchText returns
                // an empty string, so hiding search also removes the filter from the reloaded
                // cursors.
                setSearchVisible(!isSearchVisible());
                reloadCursors(true, null);
            }
        });
        
        pageAdapter = new PageAdapter();

        // Selection changes repaint only the rows now visible in each page held by the pager
        // container. Radio and Folder pages are skipped. The old and new types are not used; every
        // call repaints the same way.
        PanelSelectedItemInfo.getInstance().setStateListener(new PanelSelectedItemInfo.StateListener() {
            @Override
            public void onStateChanged(final MusicLibraryType oldType, final MusicLibraryType type) {
                for(int its = 0, i = getPageAdapter(PanelMusicLibrary.this).container.getChildCount(); its < i; its++) {
                    PageMusicLibrary page = (PageMusicLibrary)getPageAdapter(PanelMusicLibrary.this).container.getChildAt(its);
                    if(page.getType() != MusicLibraryType.Radio && page.getType() != MusicLibraryType.Folder) {
                        // Refreshing Page views, for changing selection states.
                        int startIndex = page.getFirstVisibleItemPosition();
                        int endIndex = page.getLastVisibleItemPosition();
                        // A negative position or an inverted range means nothing is laid out, and
                        // that page is skipped.
                        if (startIndex >= 0 && endIndex >= 0 && (endIndex >= startIndex)) {
                            for (int it = startIndex; it <= endIndex; it++) {
                                page.getViewHolder(it).notifyChanged();
                            }
                        }
                    }
                }
            }

            @Override
            public void onSelectionCleared() {
                // A cleared or reset selection is handled as a state change with null types, so
                // the same visible rows are repainted.
                this.onStateChanged(null, null);
            }

            @Override
            public void onSelectionReset() {
                this.onStateChanged(null, null);
            }
        });

        // Loading Cursors
        this.reloadCursors(false, new LoadCallback() {
            @Override
            public void onLoaded(Object[] items, Exception error) {
                if(error != null) {
                    return;
                }

                viewPager = (XViewPager) PanelMusicLibrary.this.findViewById(R.id.viewPager);
                // An offscreen limit of 2 keeps up to two pages on each side alive. The container
                // therefore holds at most five pages for notifyPagesChanged and the selection
                // repaint to walk.
                viewPager.setOffscreenPageLimit(2);
                viewPager.setAdapter(pageAdapter);
                viewPager.addOnPageChangeListener(pageAdapter);
                // Every layout change of the pager jumps to the saved tab index. onPageSelected
                // writes that index, so this restores the last visible tab.
                viewPager.addOnLayoutChangeListener(new OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                        viewPager.setCurrentItem(Preferences.getInstance(getContext()).get(Preferences.PrefKey.MusicLibrary_LastVisibleLibraryTypeIndex, Integer.class), true);
                    }
                });
                tabLayout = (TabLayout) findViewById(R.id.tabLayout);
                tabLayout.setupWithViewPager(viewPager);
                tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
                tabLayout.setTabTextColors(Color.GRAY, Color.WHITE);
                tabLayout.setVisibility(View.VISIBLE);
            }
        });
        
        miniPlayer = (PanelMiniAudioPlayer) findViewById(R.id.panelMiniAudioPlayer);
        miniPlayer.setListener(new PanelMiniAudioPlayer.MiniPlayerListener() {
            @Override
            public void onPlayerClicked() {
                LibraryUtils.hideKeyboard(PanelMusicLibrary.this);
                MainActivity activity = MainActivity.getInstance();
                if(activity != null) {
                    activity.panelHolder.show();
                }
            }
        });

        // Waits for the first layout that gives the panel a real width and height, then removes
        // itself. The mini player is therefore activated only once from here.
        addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (v.getWidth() > 0 && v.getHeight() > 0) {
                    removeOnLayoutChangeListener(this);
                    refreshMiniPlayer();
                }
            }
        });

        this.setFocusableInTouchMode(true);
        this.requestFocus();

        this.findViewById(R.id.imageView_NoAds).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                PanelPurchaseOption.show2(MainActivity.getInstance());
            }
        });

        // Tells the engine that this panel is showing, on the first global layout only. The
        // listener removes itself before doing anything else.
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                PanelMusicLibrary.this.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                if (Engine.getInstance() != null) {
                    Engine.getInstance().onPanelChanged(PanelHolder.PanelId.MusicLibrary);
                }
            }
        });

        (this.findViewById(R.id.adContainer)).setVisibility(
                AppService.getInstance().hideAds ?
                        View.GONE: View.VISIBLE);
    }
    //endregion

    //region Search, SetSortEnabled, reloadLibrary, onDetachedFromWindow & onVisibilityChanged
    private void setSortEnabled(boolean enabled) {
        // A disabled button is tinted dark gray and an enabled one white, so the state is visible
        // on the icon.
        sortButton.setEnabled(enabled);
        sortButton.setColorReplaceWith(enabled ? Color.WHITE : Color.DKGRAY);
    }

    private void setSearchEnabled(boolean enabled) {
        this.searchButton.setEnabled(enabled);
        searchButton.setColorReplaceWith(enabled ? Color.WHITE : Color.DKGRAY);
        // Disabling search also hides the field and reloads all cursors, which drops any filter.
        // onPageSelected calls this on every tab change, so moving to Radio or Folder triggers a
        // full reload.
        if(!enabled) {
            setSearchVisible(false);
            reloadCursors(true, null);
        }
    }

    public static String getSearchText() {
        // Static, so code without a panel reference can read the filter. It returns an empty
        // string when no panel exists or the field is hidden, so leftover text in a hidden field
        // never filters anything.
        return (instance != null && instance.get() != null && getInstance().isSearchVisible()) ? getInstance().searchField.getText().toString() : "";
    }

    public void setSearchVisible(boolean visible) {
        if(visible) {
            // On tablets the header is hidden while searching. On other devices it stays visible
            // next to the field.
            if (AppUtils.isTablet()) {
                this.headerView.setVisibility(GONE);
            }
            this.searchField.setVisibility(VISIBLE);
            LibraryUtils.showKeyboard(searchField);
        } else {
            this.headerView.setVisibility(VISIBLE);
            this.searchField.setVisibility(GONE);
            LibraryUtils.hideKeyboard(searchField);
        }
    }

    public boolean isSearchVisible() {
        // Returns false until the constructor has found the search field.
        return searchField == null ? false : (searchField.getVisibility() == VISIBLE);
    }

    public boolean hasCurrentPageContent() {
        // Delegates to page.goBack, so calling this can move the current page up a level. The
        // result is whatever goBack reports, and false when no page is current.
        PageMusicLibrary page = this.pageAdapter.getCurrentPage();
        if(page != null) {
            return page.goBack();
        }
        return false;
    }

    public void refreshPageChrome(PageMusicLibrary sourcePage) {
        // Only the current page may change the shared controls. At depth ZERO paging, tabs and the
        // search button are shown. Deeper, they are hidden and swiping is locked, so the user
        // cannot switch tabs while drilled in. Sort is enabled unless the page is a playlist at
        // depth ONE.
        if(sourcePage.equals(this.pageAdapter.getCurrentPage())) {
            if(sourcePage.getCurrentDepth() == DepthLevel.ZERO) {
                viewPager.setPagingEnabled(true);
                tabLayout.setVisibility(VISIBLE);
                this.searchButton.setVisibility(VISIBLE);
            }
            else {
                viewPager.setPagingEnabled(false);
                tabLayout.setVisibility(GONE);
                this.searchButton.setVisibility(GONE);
            }
            // Applies the current search state again, which restores the header, field and
            // keyboard after the search button was shown or hidden.
            this.setSearchVisible(this.isSearchVisible());
            this.setSortEnabled(!(sourcePage.getType() == MusicLibraryType.Playlist && sourcePage.getCurrentDepth() == DepthLevel.ONE));
        }
    }

    public void reloadLibrary() {
        // Requires a current page; until the pager holds one, nothing is reloaded.
        final PageMusicLibrary pageMusicLibrary = this.pageAdapter.getCurrentPage();
        if(pageMusicLibrary == null) {
            return;
        }
        // Cursors are reloaded with a page refresh, so every held page gets the new cursors.
        // Deeper, the page also reloads its own content.
        this.reloadCursors(true, null);
        if(pageMusicLibrary.getCurrentDepth() != DepthLevel.ZERO) {
            pageMusicLibrary.loadContent();
        }
    }

    /**
     * Set when detaching closes the cached cursors, so the next attach rebuilds them. The first
     * attach after construction does not reload, because the constructor already started a load.
     */
    private boolean cursorsReleased = false;

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if(cursorsReleased) {
            cursorsReleased = false;
            // The flag is cleared before the reload, so repeated attach calls reload only once per
            // detach.
            reloadCursors(true, null);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Closes every open cached cursor and empties the map under the same lock that readers
        // use. Pages receive fresh cursors from the reload in onAttachedToWindow.
        synchronized (cursorCache) {
            for(Cursor c : cursorCache.values()) {
                if(c != null && !c.isClosed()) {
                    c.close();
                }
            }
            cursorCache.clear();
        }
        cursorsReleased = true;
        // The weak reference is cleared as well as nulled, so getInstance returns null from here
        // on.
        if(PanelMusicLibrary.instance != null) {
            PanelMusicLibrary.instance.clear();
        }
        PanelMusicLibrary.instance = null;
    }

    @Override
    protected void onVisibilityChanged(View v, int visibility) {
        // Fires for changes to this view or any ancestor. Layout mode 0 is set only when this
        // panel itself becomes visible. Ads load whenever the panel is visible and no
        // VideoPlayerViewActivity instance exists.
        super.onVisibilityChanged(v, visibility);
        if(v.equals(this) && visibility == VISIBLE) {
            AppUtils.setLayoutMode(0);
        }
        if(this.getVisibility() == VISIBLE && VideoPlayerViewActivity.getInstance() == null) {
            AdManager.loadAds((ViewGroup) this.findViewById(R.id.adContainer));
        }
    }
    //endregion

    //region reloadCursors
    private final HashMap<MusicLibraryType, Cursor> cursorCache = new HashMap<>(MusicLibraryType.values().length);
    /**
     * One cursor per library type, and every access synchronizes on the map. The cursor stays
     * owned by the cache and a later reload may close it, so callers should not close it or keep
     * it. Returns null for Radio, Folder, or before the first load.
     */
    public Cursor getCursor(MusicLibraryType libraryType) {
        synchronized (cursorCache) {
            return cursorCache.get(libraryType);
        }
    }

    /**
     * Requests cursors for every entry of libraryTypes in one call and acts only in onAllLoaded;
     * per-item results are ignored. A failure reaches the callback with the failed type as the
     * only item and the exception as the error.
     */
    public void reloadCursors(final boolean reloadPages, final LoadCallback callback) {
        CursorLoader.loadCursors(libraryTypes, new CursorLoader.CursorLoaderCallback() {
            @Override
            public void onLoadFailed(MusicLibraryType libraryType, Exception ex) {
                if(callback != null) {
                    callback.onLoaded(new Object[] { libraryType }, ex);
                }
            }

            @Override
            public void onItemLoaded(MusicLibraryType libraryType, Cursor cursor, long totalRecords, String libraryTypeName, int libraryIndex) {
            }

            @Override
            public void onAllLoaded(MusicLibraryType[] libraryTypes, Cursor[] cursors) {
                // Radio and Folder have no cursors. A null cursor leaves the previously cached
                // cursor in place, so a failed query keeps showing the old data.
                for(int i = 0; i < libraryTypes.length; i++) {
                    if(libraryTypes[i] == MusicLibraryType.Radio || libraryTypes[i] == MusicLibraryType.Folder) {
                        continue;
                    }
                    if(cursors[i] == null) {
                        continue;
                    }
                    synchronized (cursorCache) {
                        // The replaced cursor is closed inside the lock before the new one is
                        // stored. An entry that is null or already closed is simply overwritten.
                        if (cursorCache.containsKey(libraryTypes[i])) {
                            Cursor c = cursorCache.get(libraryTypes[i]);
                            if (c != null && !c.isClosed()) {
                                c.close();
                            }
                        }
                        cursorCache.put(libraryTypes[i], cursors[i]);
                    }
                }
                // With reloadPages, depth-ZERO pages get the new cursors and deeper pages reload.
                // The constructor passes false, because no pages exist at that point.
                if(reloadPages) {
                    PanelMusicLibrary.this.getPageAdapter(PanelMusicLibrary.this).notifyPagesChanged();
                }
                if(callback != null) {
                    callback.onLoaded(null, null);
                }
            }
        });
    }
    //endregion

    //region PageAdapter
    private class PageAdapter extends androidx.viewpager.widget.PagerAdapter implements ViewPager.OnPageChangeListener {
        /**
         * The pager's view group, captured in instantiateItem. Its children are the live
         * PageMusicLibrary views, and getCurrentPage, getPageOfType and notifyPagesChanged scan
         * them instead of keeping a separate list.
         */
        ViewGroup container = null;
        /**
         * Tab position of the current page. It starts from the saved preference, is updated in
         * onPageSelected, and is matched against each page's pageIndex.
         */
        int currentIndex = 0;

        PageAdapter() {
            currentIndex = Preferences.getInstance(PanelMusicLibrary.this.getContext()).get(Preferences.PrefKey.MusicLibrary_LastVisibleLibraryTypeIndex, Integer.class);
        }

        @Override
        public int getCount() {
            return libraryTypes.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Pages are their own keys: instantiateItem returns the view it added.
            return view == object;
        }

        @Override
        public String getPageTitle(int position) {
            return MusicLibraryType.labelOf(libraryTypes[position]);
        }

        @Override
        public Parcelable saveState() { return super.saveState(); }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            this.container = container;
            // A new page is built every time. Its position doubles as pageIndex, which lets
            // getCurrentPage find it by currentIndex.
            PageMusicLibrary page = new PageMusicLibrary(PanelMusicLibrary.this.getContext(), libraryTypes[position], position);
            container.addView(page);
            return page;
        }

        //region Current Page & Adapter methods
        public PageMusicLibrary getCurrentPage() {
            // Returns null until the pager instantiates a page, and also when the current
            // position's page is not among the container's children.
            if(container == null) {
                return null;
            }
            for(int i = 0; i < container.getChildCount(); i++) {
                PageMusicLibrary page = (PageMusicLibrary) container.getChildAt(i);
                if(page.pageIndex == this.currentIndex) {
                    return page;
                }
            }
            return null;
        }

        /**
         * Each type appears once in libraryTypes, so at most one page matches. The result is null
         * if that tab is not currently held by the pager.
         */
        PageMusicLibrary getPageOfType(MusicLibraryType libraryType) {
            if(this.container == null) {
                return null;
            }
            for(int i = 0; i < container.getChildCount(); i++) {
                PageMusicLibrary page = (PageMusicLibrary) container.getChildAt(i);
                if(page.getType() == libraryType) {
                    return page;
                }
            }
            return null;
        }

        /**
         * Depth-ZERO pages get the cached cursor while the lock is held, so a swap in
         * reloadCursors cannot close it between the get and the hand-over. Radio and Folder pages
         * are left alone.
         */
        public void notifyPagesChanged() {
            if(this.container == null) {
                return;
            }
            for(int i = 0; i < container.getChildCount(); i++) {
                PageMusicLibrary page = (PageMusicLibrary) container.getChildAt(i);
                if(page.getType() == MusicLibraryType.Radio || page.getType() == MusicLibraryType.Folder) {
                    continue;
                }
                if(page.getCurrentDepth() == DepthLevel.ZERO) {
                    synchronized (cursorCache) {
                        Cursor c = PanelMusicLibrary.this.cursorCache.get(page.getType());
                        page.setAdapterCursor(c, false);
                    }
                }
                else {
                    page.loadContent();
                }
            }
        }
        //endregion

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getItemPosition(Object object) {
            // Reports every page as changed, so any notifyDataSetChanged call recreates all pages
            // rather than reusing them.
            return POSITION_NONE;
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // Saves the position so the adapter constructor and the layout listener restore it.
            // Sort and search are then enabled on every tab except Radio and Folder.
            this.currentIndex = position;
            Preferences.getInstance(PanelMusicLibrary.this.getContext()).put(Preferences.PrefKey.MusicLibrary_LastVisibleLibraryTypeIndex, position, true);
            PageMusicLibrary page = getCurrentPage();
            if(page == null) {
                return;
            }
            PanelMusicLibrary.setSortEnabledFor(PanelMusicLibrary.this, page.getType() != MusicLibraryType.Radio && page.getType() != MusicLibraryType.Folder);
            PanelMusicLibrary.setSearchVisibleFor(PanelMusicLibrary.this, (page.getType() == MusicLibraryType.Radio || page.getType() == MusicLibraryType.Folder) ? false : true);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    }
    //endregion

    //region static accessors
    static void setSearchVisibleFor(PanelMusicLibrary page, boolean enabled) {
        // Forwards to setSearchEnabled, which hides the field and reloads all cursors when it
        // disables search.
        page.setSearchEnabled(enabled);
    }

    static void setSortEnabledFor(PanelMusicLibrary panelMusicLibrary, boolean enabled) {
        panelMusicLibrary.setSortEnabled(enabled);
    }

    static void setViewPager(PanelMusicLibrary page, XViewPager viewPager) {
        // Lets other classes in this package replace the view references that refreshPageChrome
        // and the pager setup use.
        page.viewPager = viewPager;
    }

    static XViewPager getViewPager(PanelMusicLibrary page) {
        return page.viewPager;
    }

    static void setTabLayout(PanelMusicLibrary page, TabLayout tabLayout) {
        page.tabLayout = tabLayout;
    }

    static TabLayout getTabLayout(PanelMusicLibrary page) {
        return page.tabLayout;
    }

    static PageAdapter getPageAdapter(PanelMusicLibrary page) {
        return page.pageAdapter;
    }

    static HashMap<MusicLibraryType, Cursor> getCursorCache(PanelMusicLibrary page) {
        // Returns the map itself, not a copy; callers must synchronize on it the way this class
        // does.
        return page.cursorCache;
    }
    //endregion

    //region MenuItemClickListener
    public PopupMenu.OnMenuItemClickListener menuItemListener = new PopupMenu.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            // Every action takes its ids, paths and types from the PanelSelectedItemInfo
            // singleton, not from the clicked row. The final return of true marks the click as
            // handled.
            final PanelSelectedItemInfo selectedItemInfo = PanelSelectedItemInfo.getInstance();

            if (item.getItemId() == R.id.popup_menu_music_library__play
                    || item.getItemId() == R.id.popup_menu_music_library__add_to_queue) {

                // Play starts at index 0 with the first file path and the play flag set. Add to
                // queue passes index -1, a null path, queueLast true and no play flag.
                final boolean dontPlay = item.getItemId() == R.id.popup_menu_music_library__add_to_queue;
                final boolean queueLast = item.getItemId() == R.id.popup_menu_music_library__add_to_queue;
                final String playerPath = !dontPlay ? selectedItemInfo.getFilePaths()[0] : null;
                final int playItemIndex = !dontPlay ? 0 : -1;
                Engine.getInstance().setPlaylistItems(selectedItemInfo.getIds(), selectedItemInfo.getFilePaths(), selectedItemInfo.getTypeOfItem(),
                        playItemIndex, playerPath, queueLast, !dontPlay, null);
            }
            else if (item.getItemId() == R.id.popup_menu_music_library__add_to_playlist) {
                // Playlists Sub-Menu
                if(item.hasSubMenu()) {
                    // When the parent entry is clicked, the submenu is filled with a create entry
                    // carrying id -1 and one entry per stored playlist carrying its key. All
                    // entries share the parent's item id, so a click on one of them arrives
                    // without a submenu and takes the else branch.
                    final SubMenu subMenu = item.getSubMenu();
                    subMenu.add(Menu.NONE, R.id.popup_menu_music_library__add_to_playlist, 0, R.string.create_new_playlist)
                            .setIntent(new Intent().putExtra("_id", (long)-1));
                    final LongSparseArray<String> playlists = PlaylistStore.getPlaylists(getContext());
                    for (int i = 0; i < playlists.size(); i++) {
                        subMenu.add(Menu.NONE, R.id.popup_menu_music_library__add_to_playlist, i + 1, playlists.valueAt(i))
                                .setIntent(new Intent().putExtra("_id", playlists.keyAt(i)));
                    }
                } else {
                    // -100 is the default when the entry has no _id extra, and such a click is
                    // ignored.
                    long playlistId = item.getIntent().getLongExtra("_id", -100);
                    if(playlistId == -100) {
                        return true;
                    }
                    // -1 opens a name dialog. The playlist is created only on OK, and the
                    // selection is added after that. A non-positive id from createPlaylist shows
                    // an error and adds nothing.
                    if(playlistId == -1) {
                        EditText editText = new EditText(AppUtils.getContext());
                        editText.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                        editText.setHint(R.string.enter_playlist_name);
                        LibraryUtils.showInputDialog(MainActivity.getInstance(),
                                AppUtils.getString(R.string.create_new_playlist),
                                "", editText, LibraryUtils.DialogButtons.OkCancel,
                                new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if(which != DialogInterface.BUTTON_POSITIVE) { return; }
                                long playlistId = PlaylistStore.createPlaylist(getContext(), editText.getText().toString());
                                if(playlistId <= 0) {
                                    LibraryUtils.showToast(PanelMusicLibrary.this.getContext(),
                                            AppUtils.getString(R.string.error_saving_playlist),
                                            0);
                                    return;
                                }
                                // The selection's ids, paths and type are turned into a cursor by
                                // PageMusicLibrary.createCursor, and addToPlaylist consumes it.
                                Cursor cursor = PageMusicLibrary.createCursor(selectedItemInfo.getIds(), selectedItemInfo.getFilePaths(), selectedItemInfo.getTypeOfItem());
                                int totalInserted = PlaylistStore.addToPlaylist(playlistId, cursor, true);
                                // The count leads the message: 3 inserted gives "3 " followed by
                                // the plural string, while 0 or 1 use the singular string.
                                LibraryUtils.showToast(AppService.getInstance(),
                                        String.format(Locale.US, "%d %s", totalInserted, AppUtils.getString(totalInserted > 1 ? R.string.tracks_added : R.string.track_added )),
                                        0);
                                PageMusicLibrary page = getPageAdapter(PanelMusicLibrary.this).getCurrentPage();
                                // The selection is cleared only when the target playlist is the
                                // one open at depth ONE on the current page. reloadCursors then
                                // refreshes every page.
                                if(page.getType() == MusicLibraryType.Playlist && page.getCurrentDepth() == DepthLevel.ONE && (long)page.getDepthId() == playlistId) {
                                    selectedItemInfo.clearSelection();
                                }
                                reloadCursors(true, null);
                            }
                        });
                    }
                    else {
                        Cursor cursor = PageMusicLibrary.createCursor(selectedItemInfo.getIds(), selectedItemInfo.getFilePaths(), selectedItemInfo.getTypeOfItem());
                        int totalInserted = PlaylistStore.addToPlaylist(playlistId, cursor, true);
                        LibraryUtils.showToast(AppService.getInstance(),
                                String.format(Locale.US, "%d %s", totalInserted, AppUtils.getString(totalInserted > 1 ? R.string.tracks_added : R.string.track_added )),
                                0);
                        PageMusicLibrary page = getPageAdapter(PanelMusicLibrary.this).getCurrentPage();
                        // Same rule as in the dialog path: only when adding into the playlist that
                        // is open at depth ONE is the selection cleared before the reload.
                        if(page.getType() == MusicLibraryType.Playlist && page.getCurrentDepth() == DepthLevel.ONE && (long)page.getDepthId() == playlistId) {
                            selectedItemInfo.clearSelection();
                        }
                        reloadCursors(true, null);
                    }
                }
            }
            else if(item.getItemId() == R.id.popup_menu_music_library__add_to_favourite) {
                // Runs on the thread pool. doInBackground counts only tracks that were not yet
                // favourites and whose setFavourite call succeeded, so favouriting them a second
                // time counts 0.
                AppUtils.execute(AsyncTask.THREAD_POOL_EXECUTOR, new AppUtils.TaskCallback() {
                    @Override
                    public void onPreExecute() { }

                    @Override
                    public void onPostExecute(Object result) {
                        // The result is the boxed counter. For example, 2 newly marked tracks show
                        // "2 " followed by the plural string, and only a positive count reloads
                        // the cursors.
                        int added = (int)result;
                        LibraryUtils.showToast(PanelMusicLibrary.this.getContext(),
                                String.format(Locale.US, "%d %s", added, AppUtils.getString(added > 1 ? R.string.songs_set_as_favourite : R.string.song_set_as_favourite)),
                                1);
                        if(added > 0) {
                            getInstance().reloadCursors(true, null);
                        }
                    }

                    @Override
                    public Object doInBackground(Object[] params) {
                        Cursor cursor = PageMusicLibrary.createCursor(selectedItemInfo.getIds(), selectedItemInfo.getFilePaths(), selectedItemInfo.getTypeOfItem());
                        int counter = 0;
                        if(cursor != null) {
                            while(cursor.moveToNext()) {
                                String _data = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
                                if(!FavouriteUtils.isFavourite(_data)) {
                                    if(FavouriteUtils.setFavourite(_data, true)) {
                                        counter++;
                                    }
                                }
                            }
                            cursor.close();
                        }
                        return counter;
                    }
                });
            }
            else if (item.getItemId() == R.id.popup_menu_music_library__edit_info) {
                // Edit Track (metadata)
                String[] filePaths = selectedItemInfo.getFilePaths();
                // Nothing opens without file paths. Otherwise the panel holder is hidden before
                // the editor receives its input.
                if (filePaths == null || filePaths.length == 0) {
                    return true;
                }
                MainActivity.getInstance().panelHolder.hide();
                // An album at depth ZERO opens album-wide editing by its first id, which must be a
                // Long. Any other selection opens only the first file path, even when several
                // items are selected.
                if (selectedItemInfo.getTypeOfItem() == MusicLibraryType.Album && selectedItemInfo.getDepth() == DepthLevel.ZERO) {
                    PanelMediaMetadataEditor.getInstance().setAlbumInfo((Long) selectedItemInfo.getIds()[0]);
                } else {
                    PanelMediaMetadataEditor.getInstance().setFileInfo(filePaths[0]);
                }

            } else if (item.getItemId() == R.id.popup_menu_music_library__share) {
                // Share Items
                final Cursor cursor = PageMusicLibrary.createCursor(selectedItemInfo.getIds(), selectedItemInfo.getFilePaths(), selectedItemInfo.getTypeOfItem());

                // The cursor is built on the calling thread and read in the background task, which
                // also closes it.
                AppUtils.execute(AsyncTask.THREAD_POOL_EXECUTOR, new AppUtils.TaskCallback() {
                    @Override
                    public void onPreExecute() {
                    }

                    @Override
                    public Object doInBackground(Object[] params) {
                        if(cursor != null) {
                            // Each file path becomes a content Uri through FileProvider. A path
                            // the provider rejects is logged and skipped, so the share can carry
                            // fewer files than were selected.
                            ArrayList<Uri> uriList = new ArrayList<>(cursor.getCount());
                            while(cursor.moveToNext()) {
                                String _data = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
                                try {
                                    uriList.add(FileProvider.getUriForFile(getContext(), "com.example.musicplayer3d.fileprovider",
                                            new File(_data)));
                                } catch(Exception e) {
                                    AppUtils.logError("MyFileProvider", e, new String[]{"FilePath"}, _data);
                                }
                            }
                            cursor.close();
                            Intent sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
                            // The read grant lets the receiving app open the content Uris it is
                            // given.
                            sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            sendIntent.setType("audio/*");

                            sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriList);
                            return sendIntent;
                        }
                        return null;
                    }

                    @Override
                    public void onPostExecute(Object result) {
                        // A null result means there was no cursor, and nothing is shared.
                        if(result == null) { return; }
                        Intent shareIntent = Intent.createChooser((Intent)result, AppUtils.getString(R.string.share_audio_files));
                        getContext().startActivity(shareIntent);
                    }
                });
            } else if (item.getItemId() == R.id.popup_menu_music_library__delete) {
                // Delete items
                Object[] Ids = selectedItemInfo.getIds();
                MusicLibraryType typeOfItem = selectedItemInfo.getTypeOfItem();
                // Ids are Long row ids, or Strings for Composer and Year rows and for favourite
                // removal inside a playlist.
                if(Ids == null || Ids.length == 0) {
                    return true;
                }
                MusicLibraryType typeOfLibrary = selectedItemInfo.getTypeOfLibrary();
                int deletedItems = 0;
                // The page is looked up by the tab the selection came from. Its depth decides
                // between deleting top-level entries and removing or deleting the tracks listed
                // inside them.
                PageMusicLibrary pageMusicLibrary = getPageAdapter(PanelMusicLibrary.this).getPageOfType(typeOfLibrary);
                DepthLevel currentDepth = pageMusicLibrary.getCurrentDepth();
                if(currentDepth == DepthLevel.ZERO) {
                    // The three maps give the content Uri, the WHERE clause and the toast text for
                    // each type. Album, Artist, Composer and Year delete every matching row in the
                    // media table. For example, album id 12 runs a delete on the media Uri with
                    // album_id=? and the argument "12".
                    HashMap<MusicLibraryType, Uri> uriMap = new HashMap<>(7);
                    uriMap.put(MusicLibraryType.Playlist, MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI);
                    uriMap.put(MusicLibraryType.Track, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
                    uriMap.put(MusicLibraryType.Album, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
                    uriMap.put(MusicLibraryType.Artist, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
                    uriMap.put(MusicLibraryType.Genre, MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI);
                    uriMap.put(MusicLibraryType.Composer, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
                    uriMap.put(MusicLibraryType.Year, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);

                    HashMap<MusicLibraryType, String> whereMap = new HashMap<>(7);
                    whereMap.put(MusicLibraryType.Playlist, "_id=?");
                    whereMap.put(MusicLibraryType.Track, "_id=?");
                    whereMap.put(MusicLibraryType.Album, "album_id=?");
                    whereMap.put(MusicLibraryType.Artist, "artist_id=?");
                    whereMap.put(MusicLibraryType.Genre, "_id=?");
                    whereMap.put(MusicLibraryType.Composer, "composer=?");
                    whereMap.put(MusicLibraryType.Year, "year=?");

                    HashMap<MusicLibraryType, Integer> toastMap = new HashMap<>(7);
                    toastMap.put(MusicLibraryType.Playlist, R.string.playlist_deleted);
                    toastMap.put(MusicLibraryType.Track, R.string.track_deleted);
                    toastMap.put(MusicLibraryType.Album, R.string.album_deleted);
                    toastMap.put(MusicLibraryType.Artist, R.string.artist_deleted);
                    toastMap.put(MusicLibraryType.Genre, R.string.genre_deleted);
                    toastMap.put(MusicLibraryType.Composer, R.string.composer_deleted);
                    toastMap.put(MusicLibraryType.Year, R.string.year_deleted);
                    // One delete runs per id, and the returned row counts are added up. Composer
                    // and Year ids are used as strings; the others are formatted from Long.
                    for (int i = 0; i < Ids.length; i++) {
                        String where = whereMap.get(typeOfItem);
                        String ids = typeOfItem == MusicLibraryType.Composer || typeOfItem == MusicLibraryType.Year ? (String) Ids[i] : String.format(Locale.US, "%d", ((Long) Ids[i]).longValue());
                        Uri uri = uriMap.get(typeOfItem);
                        deletedItems += getContext().getContentResolver().delete(uri, where, new String[]{ids});
                    }
                    LibraryUtils.showToast(getContext(),
                            String.format(Locale.US, "%d %s", deletedItems,
                                    AppUtils.getString(toastMap.get(typeOfItem))),
                            0);
                }
                else {
                    if(typeOfLibrary == MusicLibraryType.Playlist) {
                        // The open playlist's id decides what happens. -101 does nothing. -100
                        // passes each id as a path to FavouriteUtils.setFavourite with false and
                        // counts the successes. Any other id deletes member rows by audio_id from
                        // that playlist's members Uri.
                        long playlistId = (long)selectedItemInfo.getIdInDepthOneOrTwo();
                        if(playlistId == -101) {
                            return true;
                        }
                        else if(playlistId == -100) {
                            for (int i = 0; i < Ids.length; i++) {
                                deletedItems += FavouriteUtils.setFavourite((String) Ids[i], false) ? 1 : 0;
                            }
                        }
                        else {
                            for (int i = 0; i < Ids.length; i++) {
                                String where = "audio_id=?";
                                String ids = String.format(Locale.US, "%d", (long) Ids[i]);
                                Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
                                deletedItems += getContext().getContentResolver().delete(uri, where, new String[]{ids});
                            }
                        }
                        LibraryUtils.showToast(getContext(),
                                String.format(Locale.US, "%d %s", deletedItems, AppUtils.getString(R.string.track_removed_from_playlist)),
                                0);
                    } else { // regular tracks, albums, artists, folders etc.
                        // On any other tab at depth ONE or TWO, the listed tracks are deleted from
                        // the media table by _id.
                        for (int i = 0; i < Ids.length; i++) {
                            String where = "_id=?";
                            String ids = String.format(Locale.US, "%d", (long) Ids[i]);
                            Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                            deletedItems += getContext().getContentResolver().delete(uri, where, new String[]{ids});
                        }
                        LibraryUtils.showToast(getContext(),
                                String.format(Locale.US, "%d %s", deletedItems, AppUtils.getString(R.string.track_deleted)),
                                0);
                    }
                }
                // Only when something was removed is the selection cleared and all cursors
                // reloaded. A drilled-in page is then also told to reload its own list.
                if(deletedItems > 0) {
                    selectedItemInfo.clearSelection();
                    reloadCursors(true, null);
                    if(currentDepth != DepthLevel.ZERO) {
                        pageMusicLibrary.loadContent();
                    }
                }
            } else if(item.getItemId() == R.id.popup_menu_music_library__reload_library) {
                // Reloads the cursors and, when the current page is drilled in, that page's
                // content as well.
                reloadLibrary();
            }
            return true;
        }
    };
    //endregion

    //region miniPlayer
    public PanelMiniAudioPlayer miniPlayer = null;

    public void refreshMiniPlayer() {
        // Called once, after the first layout that gives the panel a real size.
        this.miniPlayer.setActive(true);
    }

    @Override
    public void onEngineIdle() {
    }

    @Override
    public void onTrackLoaded(boolean ok, String engineTime, Integer errorCode, Class exceptionClass) {
    }

    @Override
    public void onTrackError(String error, int offset) {
    }

    @Override
    public void onPcmData(String resource, boolean isDoppler, int channelCount, short[] data, int surroundAngle) {
    }

    @Override
    public void onProgress(String engineTime, long position, long duration) {
    }

    /**
     * Held weakly, so getLastViewGroup returns null once the group has been collected. The setter
     * returns this so calls can be chained.
     */
    private WeakReference<ViewGroup> lastViewGroup = null;
    public PanelMusicLibrary setLastViewGroup(ViewGroup lastViewGroup) {
        this.lastViewGroup = new WeakReference<>(lastViewGroup);
        return this;
    }

    @Override
    public void onTrackInfoLoaded(Engine.TrackInfo info) {
        // When track info arrives the mini player is activated. onTrackChanged deactivates it
        // until the next info load.
        this.miniPlayer.setActive(true);
    }

    @Override
    public void onBufferingStarted() {
    }

    @Override
    public void onEvent(Engine.EngineEvent event) {
    }

    @Override
    public void onRepeatModeChanged(Engine.RepeatMode repeatMode) {
    }

    @Override
    public void onShuffleModeChanged(Engine.ShuffleMode shuffleMode) {
    }

    @Override
    public void onTrackChanged(String resource, boolean dontPlay) {
        // A track change deactivates the mini player until onTrackInfoLoaded turns it back on.
        this.miniPlayer.setActive(false);
    }

    @Override
    public void onPlayingChanged(boolean isPlaying) {
    }

    @Override
    public void onPlaylistChanged(String listTitle) {
    }

    public ViewGroup getLastViewGroup() {
        return this.lastViewGroup.get();
    }
    //endregion

    public PageMusicLibrary getVisiblePage() {
        // Same as the adapter's current page; returns null before the pager holds pages.
        return this.pageAdapter.getCurrentPage();
    }
}
