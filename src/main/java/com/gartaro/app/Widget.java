/*
 * Renders six kinds of home-screen widget as one bitmap each, drawn from a JSON object stored as a
 * string under key "d" in the SharedPreferences file named by P. draw is the centre: it turns the
 * launcher's size options into pixels, paints a translucent rounded background, then draws
 * kind-specific content with the title, center, ring and rings helpers and pushes it through
 * RemoteViews with click intents. The nested providers call draw on update and on resize, passing
 * their own simple class name as the kind, so those class names must match the strings draw
 * compares against. Water also handles its own add-cup broadcast: it edits the stored JSON and
 * then redraws every widget through refreshAll.
 */
package com.gartaro.app;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.RemoteViews;

import java.util.Locale;

import org.json.JSONObject;

/**
 * Holds only static state and helpers; the nested Base subclasses are the actual providers.
 */
public class Widget {

    /**
     * Name of the SharedPreferences file that data() and Water.onReceive both use; key "d" holds
     * the JSON and "wpend" holds a counter.
     */
    public static final String P = "yfit_w";

    /* ألوان مضبوطة حسب الهوية */
    static final int GOLD = 0xFFF2B705, PRO = 0xFFFF7A59, CARB = 0xFF38BDF8, FAT = 0xFFA78BFA;
    static final int GREEN = 0xFF22C55E, PINK = 0xFFFF4FA3, ORANGE = 0xFFF59E0B, RED = 0xFFEF4444;

    /**
     * A missing key parses "{}" and malformed JSON is caught, so both give an empty object; "ok"
     * then reads as false and draw shows the placeholder.
     */
    static JSONObject data(Context ctx) {
        try { return new JSONObject(ctx.getSharedPreferences(P, Context.MODE_PRIVATE).getString("d", "{}")); }
        catch (Exception e) { return new JSONObject(); }
    }
    /**
     * A missing or non-numeric key yields 0, so an absent target makes rings() draw 0% progress.
     */
    static double d(JSONObject o, String k) { return o.optDouble(k, 0); }

    /**
     * Redraws every placed instance of every kind; the simple class name becomes the kind string
     * for draw.
     */
    public static void refreshAll(Context ctx) {
        Class<?>[] all = {Nut.class, Work.class, Both.class, Sub.class, Water.class, Check.class};
        AppWidgetManager am = AppWidgetManager.getInstance(ctx);
        for (Class<?> c : all) {
            for (int id : am.getAppWidgetIds(new ComponentName(ctx, c))) draw(ctx, am, id, c.getSimpleName());
        }
    }

