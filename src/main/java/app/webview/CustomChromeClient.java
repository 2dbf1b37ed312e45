/*
 * Chrome client for the main activity's web view. It supplies a launcher-icon video poster,
 * swallows console messages, holds back file choosing and page media access until permissions are
 * held, and shows fullscreen video over the window's decor view. File chooser and permission
 * requests keep their callback and parameters in static fields of a0_2, which are cleared only on
 * the paths that finish here. When checks fail, the deferral uses request code 3 for the chooser
 * and 1 for media. onShowCustomView saves the UI flags and orientation that onHideCustomView
 * restores.
 */
package app.webview;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.lifecycle.a0_2;

import com.syvetro.syvetro.MainActivity;
import com.syvetro.syvetro.R;

import java.util.ArrayList;

public final class CustomChromeClient extends WebChromeClient {

	public WebChromeClient.CustomViewCallback customViewCallback;
	public View customView;
	public final MainActivity activity;
	/**
	 * Orientation requested before fullscreen, put back in onHideCustomView.
	 */
	public int savedOrientation;
	/**
	 * Decor view UI flags from before fullscreen, put back the same way.
	 */
	public int savedUiVisibility;

	public CustomChromeClient(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public Bitmap getDefaultVideoPoster() {
		if (activity == null) {
        	return null;
       	}
       	return BitmapFactory.decodeResource(activity.getApplicationContext().getResources(), R.mipmap.ic_nchat_launcher);
	}

	@Override
	public void onProgressChanged(WebView view, int progress) {
	}

	@Override
	public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
		// True marks each console message as handled, so the web view does not log it itself.
		return true;
	}

	@Override
	public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> valueCallback, WebChromeClient.FileChooserParams parms) {
		a0_2.M = valueCallback;
		a0_2.N = parms;
		// All three checks must return 0 for the chooser to open now; the static copies are then
		// cleared because nothing is left pending.
		if (r.c_2.a(activity, "android.permission.READ_EXTERNAL_STORAGE") == 0
				&& r.c_2.a(activity, "android.permission.WRITE_EXTERNAL_STORAGE") == 0
				&& r.c_2.a(activity, "android.permission.CAMERA") == 0) {
			activity.openFileChooser(valueCallback, parms);
			a0_2.M = null;
			a0_2.N = null;
		} else {
			// The chooser is opened once the permission result arrives
			r.c_2.b(activity, new String[] {"android.permission.READ_EXTERNAL_STORAGE",
					"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.CAMERA"}, 3);
		}
		return true;
	}

	@Override
	public void onPermissionRequest(PermissionRequest permissionRequest) {
		a0_2.K = permissionRequest;
		a0_2.L = 0;
		// Held permissions count toward L; the missing ones are asked for in one request
		ArrayList<String> missing = new ArrayList<>();
		for (String permission : permissionRequest.getResources()) {
			switch (permission) {
				case "android.webkit.resource.VIDEO_CAPTURE": {
					if (r.c_2.a(activity, "android.permission.CAMERA") != 0) {
						missing.add("android.permission.CAMERA");
					} else {
						a0_2.L++;
					}
					break;
				}
				case "android.webkit.resource.AUDIO_CAPTURE": {
					if (r.c_2.a(activity, "android.permission.RECORD_AUDIO") != 0) {
						missing.add("android.permission.RECORD_AUDIO");
					} else {
						a0_2.L++;
					}
				}
			}
		}
		// Example: a page asks for video and audio with only the camera held, so RECORD_AUDIO goes
		// into missing, L stays at 1 and the request goes out with code 1. With both held, L
		// reaches 2 and is reset here before everything is granted.
		if (missing.isEmpty()) {
			a0_2.K = null;
			a0_2.L = 0;
			permissionRequest.grant(permissionRequest.getResources());
		} else {
			r.c_2.b(activity, missing.toArray(new String[0]), 1);
		}
	}

	@Override
	public void onShowCustomView(final View view, final WebChromeClient.CustomViewCallback callback) {
		View _customView = customView;
		// A second show while a view is up removes the current one and does not show the new view.
		if (_customView != null) {
			onHideCustomView();
		} else {
			// Fullscreen video: lay the view over the decor view and hide the system bars
			customView = view;
			savedUiVisibility = activity.getWindow().getDecorView().getSystemUiVisibility();
			savedOrientation = activity.getRequestedOrientation();
			customViewCallback = callback;
			FrameLayout decor = (FrameLayout) activity.getWindow().getDecorView();
			decor.addView(customView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
			activity.getWindow()
                	.getDecorView()
                	.setSystemUiVisibility(
                        	View.SYSTEM_UI_FLAG_IMMERSIVE
                                	| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                	| View.SYSTEM_UI_FLAG_FULLSCREEN
                            	| View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            	| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            	| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		}
	}

	@Override
	public void onHideCustomView() {
		((FrameLayout) activity.getWindow().getDecorView()).removeView(customView);
		customView = null;
		activity.getWindow().getDecorView().setSystemUiVisibility(savedUiVisibility);
		activity.setRequestedOrientation(savedOrientation);
		customViewCallback.onCustomViewHidden();
		customViewCallback = null;
	}

}
