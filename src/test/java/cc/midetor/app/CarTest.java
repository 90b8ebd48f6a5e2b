/*
 * Robolectric tests for the car side: the car app service and its session, the plain-colour map
 * surface, the navigation screen built from page state, and the CarScreen bridge between page and
 * car screen. Every test starts with the bridge's static instance and lastNav cleared, so the car
 * code sees no running phone app. The session test reaches CarScreenService through its binder and
 * a SessionController. The screen tests call CarScreenNav.update directly and read the
 * NavigationTemplate it builds. The last test goes through an open Page, so state arrives through
 * the plugin call and events return to page listeners.
 */
package cc.midetor.app;

import static cc.midetor.host.Page.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.IBinder;
import android.view.Surface;

import androidx.car.app.CarAppService;
import androidx.car.app.HandshakeInfo;
import androidx.car.app.ICarApp;
import androidx.car.app.IOnDoneCallback;
import androidx.car.app.OnDoneCallback;
import androidx.car.app.SurfaceCallback;
import androidx.car.app.SurfaceContainer;
import androidx.car.app.model.Action;
import androidx.car.app.model.Distance;
import androidx.car.app.navigation.model.Maneuver;
import androidx.car.app.navigation.model.MessageInfo;
import androidx.car.app.navigation.model.NavigationTemplate;
import androidx.car.app.navigation.model.RoutingInfo;
import androidx.car.app.serialization.Bundleable;
import androidx.car.app.testing.ScreenController;
import androidx.car.app.testing.SessionController;
import androidx.car.app.testing.TestAppManager;
import androidx.car.app.testing.TestCarContext;
import androidx.car.app.testing.navigation.TestNavigationManager;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;
import androidx.test.core.app.ApplicationProvider;

import cc.midetor.host.Page;

import com.getcapacitor.JSObject;


