/*
 * Declares an empty final class that has no fields or methods.
 */
package com.lanterel.app;

public final class UnusedHolder {}
