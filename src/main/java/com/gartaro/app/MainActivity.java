package com.gartaro.app;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

/** واجهة التطبيق: صفحة الويب، تفتح عند الصفحة التي يطلبها الودجت، وتسلّم إعداداتها للجزء الأصلي */
public class MainActivity extends Activity {
  WebView web;

  @Override protected void onCreate(Bundle b) {
    super.onCreate(b);
    web = new WebView(this);
    web.getSettings().setJavaScriptEnabled(true);
    web.addJavascriptInterface(new Bridge(this), "Android");
    setContentView(web);
    String site = "";
    try {
      // عنوان الموقع في الـ manifest (meta-data "site")
      site = getPackageManager().getActivityInfo(getComponentName(), PackageManager.GET_META_DATA).metaData.getString("site", "");
    } catch (Exception ignored) {}
    String go = getIntent().getStringExtra("wgo");
    web.loadUrl(go == null ? site : site + "#" + go);
    // كل تشغيل يعيد جدولة المهام: لا تنتظر إعادة تشغيل الجهاز
    Reminder.restartAll(this);
    if (Build.VERSION.SDK_INT >= 33) requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 1);
  }

  /** ما تستدعيه الصفحة: يحفظ كل إعداد بالمفتاح الذي يقرؤه Reminder و Widget ثم يعيد جدولة مهمته */
  public static class Bridge {
    final Context c;
    Bridge(Context c) { this.c = c.getApplicationContext(); }
    SharedPreferences rem() { return c.getSharedPreferences(Reminder.P, Context.MODE_PRIVATE); }

    @JavascriptInterface public void setSub(String end, String g) {
      rem().edit().putString("end", end).putString("g", g).commit(); Reminder.schedule(c);
    }
    @JavascriptInterface public void setGym(String days, int h, int m) {
      rem().edit().putString("gdays", days).putInt("gh", h).putInt("gm", m).commit(); Reminder.scheduleGym(c);
    }
    @JavascriptInterface public void setAlarms(String key, String json) { Reminder.setAlarms(c, key, json); }
    @JavascriptInterface public boolean canExact() { return Reminder.canExact(c); }
    @JavascriptInterface public void setTopic(String topics) {
      rem().edit().putString("ntopics", topics).commit(); Reminder.startLive(c);
    }
    @JavascriptInterface public void setInbox(String ph, String rt, String key, String proj, String g) {
      rem().edit().putString("pph", ph).putString("prt", rt).putString("pkey", key)
        .putString("pproj", proj).putString("pg", g).commit();
    }
    @JavascriptInterface public void setWidget(String json) {
      c.getSharedPreferences(Widget.P, Context.MODE_PRIVATE).edit().putString("d", json).commit(); Widget.refreshAll(c);
    }
    /** أكواب الماء المضافة من الودجت منذ آخر استدعاء، ثم يصفّرها */
    @JavascriptInterface public synchronized int takeWater() {
      SharedPreferences w = c.getSharedPreferences(Widget.P, Context.MODE_PRIVATE);
      int n = w.getInt("wpend", 0);
      w.edit().remove("wpend").commit();
      return n;
    }
  }
}
