/*
 * Robolectric tests for the push path: a RECEIVE broadcast with string extras must reach
 * PushReceiver, post one notification, and report the message to Unity. Each test starts the
 * player activity, points Plugin at it and sets the Unity callback. push sends the broadcast,
 * idles the main looper so the receiver runs, and returns every notification posted so far.
 */
package com.obririx.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.util.List;

import jp.obririx.android.common.iab.KonamiIabUnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PushReceiverTest {
    private KonamiIabUnityPlayerActivity activity;

    @Before
    public void launch() {
        activity = Robolectric.buildActivity(KonamiIabUnityPlayerActivity.class).setup().get();
        Plugin.m_activity = activity;
        Plugin.SetCallbackFunction("PushObject", "OnPush");
    }

    // What Google's push service delivers to the app.
    private List<Notification> push(String... extras) {
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("jp.obririx.qmalf");
        // Extras are given as key, value pairs; an odd count runs past the end of the array and
        // throws.
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        activity.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    @Test
    public void pushedMessageIsNotifiedWithSoundAndVibrationAndReportedToUnity() {
        List<Notification> posted = push("message", "Event starts", "ticker", "News", "title", "Qmalf");

        assertEquals(1, posted.size());
        Notification n = posted.get(0);
        assertEquals("News", n.tickerText.toString());
        assertEquals("Qmalf", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Event starts", n.extras.getString(Notification.EXTRA_TEXT));
        // With no se or vibrate extras, the notification gets lights, sound and vibration.
        assertEquals(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE,
                n.defaults);
        assertEquals("PushObject.OnPush: {\"function\":\"Push\",\"return\":0,\"result\":\"Event starts\"}",
                LocalPushTest.lastUnityMessage());
    }

    @Test
    public void missingTickerAndTitleTakeTheDefaults() {
        // These defaults must fill in for a push that carries only a message.
        Plugin.SetDefaultTicker("Default ticker");
        Plugin.SetDefaultTitle("Default title");

        Notification n = push("message", "Hello").get(0);

        assertEquals("Default ticker", n.tickerText.toString());
        assertEquals("Default title", n.extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void seAndVibrateZeroLeaveSoundAndVibrationOut() {
        // "0" for se and for vibrate drops sound and vibration but keeps lights.
        Notification n = push("message", "Quiet", "ticker", "t", "se", "0", "vibrate", "0").get(0);

        assertEquals(Notification.DEFAULT_LIGHTS, n.defaults);
    }

    @Test
    public void emptyMessagePostsAndReportsNothing() {
        // An empty message must post no notification and send nothing to Unity.
        assertTrue(push("message", "", "ticker", "t", "title", "T").isEmpty());
        assertTrue(ShadowLog.getLogsForTag(UnityPlayer.TAG).isEmpty());
    }
}
