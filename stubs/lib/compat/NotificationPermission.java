// Stand-in for the minified androidx check of the notification permission.
package compat;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

public final class NotificationPermission {
    public static boolean isGranted(Context context) {
        return context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
    }
}
