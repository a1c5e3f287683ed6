/*
 * A Timber debug tree that prints to the console only while the given log settings are enabled. It
 * emits the message once for each target that accepts the console type at that priority. The tag
 * comes from a fixed stack frame, not from the supplied one.
 */
package com.prirovan.connector.sdk.logging;

import com.prirovan.connector.sdk.model.C1LogSettings;
import com.prirovan.connector.sdk.model.C1LogTarget;

import timber.log.Timber;

public class ConsoleLoggingTree extends Timber.DebugTree {
    /**
     * Depth of the caller's frame counted from getLogTag. Adding or removing a call layer between
     * the logging call and getLogTag shifts which frame supplies the tag.
     */
    private static final int CALL_STACK_INDEX = 7;
    private C1LogSettings logSettings;

    public ConsoleLoggingTree(C1LogSettings logSettings) {
        this.logSettings = logSettings;
    }

    private String getLogTag() {
        StackTraceElement[] stackTrace = new Throwable().getStackTrace();
        if (stackTrace.length <= CALL_STACK_INDEX) {
            throw new IllegalStateException(
                    "Synthetic stacktrace didn't have enough elements: are you using proguard?");
        }
        return createStackElementTag(stackTrace[CALL_STACK_INDEX]);
    }

    @Override
    public boolean equals(Object o) {
        // Every instance equals every other, whatever settings it holds.
        return o instanceof ConsoleLoggingTree;
    }

    @Override
    protected void log(int priority, String tag, String message, Throwable t) {
        if (logSettings.isEnabled()) {
            for (C1LogTarget target: logSettings.getTargets()) {
                if (target.isValidLogCriteria(C1LogTarget.C1LogType.CONSOLE, priority)) {
                    // The passed tag is replaced by one derived from the call stack.
                    super.log(priority, getLogTag(), message, t);
                }
            }
        }
    }
}
