package com.lanterel.app;

/**
 * A final class with no members that holds no state.
 * Declares no members; only its type carries meaning.
 * Declares no fields, methods or constructors of its own.
 */
public final class EmptyHolder {}
