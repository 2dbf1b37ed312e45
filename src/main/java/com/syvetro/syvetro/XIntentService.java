/*
 * Started service that runs a NotificationTask in the background to check for new messages, and
 * clears notifications on request. The first onCreate in a process creates a single-thread
 * executor, loads lastMsgId from the "xData" preferences and watches them with
 * PrefsChangeListener, creates the "msg_channel_1" channel on API 26+, then submits
 * NotificationTask with this service. downloadImage fetches a picture, sending the WebView's
 * cookies for the request URL.
 */
package com.syvetro.syvetro;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.IBinder;
import android.webkit.CookieManager;

import app.background.NotificationTask;

import app.webview.PrefsChangeListener;
import app.webview.SessionState;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// класс Service для проверки сообщений и
// вывода уведомлений о новых сообщениях
public class XIntentService extends Service{
    /**
     * Shared by all instances; it starts from the stored "lastMsgId" value, or 0 when that is
     * absent.
     */
    public static long lastMsgId = 0L;
    public static final String notifyUrl = MainActivity.notifyUrl;
    public final SessionState lastMessage = new SessionState();
    // пул потоков для фоновой задачи
    public static ExecutorService executor;
    public ConnectivityManager connectivityManager = null;
    public SharedPreferences prefs;
    // ссылка на слушатель изменения значений настроек
    public final PrefsChangeListener prefsListener = new PrefsChangeListener();
    // переменная для проверки инициализации основных
    // компонентов сервиса в случае повторного запуска
    public static boolean initialized = false;

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service runs only when started.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if(!initialized){
            executor = Executors.newSingleThreadExecutor();
            connectivityManager =
                    (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
            // SharedPreferences
            prefs = getSharedPreferences("xData", MODE_PRIVATE);
            if(prefs != null) {
                // The listener is held in a final field so the registration stays reachable,
                // because SharedPreferences holds its listeners weakly.
                prefs.registerOnSharedPreferenceChangeListener(prefsListener);
                lastMsgId = prefs.getLong("lastMsgId", 0L);
            }
            // регистрация канала уведомлений
            if (Build.VERSION.SDK_INT
                    >= Build.VERSION_CODES.O) {
                // получение информации о
                // NotificationManager текущего устройства
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                if (notificationManager != null) {
                    // The channel is created only when missing; once it exists its settings stay
                    // as the system and user have them, so later changes here do not apply.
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
            initialized = true;
            // запуск фоновой задачи
            if (executor != null) {
                try {
                    // A failed submission is swallowed, and because initialized is already true
                    // the task is not submitted again in this process.
                    executor.submit(new NotificationTask(7, this));
                } catch (Exception ignored) {}
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With START_STICKY the system may restart the service with a null intent, hence the
        // check.
        if(intent != null) {
            if (intent.hasExtra("deletenotification")) {
                NotificationManager notifyManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                assert notifyManager != null;
                notifyManager.cancelAll(); // убирает уведомление
            }
        }
        return START_STICKY;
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
            // The cookies the WebView holds for this URL are sent, so the request carries the same
            // session as the page.
            String cookie = cookieManager.getCookie(src);
            // передача cookie из WebView в запрос
            if (cookie != null) {
                conn.setRequestProperty("Cookie", cookie);
            }
            // Connecting and reading may each wait up to 15 s before the exception path returns
            // null.
            conn.setReadTimeout(15000);
            conn.setConnectTimeout(15000);
            conn.connect();
            InputStream input = conn.getInputStream();
            BitmapFactory.Options bmOptions = new BitmapFactory.Options();
            // An inSampleSize of 2 halves both sides, so an 800x600 image decodes to 400x300, a
            // quarter of the memory.
            bmOptions.inSampleSize = 2;
            Bitmap bitmap = BitmapFactory.decodeStream(input, null, bmOptions);
            input.close();
            return bitmap;
        } catch (Exception ignored) {
            return null;
        }
    }
}
