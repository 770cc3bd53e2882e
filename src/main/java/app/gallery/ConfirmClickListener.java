package app.gallery;

import android.content.DialogInterface;

import flickr.auth.AuthManager;
import flickr.auth.task.DeletePhotoTask;
import flickr.auth.task.ApiTask;
import app.photo.source.DataStoreSource;
import app.photo.source.ImageSource;

/**
 * Deletes the image on confirm: a web photo through the service, by its owner only, any other at
 * once.
 */
public class ConfirmClickListener implements DialogInterface.OnClickListener {
	public final PhotoActivityBase activity;
	public final ImageSource target;

	public ConfirmClickListener(PhotoActivityBase activity, ImageSource target) {
		this.activity = activity;
		this.target = target;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (target instanceof DataStoreSource) {
			DataStoreSource source = (DataStoreSource) target;
			// Assumes dataSource is an AuthManager; any other type throws ClassCastException.
			StringPair account = ((AuthManager) activity.dataSource).getSession();
			if (account != null) {
				String accountKey = account.key;
				if (accountKey != null) {
					StringPair owner = source.user;
					if (owner != null) {
						String ownerKey = owner.key;
						// only the owner of the image may run the call
						if (ownerKey != null && ownerKey.equals(accountKey)) {
							ServerResponseHandler handler = new ServerResponseHandler(activity);
							AuthManager manager = new AuthManager(handler);
							String id = source.id;
							// The task runs only if both keys are non-null and equal; otherwise
							// nothing is reported.
							manager.new ServiceTask(null).execute(new ApiTask[]{new DeletePhotoTask(manager, id)});
						}
					}
				}
			}
		} else {
			// Only targets that are not DataStoreSource are deleted at once.
			activity.onImageDeleted();
		}
	}
}
