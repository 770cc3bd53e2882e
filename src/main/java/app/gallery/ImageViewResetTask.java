/*
 * Runs on the timer's thread and always clears the activity's touch timer first. If a stroke is
 * still pending, it redoes, then draws a fresh stroke at the stroke's start point with threshold
 * 0.5, pushing undo before and after. It then passes UI work to ViewResetTask on the UI thread.
 */
package app.gallery;

import android.graphics.PointF;

import com.quanevex.brilera.ImageViewActivity;

import java.util.TimerTask;

public class ImageViewResetTask
extends TimerTask
{
	public final ImageViewActivity activity;
	
	public ImageViewResetTask(ImageViewActivity activity) {
		super();
		this.activity = activity;
	}
	
	@Override
	public void run()
	{
		activity.touchTimer = null;
		if(activity.lastStrokePoint == null)
			return;
		
		PointF pos = activity.scalePoint(activity.strokeStartPoint);
		activity.redo();
		activity.touchMode = -3.0f;
		activity.lastStrokePoint = null;
		activity.pushUndo();
		activity.threshold = 0.5f;
		activity.drawStrokeAt(pos.x, pos.y);
		activity.pushUndo();
		activity.runOnUiThread(new ViewResetTask(this));
	}
}
