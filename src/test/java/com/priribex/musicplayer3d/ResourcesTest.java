/*
 * Guards the link between code and resources. Each layout the app inflates is inflated in a
 * context themed with the app theme. Every id the code looks up there must exist and be an
 * instance of the type the code casts it to, and custom attributes must have reached two custom
 * view kinds. The LAYOUTS table drives that test, and PLAYER is appended for the three player
 * theme layouts. All mismatches are collected and reported in one failure. A second test queries
 * the package manager so that the launcher intent and audio and video VIEW intents each resolve to
 * exactly one activity of this package, MainActivity.
 */
package com.priribex.musicplayer3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.priribex.library.CustomView;
import com.priribex.library.CustomViewPager;
import com.priribex.musicplayer3d.UI.ButtonWithDualText;
import com.priribex.musicplayer3d.UI.CircularSeekBar;
import com.priribex.musicplayer3d.UI.CurvedSeekbar;
import com.priribex.musicplayer3d.UI.EqView;
import com.priribex.musicplayer3d.UI.MusicLibrary.PanelCreatePlaylist;
import com.priribex.musicplayer3d.UI.MusicLibrary.PanelHeader;
import com.priribex.musicplayer3d.UI.PanelHolder;
import com.priribex.musicplayer3d.UI.PanelMiniAudioPlayer;
import com.priribex.musicplayer3d.UI.PanelThemeSelector;
import com.priribex.musicplayer3d.UI.PannerView;
import com.priribex.musicplayer3d.UI.SlideToUnlock;
import com.priribex.musicplayer3d.UI.V3dSurroundControl;
import com.priribex.musicplayer3d.UI.ViewPagerAlbumArt;
import com.priribex.musicplayer3d.UI.ViewWithDescription;
import com.priribex.musicplayer3d.UI.XControls.XImageView;
import com.priribex.musicplayer3d.UI.XControls.XViewPager;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import me.relex.circleindicator.CircleIndicator;

