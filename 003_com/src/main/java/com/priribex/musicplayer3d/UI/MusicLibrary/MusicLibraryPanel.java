/*
 * Shows the music library as a tabbed pager with one MusicLibraryPage per entry of libraryTypes,
 * under a header with search, sort, side-menu, ad and mini-player controls. reloadCursors asks
 * MediaQueries for one cursor per type and stores the results in cursorCache, and every access to
 * that map synchronizes on it. LibraryPagerAdapter.refreshPages then rebinds each depth-zero page
 * to its cached cursor, while deeper pages reload themselves. The pager and tabs are wired only
 * after the first cursor load reports success. Item popups built by createItemMenu are handled by
 * menuListener, which acts on the selection held by PanelSelectedItemInfo and calls reloadCursors
 * after changes so the pages show fresh data. A weak static reference gives other code access to
 * the live panel.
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
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.priribex.library.UiUtils;
import com.priribex.musicplayer3d.AppService;
import com.priribex.musicplayer3d.AppUtils;
import com.priribex.musicplayer3d.FavouriteTracks;
import com.priribex.musicplayer3d.MainActivity;
import com.priribex.musicplayer3d.MediaQueries;
import com.priribex.musicplayer3d.PlaybackEngine;
import com.priribex.musicplayer3d.PurchaseOptionsPanel;
import com.priribex.musicplayer3d.R;
import com.priribex.musicplayer3d.Settings2;
import com.priribex.musicplayer3d.UI.MetadataEditor;
import com.priribex.musicplayer3d.UI.PanelHolder;
import com.priribex.musicplayer3d.UI.PanelMiniAudioPlayer;
import com.priribex.musicplayer3d.UI.SidePanelMenu;
import com.priribex.musicplayer3d.UI.ViewGroupCallback;
import com.priribex.musicplayer3d.UI.XControls.XImageView;
import com.priribex.musicplayer3d.UI.XControls.XViewPager;
import com.priribex.musicplayer3d.VideoPlayerViewActivity;
import app.ads.AdManager;
import callbacks.AsyncCallback;
import app.images.PlaylistUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Inflates its layout into itself. As a PlaybackListener only the play-state and track-info
 * callbacks do any work, and both refresh the mini player.
 */
public class MusicLibraryPanel extends RelativeLayout implements PlaybackEngine.PlaybackListener {
    /**
     * This order is the tab order and the pager position of each type. LibraryPagerAdapter builds
     * page N for libraryTypes[N], and the index saved under
     * MusicLibrary_LastVisibleLibraryTypeIndex points into this array, so reordering it changes
     * which tab a saved index opens. The same array is passed to MediaQueries.loadCursors.
     */
    static public LibraryType[] libraryTypes = new LibraryType[] {
            LibraryType.Radio,
            LibraryType.Folder,
            LibraryType.Playlist,
            LibraryType.Track,
            LibraryType.Album,
            LibraryType.Artist,
            LibraryType.Genre,
            LibraryType.Composer,
            LibraryType.Year,
    };
    /**
     * Set in the constructor and cleared in onDetachedFromWindow, so getInstance and getSearchText
     * see no panel after detach. Being weak, the static field does not keep the view alive.
     */
    static private WeakReference<MusicLibraryPanel> instance = null;
    /**
     * Stays null until setLastViewGroup is called, so setLastViewGroup must run before
     * getLastViewGroup.
     */
    private WeakReference<ViewGroup> lastViewGroup = null;

    /**
     * How far a page has navigated. ZERO is the top-level list of a library type. ONE and TWO are
     * nested lists, for example the tracks of one playlist, which the playlist code below checks
     * with getDepthId. Only ZERO pages are bound to the shared cached cursors.
     */
    public enum Depth {
        ZERO(0),
        ONE(1),
        TWO(2),
        ;

        int value;

        Depth(int value) {
            this.value = value;
        }
    }
    /**
     * Each constant carries an id and a tab title. The titles are read from string resources when
     * the enum class is first initialised, so they keep the language in force at that moment.
     * Radio uses a fixed literal title instead.
     */
    public enum LibraryType {
        Track(0, AppUtils.getStringById(R.string.track)),
        Album(1, AppUtils.getStringById(R.string.album)),
        Artist(2, AppUtils.getStringById(R.string.artist)),
        Genre(3, AppUtils.getStringById(R.string.genre)),
        Composer(4, AppUtils.getStringById(R.string.composer)),
        Year(5, AppUtils.getStringById(R.string.year)),
        Playlist(6, AppUtils.getStringById(R.string.playlist)),
        Folder(7, AppUtils.getStringById(R.string.folder)),
        Radio(9, "FM-Radio 3D 7.1"),
        ;

        private final int typeId;
        private String title;

        /**
         * Used by the pager adapter's getPageTitle to label each tab.
         */
        static String titleOf(LibraryType type) {
            return type.title;
        }

        LibraryType(int id, String tit) {
            typeId = id;
            title = tit;
        }

        public String getTitle() {
            return title;
        }
    }

    /**
     * viewPager and tabLayout are assigned only inside the callback of the first reloadCursors
     * call, once that load succeeds. refreshForPage uses both of them.
     */
    private XViewPager viewPager = null;
    private TabLayout tabLayout = null;
    /**
     * Created in the constructor before the first cursor load starts. It reaches the live pages
     * through the container it saves in instantiateItem.
     */
    private LibraryPagerAdapter pagerAdapter = null;
    private XImageView sortButton = null;
    private XImageView searchButton = null;
    private TextView headerText = null;
    private EditText searchEditText = null;
    /**
     * Refreshed from the playback callbacks, from updateMiniPlayer and once after the first
     * non-empty layout.
     */
    public PanelMiniAudioPlayer miniPlayer = null;

    /**
     * Builds the whole panel: inflates the layout, registers menuListener, wires every header
     * control, then starts an asynchronous cursor load whose callback attaches the pager and tabs.
     * In edit mode only the inflation and the ad-container visibility run.
     */
    public MusicLibraryPanel(Context context) {
        super(context);

        // Each newly built panel replaces the static reference, so getInstance returns the most
        // recent one.
        instance = new WeakReference<>(this);
        this.setFocusableInTouchMode(true);

        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.panel_music_library, this, true);

        // menuListener is an instance-field initialiser, and those run after super(context) but
        // before the rest of this body, so the listener is already non-null here.
        PanelSelectedItemInfo.getInstance().setMenuListener(menuListener);

        if (!this.isInEditMode()) {
            headerText = (TextView) findViewById(R.id.textView_Header);

            searchEditText = (EditText) findViewById(R.id.editText_Search);
            searchEditText.setFocusable(true);
            searchEditText.setFocusableInTouchMode(true);
            // Every text change reloads all library cursors and rebinds the pages. getSearchText
            // returns this field's text only while the field is visible, so queries that read it
            // are filtered only during a search.
            searchEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    reloadCursors(true, null);
                }

