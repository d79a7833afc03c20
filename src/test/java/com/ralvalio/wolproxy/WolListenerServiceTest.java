/*
 * Runs WolListenerService under Robolectric through a subclass that binds its listening socket to
 * loopback. Before each test, a receiver starts recording the service's three actions. A target
 * socket plays the machine packets are forwarded to, and a free from-port is found by binding and
 * closing a socket. start idles the looper, clears the record and delivers a start command, while
 * await polls the looper until an action appears. Packets go from a fresh socket to the from-port
 * and are read back from the target, whose five-second timeout turns a missing forward into a
 * failure rather than a hang.
 */
package com.ralvalio.wolproxy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class WolListenerServiceTest {
    /** Binds to loopback rather than this machine's LAN address. */
    public static class LoopbackService extends WolListenerService {
        /**
         * The service's own address lookup is replaced so the listener binds where send()
         * delivers.
         */
        @Override
        public InetAddress getLocalIpAddress() {
            return InetAddress.getLoopbackAddress();
        }
    }

    /**
     * The bytes of the MAC "01:02:03:04:05:06" that several tests configure.
     */
    private static final byte[] MAC = {1, 2, 3, 4, 5, 6};
    /** Fails to resolve without a DNS lookup, unlike a bad name or number. */
    private static final String BAD_IP = "[127.0.0.1";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled on the main looper as broadcasts are delivered; await scans it in order.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    /**
     * Kept across start calls so later starts send new commands to the same service instance; it
     * is null once destroyed.
     */
    private ServiceController<LoopbackService> controller;
    private DatagramSocket target;
    private int fromPort;

    @Before
    public void setUp() throws IOException {
        IntentFilter filter = new IntentFilter("com.ralvalio.wolproxy.SERVICE_RUNNING");
        filter.addAction("com.ralvalio.wolproxy.PACKET_FORWARDED");
        filter.addAction("com.ralvalio.wolproxy.BAD_CONFIGURATION");
        app.registerReceiver(receiver, filter);
        // Port 0 lets the system choose; intent() hands this port to the service as its forward
        // port.
        target = new DatagramSocket(0);
        // receive() throws SocketTimeoutException after five seconds without a datagram.
        target.setSoTimeout(5000);
        // The socket is closed when the try ends, leaving its port free for the service to bind.
        try (DatagramSocket free = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            fromPort = free.getLocalPort();
        }
    }

    @After
    public void tearDown() {
        // The service is destroyed before the target closes.
        stop();
        target.close();
    }

    private Intent intent(String mac, String ip, boolean broadcast, boolean keepAppAlive, boolean enableService) {
        // Run on startup is fixed as true. The forward port is the target's port and the from port
        // is the one found free in setUp.
        return WolListenerService.createIntent(app, mac, ip, target.getLocalPort(), fromPort, broadcast, true, keepAppAlive, enableService);
    }

    private LoopbackService start(Intent intent) {
        // Idling first delivers broadcasts left from an earlier start, so clearing drops them and
        // await sees only new ones.
        shadowOf(Looper.getMainLooper()).idle();
        broadcasts.clear();
        // Created once per test. Later calls reuse the instance and send only a new start command,
        // so the service must handle changed settings while running.
        if (controller == null) {
            controller = Robolectric.buildService(LoopbackService.class, intent).create();
        }
        return controller.withIntent(intent).startCommand(0, 1).get();
    }

    private void stop() {
        if (controller != null) {
            controller.destroy();
            controller = null;
        }
    }

    /** Runs the main looper until the service has broadcast the action, and returns that broadcast. */
    private Intent await(String action) throws InterruptedException {
        // Up to 500 rounds of 10 ms, about five seconds. Sleeping between rounds gives the
        // listener time, since its broadcasts reach the looper later.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent : broadcasts) {
                if (intent.getAction().equals(action)) {
                    return intent;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no " + action + " broadcast");
    }

    /** The listener broadcasts SERVICE_RUNNING each time it waits for a packet, right after opening its socket. */
    private void awaitListening() throws InterruptedException {
        await("com.ralvalio.wolproxy.SERVICE_RUNNING");
    }

    /**
     * Six 0xff sync bytes, then the MAC sixteen times in bytes 6 to 101. Any size above 102 leaves
     * zero padding after that; size must be at least 102.
     */
    private static byte[] packet(byte[] mac, int size) {
        byte[] data = new byte[size];
        Arrays.fill(data, 0, 6, (byte) 0xff);
        for (int i = 6; i < 102; i++) {
            // (i - 6) % 6 cycles through 0 to 5, so for example i = 13 takes mac[1].
            data[i] = mac[(i - 6) % 6];
        }
        return data;
    }

    private void send(byte[] data) throws IOException {
        try (DatagramSocket socket = new DatagramSocket()) {
            // Sent to loopback, where LoopbackService binds.
            socket.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), fromPort));
        }
    }

    private byte[] receive() throws IOException {
        DatagramPacket packet = new DatagramPacket(new byte[200], 200);
        target.receive(packet);
        // copyOf trims the 200-byte buffer to the datagram length so array comparisons are exact.
        return Arrays.copyOf(packet.getData(), packet.getLength());
    }

    @Test
    public void forwardsMagicPacketTwiceToIpOrSubnetBroadcast() throws Exception {
        // No MAC configured and broadcast off, so the packet should go to 127.0.0.1.
        start(intent("", "127.0.0.1", false, false, true));
        awaitListening();
        send(packet(MAC, 102));
        // Two reads, because each forwarded magic packet arrives twice.
        assertArrayEquals(packet(MAC, 102), receive());
        assertArrayEquals(packet(MAC, 102), receive());
        stop();

        // 127.0.0.1 in 255.0.0.0, little-endian as DhcpInfo holds it: broadcast 127.255.255.255.
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x0100007f;
        dhcp.netmask = 0x000000ff;
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
        // With broadcast on, the unparseable IP is not used. The packet still reaches the target
        // through the subnet broadcast derived from the DHCP info above.
        start(intent("", BAD_IP, true, false, true));
        awaitListening();
        send(packet(MAC, 102));
        assertArrayEquals(packet(MAC, 102), receive());
        assertArrayEquals(packet(MAC, 102), receive());
    }

    @Test
    public void forwardsOnlyValidPacketsForTheConfiguredMac() throws Exception {
        start(intent("01:02:03:04:05:06", "127.0.0.1", false, false, true));
        awaitListening();
        // Byte 5 is the last sync byte and byte 101 the last byte of the sixteenth MAC copy.
        byte[] badSync = packet(MAC, 102);
        badSync[5] = 0;
        byte[] brokenRepeat = packet(MAC, 102);
        brokenRepeat[101] = 9;
        // The first four packets must all be dropped: 103 bytes, broken sync, broken repetition
        // and another MAC. The first datagram read must be the 106-byte one, so 103 is refused
        // while 106 is accepted.
        send(packet(MAC, 103));
        send(badSync);
        send(brokenRepeat);
        send(packet(new byte[]{6, 5, 4, 3, 2, 1}, 102));
        send(packet(MAC, 106));
        assertArrayEquals(packet(MAC, 106), receive());
    }

    @Test
    public void forwardedPacketUpdatesStatisticsBroadcastAndNotification() throws Exception {
        // Seeds a count of 4, so one forward must make the stored and broadcast count 5.
        ProxySettings.saveStats(app, 4, "");
        LoopbackService service = start(intent("", "127.0.0.1", false, true, true));
        awaitListening();
        send(packet(MAC, 102));
        // Waiting for the forwarded packet first means the statistics broadcast is due by the time
        // await looks.
        receive();

        Intent forwarded = await("com.ralvalio.wolproxy.PACKET_FORWARDED");
        assertEquals(5, forwarded.getIntExtra("NUMBER_OF_PACKETS", 0));
        String time = forwarded.getStringExtra("LAST_PACKET_TIME");
        assertFalse(time.isEmpty());
        assertEquals(5, ProxySettings.load(app).getPacketCount());
        assertEquals(time, ProxySettings.load(app).getLastForwardTime());
        // notificationId is the service's static id for its notification.
        Notification shown = shadowOf((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(WolListenerService.notificationId);
        // The notification text carries the same time string as the broadcast and the stored
        // stats.
        assertEquals("Last packet at: " + time, shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void keepAppAliveShowsNotificationThatOpensMainScreenUntilTurnedOff() throws Exception {
        LoopbackService service = start(intent("", "127.0.0.1", false, true, true));
        awaitListening();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertNotNull(notification);
        // The content intent targets MainActivity, so tapping the notification opens the settings
        // screen.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());

        // A new command to the same instance with keep alive off. Waiting for listening ensures it
        // was handled before foreground is checked.
        start(intent("", "127.0.0.1", false, false, true));
        awaitListening();
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void restartOrDestroyRightAfterStartDoesNotHang() throws Exception {
        // A listener that opened its socket after stopListening ran would block it until a datagram came.
        AtomicBoolean hung = new AtomicBoolean();
        // Daemon timer. If the loop still runs after 30 s, it marks the test as hung and sends a
        // one-byte datagram to the from-port every second to free a blocked listener, so the test
        // ends and fails instead of hanging.
        Timer rescue = new Timer(true);
        rescue.schedule(new TimerTask() {
            @Override
            public void run() {
                hung.set(true);
                try {
                    send(new byte[1]);
                } catch (IOException ignored) {
                }
            }
        }, 30000, 1000);
        // Fifty rounds of a start, an immediate restart and a destroy, to hit the window between
        // opening the socket and stopping.
        for (int i = 0; i < 50; i++) {
            start(intent("", "127.0.0.1", false, false, true));
            start(intent("", "127.0.0.1", false, false, true));
            stop();
        }
        rescue.cancel();
        assertFalse(hung.get());
    }

    @Test
    public void badConfigurationStopsServiceWithMessage() throws Exception {
        // The unparseable IP with broadcast off has no usable destination, so the service reports
        // it and stops itself.
        LoopbackService service = start(intent("", BAD_IP, false, false, true));
        assertEquals("Bad IP: Can not set as forward IP", await("com.ralvalio.wolproxy.BAD_CONFIGURATION").getStringExtra("ERROR_MESSAGE"));
        assertTrue(shadowOf(service).isStoppedBySelf());
        stop();

        // Holding the from-port on loopback makes the service's bind fail and gives the local port
        // error.
        try (DatagramSocket busy = new DatagramSocket(fromPort, InetAddress.getLoopbackAddress())) {
            service = start(intent("", "127.0.0.1", false, false, true));
            assertEquals("Local port error", await("com.ralvalio.wolproxy.BAD_CONFIGURATION").getStringExtra("ERROR_MESSAGE"));
            assertTrue(shadowOf(service).isStoppedBySelf());
            stop();
        }

        // With enable service off, the service stops itself.
        service = start(intent("", "127.0.0.1", false, false, false));
        // Idling delivers anything queued, so the empty check shows that no running or error
        // broadcast was sent.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(broadcasts.isEmpty());
    }

    @Test
    public void nullIntentRestartTakesSavedSettings() throws Exception {
        // Saved with keep alive and enable service on. No intent is given below, so these are the
        // only source of settings.
        ProxySettings.saveSettings(app, "", "127.0.0.1", target.getLocalPort(), fromPort, false, true, true, true);
        controller = Robolectric.buildService(LoopbackService.class).create();
        // With a null intent, forwarding and the foreground notification must both come from the
        // saved settings.
        controller.get().onStartCommand(null, 0, 1);
        awaitListening();
        send(packet(MAC, 102));
        assertArrayEquals(packet(MAC, 102), receive());
        assertNotNull(shadowOf(controller.get()).getLastForegroundNotification());
    }

    @Test
    public void taskRemovedSchedulesRestartWithSavedSettings() {
        // Keep alive is saved as false here, which the restart intent must carry.
        ProxySettings.saveSettings(app, "01:02:03:04:05:06", "127.0.0.1", 4009, 4000, false, true, false, true);
        // Even with a null intent, onTaskRemoved builds its restart from the stored settings.
        Robolectric.buildService(WolListenerService.class).create().get().onTaskRemoved(null);

        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME, alarm.type);
        // Expects exactly 100 ms ahead on the elapsed-realtime clock. This relies on the simulated
        // clock not moving between the call and this read.
        assertEquals(SystemClock.elapsedRealtime() + 100, alarm.triggerAtTime);
        Intent restart = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(WolListenerService.class.getName(), restart.getComponent().getClassName());
        assertEquals("01:02:03:04:05:06", restart.getStringExtra("MAC"));
        assertEquals(4000, restart.getIntExtra("FROM_PORT", 0));
        assertEquals(false, restart.getBooleanExtra("KEEP_APP_ALIVE", true));
    }
}
