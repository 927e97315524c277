/*
 * Static helpers that call public methods by name through reflection, either static or on a given
 * object, and return the method's result, or null when the lookup or the call fails.
 */
package com.tencent.smtt.utils;

import java.lang.reflect.Method;

public class ReflectionUtils {
    private ReflectionUtils() {
    }

    public static Object invokeStatic(String className, String methodName) {
        try {
            // Resolves the class, finds a public no-argument method and invokes it with a null
            // receiver, so it must be static; any failure yields null, which looks the same as a
            // method that returns null.
            return Class.forName(className).getMethod(methodName).invoke(null);
        } catch (Throwable e) {
            return null;
        }
    }

    public static Object invokeStatic(Class<?> targetClass, String methodName, Class<?>[] parameterTypes, Object... params) {
        Object result = null;
        try {
            Method method = targetClass.getMethod(methodName, parameterTypes);
            method.setAccessible(true);
            result = method.invoke(null, params);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return result;
    }

    public static Object invokeInstance(Object obj, String methodName) {
        // Null parameter types make getMethod look for a no-argument method, and the empty varargs
        // become a null argument list below.
        return invokeInstance(obj, methodName, (Class[]) null);
    }

    public static Object invokeInstance(Object obj, String methodName, Class<?>[] parameterTypes, Object... params) {
        Object result = null;
        if (obj != null) {
            try {
                Method method = obj.getClass().getMethod(methodName, parameterTypes);
                method.setAccessible(true);
                // An empty params array is passed as null, which invoke treats as no arguments.
                result = method.invoke(obj, params.length == 0 ? null : params);
            } catch (Throwable e) {
                // ignored.
            }
        }
        return result;
    }
}
