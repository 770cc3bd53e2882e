/*
 * Passes every touch on its view to onDepthTouch with mode -3, the value PhotoTouchListener treats
 * as strength dragging, and always consumes it.
 */
package app.gallery;

import android.view.MotionEvent;
import android.view.View;

import com.quanevex.brilera.ImageViewActivity;

public final class ZoomTouchListener implements View.OnTouchListener {
    public final ImageViewActivity activity;

    public ZoomTouchListener(ImageViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        activity.onDepthTouch(event, -3.0f);
        return true;
    }
}
