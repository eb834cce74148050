/*
 * Declares an empty final class with no members or behaviour.
 */
package com.lanterel.app;

public final class EmptyHolder2 {
}
