package cc.midetor.app;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

/** Служба переднего плана на время ведения: постоянное уведомление с кнопкой «Завершить»
  * и частичный WakeLock, чтобы процессор не засыпал. */
public class DriveService extends Service {

  private static final String CHANNEL = "drive";
  /**
   * The same id is used for startForeground and notify, so update replaces the foreground
   * notification instead of adding one.
   */
  private static final int ID = 7;
  static final String STOP = "cc.midetor.app.DRIVE_STOP";

  /** Текст уведомления хранится статически, чтобы обновлять его без перезапуска службы. */
  private static String title = "Midetor", text = ""; // то, что рисуем (на случай повторного старта/обновления уведомления)

  static volatile boolean running; // служба запущена
  static Runnable onStopped;       // вызывается при уничтожении службы
  static Runnable onStopPressed;   // нажата «Завершить» в уведомлении
  private PowerManager.WakeLock awake; // CPU, пока ведём

  static void start(Context ctx, String title, String text) {
    // Stored before the intent is sent, because onStartCommand builds the notification from these
    // fields.
    DriveService.title = title; DriveService.text = text;
    Intent i = new Intent(ctx, DriveService.class);
    // On 26+ startForegroundService obliges the service to call startForeground within the system
    // time limit. onStartCommand does this on every non-stop start.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(i); else ctx.startService(i);
  }

  /** Обновить текст уведомления, не перезапуская службу. */
  static void update(Context ctx, String title, String text) {
    DriveService.title = title; DriveService.text = text;
    // When not running, only the stored text changes.
    if (!running) return;
    ((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).notify(ID, build(ctx));
  }

  /** Перезапустить уже работающую службу с текущим текстом. */
  static void refresh(Context ctx) {
    // A refresh re-runs onStartCommand. This rebuilds the notification and rechecks RECORD_AUDIO
    // for the foreground type.
    if (running) start(ctx, title, text);
  }

  static void stop(Context ctx) {
    ctx.stopService(new Intent(ctx, DriveService.class));
  }

  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    // Stop intents come from the notification button's PendingIntent.
    if (intent != null && STOP.equals(intent.getAction())) { // кнопка «Завершить»
      if (onStopPressed != null) onStopPressed.run(); // сообщить странице
      stopSelf(); return START_NOT_STICKY;
    }

    channel(this);
    Notification n = build(this);

    // тип службы: местоположение, плюс микрофон, если есть разрешение
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      boolean mic = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
          == PackageManager.PERMISSION_GRANTED;
      startForeground(ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
          | (mic ? ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE : 0));
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      startForeground(ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
    } else {
      startForeground(ID, n); // до Android 10 тип не указывается
    }

    // Set only after startForeground. onDestroy clears it.
    running = true;
    // Repeated starts, e.g. from refresh, keep the one wake lock instead of taking another.
    if (awake == null) {
      awake = ((PowerManager) getSystemService(Context.POWER_SERVICE))
          .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "midetor:drive");
      // 12 h = 43,200,000 ms.
      awake.acquire(12 * 60 * 60 * 1000L); // не дольше 12 ч — на случай, если службу не остановят
    }
    // не перезапускать службу после того, как её убила система
    return START_NOT_STICKY;
  }

  // приложение смахнули из недавних — останавливаемся
  @Override public void onTaskRemoved(Intent rootIntent) { stopSelf(); }

  @Override public void onDestroy() {
    running = false;
    if (awake != null && awake.isHeld()) awake.release();
    awake = null;
    // Runs after the wake lock is released.
    if (onStopped != null) onStopped.run();
    super.onDestroy();
  }

  @Override public IBinder onBind(Intent i) { return null; }

  // ── уведомление ──────────────────────────────────────────────────────────────

  private static void channel(Context ctx) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return; // каналы уведомлений есть с Android 8
    NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
    // Called on every start. Creating a channel with an existing id keeps settings the user
    // changed.
    NotificationChannel ch = new NotificationChannel(CHANNEL, "Навигатор",
        NotificationManager.IMPORTANCE_LOW); // низкий — без звука
    ch.setDescription("Пока ведём по маршруту или «Еду без маршрута»");
    ch.setShowBadge(false);
    nm.createNotificationChannel(ch);
  }

  private static Notification build(Context ctx) {
    Intent open = new Intent(ctx, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
        | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    // Request codes 0 and 1 keep the open and stop intents distinct. Android 12+ requires a
    // mutability flag such as FLAG_IMMUTABLE.
    PendingIntent contentPi = PendingIntent.getActivity(ctx, 0, open,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

    Intent stop = new Intent(ctx, DriveService.class).setAction(STOP);
    PendingIntent stopPi = PendingIntent.getService(ctx, 1, stop,
        PendingIntent.FLAG_IMMUTABLE);

    return new NotificationCompat.Builder(ctx, CHANNEL)
        .setSmallIcon(R.drawable.ic_stat_drive)
        .setContentTitle(title).setContentText(text)
        .setContentIntent(contentPi)
        .addAction(0, "Завершить", stopPi)
        .setOngoing(true).setOnlyAlertOnce(true).setSilent(true)
        .setCategory(NotificationCompat.CATEGORY_NAVIGATION)
        .setPriority(NotificationCompat.PRIORITY_LOW)
        .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE) // показать уведомление сразу
        .build();
  }
}
