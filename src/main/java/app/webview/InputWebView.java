/*
 * Web view owned by the main activity whose keyboard connection advertises image content types.
 */
package app.webview;

import android.content.Context;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.webkit.WebView;

import androidx.activity.h_2;
import androidx.lifecycle.a0_2;

import com.syvetro.syvetro.MainActivity;

public final class InputWebView extends WebView {

	public final MainActivity activity;

	public InputWebView(MainActivity activity, Context context) {
		super(context);
		this.activity = activity;
	}

	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
		InputConnection conn = super.onCreateInputConnection(outAttrs);
		// Allow images to be committed from the keyboard
		a0_2.r0(outAttrs, new String[] {"image/*"});
		// A connection from the superclass is wrapped by a0_2.D with an h_2 tied to this view; a
		// null one is returned as is.
		return conn != null ? a0_2.D(conn, outAttrs, new h_2(this, conn)) : conn;
	}

}
