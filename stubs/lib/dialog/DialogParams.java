// Stand-in for the minified androidx alert dialog params: the fields this app sets.
package dialog;

import android.content.Context;
import android.content.DialogInterface;

public class DialogParams {
    public final Context context;
    public CharSequence message, positiveButtonText, negativeButtonText;
    public DialogInterface.OnClickListener positiveButtonListener, negativeButtonListener;

    public DialogParams(Context context) {
        this.context = context;
    }
}
