/*
 * Provides a static run method whose body does nothing.
 */
package com.lanterel.app;

/** 无操作的静态入口。 */
public final class NoopHelper2 {
    public static void run(){ /* noop */ }
}
