// Stand-in for the minified androidx alert dialog builder: builds a platform AlertDialog.
package dialog;

import android.app.AlertDialog;
import android.content.Context;

public class DialogBuilder {
    public final DialogParams params;

    public DialogBuilder(Context context) {
        params = new DialogParams(context);
    }

    public AlertDialog create() {
        DialogParams p = params;
        return new AlertDialog.Builder(p.context)
                .setMessage(p.message)
                .setPositiveButton(p.positiveButtonText, p.positiveButtonListener)
                .setNegativeButton(p.negativeButtonText, p.negativeButtonListener)
                .create();
    }
}
