/*
 * Exposes screen and power controls to the JavaScript side as a Capacitor plugin. load registers a
 * receiver for battery and power-saver broadcasts. Both that receiver and handleOnResume call
 * reportPower, which builds a snapshot with powerState and emits it only when it differs from the
 * last one sent. keepOn and refresh change the window on the UI thread and resolve the call from
 * there. handleOnDestroy unregisters the receiver and ignores the exception thrown if it is not
 * registered.
 */
package cc.midetor.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.os.BatteryManager;
import android.os.PowerManager;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

// Плагин экрана: не гасить экран, частота кадров окна и состояние питания
// (уровень батареи, зарядка, режим экономии) с событием "power".
@CapacitorPlugin(name = "Screen")
public class Screen extends Plugin {
  private BroadcastReceiver power;
  /**
   * Holds the string form of the last emitted snapshot; starting empty makes the first report
   * always fire, since a JSON object string is never empty.
   */
  private String lastPower = "";

  @Override
  public void load() {
    power = new BroadcastReceiver() {
      @Override
      public void onReceive(Context ctx, Intent intent) {
        reportPower();
      }
    };
    IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
    filter.addAction(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED);
    // Только системные бродкасты; ресивер не экспортируется.
    ContextCompat.registerReceiver(
        getContext(), power, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
  }

  @Override
  protected void handleOnResume() {
    reportPower();
  }

  @Override
  protected void handleOnDestroy() {
    try {
      getContext().unregisterReceiver(power);
    } catch (IllegalArgumentException ignored) {
    }
  }

  @PluginMethod
  public void keepOn(PluginCall call) {
    // A missing "on" counts as false, so the call clears the flag, except in a debuggable build.
    boolean on = Boolean.TRUE.equals(call.getBoolean("on", false));
    // В debug-сборке FLAG_KEEP_SCREEN_ON не снимаем.
    boolean debug = (getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    getActivity().runOnUiThread(() -> {
      Window w = getActivity().getWindow();
      if (on) w.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      else if (!debug) w.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      call.resolve();
    });
  }

  // { "level": 0..1, "charging": bool, "saver": bool } --- текущий снимок.
  @PluginMethod
  public void power(PluginCall call) {
    call.resolve(powerState());
  }

  // Высокая или обычная частота кадров окна (см. MainActivity.refreshRate).
  @PluginMethod
  public void refresh(PluginCall call) {
    // A missing "high" counts as true.
    boolean high = Boolean.TRUE.equals(call.getBoolean("high", true));
    getActivity().runOnUiThread(() -> {
      MainActivity.refreshRate(getActivity(), high);
      call.resolve();
    });
  }

  private JSObject powerState() {
    Context ctx = getContext();
    BatteryManager bm = (BatteryManager) ctx.getSystemService(Context.BATTERY_SERVICE);
    PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
    // Without a BatteryManager the level is -1, which the range check below turns into 1.0; a
    // capacity of 57 gives 0.57.
    int level = bm != null ? bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY) : -1;
    JSObject out = new JSObject();
    // Ёмкость в процентах; значение вне 0..100 считаем полной батареей.
    out.put("level", level >= 0 && level <= 100 ? level / 100.0 : 1.0);
    out.put("charging", bm != null && bm.isCharging());
    out.put("saver", pm != null && pm.isPowerSaveMode());
    return out;
  }

  // Шлёт событие "power", только если состояние изменилось.
  private void reportPower() {
    JSObject out = powerState();
    String key = out.toString();
    // Battery broadcasts repeat often with the same level, charging and saver values; comparing
    // strings stops duplicate events.
    if (key.equals(lastPower)) return;
    lastPower = key;
    notifyListeners("power", out);
  }
}
