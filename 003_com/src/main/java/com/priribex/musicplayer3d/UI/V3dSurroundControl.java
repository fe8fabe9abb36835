/*
 * Draws a square, top-down diagram of a listener in the middle of a ring of speakers, and lets
 * vertical and horizontal drags change three DSP settings: the virtual 3D angle, the reverb spread
 * and the reverb level. updateFromDsp maps the DSP manager's current gains into the shared fields
 * virtualAngle, reverbSpread and reverbLevel, which onDraw turns into speaker positions. Touches
 * go through SwipeGestureHandler to gestureListener, which changes the same fields, clamps them,
 * reports a 0..1 fraction to SurroundListener and redraws. The layout listener must run before
 * reverb level can be mapped or dragged, because it sets the pixel bounds for that level.
 * setFilterToControl picks which setting drags change and which speakers are drawn green.
 */
package com.priribex.musicplayer3d.UI;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.priribex.library.UiUtils;
import com.priribex.musicplayer3d.AppUtils;
import com.priribex.musicplayer3d.DSPManager;
import com.priribex.musicplayer3d.MainActivity;
import com.priribex.musicplayer3d.PlaybackEngine;
import com.priribex.musicplayer3d.R;
import com.priribex.musicplayer3d.UI.XControls.XViewPager;

public class V3dSurroundControl extends View {

