package com.gartaro.app;

import static com.gartaro.app.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.widget.ImageView;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetTest {
  static final String SYNCED = "{\"ok\":true,\"cal\":1200,\"calT\":2000,\"pro\":80,\"proT\":120,\"carb\":100,\"carbT\":200,"
      + "\"fat\":30,\"fatT\":60,\"ex\":3,\"exT\":5,\"wmin\":40,\"wminT\":60,\"wk\":3,\"wkT\":5,\"days\":12,"
      + "\"end\":\"2027-01-01\",\"water\":1,\"waterT\":3,\"cup\":0.5,\"theme\":";

  static ShadowAppWidgetManager widgets() { return shadowOf(AppWidgetManager.getInstance(app())); }
  static void data(String d) { app().getSharedPreferences(Widget.P, Context.MODE_PRIVATE).edit().putString("d", d).commit(); }
  static int add(Class<? extends AppWidgetProvider> kind) {
    return widgets().createWidget(kind, kind == Widget.Water.class ? R.layout.w_water : R.layout.w_img);
  }
  static Bitmap shown(int id) {
    return ((BitmapDrawable) ((ImageView) widgets().getViewFor(id).findViewById(R.id.img)).getDrawable()).getBitmap();
  }

  @Test public void eachKindDrawsItsDataAndOpensItsPage() {
    Object[][] kinds = {{Widget.Nut.class, "nutrition"}, {Widget.Work.class, "workout"}, {Widget.Both.class, "home"},
        {Widget.Sub.class, "account"}, {Widget.Water.class, "water"}, {Widget.Check.class, "checkin"}};
    for (Object[] k : kinds) {
      @SuppressWarnings("unchecked") Class<? extends AppWidgetProvider> kind = (Class<? extends AppWidgetProvider>) k[0];
      data("{}");
      int id = add(kind);
      Bitmap prompt = shown(id);
      data(SYNCED + "\"dark\"}");
      Widget.refreshAll(app());
      Bitmap dark = shown(id);
      data(SYNCED + "\"light\"}");
      Widget.refreshAll(app());
      Bitmap light = shown(id);
      assertFalse(kind.getSimpleName(), dark.sameAs(prompt));
      assertFalse(kind.getSimpleName(), light.sameAs(prompt));
      assertFalse(kind.getSimpleName(), light.sameAs(dark));

      widgets().getViewFor(id).findViewById(kind == Widget.Water.class ? R.id.open : R.id.img).performClick();
      Intent open = shadowOf(app()).getNextStartedActivity();
      assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
      assertEquals(k[1], open.getStringExtra("wgo"));
    }
  }

  @Test public void resizeDrawsAgainAtTheNewSize() {
    data(SYNCED + "\"dark\"}");
    int id = add(Widget.Nut.class);
    assertEquals(280, shown(id).getWidth());
    Bundle opts = new Bundle();
    opts.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 320);
    opts.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 150);
    AppWidgetManager.getInstance(app()).updateAppWidgetOptions(id, opts);
    app().sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED)
        .setComponent(new ComponentName(app(), Widget.Nut.class))
        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id).putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, opts));
    idle();
    assertEquals(320, shown(id).getWidth());
    assertEquals(150, shown(id).getHeight());
  }

  @Test public void unsyncedWaterShowsThePromptWithoutItsCup() {
    int water = add(Widget.Water.class), work = add(Widget.Work.class);
    assertTrue(shown(water).sameAs(shown(work)));
    widgets().getViewFor(water).findViewById(R.id.btn).performClick();
    idle();
    assertEquals(0, app().getSharedPreferences(Widget.P, Context.MODE_PRIVATE).getInt("wpend", 0));
  }

  @Test public void cupAddsWaterAndRedrawsEveryWidget() throws Exception {
    data(SYNCED + "\"dark\"}");
    int water = add(Widget.Water.class), nut = add(Widget.Nut.class);
    Bitmap before = shown(water), nutBefore = shown(nut);
    widgets().getViewFor(water).findViewById(R.id.btn).performClick();
    idle();
    assertEquals(1.5, Widget.data(app()).getDouble("water"), 0);
    assertEquals(1, app().getSharedPreferences(Widget.P, Context.MODE_PRIVATE).getInt("wpend", 0));
    assertFalse(shown(water).sameAs(before));
    assertNotSame(nutBefore, shown(nut));
  }
}
