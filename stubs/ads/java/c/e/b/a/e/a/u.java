// Stand-in for the ads SDK's remote ad interface (the ad service is not rebuilt).
package c.e.b.a.e.a;

import android.os.RemoteException;

public interface u {
	/** Destroys the remote ad. */
	void b() throws RemoteException;

	/** Pauses the remote ad. */
	void d() throws RemoteException;
}
