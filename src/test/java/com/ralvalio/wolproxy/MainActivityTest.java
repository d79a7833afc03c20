/*
 * Runs MainActivity under Robolectric. The first test fills the form, clicks Save, then checks the
 * stored settings, the extras of the started service intent, and that a fresh activity shows the
 * saved values. The second checks that a bad port blocks both storing and starting. It then checks
 * that service broadcasts sent afterwards reach the status and statistics views.
 */
package com.ralvalio.wolproxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Application context used to read stored settings and to inspect services started and
     * broadcasts sent.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void saveStoresSettingsAndStartsServiceWithThem() {
        // setup() takes the activity through onCreate to onResume, so the form holds loaded values
        // and the receiver is registered before fields are overwritten.
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.mac_address)).setText("01:02:03:04:05:06");
        ((EditText) activity.findViewById(R.id.ip_address)).setText("127.0.0.1");
        ((EditText) activity.findViewById(R.id.forward_port)).setText("4009");
        ((EditText) activity.findViewById(R.id.from_port)).setText("4000");
        ((CheckBox) activity.findViewById(R.id.broadcast)).setChecked(false);
        ((CheckBox) activity.findViewById(R.id.keep_app_alive)).setChecked(false);
        // performClick runs save() synchronously, so the stored settings and started service can
        // be checked right after.
        activity.findViewById(R.id.save).performClick();

        ProxySettings settings = ProxySettings.load(app);
        assertEquals("01:02:03:04:05:06", settings.getMacAddress());
        assertEquals(4009, settings.getForwardPort());
        assertEquals(false, settings.isBroadcast());
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(WolListenerService.class.getName(), started.getComponent().getClassName());
        assertEquals("127.0.0.1", started.getStringExtra("IP"));
        assertEquals(4000, started.getIntExtra("FROM_PORT", 0));
        assertEquals(false, started.getBooleanExtra("KEEP_APP_ALIVE", true));
        // The test never touched enable_service, so true here comes from the state the form
        // loaded. The same holds for run_on_startup below.
        assertEquals(true, started.getBooleanExtra("ENABLE_SERVICE", false));

        // A second instance reads the stored values in onCreate, showing they persist across
        // activity instances.
        Activity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("01:02:03:04:05:06", text(again, R.id.mac_address));
        assertEquals("4009", text(again, R.id.forward_port));
        assertEquals(true, ((CheckBox) again.findViewById(R.id.run_on_startup)).isChecked());
    }

    @Test
    public void badPortSavesNothingAndServiceBroadcastsShowOnScreen() {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        EditText fromPort = activity.findViewById(R.id.from_port);
        // An empty from port makes parseInt throw, so save() returns before storing or starting
        // anything.
        fromPort.setText("");
        ((EditText) activity.findViewById(R.id.mac_address)).setText("01:02:03:04:05:06");
        activity.findViewById(R.id.save).performClick();
        assertNotNull(fromPort.getError());
        // The MAC typed before the click is absent from storage: load still returns its default,
        // proving nothing was saved.
        assertEquals("", ProxySettings.load(app).getMacAddress());
        assertNull(shadowOf(app).getNextStartedService());

        // Broadcasts are only queued when sent. Idling the main looper below delivers both to the
        // activity's receiver before the asserts.
        app.sendBroadcast(new Intent("com.ralvalio.wolproxy.BAD_CONFIGURATION").putExtra("ERROR_MESSAGE", "Local port error"));
        app.sendBroadcast(new Intent("com.ralvalio.wolproxy.PACKET_FORWARDED").putExtra("NUMBER_OF_PACKETS", 7).putExtra("LAST_PACKET_TIME", "Dec 12, '26 08:00:00"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Local port error", text(activity, R.id.status));
        assertEquals("Packets forwarded: 7", text(activity, R.id.packet_count));
        // endsWith because the string resource puts its own label before the time.
        assertTrue(text(activity, R.id.last_packet_time).endsWith("Dec 12, '26 08:00:00"));
    }
}
