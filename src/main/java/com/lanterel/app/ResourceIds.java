package com.lanterel.app;

/**
 * The fields are not final, so their values can be reassigned at runtime.
 */
public final class ResourceIds {
  public static int primaryResId = 0x7f0604fc;
  public static int secondaryResId = 0x7f0604fd;
}
