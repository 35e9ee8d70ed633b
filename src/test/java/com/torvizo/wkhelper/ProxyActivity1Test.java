package com.torvizo.wkhelper;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProxyActivity1Test {
    @Test
    public void startsTheRemoteServiceAndCloses() {
        Intent restart = new Intent(RuntimeEnvironment.getApplication(), ProxyActivity1.class).putExtra("fromcrashrestart", true);
        ProxyActivity1 activity = Robolectric.buildActivity(ProxyActivity1.class, restart).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertEquals(RemoteService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
    }
}
