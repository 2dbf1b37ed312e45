// Launcher: does the host's part (Android's) in Robolectric and prints what the app shows; not a test.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.os.Looper;
import android.view.View;

import com.syvetro.syvetro.MainActivity;
import com.syvetro.syvetro.R;
import com.syvetro.syvetro.XIntentService;
import com.syvetro.syvetro.XJobService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppStart {
    final Application app = RuntimeEnvironment.getApplication();
    final NotificationManager nm = app.getSystemService(NotificationManager.class);

    @Test
    public void start() throws Exception {
        ChatServer server = ChatServer.start();
        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        System.out.println("loaded: " + shadowOf(MainActivity.webView).getLastLoadedUrl());
        printScreen(activity.get(), "before the page starts");
        shadowOf(MainActivity.webView).getWebViewClient().onPageStarted(MainActivity.webView, MainActivity.siteUrl, null);
        printScreen(activity.get(), "after the page starts");

        long first = server.send("anna", "Привет! Ты где?");
        long second = server.send("boris", "Завтра в десять.");
        activity.pause().stop();
        System.out.println("activity in the background");

        System.out.println("alarm fires");
        shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        Robolectric.buildService(XIntentService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        awaitNotification(first);

        System.out.println("job starts: " + app.getSystemService(JobScheduler.class).getAllPendingJobs().get(0).getService().getShortClassName());
        Robolectric.buildService(XJobService.class).create().get().onStartJob(null);
        awaitNotification(second);

        XIntentService.initialized = false;
        XIntentService.executor.shutdownNow();
        XJobService.scheduler.shutdownNow();
        server.stop();
    }

    void printScreen(MainActivity activity, String when) {
        System.out.println(when + ": web view " + shown(MainActivity.webView)
                + ", connection screen " + shown(activity.findViewById(R.id.relativeLayout)));
    }

    static String shown(View view) {
        return view.getVisibility() == View.VISIBLE ? "visible" : "hidden";
    }

    // The app posts a message's notification before it stores its id: wait for the stored id.
    void awaitNotification(long msgId) throws InterruptedException {
        for (int i = 0; i < 300 && storedLastMsgId() < msgId; i++) {
            Thread.sleep(50);
        }
        long lastMsgId = storedLastMsgId();
        Notification n = shadowOf(nm).getNotification(String.valueOf(msgId), 1);
        System.out.println("notification: " + shadowOf(n).getContentTitle() + ": " + shadowOf(n).getContentText()
                + " [" + n.actions[0].title + "] [" + n.actions[1].title + "]");
        System.out.println("stored lastMsgId: " + lastMsgId);
    }

    long storedLastMsgId() {
        return app.getSharedPreferences("xData", 0).getLong("lastMsgId", 0);
    }
}
