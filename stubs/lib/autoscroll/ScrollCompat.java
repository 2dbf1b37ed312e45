// Stand-in for the minified androidx list scroll compat.
package autoscroll;

import android.widget.ListView;

public final class ScrollCompat {
    public static void scrollBy(ListView list, int dy) {
        list.scrollListBy(dy);
    }
}
