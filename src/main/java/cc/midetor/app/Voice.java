package cc.midetor.app;

import android.Manifest;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

/** Голос для страницы: модель Vosk (Speech), одна фраза, кодовое слово «не мап»
  * и кнопка гарнитуры (MediaButton). */
@CapacitorPlugin(name = "Voice",
  permissions = @Permission(alias = "microphone", strings = { Manifest.permission.RECORD_AUDIO }))
public class Voice extends Plugin {

  private Speech speech;
  private MediaButton button;
  /** Generation read when the listen call waiting for the microphone came in. */
  private int askedGen;

  @Override public void load() {
    speech = new Speech(getContext());
    button = new MediaButton(getContext());
  }

  /** { name } скачанной модели или null. */
  @PluginMethod
  public void model(PluginCall call) {
    String name = speech.ready();
    JSObject out = new JSObject();
    out.put("name", name == null ? JSObject.NULL : name);
    call.resolve(out);
  }

  /** Скачивание модели не в потоке плагинов: события «progress», затем { name }. */
  @PluginMethod
  public void download(PluginCall call) {
    String url = call.getString("url", "");
    String name = call.getString("name", "");
    long bytes = call.getData().optLong("bytes", 0);
    new Thread(() -> {
      try {
        speech.download(url, name, bytes, (got, total) -> {
          JSObject p = new JSObject();
          p.put("got", got);
          p.put("total", total);
          notifyListeners("progress", p);
        });
        JSObject out = new JSObject();
        out.put("name", name);
        call.resolve(out);
      } catch (Exception e) {
        call.reject(e.getMessage());
      }
    }, "voice-download").start();
  }

  /** Одна фраза: события «partial», затем { text } (пусто, если остановили или не услышали). */
  @PluginMethod
  public void listen(PluginCall call) {
    int gen = speech.generation();
    if (getPermissionState("microphone") != PermissionState.GRANTED) {
      askedGen = gen;
      requestPermissionForAlias("microphone", call, "afterMic");
      return;
    }
    hear(call, gen);
  }

  @PermissionCallback
  private void afterMic(PluginCall call) {
    if (getPermissionState("microphone") != PermissionState.GRANTED) {
      call.reject("Нет доступа к микрофону", "DENIED");
      return;
    }
    // A running drive service restarts to add the microphone to its foreground type.
    DriveService.refresh(getContext());
    hear(call, askedGen);
  }

  private void hear(PluginCall call, int gen) {
    JSArray grammar = call.getArray("grammar", new JSArray());
    int maxMs = call.getInt("maxMs", 10000);
    speech.listen(grammar, maxMs, new Speech.Heard() {
      @Override public void partial(String text) {
        JSObject p = new JSObject();
        p.put("text", text);
        notifyListeners("partial", p);
      }

      @Override public void done(String text) {
        JSObject out = new JSObject();
        out.put("text", text);
        call.resolve(out);
      }

      @Override public void error(String reason) {
        call.reject(reason);
      }
    }, gen);
  }

  @PluginMethod
  public void stop(PluginCall call) {
    speech.stop();
    call.resolve();
  }

  /** Ожидание кодового слова: событие «wake» { text, conf }. */
  @PluginMethod
  public void wake(PluginCall call) {
    boolean on = Boolean.TRUE.equals(call.getBoolean("on", false));
    JSArray grammar = call.getArray("grammar");
    speech.wake(on, grammar == null ? null : grammar.toString(), (text, conf) -> {
      JSObject w = new JSObject();
      w.put("text", text);
      w.put("conf", conf);
      notifyListeners("wake", w);
    });
    call.resolve();
  }

  /** Приложение говорит: кодовое слово на паузе. */
  @PluginMethod
  public void playing(PluginCall call) {
    speech.playing(Boolean.TRUE.equals(call.getBoolean("on", false)));
    call.resolve();
  }

  /** Кнопка гарнитуры: событие «button» на каждое нажатие. */
  @PluginMethod
  public void button(PluginCall call) {
    if (Boolean.TRUE.equals(call.getBoolean("on", false))) button.enable(() -> notifyListeners("button", new JSObject()));
    else button.disable();
    call.resolve();
  }

  @Override protected void handleOnDestroy() {
    speech.release();
    button.disable();
  }
}
