/*
 * Draws a square dial that shows the virtual 3D and reverb settings as icons placed around a ring,
 * and turns drags on it into level changes sent to a listener. loadFromDsp reads gains from the
 * engine's DSP manager into three fields: virtual3dLevel and reverbSpread are angles in degrees,
 * and reverbLevel is a radius in pixels. drawDial renders from those same fields, and the swipe
 * listener edits them, redraws, and reports normalized values. filterType decides which effect
 * drags change and which icons are tinted green. The reverb radius bounds exist only after the
 * first layout with a nonzero height.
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

import com.priribex.library.AndroidUtils;
import com.priribex.musicplayer3d.CommonUtils;
import com.priribex.musicplayer3d.DSPManager;
import com.priribex.musicplayer3d.Engine;
import com.priribex.musicplayer3d.MainActivity;
import com.priribex.musicplayer3d.R;
import com.priribex.musicplayer3d.UI.XControls.XViewPager;

public class V3dSurroundControl extends View {

    /**
     * The change callbacks pass levels normalized to the range 0 to 1. For reverb, isLevel is true
     * for a vertical level drag and false for a horizontal spread drag. Only the released callback
     * that matches filterType fires when a gesture ends.
     */
    public interface V3dSurroundListener {
        void onVirtual3dChanged(V3dSurroundControl surroundControl, float level);
        void onVirtual3dReleased(V3dSurroundControl surroundControl);

        void onReverbChanged(V3dSurroundControl surroundControl, boolean isLevel, float level);
        void onReverbReleased(V3dSurroundControl surroundControl);
    }

    private Paint gradientPaint = null;
    private Paint ringPaint = null;
    private Paint fillPaint = null;
    private Paint bitmapPaint = null;
    private Paint linePaint = null;

    /**
     * Angle in degrees of the two side icons, measured from the front. Vertical drags keep it
     * between 15 and 80.
     */
    float virtual3dLevel;
    /**
     * Angle in degrees of the rear reverb icons. Horizontal drags keep it between 100 and 150.
     */
    float reverbSpread;
    /**
     * Distance in pixels from the center to the reverb icons. A value of 0 means it is not set
     * yet, and drawDial then uses the base radius instead.
     */
    float reverbLevel;
    /**
     * Set on layout to 39% and 17% of the width, for example 390 and 170 for a view 1000 px wide.
     * Both stay null until then.
     */
    private Float maxReverbLevel = null;
    private Float minReverbLevel = null;


    AndroidUtils.Size iconSize  = new AndroidUtils.Size(0, 0);

    /**
     * Chooses which effect the drag gestures edit and which icons are tinted green.
     */
    private DSPManager.BandLimit filterType = DSPManager.BandLimit.Virtual3D;

    public V3dSurroundListener listener = null;

    private boolean enabled = true;

    private Point lastPoint = new Point(-1, -1);
    /**
     * Stays -1 until the first press, which sets it to 1 dp. Moves smaller than this, measured
     * from the last handled point, are ignored.
     */
    private int dragThreshold = -1;

    public V3dSurroundControl(Context context, AttributeSet attrs) {
        super(context, attrs);

        ringPaint = new Paint();
        ringPaint.setAntiAlias(true);
        ringPaint.setColor(Color.WHITE);
        ringPaint.setStyle(Paint.Style.STROKE);

        fillPaint = new Paint(ringPaint);
        fillPaint.setStyle(Paint.Style.FILL);

        bitmapPaint = new Paint(ringPaint);
        bitmapPaint.setAlpha(200);

        linePaint = new Paint(ringPaint);
        linePaint.setColor(Color.GRAY);
        linePaint.setStrokeWidth(AndroidUtils.dpToPx(1));
        linePaint.setPathEffect(new DashPathEffect(new float[]{AndroidUtils.dpToPx(5), AndroidUtils.dpToPx(5)}, 0));

        gestureDetector = new SwipeGestureDetector(gestureListener);

        addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (isInEditMode()) return;
                // Skips zero-height layouts so the reverb bounds are never derived from a view
                // that has no size yet.
                if(v.getHeight() <= 0) return;

                if(left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom) {
                    // The ring stroke is 0.5% of the width, for example 5 px on a 1000 px view.
                    ringPaint.setStrokeWidth(Math.round(getWidth() * 0.005));
                    maxReverbLevel = getWidth() * 0.39f;
                    minReverbLevel = getWidth() * 0.17f;
                }
            }
        });
    }

    /**
     * Pulls an angle two thirds of the way toward 180 degrees. For example, 120 becomes 120 +
     * 60/1.5 = 160, so each reverb side gets a second icon closer to the rear.
     */
    private static float easeAngle(float x) {
        x = x + (180 - x)/1.5f;
        return x;
    }

    private void drawDial(Canvas canvas) {
        if (canvas == null) {
            return;
        }
        

        if (isInEditMode()) {
            canvas.drawColor(Color.DKGRAY);
            return;
        }

        canvas.drawColor(Color.BLACK);

        // The outer ring radius is 35% of the width, for example 350 px on a 1000 px view. The
        // view is square, so the width serves for both axes, and reverbLevel falls back to this
        // radius while it is still 0.
        float baseRdius = 0.7f * getWidth() / 2f;

        // reverb level
        if(reverbLevel == 0) reverbLevel = baseRdius;

        int width = getWidth();
        int centerX = width / 2, centerY = width / 2;
        int iconMargin;

        // The margin is 3% of the width and the icon side is 10%, for example 30 px and 100 px.
        // iconStartX centers the icon horizontally before rotation.
        iconMargin = Math.round(width * 0.03f);
        iconSize.width = Math.round(width * 0.1f);
        iconSize.height = iconSize.width;
        int iconStartX = (centerX - iconSize.width / 2);




        // draw background
        if (gradientPaint == null) {
            gradientPaint = new Paint();
            gradientPaint.setAntiAlias(true);
        }

        try {
            // The color stops keep the inner half black and fade to dark gray at the rim.
            RadialGradient g = new RadialGradient(centerX, centerY, baseRdius, new int[]{Color.BLACK, Color.BLACK, Color.DKGRAY}, new float[]{0f, 0.5f, 1f}, Shader.TileMode.MIRROR);
            gradientPaint.setShader(g);
        } catch (Exception ex) {
            CommonUtils.logException(ex);
        }



        canvas.drawCircle(centerX, centerY, baseRdius, gradientPaint);

        // draw circles
        for(int i = 0; i < 5; i++) {
            // Each of the five rings shrinks by 15% and loses 51 alpha. The radius factors run
            // 1.0, 0.85, 0.7, 0.55, 0.4, and the alpha runs from 255 down to 51.
            int myR = Math.round(baseRdius * (1.0f - i * 0.15f));
            ringPaint.setAlpha(Math.round(255.0f - i * 255 * 0.2f));
            canvas.drawCircle(centerX, centerY, myR, ringPaint);
        }

        // icon drawn around the ring
        Bitmap iconBitmap = AndroidUtils.decodeSampledBitmap(getContext(), R.drawable.ic_standard_white_24, iconSize.width, iconSize.height);

        // icon angles: front, virtual 3d pair, reverb spread pairs
        float easedSpread = easeAngle(reverbSpread);
        // Each index lines up with distances and iconColors. Index 0 is the front icon, and 1 and
        // 6 are the virtual 3D pair mirrored about the front. Indices 2 to 5 are the reverb icons,
        // mirrored the same way, with each side holding its raw angle and its eased angle.
        float[] angles = new float[] {
                0.0f,
                virtual3dLevel, reverbSpread, easedSpread,
                360 - easedSpread, 360 - reverbSpread, 360 - virtual3dLevel
        };

        float[] distances = new float[] {
                baseRdius,
                baseRdius, reverbLevel, reverbLevel,
                reverbLevel, reverbLevel, baseRdius
        };

        int[] iconColors = null;

        Engine meFileSingleton = Engine.getInstance();
        DSPManager dspManager = meFileSingleton == null ? null: meFileSingleton.getDspManager();
        // Icons of the effect being edited are green. The other effect's icons are dark gray when
        // the DSP manager reports that effect disabled, and white otherwise.
        if(filterType == DSPManager.BandLimit.Virtual3D) {
            int ev3d = (dspManager != null && !dspManager.isEnabled(DSPManager.BandLimit.ReverbLevel.index)) ? Color.DKGRAY : Color.WHITE;
            iconColors = new int[] {
                    Color.WHITE,
                    Color.GREEN,
                    ev3d, ev3d, ev3d, ev3d,
                    Color.GREEN,
            };
        } else if(filterType == DSPManager.BandLimit.ReverbLevel || filterType == DSPManager.BandLimit.ReverbSpread) {
            int reverbColor = (dspManager != null && !dspManager.isEnabled(DSPManager.BandLimit.Virtual3D.index)) ? Color.DKGRAY : Color.WHITE;
            iconColors = new int[] {
                    Color.WHITE,
                    reverbColor,
                    Color.GREEN, Color.GREEN, Color.GREEN, Color.GREEN,
                    reverbColor
            };
        }

        for(int i = 0; i < 7; i++) {
            // The icon is first placed above the center, with its bottom edge iconMargin beyond
            // its distance. Rotating the canvas about the center then swings it to its angle, with
            // 0 degrees pointing straight up.
            int iconY = (centerY - Math.round(distances[i]) - iconSize.height - iconMargin);

            canvas.save();
            canvas.rotate(angles[i], centerX, centerY);

            // ring with icons
            fillPaint.setColorFilter(new PorterDuffColorFilter(iconColors[i], PorterDuff.Mode.SRC_ATOP));
            canvas.drawBitmap(iconBitmap, new Rect(0, 0, iconBitmap.getWidth(), iconBitmap.getHeight()), new Rect(iconStartX, iconY, iconStartX + iconSize.width, iconY + iconSize.height), fillPaint);

            canvas.restore();
        }


        // ring connecting lines
        for(int i = 0; i < 7; i++) {
            // Subtracting 90 degrees converts the dial's angles, where 0 points up, to the cos/sin
            // convention, where 0 points right. For example, angle 0 becomes -90 degrees, which
            // gives an endpoint baseRdius straight above the center because screen y grows
            // downward.
            double angle = 3.141592653589793 * (angles[i] - 90.0f) / 180.0;
            // Every guide line uses the base radius, including those for reverb icons drawn at
            // reverbLevel.
            double d = baseRdius;

            // x = rcos(theta), y = rsin(theta)
            int endX = (int)Math.round(d*Math.cos(angle)) + centerX;
            int endY = (int)Math.round(d*Math.sin(angle)) + centerY;

            Path path = new Path();
            path.moveTo(centerX, centerY);
            path.lineTo (endX, endY);
            canvas.drawPath(path, linePaint);
        }



        // draw center logo, keeping its aspect ratio
        AndroidUtils.Size srcSize = AndroidUtils.getImageSize(MainActivity.getInstance(), R.drawable.v3dlogot);
        // The logo is 25% of the width, with its height taken from the source aspect ratio. For
        // example, a 2:1 source in a 1000 px view draws centered at 250 by 125.
        float aspectRatio = (float) srcSize.width / (float) srcSize.height;
        int desW = Math.round(width * 0.25f);
        int desH = Math.round(desW / aspectRatio);
        int startX = (centerX - desW / 2);
        int startY = (centerY - desH / 2);

        Bitmap btmp = AndroidUtils.decodeSampledBitmap(getContext(), R.drawable.v3dlogot, desW, desH);
        canvas.drawBitmap(btmp, new Rect(0, 0, btmp.getWidth(), btmp.getHeight()), new Rect(startX, startY, startX + desW, startY + desH), bitmapPaint);
    }



    /**
     * Reads the three gains from the DSP manager and converts each with its BandLimit's
     * gainToValue. Each value then goes through CommonUtils.lerpValue with the same bounds the
     * drag handlers clamp to. reverbLevel is left unchanged until layout has set its bounds.
     * Passing true redraws at once.
     */
    public void loadFromDsp(boolean isSurfaceDraw) {
        DSPManager dspManager =  Engine.getInstance().getDspManager();
        float low, high, value;

        // v3d ----
        DSPManager.BandLimit this3dFilter = DSPManager.BandLimit.Virtual3D;
        low = 15.0f; high = 80.0f;
        value = this3dFilter.gainToValue(dspManager.getGain(this3dFilter.index));
        virtual3dLevel = CommonUtils.lerpValue(high, low, value, false);


        // reverb ---
        DSPManager.BandLimit reverbFilter = DSPManager.BandLimit.ReverbSpread;
        low = 100.0f; high = 150.0f;
        value = reverbFilter.gainToValue(dspManager.getGain(reverbFilter.index));
        reverbSpread = CommonUtils.lerpValue(high, low, value, true);

        DSPManager.BandLimit rverbFilter = DSPManager.BandLimit.ReverbLevel;
        value = rverbFilter.gainToValue(dspManager.getGain(rverbFilter.index));
        if(maxReverbLevel != null && minReverbLevel != null)
            reverbLevel = CommonUtils.lerpValue(maxReverbLevel, minReverbLevel, value, true);

        if(isSurfaceDraw) invalidate();
    }



    @Override
    protected void onDraw(Canvas canvas) {
        drawDial(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);

        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // The view always measures as a square of the smaller offered size, whatever the measure
        // modes are.
        int size = Math.min(widthSize, heightSize);
        //noinspection SuspiciousNameCombination
        setMeasuredDimension(size, size);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // ignore touches while the sound effects panel is hidden
        if(PanelSoundEffects.getInstance().getAlpha() == 0.0f) return false;

        // A disabled control consumes no touches, so they pass to the views below.
        if(!enabled) return false;

        // handle swipes
        return gestureDetector.onTouchEvent(event);
    }

    public void setEnable(boolean value) {
        this.enabled = value;
        // The disabled state is shown by dimming the whole view to 20% opacity.
        setAlpha(value ? 1.0f : 0.2f);
    }

    public void setFilterToControl(DSPManager.BandLimit filterType) {
        // This does not redraw by itself. The new icon colors appear on the next draw.
        this.filterType = filterType;
    }


    private SwipeGestureDetector gestureDetector;

    SwipeGestureDetector.SwipeListener gestureListener = new SwipeGestureDetector.SwipeListener() {
        @Override
        public void onPress(Point point) {
            // keep the view pager from paging while the dial is dragged
            XViewPager vp = PanelSoundEffects.getInstance().pager;
            if(vp != null) vp.setPagingEnabled(false);

            // The threshold is computed once, on the first press. lastPoint then tracks the last
            // point that produced a step.
            if(dragThreshold == -1) dragThreshold = AndroidUtils.dpToPx(1);
            lastPoint = point;
        }

        @Override
        public boolean onMoveUp(Point startPoint, Point endPoint) {
            // Each move past the threshold counts as one step, whatever its distance. lastPoint
            // only advances on a handled step, so small moves add up until they exceed 1 dp.
            if(lastPoint.y - endPoint.y <= dragThreshold) return true;

            if(filterType == DSPManager.BandLimit.Virtual3D) {
                // Dragging up narrows the virtual 3D angle by one degree per step, clamped at 15.
                // The reported level is (angle - 15) / 65, so 47.5 degrees gives 0.5 and 15 gives
                // 0.
                if((virtual3dLevel -= 1.0f) <=15.0f ) virtual3dLevel = 15.0f;
                listener.onVirtual3dChanged(V3dSurroundControl.this, (virtual3dLevel - 15.0f) / 65.0f);
            }

            else if(filterType == DSPManager.BandLimit.ReverbLevel || filterType == DSPManager.BandLimit.ReverbSpread) {
                // Dragging up shrinks the reverb radius by half a dp per step, clamped at the
                // minimum. The reported level is inverted: with bounds 170 and 390, a radius of
                // 280 gives 1 - 0.5 = 0.5, and the minimum radius gives 1.
                reverbLevel -= (AndroidUtils.dpToPx(1)/2.0f);
                if(reverbLevel <= minReverbLevel) reverbLevel = minReverbLevel;
                listener.onReverbChanged(V3dSurroundControl.this, true, 1.0f - ((reverbLevel - minReverbLevel)/(maxReverbLevel-minReverbLevel)));
            }

            invalidate();
            lastPoint = endPoint;
            return true;
        }

        @Override
        public boolean onMoveDown(Point startPoint, Point endPoint) {

            if(endPoint.y - lastPoint.y <= dragThreshold) return true;

            if(filterType == DSPManager.BandLimit.Virtual3D) {
                // Mirrors the upward case: the angle widens toward 80, which reports 1.
                if((virtual3dLevel += 1.0f) >=80.0f ) virtual3dLevel = 80.0f;
                listener.onVirtual3dChanged(V3dSurroundControl.this, (virtual3dLevel - 15.0f) / 65.0f);
            }

            else if(filterType == DSPManager.BandLimit.ReverbLevel || filterType == DSPManager.BandLimit.ReverbSpread) {
                // The radius grows toward the maximum, which reports a level of 0.
                reverbLevel += (AndroidUtils.dpToPx(1)/2.0f);
                if(reverbLevel >= maxReverbLevel) reverbLevel = maxReverbLevel;
                listener.onReverbChanged(V3dSurroundControl.this, true, 1.0f - ((reverbLevel - minReverbLevel)/(maxReverbLevel-minReverbLevel)));
            }

            invalidate();
            lastPoint = endPoint; return true;
        }

        @Override
        public boolean onMoveLeft(Point startPoint, Point endPoint) {
            if(lastPoint.x - endPoint.x <= dragThreshold) return true;

            if(filterType == DSPManager.BandLimit.ReverbLevel || filterType == DSPManager.BandLimit.ReverbSpread) {
                // Dragging left widens the spread by half a degree per step, clamped at 150. The
                // reported value is 1 - (spread - 100) / 50, so 125 gives 0.5 and 150 gives 0. In
                // virtual 3D mode, horizontal drags are consumed without effect.
                if((reverbSpread += 0.5f) >=150.0f ) reverbSpread = 150.0f;
                listener.onReverbChanged(V3dSurroundControl.this, false, 1.0f - ((reverbSpread - 100.0f)/ (50.0f)));
                invalidate();
            }

            lastPoint = endPoint; return true;
        }

        @Override
        public boolean onMoveRight(Point startPoint, Point endPoint) {
            if(endPoint.x - lastPoint.x <= dragThreshold) return true;

            if(filterType == DSPManager.BandLimit.ReverbLevel || filterType == DSPManager.BandLimit.ReverbSpread) {
                // Dragging right narrows the spread toward 100, which reports 1.
                if((reverbSpread -= 0.5f) <=100.0f ) reverbSpread = 100.0f;
                listener.onReverbChanged(V3dSurroundControl.this, false, 1.0f - ((reverbSpread - 100.0f)/ (50.0f)));
                invalidate();
            }

            lastPoint = endPoint; return true;
        }

        @Override
        public void onRelease(Point point, SwipeGestureDetector.Direction direction) {
            // let the view pager page again
            XViewPager vp = PanelSoundEffects.getInstance().pager;
            if(vp != null) vp.setPagingEnabled(true);

            if(filterType == DSPManager.BandLimit.Virtual3D) {
                listener.onVirtual3dReleased(V3dSurroundControl.this);
            } else if(filterType == DSPManager.BandLimit.ReverbLevel || filterType == DSPManager.BandLimit.ReverbSpread) {
                listener.onReverbReleased(V3dSurroundControl.this);
            }
        }
    };


}
