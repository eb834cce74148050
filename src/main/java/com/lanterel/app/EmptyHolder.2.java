package com.lanterel.app;

/**
 * Declares no members; only its type carries meaning.
 */
public final class EmptyHolder {
}
