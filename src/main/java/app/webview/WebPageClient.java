/*
 * Page client that switches between the web view and the relativeLayout wrapper as the home page
 * loads or fails. Starting either site URL shows the web view and hides the wrapper. A main-page
 * error does the reverse and sets loadFailed, which blocks repeat handling until a reload or
 * NetworkTracker clears it. Links to the site's hosts stay in the view; others go to an external
 * app.
 */
package app.webview;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.syvetro.syvetro.MainActivity;
import com.syvetro.syvetro.R;

public final class WebPageClient extends WebViewClient {

	public final MainActivity activity;

	public WebPageClient(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap bmp) {
		if ((url.equalsIgnoreCase(MainActivity.siteUrl))
				|| (url.equalsIgnoreCase(MainActivity.cyrillicSiteUrl))) {
			if (MainActivity.instance != null) {
				View webView = MainActivity.webView;
				if (webView != null) {
					webView.setVisibility(View.VISIBLE);
				}
			}
			Activity _instance = MainActivity.instance;
			if (_instance != null) {
				View wrapper = _instance.findViewById(R.id.relativeLayout);
				wrapper.setEnabled(false);
				wrapper.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onPageFinished(WebView view, String url) {
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// With no view, URL or non-empty host the result is false, so the web view loads the URL
		// itself.
		if ((view != null) && (url != null) && (Uri.parse(url).getHost() != null) && (Uri.parse(url).getHost().length() != 0)) {
			String host = Uri.parse(url).getHost();
			String siteHost = Uri.parse(MainActivity.siteUrl).getHost();
			// Example: with a siteUrl host of a.com, both a.com and m.a.com stay in the view,
			// while ba.com goes out because the suffix check needs the leading dot.
			if (host.equals("xn--80aa1bwxf.xn--p1ai") || host.endsWith(".xn--80aa1bwxf.xn--p1ai")
					|| host.equals(siteHost) || host.endsWith("." + siteHost)) {
				return false;
			}
			// Links outside the site are handed to an external app
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			try {
				view.getContext().startActivity(intent);
			} catch (ActivityNotFoundException e) {
				// No installed app handles this link; the page stays as it is
			}
			// True even when no app took the link, so the web view never loads it.
			return true;
		}
		return false;
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String url) {
		if (!activity.loadFailed && (url.equalsIgnoreCase(MainActivity.siteUrl) || url.equalsIgnoreCase(MainActivity.cyrillicSiteUrl))) {
			activity.loadFailed = true;
			// A reload is queued only while a network is counted; otherwise recovery waits for
			// NetworkTracker.
			if (activity.availableNetworks > 0) {
				new Handler().postDelayed(new ReloadTask(this, 0), 10000);
			}
			if (MainActivity.instance != null) {
				View webView = MainActivity.webView;
				if (webView != null) {
					webView.setVisibility(View.GONE);
				}
			}
			Activity _instance = MainActivity.instance;
			if (_instance != null) {
				View wrapper = _instance.findViewById(R.id.relativeLayout);
				wrapper.setEnabled(true);
				wrapper.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
		// Only main-frame failures count, so a broken subresource on the home page leaves it
		// showing.
		if (!activity.loadFailed && request.isForMainFrame() && (MainActivity.siteUrl.equalsIgnoreCase(request.getUrl().toString())
				|| MainActivity.cyrillicSiteUrl.equalsIgnoreCase(request.getUrl().toString()))) {
			activity.loadFailed = true;
			if (activity.availableNetworks > 0) {
				new Handler().postDelayed(new ReloadTask(this, 1), 10000);
			}
			if (MainActivity.instance != null) {
				View webView = MainActivity.webView;
				if (webView != null) {
					webView.setVisibility(View.GONE);
				}
			}
			Activity _instance = MainActivity.instance;
			if (_instance != null) {
				View wrapper = _instance.findViewById(R.id.relativeLayout);
				wrapper.setEnabled(true);
				wrapper.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
		// The dead web view can't be used again; recreating the activity builds a new one
		activity.recreate();
		// True reports the crash as handled, so the process keeps running.
		return true;
	}

}
