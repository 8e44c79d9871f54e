/*
 * Turns message extras into a status-bar notification and reports each shown notification to Unity
 * through Plugin.callBackMessage. onMessage reads the message, ticker, title, se and vibrate
 * extras, fills an empty ticker or title from the stored defaults and passes them to
 * showNotification. LocalNotifier's receiver also calls showNotification directly.
 * showNotification builds a notification that opens a fixed activity when tapped and posts it
 * under an id taken from the ticker text.
 */
package com.obririx.gcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;

public class NotificationForApp {
	/**
	 * Both defaults start empty and stay so until set, here through Plugin.SetDefaultTicker and
	 * SetDefaultTitle.
	 */
	private static String m_defaultTicker = "";
	private static String m_defaultTitle = "";

	public static void setDefaultTicker(String s) {
		m_defaultTicker = s;
	}

	public static void setDefaultTitle(String s) {
		m_defaultTitle = s;
	}

	/**
	 * サーバーからプッシュメッセージが配信された時に行う処理を記述する。
	 * 
	 * @param context
	 *           コンテキスト
	 * @param intent
	 *           メッセージの内容
	 */
	public static void onMessage(Context context, Intent intent) {
		// メッセージを取得
		String message = intent.getStringExtra("message");
		String ticker = intent.getStringExtra("ticker");
		if (ticker == null || ticker.equals("")) {
			ticker = m_defaultTicker;
		}

		String title = intent.getStringExtra("title");
		if (title == null || title.equals("")) {
			title = m_defaultTitle;
		}

		String se = intent.getStringExtra("se");
		// Sound and vibration stay on unless the extra is exactly "0"; a missing extra or any
		// other value, such as "1" or "false", keeps them on.
		boolean b_se = true;
		if (se != null && se.equals("0")) {
			b_se = false;
		}
		String vibrate = intent.getStringExtra("vibrate");
		boolean b_vibrate = true;
		if (vibrate != null && vibrate.equals("0")) {
			b_vibrate = false;
		}

		// A missing or empty message shows nothing and sends no callback to Unity.
		if (message != null && !message.equals("")) {
			showNotification(context, ticker, title, message, b_se, b_vibrate);
		}
	}

	//----------------------------------------------------------------------
	// 通知を実行
	//----------------------------------------------------------------------
	public static void showNotification(Context context, String ticker, String title,
			String msg, boolean btSound, boolean btVibrate) {

		Intent intent = new Intent();
		// The activity is named by string, so this class compiles without it; NEW_TASK is needed
		// because the context may be a receiver rather than an activity.
		intent.setClassName(context, "jp.obririx.android.common.iab.KonamiIabUnityPlayerActivity");
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

		// Request code 0 and an intent with no extras mean every notification shares the same
		// PendingIntent.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, 0);

		// 生成した通知
		Notification n = null;

		// OSのバージョンによって出力を変更
		try {
			// Throws ClassNotFoundException where Notification.Builder is absent, jumping past all
			// building to the catch below.
			Class.forName("android.app.Notification$Builder"); // Buildorが存在するか確認

			Notification.Builder b = new Notification.Builder(context);

			// Lights are always requested; for example, btSound true and btVibrate false give
			// DEFAULT_LIGHTS | DEFAULT_SOUND.
			int bt_flag = Notification.DEFAULT_LIGHTS;
			if (btSound) {
				bt_flag = bt_flag | Notification.DEFAULT_SOUND;
			}
			if (btVibrate) {
				bt_flag = bt_flag | Notification.DEFAULT_VIBRATE;
			}

			// Above KITKAT every field is set, even an empty ticker or title; on older versions
			// the branches below leave out setTicker when the ticker is empty and setContentTitle
			// when the title is empty.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
				b.setContentIntent(contentIntent)
					.setSmallIcon(context.getResources().getIdentifier("ic_notification","drawable",context.getPackageName()))
					.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), context.getResources().getIdentifier("ic_launcher","drawable",context.getPackageName())))


						.setTicker(ticker) // Tickerが表示時に文字列
						.setWhen(System.currentTimeMillis()) // 通知の表示時間
						.setAutoCancel(true)
						.setContentTitle(title)
						.setContentText(msg)
						.setDefaults(bt_flag);
			}
			else {
				if (!ticker.equals("") && !title.equals("")) {
					b.setContentIntent(contentIntent)
						.setSmallIcon(context.getResources().getIdentifier("ic_notification","drawable",context.getPackageName()))
						.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), context.getResources().getIdentifier("ic_launcher","drawable",context.getPackageName())))


						.setTicker(ticker) // Tickerが表示時に文字列
						.setWhen(System.currentTimeMillis()) // 通知の表示時間
						.setAutoCancel(true)
						.setContentTitle(title)
						.setContentText(msg)
						.setDefaults(bt_flag);
				}
				else if (!ticker.equals("") && title.equals("")) {
					b.setContentIntent(contentIntent)
						.setSmallIcon(context.getResources().getIdentifier("ic_notification","drawable",context.getPackageName()))
						.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), context.getResources().getIdentifier("ic_launcher","drawable",context.getPackageName())))


						.setTicker(ticker) // Tickerが表示時に文字列
						.setWhen(System.currentTimeMillis()) // 通知の表示時間
						.setAutoCancel(true)
						.setContentText(msg)
						.setDefaults(bt_flag);
				}
				else if (ticker.equals("") && !title.equals("")) {
					b.setContentIntent(contentIntent)
						.setSmallIcon(context.getResources().getIdentifier("ic_notification","drawable",context.getPackageName()))
						.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), context.getResources().getIdentifier("ic_launcher","drawable",context.getPackageName())))


						.setWhen(System.currentTimeMillis()) // 通知の表示時間
						.setAutoCancel(true)
						.setContentTitle(title)
						.setContentText(msg)
						.setDefaults(bt_flag);
				}
				else {
					b.setContentIntent(contentIntent)
						.setSmallIcon(context.getResources().getIdentifier("ic_notification","drawable",context.getPackageName()))
						.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), context.getResources().getIdentifier("ic_launcher","drawable",context.getPackageName())))


						.setWhen(System.currentTimeMillis()) // 通知の表示時間
						.setAutoCancel(true)
						.setContentText(msg)
						.setDefaults(bt_flag);
				}
			}

			// 通知の生成　BigTextStyleが無い場合は旧来の方法で生成
			try {
				// BigTextStyle lets the full msg show when the notification is expanded; where it
				// is absent, NoSuchMethodError falls back to the older getNotification call.
				Notification.BigTextStyle bts = new Notification.BigTextStyle(b);
				bts.bigText(msg);

				n = bts.build();
			}
			catch (java.lang.NoSuchMethodError e) {
				n = b.getNotification();
			}
		}
		catch (ClassNotFoundException e) {
		}

		// 通知
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Notifications with the same ticker text share an id, so a new one replaces an earlier
		// one still on screen instead of adding another.
		int id = ticker.hashCode();
		manager.notify(id, n);

		// Unityに通知
		Plugin.callBackMessage("Push", 0, title, msg );

	}
}
