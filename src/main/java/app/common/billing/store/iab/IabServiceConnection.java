/*
 * Passes the billing service's binder to its provider on connect. On disconnect it clears the
 * provider's service and connected, which turns isReady false while bound stays set.
 */
package app.common.billing.store.iab;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

public final class IabServiceConnection implements ServiceConnection {
	public final IabBillingProvider provider;

	public IabServiceConnection(IabBillingProvider provider) {
		this.provider = provider;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		provider.onConnected(binder);
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		provider.service = null;
		provider.connected = false;
	}
}
