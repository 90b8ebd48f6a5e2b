package cc.midetor.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Alarm receiver for the background checks of saved routes.
 *
 * <p>
 * {@code ROUTE_DISMISS} tells {@link RouteCheck} that the notification of the route with the given id
 * was dismissed.
 * {@code ROUTE_CHECK} runs one {@link RouteCheck} step on a background thread (kept alive with
 * {@code goAsync()}) and then schedules the next alarm.
 */
public class RouteAlarm extends BroadcastReceiver {

    @Override
    public void onReceive(Context ctx, Intent i) {
        String action = i.getAction();
        Context app = ctx.getApplicationContext();

        if (RouteCheck.ACTION_DISMISS.equals(action)) {
            String id = i.getStringExtra("id");
            if (id != null) RouteCheck.dismissed(app, id);
            return;
        }
        // Any other action is ignored.
        if (!RouteCheck.ACTION_CHECK.equals(action)) return;

        String id = i.getStringExtra("id");
        int step = i.getIntExtra("step", 0);
        // A missing "at" defaults to now, and "base" defaults to "at".
        long at = i.getLongExtra("at", System.currentTimeMillis());
        long base = i.getLongExtra("base", at);
        // goAsync keeps the broadcast alive after onReceive returns; finish must run exactly once,
        // hence the finally.
        PendingResult pr = goAsync();
        new Thread(() -> {
            try {
                // Without an id no step runs, but the next alarm is still scheduled.
                if (id != null) RouteCheck.run(app, id, step, at, base);
            } finally {
                // Scheduling is unconditional: even if RouteCheck has thrown, the
                // next alarm is still set.
                RouteCheck.schedule(app);
                pr.finish();
            }
        }, "route-check").start();
    }
}
