package com.torvizo.wkhelper.controller.ime;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.provider.Settings;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ImeControlModuleTest {

    /** With the app's IME as default: volume keys move the volume, other keys go to the IME as a broadcast. */
    @Test
    public void volumeKeysChangeVolumeOtherKeysGoToTheIme() {
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD,
                "com.torvizo.wkhelper/.ime.PinyinIME");
        ImeControlModule module = new ImeControlModule();
        assertTrue(module.init(app));
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_SYSTEM, 3, 0);

        module.onKeyEvent(0, KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.ACTION_DOWN);
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_SYSTEM));
        module.onKeyEvent(0, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.ACTION_UP);

        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals(1, sent.size());
        assertEquals("com.torvizo.ime.key_event", sent.get(0).getAction());
        assertEquals(KeyEvent.KEYCODE_DPAD_UP, sent.get(0).getIntExtra("keycode", -1));
        assertEquals(0, sent.get(0).getIntExtra("action", -1));
    }
}
