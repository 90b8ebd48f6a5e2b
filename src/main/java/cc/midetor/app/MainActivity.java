/*
 * Hosts the Capacitor bridge and registers the app's own plugins before the bridge is built. It
 * then tunes the window: a display mode chosen by refreshRate, WebView renderer priority, and
 * keep-screen-on in debuggable builds. refreshRate is static and package-visible, and it takes the
 * activity plus a flag that selects the highest rate or the mode nearest 60 Hz.
 */
package cc.midetor.app;

import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    // Собственные плагины регистрируются до super.onCreate().
    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(ExternalLinks.class);
        registerPlugin(LocationSettings.class);
        registerPlugin(Position.class);
        registerPlugin(Screen.class);
        registerPlugin(Drive.class);
        registerPlugin(Voice.class);
        registerPlugin(PostAlert.class);
        registerPlugin(Car.class);
        registerPlugin(DriveLog.class);
        registerPlugin(MyRoutes.class);
        registerPlugin(CarScreen.class);
        // super.onCreate builds the bridge, so registrations must come before it, and getBridge is
        // null-checked after it.
        super.onCreate(savedInstanceState);

        // Просим максимальную частоту обновления экрана.
        refreshRate(this, true);
        // Высокий приоритет процесса рендерера WebView, в том числе когда он не виден.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && getBridge() != null) {
            // The false argument keeps the important priority even while the WebView is not
            // visible.
            getBridge().getWebView().setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, false);
        }
        // В отладочной сборке экран не гаснет.
        if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            // FLAG_DEBUGGABLE is set only in debuggable builds.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    // Выбирает режим дисплея с тем же разрешением, что и текущий: с наибольшей
    // частотой или, если highRate == false, ближайший к 60 Гц.
    static void refreshRate(android.app.Activity a, boolean highRate) {
        // Activity.getDisplay exists from API 30; older versions use the window manager's default
        // display.
        android.view.Display d = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                ? a.getDisplay()
                : a.getWindowManager().getDefaultDisplay();
        if (d == null) return;
        android.view.Display.Mode cur = d.getMode();
        android.view.Display.Mode[] modes = d.getSupportedModes();
        android.view.Display.Mode best = null;
        for (android.view.Display.Mode m : modes) {
            // Only modes with the current physical resolution are candidates, so a switch never
            // changes resolution.
            if (m.getPhysicalWidth() != cur.getPhysicalWidth()) continue;
            if (m.getPhysicalHeight() != cur.getPhysicalHeight()) continue;
            if (best == null) {
                best = m;
                continue;
            }
            if (highRate) {
                if (m.getRefreshRate() > best.getRefreshRate()) best = m;
            } else {
                // Example: with modes at 60, 90 and 120 Hz, highRate picks 120; otherwise the
                // distances 0, 30 and 60 pick 60. Ties keep the earlier mode, because both
                // comparisons are strict.
                if (Math.abs(m.getRefreshRate() - 60) < Math.abs(best.getRefreshRate() - 60)) best = m;
            }
        }
        // No mode with the current resolution leaves the window untouched.
        if (best == null) return;
        android.view.WindowManager.LayoutParams lp = a.getWindow().getAttributes();
        // Both the mode id and its rate go into the window attributes, and they take effect
        // through setAttributes.
        lp.preferredDisplayModeId = best.getModeId();
        lp.preferredRefreshRate = best.getRefreshRate();
        a.getWindow().setAttributes(lp);
    }
}
