/*
 * Exercises the MyRoutes plugin end to end under Robolectric: routes are saved and listed through
 * a Page, and checks run against a local RouteServer seeded with two incidents. Scheduled alarms
 * are read back from ShadowAlarmManager by the "id" extra of each pending intent. Firing an alarm
 * starts a check on a thread named "route-check", and its outcome shows up as a notification keyed
 * by RouteCheck.notifyId and as DriveLog events. Each test gets a fresh page and server. Teardown
 * waits for those threads before stopping the servers.
 */
package cc.midetor.app;

import static cc.midetor.host.Page.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import cc.midetor.host.Page;
import cc.midetor.host.RouteServer;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class MyRoutesTest {

  /**
   * Both ends share a latitude and are 0.02 degrees of longitude apart; incident j1 at lon 37.62
   * sits midway between them, while p1 lies off that line near the zone used in the alarm test.
   */
  private static final JSONObject A = json("lon", 37.61, "lat", 55.755), B = json("lon", 37.63, "lat", 55.755);

  private Page page;
  private RouteServer server;
  /**
   * Created only by checkAsksTheServers, so it stays null in the other tests, which is why close
   * checks it.
   */
  private HttpServer busy;
  /**
   * Handed to RouteServer at start; the alarm test appends j2 later and expects the next check to
   * report it.
   */
  private final JSONArray incidents = new JSONArray()
      .put(json("id", "j1", "lon", 37.62, "lat", 55.7551, "level", "hard", "text", "Стоят на Тверской"))
      .put(json("id", "p1", "lon", 37.60, "lat", 55.74, "level", "maybe", "text", "Под вопросом у моста"));

  @Before public void open() throws Exception {
    page = Page.open();
    // Port 0 lets the system pick a free port, read back through server.port(); "tok" is the token
    // this server accepts, and the tests expect any other token to fail as not logged in.
    server = RouteServer.start(0, "tok", incidents);
  }

  /**
   * Each route-check thread is joined for at most five seconds, and join only waits, so a thread
   * still running after that does not fail the test; stopping the servers comes after the wait so
   * a late check still finds them up.
   */
  @After public void close() throws InterruptedException {
    // A check still running would schedule into the next test's Robolectric.
    for (Thread t : Thread.getAllStackTraces().keySet())
      if (t.getName().startsWith("route-check")) t.join(5000);
    server.stop();
    if (busy != null) busy.stop(0);
  }

  /**
   * Every route runs from A to B; the name is the id prefixed with the same word each time.
   */
  private static JSONObject route(String id, boolean on, JSONArray days, String time) {
    return json("id", id, "name", "Маршрут " + id, "on", on, "days", days, "time", time, "from", A, "to", B);
  }

  /**
   * Days 1 to 7, which RouteCheckTest's convention maps to Monday through Sunday, so the route is
   * due every day.
   */
  private static JSONArray all() {
    return new JSONArray().put(1).put(2).put(3).put(4).put(5).put(6).put(7);
  }

  /**
   * Saving asserts success, so a rejected payload fails at the call and not at a later lookup.
   */
  private void save(JSONObject... routes) {
    JSONArray arr = new JSONArray();
    for (JSONObject r : routes) arr.put(r);
    assertTrue(page.call("MyRoutes", "save", json("routes", arr)).optBoolean("success"));
  }

  /**
   * The server URLs keep their order; checkAsksTheServers relies on this by putting the failing
   * server first and the working one second.
   */
  private void auth(String token, String... servers) {
    JSONArray s = new JSONArray();
    for (String url : servers) s.put(url);
    page.call("MyRoutes", "auth", json("token", token, "servers", s));
  }

  private String url() {
    return "http://127.0.0.1:" + server.port();
  }

  private static ShadowAlarmManager alarms(Context ctx) {
    return shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE));
  }

  private List<String> scheduled() {
    return scheduled(page.activity);
  }

  /**
   * The context matters because the application context's AlarmManager shadow is kept apart from
   * the activity's, so alarms set by a background run only appear when asked through it.
   */
  private static List<String> scheduled(Context ctx) {
    List<String> ids = new ArrayList<>();
    for (ShadowAlarmManager.ScheduledAlarm a : alarms(ctx).getScheduledAlarms())
      ids.add(shadowOf(a.operation).getSavedIntent().getStringExtra("id"));
    return ids;
  }

  /** The route's next alarm goes off. */
  private static void fire(Context ctx, String id) {
    // Fires every scheduled alarm whose saved intent carries this id, not only the first.
    ShadowAlarmManager am = alarms(ctx);
    for (ShadowAlarmManager.ScheduledAlarm a : am.getScheduledAlarms())
      if (id.equals(shadowOf(a.operation).getSavedIntent().getStringExtra("id"))) am.fireAlarm(a);
  }

  private Notification shown(String id) {
    NotificationManager nm = (NotificationManager) page.activity.getSystemService(Context.NOTIFICATION_SERVICE);
    // Returns null when no notification with the route's id is posted, which the tests use both to
    // wait for one and to check that none was shown.
    return shadowOf(nm).getNotification(RouteCheck.notifyId(id));
  }

  /**
   * Only the enabled route r1 gets an alarm, due in the future at 08:30 on a weekday; saving again
   * with r1 off and r2 absent leaves no alarms, so a save replaces the whole set.
   */
  @Test public void saveListAndTheNextAlarms() throws Exception {
    JSONArray weekdays = new JSONArray().put(1).put(2).put(3).put(4).put(5);
    save(route("r1", true, weekdays, "08:30"), route("r2", false, weekdays, "09:00"));
    JSONArray listed = page.call("MyRoutes", "list", null).getJSONObject("data").getJSONArray("routes");
    assertEquals(2, listed.length());
    assertEquals("r2", listed.getJSONObject(1).getString("id"));

    // Taken before the id check; the next line proves it is the only alarm, so index 0 is r1's.
    ShadowAlarmManager.ScheduledAlarm a = alarms(page.activity).getScheduledAlarms().get(0);
    assertEquals(List.of("r1"), scheduled());
    Calendar at = Calendar.getInstance();
    at.setTimeInMillis(a.triggerAtTime);
    assertEquals(8, at.get(Calendar.HOUR_OF_DAY));
    assertEquals(30, at.get(Calendar.MINUTE));
    assertTrue(at.get(Calendar.DAY_OF_WEEK) != Calendar.SATURDAY && at.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY);
    assertTrue(a.triggerAtTime > System.currentTimeMillis());

    save(route("r1", false, weekdays, "08:30"));
    assertEquals(List.of(), scheduled());
  }

  /**
   * Walks the check outcomes in order: not logged in, a 503 server followed by a working one, an
   * unknown id, only the 503 server, a wrong token, and an address with nothing listening.
   */
  @Test public void checkAsksTheServers() throws Exception {
    save(route("r1", true, all(), "08:30"));
    JSONObject r = page.await(page.post("MyRoutes", "check", json("id", "r1")), 5000);
    assertEquals("Войдите в Midetor — иначе маршруты не проверить", r.getJSONObject("error").getString("message"));

    // A second server that answers 503 with a JSON error body, used to show that a failing server
    // is passed over when another follows and that its message is reported when it is the only
    // one.
    busy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    busy.createContext("/", ex -> {
      byte[] b = "{\"error\":\"Перегрузка\"}".getBytes("UTF-8");
      ex.sendResponseHeaders(503, b.length);
      ex.getResponseBody().write(b);
      ex.close();
    });
    busy.start();
    String down = "http://127.0.0.1:" + busy.getAddress().getPort();
    auth("tok", down, url());
    JSONObject d = page.await(page.post("MyRoutes", "check", json("id", "r1")), 5000).getJSONObject("data");
    assertEquals("hard", d.getString("level"));
    assertEquals("Стоят на Тверской", d.getString("text"));

    // A missing route is answered through the synchronous call, without awaiting a posted request.
    r = page.call("MyRoutes", "check", json("id", "nope"));
    assertEquals("Маршрута нет", r.getJSONObject("error").getString("message"));
    auth("tok", down);
    assertEquals("Перегрузка", page.await(page.post("MyRoutes", "check", json("id", "r1")), 5000)
        .getJSONObject("error").getString("message"));
    auth("wrong", url());
    assertEquals("Войдите в Midetor — иначе маршруты не проверить",
        page.await(page.post("MyRoutes", "check", json("id", "r1")), 5000).getJSONObject("error").getString("message"));
    // Port 1 on loopback is expected to refuse the connection, which the plugin reports as no
    // connection.
    auth("tok", "http://127.0.0.1:1");
    assertEquals("Нет связи", page.await(page.post("MyRoutes", "check", json("id", "r1")), 5000)
        .getJSONObject("error").getString("message"));
  }

  /**
   * The zone z1 is centred near incident p1 ("maybe"), while the route r1 passes j1 ("hard"); the
   * route's notification goes to channel "routes" and the zone's to "routes_quiet", and both
   * checks log a route.check event.
   */
  @Test public void alarmChecksNotifiesLogsAndSchedulesTheNext() throws Exception {
    auth("tok", url());
    save(route("r1", true, all(), "08:30"),
        json("id", "z1", "kind", "zone", "name", "Мост", "days", all(), "time", "08:30", "until", "08:40",
            "at", json("lon", 37.60, "lat", 55.7401), "radiusM", 500));
    // One at a time: Robolectric's notification and alarm managers are not safe across threads.
    fire(page.activity, "r1");
    page.waitFor(() -> shown("r1") != null);
    fire(page.activity, "z1");
    // The run schedules through the application's context, whose AlarmManager Robolectric keeps apart.
    page.waitFor(() -> shown("z1") != null && scheduled(page.activity.getApplicationContext()).size() == 2);
    Notification n = shown("r1");
    assertEquals("routes", n.getChannelId());
    assertEquals("Стоят на Тверской", n.extras.getString(Notification.EXTRA_TEXT));
    assertEquals("routes_quiet", shown("z1").getChannelId());
    JSONArray log = page.call("DriveLog", "take", null).getJSONObject("data").getJSONArray("events");
    assertEquals("route.check", log.getJSONObject(0).getString("kind"));
    // Compared as sets because the two log events may come in either order.
    assertEquals(java.util.Set.of("hard", "maybe"), java.util.Set.of(log.getJSONObject(0).getJSONObject("data")
        .getString("level"), log.getJSONObject(1).getJSONObject("data").getString("level")));

    // Swiped away: the same jam stays hidden, a new one shows again.
    n.deleteIntent.send();
    // Cancelling through the manager as well removes the notification from Robolectric's list,
    // since the delete intent alone does not.
    NotificationManager nm = (NotificationManager) page.activity.getSystemService(Context.NOTIFICATION_SERVICE);
    nm.cancel(RouteCheck.notifyId("r1"));
    page.settle();
    fire(page.activity.getApplicationContext(), "r1");
    // Expects take to return only events not taken before, so exactly one event means the new r1
    // check finished while the same jam stayed hidden.
    page.waitFor(() -> page.call("DriveLog", "take", null).optJSONObject("data").optJSONArray("events").length() == 1);
    assertNull(shown("r1"));
    // j2 at lon 37.625 lies on the A to B line, so it is a new jam and must be shown despite the
    // earlier swipe.
    incidents.put(json("id", "j2", "lon", 37.625, "lat", 55.755, "level", "hard", "text", "Авария"));
    fire(page.activity.getApplicationContext(), "r1");
    page.waitFor(() -> shown("r1") != null);
  }

  /**
   * The check broadcast is sent straight to RouteAlarm with a step number: step 0 logs an event
   * but shows nothing, and only the last step, STEPS - 1, tells the user the check failed.
   */
  @Test public void noConnectionIsToldOnlyOnTheLastStep() throws Exception {
    auth("tok", "http://127.0.0.1:1");
    save(route("r1", true, all(), "08:30"));
    // The base time the steps are counted from; both broadcasts share it so they belong to one
    // run.
    long base = System.currentTimeMillis();
    Intent check = new Intent(page.activity, RouteAlarm.class).setAction(RouteCheck.ACTION_CHECK)
        .putExtra("id", "r1").putExtra("base", base);
    page.activity.sendBroadcast(new Intent(check).putExtra("step", 0));
    page.waitFor(() -> page.call("DriveLog", "take", null).optJSONObject("data").optJSONArray("events").length() == 1);
    assertNull(shown("r1"));
    page.activity.sendBroadcast(new Intent(check).putExtra("step", RouteCheck.STEPS - 1));
    page.waitFor(() -> shown("r1") != null);
    assertEquals("Не получилось проверить: нет связи", shown("r1").extras.getString(Notification.EXTRA_TEXT));
  }

  /**
   * The "exact" answer follows the shadow's exact-alarm permission, and askExact opens the system
   * screen for that permission with this app's package as data.
   */
  @Test public void exactAlarms() throws Exception {
    ShadowAlarmManager.setCanScheduleExactAlarms(false);
    assertFalse(page.call("MyRoutes", "exact", null).getJSONObject("data").getBoolean("exact"));
    ShadowAlarmManager.setCanScheduleExactAlarms(true);
    assertTrue(page.call("MyRoutes", "exact", null).getJSONObject("data").getBoolean("exact"));
    assertTrue(page.call("MyRoutes", "askExact", null).getBoolean("success"));
    Intent i = shadowOf(page.activity).getNextStartedActivity();
    assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, i.getAction());
    assertEquals("package:cc.midetor.app", i.getDataString());
  }

  /**
   * A notification intent carrying a route and a spot is delivered once on a cold start; taking it
   * also cancels that route's notification, and a later intent to the running activity arrives as
   * an "open" event instead.
   */
  @Test public void routeOpenedFromItsNotification() throws Exception {
    Intent open = new Intent(page.activity, MainActivity.class)
        .putExtra(RouteCheck.EXTRA_ROUTE, "r1").putExtra(RouteCheck.EXTRA_SPOT, "j1");
    NotificationManager nm = (NotificationManager) page.activity.getSystemService(Context.NOTIFICATION_SERVICE);
    nm.notify(RouteCheck.notifyId("r1"), new Notification.Builder(page.activity, "routes").build());
    // Destroying the first activity makes the next Page.open a cold start that receives the intent
    // at launch.
    page.controller.pause().stop().destroy();

    Page cold = Page.open(new Intent(open));
    JSONObject d = cold.call("MyRoutes", "takeOpen", null).getJSONObject("data");
    assertEquals("r1", d.getString("id"));
    assertEquals("j1", d.getString("spot"));
    assertNull(shadowOf(nm).getNotification(RouteCheck.notifyId("r1")));
    // A second take finds nothing, so the opened route is handed over only once.
    assertTrue(cold.call("MyRoutes", "takeOpen", null).getJSONObject("data").isNull("id"));

    String opens = cold.listen("MyRoutes", "open");
    // Only the route extra is replaced; the spot j1 carries over from the copied intent.
    cold.controller.newIntent(new Intent(open).putExtra(RouteCheck.EXTRA_ROUTE, "r2"));
    JSONObject e = cold.await(opens, 1000).getJSONObject("data");
    assertEquals("r2", e.getString("id"));
    assertEquals("j1", e.getString("spot"));
  }
}
