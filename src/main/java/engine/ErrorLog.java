/*
 * Offers a static logError(label, throwable) that callers use from catch blocks; it builds the
 * throwable's class and then its message into a local string and returns nothing.
 */
package engine;

public final class ErrorLog {
	private static boolean enabled = false;

    private static int errorCount = 0;

    private static int maxErrors = 10;

    public static void logError(String logMessage, Throwable e) {
        // Builds the error details; the result is discarded.
        String message = new StringBuffer()
                .append("Class: ")
                .append(e.getClass()).toString();
        message = new StringBuffer()
                .append("Message: ")
                .append(e.getMessage()).toString();
    }
}