                @Override
                public void afterTextChanged(Editable s) { }
            });

            // Opens the side panel menu. The callback shows the ad banner in this panel's own
            // adContainer and does not use the viewGroup it receives.
            this.findViewById(R.id.imageView_ShowPanelMenu).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    SidePanelMenu.show2(getContext(), new ViewGroupCallback() {
                        @Override
                        public void applyTo(ViewGroup viewGroup) {
                            AdManager.showBanner((ViewGroup) findViewById(R.id.adContainer));
                        }
                    });
                }
            });

            // Starts disabled. onPageSelected and refreshForPage enable it once a sortable page is
            // shown.
            sortButton = (XImageView) findViewById(R.id.imageView_Sort);
            updateSortButton(false);
            sortButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // getSelectedPage returns the live child whose pageIndex equals the adapter's
                    // selectedIndex.
                    final MusicLibraryPage page = pagerAdapter.getSelectedPage();
                    // Radio and Folder pages cannot be sorted, and neither can the contents of an
                    // open playlist at depth ONE. refreshForPage already greys the button out in
                    // that playlist case.
                    if (page.getType() == LibraryType.Radio || page.getType() == LibraryType.Folder)
                        return;
                    if (page.getCurrentDepth() == Depth.ONE && page.getType() == LibraryType.Playlist)
                        return;
                    // Builds the popup in three groups. Group 0 is a disabled "sort by" header.
                    // Group 1 is a single-choice list of sort keys, and each item's Intent action
                    // holds the key string that gets stored in settings. Group 2 is a standalone
                    // "ascending" checkbox.
                    PopupMenu popup = new PopupMenu(getContext(), view);
                    Menu menu = popup.getMenu();
                    menu.add(0, 0, 0, R.string.sort_by);
                    menu.setGroupEnabled(0, false);
                    // Each branch below replaces this value with the stored ascending preference
                    // for its type before the ascending item is added.
                    boolean checked = true;
                    // At depth zero the offered keys depend on the page type. Nested pages always
                    // list tracks, so they use the track keys in the else branch.
                    if (page.getCurrentDepth() == Depth.ZERO) {
                        if (page.getType() == LibraryType.Playlist) {
                            String groupId = Settings2
                                    .getInstance(getContext())
                                    .get(Settings2.PreferenceKey.PlaylistSortBy, String.class);

                            checked = Settings2
                                    .getInstance(getContext())
                                    .get(Settings2.PreferenceKey.PlaylistSortOrderASC, Boolean.class);

                            // The stored key is compared with each action string, so only the item
                            // whose action equals it appears checked. A stored key matching no
                            // action leaves the whole group unchecked.
                            menu.add(1, 0, 1, R.string.playlist_name).setIntent(new Intent().setAction("name")).setChecked(groupId.equals("name"));
                            menu.add(1, 1, 2, R.string.date_added).setIntent(new Intent().setAction("date_added")).setChecked(groupId.equals("date_added"));
                            menu.add(1, 2, 3, R.string.date_modified).setIntent(new Intent().setAction("date_modified")).setChecked(groupId.equals("date_modified"));
                            menu.setGroupCheckable(1, true, true);
                        } else if (page.getType() == LibraryType.Track) {
                            String groupId = Settings2
                                    .getInstance(getContext())
                                    .get(Settings2.PreferenceKey.TracksSortBy, String.class);

                            checked = Settings2
                                    .getInstance(getContext())
                                    .get(Settings2.PreferenceKey.TracksSortOrderASC, Boolean.class);

                            // The action strings are the keys written to TracksSortBy. The
                            // track-number item stores "track", not its label text.
                            menu.add(1, 0, 1, R.string.title).setIntent(new Intent().setAction("title")).setChecked(groupId.equals("title"));
                            menu.add(1, 1, 2, R.string.album).setIntent(new Intent().setAction("album")).setChecked(groupId.equals("album"));
                            menu.add(1, 2, 3, R.string.artist).setIntent(new Intent().setAction("artist")).setChecked(groupId.equals("artist"));
                            menu.add(1, 3, 4, R.string.duration).setIntent(new Intent().setAction("duration")).setChecked(groupId.equals("duration"));
                            menu.add(1, 4, 5, R.string.track_no).setIntent(new Intent().setAction("track")).setChecked(groupId.equals("track"));
                            menu.setGroupCheckable(1, true, true);
                        } else if (page.getType() == LibraryType.Album) {
                            String groupId = Settings2.getInstance(getContext()).get(Settings2.PreferenceKey.AlbumsSortBy, String.class);
                            checked = Settings2.getInstance(getContext()).get(Settings2.PreferenceKey.AlbumsSortOrderASC, Boolean.class);

                            menu.add(1, 0, 1, R.string.album).setIntent(new Intent().setAction("album")).setChecked(groupId.equals("album"));
                            menu.add(1, 1, 2, R.string.artist).setIntent(new Intent().setAction("artist")).setChecked(groupId.equals("artist"));
                            menu.add(1, 2, 3, R.string.no_of_tracks).setIntent(new Intent().setAction("numsongs")).setChecked(groupId.equals("numsongs"));
                            menu.setGroupCheckable(1, true, true);
                        } else if (page.getType() == LibraryType.Artist) {
                            String groupId = Settings2.getInstance(getContext()).get(Settings2.PreferenceKey.ArtistsSortBy, String.class);
                            checked = Settings2.getInstance(getContext()).get(Settings2.PreferenceKey.ArtistsSortOrderASC, Boolean.class);

                            menu.add(1, 0, 1, R.string.artist)
                                    .setIntent(new Intent().setAction("artist"))
                                    .setChecked(groupId.equals("artist"));
                            menu.add(1, 1, 2, R.string.no_of_albums)
                                    .setIntent(new Intent().setAction("number_of_albums"))
                                    .setChecked(groupId.equals("number_of_albums"));
                            menu.add(1, 2, 3, R.string.no_of_tracks)
                                    .setIntent(new Intent().setAction("number_of_tracks"))
                                    .setChecked(groupId.equals("number_of_tracks"));
                            menu.setGroupCheckable(1, true, true);
                        } else if (page.getType() == LibraryType.Genre) {
                            String groupId = Settings2.getInstance(getContext()).get(Settings2.PreferenceKey.GenresSortBy, String.class);
                            checked = Settings2.getInstance(getContext()).get(Settings2.PreferenceKey.GenresSortOrderASC, Boolean.class);

                            // Genre, Composer and Year offer one key only. The click handler
                            // ignores that key and saves only the ascending toggle for these
                            // types.
                            menu.add(1, 0, 1, R.string.genre).setIntent(new Intent().setAction("name")).setChecked(groupId.equals("name"));
                            menu.setGroupCheckable(1, true, true);
                        } else if (page.getType() == LibraryType.Composer) {
                            String groupId = Settings2.getInstance(getContext()).get(Settings2.PreferenceKey.ComposersSortBy, String.class);
                            checked = Settings2.getInstance(getContext()).get(Settings2.PreferenceKey.ComposersSortOrderASC, Boolean.class);

                            menu.add(1, 0, 1, R.string.composer).setIntent(new Intent().setAction("composer")).setChecked(groupId.equals("composer"));
                            menu.setGroupCheckable(1, true, true);
                        } else if (page.getType() == LibraryType.Year) {
                            String groupId = Settings2.getInstance(getContext()).get(Settings2.PreferenceKey.YearsSortBy, String.class);
                            checked = Settings2.getInstance(getContext()).get(Settings2.PreferenceKey.YearsSortOrderASC, Boolean.class);

                            menu.add(1, 0, 1, R.string.year).setIntent(new Intent().setAction("year")).setChecked(groupId.equals("year"));
                            menu.setGroupCheckable(1, true, true);
                        }
                    } else {
                        // Nested pages read and write the same TracksSortBy and TracksSortOrderASC
                        // settings as the Tracks tab, so sorting inside an album or artist also
                        // changes the Tracks tab's order.
                        String groupId = Settings2.getInstance(getContext()).get(Settings2.PreferenceKey.TracksSortBy, String.class);
                        checked = Settings2.getInstance(getContext()).get(Settings2.PreferenceKey.TracksSortOrderASC, Boolean.class);

                        menu.add(1, 0, 1, R.string.title).setIntent(new Intent().setAction("title")).setChecked(groupId.equals("title"));
                        menu.add(1, 1, 2, R.string.album).setIntent(new Intent().setAction("album")).setChecked(groupId.equals("album"));
                        menu.add(1, 2, 3, R.string.artist).setIntent(new Intent().setAction("artist")).setChecked(groupId.equals("artist"));
                        menu.add(1, 3, 4, R.string.duration).setIntent(new Intent().setAction("duration")).setChecked(groupId.equals("duration"));
                        menu.add(1, 4, 5, R.string.track_no).setIntent(new Intent().setAction("track")).setChecked(groupId.equals("track"));
                        menu.setGroupCheckable(1, true, true);
                    }
                    menu.add(2, 0, 5, R.string.ascending).setChecked(checked);
                    // Checkable but not exclusive, so this item works as an independent on/off
                    // toggle instead of a radio button.
                    menu.setGroupCheckable(2, true, false);

                    // The listener is attached right after show; both calls run in the same click
                    // handler, before any menu item can be tapped.
                    popup.show();
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
                            item.setActionView(new View(getContext()));

                            if (item.getGroupId() == 0)
                                return false; // the "sort by" header

                            // The ascending item flips its own check state, for example from
                            // checked true to false, and that new value is what gets saved below.
                            // A sort-key item is simply marked checked and its Intent action is
                            // saved.
                            if (item.getGroupId() == 2) {
                                item.setCheckable(true);
                                item.setChecked(!item.isChecked()); // toggle ascending
                            } else {
                                item.setChecked(true);
                            }

                            // At depth zero the new order is applied by running a fresh query here
                            // and swapping it into the cache. Nested pages re-query through
                            // page.reload instead.
                            if (page.getCurrentDepth() == Depth.ZERO) {
                                Cursor cursor = null;
                                if (page.getType() == LibraryType.Playlist) {
                                    // The preference is written before the query runs, so a query
                                    // that reads these settings already sees the new choice.
                                    if (item.getGroupId() == 1)
                                        Settings2.getInstance(getContext()).put(Settings2.PreferenceKey.PlaylistSortBy, item.getIntent().getAction(), true);
                                    else
                                        Settings2.getInstance(getContext()).put(Settings2.PreferenceKey.PlaylistSortOrderASC, item.isChecked(), true);

                                    cursor = MediaQueries.queryPlaylists();

                                } else if (page.getType() == LibraryType.Track) {
                                    if (item.getGroupId() == 1)
                                        Settings2.getInstance(getContext()).put(Settings2.PreferenceKey.TracksSortBy, item.getIntent().getAction(), true);
                                    else
                                        Settings2.getInstance(getContext()).put(Settings2.PreferenceKey.TracksSortOrderASC, item.isChecked(), true);
                                    cursor = MediaQueries.queryTracks();

                                } else if (page.getType() == LibraryType.Album) {
                                    if (item.getGroupId() == 1)
                                        Settings2.getInstance(getContext()).put(Settings2.PreferenceKey.AlbumsSortBy, item.getIntent().getAction(), true);
                                    else
                                        Settings2.getInstance(getContext()).put(Settings2.PreferenceKey.AlbumsSortOrderASC, item.isChecked(), true);
                                    cursor = MediaQueries.queryAlbums();

                                } else if (page.getType() == LibraryType.Artist) {
                                    if (item.getGroupId() == 1)
                                        Settings2.getInstance(getContext()).put(Settings2.PreferenceKey.ArtistsSortBy, item.getIntent().getAction(), true);
                                    else
                                        Settings2.getInstance(getContext()).put(Settings2.PreferenceKey.ArtistsSortOrderASC, item.isChecked(), true);
                                    cursor = MediaQueries.queryArtists();

                                } else if (page.getType() == LibraryType.Genre) {
                                    // The only group-1 item here is the single fixed key, so there
                                    // is nothing to store and no re-query is done.
                                    if (item.getGroupId() == 1) return false;
                                    Settings2.getInstance(getContext()).put(Settings2.PreferenceKey.GenresSortOrderASC, item.isChecked(), true);
                                    cursor = MediaQueries.queryGenres();

                                } else if (page.getType() == LibraryType.Composer) {
                                    if (item.getGroupId() == 1) return false;
                                    Settings2.getInstance(getContext()).put(Settings2.PreferenceKey.ComposersSortOrderASC, item.isChecked(), true);
                                    cursor = MediaQueries.queryComposersOrYears(true);

                                } else if (page.getType() == LibraryType.Year) {
                                    if (item.getGroupId() == 1) return false;
                                    Settings2.getInstance(getContext()).put(Settings2.PreferenceKey.YearsSortOrderASC, item.isChecked(), true);
                                    cursor = MediaQueries.queryComposersOrYears(false);
                                }

                                // The cached cursor is replaced whenever the new query returns a
                                // cursor. The old cursor is closed under the same lock that
                                // reloadCursors uses.
                                if (cursor != null) {
                                    synchronized (cursorCache) {
                                        if (getCursorCache(MusicLibraryPanel.this).containsKey(page.getType()))
                                            getCursorCache(MusicLibraryPanel.this).get(page.getType()).close();
                                        getCursorCache(MusicLibraryPanel.this).put(page.getType(), cursor);
                                    }
                                    // The page is rebound outside the lock, to the same cursor
                                    // that now sits in the cache.
                                    page.setCursorAdapter(cursor, false);
                                }
                            } else {
                                if (item.getGroupId() == 1)
                                    Settings2.getInstance(getContext()).put(Settings2.PreferenceKey.TracksSortBy, item.getIntent().getAction(), true);
                                else
                                    Settings2.getInstance(getContext()).put(Settings2.PreferenceKey.TracksSortOrderASC, item.isChecked(), true);
                                page.reload();
                            }

                            return false;
                        }
                    });
                }
            });

            // Starts disabled. Calling updateSearchButton(false) also hides the search field and
            // requests a cursor reload.
            searchButton = (XImageView) findViewById(R.id.imageView_Search);
            updateSearchButton(false);
            searchButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Toggles the field first and then reloads, because getSearchText returns ""
                    // while the field is hidden. Closing search therefore removes the filter and
                    // opening it applies the current text.
                    setSearchVisible(!isSearchVisible());
                    reloadCursors(true, null);
                }
            });

            pagerAdapter = new LibraryPagerAdapter();

            // On clear, select or type change, redraws the holders of the visible rows on every
            // live page except Radio and Folder, so the selection markers update. onClear and
            // onSelect pass nulls because the loop never reads the types.
            PanelSelectedItemInfo.getInstance().setStateListener(new PanelSelectedItemInfo.StateListener() {
                @Override
                public void onClear() {
                    onTypeChanged(null, null);
                }

                @Override
                public void onSelect() {
                    onTypeChanged(null, null);
                }

                @Override
                public void onTypeChanged(LibraryType previousType, LibraryType currentType) {
                    // currentGroup is the pager container saved by instantiateItem. With an
                    // offscreen limit of 2 it holds at most five pages: the selected page plus up
                    // to two on each side.
                    int width = pagerAdapter.currentGroup.getChildCount();
                    for (int x = 0; x < width; x++) {
                        MusicLibraryPage page = (MusicLibraryPage) pagerAdapter.currentGroup.getChildAt(x);
                        if (page.getType() == LibraryType.Radio || page.getType() == LibraryType.Folder)
                            continue; // Skip the radio and folder pages

                        int startIndex = page.getFirstVisibleItemPosition();
                        int endIndex = page.getLastVisibleItemPosition();

                        // A negative position means the page has no visible rows, for example an
                        // empty list. An inverted range is skipped the same way.
                        if (startIndex < 0 || endIndex < 0 || endIndex < startIndex)
                            continue;

                        for (int i=startIndex; i <= endIndex; i++) {
                            page.getHolderAt(i).refresh();
                        }
                    }
                }
            });

            // The pager and tabs are attached only when this first load succeeds. If it reports an
            // error the callback returns at once, and viewPager and tabLayout stay null.
            reloadCursors(false, new AsyncCallback() {
                @Override
                public void onResult(Object[] arguments, Exception e) {
                    if (e != null)
                        return;

                    setViewPager(MusicLibraryPanel.this, (XViewPager) findViewById(R.id.viewPager));

                    // Keeps two pages on each side alive. This window bounds what findPageForType,
                    // refreshPages and the state listener can reach.
                    viewPager.setOffscreenPageLimit(2);
                    viewPager.setAdapter(pagerAdapter);
                    // The adapter is also the page-change listener, which keeps its selectedIndex
                    // and the saved index in step with the visible tab.
                    viewPager.addOnPageChangeListener(pagerAdapter);
                    // Every layout pass jumps back to the saved index. onPageSelected saves each
                    // new position, so this reselects the current tab and does not move to an
                    // older one. For example, after a swipe to Album the index 4 is saved, and the
                    // next layout sets item 4 again.
                    viewPager.addOnLayoutChangeListener(new OnLayoutChangeListener() {
                        @Override
                        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                            viewPager.setCurrentItem(Settings2.getInstance(getContext()).get(Settings2.PreferenceKey.MusicLibrary_LastVisibleLibraryTypeIndex, Integer.class), true);
                        }
                    });

                    // Set up after the adapter is attached, so setupWithViewPager takes its tab
                    // labels from getPageTitle. Scrollable mode lets all nine tabs fit in a row.
                    setTabLayout(MusicLibraryPanel.this, (TabLayout) findViewById(R.id.tabLayout));
                    tabLayout.setupWithViewPager(viewPager);
                    tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
                    tabLayout.setTabTextColors(Color.GRAY, Color.WHITE);
                    tabLayout.setVisibility(View.VISIBLE);
                }
            });

            miniPlayer = (PanelMiniAudioPlayer) findViewById(R.id.panelMiniAudioPlayer);
            // Releasing a touch on the mini player hides the keyboard and returns to the
            // previously shown panel, when the activity exists.
            miniPlayer.setListener(new PanelMiniAudioPlayer.ControlListener() {
                @Override
                public void onTouchRelease() {
                    UiUtils.hideKeyboard(MusicLibraryPanel.this);
                    MainActivity activity = MainActivity.getInstance();
                    if (activity != null)
                        activity.panelHolder.returnToLastPanel();
                }
            });

            // Removes itself at the first layout with a non-zero size, so the mini player is
            // filled in exactly once, when it has room to draw.
            addOnLayoutChangeListener(new OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    if (v.getWidth() > 0 && v.getHeight() > 0) {
                        removeOnLayoutChangeListener(this);

                        updateMiniPlayer();
                    }
                }
            });

            this.setFocusableInTouchMode(true);
            this.requestFocus();

            findViewById(R.id.imageView_NoAds).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    PurchaseOptionsPanel.showPurchaseDialog(MainActivity.getInstance());
                }
            });

            // Fires once, after the first global layout, and tells the playback engine, if one
            // exists, that the library panel has opened.
            this.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    if (PlaybackEngine.getInstanceOrNull() != null)
                        PlaybackEngine.getInstanceOrNull().onPanelOpened(PanelHolder.PanelType.MusicLibrary);
                }
            });
        }

        // Runs in edit mode as well. The ad area is hidden once a purchase is recorded.
        this.findViewById(R.id.adContainer).setVisibility(AppService.getInstance().purchased ? View.GONE : View.VISIBLE);
    }

    /**
     * Besides the enabled flag the icon is tinted white or dark grey, because the enabled state
     * alone does not change how it looks.
     */
    private void updateSortButton(boolean enable) {
        sortButton.setEnabled(enable);
        sortButton.setColorReplaceWith(enable ? Color.WHITE : Color.DKGRAY);
    }

    /**
     * Linear search over libraryTypes. Radio returns 0, Track returns 3, and a type not in the
     * array returns -1.
     */
    static public int indexOfLibraryType(LibraryType type) {
        for (int x=0; x < MusicLibraryPanel.libraryTypes.length; x++)
            if (MusicLibraryPanel.libraryTypes[x] == type)
                return x;
        return -1;
    }

    /**
     * Null before any panel is built and after the last one is detached.
     */
    static public MusicLibraryPanel getInstance() {
        return instance == null ? null : instance.get();
    }

    /**
     * Handles the item popups built by createItemMenu and acts on the selection held by
     * PanelSelectedItemInfo. Every path returns true.
     */
    public PopupMenu.OnMenuItemClickListener menuListener = new PopupMenu.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            PanelSelectedItemInfo selectionInfo = PanelSelectedItemInfo.getInstance();

            // Play and Add to queue differ only in their arguments. For Play: seekTo 0, the first
            // selected path as the file to start, append false. For Add to queue: seekTo -1, no
            // file, append true, play false.
            if (item.getItemId() == R.id.popup_menu_music_library__play || item.getItemId() == R.id.popup_menu_music_library__add_to_queue) {
                boolean append = (item.getItemId() == R.id.popup_menu_music_library__add_to_queue);
                boolean play = !append;
                int seekTo = -1;
                String fileToPlay = null;
                if (play) {
                    seekTo = 0;
                    fileToPlay = selectionInfo.getFilePaths()[0];
                }

                PlaybackEngine.getInstanceOrNull().loadLibraryItems(
                        selectionInfo.getIds(),
                        selectionInfo.getFilePaths(),
                        selectionInfo.getTypeOfItem(),
                        seekTo, fileToPlay, append, play, null);
            } else if (item.getItemId() == R.id.popup_menu_music_library__add_to_playlist) {
                // Tapping the parent item fills its submenu. First comes a "create new" entry with
                // _id -1, then one entry per existing playlist at order index + 1. The submenu
                // entries reuse this item id, so their clicks come back here and take the else
                // branch.
                if (item.hasSubMenu()) {
                    SubMenu menu = item.getSubMenu();
                    menu.add(0, R.id.popup_menu_music_library__add_to_playlist, 0, R.string.create_new_playlist).setIntent(new Intent().putExtra("_id", -1L));
                    LongSparseArray<String> playlists = PlaylistUtils.getPlaylistMap(getContext());
                    for (int index = 0; index < playlists.size(); index++) {
                        menu.add(0, R.id.popup_menu_music_library__add_to_playlist, index + 1, playlists.valueAt(index)).setIntent(new Intent().putExtra("_id", playlists.keyAt(index)));
                    }
                } else {
                    // The default -100 is returned only when the Intent carries no _id extra, and
                    // such a click is ignored.
                    long playlistId = item.getIntent().getLongExtra("_id", -100);
                    if (playlistId == -100)
                        return true;

                    // _id -1 means "create new". The members are added only after the user
                    // confirms a name and getOrCreatePlaylist returns a positive id. A zero or
                    // negative id shows an error toast.
                    if (playlistId == -1) {
                        final EditText input = new EditText(AppUtils.getContext());
                        input.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                        input.setHint(R.string.enter_playlist_name);

                        UiUtils.showInputDialog(MainActivity.getInstance(), AppUtils.getStringById(R.string.create_new_playlist), "", input, UiUtils.DialogButtons.OkCancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which != DialogInterface.BUTTON_POSITIVE)
                                    return;
                                long playlistId = PlaylistUtils.getOrCreatePlaylist(getContext(), input.getText().toString());
                                if (playlistId <= 0) {
                                    UiUtils.showToast(getContext(), AppUtils.getStringById(R.string.error_saving_playlist), Toast.LENGTH_SHORT);
                                    return;
                                }
                                // The plural text is used only when more than one track is
                                // inserted: 3 gives "3" with tracks_added, while 1 or 0 use
                                // track_added.
                                int inserted = PlaylistUtils.insertPlaylistMembers(playlistId, MusicLibraryPage.buildCursor(selectionInfo.getIds(), selectionInfo.getFilePaths(), selectionInfo.getTypeOfItem()), true);
                                UiUtils.showToast(AppService.getInstance(), String.format(Locale.US, "%d %s", inserted, AppUtils.getStringById(inserted > 1 ? R.string.tracks_added : R.string.track_added)), Toast.LENGTH_SHORT);

                                MusicLibraryPage page = getPagerAdapter(MusicLibraryPanel.this).getSelectedPage();
                                // The (Long) cast unboxes the page's depth id against the
                                // primitive playlistId, so the values are compared by number. The
                                // selection is cleared when the open page shows the very playlist
                                // that was just extended.
                                if (page.getType() == LibraryType.Playlist && page.getCurrentDepth() == Depth.ONE && (Long)page.getDepthId() == playlistId)
                                    selectionInfo.clearSelection();

                                reloadCursors(true, null);
                            }
                        });
                    } else {
                        int inserted = PlaylistUtils.insertPlaylistMembers(playlistId, MusicLibraryPage.buildCursor(selectionInfo.getIds(), selectionInfo.getFilePaths(), selectionInfo.getTypeOfItem()), true);
                        UiUtils.showToast(AppService.getInstance(), String.format(Locale.US, "%d %s", inserted, AppUtils.getStringById(inserted > 1 ? R.string.tracks_added : R.string.track_added)), Toast.LENGTH_SHORT);

                        MusicLibraryPage page =  getPagerAdapter(MusicLibraryPanel.this).getSelectedPage();
                        if (page.getType() == LibraryType.Playlist && page.getCurrentDepth() == Depth.ONE && (Long)page.getDepthId() == playlistId)
                            selectionInfo.clearSelection();

                        reloadCursors(true, null);
                    }
                }
            } else if (item.getItemId() == R.id.popup_menu_music_library__add_to_favourite) {
                // Runs on the thread pool. It counts only tracks that were not favourites yet and
                // whose setFavourite call succeeded. For example, 5 selected with 2 already
                // favourite gives count 3, a plural toast and a reload; a count of 0 skips the
                // reload.
                AppUtils.executeAsync(AsyncTask.THREAD_POOL_EXECUTOR, new AppUtils.BackgroundTask() {
                            @Override
                            public void onStart() { }

                            @Override
                            public Object computeInBackground(Object[] arguments) {
                                int count = 0;
                                Cursor cursor = MusicLibraryPage.buildCursor(selectionInfo.getIds(), selectionInfo.getFilePaths(), selectionInfo.getTypeOfItem());
                                if (cursor != null) {
                                    while (cursor.moveToNext()) {
                                        // Requires the cursor from buildCursor to include the DATA
                                        // column, since each file path is read from it.
                                        String mediaFilePath = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
                                        if (!FavouriteTracks.isFavourite(mediaFilePath)) {
                                            if (FavouriteTracks.setFavourite(mediaFilePath, true))
                                                count++;
                                        }
                                    }

                                    cursor.close();
                                }
                                return count;
                            }

                            @Override
                            public void onResult(Object result) {
                                // computeInBackground returns a boxed Integer, which this cast
                                // unboxes.
                                int count = (int)result;
                                UiUtils.showToast(getContext(), String.format(Locale.US, "%d %s", count, AppUtils.getStringById(count > 1 ? R.string.songs_set_as_favourite : R.string.song_set_as_favourite)), Toast.LENGTH_LONG);
                                if (count > 0)
                                    MusicLibraryPanel.getInstance().reloadCursors(true, null);
                            }
                        });
            } else if (item.getItemId() == R.id.popup_menu_music_library__edit_info) {
                // Needs at least one file path. An album selected at depth zero opens album
                // metadata for the first id as a Long. Anything else opens the first file's
                // metadata, so with several files selected only the first is edited.
                String[] files = selectionInfo.getFilePaths();
                if (files == null || files.length == 0)
                    return true;

                MainActivity.getInstance().panelHolder.showMenu();
                if (selectionInfo.getTypeOfItem() == LibraryType.Album && selectionInfo.getDepth() == Depth.ZERO)
                    MetadataEditor.getInstance().setAlbumInfo((Long)selectionInfo.getIds()[0]);
                else
                    MetadataEditor.getInstance().setFileInfo(files[0]);
            } else if (item.getItemId() == R.id.popup_menu_music_library__share) {
                // The cursor is built here and is read and closed in the background task. A null
                // cursor leads to a null result, and nothing is shared.
                Cursor cursorToShare = MusicLibraryPage.buildCursor(selectionInfo.getIds(), selectionInfo.getFilePaths(), selectionInfo.getTypeOfItem());
                AppUtils.executeAsync(AsyncTask.THREAD_POOL_EXECUTOR, new AppUtils.BackgroundTask() {
                    @Override
                    public void onStart() { }

                    @Override
                    public Object computeInBackground(Object[] arguments) {
                        if (cursorToShare != null) {
                            ArrayList<Uri> uris = new ArrayList<>(cursorToShare.getCount());
                            while (cursorToShare.moveToNext()) {
                                String filePath = cursorToShare.getString(cursorToShare.getColumnIndex(MediaStore.Audio.Media.DATA));
                                // Each path is turned into a content URI through the app's
                                // FileProvider authority. A file that fails is logged and skipped,
                                // so the shared list can be shorter than the selection.
                                try {
                                    Uri notePictureUrl = FileProvider.getUriForFile(getContext(), "com.priribex.musicplayer3d.fileprovider", new File(filePath));
                                    uris.add(notePictureUrl);
                                } catch (Exception e) {
                                    AppUtils.logExceptionWithKeys("MyFileProvider", e, new String[]{"FilePath"}, filePath);
                                }
                            }
                            cursorToShare.close();

                            Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            intent.setType("audio/*");
                            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                            return intent;
                        } else {
                            return null;
                        }
                    }

                    @Override
                    public void onResult(Object result) {
                        if (result == null)
                            return;

                        getContext().startActivity(Intent.createChooser((Intent) result, AppUtils.getStringById(R.string.share_audio_files)));
                    }
                });
            } else if (item.getItemId() == R.id.popup_menu_music_library__delete) {
                // Nothing is deleted when the selection has no ids.
                Object[] ids = selectionInfo.getIds();
                LibraryType t = selectionInfo.getTypeOfItem();
                if (ids == null || ids.length == 0)
                    return true; // Do not do anything

                // t is the type of the selected items and selects the delete rules. type is the
                // tab the selection came from; its live page supplies the current depth.
                LibraryType type = selectionInfo.getTypeOfLibrary();
                MusicLibraryPage page = getPagerAdapter(MusicLibraryPanel.this).findPageForType(type);
                int count = 0;
                Depth depth = page.getCurrentDepth();
                // At depth zero the three maps give, per item type, the content URI, the WHERE
                // clause and the toast text. Album, Artist, Composer and Year delete rows from the
                // Media table by column, so deleting one album removes every track row with that
                // album_id. Playlist and Genre delete their own rows.
                if (depth == Depth.ZERO) {
                    HashMap<LibraryType, Uri> uriForTypeForDepthZero = new HashMap<>(7);
                    uriForTypeForDepthZero.put(LibraryType.Playlist, MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI);
                    uriForTypeForDepthZero.put(LibraryType.Track, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
                    uriForTypeForDepthZero.put(LibraryType.Album, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
                    uriForTypeForDepthZero.put(LibraryType.Artist, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
                    uriForTypeForDepthZero.put(LibraryType.Genre, MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI);
                    uriForTypeForDepthZero.put(LibraryType.Composer, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
                    uriForTypeForDepthZero.put(LibraryType.Year, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);

                    HashMap<LibraryType, String> whereForTypeForDepthZero = new HashMap<>(7);
                    whereForTypeForDepthZero.put(LibraryType.Playlist, MediaStore.Audio.Playlists._ID + "=?");
                    whereForTypeForDepthZero.put(LibraryType.Track, MediaStore.Audio.Media._ID + "=?");
                    whereForTypeForDepthZero.put(LibraryType.Album, MediaStore.Audio.Media.ALBUM_ID + "=?");
                    whereForTypeForDepthZero.put(LibraryType.Artist, MediaStore.Audio.Media.ARTIST_ID + "=?");
                    whereForTypeForDepthZero.put(LibraryType.Genre, MediaStore.Audio.Genres._ID + "=?");
                    whereForTypeForDepthZero.put(LibraryType.Composer, "composer=?");
                    whereForTypeForDepthZero.put(LibraryType.Year, "year=?");

                    HashMap<LibraryType, Integer> stringForTypeForDepthZero = new HashMap<>(7);
                    stringForTypeForDepthZero.put(LibraryType.Playlist, R.string.playlist_deleted);
                    stringForTypeForDepthZero.put(LibraryType.Track, R.string.track_deleted);
                    stringForTypeForDepthZero.put(LibraryType.Album, R.string.album_deleted);
                    stringForTypeForDepthZero.put(LibraryType.Artist, R.string.artist_deleted);
                    stringForTypeForDepthZero.put(LibraryType.Genre, R.string.genre_deleted);
                    stringForTypeForDepthZero.put(LibraryType.Composer, R.string.composer_deleted);
                    stringForTypeForDepthZero.put(LibraryType.Year, R.string.year_deleted);

                    for (int x=0; x < ids.length; x++) {
                        // Composer and Year ids are already strings holding the value itself. The
                        // other ids are longs, formatted with Locale.US so the digits stay ASCII:
                        // 42L becomes "42".
                        String sId = (t == LibraryType.Composer || t == LibraryType.Year) ? ((String)ids[x]) : String.format(Locale.US, "%d", (long) ids[x]);
                        // count adds up the rows reported deleted. For an album or artist that is
                        // the number of track rows, and the toast shows that number.
                        count += getContext().getContentResolver().delete(uriForTypeForDepthZero.get(t), whereForTypeForDepthZero.get(t), new String[] {sId});
                    }
                    UiUtils.showToast(getContext(), String.format(Locale.US, "%d %s", count, AppUtils.getStringById(stringForTypeForDepthZero.get(t))), Toast.LENGTH_SHORT);
                } else {
                    if (type == LibraryType.Playlist) {
                        // The id of the open playlist. -100 is the favourites list: its ids are
                        // file paths, and removing one clears its favourite flag. -101 returns
                        // without any change. Any other id removes members by audio id from that
                        // playlist's members URI.
                        long playlistId = (long)selectionInfo.getIdInDepthOneOrTwo();

                        if (playlistId == -101)
                            return true;
                        if (playlistId == -100) {
                            for (int x = 0; x < ids.length; x++)
                                count += FavouriteTracks.setFavourite((String)ids[x], false) ? 1 : 0;
                        } else {
                            for (int x = 0; x < ids.length; x++)
                                count += getContext().getContentResolver().delete(MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId), MediaStore.Audio.Playlists.Members.AUDIO_ID + "=?", new String[]{String.format(Locale.US, "%d", (long) ids[x])});
                        }

                        UiUtils.showToast(getContext(), String.format(Locale.US, "%d %s", count, AppUtils.getStringById(R.string.track_removed_from_playlist)), Toast.LENGTH_SHORT);
                    } else {
                        // Outside playlists, nested pages list tracks, so their ids are deleted
                        // directly from the Media table by _id.
                        for (int x = 0; x < ids.length; x++)
                            count += getContext().getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.Audio.Media._ID + "=?", new String[] {String.format(Locale.US, "%d", (long)ids[x])});

                        UiUtils.showToast(getContext(), String.format(Locale.US, "%d %s", count, AppUtils.getStringById(R.string.track_deleted)), Toast.LENGTH_SHORT);
                    }
                }
                // Only a change of at least one row clears the selection and reloads the cursors.
                // A nested page is also reloaded directly, since it does not use the cached
                // cursors.
                if (count > 0) {
                    selectionInfo.clearSelection();
                    reloadCursors(true, null);
                    if (depth != Depth.ZERO)
                        page.reload();
                }
            } else if (item.getItemId() == R.id.popup_menu_music_library__reload_library) {
                // Runs the same reload as reload(): fresh cursors for every tab, and the nested
                // page reloads too.
                reload();
            }

            return true;
        }
    };

    /**
     * Creates one MusicLibraryPage per position of libraryTypes. currentGroup keeps the pager
     * container so the live pages can be searched. Because getItemPosition returns POSITION_NONE,
     * the pager rebuilds pages when the data set changes.
     */
    private class LibraryPagerAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener {
        ViewGroup currentGroup = null;
        int selectedIndex = 0;

        LibraryPagerAdapter() {
            // Starts at the saved index so getSelectedPage can find the restored page before
            // onPageSelected has fired.
            selectedIndex = Settings2.getInstance(getContext()).get(Settings2.PreferenceKey.MusicLibrary_LastVisibleLibraryTypeIndex, Integer.class);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Parcelable saveState() {
            return super.saveState();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            currentGroup = container;

            // The position is passed as the page index, and getSelectedPage compares it with
            // selectedIndex.
            MusicLibraryPage page = new MusicLibraryPage(getContext(), libraryTypes[position], position);
            container.addView(page);
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getItemPosition(Object object) {
            return PagerAdapter.POSITION_NONE;
        }

        @Override
        public int getCount() {
            return MusicLibraryPanel.libraryTypes.length;
        }

        @Override
        public String getPageTitle(int position) {
            return LibraryType.titleOf(MusicLibraryPanel.libraryTypes[position]);
        }

        /**
         * Searches only the live pages. With Track (index 3) selected and an offscreen limit of 2,
         * pages 1 to 5 are live, so Year (index 8) returns null. It also returns null before any
         * page exists.
         */
        MusicLibraryPage findPageForType(LibraryType type) {
            if (currentGroup == null)
                return null;
            for (int x=0; x < currentGroup.getChildCount(); x++) {
                MusicLibraryPage page = (MusicLibraryPage)currentGroup.getChildAt(x);
                if (page.getType() == type)
                    return page;
            }
            return null;
        }

        /**
         * Null until a page at selectedIndex has been instantiated.
         */
        public MusicLibraryPage getSelectedPage() {
            if (currentGroup == null)
                return null;
            for (int x=0; x < currentGroup.getChildCount(); x++) {
                MusicLibraryPage page = (MusicLibraryPage)currentGroup.getChildAt(x);
                if (page.pageIndex == selectedIndex)
                    return page;
            }
            return null;
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

        /**
         * Saves the index at once so a restart or a later layout pass reopens this tab. Sort and
         * search are enabled only for types other than Radio and Folder. Disabling search also
         * hides the field and reloads the cursors.
         */
        @Override
        public void onPageSelected(int position) {
            selectedIndex = position;
            Settings2.getInstance(getContext()).put(Settings2.PreferenceKey.MusicLibrary_LastVisibleLibraryTypeIndex, position, true);
            MusicLibraryPage page = getSelectedPage();
            if (page == null)
                return;
            setSortButtonEnabled(MusicLibraryPanel.this, (page.getType() != LibraryType.Radio && page.getType() != LibraryType.Folder));
            setSearchButtonEnabled(MusicLibraryPanel.this, (page.getType() != LibraryType.Radio && page.getType() != LibraryType.Folder));
        }

        @Override
        public void onPageScrollStateChanged(int state) { }

        /**
         * Rebinds every live page except Radio and Folder. Depth-zero pages take their cached
         * cursor under the cache lock; that cursor is null for a type never loaded. Nested pages
         * re-query themselves.
         */
        public void refreshPages() {
            if (currentGroup == null)
                return;
            for (int x=0; x < currentGroup.getChildCount(); x++) {
                MusicLibraryPage page = (MusicLibraryPage)currentGroup.getChildAt(x);
                if (page.getType() == LibraryType.Radio || page.getType() == LibraryType.Folder)
                    continue;
                if (page.getCurrentDepth() == Depth.ZERO) {
                    synchronized (cursorCache) {
                        page.setCursorAdapter(getCursorCache(MusicLibraryPanel.this).get(page.getType()), false);
                    }
                } else {
                    page.reload();
                }
            }
        }
    }

    /**
     * Disabling also closes the search field and reloads the cursors, so the lists are not left
     * filtered by text the user can no longer see.
     */
    private void updateSearchButton(boolean enable) {
        searchButton.setEnabled(enable);
        searchButton.setColorReplaceWith(enable ? Color.WHITE : Color.DKGRAY);
        if (!enable) {
            setSearchVisible(false);
            reloadCursors(true, null);
        }
    }

    /**
     * In portrait the header title is hidden to make room for the field; in landscape both stay
     * visible. Hiding always restores the header and closes the keyboard, and from then on
     * getSearchText returns "".
     */
    public void setSearchVisible(boolean visible) {
        if (visible) {
            if (AppUtils.isPortraitOrientation()) {
                headerText.setVisibility(View.GONE);
            }
            searchEditText.setVisibility(View.VISIBLE);
            UiUtils.focusAndShowKeyboard(searchEditText);
        } else {
            headerText.setVisibility(View.VISIBLE);
            searchEditText.setVisibility(View.GONE);
            UiUtils.hideKeyboard(searchEditText);
        }
    }

    /**
     * Returns false when no page is selected. Otherwise it calls handleBack on the selected page
     * and returns its result.
     */
    public boolean isCurrentPageEmpty() {
        MusicLibraryPage page = pagerAdapter.getSelectedPage();
        return page != null && page.handleBack();
    }

    /**
     * One cursor per library type, owned by the panel. Whoever replaces an entry closes the cursor
     * it replaces, and every read and write synchronizes on this map.
     */
    private final HashMap<LibraryType, Cursor> cursorCache = new HashMap<>(LibraryType.values().length);

    /**
     * Null for a type that was never loaded; Radio and Folder are never stored. The panel may
     * close the returned cursor when a later reload replaces it.
     */
    public Cursor getCachedCursor(LibraryType type) {
        synchronized (cursorCache) {
            return cursorCache.get(type);
        }
    }

    /**
     * Static so callers can read the filter without holding a panel. It returns "" when no panel
     * is live or the search field is hidden.
     */
    public static String getSearchText() {
        return instance == null || instance.get() == null || !MusicLibraryPanel.getInstance().isSearchVisible() ? "" : MusicLibraryPanel.getInstance().searchEditText.getText().toString();
    }

    /**
     * The field is null in edit mode, which this check covers.
     */
    public boolean isSearchVisible() {
        if (this.searchEditText == null) {
            return false;
        }
        return this.searchEditText.getVisibility() == View.VISIBLE;
    }

    /**
     * Acts only for the selected page. At depth zero paging, tabs and the search button are shown.
     * Deeper down paging is switched off and the tabs and search button are hidden, so the nested
     * list holds the whole header area.
     */
    public void refreshForPage(MusicLibraryPage page) {
        if (page.equals(pagerAdapter.getSelectedPage())) {
            if (page.getCurrentDepth() == Depth.ZERO) {
                viewPager.setPagingEnabled(true);
                tabLayout.setVisibility(View.VISIBLE);
                searchButton.setVisibility(View.VISIBLE);
            } else {
                viewPager.setPagingEnabled(false);
                tabLayout.setVisibility(View.GONE);
                searchButton.setVisibility(View.GONE);
            }
            // Reapplies the current search state. A visible field gets focus and the keyboard
            // again, and in portrait the header is hidden again.
            setSearchVisible(isSearchVisible());
            // Sorting is turned off only for the contents of an open playlist, matching the early
            // return in the sort button's click handler.
            updateSortButton(!(page.getType() == LibraryType.Playlist && page.getCurrentDepth() == Depth.ONE));
        }
    }

    /**
     * The cached cursors are reloaded and the pages rebound. Deeper down the page also reloads
     * itself.
     */
    public void reload() {
        // Does nothing until a page is selected. The depth is read before the cursors are
        // reloaded.
        MusicLibraryPage page = pagerAdapter.getSelectedPage();
        if (page == null)
            return;
        Depth depth = page.getCurrentDepth();
        this.reloadCursors(true, null);
        if (depth != Depth.ZERO)
            page.reload();
    }

    /**
     * The edit entry needs a non-null idInDepthOneOrTwo, and either a Track or Album at depth zero
     * or any item at a deeper depth. So a Track at depth zero with an id gets it, while an Artist
     * at depth zero never does.
     */
    public static PopupMenu createItemMenu(View sender, LibraryType type, Depth depth, Object idOfLibraryItem, Object idInDepthOneOrTwo, PopupMenu.OnMenuItemClickListener listener) {
        boolean showEditInfo = (idInDepthOneOrTwo != null) &&
                ((depth == Depth.ZERO && (type == LibraryType.Track || type == LibraryType.Album)) || (depth != Depth.ZERO));

        PopupMenu popup = new PopupMenu(MainActivity.getInstance(), sender);
        popup.setOnMenuItemClickListener(listener);
        Menu menu = popup.getMenu();
        {
            menu.add(0, R.id.popup_menu_music_library__play, 0, R.string.play);
            menu.add(0, R.id.popup_menu_music_library__add_to_queue, 1, R.string.add_to_queue);
            menu.addSubMenu(0, R.id.popup_menu_music_library__add_to_playlist, 2, R.string.add_to_playlist);

            // The favourites playlist (id -100) and its tracks get no "add to favourite" entry
            boolean setAsFavourite = (type == LibraryType.Playlist) && ((depth == Depth.ZERO && idInDepthOneOrTwo != null && (long)idInDepthOneOrTwo == -100) || (depth == Depth.ONE && (long)idOfLibraryItem == -100));

            // The orders after the fixed first three count up only for items actually added, so
            // they stay gap-free whichever optional entries are left out.
            int itemId = 3;
            if (!setAsFavourite)
                menu.add(0, R.id.popup_menu_music_library__add_to_favourite, itemId++, R.string.add_to_favourite);

            menu.add(0, R.id.popup_menu_music_library__share, itemId++, R.string.share);
            if (showEditInfo)
                menu.add(0, R.id.popup_menu_music_library__edit_info, itemId++, R.string.edit_metadata);
            // The delete label depends on context: "remove" for a playlist at depth zero, "remove
            // from playlist" inside one, and "delete" for any other type.
            menu.add(0, R.id.popup_menu_music_library__delete, itemId++, type == LibraryType.Playlist ? (depth == Depth.ZERO ? R.string.remove : R.string.remove_from_playlist) : R.string.delete);
            menu.add(0, R.id.popup_menu_music_library__reload_library, itemId++, R.string.reload);
        }
        return popup;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Clears the weak reference and drops the static field, so getInstance and getSearchText
        // see no panel afterwards.
        if (instance != null)
            instance.clear();
        instance = null;
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // The navigation bar goes transparent only when this panel itself becomes visible. The
        // banner check reads this panel's own visibility, so a visibility change of an ancestor
        // can show the banner too, as long as no video player activity exists.
        if (changedView.equals(this) && visibility == View.VISIBLE)
            AppUtils.setNavigationBarColor(Color.TRANSPARENT);
        if (this.getVisibility() == View.VISIBLE && VideoPlayerViewActivity.getInstance() == null) {
            AdManager.showBanner((ViewGroup) this.findViewById(R.id.adContainer));
        }
    }

    /**
     * The remaining PlaybackListener callbacks are empty; only play-state and track-info changes
     * refresh the mini player.
     */
    @Override
    public void onBusyChanged(boolean isBusy) { }

    @Override
    public void onReset() { }

    @Override
    public void onInitialized() { }

    @Override
    public void onSoundEffectChanged(boolean fadeIn, String from, Integer fromPosition, Class origin) { }

    @Override
    public void onPositionChanged(String mediaFilePath, long position, long totalDuration) { }

    @Override
    public void onNormalizeProgress(String forFile, int progress) {

    }

    @Override
    public void onRepeatModeChanged(PlaybackEngine.RepeatMode newRepeatMode) { }

    @Override
    public void onShuffleChanged(PlaybackEngine.ShuffleMode newShuffleMode) { }

    @Override
    public void onTrackClosed(String mediaFilePath) { }

    @Override
    public void onSeekbarSamples(String mediaFilePath, boolean succeeded, int channels, short[] data, int windowSize) { }

    @Override
    public void onPlayStateChanged(String mediaFilePath, boolean playing) {
        // A play-state change refreshes with flag false, while new track info passes true, as
        // updateMiniPlayer does.
        miniPlayer.updateTrackInfo(false);
    }

    @Override
    public void onTrackInfo(PlaybackEngine.TrackInfo trackInfo) {
        miniPlayer.updateTrackInfo(true);
    }

    @Override
    public void onEvent(PlaybackEngine.PlaybackEvent event) { }

    /**
     * Static helpers that take the panel explicitly. The inner listeners call them to reach
     * private members of the outer panel.
     */
    private static void setSortButtonEnabled(MusicLibraryPanel panel, boolean enabled) { panel.updateSortButton(enabled);  }
    private static void setSearchButtonEnabled(MusicLibraryPanel panel, boolean enabled) {
        panel.updateSearchButton(enabled);
    }
    private static void setViewPager(MusicLibraryPanel panel, XViewPager xViewPager) { panel.viewPager = xViewPager; }
    private static void setTabLayout(MusicLibraryPanel panel, TabLayout xTabLayout) { panel.tabLayout = xTabLayout; }
    private static LibraryPagerAdapter getPagerAdapter(MusicLibraryPanel panel) { return panel.pagerAdapter; }
    private static HashMap<LibraryType, Cursor> getCursorCache(MusicLibraryPanel panel) { return panel.cursorCache; }

    /**
     * Loads a cursor for every library type. The per-type onResult is ignored, and the work
     * happens in onCursorsLoaded: the cached cursors are swapped under the lock, the pages are
     * optionally rebound, and callback receives (null, null). On error the callback gets the
     * failing type and the exception, and the cache and pages are left unchanged.
     */
    public void reloadCursors(final boolean refreshAdapter, final AsyncCallback callback) {
        MediaQueries.loadCursors(libraryTypes, new MediaQueries.LoadCallback() {
            @Override
            public void onResult(LibraryType type, Cursor cursor, long id, String name, int rowCount) { }

            @Override
            public void onCursorsLoaded(LibraryType[] types, Cursor[] cursors) {
                for (int x=0; x < types.length; x++) {
                    // Radio and Folder get no cached cursor. A null cursor also leaves the
                    // previous entry in place, so that tab keeps showing its older data.
                    if (types[x] == LibraryType.Radio || types[x] == LibraryType.Folder || cursors[x] == null)
                        continue; // Skip the radio and folder pages
                    synchronized (cursorCache) {
                        if (getCursorCache(MusicLibraryPanel.this).containsKey(types[x])) {
                            Cursor existingCursor = getCursorCache(MusicLibraryPanel.this).get(types[x]);
                            // Cursors that are already closed are skipped, so an entry is never
                            // closed twice.
                            if (existingCursor != null && !existingCursor.isClosed())
                                existingCursor.close();
                        }
                        getCursorCache(MusicLibraryPanel.this).put(types[x], cursors[x]);
                    }
                }
                // Pages are rebound only after every type has been swapped, so no page is left
                // bound to a cursor that was just closed.
                if (refreshAdapter)
                    getPagerAdapter(MusicLibraryPanel.this).refreshPages();
                if (callback != null)
                    callback.onResult(null, null);
            }

            @Override
            public void onError(LibraryType libraryType, Exception e) {
                if (callback != null)
                    callback.onResult(new Object[] { libraryType }, e);
            }
        });
    }

    /**
     * Holds the group weakly and returns the panel so calls can be chained.
     */
    public MusicLibraryPanel setLastViewGroup(ViewGroup viewGroup) {
        lastViewGroup = new WeakReference<>(viewGroup);
        return this;
    }

    public void updateMiniPlayer() {
        miniPlayer.updateTrackInfo(true);
    }

    /**
     * Null once the group has been collected. It requires setLastViewGroup to have been called.
     */
    public ViewGroup getLastViewGroup() { return lastViewGroup.get(); }
    /**
     * Same result as the adapter's getSelectedPage, including null before any page exists.
     */
    public MusicLibraryPage getVisiblePage() {
        return pagerAdapter.getSelectedPage();
    }
}
