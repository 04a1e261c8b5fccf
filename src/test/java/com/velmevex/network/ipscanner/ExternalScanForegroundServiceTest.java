/*
 * Drives ExternalScanForegroundService under Robolectric with intents carrying an action plus
 * title, subtitle, total and completed extras. Each test then checks the last foreground
 * notification, the shadow's stop state or the static ExternalScanBridge fields. Those fields
 * carry over between tests, so each assertion on them follows a start in the same test.
 */
package com.velmevex.network.ipscanner;

import static android.app.Notification.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;

import bridge.ExternalScanBridge;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;

import scan.ActiveScan;

@RunWith(RobolectricTestRunner.class)
public class ExternalScanForegroundServiceTest {
  private final NotificationManager manager =
      RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);

  /**
   * Clearing the static callback keeps one test's active scan from suppressing another test's
   * fallback stop.
   */
  @After
  public void clearActiveScan() {
    ExternalScanForegroundService.activeScanCallback = null;
  }

  private static Intent scan(String action, int total, int completed) {
    return new Intent(action).putExtra("title", "Scanning").putExtra("subtitle", "37 hosts probed")
        .putExtra("total", total).putExtra("completed", completed);
  }

  /**
   * The startId is passed through so tests can check which id the service hands to stopSelf.
   */
  private static ServiceController<ExternalScanForegroundService> start(int startId) {
    return Robolectric.buildService(ExternalScanForegroundService.class, scan("external_scan.start", 120, 37))
        .create().startCommand(0, startId);
  }

  private static Notification shown(ServiceController<ExternalScanForegroundService> controller) {
    // Null when the service never entered the foreground.
    return shadowOf(controller.get()).getLastForegroundNotification();
  }

  @Test
  public void startShowsProgressInForeground() {
    var controller = start(1);
    var notification = shown(controller);
    var extras = notification.extras;
    // 42017 is the id that ServiceForeground.start passes to startForeground.
    assertEquals(42017, shadowOf(controller.get()).getLastForegroundNotificationId());
    assertEquals("external_scan", notification.getChannelId());
    assertEquals(NotificationManager.IMPORTANCE_LOW, manager.getNotificationChannel("external_scan").getImportance());
    assertEquals("Scanning", extras.get(EXTRA_TITLE));
    assertEquals("37 hosts probed", extras.get(EXTRA_TEXT));
    assertEquals(37, extras.get(EXTRA_PROGRESS));
    assertEquals(120, extras.get(EXTRA_PROGRESS_MAX));
    // 37 of 120 is 30.8 percent, shown as 30%, so the percentage is truncated, not rounded.
    assertEquals("30%", extras.get(EXTRA_SUMMARY_TEXT));
    assertEquals(R.drawable.ic_external_scan_notification, notification.getSmallIcon().getResId());
    assertSame(controller.get(), ExternalScanBridge.service);
    assertTrue(ExternalScanBridge.foregroundActive);
  }

  @Test
  public void onlyStartResetsStartTimeAndProgressIsCapped() {
    var controller = start(1);
    // Zeroing startTime lets the next check tell whether a progress command resets the
    // notification's when.
    controller.get().startTime = 0;
    // Completed 300 exceeds total 254, so progress is capped at the maximum and the summary reads
    // 100%.
    var extras = shown(controller.withIntent(scan("external_scan.progress", 254, 300)).startCommand(0, 2)).extras;
    assertEquals(0, shown(controller).when);
    assertEquals(254, extras.get(EXTRA_PROGRESS));
    assertEquals(254, extras.get(EXTRA_PROGRESS_MAX));
    assertEquals("100%", extras.get(EXTRA_SUMMARY_TEXT));
    // An intent with no action or extras falls back to the default title and text, an
    // indeterminate bar and no percentage.
    extras = shown(controller.withIntent(new Intent()).startCommand(0, 3)).extras;
    assertEquals("External scan in progress", extras.get(EXTRA_TITLE));
    assertEquals("Preparing scan…", extras.get(EXTRA_TEXT));
    assertEquals(true, extras.get(EXTRA_PROGRESS_INDETERMINATE));
    assertNull(extras.get(EXTRA_SUMMARY_TEXT));
    // Only a start action sets startTime again, which makes when positive.
    assertTrue(shown(controller.withIntent(scan("external_scan.start", 1, 1)).startCommand(0, 4)).when > 0);
  }

  @Test
  public void stopRemovesForegroundAndStops() {
    var service = shadowOf(start(1).withIntent(new Intent("external_scan.stop")).startCommand(0, 2).get());
    assertTrue(service.isForegroundStopped());
    assertTrue(service.isStoppedBySelf());
  }

  @Test
  public void fallbackStopsAndReportsStopUnlessScanActive() {
    // A channel already at IMPORTANCE_NONE stands for one the user silenced. The service must then
    // skip the foreground, stop with start id 7 and clear the bridge.
    manager.createNotificationChannel(
        new NotificationChannel("external_scan", "External scan", NotificationManager.IMPORTANCE_NONE));
    var silenced = shadowOf(start(7).get());
    assertNull(silenced.getLastForegroundNotification());
    assertEquals(7, silenced.getStopSelfId());
    assertNull(ExternalScanBridge.service);
    assertFalse(ExternalScanBridge.foregroundActive);
    manager.deleteNotificationChannel("external_scan");
    // With the channel gone and notifications disabled for the whole app, the same fallback
    // applies.
    shadowOf(manager).setNotificationsEnabled(false);
    assertNull(shown(start(8)));
    assertNull(ExternalScanBridge.service);
    // An active scan keeps the service attached even though it cannot show its notification.
    ExternalScanForegroundService.activeScanCallback = new ActiveScan() {};
    assertSame(start(9).get(), ExternalScanBridge.service);
  }

  @Test
  public void timeoutTellsListenerAndStops() {
    var service = start(1).get();
    ExternalScanForegroundService.activeScanCallback = new ActiveScan() {};
    // Unlike the fallback, a timeout stops the service and clears the bridge even with an active
    // scan set, and it stops with the timeout's start id 5.
    service.onTimeout(5, 1);
    assertNull(ExternalScanBridge.service);
    assertFalse(ExternalScanBridge.foregroundActive);
    assertTrue(shadowOf(service).isForegroundStopped());
    assertEquals(5, shadowOf(service).getStopSelfId());
  }

  @Test
  public void notificationOpensMainActivity() throws Exception {
    shown(start(1)).contentIntent.send();
    var opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
    assertEquals("external_scan.open_workspace", opened.getAction());
    int flags = Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP;
    // The mask checks only these two flags, so other flags set on the intent don't fail the test.
    assertEquals(flags, opened.getFlags() & flags);
    assertTrue(Robolectric.buildActivity(MainActivity.class, opened).setup().get().isResumed());
  }
}
