/*
 * Hosts the app's single full-screen InputWebView, loads siteUrl into it and sets up the
 * background message checks. onCreate registers a NetworkTracker, offers Data Saver settings, asks
 * for notification permission on API 33+, configures and loads the WebView, sets a repeating alarm
 * for XBroadcastReciever and calls scheduleSyncJob for XJobService. File requests from the page go
 * through openFileChooser, which launches a system chooser whose result returns in
 * onActivityResult to the stored filePathCallback. onRequestPermissionsResult continues requests
 * whose data is held in a0_2 fields, and the static fields instance, webView and inForeground
 * expose this activity's state.
 */
package com.syvetro.syvetro;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkRequest;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.lifecycle.a0_2;

import compat.NotificationPermission;

import dialog.DialogBuilder;
import dialog.DialogParams;

import permissions.PermissionRequester;

import app.webview.CustomChromeClient;
import app.webview.DataSaverSettingsListener;
import app.webview.InputWebView;
import app.webview.NetworkTracker;
import app.webview.WebPageClient;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// основное активити приложения
public class MainActivity extends Activity {
    /**
     * Callback of the file request currently open in the page; at most one is held,
     * openFileChooser answers an older one with null before replacing it, and onActivityResult
     * clears it after delivering.
     */
    public ValueCallback filePathCallback;
    /**
     * A "file:" path string from createImageUri for the camera output; onActivityResult returns it
     * when the result intent carries no data Uri.
     */
    public String photoPath;
    public ConnectivityManager connectivityManager = null;
    /**
     * Set to the current activity in onCreate, before NetworkTracker and InputWebView are built
     * from it.
     */
    public static MainActivity instance;
    // ссылка на экземпляр класса InputWebView
    public static InputWebView webView;
    // url сайта на сервере, к которому подключается приложение
    public static final String siteUrl = "https://" + "service" + ".example" + "/";
    public int defOverScrollMode = 0;
    public boolean loadFailed = false;
    // число доступных сетей
    public int availableNetworks = 0;
    /**
     * Cached thread pool created in onCreate, a new one for each activity instance.
     */
    public ExecutorService executor;
    public static final String cyrillicSiteUrl = "https://" + "service.example" + "/";
    /**
     * Built from siteUrl, so it follows any change to the host there.
     */
    public static final String fileTestUrl = siteUrl + "system/file_test.php";
    // адрес скрипта на веб-сервере, к которому выполняются
    // запросы для уведомлений о новых сообщениях в фоновом режиме
    public static final String notifyUrl = "https://" + "service" + ".example" + "/system/app_notify2.php";
    // флаг для проверки переднего плана приложения
    public static boolean inForeground = false;
    /**
     * Registered for all networks in onCreate and unregistered in onDestroy; each activity
     * instance registers its own tracker.
     */
    public NetworkTracker networkCallback;

