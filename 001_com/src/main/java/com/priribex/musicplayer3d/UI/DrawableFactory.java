/*
 * Builds oval and rounded-rectangle drawables in code, optionally with a stroked border and a
 * darker pressed state. Plain shapes are single ShapeDrawables. Bordered ones stack a filled shape
 * and a stroke-only shape in a LayerDrawable, each with its own inset. State variants wrap two
 * such drawables in a StateListDrawable. Press colours come from blendColors, and all sizes are
 * given in dp and turned into pixels through Utility.dpToPx.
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

import com.priribex.library.Utility;

public class DrawableFactory {

    /**
     * Mixes the colour half-and-half with opaque black, so each RGB channel is halved while alpha
     * moves halfway to 255. For example, 0xFF4080C0 becomes 0xFF204060, and a fully transparent
     * colour gets alpha 127.
     */
    private static int pressedColor(int color) {
        return blendColors(color, Color.BLACK, 0.5f);
    }

    public static Drawable ovalDrawable(int color) {
        ShapeDrawable shape = new ShapeDrawable();
        shape.setShape(new OvalShape());
        shape.getPaint().setColor(color);

        return shape;
    }


    /**
     * The pressed entry must be added before the empty state set, because StateListDrawable uses
     * the first entry whose states match, and an empty set matches every state. Without a press
     * state the result always shows the plain oval.
     */
    public static Drawable ovalStateDrawable(int color, boolean hasPressState) {
        StateListDrawable state = new StateListDrawable();

        if (hasPressState) {
            int pressColor = pressedColor(color);
            state.addState(new int[]{android.R.attr.state_pressed}, ovalDrawable(pressColor));
        }

        state.addState(new int[]{}, ovalDrawable(color));

        return state;
    }


    /**
     * Null arguments fall back to a 2dp stroke, a 4dp inset for the fill and a border in the fill
     * colour. The fill is shrunk by its inset while the stroke hugs the outer edge, so a band of
     * background shows between them when the inset is larger than the stroke width.
     */
    public static Drawable ovalBorderedDrawable(int color, Integer borderWidthDp, Integer borderInsetDp, Integer borderColor) {
        if (borderWidthDp == null)
            borderWidthDp = 2;

        if (borderInsetDp == null)
            borderInsetDp = 4;

        if (borderColor == null)
            borderColor = color;

        // The division happens in pixels after conversion and rounds up, so an odd stroke width is
        // never inset by less than half.
        int borderWidthPx = (Utility.dpToPx(borderWidthDp) + 1) / 2;
        int borderInsetPx = Utility.dpToPx(borderInsetDp);

        ShapeDrawable inner = new ShapeDrawable();
        inner.setShape(new OvalShape());
        inner.getPaint().setColor(color);

        ShapeDrawable outter = new ShapeDrawable();
        outter.setShape(new OvalShape());
        // The stroke is centred on the oval's outline, so layer 1 is inset by half this width to
        // keep the stroke's outer half inside the drawable's bounds.
        outter.getPaint().setStrokeWidth(Utility.dpToPx(borderWidthDp));
        outter.getPaint().setStyle(Paint.Style.STROKE);
        outter.getPaint().setColor(borderColor);

        LayerDrawable drawable = new LayerDrawable(new Drawable[]{inner, outter});
        drawable.setLayerInset(0, borderInsetPx, borderInsetPx, borderInsetPx, borderInsetPx);
        drawable.setLayerInset(1, borderWidthPx, borderWidthPx, borderWidthPx, borderWidthPx);

        return drawable;
    }

    /**
     * When borderColor is null, each state resolves it from its own fill colour, so the pressed
     * border darkens along with the fill. An explicit borderColor stays the same in both states.
     */
    public static Drawable ovalBorderedStateDrawable(int color, Integer borderWidthDp, Integer borderInsetDp, Integer borderColor, boolean hasPressState) {
        StateListDrawable state = new StateListDrawable();

        if (hasPressState) {
            int pressColor = pressedColor(color);
            state.addState(new int[]{android.R.attr.state_pressed}, ovalBorderedDrawable(pressColor, borderWidthDp, borderInsetDp, borderColor));
        }

        state.addState(new int[]{}, ovalBorderedDrawable(color, borderWidthDp, borderInsetDp, borderColor));

        return state;
    }


    public static Drawable roundRectDrawable(int color, Integer radiusDp) {
        if (radiusDp == null) {
            radiusDp = 8;
        }

        int radiusPx = Utility.dpToPx(radiusDp);
        // RoundRectShape takes eight outer radii, an x and a y radius for each of the four
        // corners, so filling all eight gives equal circular corners; a null radius means 8dp.
        float[] radius = new float[8];

        for (int i = 0; i < 8; i++) {
            radius[i] = radiusPx;
        }

        ShapeDrawable shape = new ShapeDrawable();
        // Passing null for the inset rectangle and the inner radii gives a solid shape with no
        // hole.
        shape.setShape(new RoundRectShape(radius, null, null));
        shape.getPaint().setColor(color);

        return shape;
    }


    public static Drawable roundRectStateDrawable(int color, Integer radiusDp, boolean hasPressState) {
        StateListDrawable state = new StateListDrawable();

        if (hasPressState) {
            int pressColor = pressedColor(color);
            state.addState(new int[]{android.R.attr.state_pressed}, roundRectDrawable(pressColor, radiusDp));
        }

        state.addState(new int[]{}, roundRectDrawable(color, radiusDp));

        return state;
    }


    /**
     * Uses the same layering as ovalBorderedDrawable, but with rounded corners. Defaults are an
     * 8dp radius, a 2dp stroke, a 4dp fill inset and a border in the fill colour. Both layers get
     * the same radius array even though the fill layer is smaller.
     */
    public static Drawable roundRectBorderedDrawable(int color, Integer radiusDp, Integer borderWidthDp, Integer borderInsetDp, Integer borderColor) {
        if (radiusDp == null)
            radiusDp = 8;

        if (borderWidthDp == null)
            borderWidthDp = 2;

        if (borderInsetDp == null)
            borderInsetDp = 4;

        if (borderColor == null)
            borderColor = color;

        int borderWidthPx = Utility.dpToPx(borderWidthDp);
        int radiusPx = Utility.dpToPx(radiusDp);

        // Rounded up so that an odd width is covered: a 5px stroke gives a 3px inset, and a 4px
        // stroke gives 2px.
        int borderWidthHalf = (borderWidthPx + 1) / 2;
        int borderInsetPx = Utility.dpToPx(borderInsetDp);

        float[] radius = new float[8];
        for (int i = 0; i < 8; i++) {
            radius[i] = radiusPx;
        }

        ShapeDrawable inner = new ShapeDrawable();
        inner.setShape(new RoundRectShape(radius, null, null));
        inner.getPaint().setColor(color);

        ShapeDrawable outter = new ShapeDrawable();
        outter.setShape(new RoundRectShape(radius, null, null));
        outter.getPaint().setStrokeWidth(borderWidthPx);
        outter.getPaint().setStyle(Paint.Style.STROKE);
        outter.getPaint().setColor(borderColor);

        LayerDrawable drawable = new LayerDrawable(new Drawable[]{inner, outter});
        drawable.setLayerInset(0, borderInsetPx, borderInsetPx, borderInsetPx, borderInsetPx);
        drawable.setLayerInset(1, borderWidthHalf, borderWidthHalf, borderWidthHalf, borderWidthHalf);

        return drawable;
    }

    /**
     * As in ovalBorderedStateDrawable, a null borderColor lets the pressed border follow the
     * darkened fill.
     */
    public static Drawable roundRectBorderedStateDrawable(int color, Integer radiusDp, Integer borderWidthDp, Integer borderInsetDp, Integer borderColor, boolean hasPressState) {
        StateListDrawable state = new StateListDrawable();

        if (hasPressState) {
            int pressColor = pressedColor(color);
            state.addState(new int[]{android.R.attr.state_pressed}, roundRectBorderedDrawable(pressColor, radiusDp, borderWidthDp, borderInsetDp, borderColor));
        }

        state.addState(new int[]{}, roundRectBorderedDrawable(color, radiusDp, borderWidthDp, borderInsetDp, borderColor));

        return state;
    }


    // Linear blend of each ARGB channel: t * color1 + (1 - t) * color2
    public static int blendColors(int color1, int color2, float t) {
        // Each channel is shifted down, masked to 0..255, mixed and truncated toward zero. With t
        // = 0.5, channels 0x80 and 0x00 give 0x40.
        int b = (int) ((color1 & 0xFF) * t + (color2 & 0xFF) * (1 - t)) & 0xFF;
        int g = (int) (((color1 >> 8) & 0xFF) * t + ((color2 >> 8) & 0xFF) * (1 - t)) & 0xFF;
        int r = (int) (((color1 >> 16) & 0xFF) * t + ((color2 >> 16) & 0xFF) * (1 - t)) & 0xFF;
        int a = (int) (((color1 >> 24) & 0xFF) * t + ((color2 >> 24) & 0xFF) * (1 - t)) & 0xFF;

        return (a << 24) | (r << 16) | (g << 8) | (b << 0);
    }
}
