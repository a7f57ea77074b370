/*
 * An IllegalArgumentException whose recorded stack trace omits every frame from AppUtils.
 */
package app.util;

import java.util.ArrayList;

public final class FilteredIllegalArgumentException extends IllegalArgumentException
{
    public static final String filterClassName;
    
    static {
        // Frames are compared by exact class name, so frames from classes nested in AppUtils stay
        // in the trace.
        filterClassName = AppUtils.class.getName();
    }
    
    // Drops the frames of the filtered class from the recorded stack trace.
    @Override
    public final synchronized Throwable fillInStackTrace() {
        // Records the full trace first; the filtered copy then replaces it, and this is returned
        // as the fillInStackTrace contract requires.
        super.fillInStackTrace();
        final StackTraceElement[] stackTrace = this.getStackTrace();
        final ArrayList<StackTraceElement> list = new ArrayList<StackTraceElement>();
        final int length = stackTrace.length;
        for (int i = 0; i < length; ++i) {
            final StackTraceElement stackTraceElement = stackTrace[i];
            if (!stackTraceElement.getClassName().equals(FilteredIllegalArgumentException.filterClassName)) {
                list.add(stackTraceElement);
            }
        }
        this.setStackTrace(list.toArray(new StackTraceElement[0]));
        return this;
    }
    
    public FilteredIllegalArgumentException(final String s) {
        super(s);
    }
}
