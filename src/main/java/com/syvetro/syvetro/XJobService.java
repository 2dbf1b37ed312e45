/*
 * JobService that starts a repeating message check when JobScheduler runs the job set up by
 * MainActivity.scheduleSyncJob. onStartJob calls startPolling, which, guarded by the static
 * started flag, loads lastMsgId from "xData", creates the "msg_channel_1" channel on API 26+ and
 * schedules NotificationTask on a single-thread scheduler every 60 s. The static fields started,
 * scheduler and jobRunning carry this state across job runs, and downloadImage fetches a picture
 * with the WebView's cookies.
 */
package com.syvetro.syvetro;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.webkit.CookieManager;

import app.background.NotificationTask;

import app.webview.SessionState;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class XJobService extends JobService {
    public final SessionState lastMessage = new SessionState();
    // адрес PHP-скрипта уведомлений на сервере
    public static final String notifyUrl = MainActivity.notifyUrl;
    // сохранённая переменная для настроек приложения
    public SharedPreferences prefs;
    // id последнего сообщения
    public static long lastMsgId = 0L;
    public static ScheduledExecutorService scheduler;
    /**
     * Reflects whether the system considers the job running: set true in onStartJob and false in
     * onStopJob.
     */
    public static boolean jobRunning = false;
    /**
     * Set once the periodic task is scheduled, so later jobs in the same process reuse the running
     * scheduler instead of adding another.
     */
    public static boolean started = false;

    @Override
    public boolean onStartJob(final JobParameters params) {
        jobRunning = true;
        try {
            startPolling();
        } catch (Exception ignored) {
        }
        // Returning true tells JobScheduler that the work continues on the scheduler thread, so
        // the job stays active until it is stopped; false ends the job at once.
        if (scheduler != null) {
            return true;
        } else {
            return false;
        }
    }
    // запуск периодической проверки новых сообщений
    public void startPolling() {
        // The whole setup runs only while started is false, and started is set only once prefs are
        // available, just before the task is scheduled.
        if (!started) {
            scheduler = Executors.newSingleThreadScheduledExecutor();
            if (scheduler == null) {
                return;
            }
            Context context = getApplicationContext();
            if (context != null) {
                prefs = context.getSharedPreferences("xData", MODE_PRIVATE);
                if (prefs != null) {
                    lastMsgId = prefs.getLong("lastMsgId", 0L);
                    // регистрация канала уведомлений
                    if (Build.VERSION.SDK_INT
                            >= Build.VERSION_CODES.O) {
                        // получение информации о
                        // NotificationManager текущего устройства
                        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                        if (notificationManager != null) {
                            if (notificationManager.getNotificationChannel("msg_channel_1") == null) {
                                CharSequence name = getString(R.string.app_name);
                                String description = "Оповещения о новых сообщениях с сервиса " + getString(R.string.app_name);
                                NotificationChannel mChannel = new NotificationChannel
                                        ("msg_channel_1", name, NotificationManager.IMPORTANCE_HIGH);
                                mChannel.setDescription(description);
                                mChannel.enableLights(true);
                                mChannel.setLightColor(Color.RED);
                                mChannel.enableVibration(true);
                                mChannel.setShowBadge(true);
                                notificationManager.createNotificationChannel(mChannel);
                            }
                        }
                    }
                    started = true;
                    // Fixed delay means the first check runs at once and each next one starts
                    // 60000 ms after the previous one finishes, so a slow check pushes later ones
                    // back.
                    scheduler.scheduleWithFixedDelay(new NotificationTask(8, this),
                            0, 60000, TimeUnit.MILLISECONDS);
                }
            }
        }
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // Same notification clearing as in XIntentService; the base class result is returned
            // unchanged.
            if (intent.hasExtra("deletenotification")) {
                NotificationManager notifyManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                assert notifyManager != null;
                notifyManager.cancelAll(); // убирает уведомление
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning true asks JobScheduler to reschedule the job using the backoff set in
        // scheduleSyncJob.
        jobRunning = false;
        return true;
    }
    // получение изображений
    public static Bitmap downloadImage(String src) {
        // загрузка через HttpURLConnection
        try {
            URL url = new URL(src); // превращаем строч-ый адрес в адрес вида URL
            // создали соединение
            HttpURLConnection conn =
                    (HttpURLConnection) url.openConnection();
            // помечаем, что мы хотим обращаться к серверу методом GET
            conn.setRequestMethod("GET");
            CookieManager cookieManager = CookieManager.getInstance();
            // Same download as XIntentService.downloadImage: the WebView cookies for the URL are
            // sent, both timeouts are 15 s, and the bitmap is decoded at half width and height.
            String cookie = cookieManager.getCookie(src);
            // передача cookie из WebView в запрос
            if (cookie != null) {
                conn.setRequestProperty("Cookie", cookie);
            }
            conn.setReadTimeout(15000);
            conn.setConnectTimeout(15000);
            conn.connect();
            InputStream input = conn.getInputStream();
            BitmapFactory.Options bmOptions = new BitmapFactory.Options();
            bmOptions.inSampleSize = 2;
            Bitmap bitmap = BitmapFactory.decodeStream(input, null, bmOptions);
            input.close();
            return bitmap;
        } catch (Exception ignored) {
            // Every failure returns null, so callers must handle a missing image.
            return null;
        }
    }
}
