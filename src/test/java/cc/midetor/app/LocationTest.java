/*
 * Tests the Position and LocationSettings plugins against Robolectric's location manager.
 * Position.start asks for fine and coarse location, then sends a "fix" event for each GPS
 * location. Its mode call changes the request interval. Updates stop while the activity is paused
 * unless DriveService runs. LocationSettings reports whether location is on and whether permission
 * is granted, sends "change" events, and turns location on through a dialog or, without Play
 * services, the system settings.
 */
package cc.midetor.app;

import static cc.midetor.host.Page.json;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.provider.Settings;

import cc.midetor.host.Page;
import cc.midetor.host.PlayServices;

import com.google.android.gms.common.ConnectionResult;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class LocationTest {

  /**
   * PlayServices.status is static, and startRejectsWithoutPermissionOrPlayServices sets it to
   * SERVICE_MISSING, so it is set back to SUCCESS after each test.
   */
  @After public void playServicesBack() {
    PlayServices.status = ConnectionResult.SUCCESS;
  }

  private static ShadowLocationManager gps(Page page) {
    return shadowOf((LocationManager) page.activity.getSystemService(Context.LOCATION_SERVICE));
  }

  /**
   * Only latitude varies between fixes, so each test can tell them apart. Time and elapsed
   * realtime are set to now, which makes the event's age 0.
   */
  private static void fix(Page page, double lat) {
    Location l = new Location(LocationManager.GPS_PROVIDER);
    l.setLatitude(lat);
    l.setLongitude(37.62);
    l.setAccuracy(5);
    l.setSpeed(12);
    l.setBearing(90);
    l.setTime(System.currentTimeMillis());
    l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
    gps(page).simulateLocation(l);
  }

  @Test public void fixesAfterPermissionAndTheirModes() throws Exception {
    Page page = Page.open();
    String fixes = page.listen("Position", "fix");
    String id = page.post("Position", "start", null);
    // Start stays pending until the permission request is answered.
    assertNull(page.await(id, 300));
    assertArrayEquals(new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION },
        page.answerPermissions(true));
    assertTrue(page.await(id, 1000).getBoolean("success"));

    fix(page, 55.75);
    JSONObject f = page.await(fixes, 1000).getJSONObject("data");
    assertEquals(55.75, f.getDouble("lat"), 1e-9);
    assertEquals(37.62, f.getDouble("lon"), 1e-9);
    assertEquals(5, f.getDouble("acc"), 1e-6);
    assertEquals(12, f.getDouble("speed"), 1e-6);
    assertEquals(90, f.getDouble("course"), 1e-6);
    // The fix was made with the current elapsed time, so its age is 0 ms.
    assertEquals(0, f.getLong("age"));
    assertEquals(1000, gps(page).getLocationRequests(LocationManager.GPS_PROVIDER).get(0).getIntervalMillis());

    page.call("Position", "mode", json("saving", true));
    // Saving mode replaces the GPS request rather than adding one: still one request, now at 3000
    // ms instead of 1000.
    assertEquals(1, gps(page).getLocationRequests(LocationManager.GPS_PROVIDER).size());
    assertEquals(3000, gps(page).getLocationRequests(LocationManager.GPS_PROVIDER).get(0).getIntervalMillis());

    page.call("Position", "stop", null);
    fix(page, 55.76);
    // After stop, a new fix sends no event.
    assertNull(page.await(fixes, 100));
  }

  @Test public void pauseStopsUpdatesUnlessTheDriveServiceRuns() throws Exception {
    Page page = Page.open();
    shadowOf(page.activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    String fixes = page.listen("Position", "fix");
    page.call("Position", "start", null);
    page.controller.pause();
    fix(page, 55.70);
    // While the activity is paused, fixes send no events; resume brings them back.
    assertNull(page.await(fixes, 100));
    page.controller.resume();
    fix(page, 55.71);
    assertNotNull(page.await(fixes, 1000));

    // A running DriveService keeps updates going through the pause.
    ServiceController<DriveService> drive = Robolectric.buildService(DriveService.class).create().startCommand(0, 1);
    page.controller.pause();
    fix(page, 55.72);
    assertNotNull(page.await(fixes, 1000));
    drive.destroy();
    // Settling lets the pause-time stop take effect once the drive service is destroyed; the
    // activity is still paused, so later fixes send nothing.
    page.settle();
    fix(page, 55.73);
    assertNull(page.await(fixes, 100));
  }

  @Test public void startRejectsWithoutPermissionOrPlayServices() throws Exception {
    Page page = Page.open();
    for (int ask = 0; ask < 2; ask++) { // after a denial, the next start asks the user again
      String id = page.post("Position", "start", null);
      assertNull(page.await(id, 300));
      page.answerPermissions(false);
      // Each denial rejects with code DENIED.
      assertEquals("DENIED", page.await(id, 1000).getJSONObject("error").getString("code"));
    }

    PlayServices.status = ConnectionResult.SERVICE_MISSING;
    // Without Play services, start fails with NO_GMS.
    assertEquals("NO_GMS", page.call("Position", "start", null).getJSONObject("error").getString("code"));
    // Without Play services, turning location on goes to the system settings.
    gps(page).setLocationEnabled(false);
    assertFalse(page.call("LocationSettings", "enable", null).getJSONObject("data").getBoolean("enabled"));
    assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(page.activity).getNextStartedActivity().getAction());
  }

  @Test public void statusAndChanges() throws Exception {
    Page page = Page.open();
    JSONObject s = page.call("LocationSettings", "status", null).getJSONObject("data");
    assertTrue(s.getBoolean("enabled"));
    // The location manager starts with location on, but no location permission has been granted.
    assertFalse(s.getBoolean("permission"));

    String changes = page.listen("LocationSettings", "change");
    gps(page).setLocationEnabled(false);
    assertFalse(page.await(changes, 1000).getJSONObject("data").getBoolean("enabled"));
    gps(page).setLocationEnabled(true);
    assertTrue(page.await(changes, 1000).getJSONObject("data").getBoolean("enabled"));
    // A change event comes only when the on/off state changes.
    assertNull(page.await(changes, 100));

    shadowOf(page.activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
    page.activity.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
    // Granting coarse permission and broadcasting a providers change leaves location on, so no
    // change event is sent, yet status now reports the permission.
    assertNull(page.await(changes, 100));
    assertTrue(page.call("LocationSettings", "status", null).getJSONObject("data").getBoolean("permission"));
  }

  @Test public void enableAndAppSettings() throws Exception {
    Page page = Page.open();
    assertTrue(page.call("LocationSettings", "enable", null).getJSONObject("data").getBoolean("enabled"));

    gps(page).setLocationEnabled(false);
    String id = page.post("LocationSettings", "enable", null);
    // With location off, enable opens the settings dialog through an intent sender and keeps the
    // call pending.
    assertNull(page.await(id, 300));
    ShadowActivity.IntentSenderRequest dialog = shadowOf(page.activity).getLastIntentSenderRequest();
    assertNotNull(dialog);
    // While the dialog is open, another call answers at once.
    assertFalse(page.call("LocationSettings", "enable", null).getJSONObject("data").getBoolean("enabled"));
    gps(page).setLocationEnabled(true);
    // The dialog's OK result, with location now on, resolves the pending call with enabled true.
    shadowOf(page.activity).callOnActivityResult(dialog.requestCode, Activity.RESULT_OK, null);
    assertTrue(page.await(id, 1000).getJSONObject("data").getBoolean("enabled"));

    assertTrue(page.call("LocationSettings", "appSettings", null).getBoolean("success"));
    Intent details = shadowOf(page.activity).getNextStartedActivity();
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
    // appSettings opens the system details page for this app's package.
    assertEquals("package:cc.midetor.app", details.getDataString());
  }
}
