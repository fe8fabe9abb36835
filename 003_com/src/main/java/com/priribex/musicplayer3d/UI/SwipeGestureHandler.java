/*
 * Turns a stream of MotionEvents into single-axis swipe callbacks on a SwipeListener. A touch-down
 * resets the state. Movement is ignored until it travels at least threshold from the last accepted
 * point; then a direction is chosen from the larger of the horizontal and vertical change, and
 * after that only the opposite direction on the same axis can replace it. Each accepted move
 * reports an origin fixed on that axis together with the current point, and release or cancel ends
 * the gesture with onSwipeEnd.
 */
package com.priribex.musicplayer3d.UI;

import android.graphics.Point;
import android.view.MotionEvent;

import com.priribex.library.UiUtils;

public class SwipeGestureHandler{
    /**
     * 20 dp in pixels; it serves both as the dead zone before a direction is chosen and as the
     * offset added to the origin.
     */
    private int threshold = UiUtils.dpToPx(20);
    private SwipeListener listener = null;
    public SwipeGestureHandler(SwipeListener listener){
        this.listener = listener;
    }
    public enum SwipeDirection{
        Nothing,
        MovingRight,
        MovingLeft,
        MovingUp,
        MovingDown
    }
    private Point downPoint = new Point(0,0);
    private Point lastPoint = new Point(0,0);
    private SwipeDirection direction = SwipeDirection.Nothing;
    // Origin coordinate along the swipe axis, fixed on the first move after the direction is known
    int lockedOffset = 0;
    /**
     * Returns the listener's answer from the swipe callback that ran, or true when no swipe
     * callback ran.
     */
    public boolean onTouch(MotionEvent e){
        int x = Math.round(e.getRawX());
        int y = Math.round(e.getRawY());
        boolean OK = true;

        if(e.getAction() == MotionEvent.ACTION_DOWN){
            lockedOffset = 0;
            downPoint = new Point(x, y);
            lastPoint = new Point(downPoint);
            direction = SwipeDirection.Nothing;
            listener.onSwipeStart(lastPoint);
        }
        else if(e.getAction() == MotionEvent.ACTION_MOVE || e.getAction() == MotionEvent.ACTION_UP){
            // lastPoint is not updated here, so small moves add up from the down point until they
            // pass threshold.
            if(direction == SwipeDirection.Nothing && UiUtils.getDistance(lastPoint, new Point(x, y)) < threshold){
                if(e.getAction() == MotionEvent.ACTION_UP)
                    listener.onSwipeEnd(new Point(x, y), direction);
                return true;
            }
            // A step counts as horizontal only if its horizontal change is larger than its
            // vertical change and no vertical direction is set; equal changes fall through to the
            // vertical test. Once one axis is chosen, steps along the other axis leave the
            // direction as it is.
            if(x > lastPoint.x){
                if(x-lastPoint.x > Math.abs(y-lastPoint.y) && (direction == SwipeDirection.Nothing || direction == SwipeDirection.MovingLeft || direction == SwipeDirection.MovingRight))
                    direction = SwipeDirection.MovingRight;
                else if((direction == SwipeDirection.Nothing || direction == SwipeDirection.MovingUp || direction == SwipeDirection.MovingDown)){
                    if(y - lastPoint.y > 0){
                        direction = SwipeDirection.MovingDown;
                    }
                    else if(y - lastPoint.y < 0){
                        direction = SwipeDirection.MovingUp;
                    }
                }
            }
            else{
                if(lastPoint.x-x > Math.abs(y-lastPoint.y) && (direction == SwipeDirection.Nothing || direction == SwipeDirection.MovingLeft || direction == SwipeDirection.MovingRight))
                    direction = SwipeDirection.MovingLeft;
                else if((direction == SwipeDirection.Nothing || direction == SwipeDirection.MovingUp || direction == SwipeDirection.MovingDown)){
                    if(y - lastPoint.y > 0){
                        direction = SwipeDirection.MovingDown;
                    }
                    else if(y - lastPoint.y < 0){
                        direction = SwipeDirection.MovingUp;
                    }
                }
            }
            if(direction == SwipeDirection.MovingDown){
                // Example: down at (100, 100) with threshold 20 px, then a move to (105, 130). The
                // direction becomes MovingDown, lockedOffset becomes 120, and the listener gets
                // origin (100, 120) and destination (105, 130). Later moves keep that offset even
                // if the direction flips to MovingUp.
                if(lockedOffset == 0)
                    lockedOffset = downPoint.y + threshold;
                OK = listener.onSwipeDown(new Point(downPoint.x, lockedOffset), new Point(x, y));
            }
            else if(direction == SwipeDirection.MovingUp){
                if(lockedOffset == 0)
                    lockedOffset = downPoint.y - threshold;
                OK = listener.onSwipeUp(new Point(downPoint.x, lockedOffset), new Point(x, y));
            }
            else if(direction == SwipeDirection.MovingRight){
                if(lockedOffset == 0)
                    lockedOffset = downPoint.x + threshold;
                OK = listener.onSwipeRight(new Point(lockedOffset, downPoint.y), new Point(x, y));
            }
            else if(direction == SwipeDirection.MovingLeft){
                if(lockedOffset == 0)
                    lockedOffset = downPoint.x - threshold;
                OK = listener.onSwipeLeft(new Point(lockedOffset, downPoint.y), new Point(x, y));
            }
            // On release, the last swipe callback runs first, then onSwipeEnd with the direction
            // reached.
            if(e.getAction() == MotionEvent.ACTION_UP)
                listener.onSwipeEnd(new Point(x, y), direction);
            lastPoint = new Point(x, y);
        }
        else if(e.getAction() == MotionEvent.ACTION_CANCEL){
            // Cancel reports the current point and direction but leaves OK true.
            listener.onSwipeEnd(new Point(x, y), direction);
        }
        return OK;
    }

    public interface SwipeListener{
        void onSwipeStart(Point point);
        void onSwipeEnd(Point point, SwipeDirection direction);
        boolean onSwipeLeft(Point origin, Point destination);
        boolean onSwipeRight(Point origin, Point destination);
        boolean onSwipeUp(Point origin, Point destination);
        boolean onSwipeDown(Point origin, Point destination);
    }
}
