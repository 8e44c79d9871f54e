/*
 * Passes every broadcast it receives, whatever its action, straight to
 * NotificationForApp.onMessage with the same context and intent.
 */
package com.obririx.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the messages that Google's push service delivers (com.google.android.c2dm.intent.RECEIVE)
 * and hands them to NotificationForApp.onMessage.
 */
public class PushReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		NotificationForApp.onMessage(context, intent);
	}
}
