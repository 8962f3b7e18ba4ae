// Stand-in for Play Services' com.google.android.gms.analytics.StandardExceptionParser (not served
// here): turns an exception into a short description, naming the root cause and the stack frame
// that belongs to the app (its own package or one of the additional packages).
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collection;

public class StandardExceptionParser {

    private final Collection<String> mPackages = new ArrayList<String>();

    public StandardExceptionParser(Context context, Collection<String> additionalPackages) {
        if (context != null) {
            mPackages.add(context.getPackageName());
        }
        if (additionalPackages != null) {
            mPackages.addAll(additionalPackages);
        }
    }

    public String getDescription(String threadName, Throwable t) {
        return getDescription(getCause(t), getBestStackTraceElement(getCause(t)), threadName);
    }

    /** The innermost cause of t. */
    protected Throwable getCause(Throwable t) {
        Throwable cause = t;
        while (cause.getCause() != null) {
            cause = cause.getCause();
        }
        return cause;
    }

    /** The first frame in one of the app's packages, else the top frame; null without frames. */
    protected StackTraceElement getBestStackTraceElement(Throwable t) {
        StackTraceElement[] elements = t.getStackTrace();
        if (elements == null || elements.length == 0) {
            return null;
        }
        for (StackTraceElement element : elements) {
            for (String pkg : mPackages) {
                if (element.getClassName().startsWith(pkg)) {
                    return element;
                }
            }
        }
        return elements[0];
    }

    protected String getDescription(Throwable t, StackTraceElement element, String threadName) {
        StringBuilder desc = new StringBuilder(t.getClass().getSimpleName());
        if (element != null) {
            desc.append(" (@").append(element.getClassName()).append(':').append(element.getMethodName())
                    .append(':').append(element.getLineNumber()).append(')');
        }
        if (threadName != null) {
            desc.append(" {").append(threadName).append('}');
        }
        return desc.toString();
    }
}
