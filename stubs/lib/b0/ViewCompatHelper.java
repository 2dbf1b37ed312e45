// Stand-in for the minified androidx ViewCompat's static view map.
package b0;

import java.util.WeakHashMap;

public final class ViewCompatHelper {
    public static WeakHashMap viewMap = new WeakHashMap();
}
