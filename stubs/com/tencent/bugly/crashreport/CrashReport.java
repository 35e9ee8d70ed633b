package com.tencent.bugly.crashreport;

/**
 * Stand-in for the Bugly crash-report SDK (com.tencent.bugly:crashreport), whose library is served only as an
 * Android AAR that Maven cannot put on the compile class path. Plain stand-in: it sends nothing and only prints
 * the exception it is handed.
 */
public final class CrashReport {

    public static void postCatchedException(Throwable t) {
        if (t != null) {
            t.printStackTrace();
        }
    }
}
