/*
 * Declares an empty public final class with no fields or methods.
 */
package com.lanmelin.tarot;

public final class MainActivity$$ExternalSyntheticBackportWithForwarding0 {
}
