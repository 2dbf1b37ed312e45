// Stand-in for the minified androidx permission compat: check and request.
package r;

import android.app.Activity;
import android.content.Context;

public final class c_2 {
    public static int a(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }

    public static void b(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
