/*
 * Mirrors the navigation state that the phone pushes as a JSObject onto an Android Auto navigation
 * template. The constructor registers with NavigationManager, publishes itself as CarScreen.nav,
 * replays CarScreen.lastNav if one arrived earlier, and schedules one redraw after OPEN_MS when
 * the phone is not alive. Each update() stores the state and reports start or end of navigation to
 * the host only when the "route" mode flips. In route mode it also pushes a Trip, raises each new
 * alert once, then invalidates. onGetTemplate() rebuilds the template from that same stored state,
 * and the destroy observer ends navigation and detaches everything.
 */
package cc.midetor.app;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.car.app.AppManager;
import androidx.car.app.CarContext;
import androidx.car.app.CarToast;
import androidx.car.app.Screen;
import androidx.car.app.model.Action;
import androidx.car.app.model.ActionStrip;
import androidx.car.app.model.Alert;
import androidx.car.app.model.CarIcon;
import androidx.car.app.model.CarText;
import androidx.car.app.model.DateTimeWithZone;
import androidx.car.app.model.Distance;
import androidx.car.app.model.Template;
import androidx.car.app.navigation.NavigationManager;
import androidx.car.app.navigation.NavigationManagerCallback;
import androidx.car.app.navigation.model.Destination;
import androidx.car.app.navigation.model.Maneuver;
import androidx.car.app.navigation.model.MessageInfo;
import androidx.car.app.navigation.model.NavigationTemplate;
import androidx.car.app.navigation.model.RoutingInfo;
import androidx.car.app.navigation.model.Step;
import androidx.car.app.navigation.model.TravelEstimate;
import androidx.car.app.navigation.model.Trip;
import androidx.car.app.versioning.CarAppApiLevels;
import androidx.core.graphics.drawable.IconCompat;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.getcapacitor.JSObject;

import java.util.TimeZone;

/** Навигационный экран машины. Отражаем состояние, которое ведёт телефон (CarScreen.lastNav):
  * текущий шаг, следующий манёвр, прибытие, тревоги, приглашение открыть приложение на телефоне. */
class CarScreenNav extends Screen {

  /**
   * Drives both the delayed invalidate in the constructor and the early check in onGetTemplate, so
   * the redraw after this delay is the first one that shows the "open on phone" wording.
   */
  private static final long OPEN_MS = 8000L; // сколько ждём телефон, прежде чем сменить приглашение

  private final NavigationManager nm;
  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * Fixed at construction; compared with OPEN_MS on every redraw.
   */
  private final long since = System.currentTimeMillis(); // когда экран создан

  private JSObject nav; // текущее состояние от телефона
  /**
   * Tracks what was last reported to NavigationManager, so navigationStarted and navigationEnded
   * are called only on transitions, never twice in a row.
   */
  private boolean navigating; // включён режим активной навигации Android Auto
  /**
   * Hold the last id seen, not the last id shown: a state without warn resets it to null, so the
   * same id coming back later alerts again.
   */
  private String shownWarn, shownNotice; // не повторять одну тревогу дважды
  /**
   * Pre-incremented before each alert, so the first alert gets id 1 and every later one a new id.
   */
  private int alertId;

  CarScreenNav(CarContext ctx) {
    super(ctx);
    nm = ctx.getCarService(NavigationManager.class);
    nm.setNavigationManagerCallback(new NavigationManagerCallback() {
      @Override public void onStopNavigation() {
        // «завершить» на экране машины = остановить ведение в телефоне
        CarScreen.act("stop");
      }
    });
    CarScreen.nav = this; // на экране, который показан (телефон пришлёт на него)

    getLifecycle().addObserver(new DefaultLifecycleObserver() {
      @Override public void onDestroy(@NonNull LifecycleOwner owner) {
        // экрана нет → завершить навигацию и снять обработчики
        if (navigating) nm.navigationEnded();
        navigating = false;
        nm.clearNavigationManagerCallback();
        // Clears the shared reference only if no newer screen has replaced it, so a successor
        // stays registered.
        if (CarScreen.nav == CarScreenNav.this) CarScreen.nav = null;
        // Drops the pending delayed invalidate so it cannot fire on a destroyed screen.
        main.removeCallbacksAndMessages(null);
      }
    });

    // телефон прислал состояние до того, как экран появился → досыпаем
    if (CarScreen.lastNav != null) update(CarScreen.lastNav);

    // телефон не подключён → ждём OPEN_MS, потом перерисовываемся (покажется «открой телефон»)
    if (!CarScreen.alive()) main.postDelayed(this::invalidate, OPEN_MS);
  }

  /**
   * Missing state or a missing "mode" key both read as "off", so a non-"off" mode implies nav is
   * non-null.
   */
  private String mode() { return nav == null ? "off" : nav.getString("mode", "off"); }

