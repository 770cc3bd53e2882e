package com.quanevex.brilera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import app.photo.depth.DepthData;

/**
 * Draws the depth data's horizon (offsetX down the photo's frame) and strength (across it), where
 * ImageViewActivity.updateLayout places its bars.
 */
public class HorizonView extends View {
	public DepthData depthData;
	public Paint paint = new Paint();

	public HorizonView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(context.getColor(R.color.horizon));
		paint.setStrokeWidth(3);
	}

	public void setDepthData(DepthData depthData) {
		this.depthData = depthData;
	}

	@Override
	public void onDraw(Canvas canvas) {
		if (depthData == null) {
			return;
		}
		// The photo's frame and this view share their parent's origin: the lines go on the photo.
		View frame = getRootView().findViewById(R.id.edit_image_frame);
		float y = frame.getTop() + frame.getHeight() * depthData.offsetX;
		float x = frame.getLeft() + frame.getWidth() * depthData.strength;
		canvas.drawLine(frame.getLeft(), y, frame.getRight(), y, paint);
		canvas.drawLine(x, y, x, frame.getBottom(), paint);
	}
}
