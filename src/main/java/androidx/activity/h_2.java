/*
 * Handles content the soft keyboard commits into a WebView's input connection: it takes the read
 * permission the keyboard grants, then posts a kind-0 UrlFetchTask carrying the content URI to the
 * WebView's message queue.
 */
package androidx.activity;

import android.os.Build;
import android.os.Bundle;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputContentInfo;
import android.webkit.WebView;

import app.tasks.UrlFetchTask;

public final class h_2 {

	public final WebView b;

	public h_2(WebView b, InputConnection c) {
		this.b = b;
	}

	public boolean onCommitContent(InputContentInfo info, int flags, Bundle opts) {
		// The keyboard's content can be read only once the permission it grants is taken
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1 && (flags & InputConnection.INPUT_CONTENT_GRANT_READ_URI_PERMISSION) != 0) {
			try {
				info.requestPermission();
			} catch (Exception e) {
				// A failed permission request returns false, and no task is posted.
				return false;
			}
		}
		b.post(new UrlFetchTask(this, 0, info.getContentUri().toString()));
		return true;
	}

}
