/*
 * Logs 302 events and checks that DriveLog's take call returns only the newest 300, each once.
 */
package cc.midetor.app;

import static org.junit.Assert.assertEquals;

import cc.midetor.host.Page;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DriveLogTest {

  @Test public void takeGivesTheLoggedEventsOnceAndKeepsTheLast300() throws Exception {
    Page page = Page.open();
    // Keys and values come in pairs: the trailing "odd" has no value and is dropped, so each data
    // object holds only "step" (length 1).
    for (int i = 0; i < 302; i++) DriveLog.add(page.activity, "route.check", "step", i, "odd");
    JSONArray events = page.call("DriveLog", "take", null).getJSONObject("data").getJSONArray("events");
    assertEquals(300, events.length());
    assertEquals("route.check", events.getJSONObject(0).getString("kind"));
    // Steps 0 and 1 fell off the front, so the list runs from step 2 to step 301.
    assertEquals(2, events.getJSONObject(0).getJSONObject("data").getInt("step"));
    assertEquals(1, events.getJSONObject(0).getJSONObject("data").length());
    assertEquals(301, events.getJSONObject(299).getJSONObject("data").getInt("step"));

    // take empties the log, so a second take returns no events.
    assertEquals(0, page.call("DriveLog", "take", null).getJSONObject("data").getJSONArray("events").length());
  }
}
