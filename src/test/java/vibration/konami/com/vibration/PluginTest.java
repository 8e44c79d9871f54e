/*
 * Checks that Plugin.Start makes the vibrator of the running activity play the given pattern once.
 */
package vibration.konami.com.vibration;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Vibrator;

import jp.obririx.android.common.iab.KonamiIabUnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVibrator;

@RunWith(RobolectricTestRunner.class)
public class PluginTest {
    @Test
    public void startVibratesOnceWithThePattern() {
        // Built first: Start takes only the pattern, and the vibrator checked is this activity's.
        KonamiIabUnityPlayerActivity activity =
                Robolectric.buildActivity(KonamiIabUnityPlayerActivity.class).setup().get();
        long[] pattern = {0, 200, 100, 300};

        Plugin.Start(pattern);

        ShadowVibrator vibrator = shadowOf(activity.getSystemService(Vibrator.class));
        assertTrue(vibrator.isVibrating());
        assertArrayEquals(pattern, vibrator.getPattern());
        // -1 is Android's value for no repeat, so the pattern plays a single time.
        assertEquals(-1, vibrator.getRepeat());
    }
}
