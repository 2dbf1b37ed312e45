/*
 * Mutable holder of a message id, its text and sender.
 */
package app.webview;

public final class SessionState {

	public long messageId = 0;
	public String text = null;
	public String sender = null;

}
