/*
 * Dialog listener that opens the system screen for this app's background data restriction
 * settings, building the package URI from the activity's package name, whichever button was
 * clicked.
 */
package app.webview;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.syvetro.syvetro.MainActivity;

public final class DataSaverSettingsListener implements DialogInterface.OnClickListener {

	public final MainActivity activity;

	public DataSaverSettingsListener(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		Intent intent = new Intent(Settings.ACTION_IGNORE_BACKGROUND_DATA_RESTRICTIONS_SETTINGS, Uri.parse("package:" + activity.getPackageName()));
		activity.startActivity(intent);
	}

}
