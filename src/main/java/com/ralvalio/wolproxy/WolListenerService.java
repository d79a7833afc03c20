/*
 * onStartCommand takes its settings from the start Intent, or from ProxySettings when the system
 * restarts it with a null Intent, copies them into static fields and starts a single listener
 * thread. That thread loops while listening is true, each pass calling receiveAndForward, which
 * opens the socket on first use, blocks for one datagram, checks it with isValidWolPacket and, if
 * it passes, records it and sends it on. stopListening clears listening, closes the socket to
 * unblock receive, wakes any wait on lock and joins the thread.
 */
package com.ralvalio.wolproxy;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.v4.b.af;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Enumeration;

/**
 * Background service that listens for UDP wake on LAN packets in order to re-broadcast them.
 * The user can choose to run this service on startup and as a foreground process.
 */
public class WolListenerService extends Service {

    /**
     * The extra keys must match those onStartCommand reads; the boot receiver and onTaskRemoved
     * both use this builder, so every start path passes the full settings.
     */
    public static Intent createIntent(Context context, String MAC, String IP, int forwardPort, int fromPort, boolean isBroadcast, boolean runOnStartup, boolean keepAppAlive, boolean enableService) {
        Intent intent = new Intent(context.getApplicationContext(), WolListenerService.class);
        intent.putExtra("MAC", MAC);
        intent.putExtra("IP", IP);
        intent.putExtra("FORWARD_PORT", forwardPort);
        intent.putExtra("FROM_PORT", fromPort);
        intent.putExtra("IS_BROADCAST", isBroadcast);
        intent.putExtra("RUN_ON_STARTUP", runOnStartup);
        intent.putExtra("KEEP_APP_ALIVE", keepAppAlive);
        intent.putExtra("ENABLE_SERVICE", enableService);
        return intent;
    }

    public static int notificationId = 115;

    /**
     * volatile because the listener thread creates and reads it while stopListening, on another
     * thread, closes it.
     */
    private volatile DatagramSocket socket = null;
    private WifiManager wifiManager = null;
    private Thread listenerThread = null;
    /**
     * Static settings written by onStartCommand before the listener thread starts and read by
     * receiveAndForward and isValidWolPacket.
     */
    private static String macAddress = "";
    private static String forwardIp = "";
    private static boolean broadcast = true;
    private static int forwardPort = 9;
    private static int fromPort = 2000;
    /**
     * Loop condition of the listener thread; the error paths check it to tell a requested stop
     * from a real failure.
     */
    private volatile Boolean listening = false;
    private InetAddress localAddress = null;
    private af.d notificationBuilder = null;
    private NotificationManager notificationManager = null;
    /**
     * The listener thread holds this monitor for its whole loop; lock.wait releases it during the
     * one-minute retry, which is when stopListening's notify can get through.
     */
    private final Object lock = new Object();


    private static int packetCount = 0;
    private static String lastPacketTime = "";

    public WolListenerService() {

    }

    /**
     * Builds and posts the notification only when none exists, so repeated onStartCommand calls in
     * foreground mode do not rebuild it.
     */
    private void showForegroundNotification() {
        if (notificationBuilder == null) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
            notificationBuilder = new af.d(this)
                    .a("WOL Proxy")
                    .c("WOL Proxy")
                    .b("Last packet at: " + lastPacketTime)
                    .c(38823)
                    .a(pendingIntent)
                    .b(-1)
                    .d(-1);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                notificationBuilder.a(R.drawable.ic_launcher);
            } else {
                notificationBuilder.a(R.drawable.ic_launcher_old);
            }

