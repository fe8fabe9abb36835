/*
 * Builds the music-library screen: a tabbed pager with one PageMusicLibrary per entry of
 * libraryTypes, a title bar with navigation, sort and search buttons, a mini player and an ad
 * container. loadLibrary asks MediaCursors for one cursor per type and stores each in cursorCache.
 * Depth-zero pages show the cached cursor for their type, while pages that have drilled deeper
 * reload themselves. Sort choices and the selected tab index are written to Preferences before
 * anything is re-queried, so menus, queries and the restored tab read the same values. Item menus
 * built by createPopupMenu are answered by menuItemListener, which acts on the selection held by
 * PanelSelectedItemInfo and then reloads the library.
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
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.priribex.library.AndroidUtils;
import com.priribex.library.ResultCallback;
import com.priribex.musicplayer3d.AppService;
import com.priribex.musicplayer3d.CommonUtils;
import com.priribex.musicplayer3d.Engine;
import com.priribex.musicplayer3d.FavouriteTracks;
import com.priribex.musicplayer3d.MainActivity;
import com.priribex.musicplayer3d.MediaCursors;
import com.priribex.musicplayer3d.PanelPurchaseOption;
import com.priribex.musicplayer3d.Preferences;
import com.priribex.musicplayer3d.PlaylistHelper;
import com.priribex.musicplayer3d.R;
import com.priribex.musicplayer3d.UI.ContainerCallback;
import com.priribex.musicplayer3d.UI.PanelHolder;
import com.priribex.musicplayer3d.UI.PanelMediaMetadataEditor;
import com.priribex.musicplayer3d.UI.PanelMenu;
import com.priribex.musicplayer3d.UI.PanelMiniAudioPlayer;
import com.priribex.musicplayer3d.UI.XControls.XImageView;
import com.priribex.musicplayer3d.UI.XControls.XViewPager;
import com.priribex.musicplayer3d.VideoPlayerViewActivity;
import com.priribex.musicplayer3d.ads.AdManager;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Of the Engine.EngineListener callbacks, only onSongLoaded and onPlayStateChanged do any work
 * here: both update the mini player. The rest are empty.
 */
public class PanelMusicLibrary extends RelativeLayout implements Engine.EngineListener {

    /**
     * The order of this array sets the tab order, and each page's index into it. The stored
     * MusicLibrary_LastVisibleLibraryTypeIndex and the cursors array passed to onLoadedAll use
     * these same positions, so reordering the array changes which tab is restored. For example,
     * index 3 is Track.
     */
    public static LibraryType[] libraryTypes = {LibraryType.Spotify,LibraryType.Folder, LibraryType.Playlist, LibraryType.Track, LibraryType.Album, LibraryType.Artist, LibraryType.Genre, LibraryType.Composer, LibraryType.Year};

    /**
     * Set in the constructor and cleared in onDetachedFromWindow, so getInstance and getSearchText
     * return null or "" once the panel has left the window.
     */
    private static WeakReference<PanelMusicLibrary> instance;
    /**
     * Holds the group passed to withViewGroup weakly, so this panel does not keep that group
     * alive.
     */
    private WeakReference<ViewGroup> lastViewGroup;
    private XViewPager viewPager = null;
    private TabLayout tabLayout = null;
    private PageAdapter pageAdapter = null;
    private XImageView sortButton = null, searchButton = null;
    private TextView titleText = null;
    private EditText searchField = null;
    public PanelMiniAudioPlayer miniPlayer = null;
    /**
     * Holds one cursor per MediaStore-backed type, sized for every enum constant. Every read and
     * write synchronizes on the map itself. A cursor that is replaced gets closed, so callers of
     * getCursor must not keep a cursor across a reload. Spotify and Folder entries are never
     * stored.
     */
    private final HashMap<LibraryType, Cursor> cursorCache = new HashMap<>(LibraryType.values().length);

    /**
     * Each label is resolved through CommonUtils.getStringOrEmpty once, when the enum class is
     * initialized. Later code reuses that text as the tab title.
     */
    public enum LibraryType {
        Track(0,CommonUtils.getStringOrEmpty(R.string.Tracks)),
        Album(1,CommonUtils.getStringOrEmpty(R.string.Album)),
        Artist(2,CommonUtils.getStringOrEmpty(R.string.Artist)),
        Genre(3,CommonUtils.getStringOrEmpty(R.string.Genre)),
        Composer(4,CommonUtils.getStringOrEmpty(R.string.Composer)),
        Year(5,CommonUtils.getStringOrEmpty(R.string.Year)),
        Playlist(6,CommonUtils.getStringOrEmpty(R.string.Playlists)),
        Folder(7,CommonUtils.getStringOrEmpty(R.string.Folders)),
        Spotify(8,"Spotify (Online Music)");
        private String label;
        LibraryType(int index, String labe){
            this.label = labe;
        }
        public String getLabel(){
            return this.label;
        }
    }

    /**
     * ZERO is the top-level list of a tab, and ONE and TWO are drilled-down levels. At ZERO,
     * paging, tabs and search are available. At deeper levels, onPageChanged locks the pager and
     * hides both.
     */
    public enum DepthLevel{
        ZERO(0),ONE(1),TWO(2);
        DepthLevel(int value){}
    }
    