    /**
     * Distinct request codes keep these PendingIntents apart; with a shared code,
     * FLAG_UPDATE_CURRENT would overwrite the "wgo" extra of another widget's intent.
     */
    static PendingIntent open(Context ctx, String which, int reqCode) {
        Intent i = new Intent(ctx, MainActivity.class);
        i.putExtra("wgo", which);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return PendingIntent.getActivity(ctx, reqCode, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    static void draw(Context ctx, AppWidgetManager am, int id, String kind) {
        try {
            // The size options are in dp; width takes the minimum and height takes the maximum the
            // launcher reports.
            Bundle opt = am.getAppWidgetOptions(id);
            float density = ctx.getResources().getDisplayMetrics().density;
            int dpW = opt.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 0);
            int dpH = opt.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 0);
            // Fallback dp sizes for when the launcher has not reported a size yet, chosen per
            // kind.
            if (dpW <= 0) dpW = kind.equals("Nut") || kind.equals("Both") ? 280 : (kind.equals("Check") ? 110 : 160);
            if (dpH <= 0) dpH = kind.equals("Both") ? 200 : 110;

            // Density is capped at 2.5 and pixels are clamped to 120..900; for example, 280 dp at
            // density 3 gives q=2.5 and W=700, and 110 dp gives H=275.
            float q = Math.min(density, 2.5f);
            int W = Math.max(120, Math.min(900, (int) (dpW * q)));
            int H = Math.max(100, Math.min(900, (int) (dpH * q)));

            JSONObject o = data(ctx);
            // Only an explicit "ok": true selects the data branches; otherwise the placeholder is
            // drawn.
            boolean sync = o.optBoolean("ok", false);
            // Any theme value other than "light", including a missing one, counts as dark.
            boolean dark = !"light".equals(o.optString("theme", "dark"));
            boolean fem = o.optBoolean("fem", false);

            /* ══════ رسم خلفية + لمعان الزجاج داخل البتماب ══════ */
            Bitmap bmp = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(bmp);
            float rad = 24f * q;
            RectF bg = new RectF(0, 0, W, H);

            // طبقة زجاج سفلية (شفافة حسب المستخدم)
            Paint g = new Paint(Paint.ANTI_ALIAS_FLAG);
            // Opacity is clamped to 0..1; the default 0.25 gives topAlpha 66 and bottomAlpha 52,
            // while op=1 gives 219 and 186.
            double op = Math.max(0, Math.min(1, o.optDouble("op", 0.25)));
            int topColor = dark ? 0x1C1C22 : 0xFFFFFF;
            int bottomColor = dark ? 0x0E0E12 : 0xF2F2F6;
            int topAlpha = (int) (255 * (0.060 + 0.80 * op));
            int bottomAlpha = (int) (255 * (0.030 + 0.70 * op));
            // The colours are 24-bit RGB, so shifting the alpha into the top byte and OR-ing
            // builds an ARGB value.
            g.setShader(new LinearGradient(0, 0, 0, H, (topAlpha << 24) | topColor, (bottomAlpha << 24) | bottomColor, Shader.TileMode.CLAMP));
            c.drawRoundRect(bg, rad, rad, g);

            // لمعة بيضاء علوية فاخرة
            Paint shine = new Paint(Paint.ANTI_ALIAS_FLAG);
            shine.setShader(new LinearGradient(0, 0, 0, H * 0.55f,
                    dark ? 0x38FFFFFF : 0x80FFFFFF, 0x00FFFFFF, Shader.TileMode.CLAMP));
            // The save/clip keeps the shine and radial highlight inside the rounded corners;
            // restore comes before the border so the border is not clipped.
            c.save();
            Path cp = new Path(); cp.addRoundRect(bg, rad, rad, Path.Direction.CW); c.clipPath(cp);
            c.drawRect(0, 0, W, H * 0.55f, shine);
            Paint ray = new Paint(Paint.ANTI_ALIAS_FLAG);
            ray.setShader(new RadialGradient(W * 0.2f, -H * 0.1f, W * 0.7f,
                    dark ? 0x22FFFFFF : 0x40FFFFFF, 0x00FFFFFF, Shader.TileMode.CLAMP));
            c.drawRect(bg, ray);
            c.restore();

            // إطار زجاجي
            Paint stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
            stroke.setStyle(Paint.Style.STROKE); stroke.setStrokeWidth(1.4f * q);
            stroke.setShader(new LinearGradient(0, 0, 0, H,
                    dark ? 0x66FFFFFF : 0xCCFFFFFF, dark ? 0x14FFFFFF : 0x22000000, Shader.TileMode.CLAMP));
            // Inset by half the 1.4q stroke so the whole border lies inside the bitmap edges.
            c.drawRoundRect(new RectF(0.7f * q, 0.7f * q, W - 0.7f * q, H - 0.7f * q), rad, rad, stroke);

            int accent = fem ? PINK : GOLD;
            int labc = dark ? 0xFFF5F1E6 : 0xFF1C1810;
            int dim = dark ? 0x99F5F1E6 : 0x991C1810;

            // Water uses its own layout, which has separate R.id.btn and R.id.open targets; every
            // other kind is a single image.
            int layout = kind.equals("Water") ? R.layout.w_water : R.layout.w_img;
            RemoteViews v = new RemoteViews(ctx.getPackageName(), layout);

            if (!sync) {
                title(c, "Y FIT", W, q, accent);
                center(c, "افتح التطبيق لتحديث البيانات", W / 2f, H / 2f + 6f * q, 12f * q, dim, false);
            } else if (kind.equals("Nut")) {
                title(c, "التغذية اليوم", W, q, accent);
                String[][] rows = {{"سعرات", "cal", "calT", "kcal"}, {"بروتين", "pro", "proT", "غ"},
                                   {"كارب", "carb", "carbT", "غ"}, {"دهون", "fat", "fatT", "غ"}};
                // The ring zone runs from 22% of the height to the bottom, below the title.
                rings(c, rows, new int[]{accent, PRO, CARB, FAT}, o, W, H, q, 0, H * 0.22f, H, labc, dim, dark);
            } else if (kind.equals("Work")) {
                title(c, "التمرين", W, q, accent);
                String[][] rows = {{"التمارين", "ex", "exT", ""}, {"دقائق", "wmin", "wminT", "د"}, {"الأسبوع", "wk", "wkT", "أيام"}};
                rings(c, rows, new int[]{accent, GREEN, CARB}, o, W, H, q, 0, H * 0.22f, H, labc, dim, dark);
            } else if (kind.equals("Both")) {
                title(c, "اليوم", W, q, accent);
                String[][] nut = {{"سعرات", "cal", "calT", "kcal"}, {"بروتين", "pro", "proT", "غ"},
                                  {"كارب", "carb", "carbT", "غ"}, {"دهون", "fat", "fatT", "غ"}};
                String[][] wrk = {{"التمارين", "ex", "exT", ""}, {"دقائق", "wmin", "wminT", "د"}, {"الأسبوع", "wk", "wkT", "أيام"}};
                // Both splits the height: nutrition rings fill 16%..58% and workout rings fill
                // 58%..100%.
                rings(c, nut, new int[]{accent, PRO, CARB, FAT}, o, W, H, q, 0, H * 0.16f, H * 0.58f, labc, dim, dark);
                rings(c, wrk, new int[]{accent, GREEN, CARB}, o, W, H, q, 0, H * 0.58f, H, labc, dim, dark);
            } else if (kind.equals("Sub")) {
                // -999 marks a missing "days" value and shows a dash; a negative value is red with
                // renewal text, 0..3 is orange, and larger values use the accent (days=2 shows an
                // orange "2").
                int left = o.optInt("days", -999);
                int col = left < 0 ? RED : (left <= 3 ? ORANGE : accent);
                title(c, "اشتراكي", W, q, accent);
                center(c, left == -999 ? "—" : (left < 0 ? "منتهٍ" : String.valueOf(left)),
                        W / 2f, H * 0.62f, Math.min(H * 0.36f, W * 0.30f), col, true);
                center(c, left < 0 ? "جدّد اشتراكك" : "يوم متبقٍ · حتى " + o.optString("end", ""),
                        W / 2f, H * 0.86f, 11f * q, dim, false);
            } else if (kind.equals("Water")) {
                title(c, "الماء", W, q, 0xFF38BDF8);
                // The target is floored at 0.1 so the division cannot hit zero; w=1.5 and wt=2
                // give pct 0.75, a 270° arc.
                double w = d(o, "water"), wt = Math.max(0.1, d(o, "waterT"));
                float cx = W * 0.32f, cy = H * 0.58f, r = Math.min(W * 0.20f, H * 0.30f);
                ring(c, cx, cy, r, 7f * q, (float) (w / wt), 0xFF38BDF8, dark);
                center(c, fmt(w) + " ل", cx, cy + 5f * q, 13f * q, labc, true);
                center(c, "من " + fmt(wt), cx, cy + r + 14f * q, 10f * q, dim, false);

                Paint btn = new Paint(Paint.ANTI_ALIAS_FLAG); btn.setColor(0xFF38BDF8);
                float bx = W * 0.72f, by = H * 0.58f, br = Math.min(W * 0.16f, H * 0.24f);
                c.drawCircle(bx, by, br, btn);
                // drawText's y is the baseline, so the plus sign is pushed down by 0.36r to sit
                // visually in the circle's middle.
                center(c, "+", bx, by + br * 0.36f, br * 1.1f, 0xFFFFFFFF, true);
                center(c, "كوب", bx, by + br + 14f * q, 10f * q, dim, false);

                // Explicit intent to the Water provider with a custom action, which
                // Water.onReceive intercepts; request code 77 differs from every code open()
                // receives here.
                Intent add = new Intent(ctx, Water.class); add.setAction("com.gartaro.app.WATER_ADD");
                v.setOnClickPendingIntent(R.id.btn,
                        PendingIntent.getBroadcast(ctx, 77, add, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            } else if (kind.equals("Check")) {
                Paint box = new Paint(Paint.ANTI_ALIAS_FLAG); box.setColor(accent);
                // رمز شبيه بـ QR: ثلاث زوايا مؤطّرة + مربع ممتلئ
                float s = Math.min(W, H) * 0.34f, ax = W / 2f - s / 2f, ay = H * 0.42f - s / 2f;
                Paint ar = new Paint(Paint.ANTI_ALIAS_FLAG); ar.setStyle(Paint.Style.STROKE);
                ar.setStrokeWidth(3f * q); ar.setColor(accent);
                for (RectF a : new RectF[]{ new RectF(ax, ay, ax + s / 2.6f, ay + s / 2.6f),
                        new RectF(ax + s - s / 2.6f, ay, ax + s, ay + s / 2.6f),
                        new RectF(ax, ay + s - s / 2.6f, ax + s / 2.6f, ay + s) })
                    c.drawRoundRect(a, 4f * q, 4f * q, ar);
                // The filled square sits in the bottom-right corner at 0.7 of a corner frame's
                // size.
                c.drawRect(ax + s - s / 2.6f * 0.7f, ay + s - s / 2.6f * 0.7f, ax + s, ay + s, box);
                center(c, "تسجيل الحضور", W / 2f, H * 0.86f, 12f * q, labc, true);
            }

            v.setImageViewBitmap(R.id.img, bmp);

            // نقر = يفتح التطبيق عند الصفحة الصحيحة
            String go = kind.equals("Nut") ? "nutrition" : kind.equals("Work") ? "workout"
                    : kind.equals("Water") ? "water" : kind.equals("Check") ? "checkin"
                    : kind.equals("Sub") ? "account" : "home";
            // Water binds the open intent to R.id.open so R.id.btn keeps its add-cup intent; the
            // codes come out as Nut 199, Work 215, Both 194, Sub 204, Water 222 and Check 202, all
            // distinct.
            v.setOnClickPendingIntent(kind.equals("Water") ? R.id.open : R.id.img, open(ctx, go, 100 + kind.length() * 7 + kind.charAt(0)));

            // Any exception earlier skips this call entirely, leaving the widget's previous
            // content in place.
            am.updateAppWidget(id, v);
        } catch (Exception ignored) {}
    }

    /* ══════ أدوات الرسم ══════ */
    static String fmt(double v) { return v == Math.floor(v) ? String.valueOf((long) v)
            : String.format(Locale.US, "%.1f", v); }

    /** عنوان الودجت: التطبيق يسار (لاتيني) والعنوان يمين (عربي) */
    static void title(Canvas c, String ar, int W, float q, int col) {
        // The kind title is right-aligned 14q from the right edge; the brand text sits 14q from
        // the left on nearly the same baseline.
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(col); p.setTextSize(12.5f * q); p.setTypeface(Typeface.DEFAULT_BOLD);
        p.setTextAlign(Paint.Align.RIGHT);
        c.drawText(ar, W - 14f * q, 22f * q, p);
        Paint brand = new Paint(Paint.ANTI_ALIAS_FLAG);
        brand.setColor(col); brand.setTextSize(10f * q); brand.setTypeface(Typeface.DEFAULT_BOLD);
        brand.setTextAlign(Paint.Align.LEFT);
        c.drawText("Y FIT", 14f * q, 21f * q, brand);
    }

    /**
     * The text is centred on x, and y is its baseline, not its vertical centre.
     */
    static void center(Canvas c, String t, float x, float y, float size, int col, boolean bold) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(col); p.setTextSize(size); p.setTextAlign(Paint.Align.CENTER);
        if (bold) p.setTypeface(Typeface.DEFAULT_BOLD);
        // The packed RGB is compared as one integer, so the red byte dominates; lighter text gets
        // a dark shadow, otherwise a light one.
        p.setShadowLayer(Math.max(1f, size * 0.12f), 0, size * 0.04f,
                (col & 0xFFFFFF) > 0x888888 ? 0x66000000 : 0x55FFFFFF);
        c.drawText(t, x, y, p);
    }

    /** حلقة تقدّم أنيقة بمسار خفيّ شفاف + قوس لوني */
    static void ring(Canvas c, float cx, float cy, float r, float thick, float pct, int col, boolean dark) {
        // A faint full-circle track is drawn first so the unfilled part of the ring stays visible.
        Paint track = new Paint(Paint.ANTI_ALIAS_FLAG);
        track.setStyle(Paint.Style.STROKE); track.setStrokeWidth(thick);
        track.setColor(dark ? 0x1FFFFFFF : 0x14000000);
        RectF oval = new RectF(cx - r, cy - r, cx + r, cy + r);
        c.drawArc(oval, 0, 360, false, track);
        Paint arc = new Paint(Paint.ANTI_ALIAS_FLAG);
        arc.setStyle(Paint.Style.STROKE); arc.setStrokeWidth(thick); arc.setStrokeCap(Paint.Cap.ROUND);
        arc.setColor(col);
        // Progress is clamped to 0..1 and the arc starts at 12 o'clock (-90°) and runs clockwise.
        float sweep = Math.max(0, Math.min(1, pct)) * 360f;
        // Sweeps of 0.5° or less are skipped, so zero progress shows no round-capped dot.
        if (sweep > 0.5f) c.drawArc(oval, -90f, sweep, false, arc);
    }

    /** طبقة حلقيات: كل صف = [الاسم، قيمة، هدف، وحدة] */
    static void rings(Canvas c, String[][] rows, int[] colors, JSONObject o, int W, int H, float q,
                      float top, float zoneTop, float zoneBot, int labc, int dim, boolean dark) {
        // One column per row, laid out right to left inside an 8q margin on each side.
        int n = rows.length;
        float colW = (W - 16f * q) / n;
        float zh = zoneBot - zoneTop;
        // The radius is limited by both column width and zone height; the stroke is never thinner
        // than 3q.
        float r = Math.min(colW * 0.33f, zh * 0.28f);
        float thick = Math.max(3f * q, r * 0.20f);
        for (int i = 0; i < n; i++) {
            // i=0 is the rightmost column; with W=700, q=2.5 and n=4, colW=165 and the first
            // centre is at 597.5.
            float cx = W - 8f * q - (i + 0.5f) * colW;
            float cy = zoneTop + zh * 0.42f;
            double val = d(o, rows[i][1]);
            double tar = d(o, rows[i][2]);
            // A target of 0 or less gives 0 progress instead of dividing.
            float pct = tar > 0 ? (float) (val / tar) : 0f;
            ring(c, cx, cy, r, thick, pct, colors[i], dark);
            // The value is rounded to one decimal before fmt, so 12.34 shows "12.3" and 12.0 shows
            // "12".
            center(c, fmt(Math.round(val * 10.0) / 10.0), cx, cy + r * 0.22f, Math.max(10f * q, r * 0.55f), labc, true);
            center(c, rows[i][0], cx, cy + r + Math.max(11f * q, zh * 0.16f), Math.max(9f * q, Math.min(11f * q, zh * 0.11f)), dim, false);
        }
    }

    /* ══════ مزوّدات الودجتس ══════ */
    public static class Base extends AppWidgetProvider {
        /**
         * The kind is the runtime subclass name, so every subclass redraws correctly through this
         * one method.
         */
        @Override public void onUpdate(Context x, AppWidgetManager am, int[] ids) {
            for (int id : ids) draw(x, am, id, getClass().getSimpleName());
        }
        /**
         * Redraws at the new size after the user resizes the widget.
         */
        @Override public void onAppWidgetOptionsChanged(Context x, AppWidgetManager am, int id, Bundle opts) {
            draw(x, am, id, getClass().getSimpleName());
        }
    }
    public static class Nut extends Base {}
    public static class Work extends Base {}
    public static class Both extends Base {}
    public static class Sub extends Base {}

    public static class Water extends Base {
        @Override public void onReceive(Context x, Intent in) {
            // Other actions fall through to the normal provider dispatch, so onUpdate and resizes
            // still arrive here.
            if ("com.gartaro.app.WATER_ADD".equals(in.getAction())) {
                SharedPreferences sp = x.getSharedPreferences(P, Context.MODE_PRIVATE);
                // The counter rises even when the JSON update fails, through the catch branch.
                int pend = sp.getInt("wpend", 0) + 1;
                try {
                    JSONObject o = data(x);
                    // Adds one cup, using "cup" from the stored data or 0.25 if it is absent.
                    o.put("water", d(o, "water") + o.optDouble("cup", 0.25));
                    // apply() updates the in-memory preferences at once, so the refreshAll below
                    // reads the new water total.
                    sp.edit().putInt("wpend", pend).putString("d", o.toString()).apply();
                } catch (Exception e) { sp.edit().putInt("wpend", pend).apply(); }
                // Redraws every widget of every kind, not only Water instances.
                refreshAll(x);
            } else super.onReceive(x, in);
        }
    }

    public static class Check extends Base {}
}
