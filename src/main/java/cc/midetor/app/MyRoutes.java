/*
 * Bridges JS to RouteCheck. It stores the route list, token and server list in RouteCheck's
 * preferences, asks RouteCheck to schedule after saving, runs one check on demand on a worker
 * thread, and reports whether exact alarms may be set. An intent carrying route and spot extras is
 * handled in one of two ways: on a cold start they are kept for takeOpen, and for a running
 * activity they are emitted as an "open" event. Either way the extras are removed and
 * RouteCheck.dismissed is called with the route id.
 */
package cc.midetor.app;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.NotificationManagerCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONObject;

// Свои маршруты: список и вход хранятся в prefs, проверки планирует RouteCheck.

@CapacitorPlugin(name = "MyRoutes")
public class MyRoutes extends Plugin {

    // Маршрут и точка из уведомления, которым открыли приложение при холодном старте.
    private String opened, openedSpot;

    @Override
    public void load() {
        Intent intent = getActivity().getIntent();
        // Only an intent with a route extra counts; otherwise opened stays null and takeOpen
        // reports nulls.
        if (intent == null || intent.getStringExtra(RouteCheck.EXTRA_ROUTE) == null) return;
        opened = intent.getStringExtra(RouteCheck.EXTRA_ROUTE);
        openedSpot = intent.getStringExtra(RouteCheck.EXTRA_SPOT);
        // Removing the extras from the activity's intent means a later read of that intent finds
        // no route.
        intent.removeExtra(RouteCheck.EXTRA_ROUTE);
        intent.removeExtra(RouteCheck.EXTRA_SPOT);
        RouteCheck.dismissed(getContext(), opened);
    }

    @Override
    protected void handleOnNewIntent(Intent intent) {
        String id = intent.getStringExtra(RouteCheck.EXTRA_ROUTE);
        if (id == null) return;
        String spot = intent.getStringExtra(RouteCheck.EXTRA_SPOT);
        intent.removeExtra(RouteCheck.EXTRA_ROUTE);
        intent.removeExtra(RouteCheck.EXTRA_SPOT);
        RouteCheck.dismissed(getContext(), id);

        JSObject out = new JSObject();
        out.put("id", id);
        // A missing spot is sent as JSON null rather than omitted.
        out.put("spot", spot == null ? JSObject.NULL : spot);
        // Passing true retains the event until a JS listener consumes it, so it is not lost if
        // none is registered yet.
        notifyListeners("open", out, true);
    }

    @PluginMethod
    public void list(PluginCall call) {
        JSObject out = new JSObject();
        out.put("routes", RouteCheck.routes(getContext()));
        call.resolve(out);
    }

    @PluginMethod
    public void save(PluginCall call) {
        // A missing routes array saves an empty list, which replaces the stored one.
        JSArray routes = call.getArray("routes", new JSArray());
        RouteCheck.prefs(getContext()).edit().putString("routes", routes.toString()).apply();
        // apply updates the in-memory preferences at once, so schedule already sees the new list.
        RouteCheck.schedule(getContext());
        call.resolve();
    }

    @PluginMethod
    public void auth(PluginCall call) {
        // A missing token arrives as null, and putString with null removes the stored key.
        String token = call.getString("token");
        JSArray servers = call.getArray("servers", new JSArray());
        RouteCheck.prefs(getContext()).edit()
            .putString("token", token)
            .putString("servers", servers.toString())
            .apply();
        call.resolve();
    }

    @PluginMethod
    public void exact(PluginCall call) {
        AlarmManager alarms = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
        JSObject out = new JSObject();
        // до Android 12 разрешение на точные будильники не требуется.
        out.put("exact", Build.VERSION.SDK_INT < Build.VERSION_CODES.S || alarms.canScheduleExactAlarms());
        call.resolve(out);
    }

    @PluginMethod
    public void askExact(PluginCall call) {
        // Below Android 12 nothing is opened and the call simply resolves.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            try {
                getActivity().startActivity(new Intent(
                    Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                    Uri.parse("package:" + getContext().getPackageName())
                ));
            } catch (Exception e) {
                // Any exception from startActivity rejects the call with its message.
                call.reject("Не открылось: " + e.getMessage());
                return;
            }
        }
        call.resolve();
    }

    // Немедленная проверка одного маршрута в отдельном потоке.
    @PluginMethod
    public void check(PluginCall call) {
        String id = call.getString("id", "");
        // An empty or unknown id yields null and is rejected before any thread starts.
        JSONObject route = RouteCheck.route(getContext(), id);
        if (route == null) {
            call.reject("Маршрута нет");
            return;
        }
        new Thread(() -> {
            RouteCheck.Result result = RouteCheck.ask(getContext(), route);
            // The result carries either an error, which rejects, or a level and text, which
            // resolve.
            if (result.error != null) {
                call.reject(result.error);
                return;
            }
            JSObject out = new JSObject();
            out.put("level", result.level);
            out.put("text", result.text);
            call.resolve(out);
        }, "route-check-now").start();
    }

    // Отдаёт маршрут, открытый из уведомления при холодном старте, и убирает это уведомление.
    @PluginMethod
    public void takeOpen(PluginCall call) {
        JSObject out = new JSObject();
        out.put("id", opened == null ? JSObject.NULL : opened);
        out.put("spot", openedSpot == null ? JSObject.NULL : openedSpot);
        // Only a real route has a notification to cancel; notifyId maps the route id to the
        // notification id.
        if (opened != null) {
            NotificationManagerCompat.from(getContext()).cancel(RouteCheck.notifyId(opened));
        }
        // Clearing the fields makes takeOpen one-shot, so a second call returns nulls.
        opened = null;
        openedSpot = null;
        call.resolve(out);
    }
}