            startForeground(notificationId, notificationBuilder.a());
        }
    }

    /**
     * Runs on the listener thread once per forwarded packet, keeping the saved stats, the
     * PACKET_FORWARDED broadcast and the notification text in step.
     */
    private void recordForwardedPacket() {
        Calendar c = Calendar.getInstance();
        System.out.println("Current time => " + c.getTime());
        // The two single quotes produce a literal apostrophe before the two-digit year.
        SimpleDateFormat df = new SimpleDateFormat("MMM dd, ''yy HH:mm:ss");
        lastPacketTime = df.format(c.getTime());
        packetCount++;
        ProxySettings.saveStats(this, packetCount, lastPacketTime);

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.ralvalio.wolproxy.PACKET_FORWARDED");
        broadcastIntent.putExtra("NUMBER_OF_PACKETS", packetCount);
        broadcastIntent.putExtra("LAST_PACKET_TIME", lastPacketTime);
        sendBroadcast(broadcastIntent);

        // notificationManager is set in onStartCommand before the thread exists, so it is
        // available whenever a builder is.
        if (this.notificationBuilder != null) {
            this.notificationBuilder.b("Last packet at: " + lastPacketTime);
            this.notificationManager.notify(notificationId, this.notificationBuilder.a());
        }
    }

    /**
     * Blocks the caller until the listener thread has ended; called from onDestroy and from
     * onStartCommand before a restart.
     */
    void stopListening() {
        ProxyLogger.info("WolListenerService", "stopListen");
        // Cleared first so the exception the thread gets from the closed socket is treated as a
        // stop, not as an error that would broadcast a message.
        listening = false;

        // Must precede the synchronized block: a thread blocked in receive still holds lock, and
        // only the close makes receive throw and release it.
        if (socket != null) {
            socket.close();
        }

        if (listenerThread != null) {
            // Wakes a thread sleeping in the retry wait so join does not stall for up to a minute.
            synchronized (lock) {
                lock.notify();
            }
            try {
                listenerThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            listenerThread = null;
        }
    }

    /**
     * An empty message stops without a broadcast; otherwise BAD_CONFIGURATION carries the text.
     * Clearing listening ends the listener loop once the current pass returns, and stopSelf asks
     * the system to stop the service.
     */
    private void stopWithMessage(String message) {
        ProxyLogger.info("WolListenerService", "stop: " + message);
        if (!message.isEmpty()) {
            Intent intent = new Intent("com.ralvalio.wolproxy.BAD_CONFIGURATION");
            intent.putExtra("ERROR_MESSAGE", message);
            this.sendBroadcast(intent);
        }
        listening = false;
        stopSelf();
    }

    private InetAddress getBroadcastAddress() throws UnknownHostException {
        DhcpInfo dhcp = wifiManager.getDhcpInfo();
        if (dhcp == null) {
            ProxyLogger.info("WolListenerService", "Could not get dhcp info");
            return null;
        }

        int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
        byte[] quads = new byte[4];
        for (int k = 0; k < 4; k++)
            quads[k] = (byte) ((broadcast >> k * 8) & 0xFF);
        return InetAddress.getByAddress(quads);
    }

    /**
     * Returns the first non-loopback IPv4 address in interface enumeration order, or null if none
     * exists or enumeration fails; with several interfaces up, that order decides where the socket
     * binds.
     */
    public InetAddress getLocalIpAddress() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    String ipAddress = inetAddress.getHostAddress();
                    if (!inetAddress.isLoopbackAddress() && (inetAddress instanceof Inet4Address)) {
                        ProxyLogger.error("WolListenerService", "Local IP is: " + ipAddress);
                        return (inetAddress);
                    }
                }
            }
        } catch (SocketException ex) {
            ProxyLogger.warning("WolListenerService", ex.toString());
        }
        return null;
    }

    /**
     * Handles one datagram per call. Socket setup runs only when there is no open socket, but the
     * forward address is resolved and SERVICE_RUNNING is broadcast again on every pass before
     * blocking.
     */
    private void receiveAndForward(InetAddress localAddress, Integer fromPort) throws IOException {
        // 108 bytes is the largest size isValidWolPacket accepts; a longer datagram is cut to this
        // size and then reports a length of 108.
        byte[] buf = new byte[108];
        InetAddress forwardAddress;
        if (this.socket == null || this.socket.isClosed()) {
            try {
                // Bound to the chosen local address rather than all interfaces; setBroadcast is
                // needed before sending to a broadcast address.
                this.socket = new DatagramSocket(fromPort, localAddress);
                this.socket.setBroadcast(true);
                ProxyLogger.error("WolListenerService", "Created socket on local port " + fromPort);
                // stopListening closes only a socket it can see, so one opened after it ran is
                // closed here.
                if (!listening) {
                    this.socket.close();
                    return;
                }
            } catch(Exception ex) {
                ProxyLogger.error("WolListenerService", "Exception while opening local port", ex);
                // A socket that stopListening closed during setup is no port error.
                if (listening) {
                    stopWithMessage("Local port error");
                }
                return;
            }
        }

        // Broadcast is used when the flag is set or no forward IP is given; otherwise forwardIp, a
        // literal address or host name, is resolved, and a failure stops the service with a
        // message.
        if (forwardIp == null || forwardIp.isEmpty() || broadcast) {
            forwardAddress = getBroadcastAddress();
        } else {
            try {
                forwardAddress = InetAddress.getByName(forwardIp);
            } catch (UnknownHostException ex) {
                ProxyLogger.error("WolListenerService", "Bad IP", ex);
                stopWithMessage("Bad IP: Can not set as forward IP");
                return;
            }
        }

        Intent intent = new Intent("com.ralvalio.wolproxy.SERVICE_RUNNING");
        sendBroadcast(intent);

        DatagramPacket incomingPacket = new DatagramPacket(buf, buf.length);
        DatagramPacket forwardPacket;
        ProxyLogger.error("WolListenerService", "Waiting for UDP packet");

        // Blocks until a datagram arrives; stopListening closing the socket makes this throw,
        // leaving the loop through the thread's outer catch.
        this.socket.receive(incomingPacket);

        // A rejected packet is dropped and the loop calls again for the next one.
        if(!isValidWolPacket(incomingPacket.getData(), incomingPacket.getLength())) {
            return;
        }

        forwardPacket = new DatagramPacket(incomingPacket.getData(), incomingPacket.getLength(), forwardAddress, forwardPort);
        recordForwardedPacket();

        ProxyLogger.error("WolListenerService", "Re-Sending the WOL packet to port " + forwardPort + ". sent " + packetCount + " packets.");
        // Each accepted packet is sent twice, while the counter rises only once.
        this.socket.send(forwardPacket);
        this.socket.send(forwardPacket);
    }

    /**
     * The size check admits 102 bytes, exactly 6 bytes of 0xff plus the MAC 16 times, and also 106
     * or 108; only the first 102 bytes are examined, so any extra bytes pass through unchecked.
     */
    private boolean isValidWolPacket(byte[] bytes, int size)
    {
        if(size != 102 && size != 106 && size != 108)
        {
            ProxyLogger.warning("WolListenerService", "Received packet's size is not valid for a WOL packet. Not forwarding.");
            return false;
        }

        byte[] macBytes = new byte[6];
        int i = 0;
        for (int j = 0; j < 6; j++) {
            if(bytes[i++] != (byte)0xff)
            {
                ProxyLogger.warning("WolListenerService", "Received packet's synchronization stream is bad. should start with 6 bytes of 0xff.");
                return false;
            }
        }
        // Bytes 6 to 11 are taken as the target MAC, and the 15 groups after them must repeat it,
        // which ends at byte 102.
        for (int j = 6; j < 12; j++) {
            macBytes[j - 6] = bytes[i++];
        }
        for (int x = 0; x < 15; x++) {
            for (int j = 0; j < 6; j++)
            {
                byte packetByte = bytes[i++];
                if(packetByte != macBytes[j])
                {
                    ProxyLogger.warning("WolListenerService", "Received packet is not a valid WOL packet. MAC address should be repeated 16 times.");
                    return false;
                }
            }
        }

        if(macAddress.isEmpty())
        {
            // no MAC configured, forward any valid packet
            return true;
        }

        // Colons are removed and each pair of hex digits parsed: 00:1A:2B:3C:4D:5E becomes
        // 001A2B3C4D5E, and j = 1 reads 1A, which is 26. A setting shorter than 12 digits after
        // that, or with other characters, makes substring or parseInt throw, which the listener
        // thread catches and turns into a stop with the message Error.
        String cleanTrimmedMac = macAddress.replace(":", "");
        for(int j = 0; j < 6; j++) {
            byte mac = (byte) (Integer.parseInt(cleanTrimmedMac.substring(2 * j, 2 * j + 2), 16) & 0xff);
            if(macBytes[j] != mac)
            {
                ProxyLogger.debug("WolListenerService", "Received packet is not for the MAC address that was configured. Not forwarding.");
                return false;
            }
        }

        return true;
    }

    /**
     * Does nothing while a thread reference exists, so new settings only take effect after
     * stopListening has cleared it; onStartCommand does this when listening is set.
     */
    void startListening() {
        if (listenerThread == null) {
            wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            listenerThread = new Thread(new Runnable() {

                @Override
                public void run() {
                    ProxyLogger.error("WolListenerService", "UDPListenAndBroadcastThread " + this.toString() + " started running");
                    try {
                        // fromPort is read once at thread start; a later change needs a new
                        // thread.
                        Integer actualFromPort = fromPort;
                        synchronized (lock) {
                            try {
                                // Without a local address the thread waits on lock, then looks the
                                // address up again, so it resumes once an interface has an IPv4
                                // address.
                                while (listening) {
                                    if (localAddress != null) {
                                        receiveAndForward(localAddress, actualFromPort);
                                    } else {
                                        ProxyLogger.warning("WolListenerService", "no local IP. sleeping for a minute and will try to get it again");

                                        lock.wait(60000); // sleep for a minute and try again

                                        localAddress = getLocalIpAddress();
                                    }
                                }
                            } catch (InterruptedException ignored) {
                            }
                        }
                    } catch (Exception ex) {
                        // After listening was cleared, an exception is the expected result of
                        // stopListening closing the socket, so only other exceptions are reported
                        // and stop the service.
                        if (listening) {
                            ProxyLogger.error("WolListenerService", "UDPListenAndBroadcastThread " + this.toString() + " no longer listening for UDP broadcasts because of exception", ex);
                            stopWithMessage("Error");
                        }
                    }
                    ProxyLogger.error("WolListenerService", "UDPListenAndBroadcastThread " + this.toString() + " finished running");

                }
            });

            listenerThread.start();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        ProxyLogger.info("WolListenerService", "onBind");
        return null;

    }

    @Override
    public void onCreate() {
        // Restores the counters before any packet can be forwarded, so packetCount continues from
        // the saved total.
        ProxySettings settings = ProxySettings.load(this);
        packetCount = settings.getPacketCount();
        lastPacketTime = settings.getLastForwardTime();
        ProxyLogger.initialize(this.getApplicationContext());
    }

    @Override
    public void onDestroy() {
        ProxyLogger.info("WolListenerService", "onDestroy");
        stopListening();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        boolean startService;
        boolean keepAppAlive;
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // A null Intent comes from the system recreating the sticky service, so the settings are
        // read from the saved file instead.
        if (intent == null) {
            ProxyLogger.info("WolListenerService", "onStartCommand null intent", new Exception());
            ProxySettings settings = ProxySettings.load(this);
            startService = settings.isEnableService();
            keepAppAlive = settings.isKeepAppAlive();
            macAddress = settings.getMacAddress();
            forwardIp = settings.getIpAddress();
            forwardPort = settings.getForwardPort();
            fromPort = settings.getFromPort();
            broadcast = settings.isBroadcast();
        } else {
            ProxyLogger.debug("WolListenerService", "onStartCommand with intent");
            // These defaults match those in ProxySettings.load, so a missing extra behaves like a
            // missing stored key.
            startService = intent.getBooleanExtra("ENABLE_SERVICE", true);
            keepAppAlive = intent.getBooleanExtra("KEEP_APP_ALIVE", true);
            macAddress = intent.getStringExtra("MAC");
            forwardIp = intent.getStringExtra("IP");
            forwardPort = intent.getIntExtra("FORWARD_PORT", 9);
            fromPort = intent.getIntExtra("FROM_PORT", 2000);
            broadcast = intent.getBooleanExtra("IS_BROADCAST", true);
        }

        // A disabled service stops without a message, and START_NOT_STICKY keeps the system from
        // recreating it.
        if (!startService) {
            ProxyLogger.info("WolListenerService", "onStartCommand: stopping service since it was disabled");
            stopWithMessage("");
            return Service.START_NOT_STICKY;
        }

        // Stops the running thread so startListening, which does nothing while a thread exists,
        // creates one with the new settings.
        if (listening) {
            ProxyLogger.info("WolListenerService", "onStartCommand: stopListen before starting again");
            stopListening();
        }

        if (keepAppAlive) {
            ProxyLogger.info("WolListenerService", "onStartCommand: startForeground");
            showForegroundNotification();
        } else {
            // Leaving foreground mode removes the notification and clears the builder, so
            // recordForwardedPacket stops updating it and a later enable rebuilds it.
            if (this.notificationBuilder != null) {
                ProxyLogger.info("WolListenerService", "onStartCommand: stopForeground");
                this.stopForeground(true);
                notificationBuilder = null;
            }
        }

        // May be null; the listener thread then retries once a minute.
        this.localAddress = getLocalIpAddress();

        // Must be set before startListening, or the new thread's loop would exit at once.
        listening = true;
        startListening();

        ProxyLogger.error("WolListenerService","Service started");
        return Service.START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        ProxyLogger.info("WolListenerService", "onTaskRemoved");
        ProxySettings settings = ProxySettings.load(this);
        Intent intent = WolListenerService.createIntent(this, settings.getMacAddress(), settings.getIpAddress(), settings.getForwardPort(), settings.getFromPort(), settings.isBroadcast(), settings.isRunOnStartup(), settings.isKeepAppAlive(), settings.isEnableService());
        intent.setPackage(getPackageName());
        PendingIntent restartServicePendingIntent = PendingIntent.getService(getApplicationContext(), 1, intent, PendingIntent.FLAG_ONE_SHOT);
        AlarmManager alarmService = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        alarmService.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 100, restartServicePendingIntent);
    }
}
