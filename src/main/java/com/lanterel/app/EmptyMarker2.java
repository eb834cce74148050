/*
 * Declares an empty final class with no members or behavior.
 */
package com.lanterel.app;

public final class EmptyMarker2 {
}
