package com.melmera.android.sdk.wrapper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SDKInterfaceTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Without libys-jni.so the loader leaves the SDK unloaded; guarded calls never reach native code. */
    @Test
    public void staysUnloadedWithoutNativeLibrary() {
        SDKInterface sdk = new SDKInterface();
        new LibraryLoaderThread(sdk, RuntimeEnvironment.getApplication()).run();
        assertFalse(sdk.loaded);
        assertFalse(sdk.loadLibrary(new File(tmp.getRoot(), "libys-jni.so").getAbsolutePath()));
        assertEquals(-1, sdk.releaseSdk());
        assertEquals(-1, sdk.applyNetWork(1));
    }

    @Test
    public void resolveFilesDirRules() throws Exception {
        String fallback = "/data/data/pkg/files";
        String usable = tmp.newFolder("usable").getAbsolutePath();
        assertEquals(usable, SDKInterface.resolveFilesDir("pkg", usable));
        // missing, parent present: created
        File created = new File(tmp.getRoot(), "made");
        assertEquals(created.getAbsolutePath(), SDKInterface.resolveFilesDir("pkg", created.getAbsolutePath()));
        assertTrue(created.isDirectory());
        // missing parent: mkdir fails
        assertEquals(fallback, SDKInterface.resolveFilesDir("pkg", new File(tmp.getRoot(), "a/b").getAbsolutePath()));
        // present but not an executable, writable dir
        assertEquals(fallback, SDKInterface.resolveFilesDir("pkg", tmp.newFile("plain").getAbsolutePath()));
    }
}
