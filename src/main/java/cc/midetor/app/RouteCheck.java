package cc.midetor.app;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

// Фоновая проверка сохранённых маршрутов и мест по будильнику: запрос к серверу
// через HttpURLConnection и уведомление с результатом.
final class RouteCheck {
  static final String ACTION_CHECK = "cc.midetor.app.ROUTE_CHECK";
  static final String ACTION_DISMISS = "cc.midetor.app.ROUTE_DISMISS";
  // Экстры интента, которым уведомление открывает MainActivity.
  static final String EXTRA_ROUTE = "cc.midetor.app.ROUTE";
  static final String EXTRA_SPOT = "cc.midetor.app.SPOT";
  static final String PREFS = "myroutes";
  private static final String CH_ALERT = "routes";
  private static final String CH_QUIET = "routes_quiet";
  private static final String LOGIN = "Войдите в Midetor — иначе маршруты не проверить";
  // Маршрут проверяется 7 раз: в заданное время и затем каждые 5 минут.
  static final int STEPS = 7;
  static final long STEP_MS = 5 * 60_000L;

  // Зона проверяется в окне «time→until» (окно может переходить через полночь),
  // но не дольше 240 минут.
  private static final int ZONE_MAX_MIN = 240;

  /**
   * Outcome of one server check. A null error means success, and only then are level, text, ids
   * and spot filled. A code of 0 means no HTTP response was received.
   */
  static final class Result {
    String level;
    String text;
    List<String> ids = new ArrayList<>();
    String spot = null;
    String error = null; // null = успех
    int code = 0;
  }

  private RouteCheck() {}

