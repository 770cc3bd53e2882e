/*
 * Either uploads a new image from a stream or, when the stream is null, edits the title and
 * permission of an existing image. Tapping the positive button creates an AuthManager that holds
 * the result callback, starts one upload task or a title task plus a permission task, and counts
 * them in pendingResults. The callback dismisses the dialog after the last success or cancels the
 * other tasks on a failure. Dismissing the dialog in any way also cancels whatever is still
 * running.
 */
package app.gallery;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.quanevex.brilera.R;

import java.io.InputStream;

import app.brilera.meta.PhotoMeta;
import app.brilera.meta.PhotoTag;
import flickr.auth.AuthManager;
import flickr.auth.task.ApiTask;
import flickr.auth.task.SetPermsTask;
import flickr.auth.task.UpdateMetaTask;
import flickr.auth.task.UploadTask;
import app.photo.source.DataStoreSource;
import app.photo.source.ImageSource;
import app.net.message.Response;
import app.net.message.ResponseCallback;

public class UploadDialog extends AlertDialog
{
	public UploadListener listener;
	public InputStream imageStream;
	public ImageSource image;
	public View dialogView;
	public EditText titleEdit;
	public Spinner permissionSpinner;
	/**
	 * Holds the AuthManager while requests run; non-null means busy, which locks the title and the
	 * positive button.
	 */
	public PhotoMeta uploadTask;
	/**
	 * Running ServiceTasks, kept here so cancelTasks can stop them.
	 */
	public PhotoTag[] uploadTasks;
	public int pendingResults;

