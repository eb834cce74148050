package com.lanterel.app;

/**
 * Declares no members.
 */
public final class EmptyMarker {
}
