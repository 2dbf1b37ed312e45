/*
 * Robolectric tests of MainActivity's WebView handling: the error screen and retries, link
 * routing, back navigation, the file chooser, page permission requests, fullscreen video, the
 * data-saver dialog, the notification permission, cookie flushing and the foreground flag. Helpers
 * answer permission dialogs, advance the main looper clock, and build fake WebView requests and
 * errors.
 */
package com.syvetro.syvetro;

import static android.Manifest.permission.*;
import static com.syvetro.syvetro.MainActivity.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.webkit.*;
import androidx.lifecycle.a0_2;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WebPageJobsTest {
    final Application app = RuntimeEnvironment.getApplication();

    /**
     * MainActivity and a0_2 keep state in static fields across tests, so each test starts from
     * cleared values. The notification permission is granted so that launches do not ask for it
     * unless a test denies it.
     */
    @Before
    public void reset() {
        instance = null;
        webView = null;
        inForeground = false;
        a0_2.K = null;
        a0_2.L = 0;
        a0_2.M = null;
        a0_2.N = null;
        grant(POST_NOTIFICATIONS);
    }

    ActivityController<MainActivity> ctl() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(MainActivity.class, launcher);
    }

    MainActivity launch() { return ctl().setup().get(); }

    void grant(String... p) { shadowOf(app).grantPermissions(p); }

    void deny(String p) { shadowOf(app).denyPermissions(p); }

    /**
     * Answers the permission dialog that was started for result. It replays the dialog's requested
     * names with the given results under result code -1, RESULT_OK; in those results 0 is
     * PERMISSION_GRANTED and -1 PERMISSION_DENIED.
     */
    void answer(Activity a, int... res) {
        Intent q = shadowOf(a).getNextStartedActivityForResult().intent;
        String n = PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES;
        shadowOf(a).receiveResult(q, -1, new Intent().putExtra(n, q.getStringArrayExtra(n))
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, res));
    }

    WebViewClient client() { return shadowOf(webView).getWebViewClient(); }

    WebChromeClient chrome() { return shadowOf(webView).getWebChromeClient(); }

    /**
     * Advances the main looper clock by ms and runs the tasks that fall due.
     */
    static void idle(long ms) { ShadowLooper.idleMainLooper(ms, java.util.concurrent.TimeUnit.MILLISECONDS); }

    /**
     * The error screen is on when the WebView is GONE and relativeLayout is VISIBLE, and off in
     * the reverse case.
     */
    void screen(Activity a, boolean on) {
        assertEquals(on ? View.GONE : View.VISIBLE, webView.getVisibility());
        assertEquals(on ? View.VISIBLE : View.GONE, a.findViewById(R.id.relativeLayout).getVisibility());
    }

    /**
     * Dynamic proxy: getUrl returns siteUrl and every other method returns main, so isForMainFrame
     * reports main.
     */
    static WebResourceRequest req(boolean main) {
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class},
                (p, m, x) -> m.getName().equals("getUrl") ? Uri.parse(siteUrl) : main);
    }

    /**
     * -2 is WebViewClient.ERROR_HOST_LOOKUP.
     */
    static final WebResourceError ERR = new WebResourceError() {
        public int getErrorCode() { return -2; }
        public CharSequence getDescription() { return ""; }
    };

    /**
     * A legacy error shows the error screen, and 10 s pass without a reload. The first onAvailable
     * then reloads at once and clears loadFailed. A subframe error leaves the screen off. A second
     * onAvailable does not reload at once: the reload comes at 10000 ms, not 9999, and another
     * error reloads after 10 s again. Losing one of two networks leaves availableNetworks at 1.
     */
    @Test
    public void pageStartLoadErrorsRetryAndNetworkReload() {
        MainActivity a = launch();
        WebView w = webView;
        ShadowWebView sw = shadowOf(w);
        WebViewClient c = client();
        String u = siteUrl;
        c.onPageStarted(w, u, null);
        screen(a, false);
        c.onReceivedError(w, -2, "down", u);
        screen(a, true);
        idle(10000);
        assertEquals(0, sw.getReloadInvocations());
        ConnectivityManager.NetworkCallback nt = shadowOf(a.getSystemService(ConnectivityManager.class))
                .getNetworkCallbacks().iterator().next();
        nt.onAvailable(ShadowNetwork.newInstance(1));
        assertEquals(1, sw.getReloadInvocations());
        assertFalse(a.loadFailed);

        c.onPageStarted(w, u, null);
        c.onReceivedError(w, req(false), ERR);
        screen(a, false);
        c.onReceivedError(w, req(true), ERR);
        c.onReceivedError(w, req(true), ERR);
        c.onReceivedError(w, -2, "down", u);
        screen(a, true);
        nt.onAvailable(ShadowNetwork.newInstance(2));
        idle(9999);
        assertEquals(1, sw.getReloadInvocations());
        idle(1);
        assertEquals(2, sw.getReloadInvocations());
        assertFalse(a.loadFailed);
        c.onReceivedError(w, -2, "down", u);
        idle(10000);
        assertEquals(3, sw.getReloadInvocations());
        nt.onLost(ShadowNetwork.newInstance(2));
        assertEquals(1, a.availableNetworks);
    }

    /**
     * These stay in the WebView and start no activity: the named host and its subdomains,
     * about:blank, and siteUrl's host and its subdomains. Other hosts open with ACTION_VIEW,
     * including one whose name only ends with the named host's text. Once Robolectric throws for
     * intents that no activity handles, an unknown scheme must still be reported as handled.
     */
    @Test
    public void linksStayOnNamedHostElseOpenOutside() {
        MainActivity a = launch();
        WebView w = webView;
        WebViewClient c = client();
        String h = "xn--80aa1bwxf.xn--p1ai";
        assertFalse(c.shouldOverrideUrlLoading(w, "https://" + h + "/chat"));
        assertFalse(c.shouldOverrideUrlLoading(w, "https://m." + h + "/"));
        assertFalse(c.shouldOverrideUrlLoading(w, "about:blank"));
        String site = Uri.parse(siteUrl).getHost();
        assertFalse(c.shouldOverrideUrlLoading(w, siteUrl + "room/5"));
        assertFalse(c.shouldOverrideUrlLoading(w, "https://m." + site + "/"));
        assertNull(shadowOf(a).getNextStartedActivity());
        assertTrue(c.shouldOverrideUrlLoading(w, "https://example.org/x"));
        assertEquals("https://example.org/x", shadowOf(a).getNextStartedActivity().getDataString());
        String out = "https://x" + h + "/p";
        assertTrue(c.shouldOverrideUrlLoading(w, out));
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals(out, i.getDataString());
        shadowOf(app).checkActivities(true);
        assertTrue(c.shouldOverrideUrlLoading(w, "nohandler://x/y"));
    }

    /**
     * With two history entries, the first back press goes back. The second, with nothing left to
     * go back to, finishes the activity.
     */
    @Test
    public void backWalksHistoryThenFinishes() {
        MainActivity a = launch();
        ShadowWebView sw = shadowOf(webView);
        sw.pushEntryToHistory(siteUrl);
        sw.pushEntryToHistory(siteUrl + "a");
        a.onBackPressed();
        assertEquals(1, sw.getGoBackInvocations());
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertEquals(1, sw.getGoBackInvocations());
        assertTrue(a.isFinishing());
    }

    /**
     * Single-file image request whose createIntent is a plain ACTION_GET_CONTENT.
     */
    static final WebChromeClient.FileChooserParams PARAMS = new WebChromeClient.FileChooserParams() {
        public int getMode() { return MODE_OPEN; }
        public String[] getAcceptTypes() { return new String[]{"image/*"}; }
        public boolean isCaptureEnabled() { return false; }
        public CharSequence getTitle() { return null; }
        public String getFilenameHint() { return null; }
        public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT); }
    };

    /**
     * Opens the chooser with got::add as the callback, so each delivered result appends one entry.
     * It also checks that an ACTION_CHOOSER starts with request code 1.
     */
    Intent chooser(MainActivity a, List<Uri[]> got) {
        assertTrue(chrome().onShowFileChooser(webView, got::add, PARAMS));
        ShadowActivity.IntentForResult f = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(1, f.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, f.intent.getAction());
        return f.intent;
    }

    /**
     * With storage and camera held, a picked URI is delivered as a one-element array. The second
     * chooser offers a camera capture that writes to photoPath, and an OK result without data
     * delivers that path. A cancel delivers null, and a result with no chooser open adds nothing.
     * With the camera denied, the chooser first requests all three permissions with code 3 and
     * opens once they are granted; a repeated result opens no second chooser.
     */
    @Test
    public void fileUploadChooserResultsAndPermissionReopen() {
        grant(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE, CAMERA);
        MainActivity a = launch();
        ShadowActivity s = shadowOf(a);
        List<Uri[]> got = new ArrayList<>();
        Uri pick = Uri.parse("content://media/1");
        s.receiveResult(chooser(a, got), Activity.RESULT_OK, new Intent().setData(pick));
        Intent ch = chooser(a, got);
        Intent cam = ((Intent[]) ch.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS))[0];
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, cam.getAction());
        assertEquals(Uri.parse(a.photoPath), cam.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        s.receiveResult(ch, Activity.RESULT_OK, null);
        s.receiveResult(chooser(a, got), Activity.RESULT_CANCELED, null);
        assertEquals(3, got.size());
        assertArrayEquals(new Uri[]{pick}, got.get(0));
        assertArrayEquals(new Uri[]{Uri.parse(a.photoPath)}, got.get(1));
        assertNull(got.get(2));
        a.onActivityResult(1, Activity.RESULT_CANCELED, null);
        assertEquals(3, got.size());

        deny(CAMERA);
        assertTrue(chrome().onShowFileChooser(webView, got::add, PARAMS));
        ShadowActivity.PermissionsRequest r = s.getLastRequestedPermission();
        assertEquals(3, r.requestCode);
        assertArrayEquals(new String[]{READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE, CAMERA}, r.requestedPermissions);
        answer(a, 0, 0, 0);
        assertEquals(1, s.getNextStartedActivityForResult().requestCode);
        a.onRequestPermissionsResult(3, r.requestedPermissions, new int[]{0, 0, 0});
        assertNull(s.getNextStartedActivityForResult());
    }

    /**
     * Fake page request that records either the granted array or the string deny.
     */
    static class Req extends PermissionRequest {
        final String[] res;
        Object out;
        Req(String... r) { res = r; }
        public Uri getOrigin() { return Uri.parse(siteUrl); }
        public String[] getResources() { return res; }
        public void grant(String[] g) { out = g; }
        public void deny() { out = "deny"; }
    }

    /**
     * A held camera grants the video request at once with the same array. A missing camera
     * permission asks for CAMERA with code 1, then grants on an answer of 0 and denies on -1. For
     * video plus audio, only the missing permissions are asked for, and granting them grants both
     * resources with no further request.
     */
    @Test
    public void pagePermissionsGrantedHeldOrAfterAnswer() {
        grant(CAMERA);
        MainActivity a = launch();
        ShadowActivity s = shadowOf(a);
        Req v = new Req(PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        chrome().onPermissionRequest(v);
        assertSame(v.res, v.out);
        assertNull(s.getLastRequestedPermission());
        deny(CAMERA);
        for (int g : new int[]{0, -1}) {
            v = new Req(PermissionRequest.RESOURCE_VIDEO_CAPTURE);
            chrome().onPermissionRequest(v);
            assertNull(v.out);
            ShadowActivity.PermissionsRequest r = s.getLastRequestedPermission();
            assertEquals(1, r.requestCode);
            assertArrayEquals(new String[]{CAMERA}, r.requestedPermissions);
            answer(a, g);
            assertEquals(g == 0 ? v.res : "deny", v.out);
        }
        grant(CAMERA);
        String[] both = {PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE};
        for (String[] miss : new String[][]{{RECORD_AUDIO}, {CAMERA, RECORD_AUDIO}}) {
            for (String p : miss) deny(p);
            v = new Req(both);
            chrome().onPermissionRequest(v);
            assertNull(v.out);
            ShadowActivity.PermissionsRequest r = s.getLastRequestedPermission();
            assertEquals(1, r.requestCode);
            assertArrayEquals(miss, r.requestedPermissions);
            answer(a, new int[miss.length]);
            assertNull(s.getNextStartedActivityForResult());
            assertSame(both, v.out);
        }
    }

    /**
     * Showing a custom view adds it to the decor view and hides the status and navigation bars.
     * Round 1 ends with onHideCustomView; in round 2, a second show while a view is shown ends the
     * first instead. Each time, the view is removed, the original flags return and the hide
     * callback runs once more, so its count equals the round. The default poster is the launcher
     * icon bitmap.
     */
    @Test
    public void fullscreenVideoOverDecorAndPoster() {
        MainActivity a = launch();
        WebChromeClient ch = chrome();
        View d = a.getWindow().getDecorView(), v = new View(a);
        int ui = d.getSystemUiVisibility(), bars = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        int[] hidden = {0};
        for (int n = 1; n <= 2; n++) {
            ch.onShowCustomView(v, () -> hidden[0]++);
            assertSame(d, v.getParent());
            assertEquals(bars, d.getSystemUiVisibility() & bars);
            if (n == 1) ch.onHideCustomView();
            else ch.onShowCustomView(new View(a), () -> {});
            assertNull(v.getParent());
            assertEquals(ui, d.getSystemUiVisibility());
            assertEquals(n, hidden[0]);
        }
        assertTrue(ch.getDefaultVideoPoster().sameAs(
                BitmapFactory.decodeResource(a.getResources(), R.mipmap.ic_nchat_launcher)));
    }

    /**
     * No dialog appears when background data is unrestricted or the active network is Wi-Fi. With
     * the restriction on over the default mobile network, the dialog shows. Once the looper runs,
     * its positive button opens the background data restriction settings for this package.
     */
    @Test
    public void dataSaverDialogOnlyWhenMeteredAndRestricted() {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        ShadowConnectivityManager scm = shadowOf(cm);
        NetworkInfo mobile = cm.getActiveNetworkInfo();
        scm.setRestrictBackgroundStatus(ConnectivityManager.RESTRICT_BACKGROUND_STATUS_DISABLED);
        launch();
        scm.setRestrictBackgroundStatus(ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED);
        scm.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        launch();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        scm.setActiveNetworkInfo(mobile);
        MainActivity a = launch();
        AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dlg.isShowing());
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_IGNORE_BACKGROUND_DATA_RESTRICTIONS_SETTINGS, i.getAction());
        assertEquals("package:" + app.getPackageName(), i.getDataString());
    }

    /**
     * With the permission denied, the launch requests it with code 112; with it granted, the
     * launch does not. The shadow's cookie manager is swapped for one that counts flush calls.
     * Resume sets inForeground, pause flushes once, and stop clears the flag.
     */
    @Test
    public void notificationPermissionCookieFlushAndForeground() {
        deny(POST_NOTIFICATIONS);
        ShadowActivity.PermissionsRequest r = shadowOf(launch()).getLastRequestedPermission();
        assertEquals(112, r.requestCode);
        assertArrayEquals(new String[]{POST_NOTIFICATIONS}, r.requestedPermissions);
        grant(POST_NOTIFICATIONS);
        int[] flushed = {0};
        ReflectionHelpers.setStaticField(ShadowCookieManager.class, "cookieManager",
                new RoboCookieManager() { public void flush() { flushed[0]++; } });
        ActivityController<MainActivity> c = ctl().setup();
        assertNull(shadowOf(c.get()).getLastRequestedPermission());
        assertTrue(inForeground);
        c.pause();
        assertEquals(1, flushed[0]);
        c.stop();
        assertFalse(inForeground);
    }
}