/** Issue 7: the layouts the code inflates, and the manifest's entry points. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
    /**
     * Short aliases keep the LAYOUTS rows compact. Each is only a Class used as a type marker: in
     * a row, every id after a marker is expected to be that type until the next marker, and column
     * 0 is always the layout id.
     */
    private static final Class<?> TV = TextView.class, XIV = XImageView.class, BTN = Button.class, ET = EditText.class,
            V = View.class, VG = ViewGroup.class, LL = LinearLayout.class, FL = FrameLayout.class, PB = ProgressBar.class;

    /**
     * Per inflating class: the layout it inflates (raw numbers where the code has them), then the ids it looks up
     * there, each after the type it casts to. A String is an R.id name, an Integer a raw id.
     */
    private static final Object[][] LAYOUTS = {
        {R.layout.activity_main, PanelHolder.class, "panelHolder"},                                    // MainActivity
        {R.layout.like_follow_call_checkbox, CheckBox.class, "checkbox"},
        {R.layout.activity_affiliate_marketing, ViewPager.class, "viewPager", TabLayout.class, "tabs"}, // AffiliateActivity
        {R.layout.activity_video_player, ConstraintLayout.class, "rootLayout", VideoPlayerView.class, "videoView",  // VideoPlayerViewActivity
            LL, "topControlsLayout", "bottomControlsLayout", TV, "titleText", "currentTimeText", "durationText",
            ViewAutoHider.class, "autoHider", android.widget.SeekBar.class, "seekBar_", XIV, "playPauseButton",
            SlideToUnlock.class, "slideToUnlock", VG, "bannerContainer", FL, "adViewContainer", V, "backButton",
            "subtitleButton", "effectButton", "lockButton", "previousButton", "nextButton", "aspectButton"},
        {2131558734, XIV, "imageView", TV, "textView"},                                                // ViewAutoHider
        {R.layout.layout_pip_video, ConstraintLayout.class, "pipControlsLayout", VideoPlayerView.class, "videoView", // FloatingPlayer
            android.widget.SeekBar.class, "seekBar", TV, "timeTextView", XIV, "playPauseImageView",
            V, "nextImageView", "prevImageView", "videoImageView", "closeImageView"},
        {R.layout.layout_settings, TabLayout.class, "tab_layout", CustomViewPager.class, "pager", VG, "adWrapperView", // PanelSettings
            FL, "adViewContainer", V, "buttonPurchase", "adLayout"},
        {R.layout.layout_settings_page, ViewWithDescription.class, "backColorView", "transparencyView", "seekBarTypeView",
            "leftColorView", "rightColorView", CheckBox.class, "checkBox"},
        {R.layout.layout_settings_device_specific_sound_page, LL, "device_specific_sound_parent"},
        {R.layout.layout_settings_ambient, Switch.class, "ambientSwitch", ViewWithDescription.class, "clarityView", "zoomView", "volumeView"},
        {R.layout.layout_settings_about, LL, "buttonShare", "buttonRateUs", "buttonSupportContact", "buttonFacebook",
            "buttonTwitter", "buttonEmail", "buttonLoginWithGoogle", "copyUserIdLayout", V, "manageSubscription"},
        {2131558626, VG, "content", RecyclerView.class, "gallery", TV, "title", PB, "progressBar",     // AlbumArtFinderPopup
            WebView.class, "webView", V, "close"},
        {2131558440, XIV, "imageView", TV, "topText", "bottomText"},                                   // ButtonWithDualText
        {R.layout.colorpicker_popup, GridView.class, "colors_grid", BTN, "apply", "cancel"},            // ColorPickerPopup
        {R.layout.color_picker, LL, "root", CustomView.class, "svPanel", "hueStrip", "preview",         // ColorPicker
            TV, "hexText", "redValue", "greenValue", "blueValue", "redLabel", "greenLabel", "blueLabel",
            android.widget.SeekBar.class, "redSeekBar", "greenSeekBar", "blueSeekBar", BTN, "okButton", "cancelButton"},
        {R.layout.page_music_library, FastScrollRecyclerView.class, "music_library", PanelHeader.class,   // PageMusicLibrary
            "music_library_header", PanelCreatePlaylist.class, "panel_create_playlist", PB, "progressBar"},
        {R.layout.music_list_row_layout, XIV, "main_list_album_artwork", ImageView.class, "button_music_library_menu",
            TV, "main_list_album_artwork_overlay_text", "main_list_primary_text", "main_list_secondary_text",
            "main_list_duration_text", "main_list_tertiary_text"},
        {R.layout.music_list_grid_row_layout, XIV, "main_list_album_artwork", ImageView.class, "button_music_library_menu",
            TV, "main_list_album_artwork_overlay_text", "main_list_primary_text", "main_list_artist_text",
            "main_list_album_index", "main_list_album_count_text"},
        {R.layout.panel_create_playlist, BTN, "create_playlist_button", "cancel", ET, "playlist_name"}, // PanelCreatePlaylist
        {2131558463, ListView.class, "list", LL, "navigation_parent",                                  // PanelFolderBrowser
            HorizontalScrollView.class, "path_scroll", PB, "progressBar"},
        {2131558498, TV, "item_text", XIV, "item_icon"},
        {R.layout.rel_layout_header_generic, XIV, "xImageView", TV, "text_view_title", "text_view_album_count",  // PanelHeader
            "text_view_duration", "text_view_year"},
        {R.layout.rel_layout_header_artist, XIV, "xImageView", TV, "text_view_name", "text_view_album_count",
            "text_view_duration", RecyclerView.class, "recycler_view"},
        {R.layout.rel_layout_header_song, XIV, "xImageView", TV, "text_view_library_type", "text_view_sub",
            "text_view_album_count", "text_view_duration"},
        {R.layout.rel_layout_card_view_album, XIV, "xImageView", TV, "text_view_title"},
        {R.layout.panel_music_library, TV, "title", ET, "txtSearch", XIV, "btnSortBy", "btnSearch",    // PanelMusicLibrary
            XViewPager.class, "viewPager", TabLayout.class, "tabLayout", PanelMiniAudioPlayer.class, "miniPlayer",
            VG, "adContainer", FL, "adViewContainer", V, "btnOpenNavigationDrawer", "btnGetProFromMusicLibrary", "adLayout"},
        {R.layout.rel_layout_panel_selected_item_info, ImageView.class, "image_view_more_action", TV, "text_view_count"},
        {2131558621},                                                                                  // PanelSpotify
        {2131558499, TV, 2131362675, 2131362683, 2131362660, 2131362624, 2131362661, XIV, 2131362203},
        {2131558622, RelativeLayout.class, "introLayout", CustomViewPager.class, "viewPager",          // PanelIntro
            CircleIndicator.class, "circleIndicator", FL, "bottomFrame", BTN, "continueButton", XIV, "nextImageView"},
        {2131558465, XIV, "imageView", TV, "titleTextView", "descriptionTextView"},
        {R.layout.panel_media_metadata_editor, XIV, "albumArtBig", "artworkView", ET, "titleField",    // PanelMediaMetadataEditor
            "albumField", "artistField", "composerField", "yearField", BTN, "saveButton", "cancelButton",
            V, "findAlbumArtButton", "trackNumberHolder", "titleContainer", "artistContainer", "composerContainer"},
        {R.layout.progress_alert, TV, "statusText", "countText", "failedFilesText", PB, "progressBar", BTN, "buttonStop"},
        {R.layout.panel_menu, V, "innerContainer", "scrollView", "retryPurchaseButton", "videoPlayerButton", // PanelMenu
            "locateFilesButton", "optionsButton", "shareAppButton", "manageInAppPurchaseButton", "reportIssuesButton",
            ButtonWithDualText.class, "sleepTimerButton", LL, "contentHolder", VG, "adContainer", FL, "adViewContainer"},
        {R.layout.panel_miniaudioplayer, XIV, "imageView_ArtWork", "imageView_PlayPause", "videoPlayButton",  // PanelMiniAudioPlayer
            "imageView_Next", "imageView_Previous", TV, "textView_Title", "textView_Caption2", "textView_Caption3",
            BTN, "purchaseButton", "dismissButton"},
        {R.layout.panel_nomusiccard},                                                                  // PanelMiscellaneous
        {R.layout.panel_permission_explanation, BTN, "abortButton", "grantPermissionButton", V, "progressBar",
            ImageView.class, "imageView_VolumeControl", "imageView_MediaKey"},                          // PanelPermissionExplanation
        {R.layout.panel_queue, ListView.class, "panel_queue_listview", V, "panel_queue_text_waiting",  // PanelQueue
            TV, "panel_queue_text_title", VG, "panel_queue_ads_banner", FL, "adViewContainer"},
        {R.layout.library_row, XIV, "library_row_body_image", TV, "library_row_body_title", "library_row_body_album",
            "library_row_body_artist", "library_row_body_duration", V, "library_row_body_trackNo", "library_row_body_playing_bar"},
        {R.layout.panel_panner, PannerView.class, "pannerView", TV, "leftLabel", "centerLabel", "rightLabel"}, // PanelSoundEffects
        {R.layout.panel_circular_seek_bar, CircularSeekBar.class, "seekBar"},
        {R.layout.panel_v3d_surround, V3dSurroundControl.class, "v3dSurroundControl", XIV, "toggleButton", "icon"},
        {R.layout.panel_sound_effect, XIV, "backButton", "applyButton", "menuButton", TabLayout.class, "presetTabs",
            "bottomTabs", XViewPager.class, "pager", VG, "adBannerLayout", FL, "adViewContainer", V, "purchaseButton", "adLayout",
            EqView.class, "gain", "eqView31", "eqView62", "eqView125", "eqView250", "eqView500", "eqView1k", "eqView2k",
            "eqView4k", "eqView8k", "eqView16k", TV, "gainLabel", "eqLabel31", "eqLabel62", "eqLabel125", "eqLabel250",
            "eqLabel500", "eqLabel1k", "eqLabel2k", "eqLabel4k", "eqLabel8k", "eqLabel16k"},
        {R.layout.panel_splash, TV, "panel_splash_version"},                                           // PanelSplashScreen
        {R.layout.panel_theme_selector, LL, "panel_theme_selector_container"},                         // PanelThemeSelector
        {R.layout.panel_v3d_surround_recommendation, BTN, "panel_v3d_surround_recommendation_button_ok"},
        {R.layout.view_group_seekbar, TV, "textViewCurrentTime", "textViewTotalTime", ImageView.class, "imageView"}, // UI.SeekBar
        {R.layout.trcklist_card, TV, "titleText", ListView.class, "listView", BTN, "clearButton"},     // TrackListPopup
        {R.layout.trcklist_card_item, TV, "index", "title", "details", BTN, "removeButton"},
        {R.layout.fragment_album_big_pager, XIV, "imageAlbum", "albumArt", PB, "progressBar",          // ViewPagerAlbumArt, PanelMusicPlayer
            TV, "info_title", "info_artist", "info_album"},
        {R.layout.ui_music_player_theme_1, com.priribex.musicplayer3d.UI.SeekBar.class, "seekbar"},    // PanelMusicPlayer (+ PLAYER)
        {R.layout.ui_music_player_theme_3_1, com.priribex.musicplayer3d.UI.SeekBar.class, "seekbar"},
        {R.layout.ui_music_player_theme_2_1, CurvedSeekbar.class, "curvedSeekbar", V, "sliderOuter"},
        {R.layout.layout_email, ET, "subject1", "description1"},                                       // UiUtils (003)
        {R.layout.panel_purchase_options, V, "imageView_Close", "button_Close", LL, "linearLayout_OneTimePayment", // PanelPurchaseOption (003)
            "linearLayout_Subscribe", TV, "textView_OriginalPrice", "textView_DiscountedPrice", "textView_SubscriptionPrice", PB, "progressBar"},
        {R.layout.app_widget_very_small, V, "linearLayout", ImageView.class, "imagebutton_Previous",   // MyAppWidgetProvider (003)
            "imagebutton_PlayPause", "imagebutton_Next", "imageView_AlbumArt", TV, "textView_Title"},
        {R.layout.app_widget_small, V, "linearLayout", ImageView.class, "imagebutton_Previous", "imagebutton_PlayPause",
            "imagebutton_Next", "imageView_AlbumArt", TV, "textView_Title", "textView_Album", "textView_Artist"},
        {R.layout.app_widget_normal, V, "linearLayout", ImageView.class, "imagebutton_Previous", "imagebutton_PlayPause",
            "imagebutton_Next", "imageView_AlbumArt", "imageButton_Repeat", "imageButton_favourite", "imageButton_Shuffle",
            TV, "textView_Title", "textView_Album", "textView_Artist"},
    };

    /** What PanelMusicPlayer looks up in each of its three theme layouts. */
    private static final Object[] PLAYER = {ViewPagerAlbumArt.class, "albumArtContainer", TV, "infoText", XIV, "playPause",
        "previous", "next", "repeat", "shuffle", "favourite", "virtual3D", "reverb", "music_library", "lyrics", "share",
        "menu", "queue", V, "openVideo", "heroContainer", "adLayout", VG, "adView", FL, "adViewContainer"};

    /**
     * Collects every mismatch across all rows before asserting, so one run lists every broken
     * layout instead of stopping at the first.
     */
    @Test
    public void everyInflatedLayoutHoldsTheIdsTheCodeLooksUp() throws Exception {
        // Theming the context with the app theme lets ?attr references inside the layouts resolve
        // during inflation.
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        // The factory set below is asked first for each tag. Returning null hands every other tag
        // to normal construction, so only PanelThemeSelector is replaced, by a FrameLayout built
        // from the same attributes.
        LayoutInflater inflater = LayoutInflater.from(context);
        // The one custom view that can't be built outside the app: PanelThemeSelector (in layout_settings_page, looked
        // up by no id) sizes its tiles from the live MainActivity's screen, so a plain FrameLayout stands in for it.
        inflater.setFactory((tag, c, attrs) -> tag.equals(PanelThemeSelector.class.getName()) ? new FrameLayout(c, attrs) : null);
        // One line per problem goes here, and the list becomes the assertion message at the end.
        List<String> faults = new ArrayList<>();
        // Rows are processed in table order, and a failing row never stops the rows after it.
        for (Object[] row : LAYOUTS) {
            // Column 0 is always the layout. A row with nothing after it, such as
            // panel_nomusiccard, only checks that the layout inflates.
            int layout = (Integer) row[0];
            // The entry name labels each fault, so rows given by raw number still report a
            // readable layout name.
            String name = context.getResources().getResourceEntryName(layout);
            // page_music_library is a <merge> for PageMusicLibrary, a RelativeLayout
            ViewGroup parent = layout == R.layout.page_music_library ? new RelativeLayout(context) : new FrameLayout(context);
            // Only RuntimeException is caught. A missing R.id field later throws a checked
            // exception out of the test instead of becoming a fault line.
            try {
                // parent is a RelativeLayout only for page_music_library, whose merged children
                // need that parent class, and a FrameLayout otherwise. attachToRoot true puts the
                // views inside parent, which a <merge> root requires and which lets findViewById
                // search them below.
                inflater.inflate(layout, parent, true);
            } catch (RuntimeException e) {
                // With the exception recorded, the row's lookups are skipped through continue,
                // since parent holds nothing to search.
                faults.add(name + ": " + e);
                continue;
            }
            // subList(1, ...) drops the layout id. The copy into an ArrayList makes the list
            // growable so PLAYER can be appended.
            List<Object> lookups = new ArrayList<>(List.of(row).subList(1, row.length));
            // All three ui_music_player_theme layouts also get PanelMusicPlayer's shared lookups,
            // after their own row entries.
            if (name.startsWith("ui_music_player_theme")) lookups.addAll(List.of(PLAYER));
            // The expected type starts as View, so an id placed before any marker is only checked
            // for presence.
            Class<?> type = View.class;
            // Each id gets two checks: presence and type, then for ViewWithDescription and
            // ViewPagerAlbumArt a sign that their attributes were applied, namely a non-null
            // viewMode field or a set adapter. A missing view fails the instanceof tests, so it is
            // reported once, not twice.
            for (Object item : lookups) {
                // A Class entry changes the expected type for every id after it. For example, in
                // the color_picker row svPanel, hueStrip and preview are checked as CustomView,
                // and hexText through blueLabel as TextView.
                if (item instanceof Class) { type = (Class<?>) item; continue; }
                // Integers are used as ids directly. Strings go through reflection on R.id, and a
                // name absent from R.id throws NoSuchFieldException out of the test.
                int id = item instanceof Integer ? (Integer) item : R.id.class.getField((String) item).getInt(null);
                // The search runs from parent, so it covers the whole inflated tree and returns
                // the first view carrying that id.
                View view = parent.findViewById(id);
                // isInstance accepts subclasses, so a view only has to be assignable to the
                // marker; every view passes a V check once it is present.
                if (view == null || !type.isInstance(view))
                    faults.add(name + ": " + item + " is " + (view == null ? "missing" : view.getClass().getSimpleName()) + ", not " + type.getSimpleName());
                // the app's own attrs reach its views (tools/pin-attrs.py gives them the ids the views read)
                if (view instanceof ViewWithDescription && ReflectionHelpers.getField(view, "viewMode") == null
                        || view instanceof ViewPagerAlbumArt && ((ViewPager) view).getAdapter() == null)
                    faults.add(name + ": " + item + " got none of its attributes");
            }
        }
        // Passes only when faults is empty; otherwise the joined lines, one per fault, are the
        // failure message.
        assertTrue(String.join("\n", faults), faults.isEmpty());
    }

    /**
     * Each intent is pinned to this package, so only the app's own activities count, and exactly
     * one must answer.
     */
    @Test
    public void manifestOpensMainActivityFromTheLauncherAndForAudioAndVideo() {
        // The plain application is enough here; only its package manager and package name are
        // used.
        Context context = RuntimeEnvironment.getApplication();
        PackageManager pm = context.getPackageManager();
        // The launcher entry, a content-URI audio item, and file-URI audio and video. Each must
        // match one of MainActivity's intent filters by action, scheme and MIME type.
        Intent[] intents = {
            new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER),
            new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("content://media/external/audio/media/7"), "audio/mpeg"),
            new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("file:///sdcard/Music/a.mp3"), "audio/mpeg"),
            new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("file:///sdcard/Movies/a.mp4"), "video/mp4"),
        };
        for (Intent intent : intents) {
            // setPackage changes the intent in place and returns it, so the message on the next
            // line also shows the package.
            List<ResolveInfo> found = pm.queryIntentActivities(intent.setPackage(context.getPackageName()), 0);
            // Requiring a size of 1 also fails if a second activity in the app claims the same
            // intent.
            assertEquals(intent.toString(), 1, found.size());
            // activityInfo.name is the fully qualified class name, which is what getName returns.
            assertEquals(MainActivity.class.getName(), found.get(0).activityInfo.name);
        }
    }
}
