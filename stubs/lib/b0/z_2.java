// Stand-in for the minified androidx ViewCompat: post on the next animation frame.
package b0;

import android.view.View;

public final class z_2 {
    public static void m(View view, Runnable action) {
        view.postOnAnimation(action);
    }
}
