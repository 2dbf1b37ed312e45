package app.webview;

public final class SessionState {

	public long lastUpdated = 0;
	public String url = null;
	public String title = null;

}
