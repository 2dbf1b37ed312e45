// Stand-in for the minified androidx drawable compat: the theme check.
package v;

import android.graphics.drawable.Drawable;

public final class b_2 {
    public static boolean b(Drawable drawable) {
        return drawable.canApplyTheme();
    }
}
