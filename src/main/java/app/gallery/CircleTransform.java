/*
 * Picasso transformation that draws an image into a new, initially transparent bitmap clipped to a
 * centred circle, so only the disc stays visible, and caches each item's result under its own key.
 */
package app.gallery;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;

import com.squareup.picasso.Transformation;

import com.quanevex.brilera.PhotoGalleryActivity;

import app.net.message.TextResponse;

public class CircleTransform implements Transformation
{
	public final TextResponse item;

	public CircleTransform(PhotoGalleryActivity activity,TextResponse item){
		this.item=item;
	}

	@Override 
	public Bitmap transform(Bitmap src){
		int w=src.getWidth();
		int h=src.getHeight();

		Bitmap out=Bitmap.createBitmap(w,h,Bitmap.Config.ARGB_8888);
		Path circle=new Path();
		// The radius is half the shorter side, so the circle fits a wide or a tall source.
		circle.addCircle(w/2,h/2,Math.min(w,h)/2,Path.Direction.CCW);

		Canvas c=new Canvas(out);
		c.clipPath(circle);
		c.drawBitmap(src,0,0,null);
		// Picasso expects the input to be recycled when a different bitmap is returned, so src
		// must not be used after this.
		src.recycle();

		return out;
	}


	@Override 
	public String key(){

		// Building the key from item.message keeps the circular bitmaps of different items apart
		// in Picasso's cache.
		return new StringBuilder("circle").append(item.message).toString();
	}

}
