/*
 * Wraps android.util.Log so that each severity is gated by a compile-time flag, and the varargs
 * overloads run String.format only when arguments are actually given. The trace helpers find the
 * calling method in the current thread's stack trace and log its class, method and line through
 * the debug path, so they are silent when LOG_DEBUG is false. traceHash adds an object's identity
 * and hash codes. dumpFields uses reflection to log every field declared directly on a class, one
 * trace line per field.
 */
package com.bellano.bimx.utils;

import android.util.Log;

import java.lang.reflect.Field;

public class XLog {

    /** Log levels */
    private final static int LOG_LEVEL = 3;

    /**
     * These flags are compile-time constants, so a false flag lets javac drop the code it guards.
     */
    public final static boolean LOG_VERBOSE = false;
    public final static boolean LOG_DEBUG = true;
    public final static boolean LOG_INFO = true;
    public final static boolean LOG_WARN = true;
    public final static boolean LOG_ERROR = true;

    public final static boolean LOG_ASSERT = true;

    public static final void v(String tag, String message) {
        v(tag, message, (Object[]) null);
    }

    public static final void v(String tag, String message, Object... args) {
        if (LOG_VERBOSE) {
            Log.v(tag, message);
        }
    }

    public static final void v(String tag, String message, Throwable tr) {
        Log.v(tag, message, tr);
    }

    public static final void d(String tag, String message) {
        d(tag, message, (Object[]) null);
    }

    /**
     * The two-argument overload passes (Object[]) null, so args is null and no formatting runs. A
     * message such as "50% done" is therefore logged as written instead of being parsed as a
     * format.
     */
    public static final void d(String tag, String message, Object... args) {
        if (LOG_DEBUG) {
            if (args != null && args.length > 0) {
                Log.d(tag, String.format(message, args));
            } else {
                Log.d(tag, message);
            }
        }
    }

    public static final void d(String tag, String message, Throwable tr) {
        if (LOG_DEBUG) {
            Log.d(tag, message, tr);
        }
    }

    public static final void i(String tag, String message) {
        i(tag, message, (Object[]) null);
    }

    public static final void i(String tag, String message, Object... args) {
        if (LOG_INFO) {
            if (args != null && args.length > 0) {
                Log.i(tag, String.format(message, args));
            } else {
                Log.i(tag, message);
            }
        }
    }

    public static final void i(String tag, String message, Throwable tr) {
        if (LOG_INFO) {
            Log.i(tag, message, tr);
        }
    }

    public static final void w(String tag, String message) {
        w(tag, message, (Object[]) null);
    }

    public static final void w(String tag, String message, Object... args) {
        if (LOG_WARN) {
            if (args != null && args.length > 0) {
                Log.w(tag, String.format(message, args));
            } else {
                Log.w(tag, message);
            }
        }
    }

    public static final void w(String tag, String message, Throwable tr) {
        if (LOG_WARN) {
            Log.w(tag, message, tr);
        }
    }

    public static final void w(String tag, Throwable tr) {
        if (LOG_WARN) {
            Log.w(tag, tr);
        }
    }

    public static final void e(String tag, String message) {
        e(tag, message, (Object[]) null);
    }

    public static final void e(String tag, String message, Object... args) {
        if (LOG_ERROR) {
            if (args != null && args.length > 0) {
                Log.e(tag, String.format(message, args));
            } else {
                Log.e(tag, message);
            }
        }
    }

    public static final void e(String tag, String message, Throwable tr) {
        if (LOG_ERROR) {
            Log.e(tag, message, tr);
        }
    }

    /**
     * Index 4 assumes two runtime frames at the top of the array, as on Android, followed by the
     * private trace and this method. That leaves the caller's frame at index 4.
     */
    public static void trace(String tag) {
        trace(tag, "", 4);
    }

    public static void trace(String tag, String format, Object... args) {
        trace(tag, String.format(format, args), 4);
    }

    /**
     * When o is null, the identity code is 0 and the hash argument is null, which %x prints as
     * "null" rather than throwing.
     */
    public static void traceHash(String tag, Object o, String format, Object... args) {
        trace(tag, String.format("- id:0x%x hash:0x%x - %s",
                System.identityHashCode(o),
                o != null ? o.hashCode() : null,
                String.format(format, args))
        , 4);
    }

    public static void traceHash(String tag, Object o) {
        trace(tag, String.format("- id:0x%x hash:0x%x",
                System.identityHashCode(o),
                o != null ? o.hashCode() : null)
        , 4);
    }

    /**
     * An index beyond the array end throws ArrayIndexOutOfBoundsException, so pos must not exceed
     * the real call depth.
     */
    private static void trace(String tag, String message, int pos) {

        if (LOG_DEBUG) {
            StackTraceElement[] stes = Thread.currentThread().getStackTrace();
            StackTraceElement ste = stes[pos];
            // The caller's message goes in as a format argument, not as the format, so any % it
            // contains is printed literally.
            d(tag, "[TRACE] %s.%s(%d) %s", ste.getClassName(), ste.getMethodName(),
                    ste.getLineNumber(), message);
        }
    }

    /**
     * Throws NullPointerException when obj is null, because getClass is called on it.
     */
    public static void dumpFields(String tag, Object obj) {
        dumpFields(tag, obj.getClass(), obj);
    }

    public static void dumpFields(String tag, Class<?> c, Object obj) {
        // Depth 5 is one frame deeper than the other helpers. When this is reached through the
        // two-argument dumpFields, the extra frame is skipped and the original caller is logged.
        trace(tag, String.format("Fields of class %s at id:%s:\n", c.getName(),
                System.identityHashCode(obj)), 5);
        // getDeclaredFields returns fields of c itself, including private and static ones, but
        // none inherited. To dump inherited fields, pass a superclass as c.
        for (Field field : c.getDeclaredFields()) {
            // The accessible flag is restored after each read, whether the read succeeded or was
            // caught.
            boolean previousState = field.isAccessible();
            field.setAccessible(true);
            try {
                trace(tag, String.format("%s: %s\n", field.getName(), field.get(obj)), 5);
            } catch (IllegalArgumentException e) {
                trace(tag, String.format("can't get value of field %s\n", field.getName()), 5);
            } catch (IllegalAccessException e) {
                trace(tag, String.format("can't get value of field %s\n", field.getName()), 5);
            }
            field.setAccessible(previousState);
        }
        trace(tag, "End of fields.", 5);

    }
}
