package cc.midetor.app;

import android.os.Handler;
import android.os.Looper;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/** Мост между страницей и экраном машины: страница шлёт состояние ведения (update),
  * экран машины шлёт странице действия («action») и начало/конец сеанса («session»). */
@CapacitorPlugin(name = "CarScreen")
public class CarScreen extends Plugin {

  static CarScreenMap map;            // карта сеанса с машиной, пока он идёт
  static CarScreenNav nav;            // показанный навигационный экран
  static volatile JSObject lastNav;   // последнее состояние от страницы — для экрана, созданного позже

  /** The loaded plugin of the phone app, or null while the page is not running. */
  private static volatile CarScreen instance;

  private final Handler main = new Handler(Looper.getMainLooper());

  @Override public void load() { instance = this; }

  @Override protected void handleOnDestroy() {
    if (instance == this) instance = null;
  }

  /** Приложение на телефоне запущено и слушает. */
  static boolean alive() { return instance != null; }

  /** Действие с экрана машины («free», «stop») → событие «action» странице; ждёт слушателя. */
  static void act(String kind) {
    CarScreen p = instance;
    if (p == null) return;
    JSObject out = new JSObject();
    out.put("kind", kind);
    p.notifyListeners("action", out, true);
  }

  /** Сеанс с машиной начался или закончился. */
  static void session(boolean on) {
    CarScreen p = instance;
    if (p == null) return;
    JSObject out = new JSObject();
    out.put("on", on);
    p.notifyListeners("session", out);
  }

  @PluginMethod
  public void update(PluginCall call) {
    JSObject state = call.getData();
    lastNav = state;
    // The screen is a car app Screen: it is touched on the main thread only.
    main.post(() -> {
      if (nav != null) nav.update(state);
    });
    call.resolve();
  }
}
