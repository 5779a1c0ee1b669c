/*
 * Schedules at most 16 local notifications, each as an AlarmManager broadcast back to this
 * receiver, which then builds and posts the notification. set stores the id, icon, text and title
 * as extras whose keys are qualified by the package name. The running id is used both as the
 * PendingIntent request code and as the notification id, so cancel can rebuild the matching
 * PendingIntents for ids 0 to 15. nextId is static in-process state that only cancel resets.
 * Tapping a notification opens the package's GameActivity.
 */
package com.engine;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * This is a class to schedule
 * and show local notifications.
 */
public class Notifications extends BroadcastReceiver
{
	// Notifications
	private static int nextId = 0;

	/*
	 * Create prefixed keys used in alarm manager communication.
	 */
	private static String qualifyKey(String packageName, String simpleKey)
	{
		// For package "a.b", the key "notification_id" becomes "a.b.notification_id"; set and
		// onReceive must build keys the same way.
		return packageName + "." + simpleKey;
	}
	
	/*
	 * Use this static method to plan
	 * a new notification some time later.
	 */
	@SuppressWarnings("deprecation")
	public static void set(Context context, int iconId, String message, String appName, long delayMillis)
	{
		// Calls beyond the sixteenth are silently dropped until cancel resets the counter.
		if (nextId < 16)
		{
			// Prepare a new intent
			Intent intent = new Intent(context, Notifications.class);
			String packageName = context.getPackageName();
			intent.putExtra(qualifyKey(packageName, "notification_id"), nextId);
			intent.putExtra(qualifyKey(packageName, "notification_icon"), iconId);
			intent.putExtra(qualifyKey(packageName, "notification_text"), message);
			intent.putExtra(qualifyKey(packageName, "notification_title"), appName);
			
			// Create a pending intent
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context, nextId, intent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			
			// Schedule a real alert
			AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			// ELAPSED_REALTIME counts time spent asleep but does not wake the device; an alarm
			// that falls due during sleep is delivered at the next wake.
			alarmManager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + delayMillis,
					pendingIntent);
			
			nextId++;
		}
	}

	/*
	 * Call this method to cancel
	 * all notifications which were
	 * scheduled before.
	 */
	public static void cancel(Context context)
	{
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

		Intent intent = new Intent(context, Notifications.class);

		// Intent matching ignores extras, so this bare intent with the same request code finds
		// what set scheduled; FLAG_NO_CREATE returns null where nothing is pending.
		for (int id = 0; id < 16; id++)
		{
			notificationManager.cancel(id);
			PendingIntent operation = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_NO_CREATE);
			if (operation != null)
			{
				alarmManager.cancel(operation);
			}
		}
		// Restarting at 0 lets later set calls reuse the slots that were just cleared.
		nextId = 0;
	}

	/*
	 * Method is called after alarm manager has finished its delay.
	 */
	@Override
	@SuppressWarnings("deprecation")
	public void onReceive(Context context, Intent intent)
	{
		// Extract parameters from intent
		Bundle bundle = intent.getExtras();
		String packageName = context.getPackageName();
		// getInt yields 0 when the key is absent.
		int id = bundle.getInt(qualifyKey(packageName, "notification_id"));
		int iconId = bundle.getInt(qualifyKey(packageName, "notification_icon"));
		String message = bundle.getString(qualifyKey(packageName, "notification_text"));
		String appName = bundle.getString(qualifyKey(packageName, "notification_title"));

		// Prepare a notification builder
		Notification notification = null;
		Intent launchIntent = new Intent();
		// The target activity is assumed to be named GameActivity in the app's own package.
		launchIntent.setClassName(context, packageName + ".GameActivity");
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, launchIntent, 0);

		// Fill all its fields
		if (Build.VERSION.SDK_INT < 11)
		{
			notification = new Notification(iconId, message, System.currentTimeMillis());
			// setLatestEventInfo is looked up by reflection. Each failure only logs the same text,
			// and the notification is still posted without its event info.
			try
			{
				Method m = notification.getClass().getMethod("setLatestEventInfo", Context.class, CharSequence.class,
						CharSequence.class, PendingIntent.class);
				m.invoke(notification, context, appName, message, pendingIntent);
			}
			catch (NoSuchMethodException exception)
			{
				Log.Error("Method not found");
			}
			catch (IllegalAccessException exception)
			{
				Log.Error("Method not found");
			}
			catch (IllegalArgumentException exception)
			{
				Log.Error("Method not found");
			}
			catch (InvocationTargetException exception)
			{
				Log.Error("Method not found");
			}
		}
		else
		{
			Notification.Builder builder;
			builder = new Notification.Builder(context);
			builder.setTicker(message);
			builder.setSmallIcon(iconId);
			builder.setWhen(System.currentTimeMillis());
			builder.setContentTitle(appName);
			builder.setContentText(message);
			builder.setContentIntent(pendingIntent);
			// getNotification is the older name for build.
			notification = builder.getNotification();
		}

		// Register it in Android OS
		NotificationManager notificationMgr = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Posting with an id that is already shown replaces that notification.
		notificationMgr.notify(id, notification);
	}
}
