// Stand-in for the minified androidx auto-scroll state of a list.
package autoscroll;

import android.view.View;
import android.widget.ListView;

public class FlingState {
    public boolean running, start, sendCancel;
    public FlingScroller scroller = new FlingScroller();
    public View view;
    public ListView axis;
    public int direction;

    public boolean isScrolling() {
        return axis.canScrollList(direction);
    }
}
