/*
 * Writes debug lines to the Android log under a tag that can be changed, each prefixed with the
 * time, the caller's class file name, method and line. The five level methods log only while
 * DEBUG_MODE is true and return 0 otherwise. exception logs regardless of the mode: one line for
 * the exception and one per stack frame.
 */
package com.obririx.gcm;

import android.util.Log;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.regex.Pattern;

public class Logger {
	private static String LOG_TAG_KEY = "Unity Logger";

	// デバッグモードかどうか
	//  true:ログ出力    false:ログ出力しない
	private static boolean DEBUG_MODE = false;

	public static void setDebugMode(boolean mode) {
		DEBUG_MODE = mode;
		
        if(DEBUG_MODE) {
            Logger.i("DEBUG_MODE : " + mode);
        }
	}

    public static void setLogTag(String tag) {
        LOG_TAG_KEY = tag;
    }
	
	public static int v(String Msg) {
		return DEBUG_MODE ? Log.v(LOG_TAG_KEY, getInfo() + Msg) : 0;
	}

	public static int d(String Msg) {
		return DEBUG_MODE ? Log.d(LOG_TAG_KEY, getInfo() + Msg) : 0;
	}

	public static int i(String Msg) {
		return DEBUG_MODE ? Log.i(LOG_TAG_KEY, getInfo() + Msg) : 0;
	}

	public static int w(String Msg) {
		return DEBUG_MODE ? Log.w(LOG_TAG_KEY, getInfo() + Msg) : 0;
	}

	public static int e(String Msg) {
		return DEBUG_MODE ? Log.e(LOG_TAG_KEY, getInfo() + Msg) : 0;
	}

	static void exception(Exception ex) {
		Log.e(LOG_TAG_KEY, ex.toString());
		for (StackTraceElement stack : ex.getStackTrace()) {
			Log.e(LOG_TAG_KEY, stack.toString());
		}
	}

	private static String getInfo() {
		String ret;

		// Index 4 relies on exactly one level method (v, d, i, w or e) sitting between getInfo and
		// the code being reported; calling getInfo through another helper would report the wrong
		// frame.
		StackTraceElement caller = Thread.currentThread()
				.getStackTrace()[4];

		// ファイル名の抽出
		String fileName = caller.getFileName();
		// Splitting a file name such as "Plugin.java" on runs of dots gives {"Plugin", "java"}, so
		// element 0 is the name shown in brackets.
		Pattern p = Pattern.compile("[\\.]+");
		String[] fileNameParts = p.split(fileName);
		String simpleClassName = fileNameParts[0];

		// メッソッド名と行数の抽出
		String methodName = caller.getMethodName();
		int lineNumber = caller.getLineNumber();

		// 日付の生成
		long lnow = System.currentTimeMillis();
		Date dte = new Date(lnow);

		// SimpleDateFormatでフォーマット指定
		SimpleDateFormat sdFormat = new SimpleDateFormat("HH:mm:ss");

		// 日付から文字列に変更
		String strDate = sdFormat.format(dte);

		// 文字列構築
		ret = strDate + " [" + simpleClassName + "]" + methodName + "("
				+ lineNumber + ") ";
		return ret;
	}
}
