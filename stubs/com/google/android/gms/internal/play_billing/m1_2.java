// Stand-in for a Play Billing helper that no served package holds: a value capped at a maximum.
package com.google.android.gms.internal.play_billing;

public final class m1_2 {
  public static int f(int value, int maximum) {
    return Math.min(value, maximum);
  }
}
