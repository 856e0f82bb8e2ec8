/*
 * Holds a static method with an empty body, so calls have no effect.
 */
package com.cyvibex.app;

public abstract class NoOpUtils {
    public static void doNothing() {
    }
}
