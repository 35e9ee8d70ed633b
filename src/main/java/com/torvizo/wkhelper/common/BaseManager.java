package com.torvizo.wkhelper.common;

/**
 * Base of the app's managers (RemoteManager).
 */
public abstract class BaseManager {
}
