/*
 * Turns raw touch events into a swipe locked to one axis and reports it to a SwipeListener.
 * ACTION_DOWN records the start and resets state. Move and up events are ignored until the finger
 * has travelled the slop distance, then each step's larger delta picks a direction. Once a gesture
 * is horizontal it stays horizontal and can only flip between left and right, and likewise for
 * vertical. Each move reports a start point shifted from the down point by the slop, and ACTION_UP
 * or ACTION_CANCEL ends the gesture with onRelease.
 */
package com.priribex.musicplayer3d.UI;

import android.graphics.Point;
import android.view.MotionEvent;

import com.priribex.library.Utility;

public class SwipeGestureDetector {

    public enum Direction {
        Nothing,
        MovingRight,
        MovingLeft,
        MovingUp,
        MovingDown
    }

    public interface SwipeListener {
        void onPress(Point downPoint);
        boolean onMoveRight(Point startPoint, Point currentPoint);
        boolean onMoveLeft(Point startPoint, Point currentPoint);
        boolean onMoveUp(Point startPoint, Point currentPoint);
        boolean onMoveDown(Point startPoint, Point currentPoint);
        void onRelease(Point currentPoint, Direction lastDirection);
    }

    private SwipeListener listener = null;
    private Point downPoint = new Point(0, 0);
    private Point lastPoint = new Point(0, 0);
    private Direction direction = Direction.Nothing;
    /**
     * Minimum travel, 20dp in pixels, before a direction is chosen; it is also the amount the
     * reported start point is shifted.
     */
    private int slop =  (int) Utility.dpToPx((int) 20);

    // Start coordinate of the current swipe, offset from the down point by the slop
    int startCoordinate = 0;

    /**
     * The listener is called without a null check, so it must not be null.
     */
    public SwipeGestureDetector(SwipeListener l) {
        listener = l;
    }

    public boolean onTouchEvent(MotionEvent event) {
        // Raw screen coordinates, so the values do not shift if the touched view moves during the
        // swipe.
        int currentX = Math.round(event.getRawX());
        int currentY = Math.round(event.getRawY());

        boolean consumed = true;

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            startCoordinate = 0;

            downPoint = new Point(currentX, currentY);
            lastPoint = new Point(downPoint);
            direction = Direction.Nothing;

            listener.onPress(lastPoint);

            consumed = true;

        } else if (event.getAction() == MotionEvent.ACTION_MOVE || event.getAction() == MotionEvent.ACTION_UP) {
            if (direction == Direction.Nothing) {
                // While no direction is set, lastPoint is still the down point, because this early
                // return skips the update at the end. The slop is therefore measured from where
                // the finger went down.
                if (Utility.getDistance(lastPoint, new Point(currentX, currentY)) < slop) {

                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        listener.onRelease(new Point(currentX, currentY), direction);
                    }

                    return true;
                }
            }

            // Direction comes from the step since the previous event, not from the down point.
            // Ties and vertical-dominant steps count as vertical. Example: after a down at (100,
            // 500) with a 60px slop, a move to (100, 580) gives dx 0 and dy 80, so the direction
            // becomes MovingDown.
            if (currentX > lastPoint.x) {
                if (currentX - lastPoint.x > Math.abs(currentY - lastPoint.y)) {
                    // A horizontal step keeps or sets a horizontal direction. If the gesture is
                    // already vertical, only the sign of dy can change it between up and down, and
                    // a dy of 0 leaves it as it was.
                    if (direction == Direction.Nothing || direction == Direction.MovingLeft || direction == Direction.MovingRight) {
                        direction = Direction.MovingRight;
                        consumed = true;
                    } else if (direction == Direction.Nothing || direction == Direction.MovingUp || direction == Direction.MovingDown) {
                        if (currentY > lastPoint.y)
                            direction = Direction.MovingDown;
                        else if (currentY < lastPoint.y)
                            direction = Direction.MovingUp;
                    }
                } else if (direction == Direction.Nothing || direction == Direction.MovingUp || direction == Direction.MovingDown) {
                    if (currentY > lastPoint.y)
                        direction = Direction.MovingDown;
                    else if (currentY < lastPoint.y)
                        direction = Direction.MovingUp;
                }
            } else {
                if (lastPoint.x - currentX > Math.abs(currentY - lastPoint.y)) {
                    if (direction == Direction.Nothing || direction == Direction.MovingLeft || direction == Direction.MovingRight) {
                        direction = Direction.MovingLeft;
                        consumed = true;

                    } else if (direction == Direction.Nothing || direction == Direction.MovingUp || direction == Direction.MovingDown) {
                        if (currentY > lastPoint.y)
                            direction = Direction.MovingDown;
                        else if (currentY < lastPoint.y)
                            direction = Direction.MovingUp;
                    }
                } else if (direction == Direction.Nothing || direction == Direction.MovingUp || direction == Direction.MovingDown) {
                    if (currentY > lastPoint.y)
                        direction = Direction.MovingDown;
                    else if (currentY < lastPoint.y)
                        direction = Direction.MovingUp;
                }
            }

            // startCoordinate is fixed on the first reported move and kept until the next
            // ACTION_DOWN, so a swipe that reverses within its axis still reports the start from
            // the first direction. Continuing the example, it becomes 500 + 60 = 560, and
            // onMoveDown gets (100, 560) and (100, 580).
            if (direction == Direction.MovingDown) {
                if (startCoordinate == 0) { startCoordinate = downPoint.y + slop; }
                // The listener's return value becomes this method's result.
                consumed = listener.onMoveDown(new Point(downPoint.x, startCoordinate), new Point(currentX, currentY));

            } else if (direction == Direction.MovingUp) {
                if (startCoordinate == 0) { startCoordinate = downPoint.y - slop; }
                consumed = listener.onMoveUp(new Point(downPoint.x, startCoordinate), new Point(currentX, currentY));

            } else if (direction == Direction.MovingRight) {
                if (startCoordinate == 0) { startCoordinate = downPoint.x + slop; }
                consumed = listener.onMoveRight(new Point(startCoordinate, downPoint.y), new Point(currentX, currentY));

            } else if (direction == Direction.MovingLeft) {
                if (startCoordinate == 0) { startCoordinate = downPoint.x - slop; }
                consumed = listener.onMoveLeft(new Point(startCoordinate, downPoint.y), new Point(currentX, currentY));

            }

            // On ACTION_UP the final point is first reported as a move, then onRelease follows
            // with the direction the gesture settled on.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                listener.onRelease(new Point(currentX, currentY), direction);
            }

            lastPoint = new Point(currentX, currentY);
        } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
            // Cancel reports the last direction but leaves the state as is; the next ACTION_DOWN
            // resets it.
            listener.onRelease(new Point(currentX, currentY), direction);
        }

        // Other actions count as consumed without any callback.
        return consumed;
    }
}