import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * Native graphics mode makes Canvas draw into real Bitmap pixels, so the map colour can be read
 * back with getPixel.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CarTest {

  private Application app;
  private TestCarContext ctx;

  /**
   * CarScreen keeps its state in static fields, which outlive a test in the same JVM. A null
   * instance makes alive() false, as if the page were not running. A null lastNav stops a screen
   * built here from starting with a state left by another test.
   */
  @Before public void phoneAppNotRunning() {
    // The field is private, so it is set by reflection.
    ReflectionHelpers.setStaticField(CarScreen.class, "instance", null);
    CarScreen.lastNav = null;
    app = ApplicationProvider.getApplicationContext();
    ctx = TestCarContext.createCarContext(app);
  }

  /** A surface whose pixels can be read back, as the host's screen. */
  private static final class Screen extends Surface {
    /**
     * A 4×4 bitmap stands for the screen; any pixel shows the single colour CarScreenMap paints.
     */
    final Bitmap pixels = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
    /**
     * CarScreenMap.draw unlocks in a finally block, so each draw that got past its early checks
     * adds exactly one post.
     */
    int posts;
    @Override public boolean isValid() { return true; }
    @Override public Canvas lockCanvas(Rect dirty) { return new Canvas(pixels); }
    @Override public void unlockCanvasAndPost(Canvas c) { posts++; }
  }

  /**
   * Reads the JSON text the drive log keeps under "events" in the "drivelog" preferences, or "[]"
   * when nothing was logged; assertions search it for substrings.
   */
  private String log() {
    return app.getSharedPreferences("drivelog", Context.MODE_PRIVATE).getString("events", "[]");
  }

  /**
   * Checks the session life cycle: app info over the binder, the map handed to the host, the phone
   * app opened, day and night colours, and nothing drawn after the session ends.
   */
  @Test public void sessionHandsTheMapToTheHostAndOpensThePhoneApp() throws Exception {
    // A car host binds the service and first asks for the app's info.
    IBinder binder = Robolectric.setupService(CarScreenService.class).onBind(new Intent(CarAppService.SERVICE_INTERFACE));
    // A one-element array lets the anonymous callback set a flag the test can read.
    boolean[] info = { false };
    ICarApp.Stub.asInterface(binder).getAppInfo(new IOnDoneCallback.Stub() {
      @Override public void onSuccess(Bundleable response) { info[0] = true; }
      @Override public void onFailure(Bundleable response) { }
    });
    // Runs the work waiting on the main looper, so the reply has reached the callback before the
    // flag is checked.
    ShadowLooper.idleMainLooper();
    assertTrue(info[0]);

    SessionController session = new SessionController(new CarScreenService.Car(), ctx, new Intent());
    session.moveToState(Lifecycle.State.CREATED);
    SurfaceCallback map = ctx.getCarService(TestAppManager.class).getSurfaceCallback();
    // The surface callback registered with the app manager is the same object the bridge keeps in
    // CarScreen.map.
    assertSame(CarScreen.map, map);
    // Because the setup leaves instance null, the session logs auto.in with app false and then
    // starts MainActivity on the phone.
    assertTrue(log().contains("\"kind\":\"auto.in\",\"data\":{\"app\":false}"));
    Intent open = shadowOf(app).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());

    Screen screen = new Screen();
    map.onSurfaceAvailable(new SurfaceContainer(screen, 4, 4, 160));
    // First draw, post 1: the day colour equals the DAY constant of CarScreenMap.
    assertEquals(0xFFE8EAED, screen.pixels.getPixel(0, 0));
    RuntimeEnvironment.setQualifiers("+night");
    // The night qualifier plus a car configuration change switch the map to dark and draw again
    // (post 2) in R.color.windowDark.
    session.getSession().onCarConfigurationChanged(ctx.getResources().getConfiguration());
    assertEquals(ContextCompat.getColor(app, R.color.windowDark), screen.pixels.getPixel(0, 0));
    map.onVisibleAreaChanged(new Rect(0, 0, 4, 4));
    // A visible-area change redraws once more, so the count reaches 3.
    assertEquals(3, screen.posts);

    session.moveToState(Lifecycle.State.DESTROYED);
    assertTrue(log().contains("auto.out"));
    // Ending the session logs auto.out and clears CarScreen.map.
    assertNull(CarScreen.map);
    map.onSurfaceAvailable(new SurfaceContainer(screen, 4, 4, 160));
    // The map was released, so a new surface does not draw and the count stays 3.
    assertEquals(3, screen.posts);
  }

  /**
   * Page state for route mode: destination "Дом", 2345 m and 600 s left, a step with the given dir
   * and distance inM, and a "then" step at roundabout exit 3. The JSON goes through toString to
   * become a JSObject.
   */
  private static JSObject route(String dir, double inM) throws Exception {
    return new JSObject(json("mode", "route", "to", "Дом", "remainM", 2345, "remainS", 600,
        "step", json("text", "Поверните", "street", "Тверская", "dir", dir, "inM", inM, "exit", 2,
            "then", json("dir", "roundabout", "exit", 3))).toString());
  }

  /**
   * Route mode puts RoutingInfo in the template, while the other modes put MessageInfo; a wrong
   * cast fails the test.
   */
  private static RoutingInfo routing(CarScreenNav nav) {
    return (RoutingInfo) ((NavigationTemplate) nav.onGetTemplate()).getNavigationInfo();
  }

  private static MessageInfo message(CarScreenNav nav) {
    return (MessageInfo) ((NavigationTemplate) nav.onGetTemplate()).getNavigationInfo();
  }

  /**
   * The template's single button is read as the first action of its action strip.
   */
  private static Action action(CarScreenNav nav) {
    return ((NavigationTemplate) nav.onGetTemplate()).getActionStrip().getActions().get(0);
  }

  @Test public void navigationScreenMirrorsThePhone() throws Exception {
    ctx.updateHandshakeInfo(new HandshakeInfo("host", 4));
    CarScreenNav nav = new CarScreenNav(ctx);
    ScreenController screen = new ScreenController(nav).moveToState(Lifecycle.State.RESUMED);
    TestNavigationManager nm = ctx.getCarService(TestNavigationManager.class);

    // Before any state, the button reads "Поехали" and the message says the phone app is opening.
    assertEquals("Поехали", action(nav).getTitle().toString());
    assertEquals("Открываю Midetor на телефоне", message(nav).getText().toString());
    // Eight seconds on: the redraw comes, and the screen's clock has moved on as much.
    ShadowLooper.idleMainLooper(8, java.util.concurrent.TimeUnit.SECONDS);
    // The message text depends on the time since the screen was made, so since is moved back the
    // same 8000 ms.
    ReflectionHelpers.setField(nav, "since", System.currentTimeMillis() - 8000);
    assertEquals("Откройте Midetor на телефоне", message(nav).getText().toString());

    nav.update(route("left", 430));
    nav.update(route("left", 430));
    // Two equal route updates start navigation once but send a trip for each update.
    assertEquals(1, nm.getNavigationStartedCount());
    assertEquals(2, nm.getTripsSent().size());
    RoutingInfo r = routing(nav);
    // The cue joins the step text and the street with " · ".
    assertEquals("Поверните · Тверская", r.getCurrentStep().getCue().toString());
    assertEquals("Тверская", r.getCurrentStep().getRoad().toString());
    assertEquals(Maneuver.TYPE_TURN_NORMAL_LEFT, r.getCurrentStep().getManeuver().getType());
    // 430 m is shown as 450 m; see the rounding table in maneuversAndDistances.
    assertEquals(450, r.getCurrentDistance().getDisplayDistance(), 0);
    assertEquals(34, r.getNextStep().getManeuver().getType());
    assertEquals(3, r.getNextStep().getManeuver().getRoundaboutExitNumber());
    // In route mode the button changes to "Завершить".
    assertEquals("Завершить", action(nav).getTitle().toString());
    Distance left = ((NavigationTemplate) nav.onGetTemplate()).getDestinationTravelEstimate().getRemainingDistance();
    // 2345 m left is shown as 2.345 km, in the unit with one decimal.
    assertEquals(2.345, left.getDisplayDistance(), 1e-9);
    assertEquals(Distance.UNIT_KILOMETERS_P1, left.getDisplayUnit());

    nav.update(new JSObject(json("mode", "free", "street", "Тверская",
        "warn", json("id", "w1", "title", "Пост", "sub", "500 м", "color", "yellow")).toString()));
    nav.update(new JSObject(json("mode", "free", "warn", json("id", "w1", "title", "Пост", "sub", "400 м")).toString()));
    // Leaving route mode ends navigation once. The second warning has the same id w1 and raises no
    // second toast, so the one toast keeps the first text, "Пост · 500 м". The warning's title
    // heads the message.
    assertEquals(1, nm.getNavigationEndedCount());
    assertEquals(1, ctx.getCarService(TestAppManager.class).getToastsShown().size());
    assertEquals("Пост · 500 м", ctx.getCarService(TestAppManager.class).getToastsShown().get(0).toString());
    assertEquals("Пост", message(nav).getTitle().toString());
    nav.update(new JSObject(json("mode", "free", "notice", json("id", "n1", "title", "Камера")).toString()));
    // A notice with a new id, n1, takes the title and raises a second toast.
    assertEquals("Камера", message(nav).getTitle().toString());
    assertEquals(2, ctx.getCarService(TestAppManager.class).getToastsShown().size());
    nav.update(new JSObject(json("mode", "free", "street", "Тверская").toString()));
    // With no warning or notice, the street becomes the title.
    assertEquals("Тверская", message(nav).getTitle().toString());
    nav.update(new JSObject(json("mode", "off", "why", "Нет GPS").toString()));
    // In off mode the title is the "why" text.
    assertEquals("Нет GPS", message(nav).getTitle().toString());

    nav.update(route("right", 430));
    screen.moveToState(Lifecycle.State.DESTROYED);
    // Destroying the screen during a route ends navigation a second time and clears CarScreen.nav.
    assertEquals(2, nm.getNavigationEndedCount());
    assertNull(CarScreen.nav);
  }

  @Test public void maneuversAndDistances() throws Exception {
    CarScreenNav nav = new CarScreenNav(ctx);
    // Each direction is paired by index with a maneuver type and a drawable; "up", which matches
    // none of the turns, falls to straight.
    String[] dirs = { "left", "right", "slight-left", "slight-right", "sharp-left", "sharp-right", "uturn", "arrive", "roundabout", "up" };
    int[] types = { Maneuver.TYPE_TURN_NORMAL_LEFT, Maneuver.TYPE_TURN_NORMAL_RIGHT, Maneuver.TYPE_TURN_SLIGHT_LEFT,
        Maneuver.TYPE_TURN_SLIGHT_RIGHT, Maneuver.TYPE_TURN_SHARP_LEFT, Maneuver.TYPE_TURN_SHARP_RIGHT,
        Maneuver.TYPE_U_TURN_LEFT, Maneuver.TYPE_DESTINATION, Maneuver.TYPE_ROUNDABOUT_ENTER_AND_EXIT_CCW, Maneuver.TYPE_STRAIGHT };
    int[] icons = { R.drawable.car_turn_left, R.drawable.car_turn_right, R.drawable.car_turn_slight_left,
        R.drawable.car_turn_slight_right, R.drawable.car_turn_sharp_left, R.drawable.car_turn_sharp_right,
        R.drawable.car_turn_uturn, R.drawable.car_turn_arrive, R.drawable.car_turn_roundabout, R.drawable.car_turn_straight };
    for (int i = 0; i < dirs.length; i++) {
      nav.update(route(dirs[i], 430));
      Maneuver m = routing(nav).getCurrentStep().getManeuver();
      assertEquals(dirs[i], types[i], m.getType());
      assertEquals(dirs[i], icons[i], m.getIcon().getIcon().getResId());
    }
    // Rows are input metres, shown value and unit: 3→10 and 37→40 round up to tens, 430→450 rounds
    // up to fifties, 999 shows as 1000 m, 2345 as 2.345 km with one decimal, and 12000 as 12 km.
    double[][] rounding = { { 3, 10, Distance.UNIT_METERS }, { 37, 40, Distance.UNIT_METERS }, { 430, 450, Distance.UNIT_METERS },
        { 999, 1000, Distance.UNIT_METERS }, { 2345, 2.345, Distance.UNIT_KILOMETERS_P1 }, { 12000, 12, Distance.UNIT_KILOMETERS } };
    for (double[] c : rounding) {
      nav.update(route("left", c[0]));
      Distance d = routing(nav).getCurrentDistance();
      assertEquals(c[1], d.getDisplayDistance(), 1e-9);
      assertEquals((int) c[2], d.getDisplayUnit());
    }
  }

  private static void click(Action a) {
    // The click reaches the screen through the main looper, so the looper is run before the test
    // checks what the click did.
    a.getOnClickDelegate().sendClick(new OnDoneCallback() {});
    ShadowLooper.idleMainLooper();
  }

  @Test public void pageAndCarScreenTalkThroughCarScreen() throws Exception {
    Page page = Page.open();
    String actions = page.listen("CarScreen", "action"), sessions = page.listen("CarScreen", "session");
    CarScreenService.Car car = new CarScreenService.Car();
    SessionController session = new SessionController(car, ctx, new Intent()).moveToState(Lifecycle.State.CREATED);
    // With a Page open, the bridge is alive: starting the session sends "session" with on true to
    // the page.
    assertTrue(page.await(sessions, 1000).getJSONObject("data").getBoolean("on"));
    // With the phone app already running, no activity is started.
    assertNull(shadowOf(app).getNextStartedActivity());

    CarScreenNav nav = (CarScreenNav) car.onCreateScreen(new Intent());
    new ScreenController(nav).moveToState(Lifecycle.State.RESUMED);
    // With the page running, a fresh screen shows no message info, unlike the "opening" text seen
    // in navigationScreenMirrorsThePhone.
    assertTrue(message(nav) == null);
    page.call("CarScreen", "update", route("left", 430));
    // update posts to the main thread, so the test settles before it reads the screen.
    page.settle();
    assertEquals("Поверните · Тверская", routing(nav).getCurrentStep().getCue().toString());
    assertEquals(1, ctx.getCarService(TestNavigationManager.class).getNavigationStartedCount());

    click(action(nav));
    // Both the "Завершить" click and the host's onStopNavigation send the page an "action" event
    // of kind "stop".
    assertEquals("stop", page.await(actions, 1000).getJSONObject("data").getString("kind"));
    ctx.getCarService(TestNavigationManager.class).getNavigationManagerCallback().onStopNavigation();
    assertEquals("stop", page.await(actions, 1000).getJSONObject("data").getString("kind"));

    // A screen created later starts from the last state; "Поехали" goes to the page.
    CarScreenNav later = new CarScreenNav(ctx);
    assertEquals("Поверните · Тверская", routing(later).getCurrentStep().getCue().toString());
    page.call("CarScreen", "update", new JSONObject().put("mode", "off"));
    page.settle();
    click(action(later));
    assertEquals("free", page.await(actions, 1000).getJSONObject("data").getString("kind"));

    session.moveToState(Lifecycle.State.DESTROYED);
    // Ending the session sends "session" with on false.
    assertFalse(page.await(sessions, 1000).getJSONObject("data").getBoolean("on"));
  }
}
