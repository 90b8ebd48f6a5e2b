package cc.midetor.app;

import android.content.Context;
import android.content.SharedPreferences;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONArray;
import org.json.JSONObject;

/** Журнал нативных событий поездки (подключение и отключение Android Auto и т. п.).
  * Хранится кольцом в `SharedPreferences`: при избытке старые события отбрасываются.
  * Страница забирает журнал через `take()`. */
@CapacitorPlugin(name = "DriveLog") // take() → { events: [...] }
public class DriveLog extends Plugin {

  private static final String PREFS = "drivelog";
  private static final int MAX = 300; // сколько последних событий храним

  /** Записать событие с парами ключ–значение; ошибки наружу не выпускаем. */
  static synchronized void add(Context ctx, String kind, Object... kv) {
    try {
      SharedPreferences p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
      // The whole log is read, extended and rewritten for each event. The synchronized methods
      // keep add and drain from interleaving within this process.
      JSONArray arr = new JSONArray(p.getString("events", "[]"));
      JSONObject data = new JSONObject();
      // Keys and values alternate. An odd trailing key is dropped.
      for (int i = 0; i + 1 < kv.length; i += 2) {
        Object v = kv[i + 1];
        data.put(String.valueOf(kv[i]), v == null ? JSONObject.NULL : v); // null сохраняем как JSON null
      }
      JSONObject e = new JSONObject();
      e.put("at", System.currentTimeMillis());
      e.put("kind", kind);
      e.put("data", data);
      arr.put(e);

      if (arr.length() > MAX) { // оставляем последние MAX
        JSONArray trimmed = new JSONArray();
        // Example: 301 events keep indices 1 to 300, dropping the oldest.
        for (int i = arr.length() - MAX; i < arr.length(); i++) trimmed.put(arr.get(i));
        arr = trimmed;
      }
      p.edit().putString("events", arr.toString()).apply();
    } catch (Exception ignored) {} // журнал не должен ронять приложение
  }

  /** Забрать все события и очистить журнал. */
  private static synchronized JSONArray drain(Context ctx) {
    SharedPreferences p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    String raw = p.getString("events", "[]");
    // The key is removed before parsing, so a corrupt log is cleared and returned as an empty
    // array.
    p.edit().remove("events").apply();
    try { return new JSONArray(raw); } catch (Exception e) { return new JSONArray(); }
  }

  @PluginMethod
  public void take(PluginCall call) {
    JSObject res = new JSObject();
    res.put("events", drain(getContext()));
    call.resolve(res);
  }
}
