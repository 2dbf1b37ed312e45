// Stand-in for the minified androidx action menu view: only the members this app calls.
package androidx.appcompat.widget;

import android.content.Context;
import android.widget.LinearLayout;

import g.m_2;

public class ActionMenuView extends LinearLayout {
    public m_2 mPresenter;

    public ActionMenuView(Context context) {
        super(context);
    }
}
