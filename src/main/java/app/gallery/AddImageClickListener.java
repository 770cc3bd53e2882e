/*
 * Handles the gallery's add-image button. While the activity's device adapter holds fewer than 50
 * items, it opens the system picker for external images; at 50 or more it only shows a long toast.
 */
package app.gallery;

import android.content.Intent;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Toast;

import com.quanevex.brilera.PhotoGalleryActivity;

public final class AddImageClickListener
implements View.OnClickListener
{
	public final PhotoGalleryActivity activity;
	
	public AddImageClickListener(PhotoGalleryActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public final void onClick(View v) {
		if(activity.deviceAdapter.getCount() >= 50) {
			Toast.makeText(activity, "Too many images, remove one before adding more",
						   Toast.LENGTH_LONG).show();
		} else {
			Intent intent = new Intent(Intent.ACTION_PICK,
							   			 MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			
			// The picked image comes back to the activity's onActivityResult under request code
			// 1001.
			activity.startActivityForResult(intent, 1001);
		}
	}
}
