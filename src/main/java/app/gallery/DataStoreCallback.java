/*
 * Receives data store responses for the gallery activity and acts on each by its type. A list
 * response fills the web adapter with one item per record, unless the requesting category is no
 * longer current. A text response loads the profile photo through the image loader with a circle
 * transform. Any other response that carries a request context is decoded and stored as a
 * thumbnail. The list and thumbnail paths both end by asking the activity to load the visible
 * thumbnails.
 */
package app.gallery;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import app.photo.source.DataStoreSource;
import app.photo.source.SourceRequest;
import app.net.message.BinaryResponse;
import app.net.message.ListResponse;
import app.net.message.PhotoRecord;
import app.net.message.Response;
import app.net.message.ResponseCallback;
import app.net.message.TextResponse;
import com.quanevex.brilera.PhotoGalleryActivity;
import com.quanevex.brilera.R;
import com.quanevex.brilera.web.WebService;

import java.io.IOException;

public final class DataStoreCallback implements ResponseCallback
{
	public final PhotoGalleryActivity activity;
	
	public DataStoreCallback(PhotoGalleryActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public final void onResult(Response res, Object ctx) {
		Log.d("Photo 3D", "Data store result, error code:"+res.status);
		if(res instanceof ListResponse) {
			Log.d("Photo 3D", "Data store item list");
			
			final ListResponse r = (ListResponse)res;
			
			// The loading bar is hidden before either early return, so it also goes away for a
			// stale page or a response that handleResponse consumes.
			activity.loadingBar.setVisibility(View.GONE);
			
			// A page for a category that is no longer shown is dropped, and the shown one is
			// loaded afresh.
			if(!((PhotoItem)ctx).title.equals(activity.currentCategory.title)) {
				activity.resetAdapter();
				return;
			}
			
			if(activity.handleResponse(res))
				return;
			
			// level counts records from 0 within this page, so each page numbers its items from 0
			// again.
			int level = 0;
			for(PhotoRecord record : r.items) {
				DataStoreSource src = new DataStoreSource(record.id, record.title,
													new StringPair(record.ownerId, record.ownerName),
													WebService.Permission.values()[record.permissionIndex].ordinal() + 1);
				activity.webAdapter.addImage(src, level, record.title, true, false);
				level++;
			}
			
			// A full page of 20 records increments loadMoreCount. Any shorter page, including an
			// empty one, resets it to 0.
			if(r.items.size() == 20)
				activity.webAdapter.loadMoreCount++;
			else
				activity.webAdapter.loadMoreCount = 0;
		} else if(res instanceof TextResponse) {
			final TextResponse r = (TextResponse)res;
			
			if(r.message != null && r.message.length() > 0) {
				ImageView img = (ImageView)activity.findViewById(R.id.profile_photo);
				
				activity.imageLoader
						.load(r.message)
						.transform(new CircleTransform(activity, r))
						.into(img);
			}
			return;
		} else if (ctx != null) {
			Log.d("Photo 3D", "Data store image");
			
			SourceRequest req = (SourceRequest)ctx;
			// The response status is recorded on the request as hits before the response is
			// checked.
			req.hits = res.status;
			
			if(!activity.handleResponse(res)) {
				BinaryResponse binary = (BinaryResponse)res;
				// decodeByteArray returns null for bytes it cannot decode. Nothing is stored then,
				// but the visible thumbnails are still reloaded below.
				Bitmap bmp = BitmapFactory.decodeByteArray(binary.data, 0, binary.data.length);
		
				if(bmp != null) {
					try {
						Log.d("Photo 3D", "Store thumb: "+req.level);
						activity.webAdapter.storeThumbnail(req, bmp);
						activity.webAdapter.notifyDataSetChanged();
					} catch(IOException e) {
						// A thumbnail that cannot be stored counts as failed, so it is not fetched again.
						Log.e("Photo 3D", "Store thumb failed: "+e);
						req.hits = 1;
					}
				}
			}
		} else
			return;
		
		activity.loadVisibleThumbs();
	}
}