    public V3dSurroundControl(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The other three paints copy this one, so anti-aliasing and white colour are set up here
        // first.
        ringPaint = new Paint();
        ringPaint.setAntiAlias(true);
        ringPaint.setColor(Color.WHITE);
        ringPaint.setStyle(Paint.Style.STROKE);

        speakerPaint = new Paint(ringPaint);
        speakerPaint.setStyle(Paint.Style.FILL);

        humanPaint = new Paint(ringPaint);
        humanPaint.setAlpha(200);

        linePaint = new Paint(ringPaint);
        linePaint.setColor(Color.GRAY);
        linePaint.setStrokeWidth(UiUtils.dpToPx(1));
        // Dashes are 5dp drawn, then 5dp gap.
        linePaint.setPathEffect(new DashPathEffect(new float[]{UiUtils.dpToPx(5), UiUtils.dpToPx(5)}, 0));

        gestureDetector = new SwipeGestureHandler(gestureListener);

        addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (V3dSurroundControl.this.isInEditMode()) return;
                if (v.getHeight() <= 0) return;
                else if (left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom){
                    ringPaint.setStrokeWidth((float) Math.round(getWidth() * 0.005));
                    V3dSurroundControl.this.maxLevel = maxLevelRatio * V3dSurroundControl.this.getWidth();
                    V3dSurroundControl.this.minLevel = minLevelRatio * V3dSurroundControl.this.getWidth();
                }
            }
        });
    }

    /**
     * Reads the gain of each of the three parameters, converts it with the parameter's own
     * toValue, and interpolates it into this view's drawing range. Callers can pass false to
     * update the fields now and redraw later.
     */
    public void updateFromDsp(boolean invalidate) {
        DSPManager manager = PlaybackEngine.getInstanceOrNull().getDspManager();

        //---------------------------
        DSPManager.DspParameter param = DSPManager.DspParameter.Virtual3D;
        float dspGain = manager.getGain(param.index);
        float dspAngle = param.toValue(dspGain);
        virtualAngle = AppUtils.interpolateValue(maxAngle, minAngle, dspAngle, false);

        //---------------------------
        param = DSPManager.DspParameter.ReverbSpread;
        dspGain = manager.getGain(param.index);
        dspAngle = param.toValue(dspGain);
        reverbSpread = AppUtils.interpolateValue(maxSpread, minSpread, dspAngle, true);

        //---------------------------
        param = DSPManager.DspParameter.ReverbLevel;
        dspGain = manager.getGain(param.index);
        dspAngle = param.toValue(dspGain);
        // The level bounds exist only after the first layout, so before then reverbLevel keeps its
        // old value.
        if (maxLevel != null && minLevel != null) {
            reverbLevel = AppUtils.interpolateValue(maxLevel, minLevel, dspAngle, true);
        }

        if (invalidate)
            invalidate();
    }

    /**
     * Bearing range in degrees for the left/right virtual speakers, measured clockwise from
     * straight up.
     */
    private final float minAngle = 15;
    private final float maxAngle = 80;
    /**
     * Bearing range in degrees for the inner surround pair.
     */
    private final float minSpread = 100.0f;
    private final float maxSpread = 150.0f;
    /**
     * Reverb level bounds as fractions of the view width. They are turned into pixel radii on
     * layout.
     */
    private final float minLevelRatio = 0.17f;
    private final float maxLevelRatio = 0.39f;
    private Float maxLevel = null;
    private Float minLevel = null;
    /**
     * Current state read by drawSurround and changed by updateFromDsp and the swipe callbacks.
     */
    float virtualAngle;
    float reverbSpread;
    float reverbLevel;
    private Paint gradientPaint = null;
    private Paint ringPaint = null;
    private Paint speakerPaint = null;
    private Paint humanPaint = null;
    private Paint linePaint = null;
    UiUtils.Size speakerSize = new UiUtils.Size(0, 0);
    /**
     * Selects which parameter swipes change and which speakers are drawn green.
     */
    private DSPManager.DspParameter filter = DSPManager.DspParameter.Virtual3D;
    public SurroundListener listener = null;
    private boolean enabled = true;

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // Uses the smaller offered size for both sides, so the view is always square.
        int chosenDimension = Math.min(widthSize, heightSize);

        setMeasuredDimension(chosenDimension, chosenDimension);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawSurround(canvas);
    }

    /**
     * Moves an angle two thirds of the way toward 180. For example, 120 becomes 120 + 60 / 1.5 =
     * 160, which places the second surround speaker between the spread angle and straight behind.
     */
    private static float expandAngle(float angle) {
        float remaining = 180.0f - angle;
        remaining = remaining / 1.5f;
        return angle + remaining;
    }

    private void drawSurround(Canvas canvas) {
        if (canvas == null)
            return;

        // -----------------------------------------------
        // In edit mode only the background is drawn
        if (isInEditMode()) {
            int color = Color.DKGRAY;
            canvas.drawColor(color);
            return;
        }

        // -----------------------------------------------
        int bkCol = Color.BLACK;
        canvas.drawColor(bkCol);

        // The outer ring covers 70% of the width, so 350 px for a 1000 px view.
        float outerRadius = getWidth() * 0.7f / 2.0f;
        // A level of zero means nothing has set it yet, so the surround speakers fall back to the
        // outer ring.
        if (reverbLevel == 0)
            reverbLevel = outerRadius;

        int size = getWidth();
        int x0 = size / 2;
        int y0 = size / 2;

        // -----------------------------------------------
        // Draw radial gradient from center to edge
        if (gradientPaint == null) {
            gradientPaint = new Paint();
            gradientPaint.setAntiAlias(true);
        }

        // The gradient stays black to half the radius, then fades to dark gray at the edge. It is
        // rebuilt on every draw.
        try {
            float x = x0;
            float y = y0;
            RadialGradient rg = new RadialGradient(x, y, outerRadius,
                    new int[]{Color.BLACK, Color.BLACK, Color.DKGRAY},
                    new float[]{0.0f, 0.5f, 1.0f}, Shader.TileMode.MIRROR);
            gradientPaint.setShader(rg);
        }
        catch (Exception ex) {
            AppUtils.logException(ex);
        }
        canvas.drawCircle(x0, y0, outerRadius, gradientPaint);

        // -----------------------------------------------
        // Now, draw five circles around center
        int count = 5;
        // Rings shrink by 15% of the outer radius each (100%, 85%, 70%, 55%, 40%) and fade by 51
        // alpha each (255 down to 51).
        for (int i = 0; i < count; i++) {
            float percent = 1.0f - (float) i * 0.15f;
            int radius = Math.round(outerRadius * percent);

            float alphaFloat = (float) 255 - (i) * (float) 255 * 0.2f;
            int alpha = Math.round(alphaFloat);

            ringPaint.setAlpha(alpha);
            canvas.drawCircle(x0, y0, radius, ringPaint);
        }

        // -----------------------------------------------
        Context context = getContext();
        int distance = Math.round(getWidth() * 0.03f);
        speakerSize.width = Math.round(getWidth() * 0.1f);
        speakerSize.height = Math.round(getWidth() * 0.1f);
        int xSpeaker = x0 - speakerSize.width / 2;
        int resourceId;
        resourceId = R.drawable.speaker_in_3d_system;
        Bitmap speaker = UiUtils.decodeSampledBitmap(context, resourceId, speakerSize.width, speakerSize.height);
        // Index 0 is the front speaker, 1 and 6 are the virtual pair, 2 to 5 are the surround
        // speakers. Entries past 180 mirror the right side onto the left.
        float surroundExpanded = expandAngle(reverbSpread);
        float[] angles = new float[]{0.0f, virtualAngle, reverbSpread, surroundExpanded, 360.0f - surroundExpanded, 360.0f - reverbSpread, 360.0f - virtualAngle};
        float[] radii = new float[]{outerRadius, outerRadius, reverbLevel, reverbLevel, reverbLevel, reverbLevel, outerRadius};
        // first value is mono speaker
        // third to sixth values are surround speakers

        DSPManager dspManager = PlaybackEngine.getInstanceOrNull() == null ? null : PlaybackEngine.getInstanceOrNull().getDspManager();

        int[] colors = null;
        // With Virtual3D selected, the virtual pair is green and the surround speakers are white,
        // or dark gray when reverb is off. A missing DSP manager counts as on.
        if (filter == DSPManager.DspParameter.Virtual3D) {
            boolean reverbIsOn = (dspManager == null) || dspManager.isEnabled(DSPManager.DspParameter.ReverbLevel.index);
            int surroundColor = reverbIsOn ? Color.WHITE : Color.DKGRAY;
            colors = new int[]{Color.WHITE, Color.GREEN, surroundColor, surroundColor, surroundColor, surroundColor, Color.GREEN};
        }
        else if (filter == DSPManager.DspParameter.ReverbLevel) {
            boolean angleIsOn = (dspManager == null) || dspManager.isEnabled(DSPManager.DspParameter.Virtual3D.index);
            int colorLeftRight = angleIsOn ? Color.WHITE : Color.DKGRAY;
            colors = new int[]{Color.WHITE, colorLeftRight, Color.GREEN, Color.GREEN, Color.GREEN, Color.GREEN, colorLeftRight};
        }

        for (int i = 0; i < angles.length; i++) {
            float angle = angles[i];
            float radius = radii[i];
            // Every speaker is first placed straight above the centre, with its bottom edge a gap
            // of 3% of the width outside its radius. The canvas is then rotated about the centre
            // to its bearing. For 1000 px and radius 350: y = 500 - 350 - 100 - 30 = 20.
            int y = y0 - Math.round(radius) - speakerSize.height - distance;

            canvas.save();
            canvas.rotate(angle, x0, y0);
            speakerPaint.setColorFilter(new PorterDuffColorFilter(colors[i], PorterDuff.Mode.SRC_ATOP));
            canvas.drawBitmap(speaker,
                    new Rect(0, 0, speaker.getWidth(), speaker.getHeight()),
                    new Rect(xSpeaker, y, xSpeaker + speakerSize.width, y + speakerSize.height),
                    speakerPaint);
            // restore undoes the rotation so the next speaker starts from an unrotated canvas.
            canvas.restore();
        }

        // now draw the radiating lines
        for (int i = 0; i < angles.length; i++) {
            // Subtracting 90 changes a bearing measured from straight up into the cos/sin angle
            // measured from the positive x axis. Bearing 0 becomes -90, which gives the point (x0,
            // y0 - outerRadius), the top of the circle. Every line ends on the outer ring,
            // whatever radius its speaker uses.
            float angle = angles[i] - 90.0f;
            double x = outerRadius * Math.cos(angle * Math.PI / 180.0);
            x = x0 + Math.round(x);

            double y = outerRadius * Math.sin(angle * Math.PI / 180.0);
            y = y0 + Math.round(y);

            Path path = new Path();
            path.moveTo(x0, y0);
            path.lineTo((int) x, (int) y);
            canvas.drawPath(path, linePaint);
        }

        // -----------------------------------------------
        UiUtils.Size sourceSize = UiUtils.getImageSize(MainActivity.getInstance(), R.drawable.human_in_3d_system);
        // The listener figure keeps its source aspect ratio, is 25% of the view width, and is
        // centred. It is drawn last so it sits on top of the dashed lines.
        float ratio = (float) sourceSize.width / (float) sourceSize.height;
        int humanWidth = Math.round(getWidth() * 0.25f);
        int humanHeight = Math.round(humanWidth / ratio);
        int humanX = x0 - humanWidth / 2;
        int humanY = y0 - humanHeight / 2;
        Bitmap human = UiUtils.decodeSampledBitmap(getContext(), R.drawable.human_in_3d_system, humanWidth, humanHeight);
        canvas.drawBitmap(human, new Rect(0, 0, human.getWidth(), human.getHeight()), new Rect(humanX, humanY, humanX + humanWidth, humanY + humanHeight), humanPaint);
    }

    // stuff to handle touch
    int state = 0;
    /**
     * Last point at which a step was applied. Movement is measured from here, not from the
     * previous event.
     */
    private Point touchPoint = new Point(-1, -1);
    /**
     * -1 means not yet computed. It is set to 1dp on the first swipe start.
     */
    private int touchSlop = -1;

    SwipeGestureHandler.SwipeListener gestureListener = new SwipeGestureHandler.SwipeListener() {

        @Override
        public boolean onSwipeDown(Point currentPoint, Point newPoint) {
            // slide down
            if ((newPoint.y - touchPoint.y) <= touchSlop) {
                return true;
            }

            if (filter == DSPManager.DspParameter.Virtual3D) {
                // increase angle, clamped to max
                virtualAngle += 1.0f;
                if (virtualAngle >= maxAngle) {
                    virtualAngle = maxAngle;
                }

                // fire out the notification
                float value = virtualAngle - minAngle;
                float range = maxAngle - minAngle;
                listener.onAngleChanged(V3dSurroundControl.this, value / range);
            }
            else if (filter == DSPManager.DspParameter.ReverbLevel || filter == DSPManager.DspParameter.ReverbSpread) {

                // Dragging down moves the surround speakers outward by half a dp per step. The
                // fraction is inverted, so a larger radius reports a lower value. With bounds
                // 170..390, a level of 280 reports 0.5 and 390 reports 0.
                reverbLevel += UiUtils.dpToPx(1) / 2.0f;
                if (reverbLevel >= maxLevel)
                    reverbLevel = maxLevel;

                // fire out the notification
                float value = reverbLevel - minLevel;
                float range = maxLevel - minLevel;

                // true here marks a level change. The horizontal swipes pass false for spread
                // changes.
                listener.onReverbChanged(V3dSurroundControl.this, true, 1.0f - value / range);
            }

            invalidate();
            touchPoint = newPoint;
            return true;
        }

        @Override
        public boolean onSwipeUp(Point currentPoint, Point newPoint) {
            // slide up
            if ((touchPoint.y - newPoint.y) <= touchSlop) {
                return true;
            }

            if (filter == DSPManager.DspParameter.Virtual3D) {
                // decrease angle, clamped to min
                virtualAngle -= 1.0f;
                if (virtualAngle <= minAngle) {
                    virtualAngle = minAngle;
                }

                // fire out the notification
                float value = virtualAngle - minAngle;
                float range = maxAngle - minAngle;

                listener.onAngleChanged(V3dSurroundControl.this, value / range);
            }
            else if (filter == DSPManager.DspParameter.ReverbLevel || filter == DSPManager.DspParameter.ReverbSpread) {

                // Dragging up pulls the surround speakers inward, down to minLevel, so the
                // reported fraction rises toward 1.
                reverbLevel -= UiUtils.dpToPx(1) / 2.0f;
                if (reverbLevel <= minLevel)
                    reverbLevel = minLevel;

                // fire out the notification
                float value = reverbLevel - minLevel;
                float range = maxLevel - minLevel;

                listener.onReverbChanged(V3dSurroundControl.this, true, 1.0f - value / range);
            }

            invalidate();
            touchPoint = newPoint;
            return true;
        }

        @Override
        public boolean onSwipeLeft(Point currentPoint, Point newPoint) {
            // slide left
            if ((touchPoint.x - newPoint.x) <= touchSlop) {
                return true;
            }

            // Horizontal drags only affect reverb spread, by half a degree per step. touchPoint
            // still advances under other filters.
            if (filter == DSPManager.DspParameter.ReverbLevel || filter == DSPManager.DspParameter.ReverbSpread) {

                reverbSpread += 0.5f;
                if (reverbSpread >= maxSpread)
                    reverbSpread = maxSpread;

                // fire out the notification
                float value = reverbSpread - minSpread;
                float range = maxSpread - minSpread;

                // The spread fraction is inverted as well: 150 degrees reports 0 and 100 reports
                // 1.
                listener.onReverbChanged(V3dSurroundControl.this, false, 1.0f - value / range);
                invalidate();
            }

            touchPoint = newPoint;
            return true;
        }

        @Override
        public boolean onSwipeRight(Point currentPoint, Point newPoint) {
            // slide right
            if ((newPoint.x - touchPoint.x) <= touchSlop) {
                return true;
            }

            if (filter == DSPManager.DspParameter.ReverbLevel || filter == DSPManager.DspParameter.ReverbSpread) {

                // Dragging right narrows the spread, down to 100 degrees.
                reverbSpread -= 0.5f;
                if (reverbSpread <= minSpread)
                    reverbSpread = minSpread;

                // fire out the notification
                float value = reverbSpread - minSpread;
                float range = maxSpread - minSpread;

                listener.onReverbChanged(V3dSurroundControl.this, false, 1.0f - value / range);
                invalidate();
            }

            touchPoint = newPoint;
            return true;
        }

        @Override
        public void onSwipeStart(Point startPoint) {
            // Paging is turned off for the whole drag so horizontal swipes here don't flip the
            // effects panel's pages. onSwipeEnd turns it back on.
            XViewPager xViewPager = SoundEffectsPanel.getInstance().viewPager;
            if (xViewPager != null)
                xViewPager.setPagingEnabled(false);

            if (touchSlop == -1) {
                touchSlop = UiUtils.dpToPx(1);
            }
            touchPoint = startPoint;
        }

        @Override
        public void onSwipeEnd(Point currentPoint, SwipeGestureHandler.SwipeDirection swipeDirection) {
            XViewPager xViewPager = SoundEffectsPanel.getInstance().viewPager;
            if (xViewPager != null)
                xViewPager.setPagingEnabled(true);

            // The release callback matches the filter selected at the time the drag ends.
            if (filter == DSPManager.DspParameter.Virtual3D) {
                listener.onAngleReleased(V3dSurroundControl.this);
            }
            else if (filter == DSPManager.DspParameter.ReverbLevel || filter == DSPManager.DspParameter.ReverbSpread) {
                listener.onReverbReleased(V3dSurroundControl.this);
            }
        }
    };

    private SwipeGestureHandler gestureDetector;

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        // Returning false while the panel is fully transparent or this control is disabled lets
        // the touch pass to other views.
        if (SoundEffectsPanel.getInstance().getAlpha() == 0)
            return false;

        if (!enabled)
            return false;

        return gestureDetector.onTouch(motionEvent);
    }

    //-------------------------------------------
    public interface SurroundListener {
        /**
         * percentValue is a 0..1 fraction computed by the swipe callbacks from the clamped state.
         */
        void onAngleChanged(V3dSurroundControl s, float percentValue);

        void onAngleReleased(V3dSurroundControl s);

        void onReverbChanged(V3dSurroundControl s, boolean finalValue, float percentValue);

        void onReverbReleased(V3dSurroundControl s);
    }

    /**
     * Disabling dims the view to 20% opacity and makes onTouchEvent reject touches. It does not
     * change the drawn state.
     */
    public void setEnable(boolean enable) {
        enabled = enable;
        this.setAlpha(enable ? 1.0f : 0.2f);
    }

    /**
     * Does not redraw, so the new speaker colours appear on the next draw.
     */
    public void setFilterToControl(DSPManager.DspParameter filter) {
        this.filter = filter;
    }
}
