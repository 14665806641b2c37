package com.gartaro.app;

import static com.gartaro.app.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class ReminderTest {
  static String day(int fromToday) {
    Calendar c = Calendar.getInstance();
    c.add(Calendar.DAY_OF_YEAR, fromToday);
    return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(c.getTime());
  }

  /** The daily REMIND alarm fires with "end" set; true when notification 1 shows. */
  static boolean remindWith(String end) {
    rem().edit().putString("end", end).remove("shown").commit();
    notificationManager().cancelAll();
    Reminder.schedule(app());
    fire(alarms("REMIND").get(0));
    return notes().getNotification(1) != null;
  }

  @Test public void subscriptionEndNotifiesOncePerDay() {
    rem().edit().putString("g", "f").commit();
    assertTrue(remindWith(day(2)));
    assertEquals("متبقي يومان على نهاية اشتراككِ. جدّدي اشتراككِ لتستمر رحلتكِ معنا 💪", text(notes().getNotification(1)));
    notificationManager().cancelAll();
    Reminder.schedule(app());
    fire(alarms("REMIND").get(0));
    assertNull(notes().getNotification(1));
  }

  @Test public void subscriptionWindowIsFourDaysThroughTheLast() {
    assertTrue(remindWith(day(4)));
    assertTrue(remindWith(day(0)));
    assertEquals("اليوم آخر يوم في اشتراكك. جدّد اشتراكك لتستمر رحلتك معنا 💪", text(notes().getNotification(1)));
    assertFalse(remindWith(day(5)));
    assertFalse(remindWith(day(-1)));
    assertFalse(remindWith("2026-1x-05"));
    assertFalse(remindWith(""));
  }

  @Test public void gymTimeNotifiesOnListedDaysAndSchedulesTheNext() {
    Calendar now = Calendar.getInstance();
    int today = now.get(Calendar.DAY_OF_WEEK) - 1;
    rem().edit().putString("gdays", String.valueOf(today)).putInt("gh", now.get(Calendar.HOUR_OF_DAY))
        .putInt("gm", now.get(Calendar.MINUTE)).commit();
    Reminder.scheduleGym(app());
    fire(alarms("GYM").get(0));
    assertTrue(text(notes().getNotification(2)).startsWith("حان وقت تمرينك اليوم"));
    Calendar next = (Calendar) now.clone();
    next.set(Calendar.SECOND, 0); next.set(Calendar.MILLISECOND, 0);
    next.add(Calendar.DAY_OF_YEAR, 1);
    assertEquals(next.getTimeInMillis(), alarms("GYM").get(0).triggerAtTime);

    notificationManager().cancelAll();
    rem().edit().putString("gdays", String.valueOf((today + 1) % 7)).commit();
    fire(alarms("GYM").get(0));
    assertNull(notes().getNotification(2));
    assertEquals(1, alarms("GYM").size());

    rem().edit().putString("gdays", "").commit();
    Reminder.scheduleGym(app());
    assertTrue(alarms("GYM").isEmpty());
  }

  static int id(ScheduledAlarm a) { return shadowOf(a.operation).getSavedIntent().getIntExtra("id", -1); }
  static ScheduledAlarm alarm(int id) {
    for (ScheduledAlarm a : alarms("ALARM")) if (id(a) == id) return a;
    throw new AssertionError("no alarm " + id);
  }

  @Test public void appAlarmsRingAndStop() throws Exception {
    long soon = System.currentTimeMillis() + 3600000;
    Reminder.setAlarms(app(), "gym", "[{\"id\":1,\"ts\":" + soon + ",\"title\":\"Quiet\",\"text\":\"q\",\"quiet\":true},"
        + "{\"id\":2,\"ts\":" + (soon + 60000) + ",\"title\":\"Ring\",\"text\":\"r\",\"quiet\":false},"
        + "{\"id\":3,\"ts\":" + (soon - 7200000) + ",\"title\":\"Past\",\"text\":\"p\"}]");
    assertEquals(2, alarms("ALARM").size());
    assertFalse(rem().getString("alarms", "").contains("Past"));

    fire(alarm(1));
    Notification quiet = notes().getNotification(9001);
    assertEquals("Quiet", title(quiet));
    assertNull(quiet.actions);
    fire(alarm(2));
    Notification ring = notes().getNotification(5002);
    assertEquals("Ring", title(ring));
    assertTrue((ring.flags & Notification.FLAG_INSISTENT) != 0);
    ring.actions[0].actionIntent.send();
    idle();
    assertNull(notes().getNotification(5002));
    assertNotNull(notes().getNotification(9001));
  }

  @Test public void settingAGroupReplacesItAndLeavesOthers() {
    ShadowAlarmManager.setCanScheduleExactAlarms(true);
    long soon = System.currentTimeMillis() + 3600000;
    Reminder.setAlarms(app(), "gym", "[{\"id\":1,\"ts\":" + soon + "},{\"id\":2,\"ts\":" + soon + "}]");
    Reminder.setAlarms(app(), "prayer", "[{\"id\":7,\"ts\":" + soon + "}]");
    Reminder.setAlarms(app(), "gym", "[{\"id\":4,\"ts\":" + soon + "}]");
    assertEquals(2, alarms("ALARM").size());
    for (ScheduledAlarm a : alarms("ALARM")) {
      assertTrue(id(a) == 4 || id(a) == 7);
      assertNotNull(a.getAlarmClockInfo());
    }
  }

  @Test public void rebootSetsEveryJobGoingAgain() {
    rem().edit().putString("end", day(2)).putString("gdays", "0,1,2,3,4,5,6").putString("ntopics", "gym-news")
        .putString("alarms", "[{\"id\":5,\"ts\":" + (System.currentTimeMillis() + 3600000) + ",\"k\":\"gym\"}]").commit();
    app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    idle();
    for (String action : new String[] {"REMIND", "GYM", "POLL", "ALARM"}) assertEquals(action, 1, alarms(action).size());
    assertEquals(Reminder.PushService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
  }
}
