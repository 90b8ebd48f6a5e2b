/*
 * Checks what the main activity sets up on start: every plugin the page uses is registered on the
 * bridge, DriveLog begins empty, the screen keeps on only in a debuggable build, and a display
 * mode is chosen at the current resolution. The refresh test feeds ShadowDisplayManager a set of
 * modes before opening the page and reads the choice from the window attributes, then checks that
 * Screen.refresh picks by the same rule.
 */
package cc.midetor.app;

import static cc.midetor.host.Page.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.pm.ApplicationInfo;
import android.view.Display;
import android.view.WindowManager;

import androidx.test.core.app.ApplicationProvider;

import cc.midetor.host.Page;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowDisplayManager;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

  @Test public void mainActivityLoadsItsPluginsAndAnswersThePage() throws Exception {
    Page page = Page.open();
    // Each of the eleven ids is asserted with the id as the message, so a missing plugin is named
    // in the failure.
    for (String id : new String[] { "ExternalLinks", "LocationSettings", "Position", "Screen", "Drive",
        "Voice", "PostAlert", "Car", "DriveLog", "MyRoutes", "CarScreen" })
      assertNotNull(id, page.activity.getBridge().getPlugin(id));

    JSONObject r = page.call("DriveLog", "take", null);
    assertTrue(r.getBoolean("success"));
    assertEquals(0, r.getJSONObject("data").getJSONArray("events").length());
    // Not a debuggable build: the screen may go off.
    assertEquals(0, page.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
  }

  @Test public void debuggableBuildKeepsTheScreenOn() {
    // The flag is set on the application before the page opens, so the choice is made at start.
    ApplicationProvider.getApplicationContext().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
    Page page = Page.open();
    assertNotEquals(0, page.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
  }

  @Test public void refreshRatePicksTheHighestOrNearest60AtTheCurrentResolution() {
    Display d = ShadowDisplay.getDefaultDisplay();
    int w = d.getMode().getPhysicalWidth(), h = d.getMode().getPhysicalHeight();
    // Four modes share the current resolution, at 60, 50, 90 and 120 Hz; the 144 Hz mode is at
    // twice the size and must be passed over even though it is fastest.
    ShadowDisplayManager.setSupportedModes(d.getDisplayId(), new Display.Mode(1, w, h, 60f),
        new Display.Mode(2, w, h, 50f), new Display.Mode(3, w, h, 90f), new Display.Mode(4, w, h, 120f),
        new Display.Mode(5, w * 2, h * 2, 144f));
    Page page = Page.open();
    assertEquals(120f, page.activity.getWindow().getAttributes().preferredRefreshRate, 0);
    assertEquals(4, page.activity.getWindow().getAttributes().preferredDisplayModeId);

    // Screen.refresh goes through the same choice; 50 Hz is nearer 60 than 90 or 120.
    ShadowDisplayManager.setSupportedModes(d.getDisplayId(), new Display.Mode(2, w, h, 50f),
        new Display.Mode(3, w, h, 90f), new Display.Mode(4, w, h, 120f));
    // With high false and no 60 Hz mode, 50 Hz is 10 Hz from 60, against 30 for 90 and 60 for 120,
    // so mode 2 wins.
    assertTrue(page.call("Screen", "refresh", json("high", false)).optBoolean("success"));
    assertEquals(2, page.activity.getWindow().getAttributes().preferredDisplayModeId);
  }
}
