package com.priribex.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Looper;
import android.view.ContextThemeWrapper;
import android.view.MotionEvent;
import android.view.View;

import com.priribex.musicplayer3d.CommonUtils;
import com.priribex.musicplayer3d.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/** Issue 3: the rules of com.priribex.library that the app's jobs rest on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LibraryTest {

    private static void assertColor(int expected, int actual, int tolerance) {
        for (int shift = 0; shift <= 24; shift += 8)
            assertTrue(String.format("#%08X != #%08X", actual, expected),
                    Math.abs((expected >>> shift & 0xFF) - (actual >>> shift & 0xFF)) <= tolerance);
    }

    @Test
    public void blurredBackgroundIsBlurredAndSized() {
        // The row 0, 0, 90, 0, 0 at radius 1 gives 0, 30, 30, 30, 0; the source stays as it was.
        Bitmap row = Bitmap.createBitmap(5, 1, Bitmap.Config.ARGB_8888);
        row.eraseColor(Color.BLACK);
        row.setPixel(2, 0, Color.rgb(0, 0, 90));
        Bitmap blurred = BitmapUtils.process(row, 1, 1, -1);
        int[] blue = {0, 30, 30, 30, 0};
        for (int x = 0; x < 5; x++) assertEquals(Color.rgb(0, 0, blue[x]), blurred.getPixel(x, 0));
        assertEquals(Color.rgb(0, 0, 90), row.getPixel(2, 0));
        // maxSize limits the longer side, keeping the aspect; a maxSize above the size keeps it
        Bitmap big = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        Bitmap limited = BitmapUtils.process(big, 2, 1, 50);
        assertEquals(50, limited.getWidth());
        assertEquals(25, limited.getHeight());
        assertEquals(200, BitmapUtils.process(big, 2, 1, 400).getWidth());

        // CommonUtils' background: the default tint (black at 50% = alpha 128) over the art, then a radius-2 blur
        // at the art's own size. A black row in white art spreads 2 px up and down: (4 * 127 + 0) / 5 = 101.
        Bitmap art = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);
        art.eraseColor(Color.WHITE);
        for (int x = 0; x < 20; x++) art.setPixel(x, 5, Color.BLACK);
        Bitmap background = CommonUtils.applyBackgroundTint(art);
        assertEquals(20, background.getWidth());
        assertEquals(10, background.getHeight());
        assertColor(Color.rgb(127, 127, 127), background.getPixel(3, 0), 1);
        assertColor(Color.rgb(101, 101, 101), background.getPixel(3, 5), 1);
        assertColor(Color.rgb(101, 101, 101), background.getPixel(3, 7), 1);
        assertColor(Color.rgb(127, 127, 127), background.getPixel(3, 8), 1);
    }

    @Test
    public void backgroundTintTakesImmutableArtwork() {
        // Artwork as decoded or loaded is immutable; the tint draws on a copy.
        Bitmap art = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).copy(Bitmap.Config.ARGB_8888, false);
        assertEquals(4, CommonUtils.applyBackgroundTint(art).getWidth());
    }

    @Test
    public void colorPickerDrawsAndPicksColours() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ColorPicker picker = new ColorPicker(new ContextThemeWrapper(activity, R.style.AppTheme), null);
        activity.setContentView(picker);
        shadowOf(Looper.getMainLooper()).idle();
        CustomView panel = picker.svPanel, strip = picker.hueStrip, preview = picker.preview;
        assertEquals(panel.getWidth(), panel.getHeight());
        assertEquals(panel.getHeight(), strip.getHeight());

        picker.setSelectedColor(0xFF336699);
        assertEquals(0xFF336699, picker.getSelectedColor());
        assertEquals("#336699", picker.hexText.getText().toString());
        // The preview: a 5 dp black border round the colour, drawn into its BitmapCanvas layer and onto the view.
        Bitmap drawn = Bitmap.createBitmap(preview.getWidth(), preview.getHeight(), Bitmap.Config.ARGB_8888);
        preview.draw(new BitmapCanvas(drawn));
        assertEquals(0xFF336699, drawn.getPixel(preview.getWidth() / 2, preview.getHeight() / 2));
        assertEquals(Color.BLACK, drawn.getPixel(AndroidUtils.dpToPx(5) - 1, preview.getHeight() / 2));
        // The SV panel's top-right corner holds the full hue (210 degrees), the top of the hue strip red.
        assertEquals(Color.HSVToColor(new float[] {210, 1, 1}), panel.getLayer(0).getBitmap().getPixel(panel.getWidth() - 1, 0));
        assertEquals(Color.RED, strip.getLayer(0).getBitmap().getPixel(1, 0));

        // Touching the top of the strip turns the hue to red and keeps saturation 2/3 and value 0.6: #993333.
        strip.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 0, 0));
        assertColor(0xFF993333, picker.getSelectedColor(), 3);
        // Touching the panel's top-right corner picks the pure hue.
        panel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, panel.getWidth() + 50, -10, 0));
        assertEquals(Color.RED, picker.getSelectedColor());
        assertEquals("#FF0000", picker.hexText.getText().toString());
    }

    @Test
    public void colorPickerShrinksAfterAPickAtThePanelsLowerRight() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ColorPicker picker = new ColorPicker(new ContextThemeWrapper(activity, R.style.AppTheme), null);
        activity.setContentView(picker);
        shadowOf(Looper.getMainLooper()).idle();
        CustomView panel = picker.svPanel;
        int size = panel.getWidth();
        panel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, size, size, 0));
        picker.setWidth(picker.getWidth() / 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(panel.getWidth() < size);
    }

    @Test
    public void fileNameAndExtensionHelpers() {
        // Titles of untagged tracks and preset names (PanelQueue, Engine, SoundPresetStore)
        assertEquals("Track 01", AndroidUtils.getFileNameWithoutExtension(new File("/sdcard/Music/Track 01.mp3")));
        assertEquals("a.b", AndroidUtils.getFileNameWithoutExtension(new File("/sdcard/a.b.flac")));
        assertEquals("song", AndroidUtils.getFileNameWithoutExtension(new File("/sdcard/My.Music/song")));
        assertEquals(".nomedia", AndroidUtils.getFileNameWithoutExtension(new File("/sdcard/.nomedia")));
        // The folder browser and Engine compare lower-cased extensions without the dot
        assertEquals("MP3", AndroidUtils.getFileExtension(new File("/sdcard/x.y/Song.MP3"), false));
        assertEquals("wav", AndroidUtils.getExtension("/sdcard/a.b.wav", false));
        assertEquals(".wav", AndroidUtils.getExtension("/sdcard/a.b.wav", true));
        assertEquals("noext", AndroidUtils.getExtension("noext", false));
    }

    @Test
    public void knobGeometry() {
        // The knobs mirror the unsigned 0..180 angle themselves (CircularSeekBar, CurvedSeekbar)
        Point c = new Point(100, 100), right = new Point(150, 100);
        assertEquals(90, AndroidUtils.getAngle(c, right, new Point(100, 180)));
        assertEquals(90, AndroidUtils.getAngle(c, right, new Point(100, 20)));
        assertEquals(180, AndroidUtils.getAngle(c, right, new Point(10, 100)));
        assertEquals(45, AndroidUtils.getAngle(c, right, new Point(130, 130)));
        assertEquals(0, AndroidUtils.getAngle(c, right, new Point(300, 100)));
        assertEquals(0, AndroidUtils.getAngle(c, right, c));
        assertEquals(5f, AndroidUtils.getDistance(new Point(1, 1), new Point(4, 5)), 0f);
    }

    @Test
    public void sampleSizeAndDpFollowTheirTargets() {
        // Largest power of two that keeps both sides at or above the request
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.outWidth = 4000;
        options.outHeight = 3000;
        assertEquals(4, AndroidUtils.calculateInSampleSize(options, 1000, 750));
        assertEquals(2, AndroidUtils.calculateInSampleSize(options, 1001, 750));
        assertEquals(2, AndroidUtils.calculateInSampleSize(options, 100, 1000));
        assertEquals(1, AndroidUtils.calculateInSampleSize(options, 4000, 3000));
        assertEquals(1, AndroidUtils.calculateInSampleSize(options, 8000, 100));
        // dp to px at the display density, truncated: tvdpi is 1.33125
        RuntimeEnvironment.setQualifiers("tvdpi");
        assertEquals(13, AndroidUtils.dpToPx(10));
        assertEquals(3, AndroidUtils.dpToPx(3));
        RuntimeEnvironment.setQualifiers("xxhdpi");
        assertEquals(30, AndroidUtils.dpToPx(10));
    }
}
