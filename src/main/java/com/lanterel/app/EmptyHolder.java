package com.lanterel.app;

/**
 * A final class with no members that holds no state.
 */
public final class EmptyHolder {}
