/*
 * Reports whether device location is on and whether fine or coarse permission is granted, and
 * emits a "change" event when the on/off state flips. It can also ask the user to turn location
 * on. enable first tries the Google Play services resolution dialog, parking the call in pending
 * until the dialog result arrives, and otherwise falls back to the system location settings
 * screen. Both the broadcast receiver and the resume hook feed report, which compares against
 * last, so repeated broadcasts yield one event. load registers the dialog launcher and must run
 * before enable.
 */
package cc.midetor.app;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.core.location.LocationManagerCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.Priority;

// Состояние определения местоположения и системный диалог его включения.

@CapacitorPlugin(name = "LocationSettings")
public class LocationSettings extends Plugin {

    private ActivityResultLauncher<IntentSenderRequest> dialog;
    /**
     * The enable call awaiting the dialog result; at most one is held at a time.
     */
    private PluginCall pending;
    private BroadcastReceiver receiver;
    /**
     * Location on/off as last reported; it is seeded in load, so the first broadcast is compared
     * against the real state.
     */
    private boolean last;

    @Override
    public void load() {
        dialog = getActivity().registerForActivityResult(
            new ActivityResultContracts.StartIntentSenderForResult(),
            result -> {
                PluginCall call = pending;
                if (call == null) return;
                // The result code is ignored: the call resolves with fresh state, so a cancelled
                // dialog also resolves, with enabled false.
                call.resolve(state());
                // Clearing pending lets a later enable show the dialog again.
                pending = null;
            }
        );

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                report();
            }
        };
        IntentFilter filter = new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION);
        // Provider changes and mode changes both trigger report, which filters out duplicates.
        filter.addAction(LocationManager.MODE_CHANGED_ACTION);
        // RECEIVER_NOT_EXPORTED keeps other apps from delivering broadcasts to this receiver.
        ContextCompat.registerReceiver(
            getContext(),
            receiver,
            filter,
            ContextCompat.RECEIVER_NOT_EXPORTED
        );
        last = enabled();
    }

    @Override
    protected void handleOnResume() {
        // Catches toggles made while the app was in the background, for example in the settings
        // screen that enable opens.
        report();
    }

    @Override
    protected void handleOnDestroy() {
        try {
            // Unregistering a receiver that is not registered throws IllegalArgumentException,
            // which is swallowed so destroy never fails.
            getContext().unregisterReceiver(receiver);
        } catch (IllegalArgumentException ignored) {}
    }

    private boolean enabled() {
        LocationManager manager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        // A missing LocationManager counts as disabled.
        return manager != null && LocationManagerCompat.isLocationEnabled(manager);
    }

    private boolean permitted() {
        Context context = getContext();
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
            || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    private JSObject state() {
        JSObject out = new JSObject();
        out.put("enabled", enabled());
        out.put("permission", permitted());
        return out;
    }

    private void report() {
        boolean now = enabled();
        // Example: last is true, and a mode broadcast and a providers broadcast both see false;
        // the first emits change and sets last, and the second returns here.
        if (now == last) return;
        last = now;
        notifyListeners("change", state());
    }

    @PluginMethod
    public void status(PluginCall call) {
        call.resolve(state());
    }

    @PluginMethod
    public void enable(PluginCall call) {
        // If location is already on, or a dialog is already open, the call resolves at once with
        // the current state instead of queuing a second dialog.
        if (enabled() || pending != null) {
            call.resolve(state());
            return;
        }

        // без Google Play/gms нет диалога — уходим в системные настройки
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getContext())
            != ConnectionResult.SUCCESS) {
            openSettings(call);
            return;
        }

        // This request is only handed to the settings check; it never receives fixes.
        LocationRequest high = new LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 10000).build();
        LocationSettingsRequest request = new LocationSettingsRequest.Builder()
            .addLocationRequest(high)
            .setAlwaysShow(true)
            .build();

        LocationServices
            .getSettingsClient(getActivity())
            .checkLocationSettings(request)
            .addOnSuccessListener(result -> call.resolve(state()))
            .addOnFailureListener(error -> {
                // pending is checked again because another enable may have launched a dialog while
                // this check ran.
                if (error instanceof ResolvableApiException && pending == null) {
                    pending = call;
                    IntentSenderRequest sender = new IntentSenderRequest.Builder(
                        ((ResolvableApiException) error).getResolution()
                    ).build();
                    dialog.launch(sender);
                    return;
                }
                // Errors that cannot be resolved, and calls arriving while a dialog is pending, go
                // to the system location screen.
                openSettings(call);
            });
    }

    @PluginMethod
    public void appSettings(PluginCall call) {
        // Opens this app's details page in system settings; the call resolves without data.
        open(new Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.fromParts("package", getContext().getPackageName(), null)
        ));
        call.resolve();
    }

    private void openSettings(PluginCall call) {
        open(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        // Resolves at once with the state from before the user acts; later changes arrive as
        // change events through the receiver or handleOnResume.
        call.resolve(state());
    }

    private void open(Intent intent) {
        try {
            // A missing settings activity is ignored.
            getActivity().startActivity(intent);
        } catch (ActivityNotFoundException ignored) {}
    }
}
