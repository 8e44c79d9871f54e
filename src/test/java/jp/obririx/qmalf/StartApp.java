/*
 * Launches the app's launcher activity, then plays the host's part by calling the plug-ins' entry
 * points. It prints what comes back: the local-push alarm and the notifications it leads to, the
 * vibration pattern, the URL taken from a deep link, and every message logged for Unity. It
 * asserts nothing, so the printed lines are the result.
 */
package jp.obririx.qmalf;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;

import com.unity3d.player.UnityPlayer;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app under Robolectric and does the host's part, as the game's Unity scripts would
 * (run with the README's start command; the default test run leaves it out).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class comes from the manifest's launch intent, so it follows whatever activity the
        // manifest names. asSubclass throws if that class is not an Activity.
        Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
                .asSubclass(android.app.Activity.class), launch).setup();
        System.out.println("launched " + launch.getComponent().getClassName());

        // The callback target is set before anything is registered, so a push that fires later has
        // somewhere to report.
        com.obririx.gcm.Plugin.SetCallbackFunction("PushManager", "OnPushReceived");
        com.obririx.gcm.Plugin.LocalPushRegist(1, 30, "Qmalf", "Stamina", "Your stamina is full.");
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        // Null if LocalPushRegist scheduled no alarm; reading triggerAtTime then throws.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        System.out.println("alarm set for " + new java.util.Date(alarm.triggerAtTime));
        // Fires at once instead of waiting for the trigger time. The idle then runs the work it
        // posted, so its notifications exist before they are listed.
        alarms.fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            System.out.println("notification: " + n.extras.getString(Notification.EXTRA_TITLE)
                    + " / " + n.extras.getString(Notification.EXTRA_TEXT));
        }

        vibration.konami.com.vibration.Plugin.Start(new long[] {0, 300, 100, 300});
        System.out.println("vibrating: "
                + java.util.Arrays.toString(shadowOf(app.getSystemService(Vibrator.class)).getPattern()));

        Robolectric.buildActivity(com.obririx.intent.IntentReceiveActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("jp.obririx.qmalf://invite?code=A1B2"))).setup();
        // Advancing the clock 10 ms runs work posted with a short delay by the intent activity,
        // before the URL is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        System.out.println("initialize URL: " + com.obririx.intent.Plugin.GetInitializeUrl());

        // The Unity player logs every UnitySendMessage under this tag, so this lists every message
        // sent to the game.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
            System.out.println("to Unity: " + item.msg);
        }
    }
}
