// Stand-in for the minified androidx helpers that the app calls: only those members.
package androidx.lifecycle;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.view.inputmethod.InputContentInfo;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import androidx.activity.h_2;

public final class a0_2 {
    public static PermissionRequest K;
    public static int L;
    public static ValueCallback M;
    public static WebChromeClient.FileChooserParams N;

    public static boolean h(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    public static void u0(Drawable drawable, int layoutDirection) {
        drawable.setLayoutDirection(layoutDirection);
    }

    public static void r0(EditorInfo editorInfo, String[] mimeTypes) {
        editorInfo.contentMimeTypes = mimeTypes;
    }

    public static InputConnection D(InputConnection conn, EditorInfo editorInfo, final h_2 listener) {
        return new InputConnectionWrapper(conn, false) {
            @Override
            public boolean commitContent(InputContentInfo info, int flags, Bundle opts) {
                return listener.onCommitContent(info, flags, opts) || super.commitContent(info, flags, opts);
            }
        };
    }
}
