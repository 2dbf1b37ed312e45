/*
 * Launches MainActivity from its launcher intent and checks startup. The WebView sits in
 * frameLayout and loads siteUrl with a user agent starting "androidchatapp ". A repeating alarm
 * targets XBroadcastReciever, and a job is scheduled for XJobService.
 */
package com.syvetro.syvetro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    final Context context = RuntimeEnvironment.getApplication();

    /**
     * setup runs the full create, start and resume sequence before the activity is returned.
     */
    MainActivity launch() {
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        return Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
    }

    @Test
    public void launchLoadsSiteArmsAlarmAndSchedulesJob() {
        MainActivity activity = launch();
        assertSame(activity.findViewById(R.id.frameLayout), MainActivity.webView.getParent());
        assertEquals(MainActivity.siteUrl, shadowOf(MainActivity.webView).getLastLoadedUrl());
        assertTrue(MainActivity.webView.getSettings().getUserAgentString().startsWith("androidchatapp "));
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(context.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        // 16 * 60000 ms is a 16-minute repeat interval.
        assertEquals(16 * 60000, alarm.interval);
        assertEquals(XBroadcastReciever.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        JobInfo job = context.getSystemService(JobScheduler.class).getAllPendingJobs().get(0);
        assertEquals(XJobService.class.getName(), job.getService().getClassName());
    }
}
