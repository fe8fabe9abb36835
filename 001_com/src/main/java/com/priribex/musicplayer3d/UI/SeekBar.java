/*
 * Shows playback time as a waveform strip with elapsed and total time labels, where each pixel
 * column of the image is one sample drawn as a centered vertical line. Once the image has a size,
 * the layout listener creates the bitmap, the per-column height array and the paints, then sets
 * ready and calls onAttach. addSamples, setCurrentDuration, clearWaveform and refreshColors use
 * those objects, so they need isReady() to be true. Columns up to playheadX are painted with
 * leftPaint and later ones with rightPaint. Moving the playhead repaints only the columns between
 * its old and new positions.
 */
package com.priribex.musicplayer3d.UI;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.priribex.musicplayer3d.R;
import com.priribex.library.AndroidUtils;
import com.priribex.library.BitmapCanvas;
import com.priribex.musicplayer3d.CommonUtils;
import com.priribex.musicplayer3d.Engine;
import com.priribex.musicplayer3d.Preferences;

import java.lang.ref.WeakReference;

public class SeekBar extends LinearLayout {

    //Properties------------------------------------------------------------------------------------
    public enum SeekBarStyle {

        Line, Wave;

        /**
         * Returns the constant names in declaration order; the stored seekbar type preference is
         * read back with valueOf, so it has to be one of these names.
         */
        public static String[] getNames() {
            SeekBarStyle[] designs = values();
            String[] arr = new String[designs.length];
            for (int i = 0; i < designs.length; i++) {
                arr[i] = designs[i].name();
            }
            return arr;
        }
    }

    //Views-----------------------------------------------------------------------------------------
    private TextView     currentTimeView = null;
    private ImageView    waveformView    = null;
    private TextView     totalTimeView   = null;

    //Data------------------------------------------------------------------------------------------
    private BitmapCanvas waveCanvas      = null;
    private Paint        leftPaint       = null, rightPaint = null;
    private Paint        basePaint       = null;
    /**
     * Stroke width of the idle baseline, and the height clearWaveform stores for every column.
     */
    private short        idleLevel       = (short) AndroidUtils.dpToPx(1);
    /**
     * Stays nonzero until setTotalDuration replaces it; it is the divisor when a time is turned
     * into a playhead column.
     */
    private long         totalDurationMs = 100;


    //Controller------------------------------------------------------------------------------------
    private ViewCallback seekListener = null;

    //Constants-------------------------------------------------------------------------------------
    public static final     int            highlightColor  = Color.argb(255, 255, 0, 96);
    private SeekBarStyle   waveType        = SeekBarStyle.Wave;
    /**
     * Column height used for every sample in Line style instead of the audio level.
     */
    private short          flatLevel = (short) AndroidUtils.dpToPx(3);
    private boolean        ready           = false;
    /**
     * Number of columns drawn so far, which is also the column the next sample is drawn at.
     */
    private int            sampleCount     = 0;
    /**
     * Height of each drawn column, indexed by pixel column and sized to the image width; drawRange
     * reads it to repaint columns in another color.
     */
    private short[]        samples         = null;

    //Current position
    int playheadX = 0;

    //Initialization--------------------------------------------------------------------------------

