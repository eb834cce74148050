/*
 * Declares an empty final class with no members.
 */
package com.lanterel.app;

public final class EmptyMarkerB {
}
