/*
 * Tests the Drive plugin together with DriveService: start asks for notification permission when
 * it is missing, and the service that start launches shows the page's title and text in a
 * foreground notification and holds a wake lock. Update rewrites that notification. Its
 * "Завершить" action, or the plugin's stop call, stops the service, which then releases the lock
 * and clears DriveService.running.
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
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import cc.midetor.host.Page;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class DriveTest {

  @Test public void startUpdateAndTheNotificationsStopButton() {
    Page page = Page.open();
    String stops = page.listen("Drive", "stop");
    String id = page.post("Drive", "start", json("title", "Ведём", "text", "5 км"));
    // The start call stays pending until the POST_NOTIFICATIONS request is answered.
    assertNull(page.await(id, 300));
    assertArrayEquals(new String[] { Manifest.permission.POST_NOTIFICATIONS }, page.answerPermissions(true));
    assertTrue(page.await(id, 2000).optBoolean("success"));

    Intent start = shadowOf(page.activity.getApplication()).getNextStartedService();
    assertEquals(DriveService.class.getName(), start.getComponent().getClassName());
    // Starting the service is only recorded, so the test builds the service with that intent to
    // run onCreate and onStartCommand.
    ServiceController<DriveService> svc = Robolectric.buildService(DriveService.class, start).create().startCommand(0, 1);
    Notification n = shadowOf(svc.get()).getLastForegroundNotification();
    assertEquals("Ведём", n.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("5 км", n.extras.getString(Notification.EXTRA_TEXT));
    PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
    assertTrue(lock.isHeld());

    page.call("Drive", "update", json("title", "Ведём", "text", "3 км"));
    NotificationManager nm = (NotificationManager) page.activity.getSystemService(Context.NOTIFICATION_SERVICE);
    // The update shows up as a new notification under the same foreground id.
    assertEquals("3 км", shadowOf(nm).getNotification(shadowOf(svc.get()).getLastForegroundNotificationId())
        .extras.getString(Notification.EXTRA_TEXT));

    assertEquals("Завершить", n.actions[0].title);
    // The saved intent from the button is replayed into the service, which sends "stop" to the
    // page and stops itself.
    svc.withIntent(shadowOf(n.actions[0].actionIntent).getSavedIntent()).startCommand(0, 2);
    assertNotNull(page.await(stops, 1000));
    assertTrue(shadowOf(svc.get()).isStoppedBySelf());
    svc.destroy();
    assertFalse(lock.isHeld());
    assertFalse(DriveService.running);
  }

  /**
   * With the permission granted beforehand, start resolves without a prompt, and the stop call
   * asks the system to stop the service.
   */
  @Test public void stopStopsTheService() {
    Page page = Page.open();
    shadowOf(page.activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    page.call("Drive", "start", json("title", "Ведём"));
    Intent start = shadowOf(page.activity.getApplication()).getNextStartedService();
    ServiceController<DriveService> svc = Robolectric.buildService(DriveService.class, start).create().startCommand(0, 1);
    assertTrue(DriveService.running);

    assertTrue(page.call("Drive", "stop", null).optBoolean("success"));
    assertEquals(DriveService.class.getName(),
        shadowOf(page.activity.getApplication()).getNextStoppedService().getComponent().getClassName());
    svc.destroy();
    assertFalse(DriveService.running);
    assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
  }
}
