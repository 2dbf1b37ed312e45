/*
 * Delayed runnable that reloads the static web view and clears the activity's loadFailed flag;
 * both mode values take the same steps.
 */
package app.webview;

import com.syvetro.syvetro.MainActivity;

public final class ReloadTask implements Runnable {

	public final WebPageClient client;
	public final int mode;

	public ReloadTask(WebPageClient client, int mode) {
		this.mode = mode;
		this.client = client;
	}

	@Override
	public void run() {
		switch (mode) {
			case 0: {
				MainActivity.webView.reload();
				client.activity.loadFailed = false;
				break;
			}
			default: {
				MainActivity.webView.reload();
				client.activity.loadFailed = false;
			}
		}
	}

}
