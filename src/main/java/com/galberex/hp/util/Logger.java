/*
 * Wraps android.util.Log behind two static switches. Nothing is written unless DEBUG is true, and
 * SILENT suppresses most output even then. Each method catches exceptions thrown by the logging
 * call and prints them instead.
 */
package com.galberex.hp.util;

public class Logger {
    /**
     * Both switches are false by default, so all logging stays off until DEBUG is set at run time.
     */
    public static boolean DEBUG = false;
    public static boolean SILENT = false;
    /**
     * The combined methods log the exception part under this default tag, whatever tag the caller
     * passed.
     */
    public static String TAG = "ACMECO";

    public static void logVerbose(String TAG, String content) {
        if (DEBUG) {
            try {
                if (!SILENT) android.util.Log.v(TAG, content);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    public static void logInfo(String TAG, String content) {
        if (DEBUG) {
            try {
                if (!SILENT) android.util.Log.i(TAG, content);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    public static void logDebug(String TAG, String content) {
        if (DEBUG) {
            try {
                if (!SILENT) android.util.Log.d(TAG, content);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    public static void logWarn(String TAG, String content) {
        if (DEBUG) {
            try {
                if (!SILENT) android.util.Log.w(TAG, content);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    public static void logExceptionWithMessage(String TAG, String content, Exception e) {
        if (DEBUG) {
            logWarn(TAG, content);
            logThrowable(Logger.TAG, e);
        }
    }

    /**
     * Unlike the other level methods, this one ignores SILENT and writes whenever DEBUG is on.
     */
    public static void logError(String TAG, String content) {
        if (DEBUG) {
            try {
                android.util.Log.e(TAG, content);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The tag is not used. The trace goes to standard error through printStackTrace, not to Log.
     */
    public static void logThrowable(String TAG, Throwable e) {
        if (DEBUG) {
            try {
                if (!SILENT) {
                    e.printStackTrace();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

    }

    public static void logErrorWithException(String TAG, String content, Exception e) {
        if (DEBUG) {
            try {
                if (!SILENT) android.util.Log.e(TAG, content);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            logThrowable(Logger.TAG, e);
        }
    }

    public static void logErrorWithThrowable(String TAG, String content, Throwable e) {
        // The throwable's trace is printed even when SILENT is set; only the message line respects
        // SILENT.
        if (DEBUG) {
            try {
                if (!SILENT) android.util.Log.e(TAG, content);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            e.printStackTrace();
        }
    }
}
