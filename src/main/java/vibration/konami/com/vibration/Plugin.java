/*
 * Vibrates the device through a static call, fetching the system vibrator service from Unity's
 * current activity.
 */
package vibration.konami.com.vibration;

import android.content.Context;
import android.os.Vibrator;

import com.unity3d.player.UnityPlayer;

/**
 * バイブレーションのUnityプラグインクラス
 */
public class Plugin
{
    /**
     * バイブレーション動作を開始します。
     * @param _pattern 有効のパターン配列。OFFとONの配置を持ちます。
     */
    public static void Start( long[] _pattern )
    {
        //  バイブレーションを動作させます。
        Vibrator vibrator = (Vibrator)UnityPlayer.currentActivity.getSystemService(Context.VIBRATOR_SERVICE);
        // A repeat index of -1 plays the pattern once without looping.
        vibrator.vibrate( _pattern, -1 );
    }
}
