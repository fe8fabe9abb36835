/*
 * Builds shape drawables in code: plain ovals and rounded rectangles, two-layer badge versions
 * with a fill and an outline, and a state-list selector for each. Each selector method calls its
 * shape method twice, once with the color darkened by darken for the pressed state and once with
 * the given color for every other state. Sizes are given in dp and converted with dpToPx, and null
 * Integer arguments take fixed defaults.
 */
package com.priribex.musicplayer3d.UI;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.graphics.drawable.shapes.RoundRectShape;

import static com.priribex.library.UiUtils.dpToPx;

public class DrawableFactory {

    public static Drawable createOval(int color) {
        ShapeDrawable background = new ShapeDrawable();
        background.setShape(new OvalShape());
        background.getPaint().setColor(color);
        return background;
    }

    /**
     * The pressed state must be added before the empty state set, because StateListDrawable uses
     * the first entry that matches and an empty set matches every state.
     */
    public static Drawable createOvalSelector(int color, boolean withPressedState) {
        StateListDrawable background = new StateListDrawable();
        if (withPressedState) {
            background.addState(new int[]{android.R.attr.state_pressed},
                    createOval(darken(color)));
        }
        background.addState(new int[]{}, createOval(color));
        return background;
    }

    /**
     * Defaults are a 2 dp stroke, 4 dp padding and a stroke color equal to the fill. The fill is
     * inset by the padding, and the outline by half the stroke width, because a stroke is drawn
     * centered on the shape's edge and the inset keeps all of it inside the bounds.
     */
    public static Drawable createCircleBadge(int color, Integer strokeWidth, Integer padding, Integer strokeColor) {

        if (strokeWidth == null) {
            strokeWidth = 2;
        }
        // Halving happens in dp with integer division before conversion, so a stroke of 2 and a
        // stroke of 3 both give dpToPx(1).
        int strokeInsets = dpToPx(strokeWidth / 2);
        if (padding == null) {
            padding = 4;
        }
        if (strokeColor == null) {
            strokeColor = color;
        }
        int paddingInsets = dpToPx(padding);
        ShapeDrawable background = new ShapeDrawable();
        background.setShape(new OvalShape());
        background.getPaint().setColor(color);
        ShapeDrawable strokeBackground = new ShapeDrawable();
        strokeBackground.setShape(new OvalShape());
        strokeBackground.getPaint().setStrokeWidth(dpToPx(strokeWidth));
        strokeBackground.getPaint().setStyle(Paint.Style.STROKE);
        strokeBackground.getPaint().setColor(strokeColor);
        // The fill is the bottom layer and the outline is drawn over it.
        Drawable[] layers = {
                background,
                strokeBackground
        };
        LayerDrawable d = new LayerDrawable(layers);
        d.setLayerInset(0, paddingInsets, paddingInsets, paddingInsets, paddingInsets);
        d.setLayerInset(1, strokeInsets, strokeInsets, strokeInsets, strokeInsets);
        return d;
    }

    public static Drawable createCircleBadgeSelector(int color, Integer strokeWidth, Integer padding, Integer strokeColor, boolean withPressedState) {
        StateListDrawable background = new StateListDrawable();
        if (withPressedState) {
            background.addState(new int[]{android.R.attr.state_pressed},
                    createCircleBadge(darken(color),
                            strokeWidth,
                            padding,
                            strokeColor));
        }
        background.addState(new int[]{}, createCircleBadge(color, strokeWidth, padding, strokeColor));
        return background;
    }

    /**
     * The radius defaults to 8 dp; the eight values are the x and y radii of the four corners, and
     * null inner arguments make a solid shape.
     */
    public static Drawable createRoundRect(int color, Integer radius) {
        if (radius == null) {
            radius = 8;
        }
        radius = dpToPx(radius);
        float[] outerRadius = new float[]{radius, radius, radius, radius, radius, radius, radius, radius};
        ShapeDrawable background = new ShapeDrawable();
        background.setShape(new RoundRectShape(outerRadius, null, null));
        background.getPaint().setColor(color);
        return background;
    }

