/*
 * Tests that ReflectionUtils calls public static and instance methods of this class by name, and
 * that each failure case comes back as null.
 */
package com.tencent.smtt.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Public methods of this class called by name. */
public class ReflectionUtilsTest {
    public static String hello() {
        return "hello";
    }

    public static int add(int a, int b) {
        return a + b;
    }

    public String greet(String name) {
        return "hi " + name;
    }

    /**
     * Always throws, giving the case where the called method itself fails.
     */
    public String fail() {
        throw new IllegalStateException("fails");
    }

    @Test
    public void callsPublicMethodsByName() {
        assertEquals("hello", ReflectionUtils.invokeStatic(ReflectionUtilsTest.class.getName(), "hello"));
        // int.class matches the primitive parameters, and the sum 2 + 3 comes back boxed, so it
        // equals 5.
        assertEquals(5, ReflectionUtils.invokeStatic(ReflectionUtilsTest.class, "add", new Class<?>[] {int.class, int.class}, 2, 3));
        assertEquals("hi you", ReflectionUtils.invokeInstance(this, "greet", new Class<?>[] {String.class}, "you"));
    }

    @Test
    public void failuresGiveNull() {
        // An unknown class, a missing method, a null receiver and a throwing target must each give
        // null.
        assertNull(ReflectionUtils.invokeStatic("no.such.Type", "hello"));
        assertNull(ReflectionUtils.invokeStatic(ReflectionUtilsTest.class, "missing", new Class<?>[0]));
        assertNull(ReflectionUtils.invokeInstance(null, "greet"));
        assertNull(ReflectionUtils.invokeInstance(this, "fail"));
    }
}
