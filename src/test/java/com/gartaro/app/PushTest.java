package com.gartaro.app;

import static com.gartaro.app.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import java.net.HttpURLConnection;
import java.net.URL;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;
import stubs.Servers;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
  Servers servers;

  @Before public void start() throws Exception {
    servers = new Servers(0);
    Reminder.NTFY = Reminder.TOKEN = Reminder.FIRESTORE = servers.url();
  }

  @After public void stop() { servers.stop(); }

  void publish(String topic, String title, String message) throws Exception {
    HttpURLConnection h = (HttpURLConnection) new URL(servers.url() + "/" + topic).openConnection();
    h.setRequestMethod("POST"); h.setDoOutput(true); h.setRequestProperty("Title", title);
    h.getOutputStream().write(message.getBytes("UTF-8"));
    assertEquals(200, h.getResponseCode());
  }

  /** One POLL pass as the alarm runs it; it ends when the pass has scheduled the next one. */
  static void pollPass() throws Exception {
    if (alarms("POLL").isEmpty()) Reminder.schedulePoll(app());
    fire(alarms("POLL").get(0));
    assertTrue(waitFor(() -> !alarms("POLL").isEmpty()));
  }

  @Test public void pollShowsEachNewMessageOnce() throws Exception {
    rem().edit().putString("ntopics", "gym-news").commit();
    publish("gym-news", "Closed Friday", "The gym closes at noon");
    publish("other", "Not ours", "x");
    publish("gym-news", "New class", "Yoga at 7");
    pollPass();
    assertEquals(2, notes().getAllNotifications().size());
    boolean closed = false, yoga = false;
    for (Notification n : notes().getAllNotifications()) {
      closed |= title(n).equals("Closed Friday") && text(n).equals("The gym closes at noon");
      yoga |= title(n).equals("New class") && text(n).equals("Yoga at 7");
    }
    assertTrue(closed && yoga);
    notificationManager().cancelAll();
    pollPass();
    assertEquals(0, notes().getAllNotifications().size());
  }

  @Test public void liveServiceShowsMessagesUntilTheTopicIsEmptied() throws Exception {
    rem().edit().putString("ntopics", "gym-news").commit();
    Reminder.startLive(app());
    Intent started = shadowOf(app()).getNextStartedService();
    ServiceController<Reminder.PushService> c = Robolectric.buildService(Reminder.PushService.class, started).create().startCommand(0, 1);
    ShadowService s = shadowOf(c.get());
    try {
      assertEquals(4077, s.getLastForegroundNotificationId());
      publish("gym-news", "Live", "Now streaming");
      assertTrue(waitFor(() -> notes().getAllNotifications().stream().anyMatch(n -> title(n).equals("Live"))));
      rem().edit().putString("ntopics", "").commit();
      servers.stop();
      assertTrue(waitFor(s::isStoppedBySelf));
    } finally { c.destroy(); }
  }

  String idToken() throws Exception {
    return new JSONObject(Reminder.http(servers.url() + "/v1/token?key=k", "POST",
        "grant_type=refresh_token&refresh_token=" + servers.signIn(), null)).getString("id_token");
  }

  void create(String collection, String id, String fields) throws Exception {
    Reminder.http(servers.url() + "/v1/projects/gym/databases/(default)/documents/" + collection + "?documentId=" + id,
        "POST", "{\"fields\":" + fields + "}", idToken());
  }

  static String message(String title, String g, int at) {
    return "{\"title\":{\"stringValue\":\"" + title + "\"},\"body\":{\"stringValue\":\"Body " + title + "\"},"
        + "\"g\":{\"stringValue\":\"" + g + "\"},\"at\":{\"integerValue\":\"" + at + "\"}}";
  }

  @Test public void inboxNotifiesNewMessagesForTheMember() throws Exception {
    String rt = servers.signIn();
    rem().edit().putString("pph", "0791234567").putString("prt", rt).putString("pkey", "k")
        .putString("pproj", "gym").putString("pg", "m").commit();
    create("inbox/0791234567/items", "old", message("Old", "", 1));
    create("broadcast", "hello", message("Hello", "m", 2));
    pollPass();
    assertTrue(rem().getBoolean("pinit", false));
    assertTrue(rem().getString("pseen", "").endsWith("old,hello"));
    assertEquals(0, notes().getAllNotifications().size());
    assertNotEquals(rt, rem().getString("prt", rt));

    create("inbox/0791234567/items", "fee", message("Fee due", "", 3));
    create("broadcast", "ladies", message("Ladies hour", "f", 4));
    pollPass();
    assertEquals(1, notes().getAllNotifications().size());
    Notification n = notes().getNotification(9000 + Math.abs("fee".hashCode()) % 900);
    assertEquals("Fee due", title(n));
    assertEquals("Body Fee due", text(n));

    notificationManager().cancelAll();
    create("inbox/0791234567/items", "late", message("Late", "", 5));
    rem().edit().putString("prt", "revoked").commit();
    pollPass();
    assertEquals(0, notes().getAllNotifications().size());
  }
}
