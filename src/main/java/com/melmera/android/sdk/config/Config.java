package com.melmera.android.sdk.config;

/**
 * Switches of the native SDK's Java side.
 */
public final class Config {
    /** Extra logging in SDKInterface; off in the shipped app. */
    public static boolean debug = false;
}
