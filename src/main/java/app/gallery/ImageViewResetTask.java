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
		ImageViewActivity host = activity;
		
		// Clears the timer reference first so a new one can be scheduled, even when no stroke is
		// pending.
		host.touchTimer = null;
		if(host.lastStrokePoint == null)
			return;
		
		// The start point is scaled before redo and the state changes below.
		PointF pos = host.scalePoint(host.strokeStartPoint);
		host.redo();
		host.touchMode = -3.0f;
		host.lastStrokePoint = null;
		// Undo is pushed both before and after the small-brush stroke, so the stroke can be undone
		// on its own.
		host.pushUndo();
		host.threshold = 0.5f;
		host.drawStrokeAt(pos.x, pos.y);
		host.pushUndo();
		host.runOnUiThread(new ViewResetTask(this));
	}
}
