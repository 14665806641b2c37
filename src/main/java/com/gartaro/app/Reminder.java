/*
 * Shows this app's system notifications and keeps the alarms that trigger them, all driven by
 * values stored in one shared-preferences file. One receiver dispatches on the intent action:
 * device boot rebuilds every schedule, a five-minute poll chain fetches ntfy topic messages and a
 * Firebase inbox, and stored alarms, a gym-time alarm and a daily subscription check each post
 * their own notification. Stored alarms are a JSON list that setAlarms edits and scheduleAll
 * re-registers, pruning past entries on every pass. A foreground service holds a streaming ntfy
 * connection, and it shares the "nsince" cursor with the poll, so each resumes where the other
 * stopped.
 */
package com.gartaro.app;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.LinkedHashSet;

import org.json.JSONArray;
import org.json.JSONObject;

/** يُنشئ إشعار تنبيه يومي عند اقتراب انتهاء الاشتراك، حسب جنس المستخدم */
public class Reminder extends BroadcastReceiver {
  /**
   * Name of the preferences file that every method here reads and writes, so all keys below live
   * in one place.
   */
  public static final String P = "yfit_rem";
  /** عناوين الخوادم: ntfy، خدمة توكن فايربيس، Firestore (الاختبارات توجّهها إلى 127.0.0.1) */
  static String NTFY = "https://ntfy.sh", TOKEN = "https://securetoken.googleapis.com", FIRESTORE = "https://firestore.googleapis.com";

  /** يُشغّل خدمة الإشعارات الفورية الدائمة إذا كان هناك موضوع محفوظ */
  static void startLive(Context c) {
    try {
      SharedPreferences p = c.getSharedPreferences(P, Context.MODE_PRIVATE);
      if (p.getString("ntopics", "").length() == 0) return; // لم يختر موضوعاً بعد
      Intent s = new Intent(c, PushService.class);
      if (Build.VERSION.SDK_INT >= 26) {
        // startForegroundService exists only from API 26 and is reached by reflection; the started
        // service must then call startForeground, which PushService does first thing in
        // onStartCommand.
        Context.class.getMethod("startForegroundService", Intent.class).invoke(c, s);
      } else {
        c.startService(s);
      }
    } catch (Exception ignored) {}
  }

