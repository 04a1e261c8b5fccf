/*
 * Shares the running scan service and its foreground state through volatile statics; attach
 * records the service and installs ExternalScanForegroundService's stop callback, which clears
 * both when a scan stops.
 */
package bridge;

import android.app.Service;

import com.velmevex.network.ipscanner.ExternalScanForegroundService;

/** Hands the scan service's state to the rest of the app. */
public final class ExternalScanBridge {
  public static volatile Service service;
  public static volatile boolean foregroundActive;

  /**
   * Each attach overwrites any stop callback installed earlier.
   */
  public static void attach(Service attached) {
    service = attached;
    // A scan reported stopped lets the service go and leaves the foreground inactive.
    ExternalScanForegroundService.stopCallback = () -> {
      service = null;
      foregroundActive = false;
    };
  }

  public static void setForegroundActive(boolean active) {
    foregroundActive = active;
  }
}
