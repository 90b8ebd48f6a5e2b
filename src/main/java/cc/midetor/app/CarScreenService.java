package cc.midetor.app;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;

import androidx.annotation.NonNull;
import androidx.car.app.AppManager;
import androidx.car.app.CarAppService;
import androidx.car.app.Screen;
import androidx.car.app.Session;
import androidx.car.app.validation.HostValidator;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

/* Служба Android Auto: создаёт сеанс с картой на машине (CarScreenMap)
   и навигационным экраном (CarScreenNav) поверх неё. */
public class CarScreenService extends CarAppService {

  @Override public HostValidator createHostValidator() {
    // отладочная сборка — пускаем любой хост, релиз — только хосты из списка
    if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
      return HostValidator.ALLOW_ALL_HOSTS_VALIDATOR;
    return new HostValidator.Builder(getApplicationContext())
        .addAllowedHosts(androidx.car.app.R.array.hosts_allowlist_sample).build();
  }

  @NonNull @Override public Session onCreateSession() { return new Car(); }

  static class Car extends Session {
    private CarScreenMap map; // живёт от создания сеанса до его уничтожения

    Car() {
      getLifecycle().addObserver(new DefaultLifecycleObserver() {
        @Override public void onCreate(@NonNull LifecycleOwner owner) {
          // The map exists only from onCreate on. onCarConfigurationChanged and onDestroy rely on
          // it being set.
          map = new CarScreenMap(getCarContext());
          CarScreen.map = map; // карта доступна остальным частям приложения

          // поверхность для отрисовки карты отдаёт хост
          getCarContext().getCarService(AppManager.class).setSurfaceCallback(map);

          CarScreen.session(true);
          DriveLog.add(getCarContext(), "auto.in", "app", CarScreen.alive());
          // приложение на телефоне не запущено → открываем его
          if (!CarScreen.alive()) openPhoneApp();
        }
        @Override public void onDestroy(@NonNull LifecycleOwner owner) {
          DriveLog.add(getCarContext(), "auto.out");
          CarScreen.session(false); // сеанс с машиной закончился
          // Clear the shared reference only if no newer session has replaced it. This session's
          // map is released either way.
          if (CarScreen.map == map) CarScreen.map = null;
          map.release();
        }
      });
    }

    /** Открыть приложение на телефоне; ошибку пишем в журнал. */
    private void openPhoneApp() {
      try {
        // NEW_TASK is required when starting an activity from a non-activity context such as
        // CarContext. REORDER_TO_FRONT brings an existing MainActivity forward.
        getCarContext().startActivity(new Intent(getCarContext(), MainActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
      } catch (Exception e) {
        // valueOf turns a null message into the text "null".
        DriveLog.add(getCarContext(), "auto.open", "error", String.valueOf(e.getMessage()));
      }
    }


    /** Смена дня/ночи на машине — перекрашиваем карту. */
    @Override public void onCarConfigurationChanged(@NonNull Configuration newConfig) {
      map.dark(getCarContext().isDarkMode());
    }

    /** Навигационный экран поверх карты. */
    @NonNull @Override public Screen onCreateScreen(@NonNull Intent intent) {
      return new CarScreenNav(getCarContext());
    }
  }
}
