/*
 * Runs user tasks end to end on the started app, through the host, app, launched, music and folder
 * members and startToLibrary inherited from StartedApp: editing a track's tags and cover and
 * reading the FLAC file back with jaudiotagger, push links and files delivered to the running
 * activity, settings and their support intents, permission results, error reporting, billing and
 * the restore look-up, the banner on the library page, the like-and-follow prompt and the update
 * prompt. editFirstTrack opens the tag editor on the Tracks tab's first row; find and titles walk
 * the view tree depth first; deliver hands a new intent to the running activity.
 */
package com.priribex.musicplayer3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import androidx.viewpager.widget.ViewPager;
import android.widget.GridView;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.priribex.musicplayer3d.UI.MusicLibrary.PanelMusicLibrary;
import com.priribex.musicplayer3d.UI.ColorPickerPopup;
import com.priribex.musicplayer3d.UI.PanelMusicPlayer;
import com.priribex.musicplayer3d.host.PhoneMedia;
import com.priribex.musicplayer3d.ads.AdManager;
import com.priribex.musicplayer3d.UI.PanelMediaMetadataEditor;
import com.priribex.musicplayer3d.UI.ViewWithDescription;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.flac.FlacTag;
import org.jaudiotagger.tag.images.Artwork;
import app.images.ImageSearchScraper;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.storage.FirebaseStorage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** More jobs from the start, as the user reaches them. */
@RunWith(RobolectricTestRunner.class)
public class MoreJobsTest extends StartedApp {

    @Test
    public void tagEditorWritesTheFileAndTheReloadedLibraryShowsIt() throws Exception {
        // editFirstTrack opens Dawn, the first row, whose file is More/Cleo Sine - Dawn.flac.
        PanelMediaMetadataEditor editor = editFirstTrack();
        EditText title = editor.findViewById(R.id.titleField), year = editor.findViewById(R.id.yearField);
        assertEquals("Dawn", title.getText().toString());
        title.setText("Aurora");
        ((EditText) editor.findViewById(R.id.artistField)).setText("Dee Tone");
        year.setText("2021");
        // Saving writes the tag into the file; 1 s is allowed before it is read back from disk.
        editor.findViewById(R.id.saveButton).performClick();
        host.runFor(1000);

        // Read from the FLAC itself with jaudiotagger, so the check covers the file and not only
        // the MediaStore row.
        Tag tag = AudioFileIO.read(new File(folder, "More/Cleo Sine - Dawn.flac")).getTag();
        assertEquals("Aurora Dee Tone 2021", tag.getFirst(FieldKey.TITLE) + " " + tag.getFirst(FieldKey.ARTIST) + " " + tag.getFirst(FieldKey.YEAR));
        // rescanned into the MediaStore, and the library reloaded from it
        editor.findViewById(R.id.cancelButton).performClick();
        host.runFor(1000);
        // The reloaded Tracks page lists the new title among its rows.
        assertTrue(titles(PanelMusicLibrary.getInstance().getVisiblePage()).contains("Aurora"));
    }

