/*
 * Turns touch events on the photo into pinch zoom, panning, depth painting and strength dragging,
 * all by reading and writing shared state on the image activity. While the tools are visible, a
 * move with two or more pointers zooms around the fingers' midpoint and a one-finger move pans;
 * touchMode carries the gesture state from one event to the next. Events not consumed by a pinch
 * paint into the depth bitmap, arm a 1.5 second timer on down, and on up push an undo step and
 * return touchMode to painting.
 */
package app.gallery;

import android.graphics.Canvas;
import android.graphics.PointF;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.quanevex.brilera.ImageViewActivity;
import com.quanevex.brilera.R;

import java.util.Timer;

/**
 * touchMode values: 0 or more holds the pinch baseline, -1 pans, -2 paints, -3 drags to set
 * strength.
 */
public final class PhotoTouchListener implements View.OnTouchListener {
    public final ImageViewActivity activity;

    public PhotoTouchListener(ImageViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        int actionCode = event.getAction();
        boolean handled = false;
        // Position of the first pointer in image space: the screen position shifted by the current
        // pan offset.
        float fingerAx = event.getX(0) + activity.offsetX;
        float fingerAy = event.getY(0) + activity.offsetY;

        if (activity.isToolsVisible() && event.getAction() == MotionEvent.ACTION_MOVE) {
            if (event.getPointerCount() > 1) {
                activity.redo();
                Log.d("Photo 3D", "Multi finger");
                // Compute 2 finger distance: Get finger coordinates
                float fingerBx = event.getX(1) + activity.offsetX;
                float fingerBy = event.getY(1) + activity.offsetY;
                Log.d("Photo 3D", "fingers=" + fingerAx + "," + fingerAy + " " + fingerBx + "," + fingerBy + "  ids" + event.getPointerId(0) + " " + event.getPointerId(1));
                // Twice the finger distance, with the distance floored at 10 so the zoom ratio
                // stays bounded when the fingers nearly touch; fingers 50 apart give 100.
                float twoFingerDist = 2.0f * Math.max(10.0f, activity.vectorLength(fingerAx - fingerBx, fingerAy - fingerBy));

                // Zoom to focus on the central point
                float screenCenterX = 0.5f * (fingerAx + fingerBx);
                float screenCenterY = 0.5f * (fingerAy + fingerBy);

                // First pinch event after any other mode stores distance divided by zoom as the
                // baseline, so later zoom equals current distance over that baseline. Example:
                // zoom 2 and distance value 200 give baseline 100; a later value of 300 gives zoom
                // 3.
                if (activity.touchMode < 0.0f) {
                    activity.touchMode = twoFingerDist / activity.zoom;
                } else {
                    float prevZoom = activity.zoom;
                    // Zoom is clamped to the range 1 to 8.
                    activity.zoom = Math.min(Math.max(1.0f, twoFingerDist / activity.touchMode), 8.0f);
                    // Shifts the offset so the midpoint stays put on screen: with center 100 and
                    // zoom going from 1 to 2, the offset drops by 100.
                    activity.offsetX = screenCenterX * prevZoom - screenCenterX * activity.zoom + activity.offsetX;
                    activity.offsetY = screenCenterY * prevZoom - screenCenterY * activity.zoom + activity.offsetY;
                    // The horizon view shows only at exactly zoom 1, the lower clamp.
                    activity.findViewById(R.id.horizon_view).setVisibility(activity.zoom == 1.0f ? View.VISIBLE : View.GONE);
                    activity.layoutImage(screenCenterX, screenCenterY);
                }
                activity.updateLayout();
                // Records the midpoint as the layout offset; the single-finger branches overwrite
                // it with the finger position.
                activity.layoutOffsetX = screenCenterX;
                activity.layoutOffsetY = screenCenterY;
                handled = true;
            } else {
                // One finger on screen
                Log.d("Photo 3D", "Single finger");
                // Going from pinch to one finger switches to panning and rebases layoutOffset, so the
                // image does not jump.
                if (activity.touchMode >= 0.0f) {
                    activity.touchMode = -1.0f;
                    activity.layoutOffsetX = fingerAx;
                    activity.layoutOffsetY = fingerAy;
                } else if (activity.touchMode == -1.0f) {
                    // Only mode -1 pans; in paint (-2) and strength (-3) modes a one-finger move
                    // is left to the code below.
                    activity.layoutImage(fingerAx, fingerAy);
                    activity.layoutOffsetX = fingerAx;
                    activity.layoutOffsetY = fingerAy;
                }
            }
        }

        if (handled) {
            // A pinch cancels the pending touch timer and skips painting; the method still returns
            // true.
            activity.cancelTouchTimer();
        } else if (actionCode == MotionEvent.ACTION_DOWN || actionCode == MotionEvent.ACTION_MOVE || actionCode == MotionEvent.ACTION_UP) {
            if (activity.touchMode == -2.0f) {
                float x = event.getX();
                float y = event.getY();
                PointF currentPoint = new PointF(x, y);
                // A stroke with no previous point starts at the current point, so its first event
                // draws a dot instead of a line.
                PointF last = activity.lastStrokePoint != null ? activity.lastStrokePoint : currentPoint;
                PointF prevPt = activity.scalePoint(last);
                PointF currPt = activity.scalePoint(currentPoint);
                int color = activity.depthColors[activity.depthLevel];
                // Brush width scales with screen height over 320 and shrinks with zoom: brush 10,
                // height 640 and zoom 2 give width 10.
                int width = (int) (activity.brushSize * activity.screenHeight / 320.0f / activity.zoom);
                Canvas c = new Canvas(activity.depthBitmap);
                activity.maskPaint.setColor(color);
                activity.maskPaint.setStrokeWidth(width);
                // Equal endpoints, as on the first event of a stroke, are drawn as a circle whose
                // diameter is the brush width.
                if (prevPt.x == currPt.x && prevPt.y == currPt.y) {
                    c.drawCircle(prevPt.x, prevPt.y, (float) width / 2.0f, activity.maskPaint);
                } else {
                    c.drawLine(prevPt.x, prevPt.y, currPt.x, currPt.y, activity.maskPaint);
                }
                activity.lastStrokePoint = currentPoint;
                activity.depthImageView.postInvalidate();
                activity.needsProcess = true;
                activity.depthChanged = true;
                // Lifting the finger ends the stroke: the painted result is pushed as an undo step
                // and the last point is cleared, so the next stroke starts fresh.
                if (actionCode == MotionEvent.ACTION_UP) {
                    activity.pushUndo();
                    activity.updateUndoButton();
                    activity.lastStrokePoint = null;
                }
            }
            if (actionCode == MotionEvent.ACTION_DOWN) {
                // In paint mode this is the down point stored just above.
                activity.strokeStartPoint = activity.lastStrokePoint;
                if (activity.touchTimer != null) {
                    activity.touchTimer.cancel();
                }
                // Any earlier timer is cancelled so only one reset task is pending;
                // ImageViewResetTask runs after 1500 ms unless cancelTouchTimer is called first,
                // as on a pinch, an up, or a move of more than 1% of the screen width.
                activity.touchTimer = new Timer();
                activity.touchTimer.schedule(new ImageViewResetTask(activity), 1500L);
            }

            if (actionCode == MotionEvent.ACTION_MOVE) {
                if (activity.touchMode == -3.0f) {
                    float dx = activity.strokeStartPoint.x - event.getX();
                    float dy = activity.strokeStartPoint.y - event.getY();
                    float length = activity.vectorLength(dx, dy);
                    // Strength grows linearly with drag distance from 0.5 at no drag to 50 at half
                    // the screen width, capped there. Example: width 1000 and drag 250 give 250 *
                    // 2 / 1000 * 49.5 + 0.5 = 25.25.
                    activity.threshold = Math.min(50.0f, length * 2.0f / activity.screenWidth * 49.5f + 0.5f);
                    // Each move undoes the previous preview stroke, redraws at the start point
                    // after the threshold change and pushes it again, so one stroke remains.
                    activity.undo();
                    PointF pt = activity.scalePoint(activity.strokeStartPoint);
                    activity.drawStrokeAt(pt.x, pt.y);
                    activity.pushUndo();
                } else {
                    float dx = activity.strokeStartPoint.x - event.getX();
                    float dy = activity.strokeStartPoint.y - event.getY();
                    // A drag longer than 1% of screen width, such as 11 on a 1000-wide screen,
                    // cancels the timer.
                    if (activity.vectorLength(dx, dy) > activity.screenWidth / 100.0f) {
                        activity.cancelTouchTimer();
                    }
                }
            }
            if (actionCode == MotionEvent.ACTION_UP) {
                activity.cancelTouchTimer();
                // Ending a pinch, panned or not, records again the undo step that redo() took off.
                if (activity.touchMode >= -1.0f) {
                    activity.pushUndo();
                }
                activity.strokeStartPoint = null;
                // Every up returns to paint mode (-2).
                activity.touchMode = -2.0f;
            }
        } else {
            return false;
        }
        return true;
    }
}
