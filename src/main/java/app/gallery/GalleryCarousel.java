/*
 * Keeps one bitmap per blur level plus a base image, and builds the bitmap shown for a level on
 * demand, downscaling it more the farther that level lies from the focus level. Bitmaps are stored
 * by setLevelBitmap and cleared by reset, both locking the blurLevels array. A change of focus
 * queues a PageLoaderTask on the view's event queue. setScreenSize must run before onMeasure or
 * levelToPoint, which read the sizes it sets.
 */
package app.gallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.Log;

import app.photo.depth.DepthData;
import app.photo.depth.Size;
import app.brilera.p3dio.P3dFile;
import app.render.gl.PhotoGLView;
import lombok.Getter;

public class GalleryCarousel extends PhotoGLView
{
	public static final int DEFAULT_INDEX=0;
	public PhotoRenderer photoRenderer;
	public DepthData depthMap;
	public float blurOffset;
	public float extraOffset;
	public Bitmap baseImage;
	public final Bitmap[] blurLevels;
	/**
	 * -1000 is the sentinel for no focus; while it holds, getLevelBitmap adds no distance-based
	 * blur.
	 */
	@Getter public float focusLevel=-1000;
	public boolean dirty;
	@Getter public Size screenSize;
	@Getter public Size imageSize;
	public float[] rotation=new float[3];
	public float zoom=1;
	public GalleryCarousel(Context context,int levels,PhotoRenderer renderer){
		super(context,renderer);
		this.photoRenderer=renderer;
		photoRenderer.carousel=this;
		blurLevels=new Bitmap[levels+1];
		depthMap=new DepthData(null,0.5f,levels-1);
	}
	/**
	 * A negative pos selects the base image and is then treated as level 0. With a focus set, the
	 * blur level is blurOffset plus 1 plus the distance to the focus, e.g. pos 3, focus 1 and
	 * blurOffset 0 give 3. A total of 0 returns the stored bitmap unchanged.
	 */
	public final Bitmap getLevelBitmap(int pos){
		Bitmap bitmap;
		float offset;
		if (pos<0){
			offset=0;
			bitmap=baseImage;
			pos=0;
		} else{
			bitmap=blurLevels[pos];
			offset=0;
		}
		if (focusLevel!=-1000){
			offset=1+Math.abs(pos-focusLevel);
		}
		float level=this.blurOffset+offset;
		if (level==0){
			return bitmap;
		}
		// With a focus set, the focused level comes back sharp, except level 0, which takes the
		// composite path below.
		if (focusLevel!=pos||pos==0){
			if (bitmap!=null){
				// Level 0 with a focus builds a composite: a heavy blur b1 brought to image size,
				// with a light blur b2 drawn over it at a per-row alpha.
				if (pos==0&&focusLevel!=-1000){
					Bitmap b1=blurBitmap(blurLevels[pos],blurLevels.length+blurOffset);
					Bitmap b2=blurBitmap(blurLevels[pos],1+this.blurOffset);
					Size size=this.imageSize;
					int i;
					Bitmap b3;
					if (b1.getWidth()==size.width&&b1.getHeight()==size.height){
						b3=b1.copy(Bitmap.Config.ARGB_8888,true);
					} else{
						b3=Bitmap.createScaledBitmap(b1,size.width,size.height,true);
					}
					Canvas c=new Canvas(b3);
					Paint p=new Paint();
					p.setFilterBitmap(true);
					c.drawBitmap(b1,new Rect(0,0,b1.getWidth(),(int)(b1.getHeight() * depthMap.offsetX)),new Rect(0,0,b3.getWidth(),(int)(b3.getHeight() * depthMap.offsetX)),p);
					float mW=depthMap.offsetX;
					float mH=depthMap.offsetY;
					int width=b2.getWidth();
					int height=b2.getHeight();
					int[] pixels;
					
					pixels=new int[width * height];
					int offY=(int)(mW * height);
					b2.getPixels(pixels,0,width,0,0,width,height);
					int index=0;
					// With height 100 and offsetX 0.5, rows above 50 get depth 0 and lower rows
					// ramp up to offsetY. For row 75 with offsetY 4, focus 0 and five slots, depth
					// is 2 and alpha is 255 - 255*2/4, or 127.
					for (i=0; i < height; i++){
						// Fade each row by its depth distance from the focus level
						float f2=(i < offY) ? 0 : (((float)i - (float)offY) * mH / (float)(height - offY));
						int alpha=(int)(255f - 255f * Math.abs(f2 - focusLevel) / (blurLevels.length - 1));
						for (int j=0; j < width; j++){
							pixels[index]=(pixels[index] & 0x00ffffff)|(alpha << 24);
							index++;
						}
					}
					Bitmap out=Bitmap.createBitmap(pixels,width,height,Bitmap.Config.ARGB_8888);
					c.drawBitmap(out,new Rect(0,0,out.getWidth(),out.getHeight()),new Rect(0,0,b3.getWidth(),b3.getHeight()),p);
					bitmap=b3;
				} else{
					bitmap=blurBitmap(blurLevels[pos],level);
				}
				if (bitmap!=null&&blurLevels[pos]!=null){
					System.gc();
					// Scales the downscaled result back up to the level's stored size, which is
					// what turns the shrinking into blur.
					bitmap=Bitmap.createScaledBitmap(bitmap,blurLevels[pos].getWidth(),blurLevels[pos].getHeight(),true);
				}
			}
		}
		return bitmap;
	}
	public void setFocusLevel(float focusLevel){
		if (focusLevel!=this.focusLevel){
			this.focusLevel=focusLevel;
			queueEvent(new PageLoaderTask(this));
		}
	}
	public void reset(Bitmap fullImage){
		setFocusLevel(-1000);
		photoRenderer.setFullBitmap(fullImage);
		requestRender();
		synchronized (blurLevels){
			dirty=false;
			// Free loaded Levels
			for (int i=0; i < blurLevels.length; i++){
				if (blurLevels[i]!=null){
					blurLevels[i]=null;
				}
			}
			baseImage=null;
		}
	}
	public final Bitmap blurBitmap(Bitmap map,float level){
		if (map==null){
			return null;
		}
		Log.d("Photo 3D","blur"+level+" size:"+map.getWidth()+" x "+map.getHeight());
		float divider=1.5f;
		int w=map.getWidth();
		int h=map.getHeight();
		// Each pass scales from the original w and h, so the result is the original size divided
		// by the last divider reached. Level 3 runs 1.5 and 2.5 and ends at w/2.5; any level below
		// 1.5 returns the input unchanged.
		for (; divider <= level; divider++){
			// Free memory
			System.gc();
			// Scaling the bitmap down (it is scaled back up later) acts as a
			// 'blur' effect
			map=Bitmap.createScaledBitmap(map,(int)(w / divider),(int)(h / divider),true);
		}

		return map;
	}
	/**
	 * Normalises level by length - 1, then turns it into a pan offset over the part of the image
	 * that exceeds the screen. Level 0 gives -0.5 times that excess on each axis.
	 */
	public PointF levelToPoint(float level){
		level=level / (blurLevels.length - 1);
		return new PointF((rotation[0]*level-0.5f)*(imageSize.width - screenSize.width),
				(rotation[1]*level-0.5f)*(imageSize.height - screenSize.height));
	}
	/**
	 * An offsetX below 1 counts as depth without looking at data; otherwise any nonzero byte
	 * counts, and a null array does not.
	 */
	public boolean hasDepthData(){
		if (depthMap.offsetX < 1){
			return true;
		}
		if (depthMap.data == null){
			return false;
		}
		for (byte b : depthMap.data){
			if (b!=0){
				return true;
			}
		}
		return false;
	}

	public void setLevelBitmap(int position,Bitmap bitmap){
		synchronized (blurLevels){
			if (position < 0){
				baseImage=bitmap;
			} else{
				blurLevels[position]=bitmap;
			}
		}
	}
	public void setPaused(boolean paused){
		
	}
	public void setScreenSize(int width,int height){
		this.screenSize=new Size(width,height);
		this.imageSize=P3dFile.scaledSize(width,height);
		Log.d("Photo 3D","Screen size: "+width+" x "+height);
		Log.d("Photo 3D","Image size: "+imageSize.width+" x "+imageSize.height);
	}
	@Override
	public void onMeasure(int widthMeasureSpec,int heightMeasureSpec){
		setMeasuredDimension(screenSize.width,screenSize.height);
	}

	@Override
	public void postInvalidate(){
		super.postInvalidate();
		requestRender();
	}
}
