/*
 * Runnable for the keyboard upload, whose job is chosen by kind. Any kind but 4 asks the page,
 * through the WebView of its h_2 owner, which chat partner is open, and hands the answer to a
 * NickCallback built around this task. Kind 4 uploads. Its owner must be a NickCallback whose task
 * is that first task, and the content URI is read from that task's url. The kind-4 task's own url
 * is the upload address.
 */
package app.tasks;

import android.content.ContentResolver;
import android.net.Uri;
import android.util.Log;
import android.webkit.CookieManager;

import androidx.activity.h_2;

import app.webview.NickCallback;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class UrlFetchTask implements Runnable {

	public final Object owner;
	public final int kind;
	public final String url;

	public UrlFetchTask(Object owner, int kind, String url) {
		this.owner = owner;
		this.kind = kind;
		this.url = url;
	}

	@Override
	public void run() {
		switch (kind) {
			case 4: {
				upload();
				break;
			}
			default: {
				// Ask the page which chat partner is open
				((h_2) owner).b.evaluateJavascript("(function(){return typeof chatTarget != 'undefined' && chatTarget"
						+ " ? JSON.stringify({nick: chatTarget}) : null;})()", new NickCallback(this));
			}
		}
	}

	// Sends the keyboard's content as multipart/form-data to url
	public void upload() {
		UrlFetchTask first = ((NickCallback) owner).task;
		Uri uri = Uri.parse(first.url);
		ContentResolver resolver = ((h_2) first.owner).b.getContext().getContentResolver();
		try {
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			InputStream in = resolver.openInputStream(uri);
			byte[] buffer = new byte[8192];
			// The whole content is read into memory before the connection opens, so a failing read
			// ends in the catch before any request is sent.
			for (int n; (n = in.read(buffer)) > 0; ) {
				data.write(buffer, 0, n);
			}
			in.close();
			String boundary = "----chatapp" + System.currentTimeMillis();
			HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
			con.setRequestMethod("POST");
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			// Sends along the cookies the WebView's CookieManager holds for the upload address.
			String cookie = CookieManager.getInstance().getCookie(url);
			if (cookie != null) {
				con.setRequestProperty("Cookie", cookie);
			}
			OutputStream out = con.getOutputStream();
			out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\""
					+ uri.getLastPathSegment() + "\"\r\nContent-Type: " + resolver.getType(uri) + "\r\n\r\n").getBytes("UTF-8"));
			data.writeTo(out);
			out.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
			out.close();
			// Asking for the response code waits for the server's reply. The code is only logged,
			// and any exception only produces an error log.
			Log.d("XWebView", "upload: " + con.getResponseCode());
			con.disconnect();
		} catch (Exception e) {
			Log.e("XWebView", e.toString());
		}
	}

}
