/*
 * Declares a final class that has no members of its own.
 */
package com.lanterel.app;

public final class EmptyHolder3 {}
