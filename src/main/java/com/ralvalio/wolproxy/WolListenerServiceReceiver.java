/*
 * Starts the listener service after boot completes or the locale changes, but only when the enable
 * and run-on-startup settings are both stored as true; the start Intent is built from the saved
 * settings, so the service gets the values last saved.
 */
package com.ralvalio.wolproxy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class WolListenerServiceReceiver extends BroadcastReceiver {
    private final String tag = "WolServiceReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {

        // getAction is checked for null before comparing, so an Intent without an action is
        // ignored.
        if (intent.getAction() != null && (intent.getAction().equals("android.intent.action.BOOT_COMPLETED")
                || intent.getAction().equals("android.intent.action.LOCALE_CHANGED"))) {
            ProxySettings settings = ProxySettings.load(context);
            if (settings.isEnableService() && settings.isRunOnStartup()) {
                // Start the WolListenerService
                ProxyLogger.error(tag, "Starting WOL proxy service");
                Intent startServiceIntent = WolListenerService.createIntent(context, settings.getMacAddress(), settings.getIpAddress(), settings.getForwardPort(), settings.getFromPort(), settings.isBroadcast(), settings.isRunOnStartup(), settings.isKeepAppAlive(), settings.isEnableService());
                context.getApplicationContext().startService(startServiceIntent);
            }
        }
    }

}
