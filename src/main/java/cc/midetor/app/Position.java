/*
 * Streams location fixes from the fused provider to JS as "fix" events; start, stop, mode and the
 * lifecycle hooks decide when updates run. wanted records that JS asked for updates, running that
 * updates are registered, paused that the activity is in the background, and saving selects the 3
 * s or 1 s interval. On pause, updates stop unless DriveService.running is set; in that case
 * DriveService.onStopped ends them later if the activity is still paused. Resume restarts updates
 * when wanted. begin and end are guarded by running, so repeated calls register or remove updates
 * at most once.
 */
package cc.midetor.app;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Looper;
import android.os.SystemClock;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;

// Нативная геолокация через FusedLocationProviderClient: фиксы уходят в JS
// событием "fix". В режиме экономии интервал 3 с, иначе 1 с.

@CapacitorPlugin(
    name = "Position",
    permissions = @Permission(
        alias = "location",
        strings = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
        }
    )
)
public class Position extends Plugin {

    // Created in load; every other member assumes load has run.
    private FusedLocationProviderClient client;
    private boolean running, saving, wanted, paused;

    // A single shared callback, so removeLocationUpdates with it cancels whichever request is
    // active.
    private final LocationCallback callback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult result) {
            // A batched result sends each location in order as its own event.
            for (Location loc : result.getLocations()) send(loc);
        }
    };

    @Override
    public void load() {
        client = LocationServices.getFusedLocationProviderClient(getContext());
        // Each load replaces this static hook. It runs on the main thread through the bridge and
        // stops updates only if the activity is still paused when the service ends.
        DriveService.onStopped = () -> getBridge().executeOnMainThread(() -> {
            if (paused) end();
        });
    }

    @PluginMethod
    public void start(PluginCall call) {
        // Без Google Play — нет Fused, отказываем.
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getContext())
                != ConnectionResult.SUCCESS) {
            // The second argument is the error code JS receives: NO_GMS here, DENIED after a
            // refused prompt.
            call.reject("Нет сервисов Google", "NO_GMS");
            return;
        }
        if (!permitted()) {
            // The call is held until the prompt ends, and then afterAsk checks permission again.
            requestPermissionForAlias("location", call, "afterAsk");
            return;
        }
        wanted = true;
        begin();
        call.resolve();
    }

    @PermissionCallback
    private void afterAsk(PluginCall call) {
        if (!permitted()) {
            call.reject("Нет доступа к местоположению", "DENIED");
            return;
        }
        wanted = true;
        begin();
        call.resolve();
    }

    @PluginMethod
    public void mode(PluginCall call) {
        // A missing or false saving flag selects the 1 s interval.
        boolean saver = Boolean.TRUE.equals(call.getBoolean("saving", false));
        if (saver == saving) {
            call.resolve();
            return;
        }
        saving = saver;
        // While running, a new request with the same callback replaces the old one; while stopped,
        // the new mode applies at the next begin.
        if (running) request();
        call.resolve();
    }

    @PluginMethod
    public void stop(PluginCall call) {
        // Clearing wanted keeps handleOnResume from restarting updates.
        wanted = false;
        end();
        call.resolve();
    }

    @Override
    protected void handleOnPause() {
        // Пока работает DriveService, обновления в фоне не останавливаем.
        paused = true;
        // Updates stop now if DriveService is not running; otherwise they continue until onStopped
        // fires.
        if (!DriveService.running) end();
    }

    @Override
    protected void handleOnResume() {
        paused = false;
        // Updates restart only if JS started them and has not stopped them.
        if (wanted) begin();
    }

    @Override
    protected void handleOnDestroy() {
        end();
    }

    private boolean permitted() {
        Context c = getContext();
        return ContextCompat.checkSelfPermission(c, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
            || ContextCompat.checkSelfPermission(c, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    // Запускает обновления и сразу отдаёт последнее известное местоположение,
    // не дожидаясь первого фикса.
    private void begin() {
        // If permission was revoked in the meantime, begin does nothing and running stays false.
        if (running || !permitted()) return;
        running = true;
        request();
        client.getLastLocation().addOnSuccessListener(last -> {
            // running is checked again because end may have run before the last location arrived.
            if (last != null && running) send(last);
        });
    }

    private void request() {
        // Saving uses a 3 s interval, no faster than 2 s; otherwise a 1 s interval, no faster than
        // 500 ms; both use high accuracy.
        LocationRequest request = saving
            ? new LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 3000)
                .setMinUpdateIntervalMillis(2000).build()
            : new LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 1000)
                .setMinUpdateIntervalMillis(500).build();
        client.requestLocationUpdates(request, callback, Looper.getMainLooper());
    }

    private void end() {
        if (!running) return;
        running = false;
        client.removeLocationUpdates(callback);
    }

    private void send(Location loc) {
        JSObject out = new JSObject();
        out.put("lon", loc.getLongitude());
        out.put("lat", loc.getLatitude());
        // Accuracy, speed and bearing are sent only when present, so JS sees them as missing
        // rather than zero.
        if (loc.hasAccuracy()) out.put("acc", loc.getAccuracy());
        if (loc.hasSpeed()) out.put("speed", loc.getSpeed());
        if (loc.hasBearing()) out.put("course", loc.getBearing());
        // Age in ms is elapsed realtime minus the fix time; for example, 2_500_000_000 minus
        // 1_000_000_000 ns gives 1500.
        out.put("age", (SystemClock.elapsedRealtimeNanos() - loc.getElapsedRealtimeNanos()) / 1_000_000);
        notifyListeners("fix", out);
    }
}
