/*
 * Robolectric tests for the local-notification side of Plugin and LocalNotifier: scheduling
 * through AlarmManager, cancelling by id, turning a fired alarm into a notification with a report
 * to Unity, and Logger's debug switch. Each test launches a fresh player activity and points
 * Plugin at it, then reads alarms from the shadow AlarmManager. A fired alarm needs the main
 * looper idled before notifications are checked. Plugin and LocalNotifier keep static fields, so
 * one test resets LocalNotifier's by hand to act like a new process.
 */
package com.obririx.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.List;

import jp.obririx.android.common.iab.KonamiIabUnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LocalPushTest {
    private KonamiIabUnityPlayerActivity activity;
    private ShadowAlarmManager alarms;

    @Before
    public void launch() {
        activity = Robolectric.buildActivity(KonamiIabUnityPlayerActivity.class).setup().get();
        // The plug-in keeps the activity of its first call; each test is a new start of the app.
        Plugin.m_activity = activity;
        // The shadow records every alarm set or cancelled through the activity's AlarmManager,
        // with its type, trigger time, interval and PendingIntent.
        alarms = shadowOf(activity.getSystemService(AlarmManager.class));
    }

    @Test
    public void localPushRegistNotifiesAfterTheDelayAndReportsToUnity() {
        // Sets the Unity object and method that receive push reports. lastUnityMessage expects
        // them in the "PushObject.OnPush: ..." prefix.
        Plugin.SetCallbackFunction("PushObject", "OnPush");
        // Reading the clock before and after the call brackets the trigger time: a delay of 90
        // seconds must land between before + 90000 and after + 90000 milliseconds.
        long before = Calendar.getInstance().getTimeInMillis();
        Plugin.LocalPushRegist(7, 90, "ticker", "Title", "Stamina is full");
        long after = Calendar.getInstance().getTimeInMillis();

        ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertTrue(alarm.triggerAtTime >= before + 90000 && alarm.triggerAtTime <= after + 90000);

        // Firing sends the alarm's PendingIntent, and idling the main looper lets the receiver run
        // before notifications are read.
        alarms.fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();

        List<Notification> posted =
                shadowOf(activity.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(1, posted.size());
        Notification n = posted.get(0);
        assertEquals("Title", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Stamina is full", n.extras.getString(Notification.EXTRA_TEXT));
        // Tapping the notification must open the player activity.
        assertEquals(KonamiIabUnityPlayerActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        // The report to Unity is JSON with function "Push", return 0, and the notification text as
        // result.
        assertEquals("PushObject.OnPush: {\"function\":\"Push\",\"return\":0,\"result\":\"Stamina is full\"}",
                lastUnityMessage());
    }

    @Test
    public void localPushRemoveCancelsOneAndRemoveAllCancelsTheRest() {
        // The ids come back as the request codes of the alarms' PendingIntents, which is how the
        // loop below identifies them.
        Plugin.LocalPushRegist(1, 60, "a", "A", "first");
        Plugin.LocalPushRegist(2, 120, "b", "B", "second");
        Plugin.LocalPushRegist(3, 180, "c", "C", "third");

        // Removing id 2 must leave exactly the alarms for ids 1 and 3.
        Plugin.LocalPushRemove(2);
        List<ScheduledAlarm> left = alarms.getScheduledAlarms();
        assertEquals(2, left.size());
        for (ScheduledAlarm a : left) {
            assertTrue(shadowOf(a.operation).getRequestCode() != 2);
        }

        Plugin.LocalPushRemoveAll();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void localPushRemoveAllCancelsAlarmsOfAnEarlierProcess() throws Exception {
        Plugin.LocalPushRegist(4, 60, "d", "D", "fourth");
        // A restarted process begins with an empty id set and count.
        LocalNotifier.m_list.clear();
        // m_pushCount is private, so it is reset through reflection. setInt with a null target
        // works because the field is static.
        Field count = LocalNotifier.class.getDeclaredField("m_pushCount");
        count.setAccessible(true);
        count.setInt(null, 0);

        // The alarm for id 4 must go even though LocalNotifier's in-memory ids and count no longer
        // know it.
        Plugin.LocalPushRemoveAll();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void pushSetForATimeAlreadyPastWaitsForTomorrow() {
        Calendar now = Calendar.getInstance();
        // Uses the current hour and minute with the seconds dropped, so the target is at or before
        // now. Example: at 14:37:20, 14:37 today has passed, so the alarm must be for 14:37
        // tomorrow, just under 24 hours ahead.
        LocalNotifier.pushSet(activity, 12, now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE),
                false, "tomorrow");
        assertTrue(alarms.peekNextScheduledAlarm().triggerAtTime > now.getTimeInMillis() + 23 * 3600000L);
    }

    @Test
    public void pushSetRepeatsDailyOnlyWhenAsked() {
        // Id 10 repeats daily at 21:30; id 11 fires once at 08:05.
        LocalNotifier.pushSet(activity, 10, 21, 30, true, "daily");
        LocalNotifier.pushSet(activity, 11, 8, 5, false, "once");

        for (ScheduledAlarm a : alarms.getScheduledAlarms()) {
            // The request code tells the two alarms apart, since the test assumes no order in the
            // list.
            boolean daily = shadowOf(a.operation).getRequestCode() == 10;
            Calendar at = Calendar.getInstance();
            at.setTimeInMillis(a.triggerAtTime);
            assertEquals(AlarmManager.RTC_WAKEUP, a.type);
            assertEquals(daily ? 21 : 8, at.get(Calendar.HOUR_OF_DAY));
            assertEquals(daily ? 30 : 5, at.get(Calendar.MINUTE));
            // A one-shot alarm has interval 0.
            assertEquals(daily ? AlarmManager.INTERVAL_DAY : 0, a.interval);
            assertEquals(daily ? "daily" : "once",
                    shadowOf(a.operation).getSavedIntent().getStringExtra("message"));
        }
        // Checked after the loop, so an empty list cannot pass the loop by having nothing to
        // check.
        assertEquals(2, alarms.getScheduledAlarms().size());
    }

    @Test
    public void loggerWritesUnderItsTagOnlyInDebugMode() {
        Logger.setLogTag("QmalfLog");
        Plugin.SetDebugMode(true);
        // Turning debug mode on writes one line under the tag, ending in "DEBUG_MODE : true".
        assertTrue(ShadowLog.getLogsForTag("QmalfLog").get(0).msg.endsWith("DEBUG_MODE : true"));
        Logger.w("loud");

        Plugin.SetDebugMode(false);
        // With debug mode off, w returns 0 and writes nothing, so the tag holds only the switch
        // line and "loud".
        assertEquals(0, Logger.w("quiet"));
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("QmalfLog");
        assertEquals(2, logs.size());
        assertEquals(Log.WARN, logs.get(1).type);
        assertTrue(logs.get(1).msg.endsWith("loud"));
    }

    /**
     * Reads what was sent to Unity from the log under UnityPlayer.TAG, where the tests expect
     * "object.method: message"; it returns null when nothing was sent.
     */
    static String lastUnityMessage() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(UnityPlayer.TAG);
        return logs.isEmpty() ? null : logs.get(logs.size() - 1).msg;
    }
}
