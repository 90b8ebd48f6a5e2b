/*
 * Tests the PostAlert plugin, which shows a driving alert either as an overlay card in the window
 * manager or as notification 8 with a full-screen intent, and asks an after-trip question as
 * notification 9. Every button press, whether from the card, a notification action through
 * AlertReceiver, an intent to the main activity or AlertActivity, comes back as an "action" event
 * with the alert's id and a kind. Each test opens the "action" listener in setup and awaits it
 * after each press, and a null await shows that no event was sent.
 */
package cc.midetor.app;

import static cc.midetor.host.Page.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

import cc.midetor.host.Page;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class PostAlertTest {

  private Page page;
  /**
   * Opened before any alert is shown, so every action event of a test is awaited through this one
   * handle.
   */
  private String actions;
  private NotificationManager nm;

  @Before public void open() {
    page = Page.open();
    actions = page.listen("PostAlert", "action");
    nm = (NotificationManager) page.activity.getSystemService(Context.NOTIFICATION_SERVICE);
  }

  /**
   * Buttons go in the order detour, skip, open, and the tests pick buttons and notification
   * actions by those positions; settle lets the page's work finish before the card or notification
   * is inspected.
   */
  private void show(String id) throws Exception {
    JSONArray buttons = new JSONArray().put(json("kind", "detour", "text", "Объехать")).put(json("kind", "skip", "text", "Нет"))
        .put(json("kind", "open", "text", "Открыть"));
    assertTrue(page.call("PostAlert", "show", json("id", id, "title", "Пост через 2 км", "sub", "ДПС", "buttons", buttons))
        .optBoolean("success"));
    page.settle();
  }

  /** The overlay card, or null. */
  private LinearLayout card() {
    WindowManager wm = (WindowManager) page.activity.getSystemService(Context.WINDOW_SERVICE);
    // Returns the first LinearLayout attached to the window manager, which is taken to be the
    // card.
    for (View v : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews())
      if (v instanceof LinearLayout) return (LinearLayout) v;
    return null;
  }

  private void assertAction(String id, String kind) throws Exception {
    JSONObject e = page.await(actions, 1000).getJSONObject("data");
    assertEquals(id, e.getString("id"));
    assertEquals(kind, e.getString("kind"));
  }

  /**
   * With overlays allowed and the screen unlocked, the card is shown and no notification is
   * posted; its third child holds the buttons, and pressing the first one sends detour and removes
   * the card.
   */
  @Test public void overlayCardWhenAllowedAndUnlocked() throws Exception {
    ShadowSettings.setCanDrawOverlays(true);
    show("p1");
    LinearLayout card = card();
    assertNotNull(card);
    assertNull(shadowOf(nm).getNotification(8));
    ((ViewGroup) card.getChildAt(2)).getChildAt(0).performClick();
    assertAction("p1", "detour");
    assertNull(card());
    assertNull(PostAlert.shown);
  }

  @Test public void notificationWhenLockedAndItsButtons() throws Exception {
    ShadowSettings.setCanDrawOverlays(true);
    // A locked keyguard makes the alert fall back to a notification even though overlays are
    // allowed.
    shadowOf((KeyguardManager) page.activity.getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(true);
    show("p2");
    assertNull(card());
    Notification n = shadowOf(nm).getNotification(8);
    assertEquals("Пост через 2 км", n.extras.getString(Notification.EXTRA_TITLE));
    assertNotNull(n.fullScreenIntent);

    // A button of an older alert is ignored.
    Intent skip = shadowOf(n.actions[1].actionIntent).getSavedIntent();
    // The same skip intent with another id is dropped, so only a press for the alert now shown
    // counts.
    new AlertReceiver().onReceive(page.activity, new Intent(skip).putExtra("id", "old"));
    assertNull(page.await(actions, 100));
    new AlertReceiver().onReceive(page.activity, skip);
    assertAction("p2", "skip");
    // A handled press also removes the notification.
    assertNull(shadowOf(nm).getNotification(8));

    // "Открыть" opens the app and ends the alert too.
    show("p6");
    // The open action's intent is delivered to the running main activity, which sends the open
    // event and ends the alert.
    page.controller.newIntent(shadowOf(shadowOf(nm).getNotification(8).actions[2].actionIntent).getSavedIntent());
    assertAction("p6", "open");
    assertNull(shadowOf(nm).getNotification(8));
  }

  /**
   * Without overlay permission the alert goes to a notification, and its full-screen intent starts
   * AlertActivity; the second button in that screen's button row is skip, and pressing it finishes
   * the screen.
   */
  @Test public void lockScreenCardButton() throws Exception {
    show("p3");
    Intent full = shadowOf(shadowOf(nm).getNotification(8).fullScreenIntent).getSavedIntent();
    Activity screen = Robolectric.buildActivity(AlertActivity.class, full).setup().get();
    ViewGroup root = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
    ((ViewGroup) ((ViewGroup) root.getChildAt(0)).getChildAt(2)).getChildAt(1).performClick();
    assertAction("p3", "skip");
    assertTrue(screen.isFinishing());
  }

  /**
   * hide removes the notification and clears PostAlert.shown; a button kind the plugin does not
   * know rejects the whole show.
   */
  @Test public void hideAndMalformedButtons() throws Exception {
    show("p4");
    assertNotNull(shadowOf(nm).getNotification(8));
    page.call("PostAlert", "hide", null);
    page.settle();
    assertNull(shadowOf(nm).getNotification(8));
    assertNull(PostAlert.shown);

    JSONObject r = page.call("PostAlert", "show", json("id", "p5", "buttons", new JSONArray().put(json("kind", "x"))));
    assertFalse(r.getBoolean("success"));
    assertEquals("Неверные кнопки", r.getJSONObject("error").getString("message"));
  }

  /**
   * By default overlays are denied and notifications allowed; askOverlay stays pending while the
   * settings screen is open and then answers with the permission as it is now, even when that
   * screen returns RESULT_CANCELED.
   */
  @Test public void overlayPermission() throws Exception {
    JSONObject s = page.call("PostAlert", "status", null).getJSONObject("data");
    assertFalse(s.getBoolean("overlay"));
    assertTrue(s.getBoolean("notifications"));

    String id = page.post("PostAlert", "askOverlay", null);
    assertNull(page.await(id, 300));
    Intent settings = shadowOf(page.activity).getNextStartedActivity();
    assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
    ShadowSettings.setCanDrawOverlays(true);
    shadowOf(page.activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
    assertTrue(page.await(id, 1000).getJSONObject("data").getBoolean("overlay"));
  }

  /**
   * The question has two actions, "Да" and "Нет"; a repeated "Нет" delivery yields one event, "Да"
   * goes through the main activity as yes, and after unask a late answer to the withdrawn question
   * is dropped.
   */
  @Test public void afterTripQuestion() throws Exception {
    page.call("PostAlert", "ask", json("id", "t1", "title", "Видели ДПС?", "sub", "по пути"));
    Notification n = shadowOf(nm).getNotification(9);
    assertEquals("Да", n.actions[0].title);
    assertEquals("Нет", n.actions[1].title);

    // "Нет" through the receiver, once.
    Intent no = shadowOf(n.actions[1].actionIntent).getSavedIntent();
    new AlertReceiver().onReceive(page.activity, no);
    // The second delivery finds the question already answered, so the await below expects nothing
    // more.
    new AlertReceiver().onReceive(page.activity, no);
    assertAction("t1", "no");
    assertNull(page.await(actions, 100));
    assertNull(shadowOf(nm).getNotification(9));

    // "Да" opens the app with the answer.
    page.call("PostAlert", "ask", json("id", "t2"));
    Intent yes = shadowOf(shadowOf(nm).getNotification(9).actions[0].actionIntent).getSavedIntent();
    page.controller.newIntent(yes);
    assertAction("t2", "yes");

    page.call("PostAlert", "ask", json("id", "t3"));
    page.call("PostAlert", "unask", null);
    assertNull(shadowOf(nm).getNotification(9));
    new AlertReceiver().onReceive(page.activity, no.putExtra("id", "t3"));
    assertNull(page.await(actions, 100));
  }

  /**
   * The question's content intent, used as the launch intent of a fresh activity, is reported as
   * an open answer once the new page listens.
   */
  @Test public void answerInTheLaunchIntentOfAColdStart() throws Exception {
    page.call("PostAlert", "ask", json("id", "t4"));
    Intent open = shadowOf(shadowOf(nm).getNotification(9).contentIntent).getSavedIntent();
    page.controller.pause().stop().destroy();
    Page cold = Page.open(open);
    JSONObject e = cold.await(cold.listen("PostAlert", "action"), 1000).getJSONObject("data");
    assertEquals("t4", e.getString("id"));
    assertEquals("open", e.getString("kind"));
  }
}
