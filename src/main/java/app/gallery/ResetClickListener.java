/*
 * On click, pushes an undo step before resetting the depth map, so the state before the reset can
 * be restored; then flags reprocessing and repaints.
 */
package app.gallery;

import android.view.View;

import com.quanevex.brilera.ImageViewActivity;

public final class ResetClickListener implements View.OnClickListener {
    public final ImageViewActivity activity;

    public ResetClickListener(ImageViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        activity.pushUndo();
        activity.resetDepth();
        activity.needsProcess = true;
        activity.depthImageView.postInvalidate();
        activity.updateUndoButton();
    }
}
