package com.lanterel.app;

/**
 * Has no fields or methods.
 */
public final class Placeholder2 {
}
