/*
 * Robolectric tests of background polling against a local ChatServer that holds two messages from
 * different senders. Polls come either from the alarm, through XBroadcastReciever and
 * XIntentService, or from XJobService. Each poll should post one notification for the next message
 * and store its id under lastMsgId in the xData preferences. The notification's answer and close
 * actions are checked too.
 */
package com.syvetro.syvetro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import host.ChatServer;

import java.net.InetSocketAddress;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class BackgroundNotificationTest {
    final Application app = RuntimeEnvironment.getApplication();
    final NotificationManager nm = app.getSystemService(NotificationManager.class);
    ChatServer server;

    @Before
    public void start() throws Exception {
        server = ChatServer.start();
        server.send("anna", "привет");
        server.send("boris", "как дела?");
        // launched, then sent to the background
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        c.pause().stop();
    }

    /**
     * Static fields of both services outlive a test in the same JVM, so they are reset here and
     * their executors stopped. The alarm test also calls this to mimic a new process.
     */
    @After
    public void stop() throws Exception {
        XIntentService.initialized = false;
        XIntentService.lastMsgId = 0;
        if (XIntentService.executor != null) {
            XIntentService.executor.shutdownNow();
        }
        XJobService.started = false;
        XJobService.lastMsgId = 0;
        if (XJobService.scheduler != null) {
            XJobService.scheduler.shutdownNow();
        }
        server.stop();
    }

    /**
     * Waits up to 200 times 50 ms, about 10 s, for a notification posted off the test thread, then
     * returns all notifications posted so far.
     */
    List<Notification> awaitNotification() throws InterruptedException {
        for (int i = 0; i < 200 && nm.getActiveNotifications().length == 0; i++) {
            Thread.sleep(50);
        }
        return shadowOf(nm).getAllNotifications();
    }

    void assertShows(Notification n, String sender, String text) {
        assertEquals(sender, shadowOf(n).getContentTitle());
        assertEquals(text, shadowOf(n).getContentText());
        assertNotNull(n.getLargeIcon());
        assertEquals("msg_channel_1", n.getChannelId());
        assertEquals(app.getString(R.string.lg_close), n.actions[0].title);
        assertEquals(app.getString(R.string.lg_answer), n.actions[1].title);
    }

    long storedLastMsgId() {
        return app.getSharedPreferences("xData", 0).getLong("lastMsgId", 0);
    }

    /**
     * Robolectric only records startService, so this takes the recorded intent, checks that it
     * names XIntentService, and runs onCreate and onStartCommand on it.
     */
    void startServiceAsSystem() {
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(XIntentService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(XIntentService.class, started).create().startCommand(0, 1);
    }

    /**
     * Sending the alarm's PendingIntent and idling the main looper delivers the broadcast; the
     * receiver's recorded start of XIntentService is then run by hand. Only the first of the two
     * queued messages is shown, and id 1 is stored. The later call to stop() resets the static
     * fields, so the second run can only resume from preferences.
     */
    @Test
    public void alarmStartsServiceThatNotifiesOncePerMessageAndCloseClears() throws Exception {
        shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        startServiceAsSystem();
        List<Notification> shown = awaitNotification();
        assertEquals(1, shown.size());
        assertShows(shown.get(0), "anna", "привет");
        // the service stores the id just after it posts the notification
        for (int i = 0; i < 200 && storedLastMsgId() == 0; i++) {
            Thread.sleep(50);
        }
        assertEquals(1, storedLastMsgId());

        // the close action, delivered to the running service, clears the notification
        shown.get(0).actions[0].actionIntent.send();
        startServiceAsSystem();
        assertEquals(0, nm.getActiveNotifications().length);

        // a new process resumes from the stored id: only the next message is shown
        stop();
        server = ChatServer.start();
        server.send("anna", "привет");
        server.send("boris", "как дела?");
        Robolectric.buildService(XIntentService.class).create();
        shown = awaitNotification();
        assertEquals(1, shown.size());
        assertShows(shown.get(0), "boris", "как дела?");
    }

    /**
     * The job is pending from the launch in setup. One run posts the first message and keeps id 1
     * both in the static field and in preferences.
     */
    @Test
    public void scheduledJobPollsAndNotifies() throws Exception {
        assertEquals(XJobService.class.getName(),
                app.getSystemService(android.app.job.JobScheduler.class).getAllPendingJobs().get(0).getService().getClassName());
        runJob();
        List<Notification> shown = shadowOf(nm).getAllNotifications();
        assertEquals(1, shown.size());
        assertShows(shown.get(0), "anna", "привет");
        assertEquals(1, XJobService.lastMsgId);
        assertEquals(1, storedLastMsgId());
    }

    /**
     * The fake server answers paths containing notify with the given body, and every other path
     * with 404 and no body. Its port is published as the chatserver.port property. Three answers
     * are tried: an unexpected logsres, text that is not JSON, and logsres 1 with an avatar
     * address expected not to load. For each, the job must post nothing and leave lastMsgId at 0.
     */
    @Test
    public void badAnswersPostNothing() throws Exception {
        server.stop();
        HttpServer fake = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String[] body = new String[1];
        fake.createContext("/", ex -> {
            byte[] b = (ex.getRequestURI().getPath().contains("notify") ? body[0] : "").getBytes();
            ex.sendResponseHeaders(ex.getRequestURI().getPath().contains("notify") ? 200 : 404, b.length == 0 ? -1 : b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        fake.start();
        System.setProperty("chatserver.port", "" + fake.getAddress().getPort());
        for (String answer : new String[] {"{\"logsres\":2,\"logsid\":5,\"logsmsg\":\"m\",\"logshunt\":\"a\",\"logshuntava\":\"x\"}",
                "<html>busy</html>",
                "{\"logsres\":1,\"logsid\":5,\"logsmsg\":\"m\",\"logshunt\":\"a\",\"logshuntava\":\"https://service.example/none.png\"}"}) {
            body[0] = answer;
            runJob();
            assertEquals(answer, 0, nm.getActiveNotifications().length);
            assertEquals(answer, 0, XJobService.lastMsgId);
        }
        fake.stop(0);
        // A real server is started again so that stop() after the test has one to stop.
        server = ChatServer.start();
    }

    /**
     * The answer action opens MainActivity, which clears the notification. After the activity
     * moves to the background, a new message posts again, and a new intent to the open activity
     * clears it too.
     */
    @Test
    public void answerOpensAppAndClears() throws Exception {
        runJob();
        Intent answer = shadowOf(shadowOf(nm).getAllNotifications().get(0).actions[1].actionIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), answer.getComponent().getClassName());
        ActivityController<MainActivity> opened = Robolectric.buildActivity(MainActivity.class, answer).setup();
        assertEquals(0, nm.getActiveNotifications().length);

        opened.pause().stop();
        server.send("anna", "ещё");
        runJob();
        assertEquals(1, nm.getActiveNotifications().length);
        opened.newIntent(answer);
        assertEquals(0, nm.getActiveNotifications().length);
    }

    /**
     * Resets started so that onStartJob starts polling again. Waiting on an empty task submitted
     * afterwards is how the test waits for the queued poll before asserting.
     */
    void runJob() throws Exception {
        XJobService.started = false;
        assertTrue(Robolectric.buildService(XJobService.class).create().get().onStartJob(null));
        XJobService.scheduler.submit(() -> { }).get();
    }
}
