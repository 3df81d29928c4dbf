/*
 * Schedules and posts a once-a-day reminder notification. It fires only while a stored flag is on
 * and notifications are allowed. setEnabled stores the flag and reschedules. schedule always
 * cancels the pending alarm, then, if enabled, sets one wake-up alarm for the next 09:00. Because
 * that alarm fires once, onReceive always calls schedule again to set the following day's alarm or
 * leave none.
 */
package com.lanmelin.tarot;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import java.time.ZonedDateTime;

public final class DailyReminder extends BroadcastReceiver {
    private static final String ACTION = "com.lanmelin.tarot.DAILY_CARD";
    private static final String CHANNEL = "daily_card";

    private static SharedPreferences data(Context context) {
        return context.getSharedPreferences("reminder", Context.MODE_PRIVATE);
    }

    static boolean enabled(Context context) {
        // Both conditions must hold, so turning off notifications in system settings stops
        // rescheduling at the next call to schedule.
        return data(context).getBoolean("enabled", false)
                && context.getSystemService(NotificationManager.class).areNotificationsEnabled();
    }

    static void setEnabled(Context context, boolean enabled) {
        data(context).edit().putBoolean("enabled", enabled).apply();
        schedule(context);
    }

    private static PendingIntent pending(Context context) {
        // Same request code, component and action every time, so this always identifies the single
        // reminder alarm and cancel can find it.
        return PendingIntent.getBroadcast(context, 0, new Intent(context, DailyReminder.class).setAction(ACTION),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static void schedule(Context context) {
        AlarmManager alarms = context.getSystemService(AlarmManager.class);
        PendingIntent pending = pending(context);
        // Cancelling first means toggling or rescheduling never leaves two alarms.
        alarms.cancel(pending);
        if (!enabled(context)) return;
        // Next 09:00 local time, today if it is still ahead, otherwise tomorrow.
        ZonedDateTime now = ZonedDateTime.now();
        ZonedDateTime next = now.toLocalDate().atTime(9, 0).atZone(now.getZone());
        // At exactly 09:00 the time is not after now, so the alarm goes to tomorrow.
        if (!next.isAfter(now)) next = next.plusDays(1);
        // set is inexact on current platforms, so delivery may come somewhat after 09:00.
        alarms.set(AlarmManager.RTC_WAKEUP, next.toInstant().toEpochMilli(), pending);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (enabled(context) && ACTION.equals(intent.getAction())) {
            Context localized = AppLanguages.localized(context);
            NotificationManager notifications = context.getSystemService(NotificationManager.class);
            // The channel is recreated on each delivery so its name follows the current app
            // language.
            notifications.createNotificationChannel(new NotificationChannel(
                    CHANNEL, localized.getString(R.string.reminder_channel), NotificationManager.IMPORTANCE_DEFAULT));
            // Tapping opens MainActivity with a link to today's card, reusing an instance already
            // on top instead of stacking a new one.
            PendingIntent open = PendingIntent.getActivity(context, 0,
                    new Intent(context, MainActivity.class)
                            .setData(Uri.parse("https://service-host.example/open/today/"))
                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // Fixed id 1, so each day's notification replaces the previous one.
            notifications.notify(1, new Notification.Builder(context, CHANNEL)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle(localized.getString(R.string.app_name))
                    .setContentText(localized.getString(R.string.reminder_text))
                    .setContentIntent(open)
                    .setAutoCancel(true)
                    .build());
        }
        // Runs even when disabled or for another action; schedule then only cancels.
        schedule(context);
    }
}
