/*
 * Keeps one global trace flag. While the flag is set, messages are printed to standard output with
 * a "... " prefix, optionally followed by the caller frames that led to the call.
 */
package taldelin;

/** When trace mode is on, helps to follow the program's execution */

public abstract class TraceUtilForProject {

    /**
     * Static and shared by all callers; false until setTrace(true) is called.
     */
    private static boolean trace;

    public static void setTrace(boolean newValue) {
        trace = newValue;
    }

    public static boolean isTrace() {
        return trace;
    }

    /**
     * Passes 0, so only the message line is printed, with no caller frames.
     */
    public static void trace(String message) {
        trace(message, 0);
    }

    /**
     * Walks the current stack from the top and skips the frames of this class's trace methods. It
     * then prints up to maxCallers frames below them; for trace("x", 2) called from Foo.bar, this
     * prints "... x", then Foo.bar's frame, then the frame of Foo.bar's caller.
     */
    public static void trace(String message, int maxCallers) {
        if (! isTrace()) {
            return;  // short-circuit when tracing is off
        }
        System.out.println("... " + message);
        if (maxCallers <= 0) {
            return;
        }
        // this part is invoked when trace is on, and maxCallers is a positive value

        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        boolean foundTrace = false;
        int printed = 0;
        for (StackTraceElement element : stack) {
            // Matches both trace overloads, so a call through trace(message) skips its extra frame
            // too. The Thread.getStackTrace frame comes earlier and is skipped because foundTrace
            // is still false.
            if (element.getClassName().equals(TraceUtilForProject.class.getName()) &&
                element.getMethodName().equals("trace")) {
                foundTrace = true;
            } else if (foundTrace) {
                String calledFrom = "    called from " + element.getClassName() + "." + element.getMethodName();
                String fileName = element.getFileName();
                // The file name is null when the class has no source information; then only the
                // class and method are printed.
                if (fileName != null) {
                    calledFrom += "(" + fileName + ":" + element.getLineNumber() + ")";
                }
                System.out.println(calledFrom);
                printed++;
                // Stops after maxCallers lines; a shorter stack ends the loop with fewer lines
                // printed.
                if (printed >= maxCallers) {
                    return;
                }
            }            
        }
    }
}