    // метод генерации уникального имени для
    // изображений и проверки наличия папки Pictures
    public static String createImageUri() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        // The name has one-second resolution, so two photos started within the same second share
        // one path; the result has the form file:<Pictures path>/img_yyyyMMdd_HHmmss.jpg and the
        // caller turns it into a Uri.
        String imageFileName = "img_" + timeStamp;
        // получить путь к Pictures
        File storageDir =
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // если папка "Pictures" отсутствует, то создать её
        if (!storageDir.exists()) {
            storageDir.mkdirs();
        }
        // путь к файлу
        return "file:" + storageDir.getAbsolutePath() + "/" + imageFileName + ".jpg";
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A launch from a notification carries the "pushnotification" extra, and then all of the
        // app's notifications are cleared, the same as in onNewIntent.
        final Intent intent = getIntent();
        if(intent.hasExtra("pushnotification")) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            assert notificationManager != null;
            notificationManager.cancelAll();
        }
        setContentView(R.layout.activity_main);
        instance = this;
        connectivityManager =
                (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);

        int version = Build.VERSION.SDK_INT;
        // конструктор класса, опрашивающего коннектор сети
        networkCallback = new NetworkTracker(this);
        assert connectivityManager != null;
        // An empty NetworkRequest matches every network, so networkCallback hears about each one;
        // onDestroy unregisters it, and the two calls must stay paired.
        connectivityManager.registerNetworkCallback(new NetworkRequest.Builder().build(),
                networkCallback);
        executor = Executors.newCachedThreadPool();
        FrameLayout rootLayout = findViewById(R.id.frameLayout);
        // инициализация вьюшки
        webView = new InputWebView(this, this);
        // добавление вьюшки в разметку
        rootLayout.addView(webView,
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
        if(instance != null){
            if(webView != null){
                // The WebView starts as GONE; both null checks always pass here because both
                // fields were just assigned.
                webView.setVisibility(View.GONE); // вьюшка пока не рисуется
            }
        }
        boolean dataSaverActivity = false;
        if (version >= Build.VERSION_CODES.N) {
            // DataSaver stuff
            // если включен режим экономии трафика
            assert connectivityManager != null;
            // Data Saver is detected only on API 24+, and only when the active network is metered
            // and background data is restricted for this app; then a dialog offers the settings
            // screen through DataSaverSettingsListener.
            if (connectivityManager.isActiveNetworkMetered()&&connectivityManager.getRestrictBackgroundStatus() ==
                    ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED) {
                dataSaverActivity = true;
            }
        }
        if(dataSaverActivity) {
            DialogBuilder builder = new DialogBuilder(this);
            DialogParams params = builder.params;
            params.message = "Приложение не может оперативно получать оповещения о новых сообщениях чата. Открыть настройки и внести приложение в белый список, чтобы оперативно получать сообщения из чата?";
            params.positiveButtonText = params.context.getText(android.R.string.yes);
            params.positiveButtonListener = new DataSaverSettingsListener(this);
            params.negativeButtonText = params.context.getText(android.R.string.no);
            params.negativeButtonListener = null;
            builder.create().show();
        }
        if(version >= Build.VERSION_CODES.TIRAMISU) {
            boolean granted = NotificationPermission.isGranted(this);
            if(!granted) {
                // запрос разрешения на push-уведомления
                try {
                    // The result comes back under code 112, whose case in
                    // onRequestPermissionsResult takes no action; a failure to ask is swallowed so
                    // startup continues.
                    PermissionRequester.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, MY_PERMISSIONS_REQUEST_POST_NOTIFICATIONS);
                } catch (Exception ignored) {}
            }
        }
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true); // JS рулит всегда
        webSettings.setSupportZoom(false); // без зума
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        // изменение UserAgent
        webSettings.setUserAgentString("androidchatapp " + webView.getSettings().getUserAgentString());
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setUseWideViewPort(true); // для зумирования
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            webSettings.setSafeBrowsingEnabled(false); // без блокировок web контента
        }
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE); //разр 3 режима
        webSettings.setMediaPlaybackRequiresUserGesture(false); // для автовоспроизведения видеоконтента
        // Page loading events go to WebPageClient and browser UI events to CustomChromeClient,
        // both given this activity.
        webView.setWebViewClient(new WebPageClient(this));
        webView.setWebChromeClient(new CustomChromeClient(this));
        // запрос на отображение веб-контента из интернета
        webView.loadUrl(siteUrl);
        Context context = getApplicationContext();
        // интент для широковещательного приёмника XBroadcastReciever
        Intent broadcastIntent = new Intent(context.getApplicationContext(),
                XBroadcastReciever.class);
        int m;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // From API 31 a PendingIntent must declare its mutability, so FLAG_IMMUTABLE is added
            // there; FLAG_CANCEL_CURRENT replaces a broadcast PendingIntent left by an earlier
            // onCreate with the same request code 0.
            m = PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        } else {
            m = PendingIntent.FLAG_CANCEL_CURRENT;
        }
        PendingIntent pIntent = PendingIntent.getBroadcast(context.getApplicationContext(),
                0, broadcastIntent, m);
        AlarmManager am = (AlarmManager) context.getSystemService(ALARM_SERVICE); // менеджер сигналов
        Calendar cal = Calendar.getInstance(); // календарь - получение текущего времени
        // параметры для расписания выполнения
        if (am != null) {
            // The first run is now, then every 60000 * 16 = 960000 ms, which is 16 minutes;
            // RTC_WAKEUP wakes the device for each run.
            am.setRepeating(AlarmManager.RTC_WAKEUP,
                    cal.getTimeInMillis(),
                    60000 * 16, pIntent);
        }
        // планирование задания XJobService
        scheduleSyncJob(getApplicationContext());
    }

    // планирование задания XJobService; при смене сборки
    // ранее запланированные задания отменяются
    static public void scheduleSyncJob(Context context) {
        // The same "xData" file that the services read lastMsgId from.
        SharedPreferences sharedPrefs = context.getSharedPreferences("xData", MODE_PRIVATE);
        // планировщик задач
        JobScheduler mJobScheduler =
                (JobScheduler)context.getApplicationContext()
                        .getSystemService(JOB_SCHEDULER_SERVICE);
        assert mJobScheduler != null;
        if(sharedPrefs != null) {
            String KEY_BUILD_TIME = "BUILD_TIME";
            // The stored value is compared as a plain string; a missing key also fails the check,
            // because the default "-" never matches.
            String BUILD_TIME = "1699753804763";
            if (!sharedPrefs.contains(KEY_BUILD_TIME)
                    || !sharedPrefs.getString(KEY_BUILD_TIME, "-")
                        .equalsIgnoreCase(BUILD_TIME)) {
                // Example: if the stored value differs from BUILD_TIME, the new value is saved and
                // every pending job of this app is cancelled, so the query below finds none and
                // job 1 is scheduled afresh; if the value matches and a job is pending, nothing
                // changes.
                SharedPreferences.Editor ed = sharedPrefs.edit();
                ed.putString(KEY_BUILD_TIME, BUILD_TIME);
                ed.apply();
                List<JobInfo> allJobs = null;
                try {
                    // A failing query leaves allJobs null, which skips the cancel.
                    allJobs = mJobScheduler.getAllPendingJobs();
                } catch (Exception e){
                }
                if(allJobs != null && allJobs.size() > 0) {
                    mJobScheduler.cancelAll();
                }
            }
            List<JobInfo> allJobs;
            try {
                // Any pending job, not only id 1, counts as already scheduled; a null list from a
                // failed query leads to scheduling.
                allJobs = mJobScheduler.getAllPendingJobs();
            } catch (Exception e) {
                allJobs = null;
            }
            if(allJobs == null || allJobs.size() == 0) {
                ComponentName mServiceComponent = new ComponentName(context.getPackageName(),
                        XJobService.class.getName());
                // Job id 1 is reused, so scheduling replaces any job with that id; the job is
                // persisted across reboot, needs any network, and asks for a linear backoff
                // starting at 0 ms when onStopJob requests a reschedule.
                JobInfo myJobInfo = new JobInfo.Builder(1, mServiceComponent)
                        .setBackoffCriteria(0, JobInfo.BACKOFF_POLICY_LINEAR)
                        .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                        .setPersisted(true)
                        .build();
                mJobScheduler.schedule(myJobInfo);
            }
        }
    }

    // открытие меню выбора файла для загрузки
    public void openFileChooser(ValueCallback callback, WebChromeClient.FileChooserParams params) {
        // An earlier request still waiting is answered with null first, so the page is released
        // before its callback is replaced.
        if (filePathCallback != null) {
            filePathCallback.onReceiveValue(null);
        }
        filePathCallback = callback;
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        try {
            photoPath = createImageUri();
        } catch (IOException ex) {
            Toast.makeText(getApplicationContext(),
                    "Image file creation failed. " + ex.toString(),
                    Toast.LENGTH_LONG).show();
        }
        // Without a camera file path the camera intent is dropped, and the chooser offers three
        // extra intents instead of four.
        if (photoPath != null) {
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.parse(photoPath));
        } else {
            takePictureIntent = null;
        }
        Intent recordAudioIntent = new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
        Intent videoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        Intent pickMedia = new Intent(Intent.ACTION_PICK);
        pickMedia.setType("image/*, video/mp4");

        String[] acceptTypes = {"audio/mpeg", "audio/aac"};

        Intent pickAudio = new Intent(Intent.ACTION_GET_CONTENT);
        pickAudio.addCategory(Intent.CATEGORY_OPENABLE);
        pickAudio.setType("audio/mpeg, audio/aac");
        pickAudio.putExtra(Intent.EXTRA_MIME_TYPES, acceptTypes);

        // Создание параметра для выбора файлов
        Intent contentSelectionIntent = params.createIntent();
        // Добавление типа - ограничение форматов файлов
        contentSelectionIntent.putExtra(Intent.EXTRA_MIME_TYPES, params.getAcceptTypes());

        Intent[] intentArray;
        if(takePictureIntent != null) {
            intentArray = new Intent[]{takePictureIntent, contentSelectionIntent, recordAudioIntent, videoIntent };
        } else {
            intentArray = new Intent[]{ contentSelectionIntent, recordAudioIntent, videoIntent };
        }
        // Возвращает выбор типа (из ряда интентов для разных типов) выбираемого файла
        Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
        // pickMedia is the chooser's main target, and intentArray adds camera, the page's own
        // content intent, sound recording and video capture as extra entries.
        chooserIntent.putExtra(Intent.EXTRA_INTENT, pickMedia);
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);
        // Request code 1 routes the result to onActivityResult, which hands a Uri to
        // filePathCallback.
        startActivityForResult(chooserIntent, 1);
    }
    // метод callback'а вызова меню выбора файла. Достаётся Uri данные
    // куска медиа контента, если вернулось OK.
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // results stays null when the user cancels or no Uri is found, and the callback still
        // receives it so the page's pending request ends.
        Uri[] results = null; // Results of the selected option
        if(requestCode == 1){
            if (resultCode == Activity.RESULT_OK && requestCode == 1){
                if (null == filePathCallback) {
                    return;
                }
                if (intent == null || intent.getData() == null) { // 2 case: take photo / record audio/video
                    if (photoPath != null){ // 1 case - created format for taking photo from standard function
                        results = new Uri[]{Uri.parse(photoPath)};
                    }
                } else { // this is general case (data returned in intent)
                    String dataString = intent.getDataString();
                    if (dataString != null) {
                        results = new Uri[]{Uri.parse(dataString)};
                    }
                }
            }
            // тут данные callback'а отдаются на выполнение
            // The activity may have been recreated while the chooser was open, leaving no callback
            if (filePathCallback != null) {
                filePathCallback.onReceiveValue(results);
            }
            // Clearing the field lets the next openFileChooser start without answering a finished
            // request.
            filePathCallback = null;
        }
    }
    @Override
    public void onBackPressed() {
        // Back walks the WebView history first and leaves the activity only at its first page.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
    // отписка от отслеживания сети при уничтожении активности
    @Override
    public void onDestroy() {
        super.onDestroy();
        assert connectivityManager != null;
        // Matches the registration in onCreate; unregistering a callback that was never registered
        // throws, so the two calls must stay paired.
        connectivityManager.unregisterNetworkCallback(networkCallback);
        inForeground = false;
    }
    // обработка нажатия уведомления при уже активном приложении
    @Override
    public void onNewIntent(Intent intent){
        super.onNewIntent(intent);
        // Same clearing as in onCreate, for a notification tap that reaches the running activity.
        if(intent.hasExtra("pushnotification")) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            assert notificationManager != null;
            notificationManager.cancelAll();
        }
    }
    // при сворачивании приложения сохраняет cookies
    @Override
    public void onPause()
    {
        super.onPause();
        // flush writes in-memory cookies to storage, so the session persists if the process ends
        // while in the background; downloadImage in the services sends these cookies.
        CookieManager.getInstance().flush();
    }
    // Константа проверки разрешений
    private final static int MY_PERMISSIONS_REQUEST_POST_NOTIFICATIONS = 112;
    // запрос разрешений
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Three request codes are served: 3 resumes a stored file request, 112 is the notification
        // permission, and 1 settles a0_2.K.
        switch (requestCode) {
            case 3: {
                if (webView != null) {
                    if (a0_2.M != null &&
                        a0_2.N != null) {
                        // Reopens the chooser with the stored callback and params whatever
                        // grantResults hold, then clears both so this runs only once.
                        openFileChooser(a0_2.M, a0_2.N);
                        a0_2.M = null;
                        a0_2.N = null;
                    }
                }
                break;
            }
            case MY_PERMISSIONS_REQUEST_POST_NOTIFICATIONS: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                }
                break;
            }
            case 1: {
                // L starts at the resources whose permission was already held and counts each
                // granted result on top; at the length of K.getResources() the request is granted.
                // The first non-granted result calls deny() and resets K and L.
                if (a0_2.K != null) {
                    for(int result : grantResults) {
                        if (result != PackageManager.PERMISSION_GRANTED) {
                            // permission denied, boo! Disable the
                            // functionality that depends on this permission.
                            // And remove PermissionRequest
                            a0_2.K.deny();
                            a0_2.K = null;
                            a0_2.L = 0;
                            break;
                        } else if (++a0_2.L == a0_2.K.getResources().length) {
                            a0_2.K.grant(a0_2.K.getResources());
                            a0_2.K = null;
                            break;
                        }
                    }
                }
                break;
            }
        }
    }
    // старт активити
    @Override
    public void onStart()
    {
        super.onStart();
        // inForeground is true between onStart and onStop; onDestroy also clears it.
        inForeground = true;
    }
    // отключение активити от foreground
    @Override
    public void onStop()
    {
        super.onStop();
        inForeground = false;
    }
}