    public static Drawable createRoundRectSelector(int color, Integer radius, boolean withPressedState) {
        StateListDrawable background = new StateListDrawable();
        if (withPressedState) {
            background.addState(new int[]{android.R.attr.state_pressed},
                    createRoundRect(darken(color),
                            radius));
        }
        background.addState(new int[]{}, createRoundRect(color, radius));
        return background;
    }

    public static Drawable createRoundRectBadge(int color, Integer radius, Integer strokeWidth, Integer padding, Integer strokeColor) {
        if (radius == null) {
            radius = 8;
        }
        if (strokeWidth == null) {
            strokeWidth = 2;
        }
        if (padding == null) {
            padding = 4;
        }
        if (strokeColor == null) {
            strokeColor = color;
        }
        int strokeWidthPx = dpToPx(strokeWidth);
        int radiusPx = dpToPx(radius);
        // Here the stroke width is converted first and halved in pixels, e.g. 2 dp at density 3 is
        // 6 px, giving a 3 px inset.
        int strokeInsets = strokeWidthPx / 2;
        int paddingPx = dpToPx(padding);
        float[] outerRadius = new float[]{radiusPx, radiusPx, radiusPx, radiusPx, radiusPx, radiusPx, radiusPx, radiusPx};
        ShapeDrawable background = new ShapeDrawable();
        background.setShape(new RoundRectShape(outerRadius, null, null));
        background.getPaint().setColor(color);
        ShapeDrawable strokeBackground = new ShapeDrawable();
        strokeBackground.setShape(new RoundRectShape(outerRadius, null, null));
        strokeBackground.getPaint().setStrokeWidth(strokeWidthPx);
        strokeBackground.getPaint().setStyle(Paint.Style.STROKE);
        strokeBackground.getPaint().setColor(strokeColor);
        Drawable[] layers = {
                background,
                strokeBackground
        };
        LayerDrawable d = new LayerDrawable(layers);
        d.setLayerInset(0, paddingPx, paddingPx, paddingPx, paddingPx);
        d.setLayerInset(1, strokeInsets, strokeInsets, strokeInsets, strokeInsets);
        return d;
    }

    public static Drawable createRoundRectBadgeSelector(int color, Integer radius, Integer strokeWidth, Integer padding, Integer strokeColor, boolean withPressedState) {
        StateListDrawable background = new StateListDrawable();
        if (withPressedState) {
            background.addState(new int[]{android.R.attr.state_pressed},
                    createRoundRectBadge(darken(color),
                            radius,
                            strokeWidth,
                            padding,
                            strokeColor));
        }
        background.addState(new int[]{}, createRoundRectBadge(color, radius, strokeWidth, padding, strokeColor));
        return background;
    }

    /**
     * Mixes the color half and half with opaque black, so an opaque color stays opaque and each
     * RGB channel is halved.
     */
    private static int darken(int color) {
        return blendColors(color, Color.BLACK, 0.5f);
    }

    /**
     * Each channel is a weighted average, with ratio weighting color1 and 1 - ratio weighting
     * color2; e.g. darken(0xFF80C0FF) gives alpha 255, red 64, green 96 and blue 127 (127.5
     * truncated), which is 0xFF40607F.
     */
    public static int blendColors(int color1, int color2, float ratio) {
        final float inverseRatio = 1f - ratio;
        float a = Color.alpha(color1) * ratio + Color.alpha(color2) * inverseRatio;
        float r = Color.red(color1) * ratio + Color.red(color2) * inverseRatio;
        float g = Color.green(color1) * ratio + Color.green(color2) * inverseRatio;
        float b = Color.blue(color1) * ratio + Color.blue(color2) * inverseRatio;
        // The casts truncate toward zero and & 0xff keeps the low 8 bits, so a ratio outside 0..1
        // makes channel values wrap instead of clamping.
        return Color.argb((int) a & 0xff, (int) r & 0xff, (int) g & 0xff, (int) b & 0xff);
    }

}