  /** يجدول استطلاعاً دورياً كل ~5 دقائق */
  static void schedulePoll(Context c) {
    try {
      AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
      Intent i = new Intent(c, Reminder.class); i.setAction("com.gartaro.app.POLL");
      // Request code 31 with FLAG_UPDATE_CURRENT makes every call replace the one pending poll, so
      // repeated calls never stack up several chains.
      PendingIntent pi = PendingIntent.getBroadcast(c, 31, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
      // 300000 ms is five minutes on the elapsed-realtime clock, so changes to the wall clock do
      // not move the next poll.
      long at = SystemClock.elapsedRealtime() + 300000L;
      if (Build.VERSION.SDK_INT >= 23)
        am.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, at, pi);
      else am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, at, pi);
    } catch (Exception ignored) {}
  }

  /** استطلاع رسائل ntfy.sh للموضوع المحفوظ */
  static void ntfyPoll(Context c) {
    try {
      SharedPreferences p = c.getSharedPreferences(P, Context.MODE_PRIVATE);
      String topics = p.getString("ntopics", "");
      if (topics.length() == 0) return;
      // The cursor is in epoch seconds; with no stored value the first poll looks back 600
      // seconds, ten minutes.
      long since = p.getLong("nsince", System.currentTimeMillis() / 1000 - 600);
      // With poll=1 ntfy returns the cached messages as one JSON object per line and closes the
      // response instead of streaming.
      String body = http(NTFY + "/" + topics + "/json?poll=1&since=" + since, "GET", null, null);
      for (String line : body.split("\n")) {
        if (line.trim().length() == 0) continue;
        JSONObject m = new JSONObject(line);
        if (!"message".equals(m.optString("event"))) continue;
        // Adding 1 to the message time keeps the last message out of the next request, and max
        // stops an older line from moving the cursor back.
        since = Math.max(since, m.optLong("time") + 1);
        // The notification id comes from the message id's hash, so a message shown again by the
        // poll and by PushService replaces its notification instead of adding a second one.
        note(c, m.optString("id").hashCode(), m.optString("title", "Acme Gym"), m.optString("message", ""));
      }
      // The cursor is saved only after every line is handled; if parsing throws midway nothing is
      // saved and the same messages are fetched again next time.
      p.edit().putLong("nsince", since).apply();
    } catch (Exception ignored) {}
  }

  /**
   * Returns the response body as UTF-8 text and throws for any status of 400 or above; a non-null
   * postBody makes it a form-encoded request, and a non-null bearer adds an Authorization header.
   */
  static String http(String url, String method, String postBody, String bearer) throws Exception {
    HttpURLConnection h = (HttpURLConnection) new URL(url).openConnection();
    h.setConnectTimeout(15000); h.setReadTimeout(15000);
    h.setRequestMethod(method);
    if (bearer != null) h.setRequestProperty("Authorization", "Bearer " + bearer);
    if (postBody != null) {
      h.setDoOutput(true);
      h.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
      // The body must be written before getResponseCode, because asking for the code sends the
      // request.
      h.getOutputStream().write(postBody.getBytes("UTF-8"));
    }
    try (InputStream in = h.getResponseCode() < 400 ? h.getInputStream() : h.getErrorStream()) {
      ByteArrayOutputStream bo = new ByteArrayOutputStream();
      byte[] b = new byte[8192]; int n;
      while ((n = in.read(b)) > 0) bo.write(b, 0, n);
      // The error stream is read out in full before the throw, so the message carries only the
      // status code.
      if (h.getResponseCode() >= 400) throw new Exception("http " + h.getResponseCode());
      return bo.toString("UTF-8");
    } finally { h.disconnect(); }
  }

  /**
   * Reads a Firestore field of the form {k: {stringValue: ...}}; a missing field or a non-object
   * value gives "".
   */
  static String fsString(JSONObject fields, String k) {
    try { return fields.getJSONObject(k).optString("stringValue", ""); }
    catch (Exception e) { return ""; }
  }

  /** يستطلع صندوق رسائل المشترك: يجدّد التوكن، يقرأ آخر الرسائل، ويُظهر
   *  إشعاراً للرسائل الجديدة. يعمل من الخلفية بدون التطبيق */
  static void poll(Context c) {
    try {
      SharedPreferences p = c.getSharedPreferences(P, Context.MODE_PRIVATE);
      String code = p.getString("pph", "");
      String rt = p.getString("prt", "");
      String key = p.getString("pkey", "");
      String proj = p.getString("pproj", "");
      String gender = p.getString("pg", "m");
      // Without a stored inbox code and refresh token there is nothing to read, so nothing is
      // fetched.
      if (code.length() == 0 || rt.length() == 0) return;
      // 1) تجديد توكن الدخول بالـ refresh token
      String body = http(TOKEN + "/v1/token?key=" + key, "POST",
          "grant_type=refresh_token&refresh_token=" + URLEncoder.encode(rt, "UTF-8"), null);
      JSONObject tk = new JSONObject(body);
      String idToken = tk.getString("id_token");
      String newRt = tk.optString("refresh_token", rt);
      // Only a rotated refresh token is written back; an unchanged one saves a preferences write
      // on each poll.
      if (!newRt.equals(rt)) p.edit().putString("prt", newRt).apply();
      // 2) قراءة الصندوق + «إلى الجميع»
      String base = FIRESTORE + "/v1/projects/" + proj + "/databases/(default)/documents/";
      // The seen list is a comma-joined string; when it is empty, splitting it gives a set holding
      // only "".
      HashSet<String> seen = new HashSet<String>(Arrays.asList(p.getString("pseen", "").split(",")));
      // pinit turns true only after addSeen has once stored ids, which marks the first fill of the
      // seen list.
      boolean init = p.getBoolean("pinit", false);
      ArrayList<String[]> fresh = new ArrayList<String[]>();
      StringBuilder allIds = new StringBuilder();
      // The inbox yields at most 10 documents and the broadcast list at most 6, each sorted newest
      // first by the "at" field.
      String[] urls = new String[] {
        base + "inbox/" + code + "/items?pageSize=10&orderBy=at%20desc",
        base + "broadcast?pageSize=6&orderBy=at%20desc" };
      for (int u = 0; u < urls.length; u++) {
        JSONObject js;
        // A failed request or unparsable reply skips only that list, so the inbox failing does not
        // stop the broadcast read.
        try { js = new JSONObject(http(urls[u], "GET", null, idToken)); }
        catch (Exception e) { continue; }
        JSONArray docs = js.optJSONArray("documents");
        if (docs == null) continue;
        for (int i = 0; i < docs.length(); i++) {
          JSONObject d = docs.getJSONObject(i);
          JSONObject f = d.optJSONObject("fields"); if (f == null) continue;
          String name = d.getString("name");
          // The document id is the last segment of its resource name, the text after the final
          // '/'.
          String id = name.substring(name.lastIndexOf('/') + 1);
          String g = fsString(f, "g");
          // Only broadcast items are filtered: with gender "m", items tagged "m", "all" or
          // untagged pass, while an item tagged "f" is skipped and never marked seen.
          if (u == 1 && g.length() > 0 && !g.equals(gender) && !g.equals("all")) continue;
          // Every listed id is recorded, seen or not, so addSeen keeps refreshing the whole
          // current window.
          allIds.append(id).append(',');
          if (seen.contains(id)) continue;
          fresh.add(new String[]{ id, fsString(f, "title"), fsString(f, "body") });
        }
      }
      if (init) {
        // لا إشعارات قبل تهيئة قائمة المقروء أول مرة
        for (int i = 0; i < Math.min(fresh.size(), 3); i++) {
          String[] m = fresh.get(i);
          // An empty title or body falls back to fixed text, and bodies over 140 characters are
          // cut to their first 140.
          note(c, m[0].hashCode(),
            m[1].length() > 0 ? m[1] : "رسالة جديدة من Acme Gym",
            m[2].length() > 0 ? (m[2].length() > 140 ? m[2].substring(0, 140) : m[2]) : "افتح التطبيق لقراءتها");
        }
      }
      // Runs even when init was false, so the first successful poll only records existing items,
      // and later polls notify just the ones added since.
      addSeen(c, allIds.toString());
    } catch (Exception ignored) {}
  }

  /** يضيف معرّفات لقائمة المقروء بشكل متزامن، مع حد أقصى 120 معرّفاً */
  static synchronized void addSeen(Context c, String ids) {
    // The method is synchronized on the class, so overlapping calls cannot both read the old list
    // and lose each other's additions.
    if (ids == null || ids.length() == 0) return;
    SharedPreferences p = c.getSharedPreferences(P, Context.MODE_PRIVATE);
    LinkedHashSet<String> set = new LinkedHashSet<String>(
      Arrays.asList(p.getString("pseen", "").split(",")));
    // The insertion-ordered set keeps an existing id in its old position and appends new ones, so
    // the list stays ordered by first sighting.
    for (String s : ids.split(",")) if (s.length() > 0) set.add(s);
    ArrayList<String> list = new ArrayList<String>(set);
    while (list.size() > 120) list.remove(0);
    p.edit().putString("pseen", TextUtils.join(",", list)).putBoolean("pinit", true).apply();
  }

  /** يعيد بناء كل الجداول ويشغّل الخدمة الفورية: عند إقلاع الجهاز وعند كل تشغيل للتطبيق */
  static void restartAll(Context c) { schedule(c); scheduleGym(c); scheduleAll(c); schedulePoll(c); startLive(c); }

  /**
   * Dispatches on the intent action; an intent with none of the listed actions does nothing.
   */
  @Override
  public void onReceive(Context c, Intent intent) {
    // After boot, every alarm this class set is gone, so all schedules are rebuilt and the live
    // service is restarted.
    if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) { restartAll(c); return; }
    if ("com.gartaro.app.POLL".equals(intent.getAction())) {
      // الراديو (ntfy) ثم صندوق الرسائل (فايربيس) على thread منفصل
      // async إلزامياً: عمليات الشبكة ممنوعة على thread الاستقبال
      final PendingResult pr = goAsync();
      final Context cc = c.getApplicationContext();
      new Thread(new Runnable(){ public void run(){
        // The finally block reschedules and finishes even when a poll throws, so the five-minute
        // chain continues and the broadcast is released.
        try { ntfyPoll(cc); poll(cc); } finally { schedulePoll(cc); pr.finish(); } } }).start();
      return;
    }
    if ("com.gartaro.app.ALARM".equals(intent.getAction())) {
      // The "q" extra picks a plain notification for a quiet alarm and the sounding alarm
      // notification otherwise.
      if (intent.getBooleanExtra("q", false))
        note(c, intent.getIntExtra("id", 0), intent.getStringExtra("t"), intent.getStringExtra("x"));
      else ring(c, intent.getIntExtra("id", 0), intent.getStringExtra("t"), intent.getStringExtra("x"));
      // Re-registering after a firing prunes the fired entry, whose time has passed, from the
      // stored list.
      scheduleAll(c); return;
    }
    if ("com.gartaro.app.ALSTOP".equals(intent.getAction())) {
      // nid is the notification id that ring put on its stop button, so only that alarm's
      // notification is removed.
      try { ((NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE))
              .cancel(intent.getIntExtra("nid", 0)); } catch (Exception ignored) {}
      return;
    }
    if ("com.gartaro.app.GYM".equals(intent.getAction())) { gymNotify(c); return; }
    if ("com.gartaro.app.REMIND".equals(intent.getAction())) check(c);
  }

  /** يقرأ قائمة منبهات — كل عنصر {id,ts,title,text,quiet} — ويستبدل
   *  مجموعة النوع كاملة (cancel كل القديم ثم تسجيل الجديد). حفظ دائم + BOOT. */
  public static void setAlarms(Context c, String key, String jsonList) {
    // Stored entries carry a group key "k"; only entries of the given key are replaced, and other
    // groups keep their alarms.
    try {
      SharedPreferences p = c.getSharedPreferences(P, Context.MODE_PRIVATE);
      AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
      JSONArray cur = new JSONArray(p.getString("alarms", "[]"));
      JSONArray keep = new JSONArray();
      for (int i = 0; i < cur.length(); i++) {
        JSONObject o = cur.getJSONObject(i);
        // alarmPI rebuilds the same action and request code from the entry's id, which is what
        // PendingIntent matching uses, so this cancels the system alarm registered earlier.
        if (key.equals(o.optString("k"))) am.cancel(alarmPI(c, o)); // الغِ من هذه المجموعة
        else keep.put(o);
      }
      // A null list parses as empty, which clears the group: its old alarms are cancelled and none
      // are added.
      JSONArray add = new JSONArray(jsonList == null ? "[]" : jsonList);
      for (int i = 0; i < add.length(); i++) {
        // Each new entry is tagged with the group key so the next call for this key can find and
        // cancel it.
        JSONObject o = add.getJSONObject(i); o.put("k", key); keep.put(o);
      }
      p.edit().putString("alarms", keep.toString()).apply();
      scheduleAll(c);
    } catch (Exception ignored) {}
  }

  /** يعيد تسجيل كل المنبهات الباقية كمنبهات حقيقية بالنظام */
  static void scheduleAll(Context c) {
    try {
      SharedPreferences p = c.getSharedPreferences(P, Context.MODE_PRIVATE);
      AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
      JSONArray all = new JSONArray(p.getString("alarms", "[]"));
      JSONArray keep = new JSONArray();
      long now = System.currentTimeMillis();
      // The exact-alarm check runs once per pass and applies to every entry.
      boolean exact = canExact(c);
      // The alarm-clock info needs an intent to show the next alarm; it opens the app's launch
      // activity.
      PendingIntent show = PendingIntent.getActivity(c, 5,
        c.getPackageManager().getLaunchIntentForPackage(c.getPackageName()),
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
      for (int i = 0; i < all.length(); i++) {
        JSONObject o = all.getJSONObject(i);
        long ts = o.optLong("ts");
        // ts is compared with epoch milliseconds; an entry at or before now is neither registered
        // nor kept.
        if (ts <= now) continue; // منتهي
        keep.put(o);
        PendingIntent pi = alarmPI(c, o);
        try {
          // setAlarmClock fires at the exact time even in idle mode; without permission the code
          // falls back to an inexact alarm that is still allowed while idle.
          if (exact) am.setAlarmClock(new AlarmManager.AlarmClockInfo(ts, show), pi);
          else if (Build.VERSION.SDK_INT >= 23)
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, ts, pi);
          else am.set(AlarmManager.RTC_WAKEUP, ts, pi);
        } catch (Exception ignored) {
          // If registering throws, a plain RTC wakeup alarm is tried, and a second failure leaves
          // that entry without a system alarm.
          try { am.set(AlarmManager.RTC_WAKEUP, ts, pi); } catch (Exception ig) {}
        }
      }
      // Saving the kept list drops expired entries, and setAlarms relies on this too, because it
      // saves and then calls here.
      p.edit().putString("alarms", keep.toString()).apply(); // ينظّف المنتهي
    } catch (Exception ignored) {}
  }

  /** إشعار عادي للرسائل الآنية والمنبهات الهادئة */
  static void note(Context c, int id, String title, String text) {
    try {
      NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
      Notification.Builder b;
      if (Build.VERSION.SDK_INT >= 26) {
        Class<?> ch = Class.forName("android.app.NotificationChannel");
        // NotificationChannel exists only from API 26 and is created by reflection; below that,
        // the builder's default sound, vibration and lights are used instead.
        Object nc = ch.getConstructor(String.class, CharSequence.class, int.class)
          .newInstance("yfit_note", "إشعارات Acme Gym", NotificationManager.IMPORTANCE_HIGH);
        NotificationManager.class.getMethod("createNotificationChannel", ch).invoke(nm, nc);
        b = Notification.Builder.class.getConstructor(Context.class, String.class)
          .newInstance(c, "yfit_note");
      } else { b = new Notification.Builder(c); b.setDefaults(Notification.DEFAULT_ALL); }
      PendingIntent open = PendingIntent.getActivity(c, 7,
        c.getPackageManager().getLaunchIntentForPackage(c.getPackageName()),
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
      b.setSmallIcon(R.drawable.ic_notif)
       .setContentTitle(title).setContentText(text)
       .setStyle(new Notification.BigTextStyle().bigText(text))
       .setAutoCancel(true).setContentIntent(open)
       .setPriority(Notification.PRIORITY_HIGH)
       .setColor(Widget.GOLD);
      // Ids land in 9000 to 9899; for id 123456, 123456 % 900 = 156, giving 9156. Two ids with the
      // same remainder share one notification slot.
      nm.notify(9000 + Math.abs(id) % 900, b.build());
    } catch (Exception ignored) {}
  }

  /** منبه منفصل: قناة بصوت منبه واهتزاز + إشعار مع زر إيقاف */
  static void ring(Context c, int id, String title, String text) {
    try {
      NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
      Uri snd = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
      // Falls back to the default ringtone when no alarm sound is set.
      if (snd == null) snd = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
      Notification.Builder b;
      AudioAttributes aa = new AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_ALARM)
        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
      // Pattern: no delay, then three 800 ms buzzes each followed by a 400 ms pause.
      final long[] vib = {0, 800, 400, 800, 400, 800};
      if (Build.VERSION.SDK_INT >= 26) {
        Class<?> ch = Class.forName("android.app.NotificationChannel");
        Object nc = ch.getConstructor(String.class, CharSequence.class, int.class)
          .newInstance("yfit_alarm", "منبهات Acme Gym (الجيم والصلاة)", NotificationManager.IMPORTANCE_HIGH);
        // From API 26 the sound and vibration belong to the channel, while older versions take
        // them on the builder.
        ch.getMethod("setSound", Uri.class, AudioAttributes.class).invoke(nc, snd, aa);
        ch.getMethod("enableVibration", boolean.class).invoke(nc, true);
        ch.getMethod("setVibrationPattern", long[].class).invoke(nc, vib);
        NotificationManager.class.getMethod("createNotificationChannel", ch).invoke(nm, nc);
        b = Notification.Builder.class.getConstructor(Context.class, String.class)
          .newInstance(c, "yfit_alarm");
      } else {
        b = new Notification.Builder(c); b.setSound(snd, aa); b.setVibrate(vib);
      }
      PendingIntent open = PendingIntent.getActivity(c, 6,
        c.getPackageManager().getLaunchIntentForPackage(c.getPackageName()),
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
      // For id 12345: 12345 % 4000 = 345, so nid is 5345.
      int nid = 5000 + Math.abs(id) % 4000; // معرّف فريد لكل منبه: المنبهات تتداخل بدل ما يلغي الأخير السابق
      // زر إيقاف صريح
      Intent si = new Intent(c, Reminder.class); si.setAction("com.gartaro.app.ALSTOP");
      si.putExtra("nid", nid);
      // Using nid as the request code gives each alarm's stop button its own PendingIntent, so
      // FLAG_UPDATE_CURRENT does not overwrite another alarm's nid extra.
      PendingIntent stop = PendingIntent.getBroadcast(c, nid, si,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
      b.setSmallIcon(R.drawable.ic_notif)
       .setContentTitle(title).setContentText(text)
       .setStyle(new Notification.BigTextStyle().bigText(text))
       .setAutoCancel(true).setContentIntent(open).setPriority(Notification.PRIORITY_MAX)
       .setCategory(Notification.CATEGORY_ALARM).setColor(Widget.GOLD)
       .addAction(0, "إيقاف", stop);
      Notification n = b.build();
      // The flag is set on the built Notification, after build(), just before posting.
      n.flags |= Notification.FLAG_INSISTENT; // يكرر الصوت حتى المعالجة
      nm.notify(nid, n);
    } catch (Exception ignored) {}
  }

  /**
   * Builds the broadcast for one stored alarm. The request code is 1000 + |id| % 900000, e.g. id
   * 42 gives 1042, and it must stay identical across calls so setAlarms can cancel what
   * scheduleAll registered.
   */
  static PendingIntent alarmPI(Context c, JSONObject o) {
    Intent i = new Intent(c, Reminder.class); i.setAction("com.gartaro.app.ALARM");
    i.putExtra("id", o.optInt("id")); i.putExtra("t", o.optString("title"));
    i.putExtra("x", o.optString("text")); i.putExtra("q", o.optBoolean("quiet"));
    return PendingIntent.getBroadcast(c, 1000 + Math.abs(o.optInt("id")) % 900000, i,
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  /** هل تقدر تسجيل منبه مضمون؟ (android 12+ يحتاج إذن منبهات دقيقة) */
  public static boolean canExact(Context c) {
    try {
      // Before API 31 no permission is needed, so exact alarms are always allowed.
      if (Build.VERSION.SDK_INT < 31) return true;
      AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
      // Any reflection failure also returns true, so scheduleAll then tries setAlarmClock and
      // falls back on an exception.
      return (boolean) AlarmManager.class.getMethod("canScheduleExactAlarms").invoke(am);
    } catch (Exception e) { return true; }
  }

  /**
   * Keeps a single exact alarm for the next gym time; it fires daily, and gymNotify decides
   * whether the day is a session day.
   */
  public static void scheduleGym(Context c) {
    try {
      SharedPreferences p = c.getSharedPreferences(P, Context.MODE_PRIVATE);
      AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
      Intent i = new Intent(c, Reminder.class);
      i.setAction("com.gartaro.app.GYM");
      PendingIntent pi = PendingIntent.getBroadcast(c, 9, i,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
      // Cancelling first means an empty "gdays" leaves no alarm pending.
      am.cancel(pi);
      if (p.getString("gdays", "").length() == 0) return; // لا توجد جلسات
      Calendar t = Calendar.getInstance();
      // Defaults are 18:00; a time that has already passed today moves to the same time tomorrow.
      t.set(Calendar.HOUR_OF_DAY, p.getInt("gh", 18));
      t.set(Calendar.MINUTE, p.getInt("gm", 0));
      t.set(Calendar.SECOND, 0); t.set(Calendar.MILLISECOND, 0);
      if (t.getTimeInMillis() <= System.currentTimeMillis()) t.add(Calendar.DAY_OF_YEAR, 1);
      // منبه مضبوط تماماً: يصل حتى لو الهاتف نايم بوضع التوفير
      if (Build.VERSION.SDK_INT >= 23)
        am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, t.getTimeInMillis(), pi);
      else am.setExact(AlarmManager.RTC_WAKEUP, t.getTimeInMillis(), pi);
    } catch (Exception ignored) {}
  }

  /**
   * Posts the gym reminder when today is a listed session day, then always schedules the next
   * alarm.
   */
  static void gymNotify(Context c) {
    try {
      SharedPreferences p = c.getSharedPreferences(P, Context.MODE_PRIVATE);
      // Calendar numbers Sunday as 1, so subtracting 1 gives 0 for Sunday to 6 for Saturday.
      int dow = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1; // 0 = الأحد
      // Wrapping in commas matches whole entries only: for "gdays" "0,2,4" on a Tuesday, ",0,2,4,"
      // contains ",2,", so the reminder shows.
      if (("," + p.getString("gdays", "") + ",").contains("," + dow + ",")) {
        // The gym and subscription texts read gender from "g", while the inbox poll reads "pg".
        boolean f = "f".equals(p.getString("g", "m"));
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder b;
        if (Build.VERSION.SDK_INT >= 26) {
          Class<?> ch = Class.forName("android.app.NotificationChannel");
          Object nc = ch.getConstructor(String.class, CharSequence.class, int.class)
            .newInstance("yfit_gym", "تذكير وقت الجيم", NotificationManager.IMPORTANCE_HIGH);
          NotificationManager.class.getMethod("createNotificationChannel", ch).invoke(nm, nc);
          b = Notification.Builder.class
            .getConstructor(Context.class, String.class).newInstance(c, "yfit_gym");
        } else { b = new Notification.Builder(c); }
        PendingIntent open = PendingIntent.getActivity(c, 2,
          c.getPackageManager().getLaunchIntentForPackage(c.getPackageName()),
          PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        String txt = f
          ? "حان وقت تمرينكِ اليوم — بانتظاركِ في Acme Gym 💪"
          : "حان وقت تمرينك اليوم — بانتظارك في Acme Gym 💪";
        b.setSmallIcon(R.drawable.ic_notif)
         .setContentTitle("⏰ وقت الجيم!").setContentText(txt)
         .setStyle(new Notification.BigTextStyle().bigText(txt))
         .setAutoCancel(true).setContentIntent(open)
         .setColor(f ? Widget.PINK : Widget.GOLD);
        // The fixed id 2 means a newer gym reminder replaces an unread one.
        nm.notify(2, b.build());
      }
    } catch (Exception ignored) {}
    // Outside the try, so the next alarm is set even when building the notification failed.
    scheduleGym(c); // جدولة الموعد التالي
  }

  /** يجدول فحصاً يومياً عند 10 صباحاً لاقتراب انتهاء الاشتراك */
  public static void schedule(Context context) {
    try {
      AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
      Intent i = new Intent(context, Reminder.class);
      i.setAction("com.gartaro.app.REMIND");
      // Request code 7 with FLAG_UPDATE_CURRENT makes each call replace the one repeating alarm
      // rather than adding another.
      PendingIntent pi = PendingIntent.getBroadcast(context, 7, i,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
      Calendar t = Calendar.getInstance();
      t.set(Calendar.HOUR_OF_DAY, 10);
      t.set(Calendar.MINUTE, 0);
      t.set(Calendar.SECOND, 0);
      // If 10:00 has passed today, the first run is tomorrow, and repeats follow roughly every day
      // after that.
      if (t.getTimeInMillis() <= System.currentTimeMillis()) t.add(Calendar.DAY_OF_YEAR, 1);
      // غير مضبوط لاستهلاك بطارية أقل — التنبيه متكرر يومياً
      am.setInexactRepeating(AlarmManager.RTC_WAKEUP, t.getTimeInMillis(),
        AlarmManager.INTERVAL_DAY, pi);
    } catch (Exception ignored) {}
  }

  /**
   * Notifies when the stored end date is 0 to 4 days away, at most once per calendar day.
   */
  static void check(Context context) {
    try {
      SharedPreferences p = context.getSharedPreferences(P, Context.MODE_PRIVATE);
      String end = p.getString("end", ""); // "YYYY-MM-DD"
      if (end.length() != 10) return;
      Calendar now = Calendar.getInstance();
      Calendar today = Calendar.getInstance();
      // clear() zeroes the time fields, so today is local midnight with no leftover milliseconds.
      today.clear(); today.set(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
      Calendar e = Calendar.getInstance();
      e.clear();
      // The month is zero-based in Calendar, hence the minus 1; non-digits throw and are
      // swallowed, so nothing is shown.
      e.set(Integer.parseInt(end.substring(0, 4)), Integer.parseInt(end.substring(5, 7)) - 1, Integer.parseInt(end.substring(8, 10)));
      // Rounding absorbs days of 23 or 25 hours at daylight-saving changes: 71 hours is 2.96 days
      // and rounds to 3.
      long days = Math.round((e.getTimeInMillis() - today.getTimeInMillis()) / 86400000.0);
      if (days < 0 || days > 4) return;
      // The key is year plus day of year, so a repeat firing on the same day finds it stored and
      // stops.
      String key = today.get(Calendar.YEAR) + "-" + today.get(Calendar.DAY_OF_YEAR);
      if (key.equals(p.getString("shown", ""))) return; // عُرض اليوم
      boolean f = "f".equals(p.getString("g", "m"));
      String body;
      String tail = f
        ? " جدّدي اشتراككِ لتستمر رحلتكِ معنا 💪"
        : " جدّد اشتراكك لتستمر رحلتك معنا 💪";
      String s = f ? "اشتراككِ" : "اشتراكك";
      // Three days left takes the last branch and builds the text from the number; 0, 1 and 2 have
      // their own wording.
      if (days == 0) body = "اليوم آخر يوم في " + s + "." + tail;
      else if (days == 1) body = "متبقي يوم واحد على نهاية " + s + "." + tail;
      else if (days == 2) body = "متبقي يومان على نهاية " + s + "." + tail;
      else body = "متبقي " + days + " أيام على نهاية " + s + "." + tail;

      NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
      Notification.Builder b;
      if (Build.VERSION.SDK_INT >= 26) {
        Class<?> ch = Class.forName("android.app.NotificationChannel");
        Object nc = ch.getConstructor(String.class, CharSequence.class, int.class)
          .newInstance("yfit_sub", "تنبيهات الاشتراك", NotificationManager.IMPORTANCE_DEFAULT);
        NotificationManager.class.getMethod("createNotificationChannel", ch).invoke(nm, nc);
        b = Notification.Builder.class
          .getConstructor(Context.class, String.class).newInstance(context, "yfit_sub");
      } else {
        b = new Notification.Builder(context);
      }
      PendingIntent open = PendingIntent.getActivity(context, 0,
        context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()),
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
      b.setSmallIcon(R.drawable.ic_notif)
       .setContentTitle(f ? "شارف اشتراككِ على الانتهاء ⏳" : "شارف اشتراكك على الانتهاء ⏳")
       .setContentText(body)
       .setStyle(new Notification.BigTextStyle().bigText(body))
       .setAutoCancel(true)
       .setContentIntent(open)
       .setColor(f ? Widget.PINK : Widget.GOLD); // وردي للبنات / أصفر للشباب
      // Fixed id 1, so each day's notice replaces the previous day's.
      nm.notify(1, b.build());
      // The day is marked shown only after posting succeeds.
      p.edit().putString("shown", key).apply();
    } catch (Exception ignored) {}
  }

  /** خدمة إشعارات فورية دائمة: تحتفظ باتصال HTTP مفتوح مع ntfy.sh
   *  وتُظهر كل رسالة كإشعار نظام — تعمل حتى غلق التطبيق بالكامل. تُشغَّل بعد
   *  إعادة تشغيل الجهاز عبر حساس الإقلاع (الإشعار الدائم يطلبه أندرويد). */
  public static class PushService extends Service {
    /**
     * volatile lets onDestroy's write on the main thread stop the loop running on the worker
     * thread.
     */
    private volatile boolean run = true;
    private Thread t;
    @Override public IBinder onBind(Intent i) { return null; }
    @Override public int onStartCommand(Intent i, int f, int id) {
      showForegroundNotice();
      // A new worker starts only when none is alive, so repeated start commands do not open
      // parallel connections.
      if (t == null || !t.isAlive()) { run = true; t = new Thread(new Runnable(){ public void run(){ loop(); } }); t.start(); }
      // START_STICKY asks the system to recreate the service after it is killed.
      return START_STICKY;
    }
    void showForegroundNotice() {
      try {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder b;
        if (Build.VERSION.SDK_INT >= 26) {
          Class<?> ch = Class.forName("android.app.NotificationChannel");
          Object nc = ch.getConstructor(String.class, CharSequence.class, int.class)
            .newInstance("yfit_live", "الإشعارات الفورية", NotificationManager.IMPORTANCE_MIN);
          NotificationManager.class.getMethod("createNotificationChannel", ch).invoke(nm, nc);
          b = Notification.Builder.class
            .getConstructor(Context.class, String.class).newInstance(this, "yfit_live");
        } else { b = new Notification.Builder(this); b.setPriority(Notification.PRIORITY_MIN); }
        PendingIntent open = PendingIntent.getActivity(this, 8,
          getPackageManager().getLaunchIntentForPackage(getPackageName()),
          PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        b.setSmallIcon(R.drawable.ic_notif)
         .setContentTitle("Acme Gym")
         .setContentText("نادي Acme Gym معك — رسائل النادي تصلك فوراً 💪")
         .setOngoing(true).setColor(Widget.GOLD)
         .setContentIntent(open);
        // Id 4077 holds the ongoing notice; the channel's minimum importance keeps it low in the
        // shade.
        startForeground(4077, b.build());
      } catch (Exception ignored) {}
    }
    void loop() {
      // Retry delay in ms: 3000, then doubling on each retry up to 60000, i.e. 3, 6, 12, 24, 48,
      // 60 seconds.
      long backoff = 3000;
      while (run) {
        HttpURLConnection h = null; BufferedReader r = null;
        try {
          SharedPreferences p = getSharedPreferences(P, Context.MODE_PRIVATE);
          String topics = p.getString("ntopics", "");
          // Without topics the service stops itself and the worker ends.
          if (topics.length() == 0) { stopSelf(); return; }
          // Unlike the poll, a missing cursor starts at the current second, so no older messages
          // are shown.
          long since = p.getLong("nsince", System.currentTimeMillis() / 1000);
          h = (HttpURLConnection) new URL(NTFY + "/" + topics + "/json?since=" + since).openConnection();
          // The 120 s read timeout ends a silent connection with an exception, and the loop then
          // reconnects.
          h.setConnectTimeout(20000); h.setReadTimeout(120000);
          r = new BufferedReader(new InputStreamReader(h.getInputStream(), "UTF-8"));
          // Reached only after the stream opens, so the delay resets to 3 s once a connection
          // works.
          backoff = 3000;
          String line;
          while (run && (line = r.readLine()) != null) {
            JSONObject m = new JSONObject(line);
            if (!"message".equals(m.optString("event"))) continue;
            // The cursor advances per message, so a reconnect or the next poll resumes after the
            // last message shown.
            p.edit().putLong("nsince", m.optLong("time") + 1).apply();
            note(PushService.this, m.optString("id").hashCode(),
              m.optString("title", "Acme Gym"), m.optString("message", ""));
          }
        } catch (Exception e) {} finally {
          // The reader and the connection are released on every path, before the backoff wait.
          try { if (r != null) r.close(); } catch (Exception ig) {}
          if (h != null) h.disconnect();
        }
        try { Thread.sleep(backoff); } catch (Exception ig) {}
        // The delay grows after every pass, including a stream that closed normally.
        backoff = Math.min(backoff * 2, 60000);
      }
    }
    /**
     * Clearing run stops the loop at its next check; a blocked readLine returns only on data,
     * close or timeout.
     */
    @Override public void onDestroy() { run = false; super.onDestroy(); }
  }
}
