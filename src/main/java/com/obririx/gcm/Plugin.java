/*
 * Bridges calls from Unity scripts to the notification code and sends results back to Unity as
 * JSON. The capitalized static methods are the entry points, and each goes through getInstance.
 * The first getInstance call creates the single Plugin and records UnityPlayer.currentActivity as
 * the Context used later for LocalNotifier alarms. SetCallbackFunction stores the game object and
 * method names that callBack targets with UnitySendMessage. callBackMessage is how
 * NotificationForApp reports each shown notification.
 */
package com.obririx.gcm;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;

public class Plugin {
	private static Plugin m_instance = null;

	/**
	 * Both names stay empty until SetCallbackFunction runs; empty strings still pass the null
	 * check in callBack, so messages sent before then go to empty names.
	 */
	private static String m_gameObject = "";
	private static String m_callbackFuncName = "";

	/**
	 * Set only when the instance is created and not refreshed by the shown code; every local push
	 * call uses it as its Context.
	 */
	public static Activity m_activity = null;

	// インスタンス生成
	private Plugin() {
		// Whatever activity is current at the first getInstance call is kept for the singleton's
		// lifetime.
		m_activity = UnityPlayer.currentActivity;
	}

	/////////////////////////////////////////////////////////////////////
	//
	// インスタンスメソッド
	//
	/////////////////////////////////////////////////////////////////////

	//----------------------------------------------------------------------
	// デバッグモード ON/OFF
	//----------------------------------------------------------------------
	public void setDebugMode(boolean mode) {
		Logger.setDebugMode(mode);
	}

	//----------------------------------------------------------------------
	// 通知バーの表示文字列を設定
	//----------------------------------------------------------------------
	public void setDefaultTicker(String sticker) {
		NotificationForApp.setDefaultTicker(sticker);
	}

	//----------------------------------------------------------------------
	// 通知バーのタイトルを設定
	//----------------------------------------------------------------------
	public void setDefaultTitle(String stitle) {
		NotificationForApp.setDefaultTitle(stitle);
	}

	//----------------------------------------------------------------------
	// ローカルプッシュ登録(指定時間後)
	//----------------------------------------------------------------------
	public void localPushRegist(int id, int time, String sticker, String stitle, String smessage ) {
		// time is the delay in seconds that pushWait adds to the current time; reusing an id
		// updates the alarm already registered under it, because PendingIntents are matched on
		// request code and target, not extras.
		LocalNotifier.pushWait(m_activity, id, time, sticker, stitle, smessage);
	}

	//----------------------------------------------------------------------
	// ローカルプッシュ登録削除
	//----------------------------------------------------------------------
	public void localPushRemove(int id) {
		LocalNotifier.pushRemove(m_activity, id);
	}

	//----------------------------------------------------------------------
	// ローカルプッシュ登録削除(全部)
	//----------------------------------------------------------------------
	public void localPushRemoveAll() {
		// Cancels every id in LocalNotifier's saved list and also every id from 0 to its
		// registration count minus one.
		LocalNotifier.pushRemoveAll(m_activity);
	}

	//----------------------------------------------------------------------
	// コールバック用
	//----------------------------------------------------------------------
	public void setCallbackFunction(String gameObjectName, String callbackFuncName) {
		m_gameObject = gameObjectName;
		m_callbackFuncName = callbackFuncName;
	}

	// ---------------------------------------------------------------------
	// Unity3D用
	// ---------------------------------------------------------------------

	//----------------------------------------------------------------------
	// デバッグモード ON/OFF
	//----------------------------------------------------------------------
	public static void SetDebugMode(boolean mode) {
		getInstance().setDebugMode(mode);
	}

	//----------------------------------------------------------------------
	// 通知バーの表示文字列を設定
	//----------------------------------------------------------------------
	public static void SetDefaultTicker(String sticker) {
		getInstance().setDefaultTicker(sticker);
	}

	//----------------------------------------------------------------------
	// 通知バーのタイトルを設定
	//----------------------------------------------------------------------
	public static void SetDefaultTitle(String stitle) {
		getInstance().setDefaultTitle(stitle);
	}


	//----------------------------------------------------------------------
	// ローカルプッシュ登録(指定時間後)
	//----------------------------------------------------------------------
	public static void LocalPushRegist(int id, int time, String sticker, String stitle, String smessage ) {
		getInstance().localPushRegist(id, time, sticker, stitle, smessage);
	}


	//----------------------------------------------------------------------
	// ローカルプッシュ登録削除
	//----------------------------------------------------------------------
	public static void LocalPushRemove(int id) {
		getInstance().localPushRemove(id);
	}


	//----------------------------------------------------------------------
	// ローカルプッシュ登録削除(全部)
	//----------------------------------------------------------------------
	public static void LocalPushRemoveAll() {
		getInstance().localPushRemoveAll();
	}

	//----------------------------------------------------------------------
	// コールバック用
	//----------------------------------------------------------------------
	public static void SetCallbackFunction(String gameObjectName, String callbackFuncName) {
		getInstance().setCallbackFunction(gameObjectName, callbackFuncName);
	}

	// ---------------------------------------------------------------------
	// Unityへの送信
	// ---------------------------------------------------------------------


	// UnityPlayerへJSONを送信
	public static void callBack(String json) {
		// UnitySendMessage is called only while Unity has a current activity and both names are
		// non-null; otherwise the JSON is dropped without notice.
		if (UnityPlayer.currentActivity != null) {
			if (m_gameObject != null && m_callbackFuncName != null) {
				UnityPlayer.UnitySendMessage( m_gameObject, m_callbackFuncName, json );
			}
		}
	}

	//----------------------------------------------------------------------
	// Unityとのコールバック通信用
	//----------------------------------------------------------------------
	public static void callBack(String functionName, int code, String result) {
		// Builds {"function": functionName, "return": code, "result": result}; an exception from
		// put is logged only in debug mode, and the fields added before it are still sent.
		JSONObject json = new JSONObject();
		try {
			json.put("function", functionName);
			json.put("return", code);
			json.put("result", result);
		} catch (Exception e) {
			Logger.e("JSON Error.");
		}
		callBack(json.toString());
	}

	//----------------------------------------------------------------------
	// Unityとのコールバック通信用
	//----------------------------------------------------------------------
	public static void callBackMessage(String functionName, int code, String title, String message) {
		JSONObject jsonRoot = new JSONObject();
		JSONObject json = new JSONObject();
		try {
			json.put("title", title);
			json.put("message", message);
			// The sent object carries function, return and the message text as result; for a shown
			// notification these are "Push", 0 and msg.
			jsonRoot.put("function", functionName);
			jsonRoot.put("return", code);
			jsonRoot.put("result", message);
		} catch (Exception e) {
			Logger.e("JSON Error.");
		}
		callBack(jsonRoot.toString());
	}

	// インスタンス取得
	public static Plugin getInstance() {
		// Creates the singleton on first use; later calls return the same instance, along with the
		// activity it captured.
		if( m_instance == null ) {
			m_instance = new Plugin();
		}
		return m_instance;
	}
}
