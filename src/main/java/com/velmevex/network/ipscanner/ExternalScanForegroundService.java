/*
 * Runs an external scan as a foreground service with a progress notification. onStartCommand
 * handles a stop action first, then either enters the foreground with a notification built from
 * intent extras or gives up. When it gives up, it tells ExternalScanBridge that the foreground is
 * inactive, calls stopCallback if activeScanCallback is unset, and stops. The static volatile
 * callbacks are read here from the service's callbacks, and startTime is shared between start
 * commands and the notification's chronometer.
 */
package com.velmevex.network.ipscanner;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import bridge.ExternalScanBridge;

import com.google.android.gms.internal.ads.xc1;
import com.google.android.gms.internal.play_billing.m1_2;

import compat.ServiceForeground;

import io.flutter.plugin.editing.j_2;

import scan.ActiveScan;
import scan.ScanStopListener;

import util.ValueChecks;

public final class ExternalScanForegroundService extends Service {
  /**
   * A non-null value is treated as a scan still running, so the stop listener is skipped when the
   * foreground cannot be entered.
   */
  public static volatile ActiveScan activeScanCallback;
  public static volatile ScanStopListener stopCallback;
  /**
   * Reset only by the start action, so later update intents keep the chronometer counting from the
   * first start.
   */
  public long startTime = System.currentTimeMillis();

  @Override
  public final void onCreate() {
    super.onCreate();
    ExternalScanBridge.attach(this);
  }

  @Override
  public final IBinder onBind(Intent intent) {
    // Binding is not supported; the service is only started.
    return null;
  }

  @Override
  public final int onStartCommand(Intent intent, int flags, int startId) {
    // A stop is handled before any notification work; a null intent gives a null action here.
    if (ValueChecks.equal(intent == null ? null : intent.getAction(), "external_scan.stop")) {
      stopForeground(STOP_FOREGROUND_REMOVE);
      stopSelf();
      // After the process is killed, the system does not recreate the service.
      return START_NOT_STICKY;
    }

    try {
      if (ValueChecks.equal(intent == null ? null : intent.getAction(), "external_scan.start")) {
        startTime = System.currentTimeMillis();
      }
      NotificationManager manager = getSystemService(NotificationManager.class);
      boolean canPostNotifications = manager.areNotificationsEnabled();
      // A channel with importance NONE means the user has silenced the scan notification.
      if (Build.VERSION.SDK_INT >= 26 && canPostNotifications) {
        NotificationChannel channel = j_2.e(manager);
        canPostNotifications = channel == null ||
            channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
      }
      if (canPostNotifications) {
        Notification notification = createNotification(intent);
        if (Build.VERSION.SDK_INT >= 29) {
          ServiceForeground.start(
              this,
              notification
          );
        } else {
          // Reusing the fixed id 42017 lets each update replace the same notification.
          startForeground(42017, notification);
        }
        ExternalScanBridge.setForegroundActive(true);
      } else {
        // The callback is read before the bridge is told the foreground is off.
        boolean scanStillActive = activeScanCallback != null;
        ExternalScanBridge.setForegroundActive(false);
        if (!scanStillActive) {
          ScanStopListener listener = stopCallback;
          if (listener != null) {
            listener.onStop();
          }
        }
        // stopSelf(startId) stops only if no newer start request has arrived.
        stopSelf(startId);
      }
    } catch (Throwable error) {
      Log.e("ExternalScanBackground", "Unable to enter foreground", error);
      boolean scanStillActive = activeScanCallback != null;
      ExternalScanBridge.setForegroundActive(false);
      if (!scanStillActive) {
        ScanStopListener listener = stopCallback;
        if (listener != null) {
          listener.onStop();
        }
      }
      stopSelf(startId);
    }
    return START_NOT_STICKY;
  }

  @Override
  public final void onTimeout(int startId, int foregroundServiceType) {
    // Unlike the failure path, the listener is called even if a scan callback is still set.
    ScanStopListener listener = stopCallback;
    if (listener != null) {
      listener.onStop();
    }
    stopForeground(STOP_FOREGROUND_REMOVE);
    stopSelf(startId);
  }

  public final Notification createNotification(Intent intent) {
    // A missing intent or a missing extra both fall back to the default text.
    String title = intent == null ? "External scan in progress" : intent.getStringExtra("title");
    if (title == null) {
      title = "External scan in progress";
    }
    String subtitle = intent == null ? "Preparing scan…" : intent.getStringExtra("subtitle");
    if (subtitle == null) {
      subtitle = "Preparing scan…";
    }
    int total = intent == null ? 0 : intent.getIntExtra("total", 0);
    int completed = intent == null ? 0 : intent.getIntExtra("completed", 0);
    // A negative total is clamped to 0, so the bar's maximum is never negative.
    int bounded = Math.max(0, total);
    int progress = bounded <= 0 ? 0 : m1_2.f(completed,bounded);
    // The double division comes before the cast: 50 of 200 gives 25.0, then 25, where int division
    // would give 0.
    Integer percent = total <= 0 ? null : Integer.valueOf(
        m1_2.f(
            (int) ((double) completed / total * 100),
            100
        )
    );
    Intent openIntent = new Intent(this, MainActivity.class);
    openIntent.setAction("external_scan.open_workspace");
    openIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    // FLAG_UPDATE_CURRENT refreshes the extras of the existing request-0 intent.
    PendingIntent contentIntent = PendingIntent.getActivity(
        this,
        0,
        openIntent,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
    );

    Notification.Builder builder = Build.VERSION.SDK_INT >= 26
        ? j_2.c(this)
        : new Notification.Builder(this);
    j_2.b(builder.setContentTitle(title)
        .setContentText(subtitle)
        .setStyle(new Notification.BigTextStyle()
            .bigText(subtitle)
            .setSummaryText(percent == null ? null : percent + "%"))
        .setSmallIcon(R.drawable.ic_external_scan_notification)
        .setContentIntent(contentIntent)
        .setOngoing(true)
        .setOnlyAlertOnce(true)
        .setCategory(Notification.CATEGORY_PROGRESS)
        .setColor(Color.rgb(28, 105, 212)))
        .setVisibility(Notification.VISIBILITY_PUBLIC)
        .setWhen(startTime)
        .setUsesChronometer(true)
        .setProgress(
            bounded,
            progress,
            total <= 0
        );

    if (Build.VERSION.SDK_INT >= 31) {
      xc1.p(builder);
    }

    Notification notification = builder.build();
    ValueChecks.checkNotNullValue(
        notification,
        "build(...)"
    );
    return notification;
  }
}
