// Stand-in for Google Play services' location side (a host program that Robolectric lacks): the
// fused location client is backed by Android's own LocationManager (its GPS provider, which a run
// feeds through Robolectric), and the settings client checks whether location is on, failing with
// the library's ResolvableApiException, whose resolution opens the system location settings. The
// library's own LocationRequest, LocationCallback, LocationResult and Task classes are used as they
// are; a method that the app does not call throws.
package cc.midetor.host;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;

import androidx.core.location.LocationManagerCompat;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.Tasks;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(LocationServices.class)
public class PlayLocation {

    @Implementation
    protected static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Map<LocationCallback, LocationListener> listeners = new HashMap<>();
        return client(FusedLocationProviderClient.class, (proxy, m, args) -> {
            switch (m.getName()) {
                case "requestLocationUpdates":
                    if (args.length == 3 && args[1] instanceof LocationCallback) {
                        LocationCallback callback = (LocationCallback) args[1];
                        // A new request with the same callback replaces the old one.
                        LocationListener old = listeners.remove(callback);
                        if (old != null) lm.removeUpdates(old);
                        LocationListener l = loc -> callback.onLocationResult(LocationResult.create(Collections.singletonList(loc)));
                        listeners.put(callback, l);
                        lm.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                            ((LocationRequest) args[0]).getIntervalMillis(), 0f, l, (Looper) args[2]);
                        return Tasks.forResult(null);
                    }
                    break;
                case "removeLocationUpdates":
                    if (args[0] instanceof LocationCallback) {
                        LocationListener l = listeners.remove(args[0]);
                        if (l != null) lm.removeUpdates(l);
                        return Tasks.forResult(null);
                    }
                    break;
                case "getLastLocation":
                    return Tasks.forResult(lm.getLastKnownLocation(LocationManager.GPS_PROVIDER));
            }
            throw new UnsupportedOperationException(m.toString());
        });
    }

    @Implementation
    protected static SettingsClient getSettingsClient(Activity activity) {
        LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        return client(SettingsClient.class, (proxy, m, args) -> {
            if (!m.getName().equals("checkLocationSettings")) throw new UnsupportedOperationException(m.toString());
            if (LocationManagerCompat.isLocationEnabled(lm)) return Tasks.forResult(null);
            PendingIntent settings = PendingIntent.getActivity(activity, 0,
                new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), PendingIntent.FLAG_IMMUTABLE);
            return Tasks.forException(new ResolvableApiException(
                new Status(LocationSettingsStatusCodes.RESOLUTION_REQUIRED, "Location is off", settings)));
        });
    }

    private static <T> T client(Class<T> type, InvocationHandler calls) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, m, args) -> {
            if (m.getDeclaringClass() == Object.class) {
                return m.getName().equals("equals") ? proxy == args[0]
                    : m.getName().equals("hashCode") ? System.identityHashCode(proxy) : type.getSimpleName();
            }
            return calls.invoke(proxy, m, args);
        }));
    }
}
