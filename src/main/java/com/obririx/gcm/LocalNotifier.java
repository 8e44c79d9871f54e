package com.obririx.gcm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Receives the alarms set by pushWait and pushSet and turns their extras into a notification.
 * m_list holds the ids of registered alarms as strings, and m_pushCount counts every registration,
 * duplicates included. Both are also kept in SharedPreferences, so that pushRemoveAll still finds
 * the alarms after the process restarts.
 */
public class LocalNotifier extends BroadcastReceiver {
	static public HashSet<String> m_list = new HashSet<String>();
	private static int m_pushCount = 0;

	/**
	 * 指定秒数後に通知する。
	 * 
	 * @param con コンテキスト
	 * @param id ID
	 * @param sec 秒
	 * @param ticker ステータスバーに表示される文字列
	 * @param title タイトル表示
	 * @param message メッセージ
	 */
	public static void pushWait(Context con, int id, int sec, String ticker,
			String title, String message) {
		
		// 通知をセットする時間を設定
		Calendar calendar = Calendar.getInstance();
		// The delay is relative to now. For example, sec = 90 at 10:00:00 gives a trigger time of
		// 10:01:30.
		calendar.add(Calendar.SECOND, sec);

		// Intentを設定
		Intent intent = new Intent(con, LocalNotifier.class);
		intent.putExtra("ticker", ticker);
		intent.putExtra("title", title);
		intent.putExtra("message", message);
		// Intents for this receiver differ only by request code, so the id selects the alarm.
		// Registering the same id again with FLAG_UPDATE_CURRENT replaces the earlier alarm and
		// its extras instead of adding a second one.
		PendingIntent sender = PendingIntent.getBroadcast(con, id, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = (AlarmManager) con.getSystemService(Context.ALARM_SERVICE);
		am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), sender);
		// A repeated id is stored once in the set, but m_pushCount still grows.
		loadIds(con);
		m_list.add(String.valueOf(id));
		m_pushCount++;
		saveIds(con);
	}

	/**
	 * 指定時間にPush通知を設定する
	 * 
	 * @param con コンテキスト
	 * @param id ID
	 * @param hour 時
	 * @param min 分
	 * @param repeat 繰り返しするか
	 * @param message メッセージ
	 */
	public static void pushSet(Context con, int id, int hour, int min,
			boolean repeat, String message) {
		
		// 通知をセットする時間を設定
		Calendar calendar = Calendar.getInstance();
		// This keeps today's date. If hour:min has already passed today, it moves to tomorrow.
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE, min);
		calendar.set(Calendar.SECOND, 0);
		if(calendar.getTimeInMillis() <= System.currentTimeMillis()){
			calendar.add(Calendar.DAY_OF_MONTH, 1);
		}

		// Intentを設定
		Intent intent = new Intent(con, LocalNotifier.class);
		// Only the message extra is set, so onReceive falls back to an empty ticker and title.
		intent.putExtra("message", message);

		//PendingIntentを作成
		PendingIntent sender = PendingIntent.getBroadcast(con, id, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		//アラーム設定 
		AlarmManager am = (AlarmManager) con.getSystemService(Context.ALARM_SERVICE);
		if(repeat){
			// The first trigger is at hour:min, and it then repeats every INTERVAL_DAY after that.
			am.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
					AlarmManager.INTERVAL_DAY, sender);               //毎日同時刻に繰り返す
		}
		else {
			am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), sender);
		}
		loadIds(con);
		m_list.add(String.valueOf(id));
		m_pushCount++;
		saveIds(con);
	}

	//----------------------------------------------------------------------
	// 登録削除
	//----------------------------------------------------------------------
	public static void pushRemove(Context con, int id) {
		
		//Intentを設定
		Intent intent = new Intent(con,LocalNotifier.class);
		// Intent matching ignores extras, so an intent rebuilt with the same id matches the
		// registered one and can cancel it.
		PendingIntent sender = PendingIntent.getBroadcast(con,id,intent, 
				PendingIntent.FLAG_UPDATE_CURRENT);

		// アラームを取り消す
		AlarmManager am = (AlarmManager) con.getSystemService(Context.ALARM_SERVICE);
		am.cancel(sender);
		loadIds(con);
		m_list.remove(String.valueOf(id));
		saveIds(con);
	}

	//----------------------------------------------------------------------
	// 登録削除(全部)
	//----------------------------------------------------------------------
	public static void pushRemoveAll(Context con) {
		Iterator<String> il = null;
		loadIds(con);
		il = m_list.iterator();
		// pushRemove changes m_list, so the iterator is fetched again after each removal. Keeping
		// the old one would throw ConcurrentModificationException. The loop ends once the set is
		// empty.
		while(il.hasNext()){
			int id = Integer.parseInt(il.next());
			pushRemove(con,id);

			// 削除でリストが変わるため取り直す
			il = m_list.iterator();
		}
		// This also cancels ids 0 to m_pushCount-1, whether or not they were registered. For
		// example, a count of 3 cancels ids 0, 1 and 2.
		for(int i=0;i<m_pushCount;i++){
			pushRemove(con,i);
		}
		m_pushCount=0;
		saveIds(con);
	}

	// Merges the ids and count that an earlier process saved into memory.
	private static void loadIds(Context con) {
		SharedPreferences pref = con.getSharedPreferences("LocalNotifier", Context.MODE_PRIVATE);
		m_list.addAll(pref.getStringSet("ids", new HashSet<String>()));
		m_pushCount = Math.max(m_pushCount, pref.getInt("count", 0));
	}

	private static void saveIds(Context con) {
		con.getSharedPreferences("LocalNotifier", Context.MODE_PRIVATE).edit()
				.putStringSet("ids", m_list).putInt("count", m_pushCount).apply();
	}

	//----------------------------------------------------------------------
	// 通知を実行
	//----------------------------------------------------------------------
	@Override
	public void onReceive(Context context, Intent intent) {
		String msg = intent.getStringExtra("message");
		String ticker = intent.getStringExtra("ticker");
		// A missing ticker becomes "" so that showNotification can call equals and hashCode on it.
		// No default ticker is applied here, unlike in onMessage.
		if(ticker == null || ticker.equals("")) {
			ticker = "";
		}
		String title = intent.getStringExtra("title");
		if(title == null || title.equals("")) {
			title = "";
		}
		String se = intent.getStringExtra("se");
		boolean b_se = true;
		// Sound and vibration stay on unless the extra is exactly "0". pushWait and pushSet never
		// set these extras, so local alarms always use both.
		if(se != null && se.equals("0")) {
			b_se = false;
		}
		String vibrate = intent.getStringExtra("vibrate");
		boolean b_vibrate = true;
		if(vibrate != null && vibrate.equals("0")) {
			b_vibrate = false;
		}

		NotificationForApp.showNotification(context, ticker, title, msg,
				b_se, b_vibrate);
	}
}