	@SuppressLint("InflateParams")
	public UploadDialog(Context context,InputStream stream,ImageSource image,UploadListener listener){
		super(context,THEME_HOLO_DARK);
		this.imageStream=stream;
		this.image=image;
		this.listener=listener;
		setTitle((imageStream != null) ?R.string.upload :R.string.image_prefs);

		setOnDismissListener(new DialogInterface.OnDismissListener(){

				@Override
				public void onDismiss(DialogInterface dialogInterface){
					cancelTasks(UploadDialog.this);
				}
			});

		LayoutInflater inflater=LayoutInflater.from(getContext());
		dialogView=inflater.inflate(R.layout.upload,null);
		setView(dialogView);
		// The empty listeners make both buttons exist. Cancel still dismisses the dialog, and the
		// dismiss listener then cancels the tasks.
		setButton(BUTTON_NEGATIVE,"Cancel",new DialogInterface.OnClickListener(){

				@Override
				public void onClick(DialogInterface p1,int p2){
				}
			});
		setButton(BUTTON_POSITIVE,(imageStream != null) ?"Upload" :"Edit",new DialogInterface.OnClickListener(){

				@Override
				public void onClick(DialogInterface p1,int p2){
				}
			});
		permissionSpinner=(Spinner) dialogView.findViewById(R.id.permission);
		ArrayAdapter<CharSequence> adapter=ArrayAdapter.createFromResource(context,R.array.perm_entries,android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		permissionSpinner.setAdapter(adapter);
		titleEdit=(EditText) dialogView.findViewById(R.id.title);

		if (image.getName() != null){
			titleEdit.setText(image.getName());
		}
		// The watcher is attached after the initial setText because getButton, which
		// updateButtonState calls, returns null until the dialog has been created.
		titleEdit.addTextChangedListener(new TextWatcher(){

				@Override
				public void beforeTextChanged(CharSequence charSequence,int i,int i2,int i3){
				}

				@Override
				public void onTextChanged(CharSequence charSequence,int i,int i2,int i3){
				}

				@Override
				public void afterTextChanged(Editable editable){
					updateButtonState();
				}
			});
		int privacy= -1;
		if (image instanceof DataStoreSource){
			int permission=((DataStoreSource) image).permission;
			// Permission values in spinner order
			int[] perms=new int[]{1,2,4,3,5};
			for (int i=0; i < perms.length; i++){
				if (perms[i] == permission){
					privacy=i;
					break;
				}
			}
		} else{
			// Position 1 maps to permission 2, the same value getPermission returns for an unknown
			// position.
			privacy=1;
		}
		permissionSpinner.setSelection(privacy);
	}

	/**
	 * Each entry is nulled once cancelled, so a later call, such as the dismiss that follows the
	 * callback's own cancel, skips it.
	 */
	public static void cancelTasks(UploadDialog dialog){
		if (dialog.uploadTasks != null){
			for (int i=0; i < dialog.uploadTasks.length; i++){
				if (dialog.uploadTasks[i] != null){
					((AuthManager.ServiceTask) dialog.uploadTasks[i]).cancel(true);
					dialog.uploadTasks[i]=null;
				}
			}
		}
	}

	public int getPermission(){
		// Maps the spinner position to its permission value
		switch (permissionSpinner.getSelectedItemPosition()){
			case 0: return 1;
			case 1: return 2;
			case 2: return 4;
			case 3: return 3;
			case 4: return 5;
		}
		return 2;
	}

	public void updateButtonState(){
		boolean busy=uploadTask != null;
		getButton(BUTTON_POSITIVE).setEnabled((titleEdit.length() > 0) && !busy);
		titleEdit.setEnabled(!busy);
	}
	@Override 
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// Replacing the click handler on the button itself, after super.onCreate has created it,
		// keeps the dialog open while requests run, since AlertDialog's default handler dismisses
		// on click.
		getButton(BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View view){
					ResponseCallback callback=new ResponseCallback(){
						@Override
						public void onResult(Response result,Object userData){
							boolean ok=true;
							// Status 0 is success. The dialog is dismissed once every request has
							// succeeded. A failure cancels the others and unlocks the controls, so
							// the user can try again.
							if (result.status == Response.STATUS_OK){
								// Earlier successes only count down, and the last one, e.g. the
								// second of the two edit requests, does the success handling.
								if (--pendingResults > 0){
									return;
								}
								Toast toast=Toast.makeText(getContext(),(imageStream != null) ?
								"Image uploaded" :"Preferences saved",Toast.LENGTH_LONG);
								toast.show();
								uploadTask=null;
								cancelTasks(UploadDialog.this);
								dismiss();
								listener.onResult(ok);
							} else{
								Toast toast=Toast.makeText(getContext(),(imageStream != null) ?
								"Image upload failed" :"Preference save failed",Toast.LENGTH_LONG);
								toast.show();
								ok=false;
								uploadTask=null;
								cancelTasks(UploadDialog.this);
								dialogView.findViewById(R.id.progress).setVisibility(View.GONE);
								updateButtonState();
								listener.onResult(ok);
							}
						}
					};
					// uploadTask is set before updateButtonState below, so the controls lock at
					// once.
					uploadTask=new AuthManager(callback);
					dialogView.findViewById(R.id.progress).setVisibility(View.VISIBLE);
					if (imageStream != null){
						uploadTasks=new PhotoTag[1];
						AuthManager manager=(AuthManager) uploadTask;
						AuthManager.ServiceTask task=manager.new ServiceTask(null);
						task.execute(new ApiTask[]{new UploadTask(manager,imageStream,
							titleEdit.getText().toString(),getPermission())});
						uploadTasks[0]=task;
					} else{
						// Edits send two independent requests, and both must succeed before the
						// dialog closes.
						uploadTasks=new PhotoTag[2];
						AuthManager manager=(AuthManager) uploadTask;
						AuthManager.ServiceTask metaTask=manager.new ServiceTask(null);
						metaTask.execute(new ApiTask[]{new UpdateMetaTask(manager,image.getId(),titleEdit.getText().toString())});
						uploadTasks[0]=metaTask;
						AuthManager.ServiceTask permsTask=manager.new ServiceTask(null);
						permsTask.execute(new ApiTask[]{new SetPermsTask(manager,image.getId(),getPermission())});
						uploadTasks[1]=permsTask;
					}
					pendingResults=uploadTasks.length;
					updateButtonState();
				}

			});
		// Sets the first enabled state from the title the constructor filled in.
		updateButtonState();
	}

	public interface UploadListener
	{
		void onResult(boolean ok);
	}
}
