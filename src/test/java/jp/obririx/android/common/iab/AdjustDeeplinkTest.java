/*
 * Starts the player activity with a custom-scheme deep link before the Adjust SDK is running, then
 * starts Adjust as the engine's plug-in would. It checks the SDK's own log to see which links
 * reach its deep-link parsing: the launch link, a later link of the same scheme, and not an https
 * link. Requests go to OfflineConnection, and adjustLogged polls Robolectric's captured log.
 */
package jp.obririx.android.common.iab;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustFactory;
import com.adjust.sdk.LogLevel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.security.cert.Certificate;

import javax.net.ssl.HttpsURLConnection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AdjustDeeplinkTest {
    // Adjust's requests end here: no socket is opened and nothing leaves this machine.
    static class OfflineConnection extends HttpsURLConnection {
        /**
         * The URL only satisfies the base constructor; because connect does nothing, it is never
         * contacted.
         */
        OfflineConnection() throws Exception { super(new URL("https://localhost/")); }
        @Override public void connect() {}
        @Override public void disconnect() {}
        @Override public boolean usingProxy() { return false; }
        /**
         * Every request looks successful: status 200, what the SDK writes goes into a throwaway
         * buffer, and the body it reads is an empty JSON object.
         */
        @Override public int getResponseCode() { return 200; }
        @Override public OutputStream getOutputStream() { return new ByteArrayOutputStream(); }
        @Override public InputStream getInputStream() { return new ByteArrayInputStream("{}".getBytes()); }
        @Override public String getCipherSuite() { return ""; }
        @Override public Certificate[] getLocalCertificates() { return null; }
        @Override public Certificate[] getServerCertificates() { return new Certificate[0]; }
    }

    /**
     * Checks every log line tagged Adjust for the text, then sleeps 50 ms, until the deadline
     * passes. Being a do-while, it always checks once, so 0 ms means a single check. With 8000 ms
     * the deadline is 8,000,000,000 ns ahead, roughly 160 rounds.
     */
    private static boolean adjustLogged(String text, long waitMillis) throws InterruptedException {
        long end = System.nanoTime() + waitMillis * 1000000L;
        do {
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Adjust")) {
                if (item.msg.contains(text)) return true;
            }
            Thread.sleep(50);
        } while (System.nanoTime() < end);
        return false;
    }

    @Test
    public void qmalfLinksReachAdjustOnceItIsOnAndOthersDoNot() throws Exception {
        ActivityController<KonamiIabUnityPlayerActivity> controller = Robolectric.buildActivity(
                KonamiIabUnityPlayerActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("jp.obririx.qmalf://start"))).setup();

        // Unity's Adjust plug-in turns the SDK on after the activity has started.
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
        AdjustFactory.setHttpsURLConnection(new OfflineConnection());
        AdjustConfig config = new AdjustConfig(app, "qmalftoken12", AdjustConfig.ENVIRONMENT_SANDBOX);
        // Verbose, so the SDK writes the detail lines that adjustLogged searches for.
        config.setLogLevel(LogLevel.VERBOSE);
        Adjust.onCreate(config);
        Adjust.onResume();

        // The launch link arrived before Adjust was on, yet it must still be parsed within 8 s.
        assertTrue(adjustLogged("Url to parse (jp.obririx.qmalf://start)", 8000));

        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/qmalf")));
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("jp.obririx.qmalf://again")));

        assertTrue(adjustLogged("Url to parse (jp.obririx.qmalf://again)", 8000));
        // Waiting 0 ms is enough: the https link was delivered before the link just found, so any
        // line about it would already be logged.
        assertFalse(adjustLogged("example.com", 0));
    }
}
