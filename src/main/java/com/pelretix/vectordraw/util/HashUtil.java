package com.pelretix.vectordraw.util;

/**
 * Efficient hash code generation, no boxing or non-inlinable calls.
 */
public final class HashUtil {

  private static final int HASH_MULTIPLIER = 31;

  /** Returns an initial value for a hash function. */
  public static int seed() {
    return 17; // an arbitrary, but spread out, seed
  }

  /** Primitive type hashing methods. */
  public static int hashFloat(final float f) {
    // Bit pattern, matching floatsEqual: 0.0f and -0.0f hash differently.
    return Float.floatToIntBits(f);
  }

  public static int hashInt(final int i) {
    return i;
  }

  public static int hashObject(final Object o) {
    return (o == null) ? 0 : o.hashCode();
  }

  public static int hashBoolean(final boolean b) {
    return (b) ? 1 : 0;
  }

  /** Combines a partial hash value with a new hash value. */
  public static int combine(final int partialHash, final int newHash) {
    // Example: combine(seed(), hashBoolean(true)) = 17 * 31 + 1 = 528. Overflow wraps silently.
    return partialHash * HASH_MULTIPLIER + newHash;
  }
}
