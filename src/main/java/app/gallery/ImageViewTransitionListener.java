/*
 * Starts the viewer's image load when the shared-element transition ends or is cancelled. dirty is
 * set before loading, so a second end or cancel callback does not load again. The renderer is set
 * up only when loadImage reports success.
 */
package app.gallery;

import android.transition.Transition;

import com.quanevex.brilera.ImageViewActivity;

public class ImageViewTransitionListener
implements Transition.TransitionListener
{
	public final ImageViewActivity activity;
	
	public ImageViewTransitionListener(ImageViewActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void onTransitionPause(Transition transition) {
	}

	@Override
	public void onTransitionResume(Transition transition) {
	}

	@Override
	public void onTransitionCancel(Transition transition) {
		if(!activity.dirty) {
			activity.dirty = true;
			if(activity.loadImage())
				activity.setupRenderer();
		}
	}

	@Override
	public void onTransitionStart(Transition transition) {}

	@Override
	public void onTransitionEnd(Transition transition) {
			if(!activity.dirty) {
				activity.dirty = true;
				if(activity.loadImage())
					activity.setupRenderer();
			}
    }
}
