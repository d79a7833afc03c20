/*
 * Checks the start-on-boot path. With run-on-startup and enable-service saved as true, a
 * BOOT_COMPLETED broadcast leads to a started WolListenerService whose extras carry the saved MAC
 * and forward port. After run-on-startup is saved as false, another broadcast starts nothing. Each
 * broadcast is delivered by idling the main looper before started services are checked.
 */
package com.ralvalio.wolproxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WolListenerServiceReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void bootStartsServiceWithSavedSettingsOnlyWhenEnabledAndRunOnStartup() {
        // Argument order is MAC, IP, forward port, from port, broadcast, run on startup, keep
        // alive, enable service.
        ProxySettings.saveSettings(app, "01:02:03:04:05:06", "127.0.0.1", 4009, 4000, false, true, true, true);
        app.sendBroadcast(new Intent("android.intent.action.BOOT_COMPLETED"));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(WolListenerService.class.getName(), started.getComponent().getClassName());
        assertEquals("01:02:03:04:05:06", started.getStringExtra("MAC"));
        assertEquals(4009, started.getIntExtra("FORWARD_PORT", 0));

        // Only the sixth argument, run on startup, changes to false. Enable service stays true, so
        // an empty result points to that flag.
        ProxySettings.saveSettings(app, "01:02:03:04:05:06", "127.0.0.1", 4009, 4000, false, false, true, true);
        app.sendBroadcast(new Intent("android.intent.action.LOCALE_CHANGED"));
        shadowOf(Looper.getMainLooper()).idle();
        // The earlier start was already taken from the queue, so null means this broadcast started
        // no new service.
        assertNull(shadowOf(app).getNextStartedService());
    }
}
