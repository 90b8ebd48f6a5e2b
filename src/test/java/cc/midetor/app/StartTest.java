package cc.midetor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import cc.midetor.host.Page;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

  @Test public void mainActivityLoadsItsPluginsAndAnswersThePage() throws Exception {
    Page page = Page.open();
    for (String id : new String[] { "ExternalLinks", "LocationSettings", "Position", "Screen", "Drive",
        "Voice", "PostAlert", "Car", "DriveLog", "MyRoutes", "CarScreen" })
      assertNotNull(id, page.activity.getBridge().getPlugin(id));

    JSONObject r = page.call("DriveLog", "take", null);
    assertTrue(r.getBoolean("success"));
    assertEquals(0, r.getJSONObject("data").getJSONArray("events").length());
  }
}
