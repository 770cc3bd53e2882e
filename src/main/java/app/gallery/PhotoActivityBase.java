package app.gallery;

import android.view.ViewConfiguration;
import androidx.appcompat.app.AppCompatActivity;
import android.widget.Toast;

import app.brilera.meta.PhotoMeta;
import app.net.message.Response;
import app.util.helpers.Helpers;

import java.lang.reflect.Field;

/**
 * Base class for photo 3D activities
 */
public abstract class PhotoActivityBase extends AppCompatActivity {
	public PhotoMeta dataSource;

	/**
	 * Handle response from server
	 * 
	 * @param result
	 * @return true if the result was an error and has been reported
	 */
	public boolean handleResponse(Response result) {
		// errorCode 300 or higher means the server replied with an error; lower codes mean a
		// connection failure.
		if (result.status != Response.STATUS_OK) {
			if (result.errorCode >= 300) {
				Toast.makeText(getApplicationContext(), Helpers.newBuilderWith("Error in reading from server\r\n").append(result.errorCode).append(" ").append(result.errorMessage).toString(), Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(getApplicationContext(), "Failed to connect to server.", Toast.LENGTH_LONG)
						.show();
			}
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Clears the permanent menu key flag of ViewConfiguration via reflection.
	 */
	public void disablePermanentMenuKey() {
		try {
			ViewConfiguration config = ViewConfiguration.get(this);
			// A private field read by reflection; any failure is swallowed and the flag stays as
			// it was.
			Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
			if (menuKeyField != null) {
				menuKeyField.setAccessible(true);
				menuKeyField.setBoolean(config, false);
			}
		} catch (Exception ex) {
			// Ignore
		}
	}

	/**
	 * Does nothing by default.
	 */
	public void onImageDeleted() {
		
	}
}
