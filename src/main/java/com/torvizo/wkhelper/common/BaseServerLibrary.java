package com.torvizo.wkhelper.common;

import android.app.Application;

/**
 * Base of the server library that ServerLibraryLoader downloads and loads
 * (com.torvizo.wkhelper.library.ServerLibrary, the maker's outside code).
 */
public abstract class BaseServerLibrary {

    public abstract void init(Application application);
}
