/*
 * Runnable that sets the load image view's alpha to one minus the given value, so an alpha of 0.25
 * leaves the view at 0.75.
 */
package app.gallery;

import com.quanevex.brilera.ImageViewActivity;

public final class AlphaUpdater implements Runnable {
    public final ImageViewActivity.LoadProgressListener owner;
    public final float alpha;

    public AlphaUpdater(ImageViewActivity.LoadProgressListener owner, float alpha) {
        this.owner = owner;
        this.alpha = alpha;
    }

    @Override
    public final void run() {
        owner.activity.loadImageView.setAlpha(1.0f - this.alpha);
    }
}
