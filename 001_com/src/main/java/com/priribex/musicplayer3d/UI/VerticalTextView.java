/*
 * Draws a text view rotated a quarter turn and measures it with width and height swapped so the
 * rotated text fits. A bottom vertical gravity selects counterclockwise rotation and is replaced
 * by top gravity. Any other gravity rotates clockwise.
 */
package com.priribex.musicplayer3d.UI;

import android.content.Context;
import android.graphics.Canvas;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

public class VerticalTextView extends AppCompatTextView {

    final boolean rotateClockwise;
    public VerticalTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        final int gravity = getGravity();
        if (Gravity.isVertical(gravity)
                && (gravity&Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM) {
            setGravity((gravity&Gravity.HORIZONTAL_GRAVITY_MASK) | Gravity.TOP);
            rotateClockwise = false;
        } else {
            rotateClockwise = true;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final TextPaint textPaint = getPaint();
        textPaint.setColor(getCurrentTextColor());
        textPaint.drawableState = getDrawableState();

        canvas.save();
        // Translating by the width before the 90 degree turn keeps the rotated text inside the
        // view. The counterclockwise case shifts by the height instead.
        if (rotateClockwise) {
            canvas.translate(getWidth(), 0);
            canvas.rotate(90);
        } else {
            canvas.translate(0, getHeight());
            canvas.rotate(-90);
        }

        canvas.translate(getCompoundPaddingLeft(), getExtendedPaddingTop());
        getLayout().draw(canvas);
        canvas.restore();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measures with the width and height specs swapped, then swaps the measured result back.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(this.getMeasuredHeight(), this.getMeasuredWidth());
    }
}
