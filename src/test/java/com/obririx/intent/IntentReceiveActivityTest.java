/*
 * Robolectric tests for IntentReceiveActivity, which keeps a link's URL in Plugin, starts the
 * player activity and finishes itself. The first test also checks that the manifest routes the
 * link to this activity, and that ClearInitializeUrl leaves an empty string.
 */
package com.obririx.intent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.time.Duration;

import jp.obririx.android.common.iab.KonamiIabUnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IntentReceiveActivityTest {
    private IntentReceiveActivity open(Intent intent) {
        IntentReceiveActivity activity =
                Robolectric.buildActivity(IntentReceiveActivity.class, intent).setup().get();
        // Runs main-looper work due within the next 10 milliseconds, so anything the activity
        // posts has happened before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        return activity;
    }

    @Test
    public void linkIsKeptAndTheLauncherActivityStarted() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("jp.obririx.qmalf://event?id=12"));
        assertEquals(IntentReceiveActivity.class.getName(), RuntimeEnvironment.getApplication()
                .getPackageManager().resolveActivity(link, 0).activityInfo.name);

        IntentReceiveActivity activity = open(link);

        assertEquals("jp.obririx.qmalf://event?id=12", Plugin.GetInitializeUrl());
        assertEquals(KonamiIabUnityPlayerActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());

        Plugin.ClearInitializeUrl();
        assertEquals("", Plugin.GetInitializeUrl());
    }

    @Test
    public void launchWithoutLinkKeepsNoUrl() {
        // Plugin's URL is read statically, so it is cleared first; otherwise a URL kept by an
        // earlier test could decide this one.
        Plugin.ClearInitializeUrl();

        IntentReceiveActivity activity = open(new Intent(Intent.ACTION_VIEW));

        assertEquals("", Plugin.GetInitializeUrl());
        assertTrue(activity.isFinishing());
    }
}
