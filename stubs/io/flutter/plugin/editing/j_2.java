// Stand-in for a Flutter helper that no served package holds: the scan's notification channel.
package io.flutter.plugin.editing;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

public final class j_2 {
  public static NotificationChannel e(NotificationManager manager) {
    return manager.getNotificationChannel("external_scan");
  }

  public static Notification.Builder c(Context context) {
    // Low importance keeps updates silent; creating it again keeps what the user set.
    context.getSystemService(NotificationManager.class).createNotificationChannel(
        new NotificationChannel("external_scan", "External scan", NotificationManager.IMPORTANCE_LOW));
    return new Notification.Builder(context, "external_scan");
  }

  public static Notification.Builder b(Notification.Builder builder) {
    return builder.setPriority(Notification.PRIORITY_LOW);
  }
}
