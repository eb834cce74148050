package com.lanterel.app;

/**
 * An empty class with no members.
 */
public final class WorldPlaceholder {}
