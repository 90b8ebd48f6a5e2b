/*
 * Tests RouteCheck's two schedule functions without Android services: steps gives how many checks
 * a route or zone window makes, and next gives the following check from a given moment. The
 * results of next are compared as three values: the alarm time, the step number and the start of
 * the window that step belongs to. All times are built on one fixed local Wednesday so the weekday
 * arithmetic is exact.
 */
package cc.midetor.app;

import static cc.midetor.host.Page.json;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RouteCheckTest {

  private static JSONObject zone(String time, String until) {
    return json("kind", "zone", "days", new JSONArray().put(3), "time", time, "until", until);
  }

  /** Wednesday 2026-12-16 at hh:mm, local time. */
  private static long wed(int hh, int mm) {
    // clear resets every field, including seconds and milliseconds, so the returned times compare
    // exactly.
    Calendar c = Calendar.getInstance();
    c.clear();
    c.set(2026, Calendar.DECEMBER, 16, hh, mm);
    return c.getTimeInMillis();
  }

  private static final long MIN = 60_000L, DAY = 24 * 60 * MIN;

  /**
   * A plain route always makes RouteCheck.STEPS checks; for zones, a two-hour window across
   * midnight gives 25, an empty window 1, twelve hours 49, and a start that is not hh:mm gives 1.
   */
  @Test public void stepsOfAZoneWindow() {
    assertEquals(RouteCheck.STEPS, RouteCheck.steps(json("days", new JSONArray().put(1), "time", "08:00")));
    assertEquals(25, RouteCheck.steps(zone("23:00", "01:00")));
    assertEquals(1, RouteCheck.steps(zone("10:00", "10:00")));
    assertEquals(49, RouteCheck.steps(zone("06:00", "18:00")));
    assertEquals(1, RouteCheck.steps(zone("6", "18:00")));
  }

  @Test public void nextRunOnTheRouteDays() {
    // 1 = Monday ... 7 = Sunday.
    JSONObject monday = json("days", new JSONArray().put(1), "time", "08:00");
    // From Wednesday noon the next Monday 08:00 is five days on; it is step 0, and the window
    // starts at that same time.
    assertArrayEquals(new long[] { wed(8, 0) + 5 * DAY, 0, wed(8, 0) + 5 * DAY }, RouteCheck.next(monday, wed(12, 0)));
    JSONObject sunday = json("days", new JSONArray().put(7), "time", "08:00");
    assertEquals(wed(8, 0) + 4 * DAY, RouteCheck.next(sunday, wed(12, 0))[0]);
    // A route switched off or with no days has no next run.
    assertNull(RouteCheck.next(json("on", false, "days", new JSONArray().put(3), "time", "08:00"), wed(0, 0)));
    assertNull(RouteCheck.next(json("days", new JSONArray(), "time", "08:00"), wed(0, 0)));
  }

  /**
   * At exactly 08:00 the next check is step 1 at 08:05 of the window that began at 08:00; past the
   * last step it moves to the following Wednesday; and wed(24, 30) rolls over to Thursday 00:30,
   * where the 23:00 zone's next step is 19, at 23:00 + 19 × 5 = 95 minutes.
   */
  @Test public void theStepAfterTheFiringMomentAndAcrossMidnight() {
    JSONObject wednesday = json("days", new JSONArray().put(3), "time", "08:00");
    assertArrayEquals(new long[] { wed(8, 5), 1, wed(8, 0) }, RouteCheck.next(wednesday, wed(8, 0)));
    // After the last step the next Wednesday comes.
    assertEquals(wed(8, 0) + 7 * DAY, RouteCheck.next(wednesday, wed(8, 30))[0]);
    // Wednesday 23:00 to 01:00: at Thursday 00:30 the window still runs.
    assertArrayEquals(new long[] { wed(23, 0) + 95 * MIN, 19, wed(23, 0) }, RouteCheck.next(zone("23:00", "01:00"), wed(24, 30)));
  }
}
