// Stand-in for the Unity player's activity of the Unity web-view plug-in (not served). The Unity
// player is the host and is not rebuilt: like it, this only makes itself UnityPlayer.currentActivity.
package net.gree.unitywebview;

import android.app.Activity;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

public class CUnityPlayerActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only this; the plug-in's real activity also creates the Unity player.
		UnityPlayer.currentActivity = this;
	}
}
