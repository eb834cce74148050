/*
 * Holds a single static method whose body is empty and has no effect.
 */
package com.lanterel.app;

public final class NoopHelper {

  /** 空方法，什么都不做 */
  public static void doNothing() {}
}
