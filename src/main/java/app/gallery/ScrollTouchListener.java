/*
 * Passes every touch on its view to onDepthTouch with the mode value -4 and always reports the
 * event as consumed.
 */
package app.gallery;

import android.view.MotionEvent;
import android.view.View;

import com.quanevex.brilera.ImageViewActivity;

public final class ScrollTouchListener implements View.OnTouchListener {
    public final ImageViewActivity activity;

    public ScrollTouchListener(ImageViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        activity.onDepthTouch(event, -4.0f);
        return true;
    }
}
