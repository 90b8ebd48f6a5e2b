/*
 * Tests the Screen plugin's keep-screen-on switch and its power readings. keepOn is checked
 * through the window's FLAG_KEEP_SCREEN_ON bit, both in a normal build and once the application is
 * marked debuggable. Battery level, charging and power saving come from the shadowed
 * BatteryManager and PowerManager, both as a direct answer and as "power" events sent on battery
 * broadcasts.
 */
package cc.midetor.app;

import static cc.midetor.host.Page.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.BatteryManager;
import android.os.PowerManager;
import android.view.WindowManager;

import cc.midetor.host.Page;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

  /**
   * Returns the masked bit, so any non-zero value means the flag is set.
   */
  private static int keepOn(Page page) {
    return page.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
  }

  @Test public void keepOnSetsAndClearsTheFlag() {
    Page page = Page.open();
    assertTrue(page.call("Screen", "keepOn", json("on", true)).optBoolean("success"));
    assertNotEquals(0, keepOn(page));
    page.call("Screen", "keepOn", json("on", false));
    assertEquals(0, keepOn(page));

    // A debuggable build never clears it.
    page.activity.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
    page.call("Screen", "keepOn", json("on", true));
    page.call("Screen", "keepOn", json("on", false));
    // After the debuggable flag is set on the running app, keepOn(false) leaves the flag in place.
    assertNotEquals(0, keepOn(page));
  }

  @Test public void powerStateAndItsChanges() throws Exception {
    Page page = Page.open();
    BatteryManager bm = (BatteryManager) page.activity.getSystemService(Context.BATTERY_SERVICE);
    // Capacity 42 is reported as the fraction 0.42.
    shadowOf(bm).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 42);
    shadowOf(bm).setIsCharging(true);
    shadowOf((PowerManager) page.activity.getSystemService(Context.POWER_SERVICE)).setIsPowerSaveMode(true);
    JSONObject p = page.call("Screen", "power", null).getJSONObject("data");
    assertEquals(0.42, p.getDouble("level"), 1e-9);
    assertTrue(p.getBoolean("charging"));
    assertTrue(p.getBoolean("saver"));

    String events = page.listen("Screen", "power");
    page.activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED));
    JSONObject e = page.await(events, 1000);
    assertEquals(0.42, e.getJSONObject("data").getDouble("level"), 1e-9);
    page.activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED));
    // A second broadcast with nothing changed sends no event within 200 ms, so events go out only
    // on a change.
    assertNull(page.await(events, 200));

    // A reading outside 0..100 counts as full.
    shadowOf(bm).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, -1);
    page.activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED));
    // Capacity -1 is outside 0..100, so the level reads as 1.0.
    assertEquals(1.0, page.await(events, 1000).getJSONObject("data").getDouble("level"), 0);
  }
}
