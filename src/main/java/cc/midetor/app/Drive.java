package cc.midetor.app;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

/** Плагин для страницы: запуск, обновление и остановка службы ведения (DriveService). */
@CapacitorPlugin(name = "Drive",
  // на Android 13+ уведомления требуют разрешения
  permissions = @Permission(alias = "notifications", strings = { Manifest.permission.POST_NOTIFICATIONS }))
public class Drive extends Plugin {

  // кнопка «Завершить» в уведомлении → событие «stop» для страницы
  @Override public void load() {
    // A single static slot, so only the most recently loaded plugin instance receives the stop
    // event.
    DriveService.onStopPressed = () -> notifyListeners("stop", null);
  }

  @PluginMethod
  public void start(PluginCall call) {
    // Android 13+: спросить разрешение на уведомления, если его нет и отказа ещё не было
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
        && ContextCompat.checkSelfPermission(getContext(), Manifest.permission.POST_NOTIFICATIONS)
           != PackageManager.PERMISSION_GRANTED
        && getPermissionState("notifications") != PermissionState.DENIED) {
      // The call is kept and handed to afterAsk, which starts the service whatever the answer.
      requestPermissionForAlias("notifications", call, "afterAsk");
      return;
    }
    begin(call);
  }

  /** Службу запускаем при любом ответе на запрос разрешения. */
  @PermissionCallback
  private void afterAsk(PluginCall call) { begin(call); }

  private void begin(PluginCall call) {
    try {
      // Title falls back to "Midetor" and text to empty when the page omits them.
      DriveService.start(getContext(), call.getString("title", "Midetor"), call.getString("text", ""));
      call.resolve();
    } catch (Exception e) {
      call.reject("Служба не запустилась: " + e.getMessage());
    }
  }

  @PluginMethod
  public void update(PluginCall call) {
    // Resolves even when the service is not running, in which case the text is only stored for the
    // next start.
    DriveService.update(getContext(), call.getString("title", "Midetor"), call.getString("text", ""));
    call.resolve();
  }

  @PluginMethod
  public void stop(PluginCall call) {
    DriveService.stop(getContext());
    call.resolve();
  }
}
