/*
 * Logs a failed request's exception at error level under the app's shared log tag.
 */
package unnamed;

import android.util.Log;

public class ErrorReporter {
	public static void report(Exception error) {
		Log.e(AppConstants.logTag, "request failed", error);
	}
}
