/*
 * Thin wrappers over Objects.equals, where two nulls count as equal, and a null check whose
 * NullPointerException names the checked expression.
 */
package util;

import java.util.Objects;

/** Null-safe comparisons and checks used by the service. */
public final class ValueChecks {
  public static boolean equal(Object first, Object second) {
    return Objects.equals(first, second);
  }

  public static void checkNotNullValue(Object value, String expression) {
    if (value == null) {
      throw new NullPointerException(expression + " must not be null");
    }
  }
}
