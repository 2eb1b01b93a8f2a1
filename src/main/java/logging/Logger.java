/*
 * Prints an exception's full stack trace to the Android log at the caller's priority, tagged with
 * the class's simple name.
 */
package logging;

import android.util.Log;

/**
 * Writes a module's failures to the Android log, tagged with the class that caught them.
 */
public final class Logger {

    public static void log(Class<?> source, int priority, Exception e) {
        Log.println(priority, source.getSimpleName(), Log.getStackTraceString(e));
    }
}
