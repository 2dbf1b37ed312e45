/*
 * Network callback that keeps the activity's count of available networks, adding one on each
 * onAvailable and taking one away on each onLost.
 */
package app.webview;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.net.Network;

import app.background.NotificationTask;

import com.syvetro.syvetro.MainActivity;

public final class NetworkTracker extends ConnectivityManager.NetworkCallback {

	public final MainActivity activity;

	public NetworkTracker(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onAvailable(Network n) {
		super.onAvailable(n);
		int availableNetworks = ++activity.availableNetworks;
		// React only when the first network comes back after a failed load
		if (!activity.loadFailed || availableNetworks != 1) {
			return;
		}
		// At exactly one network after a failed load, NotificationTask code 5 runs on the
		// instance's UI thread; loadFailed is cleared even without an instance.
		Activity currentActivity = MainActivity.instance;
		if (currentActivity != null) {
			currentActivity.runOnUiThread(new NotificationTask(5, this));
		}
		activity.loadFailed = false;
	}

	@Override
	public void onLost(Network n) {
		super.onLost(n);
		--activity.availableNetworks;
	}

}