  /** Приходит при каждом «шаге» телефона: подхватить состояние, сверить режим, послать тревоги, перерисоваться. */
  void update(JSObject newNav) {
    nav = newNav;

    // Example: "off"→"route" calls navigationStarted, "route"→"free" calls navigationEnded, and
    // "route"→"route" calls neither.
    boolean shouldNavigate = "route".equals(mode());
    if (shouldNavigate != navigating) {
      if (shouldNavigate) nm.navigationStarted(); else nm.navigationEnded();
      navigating = shouldNavigate;
    }
    if (navigating) {
      // trip() returns null unless the state has a step and both remaining values, in which case
      // the host keeps its previous trip.
      Trip trip = trip(); if (trip != null) nm.updateTrip(trip);
    }

    // тревоги показываем один раз на каждый новый id
    JSObject warn = nav.getJSObject("warn");
    String warnId = warn == null ? null : warn.getString("id");
    // A null id never alerts; an equal id is skipped, so resending the same state every step does
    // not repeat the alert.
    if (warnId != null && !warnId.equals(shownWarn))
      alert(warn.getString("title", ""), warn.getString("sub", ""), warn.getString("color", "red"));
    shownWarn = warnId;

    JSObject notice = nav.getJSObject("notice");
    String noticeId = notice == null ? null : notice.getString("id");
    if (noticeId != null && !noticeId.equals(shownNotice))
      alert(notice.getString("title", ""), notice.getString("sub", ""), "red");
    shownNotice = noticeId;

    // Only schedules onGetTemplate; the template is rebuilt from the nav just stored.
    invalidate(); // экран перерисовать
  }

  @NonNull @Override public Template onGetTemplate() {
    NavigationTemplate.Builder b = new NavigationTemplate.Builder();
    String mode = mode();

    // без режима — «Поехали», иначе «Завершить»; действие уходит телефону
    Action action = "off".equals(mode)
        ? new Action.Builder().setTitle("Поехали").setOnClickListener(() -> CarScreen.act("free")).build()
        : new Action.Builder().setTitle("Завершить").setOnClickListener(() -> CarScreen.act("stop")).build();
    b.setActionStrip(new ActionStrip.Builder().addAction(action).build());

    // Here mode() returned "route", so nav is non-null; a missing step still leaves the travel
    // estimate in place.
    if ("route".equals(mode)) {
      JSObject st = nav.getJSObject("step");
      if (st != null) {
        RoutingInfo.Builder ri = new RoutingInfo.Builder()
            .setCurrentStep(step(st), distance(st.optDouble("inM", 0)));
        JSObject then = st.getJSObject("then");
        if (then != null) ri.setNextStep(new Step.Builder("Затем").setManeuver(maneuver(then)).build());
        b.setNavigationInfo(ri.build());
      }
      TravelEstimate te = estimate();
      if (te != null) b.setDestinationTravelEstimate(te);
    } else if ("free".equals(mode)) {
      // warn wins over notice; unlike update(), this shows it on every redraw for as long as the
      // phone keeps sending it, regardless of id.
      JSObject alert = nav.getJSObject("warn"); if (alert == null) alert = nav.getJSObject("notice");
      if (alert != null) b.setNavigationInfo(new MessageInfo.Builder(alert.getString("title", ""))
          .setText(alert.getString("sub", "")).setImage(icon(alert.getString("color", "red"))).build());
      else b.setNavigationInfo(new MessageInfo.Builder(nav.getString("street", "Без маршрута")).build());
    } else {
      // без режима: причина от телефона или приглашение открыть приложение
      if (nav != null && nav.has("why")) b.setNavigationInfo(new MessageInfo.Builder(nav.getString("why", "")).build());
      else if (!CarScreen.alive()) {
        // Within OPEN_MS of creation the screen says it is opening the app, and after that it asks
        // the driver to open it; with a live phone and no "why", no message is set.
        boolean early = System.currentTimeMillis() - since < OPEN_MS; // первые секунды ещё надеемся, что телефон подключится
        b.setNavigationInfo(new MessageInfo.Builder("Midetor")
            .setText(early ? "Открываю Midetor на телефоне" : "Откройте Midetor на телефоне").build());
      }
    }
    return b.build();
  }

  /** Тревога поверх экрана на 10 секунд; каждая получает новый id. */
  private void alert(String title, String text, String color) {
    CarContext ctx = getCarContext();
    // Older hosts cannot show Alert, so they get a long toast joining title and text instead.
    if (ctx.getCarAppApiLevel() >= CarAppApiLevels.LEVEL_5) { // с API 5 хост умеет показывать тревоги
      // The alert stays for 10_000 ms, that is 10 seconds.
      Alert alert = new Alert.Builder(++alertId, CarText.create(title), 10_000)
          .setSubtitle(CarText.create(text)).setIcon(icon(color)).build();
      ctx.getCarService(AppManager.class).showAlert(alert);
    } else {
      CarToast.makeText(ctx, title + " · " + text, CarToast.LENGTH_LONG).show(); // старые хосты без тревог — тостом
    }
  }

  /** Иконка тревоги по цвету: жёлтая, авария или красная по умолчанию. */
  private CarIcon icon(String color) {
    // Any other value, null included, falls back to the red icon.
    int res = "yellow".equals(color) ? R.drawable.car_warn_yellow
           : "crash".equals(color)   ? R.drawable.car_warn_crash
           : R.drawable.car_warn_red;
    return new CarIcon.Builder(IconCompat.createWithResource(getCarContext(), res)).build();
  }

