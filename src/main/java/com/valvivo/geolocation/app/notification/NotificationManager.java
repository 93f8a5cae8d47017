/*
 * Lazily created singleton that posts the app's alerts on one "valvivo" channel, created at
 * construction on Android O and later. Plain alerts (location off with id 2, permission missing
 * with id 3) open the app's launch intent and auto-cancel. The sync alert (id 0) is ongoing and
 * has a dismiss action routed to NotificationDismisser and a more-info action that opens a help
 * page chosen by the device language. The package name, help URL and string source are static and
 * are set by the constructor; titles and texts come from AppInfo string resources.
 */
package com.valvivo.geolocation.app.notification;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.valvivo.geolocation.app.logging.AppInfo;
import com.valvivo.geolocation.app.logging.FileLogger;
import com.valvivo.geolocation.app.settings.PreferenceStore;

import java.util.Locale;

public class NotificationManager {

	/**
	 * This is the context of the first getInstance call; because the instance is cached, contexts
	 * passed later are ignored.
	 */
	private Context context;
	private static NotificationManager instance;
	private static String packageName;
	private static String helpUrl;
	private static AppInfo strings;

	private NotificationManager(Context context) {
		this.context = context;
		packageName = PreferenceStore.getInstance(this.context).getPackageName();
		strings = AppInfo.getInstance(this.context);
		helpUrl = buildHelpUrl();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			createChannel();
		}
	}

	@TargetApi(Build.VERSION_CODES.O)
	private void createChannel() {
		NotificationManagerCompat nm = NotificationManagerCompat.from(this.context);

		CharSequence name = strings.getAppName();
		// On Android O and later the channel's low importance governs how alerts behave, so the
		// high priority, vibration and lights set on each notification mainly matter on older
		// releases.
		int importance = android.app.NotificationManager.IMPORTANCE_LOW;

		NotificationChannel channel = new NotificationChannel("valvivo", name, importance);
		channel.setShowBadge(false);
		channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

		nm.createNotificationChannel(channel);
	}

	private String buildHelpUrl() {
		String language = Locale.getDefault().getLanguage();

		// Only Spanish gets its own page; any other language, for example "fr", falls back to
		// "en". The locale is read once when the singleton is built.
		if (!language.equals("es")) {
			language = "en";
		}

		return "https://help.example/" + language + "/geolocation_help.html";
	}

	/**
	 * This check is not synchronized, and the first caller's context is the one kept.
	 */
	public static NotificationManager getInstance(Context context) {
		if (instance == null) {
			instance = new NotificationManager(context);
		}

		return instance;
	}

	@SuppressWarnings("deprecation")
	private void showNotification(String title, int id, String text) {
	    Intent mainIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
	    // Using the notification id as the request code keeps each alert's PendingIntent separate,
	    // for example 2 and 3; FLAG_CANCEL_CURRENT replaces an earlier one with the same id.
	    PendingIntent resultPendingIntent = PendingIntent.getActivity(context, id, mainIntent, PendingIntent.FLAG_CANCEL_CURRENT);
	    
	    NotificationCompat.Builder mBuilder =
	    	new NotificationCompat.Builder(context);
	    mBuilder.setSmallIcon(android.R.drawable.ic_dialog_alert);
	    mBuilder.setTicker(title);
	    mBuilder.setContentTitle(title);
	    mBuilder.setContentIntent(resultPendingIntent);
	    NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle();
	    bigStyle.bigText(text);
	    mBuilder.setStyle(bigStyle);
	    mBuilder.setAutoCancel(true);
	    // The first value is the delay before vibrating, and the rest alternate on and off
	    // durations in milliseconds.
	    mBuilder.setVibrate(new long[]{ 1000, 1000, 1000, 1000, 1000 });
    	mBuilder.setLights(Color.RED, 3000, 3000);
	    mBuilder.setPriority(Notification.PRIORITY_HIGH);
	    // This must match the channel id created in createChannel.
	    mBuilder.setChannelId("valvivo");

		Notification notification = mBuilder.build();
	    NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this.context);
	    notificationManager.notify(id, notification);
	}
	
	public void showActionNotification(String title, int id, String text, String url) {
		String dismiss = strings.getStringResource("DISMISS");
		String info = strings.getStringResource("MORE_INFO");
	    
	    Intent mainIntent = new Intent(Intent.ACTION_VIEW);
	    mainIntent.setData(Uri.parse(url));
	    
	    Intent dismissIntent = new Intent(this.context, NotificationDismisser.class);
	    dismissIntent.setAction("com.valvivo.geolocation.app.notification.DISMISS_NOTIFICATION");

        Bundle extras = new Bundle();
        extras.putInt("ID", id);
        dismissIntent.putExtras(extras);
	    
	    // The tap on the body and the more-info action share this one PendingIntent.
	    PendingIntent resultPendingIntent = PendingIntent.getActivity(this.context, 0, mainIntent, 0);
	    // Extras are not part of PendingIntent matching, so the notification id is used as the
	    // request code to keep each dismiss intent distinct; FLAG_UPDATE_CURRENT refreshes the
	    // "ID" extra.
	    PendingIntent dismissPendingIntent = PendingIntent.getBroadcast(this.context, id, dismissIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	    
	    NotificationCompat.Builder mBuilder =
		    new NotificationCompat.Builder(this.context);
		    mBuilder.setSmallIcon(android.R.drawable.ic_dialog_alert);
		    mBuilder.setTicker(title);
	        mBuilder.setContentTitle(title);
		    NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle();
		    bigStyle.bigText(text);
		    mBuilder.setStyle(bigStyle);
		    mBuilder.setContentIntent(resultPendingIntent);
		    // Because the notification is not auto-cancelled and is ongoing, the user cannot swipe
		    // it away; only the dismiss action, through NotificationDismisser cancelling this id,
		    // removes it.
		    mBuilder.setAutoCancel(false);
		    mBuilder.addAction(android.R.drawable.ic_menu_close_clear_cancel, dismiss, dismissPendingIntent);
	        mBuilder.addAction(android.R.drawable.ic_menu_help, info, resultPendingIntent);
	        mBuilder.setOngoing(true);
	        mBuilder.setVibrate(new long[]{ 1000, 1000, 1000, 1000, 1000 });
            mBuilder.setLights(Color.RED, 3000, 3000);
	        mBuilder.setPriority(Notification.PRIORITY_HIGH);
	        mBuilder.setChannelId("valvivo");
	    
	    Notification notification = mBuilder.build();
	    
	    NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this.context);
	    notificationManager.notify(id, notification);
	}
	
	public void showLocationAlert() {
		FileLogger.log("NotificationManager", "On show location alert");
		String title = strings.getStringResource("GEOLOCATION_WARNING");
		String text = strings.getStringResource("LOCATION_MSG");
		// The id is fixed, so repeated calls replace the same notification instead of stacking.
		showNotification(title, 2, text);
		FileLogger.log("NotificationManager", "Location alert shown");
	}
	
	public void showLocationPermissionAlert() {
		FileLogger.log("NotificationManager", "On show location permission alert");
		String title = strings.getStringResource("GEOLOCATION_WARNING");
		String text = strings.getStringResource("LOCATION_PERMISSION_MSG");
		showNotification(title, 3, text);
		FileLogger.log("NotificationManager", "Location permission alert shown");
	}
	
	public void showSyncAlert() {
		FileLogger.log("NotificationManager", "On show sync alert");
		String title = strings.getStringResource("SYNC_WARNING");
		String text = strings.getStringResource("SYNC_MSG");
		// Id 0 is also NotificationDismisser's default when the extra is missing.
		showActionNotification(title, 0, text, this.helpUrl);
		FileLogger.log("NotificationManager", "Sync alert shown");
	}
}