  static SharedPreferences prefs(Context ctx) {
    return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  static JSONArray routes(Context ctx) {
    try { return new JSONArray(prefs(ctx).getString("routes", "[]")); }
    catch (Exception e) { return new JSONArray(); }
  }

  static JSONObject route(Context ctx, String id) {
    JSONArray arr = routes(ctx);
    for (int i = 0; i < arr.length(); i++) {
      JSONObject r = arr.optJSONObject(i);
      if (r != null && id.equals(r.optString("id"))) return r;
    }
    return null;
  }

  static boolean isZone(JSONObject r) {
    return "zone".equals(r.optString("kind"));
  }

  private static int minutes(String hhmm) {
    String[] p = hhmm.split(":");
    if (p.length != 2) return -1;
    try { return Integer.parseInt(p[0]) * 60 + Integer.parseInt(p[1]); }
    catch (NumberFormatException e) { return -1; }
  }

  // Сколько раз за прогон проверяем маршрут; для зоны — окно «time→until».
  static int steps(JSONObject r) {
    if (!isZone(r)) return STEPS;
    int t = minutes(r.optString("time", "")), u = minutes(r.optString("until", ""));
    // A zone with an unparsable time or until is still checked, but only once.
    if (t < 0 || u < 0) return 1;
    // The modulo keeps the span in 0..1439 across midnight. For example, time 23:00 and until
    // 01:00 give t=1380 and u=60, so (60-1380)%1440 = -1320, +1440 = 120 minutes. Equal times give
    // a span of 0 and a single check.
    int span = ((u - t) % 1440 + 1440) % 1440;
    // The divisor 5 matches STEP_MS in minutes. A 120-minute span gives 120/5+1 = 25 steps, and
    // the 240 cap gives at most 49.
    return Math.min(ZONE_MAX_MIN, span) / 5 + 1;
  }

  // без отрицательных id у PendingIntent
  private static int code(String routeId) {
    // The mask keeps the code in 0..32767. Adding 20_000, 30_000 or 40_000 elsewhere then keeps
    // the alarm and dismiss broadcast ranges apart.
    return routeId.hashCode() & 0x7fff;
  }

  // 1=Пн … 7=Вс; Calendar.DAY_OF_WEEK: 1=Вс … 7=Сб
  private static int dow(Calendar c) {
    // Sunday (1) gives (1+5)%7+1 = 7, and Monday (2) gives 7%7+1 = 1.
    return ((c.get(Calendar.DAY_OF_WEEK) + 5) % 7) + 1;
  }

  // Ближайший момент прогона маршрута строго после `after` (мс). Возвращает
  // { момент, порядковый шаг 0…steps-1, базовый момент прогона } — базовый это
  // `time` дня, от которого отсчитываются шаги.
  static long[] next(JSONObject r, long after) {
    // A missing "on" counts as enabled. A disabled route gets no alarm.
    if (!r.optBoolean("on", true)) return null;
    JSONArray days = r.optJSONArray("days");
    String[] tm = r.optString("time", "").split(":");
    // Missing or empty days, or a time without exactly one colon, leaves the route unscheduled.
    if (days == null || days.length() == 0 || tm.length != 2) return null;
    Set<Integer> want = new HashSet<>();
    for (int i = 0; i < days.length(); i++) want.add(days.optInt(i));
    int hh, mm;
    try {
      hh = Integer.parseInt(tm[0]);
      mm = Integer.parseInt(tm[1]);
    } catch (NumberFormatException e) {
      return null;
    }
    int steps = steps(r);
    Calendar c = Calendar.getInstance();
    c.setTimeInMillis(after);
    c.set(Calendar.HOUR_OF_DAY, hh);
    c.set(Calendar.MINUTE, mm);
    c.set(Calendar.SECOND, 0);
    c.set(Calendar.MILLISECOND, 0);
    // The search starts from yesterday's run because a window started before midnight may still
    // have steps due after it. Nine days covers that day, a full week and a spare day.
    c.add(Calendar.DATE, -1);
    for (int d = 0; d < 9; d++) {
      if (want.contains(dow(c))) {
        long base = c.getTimeInMillis();
        for (int s = 0; s < steps; s++) {
          long at = base + s * STEP_MS;
          // A step counts only if it is more than 1 s ahead. A run that reschedules at its own
          // firing moment then moves on to the next step instead of repeating this one.
          if (at > after + 1000) return new long[]{at, s, base};
        }
      }
      c.add(Calendar.DATE, 1);
    }
    return null;
  }

  // Сносит старые будильники маршрутов и ставит новые из сохранённого списка.
  static void schedule(Context ctx) {
    AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
    SharedPreferences p = prefs(ctx);
    // не слепо cancel на каждый сохранённый id: id удалённого/«на паузе»
    // маршрута тоже надо снять, а самый простой честный список для
    // сравнения — тот, что мы сами поставили в прошлый раз.
    try {
      JSONArray old = new JSONArray(p.getString("scheduled", "[]"));
      // Cancelling matches on action, component and request code; extras are ignored, so zeros are
      // enough. Ids that are no longer saved are still cancelled.
      for (int i = 0; i < old.length(); i++)
        am.cancel(alarm(ctx, old.getString(i), 0, 0, 0));
    } catch (Exception ignored) {}
    JSONArray ids = new JSONArray();
    JSONArray arr = routes(ctx);
    long now = System.currentTimeMillis();
    for (int i = 0; i < arr.length(); i++) {
      JSONObject r = arr.optJSONObject(i);
      if (r == null) continue;
      String id = r.optString("id");
      long[] next = next(r, now);
      if (next == null) continue;
      PendingIntent pi = alarm(ctx, id, next[0], (int) next[1], next[2]);
      // From API 31, exact alarms without that permission are refused. The inexact call is then
      // used, and the system may delay it.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms())
        am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next[0], pi);
      else
        am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next[0], pi);
      // Only routes that actually got an alarm are recorded for the next cancel pass.
      ids.put(id);
    }
    prefs(ctx).edit().putString("scheduled", ids.toString()).apply();
  }

  private static PendingIntent alarm(Context ctx, String routeId, long at, int step,
                                     long base) {
    Intent i = new Intent(ctx, RouteAlarm.class)
        .setAction(ACTION_CHECK)
        .putExtra("id", routeId)
        .putExtra("at", at)
        .putExtra("step", step)
        .putExtra("base", base);
    // FLAG_UPDATE_CURRENT replaces the extras of the route's existing intent. Each route therefore
    // keeps one alarm carrying the latest step and base.
    return PendingIntent.getBroadcast(ctx, code(routeId), i,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  // Спрашивает сервер про ОДИН маршрут или одну зону, перебирая сохранённые
  // серверы по очереди. Ошибку возвращает текстом для уведомления, а не
  // исключением.
  static Result ask(Context ctx, JSONObject route) {
    Result res = new Result();
    SharedPreferences p = prefs(ctx);
    String token = p.getString("token", null);
    if (token == null || token.isEmpty()) {
      // The 401 is set without a request, so run() shows it like a server rejection on step 0.
      res.code = 401;
      res.error = LOGIN;
      return res;
    }
    JSONArray srvs;
    try { srvs = new JSONArray(p.getString("servers", "[]")); }
    catch (Exception e) { srvs = new JSONArray(); }

    JSONObject body = new JSONObject();
    boolean zone = isZone(route);
    try {
      if (zone) {
        JSONObject at = route.getJSONObject("at");
        body.put("at", new JSONObject().put("lon", at.getDouble("lon")).put("lat", at.getDouble("lat")));
        body.put("radiusM", route.getInt("radiusM"));
      } else {
        JSONObject from = route.getJSONObject("from");
        JSONObject to = route.getJSONObject("to");
        body.put("from", new JSONObject().put("lon", from.getDouble("lon")).put("lat", from.getDouble("lat")));
        body.put("to", new JSONObject().put("lon", to.getDouble("lon")).put("lat", to.getDouble("lat")));
      }
    } catch (Exception e) {
      res.error = "Маршрут сохранён с ошибкой";
      res.code = 400; // not a lost connection: run() shows it on step 0
      return res;
    }

    // This default stays, with code 0, when the server list is empty or every server throws. run()
    // reads that as no connection.
    res.error = "Нет связи";
    for (int s = 0; s < srvs.length(); s++) {
      HttpURLConnection con = null;
      try {
        URL url = new URL(srvs.getString(s) + (zone ? "/api/zone-check" : "/api/route-check"));
        con = (HttpURLConnection) url.openConnection();
        con.setConnectTimeout(10_000);
        con.setReadTimeout(20_000);
        con.setRequestMethod("POST");
        con.setDoOutput(true);
        con.setRequestProperty("content-type", "application/json");
        con.setRequestProperty("authorization", "Bearer " + token);
        try (OutputStream os = con.getOutputStream()) {
          os.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        int code = con.getResponseCode();
        // The error stream can be null; read() then yields "" and the body parses as {}.
        String txt = read(code < 400 ? con.getInputStream() : con.getErrorStream());
        JSONObject j = new JSONObject(txt.isEmpty() ? "{}" : txt);
        if (code == 200) {
          res.level = j.optString("level", "clear");
          res.text = j.optString("text", "");
          JSONArray ids = j.optJSONArray("ids");
          if (ids != null) for (int i = 0; i < ids.length(); i++) res.ids.add(ids.optString(i));
          // The isNull check makes a JSON null come back as Java null rather than the string
          // "null".
          res.spot = j.isNull("spot") ? null : j.optString("spot", null);
          res.error = null;
          res.code = 200;
          return res;
        }
        res.code = code;
        res.error = code == 401 ? LOGIN : j.optString("error", "Ошибка сервера");
        // A 5xx falls through to the next server. If all fail, the last 5xx error is returned
        // unless a later server answered.
        if (code < 500) return res; // ошибки ниже 5xx на других серверах не повторяем
      } catch (Exception e) {
        // следующий сервер
      } finally {
        if (con != null) con.disconnect();
      }
    }
    return res;
  }

  private static String read(InputStream in) throws Exception {
    if (in == null) return "";
    try (InputStream i = in; ByteArrayOutputStream bo = new ByteArrayOutputStream()) {
      byte[] buf = new byte[4096];
      int n;
      while ((n = i.read(buf)) > 0) bo.write(buf, 0, n);
      return bo.toString("UTF-8");
    }
  }

  // Прогон будильника: спрашивает сервер и показывает или оставляет
  // уведомление маршрута. Состояние (виденные id, последний текст, отметка
  // «отклонено», факт удачной проверки) хранится отдельно для каждого маршрута
  // и сбрасывается при смене суток.
  static void run(Context ctx, String routeId, int step, long at, long base) {
    JSONObject r = route(ctx, routeId);
    if (r == null || !r.optBoolean("on", true)) return; // удалён или поставлен на паузу — не лезем в сеть впустую
    String name = r.optString("name", "Маршрут");
    // День прогона — по базовому моменту; без него (base == 0) — по текущему времени.
    String day = new SimpleDateFormat("yyyyMMdd", Locale.ROOT).format(
        new Date(base > 0 ? base : System.currentTimeMillis()));
    SharedPreferences p = prefs(ctx);

    JSONObject st;
    try { st = new JSONObject(p.getString("st." + routeId, "{}")); }
    catch (Exception e) { st = new JSONObject(); }
    if (!day.equals(st.optString("day"))) st = new JSONObject();

    Result res = ask(ctx, r);

    // Журнал фоновых проверок.
    long late = Math.max(0, (System.currentTimeMillis() - at) / 1000L);
    DriveLog.add(ctx, "route.check",
        "name", name, "zone", isZone(r), "step", step, "late", late,
        "level", res.error == null ? res.level : null,
        "error", res.error);

    try {
      st.put("day", day);
      if (res.error == null) {
        st.put("ok", true); // за день была хотя бы одна удачная проверка
        Set<String> seen = new HashSet<>();
        // Splitting an empty string yields one empty element, hence the isEmpty filter.
        for (String id : st.optString("seen").split(","))
          if (!id.isEmpty()) seen.add(id);
        boolean anyNew = false;
        for (String id : res.ids) anyNew |= seen.add(id); // добавляет новые ИД пробок в «уже виденные»
        List<String> keep = new ArrayList<>(seen);
        Collections.sort(keep); // стабильный порядок в сохранённой строке
        st.put("seen", String.join(",", keep));
        boolean hard = "hard".equals(res.level);
        if (anyNew) st.put("dismissed", false); // новая пробка снимает отметку «отклонено»
        // A dismissed notification comes back only for a new jam or a changed non-hard text. A
        // dismissed hard alert with the same text stays hidden.
        if (!st.optBoolean("dismissed") || anyNew || (!hard && !res.text.equals(st.optString("text"))))
          show(ctx, routeId, name, res.text, hard, anyNew, res.spot);
        // The text is stored even when nothing was shown, so the next comparison is against the
        // latest answer.
        st.put("text", res.text);
      } else if (res.code >= 400 && step == 0) {
        // Ответ сервера с ошибкой показываем только на первом шаге, чтобы не
        // повторять одно и то же уведомление на каждом шаге.
        show(ctx, routeId, name, res.error, false, false, null);
      } else if (res.code == 0 && step == steps(r) - 1 && !st.optBoolean("ok")) {
        // Связи не было ни на одной проверке за день — сообщаем на последнем шаге.
        show(ctx, routeId, name,
            "Не получилось проверить: нет связи", false, false, null);
      }
    } catch (Exception ignored) {
    }
    // The state is saved even if an exception cut the update short.
    p.edit().putString("st." + routeId, st.toString()).apply();
  }

  // Создаёт каналы один раз; пользовательские настройки каналов не перетирает.
  private static void channels(Context ctx) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
    // Channel importance cannot be changed once created, so an existing channel is left as is.
    if (nm.getNotificationChannel(CH_ALERT) == null) {
      NotificationChannel ch = new NotificationChannel(CH_ALERT,
          "Мои маршруты и места: стоят",
          NotificationManager.IMPORTANCE_HIGH);
      ch.setDescription("На сохранённом маршруте или у сохранённого места стоят " +
          "или авария — со звуком");
      ch.enableVibration(true);
      nm.createNotificationChannel(ch);
    }
    if (nm.getNotificationChannel(CH_QUIET) == null) {
      NotificationChannel ch = new NotificationChannel(CH_QUIET,
          "Мои маршруты и места: чисто и под вопросом",
          NotificationManager.IMPORTANCE_LOW);
      ch.setDescription("Проверка прошла: чисто или только «под вопросом» — без звука");
      nm.createNotificationChannel(ch);
    }
  }

  private static void show(Context ctx, String routeId, String name, String text,
                           boolean hard, boolean fresh, String spot) {
    channels(ctx);
    // Тап — открыть приложение на этом маршруте (и месте, если оно есть).
    Intent go = new Intent(ctx, MainActivity.class)
        .putExtra(EXTRA_ROUTE, routeId)
        .putExtra(EXTRA_SPOT, spot)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    // The 30_000 offset keeps this request code apart from the alarm and dismiss intents of the
    // same route.
    PendingIntent pi = PendingIntent.getActivity(ctx, 30_000 + code(routeId), go,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    // Смахивание уведомления — отметка «отклонено» для маршрута.
    Intent dismiss = new Intent(ctx, RouteAlarm.class)
        .setAction(ACTION_DISMISS)
        .putExtra("id", routeId);
    PendingIntent dpi = PendingIntent.getBroadcast(ctx, 40_000 + code(routeId), dismiss,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    // Время обновления под заголовком.
    String t = new SimpleDateFormat("H:mm", Locale.ROOT)
        .format(new Date(System.currentTimeMillis()));
    NotificationCompat.Builder b = new NotificationCompat.Builder(ctx,
        hard ? CH_ALERT : CH_QUIET)
        .setSmallIcon(R.drawable.ic_stat_drive)
        .setContentTitle(name)
        .setContentText(text)
        .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
        .setSubText("обновлено " + t)
        .setContentIntent(pi)
        .setDeleteIntent(dpi)
        .setAutoCancel(true)
        // повторно звучит только при новой пробке
        .setOnlyAlertOnce(!fresh)
        .setPriority(hard ? NotificationCompat.PRIORITY_HIGH : NotificationCompat.PRIORITY_LOW)
        .setCategory(NotificationCompat.CATEGORY_STATUS)
        // само убирается через 3 часа
        .setTimeoutAfter(10_800_000L);
    if (hard) b.setColor(AlertCard.RED);
    // One notification id per route means each show replaces the previous one.
    try { NotificationManagerCompat.from(ctx).notify(notifyId(routeId), b.build()); }
    catch (SecurityException ignored) {} // POST_NOTIFICATIONS не дано — молча
  }

  static int notifyId(String routeId) {
    return 20_000 + code(routeId);
  }

  // Уведомление смахнули: запоминаем до смены дня, чтобы тот же ответ не
  // поднимал его обратно. Новая пробка всё равно покажется — см. run().
  static void dismissed(Context ctx, String routeId) {
    SharedPreferences p = prefs(ctx);
    try {
      // The flag is written into whatever state is stored. If that state is from an earlier day,
      // run() discards it anyway.
      JSONObject st = new JSONObject(p.getString("st." + routeId, "{}"));
      st.put("dismissed", true);
      p.edit().putString("st." + routeId, st.toString()).apply();
    } catch (Exception ignored) {}
  }
}
