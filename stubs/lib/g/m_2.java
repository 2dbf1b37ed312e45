// Stand-in for the minified androidx menu presenter: l() shows the overflow menu.
package g;

import android.view.View;
import android.widget.PopupMenu;

public class m_2 {
    public final PopupMenu popup;

    public m_2(View anchor) {
        popup = new PopupMenu(anchor.getContext(), anchor);
    }

    public void l() {
        popup.show();
    }
}
