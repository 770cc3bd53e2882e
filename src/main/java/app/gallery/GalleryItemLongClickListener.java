package app.gallery;

import android.view.View;
import android.widget.AdapterView;

import com.quanevex.brilera.PhotoGalleryActivity;

public final class GalleryItemLongClickListener
implements AdapterView.OnItemLongClickListener
{
	public final PhotoGalleryActivity activity;
	
	public GalleryItemLongClickListener(PhotoGalleryActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public final boolean onItemLongClick(AdapterView<?> adapter, View grid, int pos, long id) {
		// Stores the raw, non-negative position for the options menu; returning false leaves the
		// long press unconsumed.
		activity.pendingRemoveIndex = pos;
		// The toolbar's overflow opens only with an item in it: the menu is rebuilt first, which
		// adds "Remove image", then opened on the next frame, where its preparation adds it again.
		activity.invalidateOptionsMenu();
		activity.getWindow().getDecorView().postOnAnimation(() -> {
			activity.pendingRemoveIndex = pos;
			activity.openOptionsMenu();
		});
		return false;
	}
}
