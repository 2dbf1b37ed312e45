/*
 * Runs one of several unrelated jobs, chosen by kind, on a target object whose type depends on
 * kind. The short cases restart a ContainerDrawable animation, clear a text field drawable's
 * overlay, call l() on a toolbar's menu presenter, advance one step of an automatic scroll, send
 * process pause and stop events, or reload the shared WebView. Case 7 and the default case both
 * poll a message endpoint with the WebView's cookies and post a notification for a newer message.
 * Case 7 loops once a minute while the intent service stays initialized; the default case polls
 * once for the job service.
 */
package app.background;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.animation.AnimationUtils;
import android.webkit.CookieManager;

import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ProcessLifecycleOwner;

import b0.z_2;

import com.syvetro.syvetro.MainActivity;
import com.syvetro.syvetro.R;
import com.syvetro.syvetro.XIntentService;
import com.syvetro.syvetro.XJobService;

import app.webview.SessionState;

import autoscroll.FlingScroller;
import autoscroll.FlingState;
import autoscroll.ScrollCompat;

import g.TextFieldDrawable;
import g.m_2;

import notifications.NotificationAction;
import notifications.NotificationBuilder;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public final class NotificationTask implements Runnable {
   /**
    * Picks the branch of run; the target must have the type that branch casts to, or run throws
    * ClassCastException.
    */
   public final int kind;
   public final Object target;

   public NotificationTask(int kind, Object target) {
      this.kind = kind;
      this.target = target;
   }

   @Override
   public final void run() {
      switch (this.kind) {
         case 0:
            // The animating flag is set before invalidateSelf asks for the redraw.
            ContainerDrawable containerDrawable = (ContainerDrawable)this.target;
            containerDrawable.setAnimating(true);
            containerDrawable.invalidateSelf();
            return;
         case 1:
            TextFieldDrawable textFieldDrawable = (TextFieldDrawable)this.target;
            // The overlay is cleared before drawableStateChanged, so the state refresh runs
            // without it.
            textFieldDrawable.overlay = null;
            textFieldDrawable.drawableStateChanged();
            return;
         case 2:
            Toolbar toolbar = (Toolbar)this.target;
            // Either the menu view or its presenter may be missing; then nothing happens.
            ActionMenuView actionMenuView = toolbar.mMenuView;
            if (actionMenuView != null) {
               m_2 menuPresenter = actionMenuView.mPresenter;
               if (menuPresenter != null) {
                  menuPresenter.l();
               }
            }

            return;
         case 3:
            FlingState flingState = (FlingState)this.target;
            // A step runs only while the scroll is marked running. A step that finds the scroll
            // finished, or no longer scrolling, clears that flag and stops there.
            if (!flingState.running) {
               return;
            } else {
               // The first step after a start resets the scroller: start and last times become
               // now, stopTime -1 means no stop is requested, and friction goes back to 0.5.
               if (flingState.start) {
                  flingState.start = false;
                  FlingScroller scroller = flingState.scroller;
                  scroller.startTime = AnimationUtils.currentAnimationTimeMillis();
                  scroller.stopTime = -1L;
                  scroller.lastTime = scroller.startTime;
                  scroller.friction = 0.5F;
               }

               FlingScroller scroller = flingState.scroller;
               boolean finished;
               // The scroll counts as finished only after a stop was requested (stopTime > 0) and
               // stopDelay ms have passed since then. For example, stopTime 1000 with stopDelay
               // 500 finishes at any time after 1500.
               if (scroller.stopTime > 0L && AnimationUtils.currentAnimationTimeMillis() > scroller.stopTime + scroller.stopDelay) {
                  finished = true;
               } else {
                  finished = false;
               }

               if (!finished && flingState.isScrolling()) {
                  // The first scrolling step gives the view one synthetic ACTION_CANCEL, so it
                  // drops the touch gesture in progress; the event is recycled after use.
                  if (flingState.sendCancel) {
                     flingState.sendCancel = false;
                     long eventTime = SystemClock.uptimeMillis();
                     MotionEvent motionEv = MotionEvent.obtain(eventTime, eventTime, MotionEvent.ACTION_CANCEL, 0.0F, 0.0F, 0);
                     flingState.view.onTouchEvent(motionEv);
                     motionEv.recycle();
                  }

                  // lastTime 0 means the start step never ran, so no elapsed time can be measured.
                  if (scroller.lastTime == 0L) {
                     throw new RuntimeException("Cannot compute scroll delta before calling start()");
                  }

                  long now = AnimationUtils.currentAnimationTimeMillis();
                  float value = scroller.interpolate(now);
                  long elapsed = now - scroller.lastTime;

                  // lastTime moves to now before the delta is used, so the next step measures only
                  // its own interval.
                  scroller.lastTime = now;
                  // The factor -4v² + 4v equals 4v(1 - v). It peaks at 1 for v 0.5 and is 0 at v 0
                  // or 1. With 16 ms elapsed, v 0.5 and scale 2, the delta is (int)(16 * 1 * 2) =
                  // 32, and the cast truncates toward zero.
                  int scrollDelta = (int)(elapsed * (value * -4.0F * value + 4.0F * value) * scroller.scale);

                  ScrollCompat.scrollBy(flingState.axis, scrollDelta);
                  z_2.m(flingState.view, this);
                  return;
               }

               flingState.running = false;
               return;
            }
         case 4:
            ProcessLifecycleOwner lifecycleDispatcher = (ProcessLifecycleOwner)this.target;
            // Pause goes out only while the resumed counter is zero. Stop goes out only when the
            // started counter is zero and a pause was already sent, so ON_STOP never goes out
            // without a prior ON_PAUSE. Both checks run in order, so one run can send both events.
            if (lifecycleDispatcher.mResumedCounter == 0) {
               lifecycleDispatcher.mPauseSent = true;
               lifecycleDispatcher.mRegistry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);
            }

            if (lifecycleDispatcher.mStartedCounter == 0 && lifecycleDispatcher.mPauseSent) {
               lifecycleDispatcher.mRegistry.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
               lifecycleDispatcher.mStopSent = true;
            }

            return;
         case 5:
            // Reloads the WebView held statically by MainActivity; case 6 does the same.
            MainActivity.webView.reload();
            return;
         case 6:
            MainActivity.webView.reload();
            return;
         case 7:
            // The loop repeats while XIntentService.initialized is true. The flag is checked only
            // after each sleep, so clearing it ends the loop when the current sleep finishes.
            while(XIntentService.initialized) {
               XIntentService service = (XIntentService)this.target;
               NetworkInfo activeNetworkInfo = service.connectivityManager.getActiveNetworkInfo();

               poll:
               if (activeNetworkInfo != null && activeNetworkInfo.isConnected() && !MainActivity.inForeground) {

                  String msg = "";
                  String hunt = "";
                  String huntAvatar = "";
                  long msgId = 0L;

                  SessionState sessionState = service.lastMessage;

                  // The query carries the id of the last message already notified, for example
                  // ?id=42 for lastMsgId 42. The same id repeats on every poll until a newer
                  // message is posted.
                  String requestUrl = XIntentService.notifyUrl + "?id=" + Long.toString(XIntentService.lastMsgId);

                  String json = "";
                  try {
                     URL url = new URL(requestUrl);
                     HttpURLConnection con = (HttpURLConnection) url.openConnection();
                     con.setRequestMethod("GET");

                     // Cookies the WebView holds for this URL are attached, so the request carries
                     // the same session as the page.
                     CookieManager cookieManager = CookieManager.getInstance();
                     String cookie = cookieManager.getCookie(requestUrl);
                     if (cookie != null) {
                        con.setRequestProperty("Cookie", cookie);
                     }

                     // Connecting and each read give up after 15 seconds. Any exception from URL
                     // parsing through reading leaves json null, and the poll is skipped.
                     con.setReadTimeout(15000);
                     con.setConnectTimeout(15000);

                     con.connect();
                     InputStreamReader inputStreamReader = new InputStreamReader(con.getInputStream());
                     BufferedReader rd = new BufferedReader(inputStreamReader);
                     StringBuilder sb = new StringBuilder();
                     String line;
                     // Lines are joined without separators before the text is parsed as JSON.
                     while ((line = rd.readLine()) != null) {
                        sb.append(line);
                     }
                     rd.close();
                     inputStreamReader.close();
                     json = sb.toString();

                  } catch (Exception e) {
                     json = null;
                  }

                  if (json != null && json.length() != 0) {
                     JSONObject jsonObject;
                     try {
                        jsonObject = new JSONObject(json);
                     } catch (Exception e) {
                        break poll;
                     }
                     int result;
                     try {
                        result = jsonObject.getInt("logsres");
                     } catch (Exception e) {
                        break poll;
                     }
                     // Only logsres 1 means a message is present. logsid and logsmsg are required,
                     // and if either is missing the poll ends.
                     if (result == 1) {
                        try {
                           msgId = jsonObject.getLong("logsid");
                           msg = jsonObject.getString("logsmsg");
                        } catch (Exception e) {
                           break poll;
                        }
                        // Failures from here on, including a missing logshuntava, are swallowed by
                        // the catch below. Only ids above lastMsgId go further, so a message
                        // already notified is not posted again.
                        try {
                           hunt = jsonObject.getString("logshunt");
                           huntAvatar = jsonObject.getString("logshuntava");
                           // fail si no hay logshunt
                           if (msgId > XIntentService.lastMsgId) {
                              // sessionState is updated before the avatar download. If the
                              // download yields null, no notification is posted and lastMsgId
                              // stays the same, so the next poll asks with the same id and tries
                              // again.
                              sessionState.messageId = msgId;
                              sessionState.text = msg;
                              sessionState.sender = hunt;
                              Bitmap bitmap = XIntentService.downloadImage(huntAvatar);
                              if (bitmap != null) {

                                 // Answer reopens MainActivity with the pushnotification extra;
                                 // CLEAR_TOP with SINGLE_TOP brings an existing instance to the
                                 // top instead of stacking a new one.
                                 Intent intentStart = new Intent(service.getApplicationContext(), MainActivity.class);
                                 intentStart.putExtra("pushnotification", "yes");
                                 intentStart.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                 // FLAG_IMMUTABLE is added from Android 12 (API 31), where a
                                 // PendingIntent must declare its mutability, and FLAG_ONE_SHOT
                                 // allows a single use. Both intents use request code 0, but one
                                 // targets an activity and the other a service.
                                 PendingIntent answerIntent = PendingIntent.getActivity(service, 0, intentStart, (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) ? PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_ONE_SHOT);

                                 // Close sends the deletenotification extra back to this intent
                                 // service.
                                 Intent intentDelete = new Intent(service, XIntentService.class);
                                 intentDelete.putExtra("deletenotification", "yes");
                                 PendingIntent closeIntent = PendingIntent.getService(service, 0, intentDelete, (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) ? PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_ONE_SHOT);

                                 NotificationManager notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
                                 NotificationBuilder mBuilder = new NotificationBuilder(service);
                                 mBuilder.channelId = "msg_channel_1";
                                 mBuilder.notification.icon = R.drawable.ic_stat_name;
                                 mBuilder.contentTitle = NotificationBuilder.sanitize(sessionState.sender);
                                 mBuilder.contentText = NotificationBuilder.sanitize(sessionState.text);

                                 mBuilder.priority = Notification.PRIORITY_HIGH;

                                 String label = service.getString(R.string.lg_close);
                                 mBuilder.actions.add(new NotificationAction(R.drawable.ic_btn_notify_close, label, closeIntent));
                                 label = service.getString(R.string.lg_answer);
                                 mBuilder.actions.add(new NotificationAction(R.drawable.ic_btn_notify_answer, label, answerIntent));
                                 // AUTO_CANCEL removes the notification when it is tapped, PRIVATE
                                 // visibility hides its content on a secure lock screen, and
                                 // DEFAULT_ALL asks for the default sound, vibration and lights.
                                 mBuilder.notification.flags |= Notification.FLAG_AUTO_CANCEL;
                                 mBuilder.visibility = Notification.VISIBILITY_PRIVATE;
                                 mBuilder.contentIntent = answerIntent;
                                 mBuilder.notification.defaults = Notification.DEFAULT_ALL;
                                 mBuilder.notification.flags |= Notification.FLAG_SHOW_LIGHTS;
                                 mBuilder.setLargeIcon(bitmap);
                                 mBuilder.category = "msg";

                                 Notification notification = mBuilder.build();

                                 // The tag is the message id and the id is always 1, so each
                                 // message gets its own notification, while posting the same id
                                 // again replaces it.
                                 notificationManager.notify(String.valueOf(sessionState.messageId), 1, notification);
                                 // lastMsgId moves forward only after a successful post, and is
                                 // saved under the lastMsgId key with apply, which writes
                                 // asynchronously.
                                 XIntentService.lastMsgId = sessionState.messageId;

                                 SharedPreferences.Editor prefEditor = service.prefs.edit();
                                 prefEditor.putLong("lastMsgId", XIntentService.lastMsgId);
                                 prefEditor.apply();
                              }
                           }
                        } catch (Exception e) {
                        }
                     }
                  }
               }

               try {
                  // Waits one minute between iterations; an interrupt is ignored and the loop
                  // continues.
                  Thread.sleep(60000);
               } catch (Exception ignore) {
               }
            }
            return;
         default:
            // A single poll for the job service. It runs only while the service has started, its
            // job is running and the app is not in the foreground.
            if (XJobService.started && XJobService.jobRunning && !MainActivity.inForeground) {

               String msg = "";
               String hunt = "";
               String huntAvatar = "";
               long msgId = 0L;

               XJobService service = (XJobService)this.target;

               SessionState sessionState = service.lastMessage;

               String requestUrl = XJobService.notifyUrl + "?id=" + Long.toString(XJobService.lastMsgId);

               String json = "";
               try {
                  URL url = new URL(requestUrl);
                  HttpURLConnection con = (HttpURLConnection) url.openConnection();
                  con.setRequestMethod("GET");

                  CookieManager cookieManager = CookieManager.getInstance();
                  String cookie = cookieManager.getCookie(requestUrl);
                  if (cookie != null) {
                     con.setRequestProperty("Cookie", cookie);
                  }

                  con.setReadTimeout(15000);
                  con.setConnectTimeout(15000);

                  con.connect();
                  InputStreamReader inputStreamReader = new InputStreamReader(con.getInputStream());
                  BufferedReader rd = new BufferedReader(inputStreamReader);
                  StringBuilder sb = new StringBuilder();
                  String line;
                  while ((line = rd.readLine()) != null) {
                     sb.append(line);
                  }
                  rd.close();
                  inputStreamReader.close();
                  json = sb.toString();

               } catch (Exception e) {
                  json = null;
               }

               if (json != null && json.length() != 0) {
                  JSONObject jsonObject;
                  // Parsing and all four field reads share one try. A missing logshunt or
                  // logshuntava ends the poll silently, as does any error while building or
                  // posting the notification.
                  try {
                     jsonObject = new JSONObject(json);
                     int result = jsonObject.getInt("logsres");
                     if (result == 1) {
                        msgId = jsonObject.getLong("logsid");
                        msg = jsonObject.getString("logsmsg");
                        hunt = jsonObject.getString("logshunt");
                        huntAvatar = jsonObject.getString("logshuntava");
                        // Same rules as case 7: only a newer id is shown, and lastMsgId moves
                        // forward and is saved only when the avatar bitmap was downloaded and the
                        // notification posted.
                        if (msgId > XJobService.lastMsgId) {
                           sessionState.messageId = msgId;
                           sessionState.text = msg;
                           sessionState.sender = hunt;
                           Bitmap bitmap = XJobService.downloadImage(huntAvatar);
                           if (bitmap != null) {

                              Intent intentStart = new Intent(service.getApplicationContext(), MainActivity.class);
                              intentStart.putExtra("pushnotification", "yes");
                              intentStart.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                              PendingIntent answerIntent = PendingIntent.getActivity(service, 0, intentStart, (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) ? PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_ONE_SHOT);

                              // Here the close intent targets the job service, carrying the
                              // deletenotification extra.
                              Intent intentDel = new Intent(service, XJobService.class);
                              intentDel.putExtra("deletenotification", "yes");
                              PendingIntent closeIntent = PendingIntent.getService(service, 0, intentDel, (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) ? PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_ONE_SHOT);

                              NotificationManager notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
                              NotificationBuilder mBuilder = new NotificationBuilder(service);
                              mBuilder.channelId = "msg_channel_1";
                              mBuilder.notification.icon = R.drawable.ic_stat_name;
                              mBuilder.contentTitle = NotificationBuilder.sanitize(sessionState.sender);
                              mBuilder.contentText = NotificationBuilder.sanitize(sessionState.text);

                              mBuilder.priority = Notification.PRIORITY_HIGH;

                              String label = service.getString(R.string.lg_close);
                              mBuilder.actions.add(new NotificationAction(R.drawable.ic_btn_notify_close, label, closeIntent));
                              label = service.getString(R.string.lg_answer);
                              mBuilder.actions.add(new NotificationAction(R.drawable.ic_btn_notify_answer, label, answerIntent));
                              mBuilder.notification.flags |= Notification.FLAG_AUTO_CANCEL;
                              mBuilder.visibility = Notification.VISIBILITY_PRIVATE;
                              mBuilder.contentIntent = answerIntent;
                              mBuilder.notification.defaults = Notification.DEFAULT_ALL;
                              mBuilder.notification.flags |= Notification.FLAG_SHOW_LIGHTS;
                              mBuilder.setLargeIcon(bitmap);
                              mBuilder.category = "msg";

                              Notification notification = mBuilder.build();

                              // Tagged by message id with id 1, as in case 7, so a repost of the
                              // same message replaces its notification.
                              notificationManager.notify(String.valueOf(sessionState.messageId), 1, notification);
                              XJobService.lastMsgId = sessionState.messageId;

                              SharedPreferences.Editor prefEditor = service.prefs.edit();
                              prefEditor.putLong("lastMsgId", XJobService.lastMsgId);
                              prefEditor.apply();
                           }
                        }
                     }
                  } catch (Exception e) {}
               }
            }

      }
   }
}
