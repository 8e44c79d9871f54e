/*
 * A single callback that reports, as a boolean, whether in-app billing can be used once
 * initialization ends.
 */
package jp.obririx.android.common.iab;

/**
 * Told by KonamiIabBaseActivity.initializeIAB whether in-app billing can be used.
 */
public interface KonamiIabInitializationFinishedListener
{
    public void onInitializationFinished(boolean isIabAvailable);
}
