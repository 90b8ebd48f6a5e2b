package cc.midetor.app;

import android.app.KeyguardManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.LinearLayout;

import androidx.activity.result.ActivityResult;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Plugin {@code PostAlert}: warns about a post ahead.
 *
 * Two tracks are used:
 *
 *   1) An overlay card (SYSTEM_ALERT_WINDOW), when drawing over other apps is
 *      allowed and the screen is on and unlocked.
 *   2) Otherwise a high-importance notification with a fullScreenIntent that
 *      opens {@link AlertActivity}; its channel is silent and only vibrates.
 *
 * The plugin also posts the after-trip question notification ({@code ask}).
 */
@CapacitorPlugin(name = "PostAlert")
public class PostAlert extends Plugin {

    private static final String CHANNEL = "post_alert";
    private static final int NOTIFY_ID = 8;
    private static final String EXTRA_ALERT_ID = "postAlertId";

    /**
     * Static entry points (action, answer) reach the live plugin through this; it is null before
     * load and after destroy, and then JS is not told.
     */
    private static PostAlert instance;

    private final Handler main = new Handler(Looper.getMainLooper());
    private WindowManager wm;
    private LinearLayout overlay;
    private Mode mode = Mode.NONE;

    /** The post shown right now. */
    static volatile AlertCard.Data shown;

    private enum Mode { NONE, OVERLAY, NOTIFY }

    @Override
    public void load() {
        instance = this;
        wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        // An answer tapped while the app was closed arrives in the launch intent, so it is read
        // here as well as in handleOnNewIntent.
        if (getActivity() != null) fromIntent(getActivity().getIntent());
    }

    private boolean canDraw() {
        return Settings.canDrawOverlays(getContext());
    }

    /** Current overlay and notification permission state. */
    @PluginMethod
    public void status(PluginCall call) { call.resolve(statusObj()); }

    private JSObject statusObj() {
        JSObject o = new JSObject();
        o.put("overlay", canDraw());
        o.put("notifications",
                NotificationManagerCompat.from(getContext()).areNotificationsEnabled());
        return o;
    }

