/*
 * RelativeLayout that can make itself square after normal measurement: when forceSquare is set,
 * both sides become the smaller measured side, or the measured width or height when squareBasis is
 * true or false.
 */
package com.priribex.musicplayer3d.UI.XControls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class XRelativeLayout extends RelativeLayout
{
  boolean forceSquare = false;
  /**
   * null means use the smaller side, true the width, false the height.
   */
  Boolean squareBasis = null;

  protected XRelativeLayout()
  {
    super(null);
  }

  public XRelativeLayout(Context context)
  {
    super(context);
  }

  public XRelativeLayout(Context context, AttributeSet attrs)
  {
    super(context, attrs);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
  {
    // Must run first so the measured sizes exist; children stay measured for the original size.
    // For 300x200 a null basis gives 200x200, while true gives 300x300.
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    if (forceSquare)
    {
      final int len = squareBasis == null ?
        Math.min(getMeasuredWidth(), getMeasuredHeight()) :
        (squareBasis ? getMeasuredWidth() : getMeasuredHeight());

      setMeasuredDimension(len, len);
    }
  }
}
