/*
 * Resets Parse through its private eventuallyQueue field and destroy method, then hands on to
 * TopBikeApplication.onCreate, which initializes Parse and HandleParse again.
 */
package com.renvabex.topbike;

/**
 * Robolectric picks this up for TopBikeApplication: Parse keeps static state across the tests of
 * one JVM, so it is reset before each start.
 */
public class TestTopBikeApplication extends TopBikeApplication {

    @Override
    public void onCreate() {
        try {
            // The last test's command queue is dropped first: its teardown fails on a new start.
            Class<?> parse = Class.forName("com.parse.Parse");
            java.lang.reflect.Field queue = parse.getDeclaredField("eventuallyQueue");
            queue.setAccessible(true);
            queue.set(null, null);
            java.lang.reflect.Method destroy = parse.getDeclaredMethod("destroy");
            destroy.setAccessible(true);
            destroy.invoke(null);
        } catch (ReflectiveOperationException e) {
            // If Parse lacks that field or method, the start fails at once rather than running on
            // stale state.
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
