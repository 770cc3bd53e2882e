/*
 * Opens the image viewer for a tapped grid item unless the viewer is already active. It passes the
 * item's thumbnail bytes, its source as a bundle and its level. It starts the viewer under request
 * code 1002 with a shared-element transition from the item's load_image view.
 */
package app.gallery;

import android.app.ActivityOptions;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import androidx.core.app.ActivityOptionsCompat;
import androidx.core.view.ViewCompat;

import app.photo.gallery.adapter.PhotoAdapter;
import app.brilera.p3dio.P3dFile;
import app.photo.source.SourceRequest;
import com.quanevex.brilera.ImageViewActivity;
import com.quanevex.brilera.PhotoGalleryActivity;
import com.quanevex.brilera.R;

import java.io.IOException;

public final class GalleryItemClickListener
implements AdapterView.OnItemClickListener
{
	public final PhotoGalleryActivity activity;
	
	public GalleryItemClickListener(PhotoGalleryActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public final void onItemClick(AdapterView<?> adapter, View grid, int pos, long id) {
		if(!ImageViewActivity.isActive) {
			Log.d("Photo 3D", "startImageViewActivity..");
			
			// The position is stored as -pos-1, so 0 becomes -1 and 3 becomes -4. The value is
			// always negative, unlike the long-click path, which stores pos itself.
			activity.pendingRemoveIndex = -pos-1;
			
			final Intent intent = new Intent(activity, ImageViewActivity.class);
			final PhotoAdapter photoAdapter = (PhotoAdapter)activity.imageGallery.getAdapter();
			final SourceRequest req = photoAdapter.getItem(pos);
			
			try {
				// If the thumbnail cannot be read, the IOException is swallowed and the intent
				// goes out without a thumb extra.
				intent.putExtra("thumb", P3dFile.readAll(photoAdapter.openThumbnail(req)));
			} catch(IOException e) {}
			
			intent.putExtra("image", req.source.toBundle());
			intent.putExtra("id", req.level);
			
			View v = grid.findViewById(R.id.load_image);
			String transitionName = ViewCompat.getTransitionName(v);
			// shared element transition on the thumbnail where supported
			Bundle optsBundle = ActivityOptionsCompat.makeSceneTransitionAnimation(activity, v, transitionName).toBundle();
			
			activity.startActivityForResult(intent, 1002, optsBundle);
			Log.d("Photo 3D", "..startImageViewActivity");
		}
	}
}