    /**
     * Send the user to the "Display over other apps" settings page for this app.
     * Resolves with the current state right away if the permission is already granted.
     */
    @PluginMethod
    public void askOverlay(PluginCall call) {
        if (canDraw()) { call.resolve(statusObj()); return; }
        Intent i = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + getContext().getPackageName()));
        try {
            startActivityForResult(call, i, "overlayBack");
        } catch (Exception e) {
            call.reject("Не открылись настройки: " + e.getMessage());
        }
    }

    @ActivityCallback
    private void overlayBack(PluginCall call, ActivityResult result) {
        // Whatever the user picked - resolve with the current state.
        if (call != null) call.resolve(statusObj());
    }

    @PluginMethod
    public void show(PluginCall call) {
        List<String[]> buttons = new ArrayList<>();
        // One malformed button, missing kind or text, rejects the whole call rather than showing a
        // partial list.
        JSArray arr = call.getArray("buttons", new JSArray());
        try {
            for (int i = 0; i < arr.length(); i++) {
                JSONObject b = arr.getJSONObject(i);
                buttons.add(new String[]{ b.getString("kind"), b.getString("text") });
            }
        } catch (Exception e) {
            call.reject("Неверные кнопки"); return;
        }
        AlertCard.Data data = new AlertCard.Data(
                call.getString("id", ""),
                call.getString("title", ""),
                call.getString("sub", ""),
                buttons);
        // Views and the window manager must be touched on the main thread; the call resolves
        // before the alert is actually placed.
        main.post(() -> present(data));
        call.resolve();
    }

    @PluginMethod
    public void hide(PluginCall call) {
        main.post(this::dismiss);
        call.resolve();
    }

    /**
     * Tap on a button, from any track: the overlay, the notification and the card
     * on the lock screen all end up here. Hides the alert and passes the choice to JS
     * if the plugin is alive.
     */
    static void action(Context ctx, AlertCard.Data d, String kind, String from) {
        // A tap that arrives after dismiss, when shown is already null, is ignored.
        if (d == null) return;
        DriveLog.add(ctx, "alert.tap", "kind", kind, "from", from);
        PostAlert p = instance;
        if (p != null) {
            // The caller may be a receiver or the overlay, so dismiss is posted to the main
            // thread; retainUntilConsumed keeps the event if JS has no listener yet.
            p.main.post(p::dismiss);
            JSObject res = new JSObject();
            res.put("id", d.id);
            res.put("kind", kind);
            p.notifyListeners("action", res, true);
        }
    }

    private void present(AlertCard.Data d) {
        // A repeat with the same id only refills the card; the id decides whether the user is
        // alerted again.
        boolean isNew = shown == null || !shown.id.equals(d.id);
        shown = d;
        Context ctx = getContext();
        KeyguardManager km = (KeyguardManager) ctx.getSystemService(Context.KEYGUARD_SERVICE);
        PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
        // Either a locked keyguard or a screen that is off rules out the overlay.
        boolean locked = (km != null && km.isKeyguardLocked())
                || (pm != null && !pm.isInteractive());
        // Captured so a switch of track can be detected after place.
        Mode before = mode;
        place(d, isNew, locked);
        // Log a show only when the post or the track has changed, not on every repeat.
        if (isNew || mode != before)
            DriveLog.add(ctx, "alert.show", "title", d.title, "sub", d.sub,
                    "mode", mode == Mode.OVERLAY ? "overlay" : "notify",
                    "locked", locked,
                    "notifications",
                    NotificationManagerCompat.from(ctx).areNotificationsEnabled());
    }

    private void place(AlertCard.Data d, boolean isNew, boolean locked) {
        Context ctx = getContext();
        // showOverlay is tried only when the screen is unlocked and the permission is granted; if
        // addView fails, this falls through to the notification track.
        if (!locked && canDraw() && showOverlay(d)) {
            // Only one track stays visible: leaving NOTIFY cancels the notification and closes the
            // lock-screen card.
            if (mode == Mode.NOTIFY) {
                NotificationManagerCompat.from(ctx).cancel(NOTIFY_ID);
                if (AlertActivity.current != null) AlertActivity.current.finish();
            }
            mode = Mode.OVERLAY;
            return;
        }
        // No overlay or the screen is locked - use the fullScreenIntent notification track.
        // It alerts again only for a new post or when switching over from another track.
        removeOverlay();
        notifyAlert(d, isNew || mode != Mode.NOTIFY);
        mode = Mode.NOTIFY;
        // Refresh the lock-screen card if it is open.
        if (AlertActivity.current != null) AlertActivity.current.render(d);
    }

    private boolean showOverlay(AlertCard.Data d) {
        Context ctx = getContext();
        AlertCard.Tap tap = kind -> {
            AlertCard.Data cur = shown;           // read at tap time: the card may have been refilled
            if ("open".equals(kind)) {
                ctx.startActivity(new Intent(ctx, MainActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
            }
            action(ctx, cur, kind, "overlay");
        };
        // An existing overlay is refilled in place, so repeated shows never add a second window.
        if (overlay != null) {
            AlertCard.fill(overlay, d, tap);
            return true;
        }
        LinearLayout view = AlertCard.build(ctx, d, tap);
        // TYPE_APPLICATION_OVERLAY is required from API 26; TYPE_PHONE is used only below that.
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
        // FLAG_NOT_FOCUSABLE leaves key input with the app underneath while the card floats over
        // it.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                AlertCard.width(ctx), WindowManager.LayoutParams.WRAP_CONTENT, type,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        lp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        // For example, a 63 px status bar plus 8 dp at density 3 (24 px) gives y = 87.
        lp.y = statusBar(ctx) + AlertCard.dp(ctx, 8);
        try {
            wm.addView(view, lp);
        } catch (Exception e) {
            // The overlay was refused - fall back to the notification track.
            return false;
        }
        overlay = view;
        return true;
    }

    // The card is placed by hand below the status bar.
    private static int statusBar(Context ctx) {
        int id = ctx.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // Falls back to 24 dp when the system dimension is not found.
        return id > 0 ? ctx.getResources().getDimensionPixelSize(id) : AlertCard.dp(ctx, 24);
    }

    private void removeOverlay() {
        if (overlay == null) return;
        // The view reference is dropped even if removeView throws, so the next show builds a fresh
        // window.
        try { wm.removeView(overlay); } catch (Exception ignored) {}
        overlay = null;
    }

    // ---- Notification track ------------------------------------------------------

    private void notifyAlert(AlertCard.Data d, boolean alert) {
        Context ctx = getContext();
        channel(ctx);
        // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same
        // request code, so each alert carries the current post id.
        int flags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
        Intent app = new Intent(ctx, MainActivity.class).setFlags(
                Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        PendingIntent content = PendingIntent.getActivity(ctx, 20, app, flags);
        PendingIntent full = PendingIntent.getActivity(ctx, 21,
                new Intent(ctx, AlertActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_NO_USER_ACTION), flags);

        NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, CHANNEL)
                .setSmallIcon(R.drawable.ic_stat_drive)
                .setColor(AlertCard.RED)
                .setContentTitle(d.title)
                .setContentText(d.sub)
                .setContentIntent(content)
                // Wakes the screen with AlertActivity where allowed; otherwise shows as a heads-up.
                .setFullScreenIntent(full, true)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_NAVIGATION)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOnlyAlertOnce(!alert)
                .setAutoCancel(true);

        // Intents that differ only in extras count as one PendingIntent, so each broadcast button
        // needs its own request code; otherwise every button would send the last kind.
        int req = 30;
        for (String[] btn : d.buttons) {
            PendingIntent pi;
            if ("open".equals(btn[0])) {
                // The "open" button goes straight to MainActivity, not through AlertReceiver; the
                // post id it carries lets fromIntent report the tap and end the alert.
                pi = PendingIntent.getActivity(ctx, 22,
                        new Intent(app).putExtra(EXTRA_ALERT_ID, d.id), flags);
            } else {
                pi = PendingIntent.getBroadcast(ctx, req++,
                        new Intent(ctx, AlertReceiver.class)
                                .setAction(AlertReceiver.ACTION)
                                .putExtra("id", d.id)
                                .putExtra("kind", btn[0]),
                        flags);
            }
            b.addAction(0, btn[1], pi);
        }
        try {
            NotificationManagerCompat.from(ctx).notify(NOTIFY_ID, b.build());
        } catch (SecurityException ignored) {
            // No POST_NOTIFICATIONS permission - the notification is dropped.
        }
    }

    private static void channel(Context ctx) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // Created only once; after creation, sound and vibration are fixed by the system, so
        // changes here reach only a channel that does not exist yet.
        if (nm.getNotificationChannel(CHANNEL) != null) return;
        NotificationChannel c = new NotificationChannel(CHANNEL, "Посты впереди",
                NotificationManager.IMPORTANCE_HIGH);
        c.setDescription("Пост на пути, когда Midetor свёрнут или экран погас");
        // Silent channel: vibration only.
        c.setSound(null, null);
        c.enableVibration(true);
        // Pattern: no delay, buzz 250 ms, pause 150 ms, buzz 250 ms, 650 ms in total.
        c.setVibrationPattern(new long[]{0, 250, 150, 250});
        c.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        nm.createNotificationChannel(c);
    }

    private void dismiss() {
        // Logs only when something was shown, so repeated hides leave no extra entries.
        if (shown != null) DriveLog.add(getContext(), "alert.hide");
        shown = null;
        removeOverlay();
        NotificationManagerCompat.from(getContext()).cancel(NOTIFY_ID);
        if (AlertActivity.current != null) AlertActivity.current.finish();
        mode = Mode.NONE;
    }

    // ---- After-trip question -----------------------------------------------------

    // Separate channel from the post alerts, with default importance.
    private static final String ASK_CHANNEL = "route_ask";
    private static final int ASK_ID = 9;
    private static final String EXTRA_ASK_ID = "routeAskId";
    private static final String EXTRA_ASK_KIND = "routeAskKind";

    /** Id of the question currently posted, or null. */
    static volatile String asked;

    /**
     * Posts the "Did you see DPS?" question notification. Tapping it or "Yes" opens
     * MainActivity with the answer in extras (handled by {@link #fromIntent}); "No" goes
     * through {@link AlertReceiver}.
     */
    @PluginMethod
    public void ask(PluginCall call) {
        Context ctx = getContext();
        String id = call.getString("id", "");
        askChannel(ctx);
        int flags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
        // Both intents target MainActivity and differ only in extras, so the distinct codes 40 and
        // 41 keep them apart.
        PendingIntent content = PendingIntent.getActivity(ctx, 40, openIntent(ctx, id, "open"), flags);
        PendingIntent yes = PendingIntent.getActivity(ctx, 41, openIntent(ctx, id, "yes"), flags);
        PendingIntent no = PendingIntent.getBroadcast(ctx, 42,
                new Intent(ctx, AlertReceiver.class)
                        .setAction(AlertReceiver.ASK)
                        .putExtra("id", id)
                        .putExtra("kind", "no"),
                flags);
        NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, ASK_CHANNEL)
                .setSmallIcon(R.drawable.ic_stat_drive)
                .setContentTitle(call.getString("title", ""))
                .setContentText(call.getString("sub", ""))
                .setContentIntent(content)
                .setAutoCancel(true)
                .addAction(0, "Да", yes)
                .addAction(0, "Нет", no);
        // Set before posting; it is kept even if the notify below is refused.
        asked = id;
        try {
            NotificationManagerCompat.from(ctx).notify(ASK_ID, b.build());
        } catch (SecurityException ignored) {}
        DriveLog.add(ctx, "ask.show");
        call.resolve();
    }

    /** The question is outdated: removes its notification. */
    @PluginMethod
    public void unask(PluginCall call) {
        asked = null;
        NotificationManagerCompat.from(getContext()).cancel(ASK_ID);
        call.resolve();
    }

    private static Intent openIntent(Context ctx, String id, String kind) {
        return new Intent(ctx, MainActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                .putExtra(EXTRA_ASK_ID, id)
                .putExtra(EXTRA_ASK_KIND, kind);
    }

    /** Handles an answer to the current question once, from the receiver or an opening intent. */
    static void answer(Context ctx, String id, String kind) {
        // Only the current question is answered. Clearing asked first makes a second delivery,
        // from the receiver and an intent, do nothing.
        if (id == null || !id.equals(asked)) return;
        asked = null;
        NotificationManagerCompat.from(ctx).cancel(ASK_ID);
        DriveLog.add(ctx, "ask.tap", "kind", kind);
        PostAlert p = instance;
        // The notification is cancelled and the tap logged even with no live plugin; only JS is
        // skipped.
        if (p == null) return;
        JSObject res = new JSObject();
        res.put("id", id);
        res.put("kind", kind);
        p.notifyListeners("action", res, true);
    }

    @Override
    protected void handleOnNewIntent(Intent intent) {
        super.handleOnNewIntent(intent);
        fromIntent(intent);
    }

    private void fromIntent(Intent intent) {
        if (intent == null) return;
        String alert = intent.getStringExtra(EXTRA_ALERT_ID);
        if (alert != null) {
            intent.removeExtra(EXTRA_ALERT_ID);
            // As in AlertReceiver, only a tap on the post shown right now counts.
            AlertCard.Data d = shown;
            if (d != null && d.id.equals(alert)) action(getContext(), d, "open", "notify");
        }
        String id = intent.getStringExtra(EXTRA_ASK_ID);
        if (id == null) return;
        String kind = intent.getStringExtra(EXTRA_ASK_KIND);
        // Removed so that re-reading the same activity intent later cannot answer again.
        intent.removeExtra(EXTRA_ASK_ID);
        // An intent without a kind counts as "open".
        answer(getContext(), id, kind != null ? kind : "open");
    }

    private static void askChannel(Context ctx) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm.getNotificationChannel(ASK_CHANNEL) != null) return;
        NotificationChannel c = new NotificationChannel(ASK_CHANNEL, "Вопросы о поездке",
                NotificationManager.IMPORTANCE_DEFAULT);
        c.setDescription("«Видели ДПС по пути?» после поездки");
        nm.createNotificationChannel(c);
    }

    @Override
    protected void handleOnDestroy() {
        dismiss();
        // A newer plugin instance may already be registered; only this one's own reference is
        // cleared.
        if (instance == this) instance = null;
    }
}
