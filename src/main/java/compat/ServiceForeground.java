/*
 * Enters the foreground under the fixed notification id 42017 with the dataSync type; a later call
 * with the same id replaces the notification shown.
 */
package compat;

import android.app.Notification;
import android.app.Service;
import android.content.pm.ServiceInfo;

/** The API 29+ way into the foreground, with the dataSync type that the manifest declares. */
public final class ServiceForeground {
  public static void start(Service service, Notification notification) {
    service.startForeground(42017, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
  }
}
