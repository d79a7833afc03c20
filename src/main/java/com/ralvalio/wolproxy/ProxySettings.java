/*
 * Keeps the proxy's configuration and forwarding statistics in one private SharedPreferences file.
 * load reads every key into a read-only snapshot and falls back to defaults when a key is absent:
 * forward port 9, listening port 2000, all four flags true, empty strings and zero packets.
 * saveStats and saveSettings write disjoint sets of keys, so the service can record statistics
 * without touching saved settings, and the reverse. Both save with apply, which updates the
 * in-memory preferences at once and writes to disk in the background.
 */
package com.ralvalio.wolproxy;

import android.content.Context;
import android.content.SharedPreferences;

public class ProxySettings {
    /**
     * These initializers are always overwritten by the private constructor, the only way an
     * instance is built; the defaults that take effect are the ones passed to the getters in load.
     */
    private int packetCount = 0;
    private String lastForwardTime = "";
    private String macAddress = "";
    private String ipAddress = "";
    private int forwardPort = 9;
    private int fromPort = 2000;
    private boolean broadcast = true;
    private boolean runOnStartup = true;
    private boolean keepAppAlive = true;
    private boolean enableService = true;

    /**
     * Private, so every instance comes from load and reflects the stored file at the moment of
     * that call; nothing updates it afterwards.
     */
    private ProxySettings(int packetCount, String lastForwardTime, String macAddress, String ipAddress, int forwardPort, int fromPort, boolean broadcast, boolean runOnStartup, boolean keepAppAlive, boolean enableService) {
        this.packetCount = packetCount;
        this.lastForwardTime = lastForwardTime;
        this.macAddress = macAddress;
        this.ipAddress = ipAddress;
        this.forwardPort = forwardPort;
        this.fromPort = fromPort;
        this.broadcast = broadcast;
        this.runOnStartup = runOnStartup;
        this.keepAppAlive = keepAppAlive;
        this.enableService = enableService;
    }


    public static ProxySettings load(Context context) {
        // Going through the application context gives the same file whichever Activity, Service or
        // Receiver context is passed; the file name and key strings must stay identical in all
        // three methods or values will not round-trip.
        SharedPreferences sharedPref = context.getApplicationContext().getSharedPreferences("WOL_PROXY_PREFERENCE_FILE", Context.MODE_PRIVATE);
        int packetCount = sharedPref.getInt("NUMBER_OF_PACKETS_PREFERENCE", 0);
        String lastForwardTime = sharedPref.getString("LAST_FORWARD_TIME_PREFERENCE", "");
        String macAddress = sharedPref.getString("MAC_PREFERENCE", "");
        String ipAddress = sharedPref.getString("IP_PREFERENCE", "");
        int forwardPort = sharedPref.getInt("FORWARD_PORT_PREFERENCE", 9);
        int fromPort = sharedPref.getInt("FROM_PORT_PREFERENCE", 2000);
        boolean broadcast = sharedPref.getBoolean("IS_BROADCAST_PREFERENCE", true);
        boolean runOnStartup = sharedPref.getBoolean("RUN_ON_STARTUP_PREFERENCE", true);
        boolean keepAppAlive = sharedPref.getBoolean("KEEP_APP_ALIVE_PREFERENCE", true);
        boolean enableService = sharedPref.getBoolean("ENABLE_SERVICE_PREFERENCE", true);
        return new ProxySettings(packetCount, lastForwardTime, macAddress, ipAddress, forwardPort, fromPort, broadcast, runOnStartup, keepAppAlive, enableService);
    }

    /**
     * packetCount is written as the new total, not added to the stored value; the caller keeps the
     * running count.
     */
    public static void saveStats(Context context, int packetCount, String lastForwardTime) {
        SharedPreferences sharedPref = context.getApplicationContext().getSharedPreferences("WOL_PROXY_PREFERENCE_FILE", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("LAST_FORWARD_TIME_PREFERENCE", lastForwardTime);
        editor.putInt("NUMBER_OF_PACKETS_PREFERENCE", packetCount);
        editor.apply();
    }


    /**
     * Values are stored as given with no checks, so an empty MAC or IP is saved and later loaded
     * back as empty.
     */
    public static void saveSettings(Context context, String macAddress, String ipAddress, int forwardPort, int fromPort, boolean isBroadcast, boolean runOnStartup, boolean keepAppAlive, boolean enableService) {
        SharedPreferences sharedPref = context.getApplicationContext().getSharedPreferences("WOL_PROXY_PREFERENCE_FILE", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("MAC_PREFERENCE", macAddress);
        editor.putString("IP_PREFERENCE", ipAddress);
        editor.putInt("FORWARD_PORT_PREFERENCE", forwardPort);
        editor.putInt("FROM_PORT_PREFERENCE", fromPort);
        editor.putBoolean("IS_BROADCAST_PREFERENCE", isBroadcast);
        editor.putBoolean("RUN_ON_STARTUP_PREFERENCE", runOnStartup);
        editor.putBoolean("KEEP_APP_ALIVE_PREFERENCE", keepAppAlive);
        editor.putBoolean("ENABLE_SERVICE_PREFERENCE", enableService);
        editor.apply();
    }


    public int getPacketCount() {
        return packetCount;
    }

    public String getLastForwardTime() {
        return lastForwardTime;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public int getForwardPort() {
        return forwardPort;
    }

    public int getFromPort() {
        return fromPort;
    }


    public boolean isBroadcast() {
        return broadcast;
    }


    public boolean isRunOnStartup() {
        return runOnStartup;
    }

    public boolean isKeepAppAlive() {
        return keepAppAlive;
    }


    public boolean isEnableService() {
        return enableService;
    }

}
