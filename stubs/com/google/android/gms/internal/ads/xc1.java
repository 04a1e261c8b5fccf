// Stand-in for a Play services helper that no served package holds: shows a foreground notification at once.
package com.google.android.gms.internal.ads;

import android.app.Notification;

public final class xc1 {
  public static void p(Notification.Builder builder) {
    builder.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
  }
}