    @Test
    public void aTrackWithAnEmbeddedCoverShowsItsRowAndOpensInTheTagEditor() throws Exception {
        AudioFile dawn = AudioFileIO.read(new File(folder, "More/Cleo Sine - Dawn.flac"));
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        // A 32×32 PNG made in memory, all pixels black, enough for a valid picture.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(32, 32, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", png);
        // Embedded as picture type 3, the front cover among the FLAC picture types, at 24 bits per
        // pixel and with no palette.
        dawn.getTag().setField(((FlacTag) dawn.getTag()).createArtworkField(png.toByteArray(), 3, "image/png", "", 32, 32, 24, 0));
        // commit writes the changed tag back into the sample file before the app opens it.
        dawn.commit();
        // the row's cover loads on the main looper, as the tag library's Android artwork; its tag editor opens with no error
        editFirstTrack();
        host.runFor(1000);
        // No toast after the editor opens means neither the row's cover nor the editor reported an
        // error.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void albumArtFinderSearchesInTheWebViewAndThePickedImageIsSavedIntoTheFlac() throws Exception {
        PanelMediaMetadataEditor editor = editFirstTrack();
        // the query asked for starts as the album's name
        editor.findViewById(R.id.findAlbumArtButton).performClick();
        // The latest dialog is the query prompt; accepting it keeps its suggested text.
        androidx.appcompat.app.AlertDialog ask = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.runFor(300);
        // artFinder is the editor's private popup view that holds the WebView and the gallery.
        View popup = ReflectionHelpers.getField(editor, "artFinder");
        WebView web = popup.findViewById(R.id.webView);
        // The query is the album name Third Hour followed by album art, spaces encoded as %20.
        assertEquals("https://www.google.com/search?tbm=isch&q=Third%20Hour%20album%20art", shadowOf(web).getLastLoadedUrl());

        // the loaded page's script hands its markup to the scraper's JavaScript interface
        File cover = music.newFile("cover.png");
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(64, 64, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", cover);
        // A result element whose data-ou points at the local 64×64 PNG, so picking it loads a file
        // rather than a web address.
        String result = "<div class=\"islrtb isv-r\" data-ou=\"" + Uri.fromFile(cover) + "\" data-pu=\"https://example.org/covers\" data-ow=\"64\" data-oh=\"64\" >";
        // HTMLOUT is the name under which the scraper is registered on the WebView.
        ImageSearchScraper scraper = (ImageSearchScraper) shadowOf(web).getJavascriptInterface("HTMLOUT");
        // The same result appears twice in the markup; the gallery must keep it once.
        scraper.processHTML("<html><head><title>Third Hour album art - Images</title></head><body>" + result + result + "</div></body></html>");
        host.runFor(1000);
        RecyclerView gallery = popup.findViewById(R.id.gallery);
        assertEquals("one candidate, the repeat dropped", 1, gallery.getAdapter().getItemCount());
        // Tapping the only candidate stages it; the loop that follows waits up to 20 × 200 ms for
        // Save to become enabled.
        gallery.findViewHolderForAdapterPosition(0).itemView.performClick();
        for (int i = 0; i < 20 && !editor.findViewById(R.id.saveButton).isEnabled(); i++) host.runFor(200);
        // re-encoded as JPEG for the next save
        Artwork staged = ReflectionHelpers.getField(editor, "newArtwork");
        // A JPEG starts with the bytes 0xFF 0xD8, which print as -1 and -40 once cast to byte, so
        // the expected text reads image/jpeg -1-40.
        assertEquals("image/jpeg " + (byte) 0xFF + (byte) 0xD8, staged.getMimeType() + " " + staged.getBinaryData()[0] + staged.getBinaryData()[1]);
        // saved into the FLAC file as its picture, with the image's size
        editor.findViewById(R.id.saveButton).performClick();
        host.runFor(1000);
        Artwork saved = AudioFileIO.read(new File(folder, "More/Cleo Sine - Dawn.flac")).getTag().getFirstArtwork();
        // The 64×64 source is saved as a 500×500 picture.
        assertEquals("image/jpeg 500x500", saved.getMimeType() + " " + saved.getWidth() + "x" + saved.getHeight());
        // The file holds the very bytes that were staged.
        assertTrue(java.util.Arrays.equals(staged.getBinaryData(), saved.getBinaryData()));
    }

    @Test
    public void pushDeepLinksAndAFileOpenedFromAnotherAppReachMainActivity() throws Exception {
        MainActivity activity = startToLibrary();
        // a push with a web link: its notification opens MainActivity, which opens the browser
        Bundle push = new Bundle();
        // gcm.n.e set to 1 marks the bundle as carrying a notification part, whose body is
        // gcm.n.body; website travels as a plain data field.
        push.putString("gcm.n.e", "1");
        push.putString("gcm.n.body", "News");
        push.putString("website", "https://example.org/news");
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(push));
        // The app posts the push under id 3831.
        Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(3831);
        // The PendingIntent's saved intent is delivered to the running activity, as a tap on the
        // notification would deliver it.
        deliver(shadowOf(shown.contentIntent).getSavedIntent());
        host.runFor(300);
        Intent browser = shadowOf(activity).getNextStartedActivity();
        // The link opens through a browsable ACTION_VIEW intent.
        assertEquals(Intent.ACTION_VIEW + " https://example.org/news true", browser.getAction() + " " + browser.getData() + " " + browser.hasCategory(Intent.CATEGORY_BROWSABLE));
        // a store link goes to the market page
        deliver(new Intent(app, MainActivity.class).setAction(Intent.ACTION_MAIN).putExtra("playstore", "com.example.app"));
        host.runFor(300);
        assertEquals("market://details?id=com.example.app", shadowOf(activity).getNextStartedActivity().getDataString());
        // a discount offer opens the purchase options a few seconds later
        deliver(new Intent(app, MainActivity.class).setAction(Intent.ACTION_MAIN).putExtra("discount", "20"));
        // 5.5 s covers that wait; the subscribe row identifies the purchase dialog.
        host.runFor(5500);
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.linearLayout_Subscribe));

        // another app opens a track: its folder plays from it
        Cursor night = MediaCursors.queryTracksByPath(folder + "/More/");
        night.moveToFirst();
        // The track's id builds the content Uri another app would pass, and its path is what
        // Engine should end up playing.
        Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, night.getLong(night.getColumnIndexOrThrow("_id")));
        String path = night.getString(night.getColumnIndexOrThrow("_data"));
        deliver(new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "audio/flac"));
        // 1.5 s lets the engine load the file and start.
        host.runFor(1500);
        assertEquals(path, Engine.getInstance().getCurrentSong().path);
        // The track opened from outside is playing, not only loaded.
        assertEquals(Engine.PlayerState.Playing, Engine.getInstance().getPlayerState());
    }

    @Test
    public void aDataOnlyPushStillShowsItsNotification() throws Exception {
        Bundle push = new Bundle();
        // Without gcm.n.e the message carries data only, and the app still posts a notification
        // under 3831.
        push.putString("website", "https://example.org/news");
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(push));
        assertNotNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(3831));
    }

    @Test
    public void settingsApplyAndRememberTheAppearanceAndSendTheSupportIntents() throws Exception {
        MainActivity activity = startToLibrary();
        activity.panelHolder.showSettings();
        host.runFor(500);
        // played part of the seek bar: the third colour of the picker
        ViewWithDescription left = activity.findViewById(R.id.leftColorView);
        // The ViewWithDescription's second child is the colour swatch that opens the picker.
        left.getChildAt(1).performClick();
        host.runFor(300);
        // The picker's PopupWindow is kept in a static field of ColorPickerPopup, read here by
        // reflection.
        PopupWindow picker = ReflectionHelpers.getStaticField(ColorPickerPopup.class, "popup");
        GridView grid = picker.getContentView().findViewById(R.id.colors_grid);
        // The adapter's third item is the colour int the later checks expect.
        int color = (int) grid.getAdapter().getItem(2);
        grid.getChildAt(2).performClick();
        picker.getContentView().findViewById(R.id.apply).performClick();
        // seek bar style: Line
        ViewWithDescription type = activity.findViewById(R.id.seekBarTypeView);
        type.getChildAt(1).performClick();
        // Line is found in the latest popup menu by its title, not by its position.
        PopupMenu styles = ShadowPopupMenu.getLatestPopupMenu();
        MenuItem line = null;
        for (int i = 0; i < styles.getMenu().size(); i++) if ("Line".contentEquals(styles.getMenu().getItem(i).getTitle())) line = styles.getMenu().getItem(i);
        // The click listener is called directly with the item, as a tap on it would call it.
        shadowOf(styles).getOnMenuItemClickListener().onMenuItemClick(line);
        host.runFor(300);
        // Both choices are stored in Preferences.
        assertEquals(color, (int) Preferences.get(app).read(Preferences.PrefKey.Settings_SeekbarColorLeft, Integer.class));
        assertEquals("Line", Preferences.get(app).read(Preferences.PrefKey.Settings_SeekbarType, String.class));
        // player theme: the third tile, saved at once; the app offers to exit so it takes effect
        ViewGroup themes = activity.findViewById(R.id.panel_theme_selector_container);
        // The theme is stored as soon as its tile is tapped, and a dialog offers to exit.
        themes.getChildAt(2).performClick();
        assertEquals(PanelMusicPlayer.Theme.THEME_3.index, (int) Preferences.get(app).read(Preferences.PrefKey.AppTheme, Integer.class));
        assertEquals(app.getString(R.string.theme_selection_dialog_message), ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        ShadowDialog.getLatestDialog().dismiss();

        // support and social links, on the last tab
        View settings = activity.panelHolder.panels;
        ((ViewPager) settings.findViewById(R.id.pager)).setCurrentItem(3, false);
        host.runFor(300);
        while (shadowOf(app).getNextStartedActivity() != null) ;
        // Each button must start exactly one activity; earlier starts were drained by the loop
        // above, so getNextStartedActivity returns this button's.
        int[] buttons = {R.id.buttonFacebook, R.id.buttonTwitter, R.id.buttonRateUs, R.id.buttonShare};
        List<String> sent = new ArrayList<>();
        for (int id : buttons) {
            settings.findViewById(id).performClick();
            Intent intent = shadowOf(app).getNextStartedActivity();
            // Share goes through a chooser, so the intent inside it is the one compared.
            if (Intent.ACTION_CHOOSER.equals(intent.getAction())) intent = intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
            // Links show their data, the share its MIME type.
            sent.add(intent.getAction() + " " + (intent.getData() != null ? intent.getData() : intent.getType()));
        }
        assertEquals(List.of(Intent.ACTION_VIEW + " https://www.facebook.com/example.studio/", Intent.ACTION_VIEW + " https://twitter.com/example_studio",
                Intent.ACTION_VIEW + " market://details?id=" + app.getPackageName(), Intent.ACTION_SEND + " text/plain"), sent);
        // support contact: a text message without WhatsApp; with it, the contact to add first, once contacts may be read
        settings.findViewById(R.id.buttonSupportContact).performClick();
        // With no such app found, the button starts a text message to the support number.
        assertEquals("sms:15550000000", shadowOf(app).getNextStartedActivity().getDataString());
        ResolveInfo whatsApp = new ResolveInfo();
        whatsApp.activityInfo = new ActivityInfo();
        whatsApp.activityInfo.packageName = "com.whatsapp";
        // A launcher entry for the messaging app's package makes it look installed, so the next
        // tap takes the other path.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), whatsApp);
        settings.findViewById(R.id.buttonSupportContact).performClick();
        // The second tap asks for READ_CONTACTS before anything else.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(android.Manifest.permission.READ_CONTACTS, asked.requestedPermissions[0]);
        // The grant is handed to the activity's callback directly, as the system would after the
        // user allows it.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.runFor(100);
        // Once the dialog is confirmed, the started intent inserts a contact with the support
        // number as its phone.
        Intent contact = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT + " 15550000000", contact.getAction() + " " + contact.getStringExtra(ContactsContract.Intents.Insert.PHONE));
        // email: written in the app's form, then handed to a mail app
        settings.findViewById(R.id.buttonEmail).performClick();
        androidx.appcompat.app.AlertDialog form = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) form.findViewById(R.id.description1)).setText("Hello");
        // Confirming the form builds the mail intent.
        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.runFor(100);
        // The mail intent arrives wrapped in a chooser.
        Intent mail = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals("message/rfc822 support@studio.example Hello", mail.getType() + " " + mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0] + " " + mail.getStringExtra(Intent.EXTRA_TEXT));

        // remembered: settings opened again show the colour
        activity.panelHolder.onBackPressed();
        host.runFor(500);
        activity.panelHolder.showSettings();
        host.runFor(500);
        ViewWithDescription again = activity.findViewById(R.id.leftColorView);
        // getColor is called on the swatch by reflection.
        assertEquals(color, (int) ReflectionHelpers.callInstanceMethod(again.getChildAt(1), "getColor"));
    }

    @Test
    public void copyUserIdPutsThePhonesAdvertisingIdOnTheClipboard() throws Exception {
        MainActivity activity = startToLibrary();
        activity.panelHolder.showSettings();
        host.runFor(500);
        View settings = activity.panelHolder.panels;
        ((ViewPager) settings.findViewById(R.id.pager)).setCurrentItem(3, false);
        // The copy row sits on the last tab, index 3.
        host.runFor(300);
        settings.findViewById(R.id.copyUserIdLayout).performClick();
        host.runFor(300);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clipboard holds UserID: followed by the id AdvertisingIdClient reports for this app.
        assertEquals("UserID: " + AdvertisingIdClient.getAdvertisingIdInfo(app).getId(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Your UserID Copied...", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPermissionPromptTheUserCancelsLeavesTheAppRunning() throws Exception {
        MainActivity activity = startToLibrary();
        // A request is made first so a result is awaited, with a callback that does nothing; the
        // test passes as long as the empty result below is handled without an exception.
        PermissionHelper.requestPermission(android.Manifest.permission.READ_CONTACTS, (permission, granted) -> { });
        // a cancelled prompt delivers empty arrays
        activity.onRequestPermissionsResult(PermissionHelper.REQUEST_SINGLE_PERMISSION, new String[0], new int[0]);
    }

    @Test
    public void anErrorReportedAfterTheStartIsKeptByCrashlyticsAsANonFatal() throws Exception {
        startToLibrary();
        // Reported once the library is up.
        CommonUtils.reportError("test", new IllegalStateException("reported after the start"), null);
        // Crashlytics keeps the current session's events in the app's files, for the next upload
        File kept = new File(app.getFilesDir(), ".crashlytics.v3/" + app.getPackageName() + "/open-sessions");
        List<String> events = new ArrayList<>();
        // Up to 20 × 200 ms = 4 s are allowed for the event file to appear.
        for (int i = 0; i < 20 && events.isEmpty(); i++) {
            host.runFor(200);
            File[] sessions = kept.listFiles();
            // listFiles gives null while the folder does not exist yet, which counts as no
            // sessions.
            for (File session : sessions == null ? new File[0] : sessions) {
                for (File event : session.listFiles((dir, name) -> name.startsWith("event"))) events.add(Files.readString(event.toPath()));
            }
        }
        // Exactly one event: the report must not be written twice.
        assertEquals(1, events.size());
        // The event is typed error and carries the exception's message.
        assertTrue(events.get(0), events.get(0).contains("\"type\":\"error\"") && events.get(0).contains("reported after the start"));
    }

    @Test
    public void premiumStaysUnpaidWhenBillingAndTheRestoreLookUpRefuse() throws Exception {
        MainActivity activity = startToLibrary();
        activity.panelHolder.showSettings();
        host.runFor(500);
        // Purchase in settings opens the offer dialog within 1 s.
        activity.panelHolder.panels.findViewById(R.id.buttonPurchase).performClick();
        host.runFor(1000);
        Dialog offer = ShadowDialog.getLatestDialog();
        assertTrue(offer.isShowing());
        // The price view is read later, after the subscribe tap.
        TextView price = offer.findViewById(R.id.textView_SubscriptionPrice);
        offer.findViewById(R.id.linearLayout_Subscribe).performClick();
        host.runFor(1000);
        // billing never answers with a product: no price, the purchase refused
        assertEquals("? Error: BillingClient not ready", price.getText() + " " + ShadowToast.getTextOfLatestToast());
        // purchased on the service stays false.
        assertFalse(AppService.getInstance().purchased);

        // restore: the account picked, the licence look-up refuses, the app stays unpaid and says so
        View settings = activity.panelHolder.panels;
        ((ViewPager) settings.findViewById(R.id.pager)).setCurrentItem(3, false);
        host.runFor(300);
        while (shadowOf(app).getNextStartedActivity() != null) ;
        // The login button starts an account picker for a result.
        settings.findViewById(R.id.buttonLoginWithGoogle).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The picked account comes back under AccountManager.KEY_ACCOUNT_NAME.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "user@example.org"));
        host.runFor(500);
        assertFalse(AppService.getInstance().purchased);
        // The toast begins with a string from the app's resources followed by : PERMISSION_DENIED.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith(app.getString(2131820958) + ": PERMISSION_DENIED"));
    }

    @Test
    public void houseBannerComesFromTheStorageFolderAndOpensItsLinkBesideTheMediationSdk() throws Exception {
        // the Storage bucket: one banner image, its metadata naming the file and its link
        File bucket = music.newFolder("bucket"), images = new File(bucket, "AffiliateMarketing/BannerImages");
        // Banner images go under AffiliateMarketing/BannerImages inside the bucket folder.
        images.mkdirs();
        // FirebaseStorage reads the bucket from the folder named by this property.
        System.setProperty(FirebaseStorage.DIR_PROPERTY, bucket.getPath());
        // Four bytes: a JPEG start marker and end marker with nothing between.
        Files.write(new File(images, "amazon_1.jpg").toPath(), new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9});
        // The metadata holds, under key 0, a JSON text mapping the image name to its link, and an
        // empty array under key 1.
        Files.writeString(new File(images, "amazon_1.jpg.metadata.json").toPath(),
                new JSONObject().put("0", new JSONObject().put("amazon_1.jpg", "https://example.org/deal").toString()).put("1", "[]").toString());
        // Index 3 opens the library on the Tracks tab, as in editFirstTrack.
        Preferences.get(app).write(Preferences.PrefKey.MusicLibrary_LastVisibleLibraryTypeIndex, 3, true);
        MainActivity activity = startToLibrary();
        assertNotNull("ads initialised through the mediation SDK", ReflectionHelpers.getStaticField(AdManager.class, "instance"));

        AffiliateBanner banner = null;
        // Up to 30 × 250 ms for the banner view and its one image to appear.
        for (int i = 0; i < 30 && (banner == null || banner.getAdapter().getCount() == 0); i++) {
            host.runFor(250);
            banner = find(PanelMusicLibrary.getInstance().getVisiblePage(), AffiliateBanner.class);
        }
        // Cleared before the assertions, so a failing one does not leave the property set for
        // later tests.
        System.clearProperty(FirebaseStorage.DIR_PROPERTY);
        assertEquals(1, banner.getAdapter().getCount());
        // The fetched list is kept in Preferences, naming the file.
        assertTrue(Preferences.get(app).read(Preferences.PrefKey.AffiliateBannerImageList, String.class).contains("amazon_1.jpg"));
        while (shadowOf(app).getNextStartedActivity() != null) ;
        banner.performClick();
        // The banner opens the link paired with its image in the metadata.
        assertEquals("https://example.org/deal", shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void aStoredBannerListShowsBelowTheFirstRowAndTheBannerShownOpensItsOwnLink() throws Exception {
        // banners stored by an earlier start: the banner starts on one of them at random
        JSONArray stored = new JSONArray();
        for (int i = 0; i < 12; i++)
            stored.put(new JSONObject().put("0", "deal_" + i + ".jpg").put("1", "").put("2", 0).put("3", "https://example.org/deal/" + i).toString());
        // Written before the start, as if stored by an earlier one.
        Preferences.get(app).write(Preferences.PrefKey.AffiliateBannerImageList, stored.toString(), true);
        Preferences.get(app).write(Preferences.PrefKey.MusicLibrary_LastVisibleLibraryTypeIndex, 3, true);
        startToLibrary();
        AffiliateBanner banner = null;
        // Waits until the banner has been laid out with a width.
        for (int i = 0; i < 20 && (banner == null || banner.getWidth() == 0); i++) {
            host.runFor(200);
            banner = find(PanelMusicLibrary.getInstance().getVisiblePage(), AffiliateBanner.class);
        }
        ViewGroup row = (ViewGroup) banner.getParent();
        // The banner sits under the row's first child with a nonzero height and spans the row's
        // full width.
        assertTrue("below the row", banner.getTop() >= row.getChildAt(0).getBottom() && banner.getHeight() > 0);
        assertEquals(row.getWidth(), banner.getWidth());

        while (shadowOf(app).getNextStartedActivity() != null) ;
        // The shown item's index must match the index in its link: deal_i goes with the link
        // ending in i.
        int shown = banner.getCurrentItem();
        banner.performClick();
        assertEquals("https://example.org/deal/" + shown, shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void thePlayTapThatFindsThePlayerPausedAsksOnceADayToLikeAndFollow() throws Exception {
        startToLibrary();
        View playPause = PanelMusicPlayer.getInstance().findViewById(R.id.playPause);
        Engine engine = Engine.getInstance();
        // Each round makes sure the player is playing, lets it play 0.8 s, then pauses it.
        for (int round = 0; round < 2; round++) {
            if (engine.getPlayerState() != Engine.PlayerState.Playing) playPause.performClick();
            host.runFor(800);
            // the pause ramps down on the engine's thread; the prompt comes with the tap that finds it paused
            playPause.performClick();
            // Up to 10 × 200 ms for the engine's thread to reach Paused.
            for (int i = 0; i < 10 && engine.getPlayerState() != Engine.PlayerState.Paused; i++) host.runFor(200);
            assertEquals(Engine.PlayerState.Paused, engine.getPlayerState());
            // the tap that pauses asks the mediation SDK for an interstitial, shown once it is ready
            assertTrue(ReflectionHelpers.getField(ReflectionHelpers.getStaticField(AdManager.class, "instance"), "showWhenReady"));
        }
        // After the rounds the latest dialog is the prompt, recognised by its checkbox.
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing() && ask.findViewById(R.id.checkbox) != null);
        while (shadowOf(app).getNextStartedActivity() != null) ;
        // button1 is the positive button; it opens the follow page.
        ask.findViewById(android.R.id.button1).performClick();
        host.runFor(100);
        assertEquals("https://www.facebook.com/example.studio/", shadowOf(app).getNextStartedActivity().getDataString());
        // not again the same day
        playPause.performClick();
        host.runFor(300);
        // The latest dialog is still the same one: no second prompt that day.
        assertSame(ask, ShadowDialog.getLatestDialog());
    }

    @Test
    public void aPhoneWithoutMusicAsksForTheUpdate() throws Exception {
        // Installing an empty folder leaves the library with no tracks.
        PhoneMedia.install(app, music.newFolder("empty"));
        Preferences.get(app).write(Preferences.PrefKey.AppIntroShown, Boolean.TRUE, true);
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Intro seen and permission granted, so the start goes past the permission panel.
        host.launch(app);
        host.runFor(1500);
        Dialog update = ShadowDialog.getLatestDialog();
        assertTrue(update.isShowing());
        assertEquals(app.getString(R.string.msg_update_required), ((TextView) update.findViewById(android.R.id.message)).getText().toString());
    }

    /** Started on the Tracks tab (as last seen), its first row's menu → Details: the tag editor for that track. */
    private PanelMediaMetadataEditor editFirstTrack() throws Exception {
        // Index 3 opens the library on the Tracks tab.
        Preferences.get(app).write(Preferences.PrefKey.MusicLibrary_LastVisibleLibraryTypeIndex, 3, true);
        MainActivity activity = startToLibrary();
        View page = PanelMusicLibrary.getInstance().getVisiblePage();
        // Up to 20 × 200 ms for rows to appear.
        for (int i = 0; i < 20 && titles(page).isEmpty(); i++) host.runFor(200);
        assertEquals("Dawn", titles(page).get(0));
        // The first menu button found on the page belongs to the first row.
        page.findViewById(R.id.button_music_library_menu).performClick();
        // Details is chosen through the menu's performIdentifierAction, as tapping the item would.
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.btnDetails, 0);
        // Waits up to 2 s for the editor to replace the library as the current panel.
        for (int i = 0; i < 10 && !(activity.panelHolder.panels instanceof PanelMediaMetadataEditor); i++) host.runFor(200);
        PanelMediaMetadataEditor editor = PanelMediaMetadataEditor.getInstance();
        assertEquals(editor, activity.panelHolder.panels);
        assertEquals("as wide as the screen", activity.panelHolder.getWidth(), editor.getWidth());
        return editor;
    }

    private static <T extends View> T find(View view, Class<T> type) {
        // The root itself counts; after it, children are searched depth first and the first match
        // is returned, or null when none matches.
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** As the system brings the running activity to the front with a new intent. */
    private void deliver(Intent intent) {
        // The controller's steps run in order, so the activity is resumed again when deliver
        // returns.
        launched.pause().newIntent(intent).resume();
    }

    private static List<String> titles(View root) {
        List<String> found = new ArrayList<>();
        collect(root, found);
        return found;
    }

    private static void collect(View view, List<String> found) {
        // Every view with the primary-text id is taken as a row title, in tree order.
        if (view.getId() == R.id.main_list_primary_text) found.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), found);
        }
    }
}
