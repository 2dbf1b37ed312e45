/*
 * Robolectric tests of the keyboard image path: content committed to the app's WebView leads to a
 * page query for the open chat partner, then an upload to a local ChatServer under that partner's
 * nick.
 */
package com.syvetro.syvetro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipDescription;
import android.net.Uri;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputContentInfo;

import host.ChatServer;

import java.io.ByteArrayInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class KeyboardUploadTest {
    final Application app = RuntimeEnvironment.getApplication();
    ChatServer server;

    @Before
    public void start() throws Exception {
        server = ChatServer.start();
        Robolectric.buildActivity(MainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
    }

    @After
    public void stop() {
        server.stop();
    }

    // commits an image from the keyboard and answers the page's script as WebView would
    byte[] commitImage(String name, String pageAnswer, String target) throws Exception {
        // The bytes are registered at a content URI, and the commit carries the read grant flag.
        // Idling the main looper then runs the posted task that evaluates the page script.
        byte[] image = ("GIF89a " + name).getBytes();
        Uri uri = Uri.parse("content://keyboard.images/" + name);
        shadowOf(app.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(image));
        EditorInfo editorInfo = new EditorInfo();
        InputConnection conn = MainActivity.webView.onCreateInputConnection(editorInfo);
        assertArrayEquals(new String[] {"image/*"}, editorInfo.contentMimeTypes);
        assertTrue(conn.commitContent(new InputContentInfo(uri, new ClipDescription(name, new String[] {"image/gif"})),
                InputConnection.INPUT_CONTENT_GRANT_READ_URI_PERMISSION, null));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(MainActivity.webView).getLastEvaluatedJavascript().contains("JSON.stringify"));
        // The page answer is either a JSON string encoded as a JavaScript string literal or null,
        // as evaluateJavascript delivers it.
        shadowOf(MainActivity.webView).getLastEvaluatedJavascriptCallback().onReceiveValue(pageAnswer);
        // Polls up to about 10 s, because the upload completes after the callback returns.
        for (int i = 0; i < 200 && server.upload(target) == null; i++) {
            Thread.sleep(50);
        }
        return image;
    }

    @Test
    public void committedImageIsUploadedForTheOpenChatPartner() throws Exception {
        byte[] image = commitImage("a.gif", "\"{\\\"nick\\\":\\\"anna\\\"}\"", "anna");
        assertArrayEquals(image, server.upload("anna"));
    }

    /**
     * A null answer and a nick of none are both expected to upload with an empty target. The
     * server is restarted in between so that the first upload cannot satisfy the second check.
     */
    @Test
    public void noPartnerUploadsWithoutTarget() throws Exception {
        assertArrayEquals(commitImage("b.gif", "null", ""), server.upload(""));
        server.stop();
        server = ChatServer.start();
        assertArrayEquals(commitImage("c.gif", "\"{\\\"nick\\\":\\\"none\\\"}\"", ""), server.upload(""));
    }
}