  private Step step(JSObject st) {
    String text = st.getString("text", "");
    String street = st.getString("street");
    // The street is appended to the cue text and also set as the road; without a street only the
    // text is used.
    Step.Builder b = new Step.Builder(street != null ? text + " · " + street : text).setManeuver(maneuver(st));
    if (street != null) b.setRoad(street);
    return b.build();
  }

  private Maneuver maneuver(JSObject st) {
    // The exit number matters only for "roundabout"; an unknown or missing dir becomes straight.
    int ex = st.optInt("exit", 0); String dir = st.getString("dir", "straight");
    int meaning; int res;
    switch (dir) {
      case "slight-right": meaning = Maneuver.TYPE_TURN_SLIGHT_RIGHT; res = R.drawable.car_turn_slight_right; break;
      case "sharp-left":   meaning = Maneuver.TYPE_TURN_SHARP_LEFT;   res = R.drawable.car_turn_sharp_left;    break;
      case "arrive":       meaning = Maneuver.TYPE_DESTINATION;        res = R.drawable.car_turn_arrive;         break;
      case "slight-left":  meaning = Maneuver.TYPE_TURN_SLIGHT_LEFT;  res = R.drawable.car_turn_slight_left;   break;
      // круговое движение: с номером съезда или только въезд
      case "roundabout":   meaning = ex > 0 ? Maneuver.TYPE_ROUNDABOUT_ENTER_AND_EXIT_CCW
                                            : Maneuver.TYPE_ROUNDABOUT_ENTER_CCW; res = R.drawable.car_turn_roundabout; break;
      case "left":         meaning = Maneuver.TYPE_TURN_NORMAL_LEFT;   res = R.drawable.car_turn_left;           break;
      case "right":        meaning = Maneuver.TYPE_TURN_NORMAL_RIGHT;  res = R.drawable.car_turn_right;          break;
      case "uturn":        meaning = Maneuver.TYPE_U_TURN_LEFT;        res = R.drawable.car_turn_uturn;          break;
      case "sharp-right":  meaning = Maneuver.TYPE_TURN_SHARP_RIGHT;  res = R.drawable.car_turn_sharp_right;   break;
      default:             meaning = Maneuver.TYPE_STRAIGHT;           res = R.drawable.car_turn_straight;
    }
    Maneuver.Builder b = new Maneuver.Builder(meaning)
        .setIcon(new CarIcon.Builder(IconCompat.createWithResource(getCarContext(), res)).build());
    // Set only when the exit is positive, since that is the only case choosing the enter-and-exit
    // type.
    if (meaning == Maneuver.TYPE_ROUNDABOUT_ENTER_AND_EXIT_CCW) b.setRoundaboutExitNumber(ex);
    return b.build();
  }

  // до 100 м — шагом 10 м (не меньше 10), до 1 км — шагом 50 м, дальше — километры
  private static Distance distance(double m) {
    // Examples: 37 m → round(3.7)=4 → 40 m; 4 m → 0 → raised to 10 m; 460 m → round(9.2)=9 → 450
    // m; 980 m → round(19.6)=20 → 1000 m.
    if (m < 1000) return Distance.create(m < 100 ? Math.max(10, Math.round(m / 10) * 10) : Math.round(m / 50) * 50, Distance.UNIT_METERS);
    // Below 10 km one decimal is kept, so 2345 m becomes 2.345 in the one-decimal km unit; at 10
    // km and above, whole-kilometre units apply.
    return Distance.create(m / 1000, m < 10000 ? Distance.UNIT_KILOMETERS_P1 : Distance.UNIT_KILOMETERS);
  }

  private TravelEstimate estimate() {
    // Both keys must be present; either missing means no destination estimate and no trip.
    if (nav == null || !nav.has("remainM") || !nav.has("remainS")) return null;
    long seconds = nav.optLong("remainS", 0);
    return new TravelEstimate.Builder(distance(nav.optDouble("remainM", 0)),
        DateTimeWithZone.create(System.currentTimeMillis() + seconds * 1000L, TimeZone.getDefault()))
        .setRemainingTimeSeconds(seconds).build();
  }

  private Trip trip() {
    JSObject st = nav.getJSObject("step"); TravelEstimate te = estimate();
    if (st == null || te == null) return null;
    // время до манёвра — доля оставшегося времени по доле расстояния
    double total = Math.max(1, nav.optDouble("remainM", 1));
    // Capped at 1 so a step reported farther away than the whole remaining distance cannot exceed
    // the total time.
    double frac = Math.min(1, st.optDouble("inM", 0) / total);
    long stepSec = Math.round(nav.optLong("remainS", 0) * frac);
    TravelEstimate stepTe = new TravelEstimate.Builder(distance(st.optDouble("inM", 0)),
        DateTimeWithZone.create(System.currentTimeMillis() + stepSec * 1000L, TimeZone.getDefault()))
        .setRemainingTimeSeconds(stepSec).build();
    return new Trip.Builder().addStep(step(st), stepTe)
        .addDestination(new Destination.Builder().setName(nav.getString("to", "Маршрут")).build(), te).build();
  }
}
