/*
 * Cancels the notification whose id arrives in the "ID" extra; it is the target of the dismiss
 * action built by NotificationManager. A missing extra cancels id 0.
 */
package com.valvivo.geolocation.app.notification;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationManagerCompat;

import com.valvivo.geolocation.app.logging.FileLogger;

import android.content.BroadcastReceiver;

public class NotificationDismisser extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		FileLogger.log("NotificationDismisser", "Cancelling notification");
		int id = intent.getIntExtra("ID", 0);
		NotificationManagerCompat.from(context).cancel(id);
	}
}
