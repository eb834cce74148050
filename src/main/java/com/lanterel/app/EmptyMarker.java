package com.lanterel.app;

/**
 * Declares no members.
 * Declares no fields, methods or constructors of its own.
 */
public final class EmptyMarker {
}