    public SeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        new WeakReference<>(this);
        if (!isInEditMode()) {
            waveType = SeekBarStyle.valueOf(Preferences.getPreferences(getContext()).getValue(Preferences.PrefKey.Settings_SeekbarType, String.class));
        }
        //Inflate the layout
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_group_seekbar, this, true);

        //Get references to the views
        currentTimeView = findViewById(R.id.textViewCurrentTime);
        waveformView = findViewById(R.id.imageView);
        totalTimeView = findViewById(R.id.textViewTotalTime);
        waveformView.setOnTouchListener(touchListener);

        //Create canvas when ready
        waveformView.addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int leftWas, int topWas, int rightWas, int bottomWas) {
                // Runs on every layout until the image has a nonzero size, then removes itself, so
                // this setup happens once.
                if (waveformView.getWidth() <= 0 || waveformView.getHeight() <= 0) {
                    return;
                }
                waveformView.removeOnLayoutChangeListener(this);
                if (!isInEditMode()) {
                    // The image width is stored as the sample count, under a separate key for
                    // portrait and for landscape.
                    if (CommonUtils.isUiOrientationPortrait()) {
                        Preferences.getPreferences(getContext()).putValue(Preferences.PrefKey.SeekerControlSampleCount, waveformView.getWidth(),
                                true);
                    } else {
                        Preferences.getPreferences(getContext()).putValue(Preferences.PrefKey.SeekerControlSampleCountLandscape,
                                waveformView.getWidth(), true);
                    }
                }
                waveCanvas = new BitmapCanvas(Bitmap.createBitmap(waveformView.getWidth(), waveformView.getHeight(),
                        Bitmap.Config.ARGB_8888));
                samples = new short[waveformView.getWidth()];

                leftPaint = new Paint();
                if (!isInEditMode()) {
                    leftPaint.setColor(Preferences.getPreferences(getContext()).getValue(Preferences.PrefKey.Settings_SeekbarColorLeft, Integer.class));
                }
                leftPaint.setStrokeWidth(1);
                rightPaint = new Paint();
                if (!isInEditMode()) {
                    rightPaint.setColor(Preferences.getPreferences(getContext()).getValue(Preferences.PrefKey.Settings_SeekbarColorRight, Integer.class));
                }
                rightPaint.setStrokeWidth(1);
                basePaint = new Paint();
                // The baseline drawn by clearWaveform uses the not-yet-played color.
                basePaint.setColor(rightPaint.getColor());
                basePaint.setStrokeWidth(idleLevel);
                currentTimeView.setTextColor(leftPaint.getColor());
                totalTimeView.setTextColor(rightPaint.getColor());
                ready = true;
                if (seekListener != null) {
                    seekListener.onAttach(SeekBar.this);
                }
            }
        });
    }

    //Wave handling---------------------------------------------------------------------------------
    private void drawSample(int h, int x, Paint color) {
        // Centers the line vertically: in a 100 px high image a 50 px sample gives t = 25 and
        // spans 25 to 75. Setting the bitmap again after each line pushes the change to the
        // ImageView.
        int t = (int) Math.round(((float) waveformView.getHeight() - h) / 2);
        waveCanvas.drawLine(x, t, x, t + h, color);
        waveformView.setImageBitmap(waveCanvas.getBitmap());
    }

    /**
     * Moving right paints from..to inclusive with leftPaint, as played. Moving left or staying in
     * place paints from down to to with rightPaint.
     */
    private void drawRange(int from, int to) {
        if (to > from) {
            for (int i = from; i <= to; i++) {
                drawSample(samples[i], i, leftPaint);
            }
        } else {
            for (int i = from; i >= to; i--) {
                drawSample(samples[i], i, rightPaint);
            }
        }
    }

    private short levelToHeight(int level) {
        // Scales a 16-bit level to the image height: level 16384 in a 100 px view gives round(100
        // * 0.50002) = 50.
        return (short) Math.round(waveformView.getHeight() * ((float) level / Short.MAX_VALUE));
    }

    private void updateTimeLabel(long currentTime) {
        currentTimeView.setText(CommonUtils.formatDuration(currentTime));
    }

    public void addSamples(int start, short[] data, int length) {
        //Nothing drawn yet: begin at the first sample
        int i = sampleCount;
        // Once some columns exist the loop starts at start; data is indexed by absolute sample
        // number, so it must hold entries up to start + length - 1.
        if (sampleCount != 0) {
            i = start;
        }
        for (; i < (start + length); i++) {
            //Draw
            short h;
            if (waveType == SeekBarStyle.Wave) {
                h = levelToHeight(data[i]);
            } else {
                h = flatLevel;
            }
            // The column drawn is sampleCount, not i, so samples fill left to right in arrival
            // order; columns past the playhead get the unplayed color.
            drawSample(h, sampleCount, sampleCount > playheadX ? rightPaint : leftPaint);
            //Save
            if (sampleCount < samples.length) {
                samples[sampleCount] = h;
            }
            sampleCount++;
        }
    }

    public long getCurrentDurationMili() {
        // Example: playhead at column 100 of 400 with a 200000 ms total gives 50000 ms.
        return Math.round(((double) playheadX / (double) waveformView.getWidth()) * (double) totalDurationMs);
    }

    public long getTotalDurationMili() {
        return totalDurationMs;
    }

    @Override
    public void onViewRemoved(View child) {
        super.onViewRemoved(child);
    }

    public void setCurrentDuration(long duration) {
        // Clamps the time to the total, maps it to a column and keeps that column within
        // 0..width-1; for example, 50000 of 200000 ms in a 400 px view gives column 100.
        if (duration > totalDurationMs) {
            duration = totalDurationMs;
        }
        int lastPlayheadX = playheadX;
        playheadX = (int) Math.round(waveformView.getWidth() * ((double) duration / (double) totalDurationMs));
        if (playheadX < 0) {
            playheadX = 0;
        }
        if (playheadX >= waveformView.getWidth()) {
            playheadX = waveformView.getWidth() - 1;
        }
        if (playheadX != lastPlayheadX) {
            drawRange(lastPlayheadX, playheadX);
        }
        // The label shows the clamped time, not the column converted back to time.
        updateTimeLabel(duration);
    }

    public void setSeekBarListener(ViewCallback callback) {
        this.seekListener = callback;
    }

    public void setTotalDuration(long duration) {
        // Reads the time at the playhead under the old total before replacing it, then places the
        // playhead for that same time under the new total.
        if (getTotalDurationMili() == duration) {
            return;
        }
        long currentDuration = getCurrentDurationMili();
        totalDurationMs = duration;
        setCurrentDuration(currentDuration);
        totalTimeView.setText(CommonUtils.formatDuration(duration));
    }

    public boolean isReady() {
        return ready;
    }

    View.OnTouchListener touchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // Clamps the x of the first pointer to a valid column and repaints between the old
            // playhead and the finger.
            int x = Math.round(motionEvent.getX(motionEvent.findPointerIndex(motionEvent.getPointerId(0))));
            if (x < 0) {
                x = 0;
            } else if (x >= waveformView.getWidth()) {
                x = waveformView.getWidth() - 1;
            }
            //Draw
            drawRange(playheadX, x);
            playheadX = x;
            //Events
            if (motionEvent.getActionMasked() == MotionEvent.ACTION_DOWN) {
                seekListener.onShow(SeekBar.this);
            } else if (motionEvent.getActionMasked() == MotionEvent.ACTION_MOVE) {
                seekListener.onDetach(SeekBar.this);
            } else if (motionEvent.getActionMasked() == MotionEvent.ACTION_UP || motionEvent.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                seekListener.onHide(SeekBar.this);
            }
            updateTimeLabel(getCurrentDurationMili());
            // Returning true keeps the later move and up events of the gesture coming to this
            // listener.
            return true;
        }
    };

    /**
     * Rereads the style and colors from preferences, wipes the drawn waveform and asks the Engine,
     * when one exists, for a seekbar refresh.
     */
    public void refreshColors() {
        waveType = SeekBarStyle.valueOf(Preferences.getPreferences(getContext()).getValue(Preferences.PrefKey.Settings_SeekbarType, String.class));
        leftPaint.setColor(Preferences.getPreferences(getContext()).getValue(Preferences.PrefKey.Settings_SeekbarColorLeft, Integer.class));
        rightPaint.setColor(Preferences.getPreferences(getContext()).getValue(Preferences.PrefKey.Settings_SeekbarColorRight, Integer.class));
        basePaint.setColor(rightPaint.getColor());
        currentTimeView.setTextColor(leftPaint.getColor());
        totalTimeView.setTextColor(rightPaint.getColor());
        clearWaveform();
        if (Engine.getInstance() != null)
            Engine.getInstance().requestSeekbarRefresh();
    }

    public void clearWaveform() {
        // Resetting the count makes the next addSamples start again at column 0.
        sampleCount = 0;
        for (int i = 0; i < samples.length; i++) {
            samples[i] = idleLevel;
        }
        waveCanvas = new BitmapCanvas(Bitmap.createBitmap(waveformView.getWidth(), waveformView.getHeight(),
                Bitmap.Config.ARGB_8888));
        // Replaces the bitmap with an empty one and draws a baseline across the middle with
        // basePaint, whose stroke width is idleLevel.
        waveCanvas.drawLine(0, waveCanvas.getHeight() / 2, waveCanvas.getWidth(), waveCanvas.getHeight() / 2, basePaint);
        waveformView.setImageBitmap(waveCanvas.getBitmap());
    }
}
