package com.gartaro.app;

import static com.gartaro.app.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import java.util.Calendar;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  static MainActivity start(Intent i) { return Robolectric.buildActivity(MainActivity.class, i).setup().get(); }

  @Test public void launcherStartsMainActivity() {
    Intent i = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
    assertEquals(MainActivity.class.getName(), i.getComponent().getClassName());
    MainActivity a = start(i);
    assertFalse(a.isFinishing());
    assertEquals("http://127.0.0.1:8080/", shadowOf(a.web).getLastLoadedUrl());
  }

  @Test public void widgetTapOpensItsPageAndStartsTheJobs() throws Exception {
    Widget.open(app(), "water", 222).send();
    Intent i = shadowOf(app()).getNextStartedActivity();
    MainActivity a = start(i);
    assertTrue(shadowOf(a.web).getLastLoadedUrl().endsWith("#water"));
    assertEquals(1, alarms("REMIND").size());
    assertEquals(1, alarms("POLL").size());
  }

  @Test public void pageHandsSettingsToTheJobs() {
    MainActivity a = start(new Intent(app(), MainActivity.class));
    MainActivity.Bridge b = (MainActivity.Bridge) shadowOf(a.web).getJavascriptInterface("Android");
    b.setSub(ReminderTest.day(3), "m");
    b.setGym("0,1,2,3,4,5,6", 6, 45);
    fire(alarms("REMIND").get(0));
    assertTrue(text(notes().getNotification(1)).startsWith("متبقي 3 أيام على نهاية اشتراكك."));
    ScheduledAlarm gym = alarms("GYM").get(0);
    Calendar at = Calendar.getInstance();
    at.setTimeInMillis(gym.triggerAtTime);
    assertEquals(6, at.get(Calendar.HOUR_OF_DAY));
    assertEquals(45, at.get(Calendar.MINUTE));

    Intent add = new Intent(app(), Widget.Water.class).setAction("com.gartaro.app.WATER_ADD");
    app().sendBroadcast(add); app().sendBroadcast(add); idle();
    assertEquals(2, b.takeWater());
    assertEquals(0, b.takeWater());
  }
}
