/*
 * Reads an optional nick from a JavaScript result and submits a UrlFetchTask with code 4 for the
 * resulting URL to the activity's executor.
 */
package app.webview;

import android.util.Log;
import android.webkit.ValueCallback;

import androidx.activity.h_2;

import com.syvetro.syvetro.MainActivity;

import app.tasks.UrlFetchTask;

import java.net.URLEncoder;

import org.json.JSONObject;

public final class NickCallback implements ValueCallback<String> {

	public final UrlFetchTask task;

	public NickCallback(UrlFetchTask task) {
		this.task = task;
	}

	@Override
	public void onReceiveValue(String s) {
		if (s == null) {
			Log.e("XWebView", "s must not be null.");
			return;
		}
		Log.d("XWebView", "s:" + s);
		// Strip the surrounding quotes and escapes of the JavaScript result
		String str = s.replaceAll("(^\")|(\"$)|(\\\\)", "");
		Log.d("XWebView", "str:" + str);
		// Example: {"nick":"ab c"} yields fileTestUrl?target=ab+c. A result of null, a nick of
		// none, a missing or null nick, or a parse error keeps the bare fileTestUrl.
		String nickUrl = MainActivity.fileTestUrl;
		if (!str.equals("null")) {
			try {
				JSONObject jsonObject = new JSONObject(str);
				if ((jsonObject.has("nick")) && (!jsonObject.isNull("nick"))) {
					String nick = jsonObject.getString("nick");
					if (!nick.equals("none")) {
						Log.d("XWebView", "nick:" + nick);
						nickUrl = nickUrl + "?target=" + URLEncoder.encode(nick, "UTF-8");
					}
				}
			}
			catch (Exception e) {
				Log.e("XWebView", e.toString());
			}
		}
		// The activity is reached through the InputWebView held in field b of the task's owner.
		InputWebView inputWebView = (InputWebView) ((h_2) task.owner).b;
		MainActivity activity = inputWebView.activity;
		activity.executor.submit(new UrlFetchTask(this, 4, nickUrl));
	}

}
