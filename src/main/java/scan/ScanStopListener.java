/*
 * One callback with no arguments, so listeners learn only that a stop happened.
 */
package scan;

/** Told when an external scan stops. */
public interface ScanStopListener {
  void onStop();
}
