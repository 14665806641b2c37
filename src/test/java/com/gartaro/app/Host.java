package com.gartaro.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;

/** The app as Robolectric hosts it: its settings, its alarms by action, its notifications. */
final class Host {
  static Application app() { return RuntimeEnvironment.getApplication(); }
  static SharedPreferences rem() { return app().getSharedPreferences(Reminder.P, Context.MODE_PRIVATE); }
  static ShadowAlarmManager alarmManager() { return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)); }
  static NotificationManager notificationManager() { return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE); }
  static ShadowNotificationManager notes() { return shadowOf(notificationManager()); }

  /** Registered alarms whose broadcast carries com.gartaro.app.ACTION. */
  static List<ScheduledAlarm> alarms(String action) {
    List<ScheduledAlarm> r = new ArrayList<>();
    for (ScheduledAlarm a : alarmManager().getScheduledAlarms())
      if (a.operation != null && ("com.gartaro.app." + action).equals(shadowOf(a.operation).getSavedIntent().getAction())) r.add(a);
    return r;
  }

  /** Fires the alarm as the system does when its time comes, and delivers its broadcast. */
  static void fire(ScheduledAlarm a) { alarmManager().fireAlarm(a); idle(); }

  static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

  static String text(Notification n) { return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)); }
  static String title(Notification n) { return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)); }

  /** Waits (10 s at most) for work on the app's own threads. */
  static boolean waitFor(BooleanSupplier done) throws InterruptedException {
    for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(50)) {
      idle();
      if (System.currentTimeMillis() > end) return false;
    }
    return true;
  }
}
