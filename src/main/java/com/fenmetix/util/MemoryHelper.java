/*
 * Requests garbage collection when free heap, counted in thousands of bytes, falls below 150, e.g.
 * with 120,000 bytes free.
 */
package com.fenmetix.util;

public class MemoryHelper {

  private static final int MEMO_FREE_THREASHOLD = 150;

  public static void releaseMemoryIfNeeded() {
    long availableMemo = Runtime.getRuntime().freeMemory() / 1000;
    if (availableMemo < MEMO_FREE_THREASHOLD) {
      System.gc();
    }
  }
}
