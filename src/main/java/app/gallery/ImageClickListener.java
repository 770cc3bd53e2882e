/*
 * Click handler that calls undo on the image activity for every click, whatever view was pressed.
 */
package app.gallery;

import android.view.View;

import com.quanevex.brilera.ImageViewActivity;

public final class ImageClickListener implements View.OnClickListener {
    public final ImageViewActivity activity;

    public ImageClickListener(ImageViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        activity.undo();
    }
}