    public PanelMusicLibrary(Context context) {
        super(context);
        // The static reference is set before inflation, so code reached during construction can
        // already find this panel through getInstance.
        instance = new WeakReference<>(this);
        setFocusableInTouchMode(true);
        
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        //noinspection ConstantConditions
        inflater.inflate(R.layout.panel_music_library, this, true);
        // menuItemListener is a field initializer, so it is already assigned when the constructor
        // body runs. Registering it routes every item menu opened through PanelSelectedItemInfo to
        // this panel.
        PanelSelectedItemInfo.getInstance().setMenuListener(menuItemListener);
        // In the layout editor, only inflation and the ad-container visibility below take effect.
        // Listeners, the pager and the mini player are not set up.
        if( !isInEditMode()){
            titleText = findViewById(R.id.title);
            searchField = findViewById(R.id.txtSearch);
            searchField.setFocusable(true);
            searchField.setFocusableInTouchMode(true);
            // Each keystroke reloads every cursor and refreshes the pages. getSearchText exposes
            // this field's text to other code while the field is visible.
            searchField.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    
                }
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    loadLibrary(true,null);
                }
                @Override
                public void afterTextChanged(Editable editable) {
    
                }
            });
            findViewById(R.id.btnOpenNavigationDrawer).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opening the navigation menu reloads the banner into this panel's ad
                    // container once the menu's container is ready.
                    PanelMenu.show(getContext(), new ContainerCallback() {
                        @Override
                        public void onContainerReady(ViewGroup container) {
                            AdManager.loadBanner(findViewById(R.id.adContainer));
                        }
                    });
                }
            });
            sortButton = findViewById(R.id.btnSortBy);
            // Sort starts disabled. onPageSelected enables it once a page other than Spotify or
            // Folder becomes current.
            setSortButtonEnabled(false);
            sortButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(final View v) {
                    final PageMusicLibrary page = pageAdapter.currentPage();
                    // No sort menu is offered for Spotify or Folder pages, nor for the contents of
                    // a single playlist at depth ONE.
                    if(page.getType() == LibraryType.Spotify || page.getType() == LibraryType.Folder)
                        return;
                    if( page.getCurrentDepth() == DepthLevel.ONE && page.getType() == LibraryType.Playlist)
                        return;
                    // The menu uses three groups. Group 0 is a disabled header. Group 1 is an
                    // exclusive set of sort keys, each carrying its column key as the intent
                    // action. Group 2 is a single checkable "ascending" toggle. The key whose
                    // action matches the stored preference starts checked.
                    PopupMenu popup = new PopupMenu(getContext(),v);
                    boolean orderAsc = true;
                    Menu menu = popup.getMenu();
                    menu.add(0,0,0,R.string.SortOptions);
                    menu.setGroupEnabled(0,false);
                    // 1st level
                    if( page.getCurrentDepth() == DepthLevel.ZERO ){
                        if(page.getType() == LibraryType.Playlist){
                            // The value read here must match one of the action strings below,
                            // because the click handler writes that same action back into the
                            // preference.
                            String sortBy = Preferences.getInstance(getContext()).read(Preferences.PrefKey.PlaylistSortBy,String.class);
                            orderAsc = Preferences.getInstance(getContext()).read(Preferences.PrefKey.PlaylistSortOrderASC,Boolean.class);
                            menu.add(1,0,1,R.string.PlaylistName).setIntent(new Intent().setAction("name")).setChecked(sortBy.equals("name") );
                            menu.add(1,1,2,R.string.Added).setIntent(new Intent().setAction("date_added")).setChecked(sortBy.equals("date_added"));
                            menu.add(1,2,3,R.string.Modified).setIntent(new Intent().setAction("date_modified")).setChecked(sortBy.equals("date_modified"));
                        }else if(page.getType() == LibraryType.Track){
                            String sortBy = Preferences.getInstance(getContext()).read(Preferences.PrefKey.TracksSortBy,String.class);
                            orderAsc = Preferences.getInstance(getContext()).read(Preferences.PrefKey.TracksSortOrderASC,Boolean.class);
                            menu.add(1,0,1,R.string.Title).setIntent(new Intent().setAction("title")).setChecked(sortBy.equals("title") );
                            menu.add(1,1,2,R.string.Album).setIntent(new Intent().setAction("album")).setChecked(sortBy.equals("album"));
                            menu.add(1,2,3,R.string.Artist).setIntent(new Intent().setAction("artist")).setChecked(sortBy.equals("artist"));
                            menu.add(1,3,4, R.string.Time).setIntent(new Intent().setAction("duration")).setChecked(sortBy.equals("duration"));
                            menu.add(1,4,5,R.string.TrackNumber).setIntent(new Intent().setAction("track")).setChecked(sortBy.equals("track"));
                        }else if(page.getType() == LibraryType.Album){
                            String sortBy = Preferences.getInstance(getContext()).read(Preferences.PrefKey.AlbumsSortBy,String.class);
                            orderAsc = Preferences.getInstance(getContext()).read(Preferences.PrefKey.AlbumsSortOrderASC,Boolean.class);
                            menu.add(1,0,1,R.string.Album).setIntent(new Intent().setAction("album")).setChecked(sortBy.equals("album"));
                            menu.add(1,1,2,R.string.Artist).setIntent(new Intent().setAction("artist")).setChecked(sortBy.equals("artist"));
                            menu.add(1,2,3,R.string.NumberOfSongs).setIntent(new Intent().setAction("numsongs")).setChecked(sortBy.equals("numsongs"));
                        }else if(page.getType() == LibraryType.Artist){
                            String sortBy = Preferences.getInstance(getContext()).read(Preferences.PrefKey.ArtistsSortBy,String.class);
                            orderAsc = Preferences.getInstance(getContext()).read(Preferences.PrefKey.ArtistsSortOrderASC,Boolean.class);
                            menu.add(1,0,1,R.string.Artist).setIntent(new Intent().setAction("artist")).setChecked(sortBy.equals("artist"));
                            menu.add(1,1,2,R.string.AlbumsCount).setIntent(new Intent().setAction("number_of_albums")).setChecked(sortBy.equals("number_of_albums"));
                            menu.add(1,2,3,R.string.NumberOfSongs).setIntent(new Intent().setAction("number_of_tracks")).setChecked(sortBy.equals("number_of_tracks"));
                        }else if(page.getType() == LibraryType.Genre){
                            String sortBy = Preferences.getInstance(getContext()).read(Preferences.PrefKey.GenresSortBy,String.class);
                            orderAsc = Preferences.getInstance(getContext()).read(Preferences.PrefKey.GenresSortOrderASC,Boolean.class);
                            menu.add(1,0,1,R.string.Genre).setIntent(new Intent().setAction("name")).setChecked(sortBy.equals("name"));
                        }else if(page.getType() == LibraryType.Composer){
                            String sortBy = Preferences.getInstance(getContext()).read(Preferences.PrefKey.ComposersSortBy,String.class);
                            orderAsc = Preferences.getInstance(getContext()).read(Preferences.PrefKey.ComposersSortOrderASC,Boolean.class);
                            menu.add(1,0,1,R.string.Composer).setIntent(new Intent().setAction("composer")).setChecked(sortBy.equals("composer"));
                        }else if(page.getType() == LibraryType.Year){
                            String sortBy = Preferences.getInstance(getContext()).read(Preferences.PrefKey.YearsSortBy,String.class);
                            orderAsc = Preferences.getInstance(getContext()).read(Preferences.PrefKey.YearsSortOrderASC,Boolean.class);
                            menu.add(1,0,1,R.string.Year).setIntent(new Intent().setAction("year")).setChecked(sortBy.equals("year"));
                        }
                        // Exclusive checking in group 1 means only one sort key shows as selected
                        // at a time.
                        menu.setGroupCheckable(1,true,true);

                    }else{
                        // 2nd level
                        String sortBy = Preferences.getInstance(getContext()).read(Preferences.PrefKey.TracksSortBy,String.class);
                        // Below depth ZERO every list holds tracks, so it shares the Tracks tab's
                        // sort-key and order preferences. A change here also re-sorts the Tracks
                        // tab on its next load.
                        orderAsc = Preferences.getInstance(getContext()).read(Preferences.PrefKey.TracksSortOrderASC,Boolean.class);
                        menu.add(1,0,1,R.string.Title).setIntent(new Intent().setAction("title")).setChecked(sortBy.equals("title") );
                        menu.add(1,1,2,R.string.Album).setIntent(new Intent().setAction("album")).setChecked(sortBy.equals("album"));
                        menu.add(1,2,3,R.string.Artist).setIntent(new Intent().setAction("artist")).setChecked(sortBy.equals("artist"));
                        menu.add(1,3,4, R.string.Time).setIntent(new Intent().setAction("duration")).setChecked(sortBy.equals("duration"));
                        menu.add(1,4,5,R.string.TrackNumber).setIntent(new Intent().setAction("track")).setChecked(sortBy.equals("track"));
                        menu.setGroupCheckable(1,true,true);
                    }
                    // Order 5 places the toggle after the sort keys. Non-exclusive checking lets
                    // it act as a plain checkbox.
                    menu.add(2,0,5,R.string.OrderAsc).setChecked(orderAsc);
                    menu.setGroupCheckable(2,true,false);
                    // The click listener is attached after show(). This still works, because
                    // clicks can only arrive later.
                    popup.show();

                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
                            item.setActionView(new View(getContext()));
                            // Clicks on the disabled header are ignored.
                            if( item.getGroupId() == 0){
                                return false;
                            }else if(item.getGroupId() == 2){
                                item.setCheckable(true);
                                item.setChecked(!item.isChecked());
                            }else{
                                // Checking an item in the exclusive group 1 unchecks the other
                                // keys.
                                item.setChecked(true);
                            }

                            // At depth ZERO, the preference for this page's type is written, that
                            // type's cursor is re-queried, and the result replaces the cached
                            // cursor.
                            if(page.getCurrentDepth() == DepthLevel.ZERO) {
                                Cursor cursor = null;
                                if (page.getType() == LibraryType.Playlist){
                                    if(item.getGroupId() == 1)
                                        Preferences.getInstance(getContext()).write(Preferences.PrefKey.PlaylistSortBy,item.getIntent().getAction(),true);
                                    else
                                        Preferences.getInstance(getContext()).write(Preferences.PrefKey.PlaylistSortOrderASC,item.isChecked(),true);
                                    cursor = MediaCursors.queryPlaylists();
                                }else if(page.getType() == LibraryType.Track){
                                    if(item.getGroupId() == 1)
                                        Preferences.getInstance(getContext()).write(Preferences.PrefKey.TracksSortBy, item.getIntent().getAction(),true);
                                    else
                                        Preferences.getInstance(getContext()).write(Preferences.PrefKey.TracksSortOrderASC,item.isChecked(),true);
                                    cursor = MediaCursors.queryTracks();
                                }else if(page.getType() == LibraryType.Album){
                                    if(item.getGroupId() == 1)
                                        Preferences.getInstance(getContext()).write(Preferences.PrefKey.AlbumsSortBy, item.getIntent().getAction(),true);
                                    else
                                        Preferences.getInstance(getContext()).write(Preferences.PrefKey.AlbumsSortOrderASC,item.isChecked(),true);
                                    cursor = MediaCursors.queryAlbums();
                                }else if(page.getType() == LibraryType.Artist){
                                    if(item.getGroupId() == 1)
                                        Preferences.getInstance(getContext()).write(Preferences.PrefKey.ArtistsSortBy,item.getIntent().getAction(),true);
                                    else
                                        Preferences.getInstance(getContext()).write(Preferences.PrefKey.ArtistsSortOrderASC,item.isChecked(),true);
                                    cursor = MediaCursors.queryArtists();
                                }else if(page.getType() == LibraryType.Genre){
                                    // Genre, Composer and Year have a single sort key, so picking
                                    // that key returns without writing or re-querying. Only the
                                    // order toggle changes these lists.
                                    if(item.getGroupId() == 1)
                                        return false;
                                    else
                                        Preferences.getInstance(getContext()).write(Preferences.PrefKey.GenresSortOrderASC, item.isChecked(),true);
                                    cursor = MediaCursors.queryGenres();
                                }else if(page.getType() == LibraryType.Composer){
                                    if(item.getGroupId() == 1)
                                        return false;
                                    else
                                        Preferences.getInstance(getContext()).write(Preferences.PrefKey.ComposersSortOrderASC, item.isChecked(),true);
                                    cursor = MediaCursors.queryComposersOrYears(true);
                                }else if(page.getType() == LibraryType.Year){
                                    if(item.getGroupId() == 1)
                                        return false;
                                    else
                                        Preferences.getInstance(getContext()).write(Preferences.PrefKey.YearsSortOrderASC, item.isChecked(),true);
                                    cursor = MediaCursors.queryComposersOrYears(false);
                                }
                                // A cursor with at least one row replaces the cache entry and the
                                // page's list. An empty result is closed and the page keeps its
                                // previous rows; for example, sorting a tab whose query now
                                // returns nothing leaves the old list on screen.
                                if (cursor != null && cursor.moveToFirst()) {
                                    // The previous cursor is closed before being replaced, inside
                                    // the lock, so no reader of cursorCache can get a cursor that
                                    // is about to be closed.
                                    synchronized (cursorCache) {if (cursorCache.containsKey(page.getType())) {cursorCache.get(page.getType()).close();} cursorCache.put(page.getType(), cursor);}
                                    page.setCursor(cursor, false);
                                } else if (cursor != null) {
                                    cursor.close();
                                }
                            }else{
                                // Deeper levels do not use cursorCache. They write the track
                                // preferences and let the page re-query its own list.
                                if(item.getGroupId() == 1)
                                    Preferences.getInstance(getContext()).write(Preferences.PrefKey.TracksSortBy, item.getIntent().getAction(),true);
                                else
                                    Preferences.getInstance(getContext()).write(Preferences.PrefKey.TracksSortOrderASC,item.isChecked(),true);
                                page.reload();
                            }
                            return false;
                        }
                    });
                }
            });
            searchButton = findViewById(R.id.btnSearch);
            // Search starts disabled, like sort, until onPageSelected picks a page where search
            // applies.
            setSearchButtonEnabled(false);
            searchButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Toggling the field changes what getSearchText returns. Hiding it makes that
                    // text "", so the reload right after shows the unfiltered lists again.
                    setSearchVisible(!isSearchVisible());
                    loadLibrary(true,null);
                }
            });
            // The adapter exists before loadLibrary's callback attaches it to the pager, and the
            // selection listener below walks its pagesContainer.
            pageAdapter = new PageAdapter();
            // On any change in selection, every instantiated page except Spotify and Folder
            // rebinds the selection state of its visible rows. For example, with visible positions
            // 3 to 7, five holders are refreshed.
            PanelSelectedItemInfo.getInstance().setStateListener(new PanelSelectedItemInfo.SelectionListener() {
                @Override
                public void onTypeChanged(LibraryType oldType, LibraryType typeOfLibrary) {
                    int len = pageAdapter.pagesContainer.getChildCount();
                    for(int i=0;i<len; i++){
                        PageMusicLibrary page = (PageMusicLibrary) pageAdapter.pagesContainer.getChildAt(i);
                        if(page.getType() == LibraryType.Spotify || page.getType() == LibraryType.Folder)
                            continue;
                        int start = page.getFirstVisibleItemPosition();
                        int end = page.getLastVisibleItemPosition();
                        // A page with no visible rows reports a negative or inverted range, and
                        // that page is skipped.
                        if(start < 0 || end < 0 || end < start)
                            continue;
                        for(int adge=start; adge <= end; adge++){
                           page.getViewHolder(adge).refreshSelection();
                        }
                    }
                }
                @Override
                public void onFirstSelected() {
                    // The first selection and an emptied selection both need the same full
                    // refresh. The null types are not read by onTypeChanged.
                    onTypeChanged(null, null);
                }
                @Override
                public void onEmpty() {
                    onTypeChanged(null, null);
                }
            });

            // The pager gets its adapter and tabs only after the first load reports success, so
            // depth-zero pages are created with cursorCache already filled. When onResult arrives
            // with an error, the pager and tabs are left unattached.
            loadLibrary(false, new ResultCallback() {
                @Override
                public void onResult(Object[] params, Exception e) {
                    if(e != null)
                        return;
                    viewPager = findViewById(R.id.viewPager);
                    // With a limit of 2, up to two pages on each side of the current one stay
                    // instantiated. findPage, currentPage and refreshPages only see those pages.
                    viewPager.setOffscreenPageLimit(2);
                    viewPager.setAdapter(pageAdapter);
                    viewPager.addOnPageChangeListener(pageAdapter);
                    viewPager.addOnLayoutChangeListener(new OnLayoutChangeListener() {
                        @Override
                        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                            // Every layout change of the pager re-selects the stored tab.
                            // onPageSelected writes that index on every page change, so this keeps
                            // the tab the user is on rather than jumping back.
                            viewPager.setCurrentItem(Preferences.getInstance(getContext()).read(Preferences.PrefKey.MusicLibrary_LastVisibleLibraryTypeIndex, Integer.class),true);
                        }
                    });

                    tabLayout = findViewById(R.id.tabLayout);
                    // The tab titles come from getPageTitle, which returns each type's label.
                    tabLayout.setupWithViewPager(viewPager);
                    tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
                    tabLayout.setTabTextColors(Color.GRAY, Color.WHITE);
                    tabLayout.setVisibility(View.VISIBLE);
                }
            });
            miniPlayer = findViewById(R.id.miniPlayer);
            // Tapping the mini player hides the keyboard and switches the panel holder to the full
            // player, if the activity still exists.
            miniPlayer.setListener(new PanelMiniAudioPlayer.TouchListener() {
                @Override
                public void onTap() {
                    AndroidUtils.hideKeyboard(PanelMusicLibrary.this);
                    MainActivity mainActivity = MainActivity.getInstance();
                    if(mainActivity != null)
                        mainActivity.panelHolder.showMusicPlayer();
                }
            });
            // This listener runs once: on the first layout that gives the panel a non-zero size,
            // it removes itself and shows the mini player.
            addOnLayoutChangeListener(new OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    if(v.getWidth() > 0 && v.getHeight() > 0){
                        PanelMusicLibrary.this.removeOnLayoutChangeListener(this);
                        showMiniPlayer();
                    }
                }
            });
            setFocusableInTouchMode(true);
            requestFocus();

            findViewById(R.id.btnGetProFromMusicLibrary).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    PanelPurchaseOption.show(MainActivity.getInstance());
                }
            });

            // This listener also runs once. After the first global layout, it asks the Engine, if
            // one exists, to refresh state for the music-library panel kind.
            getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    if(Engine.getInstance() != null)
                        Engine.getInstance().refreshForPanel(PanelHolder.PanelKind.MusicLibrary);
                }
            });
        }
        // Outside the isInEditMode block, so it also runs in the layout editor. The ad container
        // is hidden when AppService reports a purchase.
        findViewById(R.id.adContainer).setVisibility( AppService.getInstance().purchased ? GONE : VISIBLE);
    }

    /**
     * Enabling tints the icon white and disabling tints it dark grey, so the state is visible as
     * well as enforced.
     */
    private void setSortButtonEnabled(boolean b){
        sortButton.setEnabled(b);
        sortButton.setColorReplaceWith( ( b ? Color.WHITE : Color.DKGRAY) );
    }

    /**
     * Disabling also hides the search field and reloads the library, so a filter typed on one tab
     * does not carry over to a tab where search is unavailable.
     */
    private void setSearchButtonEnabled(boolean b) {
        searchButton.setEnabled(b);
        searchButton.setColorReplaceWith( (b ? Color.WHITE : Color.DKGRAY));
        if( !b ){
            setSearchVisible(false);
            loadLibrary(true,null);
        }
    }

    /**
     * In portrait the search field takes the title's place. In landscape both stay visible. Hiding
     * the field always brings the title back and dismisses the keyboard.
     */
    public void setSearchVisible(boolean b) {
        if(b){
            if( CommonUtils.isUiOrientationPortrait() )
                titleText.setVisibility(GONE);
            searchField.setVisibility(VISIBLE);
            AndroidUtils.focusAndShowKeyboard(searchField);
        }else{
            titleText.setVisibility(VISIBLE);
            searchField.setVisibility(GONE);
            AndroidUtils.hideKeyboard(searchField);
        }
    }

    /**
     * Linear lookup of a type's tab position, for example Track gives 3. It returns -1 for a type
     * missing from libraryTypes.
     */
    public static int indexOfType(LibraryType t){
        for(int i=0; i<libraryTypes.length; i++)
            if(libraryTypes[i] == t)
                return i;
        return -1;
    }

    /**
     * Returns the current page's handleBack() result, or false when no page is instantiated for
     * the selected index.
     */
    public boolean isVisiblePageLoaded(){
        PageMusicLibrary page = pageAdapter.currentPage();
        if(page != null)
            return page.handleBack();
        return false;
    }

    /**
     * Returns null for Spotify, Folder, or a type whose load has not yet produced a cursor. The
     * cursor stays owned by the cache, which closes it on replacement.
     */
    public Cursor getCursor(LibraryType type){
        synchronized (cursorCache) {
            return cursorCache.get(type);
        }
    }

    public boolean isSearchVisible() {
        if( searchField == null)
            return false;
        return (searchField.getVisibility() == VISIBLE);
    }

    public void onPageChanged(PageMusicLibrary page){
        // Calls for pages other than the current one are ignored, so a background page changing
        // depth does not alter the shared toolbar.
        if( !page.equals(pageAdapter.currentPage()) )
            return;
        // At depth ZERO the pager can swipe and the tabs and search button are shown. Deeper
        // levels lock swiping and hide both, so the user leaves a drilled-down list through the
        // page itself.
        if (page.getCurrentDepth() == DepthLevel.ZERO) {
            viewPager.setPagingEnabled(true);
            tabLayout.setVisibility(VISIBLE);
            searchButton.setVisibility(VISIBLE);
        } else {
            viewPager.setPagingEnabled(false);
            tabLayout.setVisibility(GONE);
            searchButton.setVisibility(GONE);
        }
        // Re-applies the current search visibility, so the title and field match the orientation
        // after the toolbar changes.
        setSearchVisible(isSearchVisible());
        // Sort stays disabled only for a single playlist's contents at depth ONE, which matches
        // the early return in the sort button handler.
        setSortButtonEnabled( ( page.getType() != LibraryType.Playlist || page.getCurrentDepth() != DepthLevel.ONE ) );
    }
    
    public void refresh(){
        PageMusicLibrary page = pageAdapter.currentPage();
        if(page == null)
            return;
        // Depth-zero pages always take the freshly loaded cursors. Deeper down, cursorCache does
        // not cover the visible list, so the page reloads itself.
        final boolean pageAtDepthZero = (page.getCurrentDepth() == DepthLevel.ZERO );
        loadLibrary(true,null);
        if (!pageAtDepthZero)
            page.reload();
    }

    /**
     * Reloads every type's cursor into cursorCache. With refreshPages set, each instantiated page
     * is then updated. Per-type onLoaded calls are ignored, and errors are forwarded to the
     * callback together with the failing type.
     */
    public void loadLibrary(boolean refreshPages, final ResultCallback callback){
        MediaCursors.loadCursors(libraryTypes, new MediaCursors.LoadCallback() {
            @Override
            public void onLoaded(LibraryType type, Cursor cursor, long id, String displayName, int imgResId) {
            }
            @Override
            public void onError(LibraryType typeOfLibrary, Exception e) {
                if(callback != null)
                    callback.onResult(new Object[]{typeOfLibrary},e);
            }
            @Override
            public void onLoadedAll( LibraryType[] libraryTypes, Cursor[] cursors) {
                // The libraryTypes and cursors arrays are parallel. The parameter shadows the
                // static field of the same name.
                for (int i = 0; i < libraryTypes.length; i++) {
                    if( libraryTypes[i] == LibraryType.Spotify || libraryTypes[i] == LibraryType.Folder )
                        continue;
                    // A null cursor leaves the previous cache entry in place, so a failed query
                    // for one type does not blank that tab.
                    if(cursors[i] == null)
                        continue;
                    synchronized (cursorCache){
                        if(cursorCache.containsKey(libraryTypes[i])){
                            Cursor cursor = cursorCache.get(libraryTypes[i]);
                            // Only an open cursor is closed, so a cursor closed elsewhere is not
                            // closed twice.
                            if( cursor != null && !cursor.isClosed())
                                cursor.close();
                        }
                        cursorCache.put(libraryTypes[i],cursors[i]);
                    }
                }
                // refreshPages runs only after all cache entries are swapped, so each page picks
                // up the new cursor for its type.
                if( refreshPages )
                    pageAdapter.refreshPages();
                if(callback != null)
                    callback.onResult(null,null);
            }
        });
        
    }

    /**
     * Fluent setter. The group is held weakly, and getLastViewGroup returns whatever the reference
     * still holds.
     */
    public PanelMusicLibrary withViewGroup(ViewGroup viewGroup){
        lastViewGroup = new WeakReference<>(viewGroup);
        return this;
    }

    public void showMiniPlayer() {
        // Also called once from the first non-zero layout in the constructor.
        miniPlayer.updateTrackInfo(true);
    }

    @Override
    public void onSongLoaded(Engine.Song song) {
        miniPlayer.updateTrackInfo(true);
    }

    @Override
    public void onPlayStateChanged(String path, boolean isPlaying) {
        miniPlayer.updateTrackInfo(false);
    }

    @Override
    public void onUiRefresh() {
    }

    public ViewGroup getLastViewGroup() {
        return lastViewGroup.get();
    }

    public PageMusicLibrary getVisiblePage() {
        return pageAdapter.currentPage();
    }

    /**
     * Dispatches on the item id. Every action reads the selection from PanelSelectedItemInfo at
     * click time. The listener returns true for every item that reaches the end.
     */
    public PopupMenu.OnMenuItemClickListener menuItemListener = new PopupMenu.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(final MenuItem item) {
            final PanelSelectedItemInfo selectedItemsInfo = PanelSelectedItemInfo.getInstance();
            if( item.getItemId() == R.id.btnPlay || item.getItemId() == R.id.btnAddToQueue ) {
                // Play starts a new queue at the first selected file: index 0 with its path.
                // Add-to-queue passes -1 and a null path, and appends instead of starting
                // playback.
                final boolean addToQueue = (item.getItemId() == R.id.btnAddToQueue);
                String selectedFilePath = null;
                int startIndex = -1;
                if (!addToQueue) {
                    // Play needs at least one selected file path, because the first one becomes
                    // the starting track.
                    selectedFilePath = selectedItemsInfo.getFilePaths()[0];
                    startIndex = 0;
                }
                Engine.getInstance().playLibraryQueue(
                        selectedItemsInfo.getIds(),
                        selectedItemsInfo.getFilePaths(),
                        selectedItemsInfo.getTypeOfItem(),
                        startIndex,
                        selectedFilePath,
                        addToQueue, !addToQueue, null);
            } else if(item.getItemId() == R.id.btnAddToPlaylists) {
                // A click on the parent item fills its submenu with a "create new" entry tagged
                // _id -1, followed by each existing playlist at order i+1, tagged with its id.
                if( item.hasSubMenu()) {
                    SubMenu subMenu = item.getSubMenu();
                    subMenu.add(0, R.id.btnAddToPlaylists, 0, R.string.CreateNewPlaylist).setIntent(new Intent().putExtra("_id", (long) -1));
                    LongSparseArray<String> playlists = PlaylistHelper.getAllPlaylists(getContext());
                    for (int i = 0; i < playlists.size(); i++) {
                        subMenu.add(0, R.id.btnAddToPlaylists, i + 1, playlists.valueAt(i)).setIntent(new Intent().putExtra("_id", playlists.keyAt(i)));
                    }

                } else {
                    // -100 is the fallback when an item carries no _id extra; such clicks are
                    // ignored. -1 marks the "create new playlist" entry.
                    long itemId = item.getIntent().getLongExtra("_id", -100);
                    if(itemId == -100)
                        return true;
                    if( itemId == -1){
                        final EditText input = new EditText(CommonUtils.getAppContext());
                        input.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                        input.setHint(R.string.EnterPlaylistName);
                        AndroidUtils.showSimpleDialog(MainActivity.getInstance(), CommonUtils.getStringOrEmpty(R.string.CreateNewPlaylist), "", input, AndroidUtils.DialogButtons.OkCancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which != DialogInterface.BUTTON_POSITIVE)
                                    return;
                                // getOrCreatePlaylist returns a positive id on success. Any other
                                // value shows the error toast.
                                final long newPlaylistId = PlaylistHelper.getOrCreatePlaylist(getContext(), input.getText().toString());
                                if (newPlaylistId > 0) {
                                    Cursor cursor = PageMusicLibrary.buildCursor(selectedItemsInfo.getIds(),selectedItemsInfo.getFilePaths(),selectedItemsInfo.getTypeOfItem());
                                    int added = PlaylistHelper.insertIntoPlaylist(newPlaylistId, cursor,true);
                                    // The count picks the plural string only above one, so 3 shows
                                    // "3" plus the Items text, while 1 and 0 both use the singular
                                    // Item text.
                                    AndroidUtils.showToast(AppService.getInstance(), String.format(Locale.US,"%d %s", added, CommonUtils.getStringOrEmpty( (added > 1 ? R.string.Items : R.string.Item))), 0);
                                    PageMusicLibrary page = pageAdapter.currentPage();
                                    // If the current page is showing this very playlist's
                                    // contents, the selection is cleared, because the list under
                                    // it is about to change.
                                    if (page.getType() == LibraryType.Playlist && page.getCurrentDepth() == DepthLevel.ONE && (long)page.getDepthId() == newPlaylistId) {
                                        selectedItemsInfo.clearSelection();
                                    }
                                    // Reloading with refreshPages makes deeper pages, such as the
                                    // open playlist, re-query their rows.
                                    loadLibrary(true,null);
                                } else {
                                    AndroidUtils.showToast(getContext(), CommonUtils.getStringOrEmpty(R.string.ErrorCreatingPlaylist), 0);
                                }

                            }
                        });
                    } else {
                        Cursor cursor = PageMusicLibrary.buildCursor(selectedItemsInfo.getIds(),selectedItemsInfo.getFilePaths(),selectedItemsInfo.getTypeOfItem());
                        final int added = PlaylistHelper.insertIntoPlaylist(itemId,cursor,true);
                        AndroidUtils.showToast(AppService.getInstance(), String.format(Locale.US,"%d %s", added, CommonUtils.getStringOrEmpty( (added > 1 ? R.string.Items : R.string.Item))), 0);
                        PageMusicLibrary page = pageAdapter.currentPage();
                        if (page.getType() == LibraryType.Playlist && page.getCurrentDepth() == DepthLevel.ONE && (long) page.getDepthId() == itemId) {
                            selectedItemsInfo.clearSelection();
                        }
                        loadLibrary(true, null);
                    }
                }
            }else if(item.getItemId() == R.id.btnAddToFavourite) {
                // The favourite work runs on the thread pool. Each selected track not already a
                // favourite is marked, and only successful marks are counted. The library is
                // reloaded only when something was added.
                CommonUtils.executeTask(AsyncTask.THREAD_POOL_EXECUTOR, new CommonUtils.AsyncCallback() {
                    @Override
                    public void onStart() {
                    }
                    @Override
                    public Object runInBackground(Object[] params) {
                        Cursor cursor = PageMusicLibrary.buildCursor(selectedItemsInfo.getIds(),selectedItemsInfo.getFilePaths(),selectedItemsInfo.getTypeOfItem());
                        int added = 0;
                        if( cursor != null ) {
                            while (cursor.moveToNext()){
                                String filePath = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.DATA));
                                if( !FavouriteTracks.isFavourite(filePath ) )
                                    if( FavouriteTracks.setFavourite(filePath, true) )
                                        added++;
                            }
                            cursor.close();
                        }
                        return added;
                    }
                    @Override
                    public void onResult(Object result) {
                        int added = (Integer) result;
                        // The last argument here is 1 where the other toasts use 0, and the plural
                        // string again applies only above one.
                        AndroidUtils.showToast(getContext(), String.format(Locale.US,"%d %s", added, CommonUtils.getStringOrEmpty( (added > 1 ? R.string.TracksAddedToFavourite : R.string.TrackAddedToFavourite))), 1);
                        if (added > 0)
                            PanelMusicLibrary.getInstance().loadLibrary(true, null);
                    }
                });
            } else if(item.getItemId() == R.id.btnDetails) {
                String[] filePaths = selectedItemsInfo.getFilePaths();
                // Without a selected file path there is nothing to show, so the editor is not
                // opened.
                if( filePaths == null || filePaths.length == 0)
                    return true;
                MainActivity.getInstance().panelHolder.showMediaMetadataEditor();
                // An album picked on the top-level Album list opens the editor for the whole
                // album, using the first id as a Long. Every other selection opens the editor for
                // the first file only.
                if ( selectedItemsInfo.getTypeOfItem() == LibraryType.Album && selectedItemsInfo.getDepth() == DepthLevel.ZERO) {
                    PanelMediaMetadataEditor.getInstance().setAlbumInfo((Long) selectedItemsInfo.getIds()[0]);
                } else {
                    PanelMediaMetadataEditor.getInstance().setFileInfo( filePaths[0]);
                }
            } else if(item.getItemId() == R.id.btnShare) {
                // The cursor is built on the calling thread and read on the thread pool. Each DATA
                // path becomes a FileProvider content URI. A path that fails is reported and left
                // out, so the share still goes ahead with the rest.
                final Cursor cursor = PageMusicLibrary.buildCursor(selectedItemsInfo.getIds(),selectedItemsInfo.getFilePaths(),selectedItemsInfo.getTypeOfItem());
                CommonUtils.executeTask(AsyncTask.THREAD_POOL_EXECUTOR, new CommonUtils.AsyncCallback() {
                    @Override
                    public void onStart() {
                    }
                    @Override
                    public Object runInBackground(Object[] params) {
                        if( cursor != null ){
                            ArrayList<Uri> uriList = new ArrayList<>(cursor.getCount());
                            String path;
                            while(cursor.moveToNext() ) {
                                path = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.DATA));
                                try {
                                    uriList.add(FileProvider.getUriForFile(getContext(), "com.example.musicplayer3d.fileprovider", new File(path)));
                                }catch (Exception ex){
                                    CommonUtils.reportError("MyFileProvider",ex, new String[]{"FilePath"},path);
                                }
                            }
                            cursor.close();
                            // share the audios
                            Intent sharingIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                            // The read grant lets the receiving app open the content URIs. The
                            // chooser is started on the result callback, and only when a cursor
                            // existed.
                            sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            sharingIntent.setType("audio/*");
                            sharingIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriList);
                            return sharingIntent;
                        }
                        return null;
                    }
                    @Override
                    public void onResult(Object result) {
                        if(result == null)
                            return;
                        Intent sharingIntent = (Intent) result;
                        getContext().startActivity(Intent.createChooser(sharingIntent, CommonUtils.getStringOrEmpty( R.string.ShareUsing)));
                    }
                });
            } else if(item.getItemId() == R.id.btnDelete) {
                // Delete needs a non-empty id list. The depth of the page for the selection's
                // library type decides between deleting MediaStore rows and removing items from a
                // list.
                Object[] ids = selectedItemsInfo.getIds();
                LibraryType typeOfItem = selectedItemsInfo.getTypeOfItem();
                if( ids == null || ids.length == 0)
                    return true;

                LibraryType musicLibraryType = selectedItemsInfo.getTypeOfLibrary();
                int deleted = 0;
                PageMusicLibrary page = pageAdapter.findPage(musicLibraryType);
                final DepthLevel depth = page.getCurrentDepth();
                // At depth ZERO each type maps to a table and a where column. Album, Artist,
                // Composer and Year delete from the media table by that column, removing every
                // matching track. For example, album id 42 deletes all rows where ALBUM_ID=42.
                if( depth == DepthLevel.ZERO ){
                    // delete records from database
                    HashMap<LibraryType,Uri> tableUri = new HashMap<>(7);
                    tableUri.put(LibraryType.Playlist, MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI);
                    tableUri.put(LibraryType.Track,MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
                    tableUri.put(LibraryType.Album,MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
                    tableUri.put(LibraryType.Artist,MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
                    tableUri.put(LibraryType.Genre,MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI);
                    tableUri.put(LibraryType.Composer,MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
                    tableUri.put(LibraryType.Year,MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
                    HashMap<LibraryType,String> whereClause = new HashMap<>(7);
                    whereClause.put(LibraryType.Playlist, MediaStore.Audio.Playlists._ID+"=?");
                    whereClause.put(LibraryType.Track,MediaStore.Audio.Media._ID+"=?");
                    whereClause.put(LibraryType.Album,MediaStore.Audio.Media.ALBUM_ID+"=?");
                    whereClause.put(LibraryType.Artist,MediaStore.Audio.Media.ARTIST_ID+"=?");
                    whereClause.put(LibraryType.Genre,MediaStore.Audio.Genres._ID+"=?");
                    whereClause.put(LibraryType.Composer,MediaStore.Audio.Media.COMPOSER+"=?");
                    whereClause.put(LibraryType.Year,MediaStore.Audio.Media.YEAR+"=?");
                    HashMap<LibraryType,Integer> msgResId = new HashMap<>(7);
                    msgResId.put(LibraryType.Playlist,R.string.PlaylistsDeleted);
                    msgResId.put(LibraryType.Track,R.string.TracksDeleted);
                    msgResId.put(LibraryType.Album,R.string.AlbumsDeleted);
                    msgResId.put(LibraryType.Artist,R.string.ArtistsDeleted);
                    msgResId.put(LibraryType.Genre,R.string.GenresDeleted);
                    msgResId.put(LibraryType.Composer,R.string.ComposersDeleted);
                    msgResId.put(LibraryType.Year,R.string.YearsDeleted);
                    for(int i=0; i<ids.length; i++) {
                        // Composer and Year ids are strings, and every other type's id is a long
                        // formatted with Locale.US. The deleted counts from each id are summed for
                        // the toast.
                        String whereArgId = ((typeOfItem == LibraryType.Composer || typeOfItem == LibraryType.Year) ? (String) ids[i] : String.format(Locale.US, "%d", (long) ids[i]));
                        deleted += getContext().getContentResolver().delete(tableUri.get(typeOfItem), whereClause.get(typeOfItem),
                                new String[]{whereArgId});
                    }
                    AndroidUtils.showToast(getContext(), String.format(Locale.US,"%d %s", deleted, CommonUtils.getStringOrEmpty( msgResId.get(typeOfItem))), 0);
                } else {
                    if ( musicLibraryType == LibraryType.Playlist) {
                        // remove from playlist
                        long playlistId = (long) selectedItemsInfo.getIdInDepthOneOrTwo();
                        // -101 means there is nothing to remove from, so the click is ignored.
                        // -100 is the favourites list, whose ids are file paths, so its entries
                        // are un-favourited rather than deleted from MediaStore.
                        if(playlistId== -101)
                            return true;
                        if( playlistId == -100){
                            for(int i=0; i<ids.length; i++) {
                                if( FavouriteTracks.setFavourite((String)ids[i], false))
                                    deleted++;
                            }
                            AndroidUtils.showToast(getContext(), String.format(Locale.US,"%d %s", deleted, CommonUtils.getStringOrEmpty( R.string.ItemsRemoved)), 0);
                        } else {
                            for(int i=0; i<ids.length; i++) {
                                // For a real playlist only the membership rows matching each audio
                                // id are removed. The tracks themselves stay in the media store.
                                deleted += getContext().getContentResolver().delete(MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId),
                                        MediaStore.Audio.Playlists.Members.AUDIO_ID + "=?",
                                        new String[]{String.format(Locale.US, "%d", (long) ids[i])});
                            }
                            AndroidUtils.showToast(getContext(), String.format(Locale.US,"%d %s", deleted, CommonUtils.getStringOrEmpty( R.string.ItemsRemoved)), 0);
                        }
                    } else {
                        // delete tracks from the media store
                        for(int i=0; i<ids.length; i++) {
                            // At deeper levels of any tab other than Playlist, the selected ids
                            // are track ids, so whole tracks are deleted from the media store.
                            deleted += getContext().getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.Audio.Media._ID + "=?",
                                    new String[]{String.format(Locale.US, "%d", (long) ids[i])});
                        }
                        AndroidUtils.showToast(getContext(), String.format(Locale.US,"%d %s", deleted, CommonUtils.getStringOrEmpty( R.string.TracksDeleted)), 0);
                    }
                }
                // After any successful delete, the selection is cleared and cursors reloaded. A
                // drilled-down page is also told to reload, since the cache does not cover its
                // list.
                if( deleted > 0 ) {
                    selectedItemsInfo.clearSelection();
                    loadLibrary(true, null);
                    if(depth != DepthLevel.ZERO)
                        page.reload();
                }
            } else if(item.getItemId() == R.id.btnRefresh) {
                refresh();
            }
            return true;
        }
    };
    
    /**
     * Returns null before the first construction and after the panel has been detached.
     */
    public static PanelMusicLibrary getInstance() {
        if( instance == null)
            return null;
        return instance.get();
    }
    
    /**
     *
     * @param typeOfLibrary Represents from which panel the contextMenu has been invoked
     * @param depthLevel Represents from which panel-level the contextMenu has been invoked
     * @param id Type Record Id of typeOfLibrary (can be long/String)
     * @return PopupMenu
     */
    public static PopupMenu createPopupMenu(View anchorView, LibraryType typeOfLibrary, DepthLevel depthLevel, Object id, Object idOfParent, PopupMenu.OnMenuItemClickListener listener) {
        // Details is offered only when a parent id is given, and then either at any deeper depth
        // or for Track and Album at depth ZERO. For example, Artist at depth ZERO never shows
        // Details.
        boolean allowTwo = (idOfParent != null ? (depthLevel == DepthLevel.ZERO && (typeOfLibrary == LibraryType.Track || typeOfLibrary == LibraryType.Album)) || depthLevel != DepthLevel.ZERO : false);
        boolean pRelated = false;
        // pRelated marks the favourites pseudo-playlist (-100), where Add to Favourite is dropped.
        // For Playlist menus, id and idOfParent must be Long, because they are cast to long here.
        if( typeOfLibrary == LibraryType.Playlist && ((depthLevel == DepthLevel.ZERO && idOfParent != null && (long)idOfParent == -100) || (depthLevel == DepthLevel.ONE && (long)id == -100)))
            pRelated = true;
        PopupMenu popupMenu = new PopupMenu(MainActivity.getInstance(),anchorView);
        popupMenu.setOnMenuItemClickListener(listener);
        Menu menu = popupMenu.getMenu();
        menu.add(0,R.id.btnPlay,0,R.string.Play);
        menu.add(0,R.id.btnAddToQueue,1,R.string.AddToQueue);
        // The submenu starts empty. menuItemListener fills it when the parent item is clicked.
        menu.addSubMenu(0,R.id.btnAddToPlaylists,2,R.string.AddToPlayList);
        // Optional items take the next order value only when added, so the order stays gapless.
        // For example, with pRelated set and no Details, Share is 3, Delete 4 and Refresh 5.
        int order = 3;
        if(!pRelated)
            menu.add(0,R.id.btnAddToFavourite,order++,R.string.AddToFavourite);
        menu.add(0,R.id.btnShare,order++,R.string.Share);
        if(allowTwo)
            menu.add(0,R.id.btnDetails,order++,R.string.Details);
        // The delete label follows the context: Delete Playlist on the top-level playlist list,
        // Remove From Playlist inside one, and plain Delete everywhere else.
        menu.add(0,R.id.btnDelete,order++, typeOfLibrary == LibraryType.Playlist ? (depthLevel == DepthLevel.ZERO ? R.string.DeletePlaylist : R.string.RemoveFromPlaylist) : R.string.Delete);
        menu.add(0,R.id.btnRefresh,order,R.string.Refresh);
        return popupMenu;
    }

    /**
     * Returns "" when no live panel exists or the search field is hidden, so hidden text never
     * filters a query.
     */
    public static String getSearchText(){
        if(instance == null || instance.get() == null)
            return "";
        if( getInstance().isSearchVisible() )
            return getInstance().searchField.getText().toString();
        return "";
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Clearing the static reference makes getInstance return null for the rest of the process,
        // until a new panel is constructed.
        if(instance != null)
            instance.clear();
        instance = null;

    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // The navigation bar colour is reset only when this panel itself becomes visible. The
        // banner loads whenever the panel is visible and no video player activity instance exists.
        if( changedView.equals(this) && visibility == VISIBLE )
            CommonUtils.setNavigationBarColor(0);
        if(getVisibility() == VISIBLE && VideoPlayerViewActivity.getInstance() == null )
            AdManager.loadBanner(findViewById(R.id.adContainer));
    }

    @Override
    public void onEffectChanged(boolean presetChanged, String presetName, Integer band,Class sender) {
    }
    @Override
    public void onSeekbarProgress(String path,int percentDone) {
    }

    @Override
    public void onRepeatModeChanged(Engine.RepeatMode repeatMode) {
    }

    @Override
    public void onTrackClosed(String path) {
    }
    @Override
    public void onShuffleModeChanged(Engine.ShuffleMode shuffleMode) {
    }
    @Override
    public void onTrackOpening() {
    }
    @Override
    public void onQueueUpdated(boolean newList) {
    }

    @Override
    public void onWaveformSamples(String path, boolean portrait, int bucketOffset, short[] buckets, int bucketsAdded) {
    }

    @Override
    public void onPositionUpdate(String path, long positionMs, long durationMs) {
    }
    @Override
    public void onError(Engine.PlayerError playerError) {
    }

    /**
     * Acts both as the pager's adapter and as its page-change listener. pagesContainer is captured
     * from instantiateItem, and selectedIndex tracks the current tab so currentPage can find it
     * among the instantiated children.
     */
    private class PageAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener {
        ViewGroup pagesContainer;
        int selectedIndex = 0;

        PageAdapter(){
            // Starts from the stored tab index, so currentPage agrees with the pager's initial
            // restore before any page-change event arrives.
            selectedIndex = Preferences.getInstance(getContext()).read(Preferences.PrefKey.MusicLibrary_LastVisibleLibraryTypeIndex, Integer.class);
        }

        /**
         * Searches only the pages currently instantiated. It returns null before the first
         * instantiateItem or when that type's page is off-screen beyond the limit.
         */
        PageMusicLibrary findPage(LibraryType type){
            if( pagesContainer == null)
                return null;
            for(int i=0; i<pagesContainer.getChildCount(); i++){
                PageMusicLibrary page = (PageMusicLibrary) pagesContainer.getChildAt(i);
                if( page.getType() == type )
                    return page;
            }
            return null;
        }

        public String titleFor(int position){
            return libraryTypes[position].getLabel();
        }

        /**
         * Matches each page's pageIndex against selectedIndex. It returns null while the selected
         * page is not instantiated.
         */
        public PageMusicLibrary currentPage(){
            if( pagesContainer == null)
                return null;
            for(int i=0; i<pagesContainer.getChildCount(); i++){
                PageMusicLibrary page = (PageMusicLibrary) pagesContainer.getChildAt(i);
                if( page.pageIndex == selectedIndex )
                    return page;
            }
            return null;
        }

        /**
         * Depth-zero pages receive the cached cursor for their type, read under the cache lock;
         * this can be null. Drilled-down pages re-query for themselves. Spotify and Folder pages
         * are left alone.
         */
        public void refreshPages(){
            if( pagesContainer == null)
                return;
            for(int i=0; i<pagesContainer.getChildCount(); i++){
                PageMusicLibrary page = (PageMusicLibrary) pagesContainer.getChildAt(i);
                if( page.getType() == LibraryType.Spotify  || page.getType() == LibraryType.Folder )
                    continue;
                if(page.getCurrentDepth() == DepthLevel.ZERO){
                    synchronized (cursorCache) {page.setCursor(cursorCache.get(page.getType()), false);}
                }else{
                    page.reload();
                }
            }
        }



        /*
            PagerAdapter Related Overrides
         */

        @Override
        public int getCount() {
            // One page per entry of libraryTypes, currently nine.
            return libraryTypes.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page view is its own key object, as returned by instantiateItem.
            return (view == object);
        }

        @Override
        public int getItemPosition(Object object) {
            // return POSITION_NONE will remove and recreate it
            return POSITION_NONE;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titleFor(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public Parcelable saveState() {
            return super.saveState();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int index) {
            // The container is recorded on every call, since it is the only way the lookups reach
            // the live pages. Each page is created with its type and its index into libraryTypes.
            pagesContainer = container;
            PageMusicLibrary page = new PageMusicLibrary(PanelMusicLibrary.this.getContext(),libraryTypes[index],index);
            container.addView(page);
            return page;
        }

        //
        // ViewPager Related Overrides
        //

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(final int position) {
            // The index is stored and persisted first, so the currentPage lookup just below and
            // the layout-change restore both see the new tab.
            selectedIndex = position;
            Preferences.getInstance(PanelMusicLibrary.this.getContext()).write(Preferences.PrefKey.MusicLibrary_LastVisibleLibraryTypeIndex, position,true);
            PageMusicLibrary page = currentPage();
            if (page != null) {
                // Sort and search are both off for Spotify and Folder. Disabling search also hides
                // the field and reloads the library.
                PanelMusicLibrary.this.setSortButtonEnabled(page.getType() != LibraryType.Spotify && page.getType() != LibraryType.Folder);
                PanelMusicLibrary.this.setSearchButtonEnabled(page.getType() != LibraryType.Spotify && page.getType() != LibraryType.Folder);
            }
        }
    }
}
