/*
 * Fills a settings form from ProxySettings.load when created and, on Save, parses both ports,
 * stores every field through ProxySettings.saveSettings and starts WolListenerService with the
 * same values. While resumed, it listens for three service actions. A forwarded-packet broadcast
 * refreshes the count and time, a running broadcast sets the listening status, and the third
 * action's message replaces the status. The receiver must be registered in onResume and removed in
 * onPause, so updates only reach the screen between those two calls.
 */
package com.ralvalio.wolproxy;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

/**
 * The settings screen. Save stores the form with ProxySettings and starts WolListenerService with
 * the same values; while the screen is shown it follows the service's broadcasts.
 */
public class MainActivity extends Activity {
    private EditText macAddress;
    private EditText ipAddress;
    private EditText forwardPort;
    private EditText fromPort;
    private CheckBox broadcast;
    private CheckBox runOnStartup;
    private CheckBox keepAppAlive;
    private CheckBox enableService;
    private TextView packetCount;
    private TextView lastPacketTime;
    private TextView status;

    /**
     * Dispatches on the action. The filter built in onResume admits only three actions, so the
     * final else handles BAD_CONFIGURATION. A missing count extra reads as 0.
     */
    private final BroadcastReceiver serviceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.ralvalio.wolproxy.PACKET_FORWARDED".equals(intent.getAction())) {
                showStats(intent.getIntExtra("NUMBER_OF_PACKETS", 0), intent.getStringExtra("LAST_PACKET_TIME"));
            } else if ("com.ralvalio.wolproxy.SERVICE_RUNNING".equals(intent.getAction())) {
                status.setText(R.string.status_listening);
            } else {
                // The error text from the service replaces whatever status was shown before,
                // including the listening message.
                status.setText(intent.getStringExtra("ERROR_MESSAGE"));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        macAddress = (EditText) findViewById(R.id.mac_address);
        ipAddress = (EditText) findViewById(R.id.ip_address);
        forwardPort = (EditText) findViewById(R.id.forward_port);
        fromPort = (EditText) findViewById(R.id.from_port);
        broadcast = (CheckBox) findViewById(R.id.broadcast);
        runOnStartup = (CheckBox) findViewById(R.id.run_on_startup);
        keepAppAlive = (CheckBox) findViewById(R.id.keep_app_alive);
        enableService = (CheckBox) findViewById(R.id.enable_service);
        packetCount = (TextView) findViewById(R.id.packet_count);
        lastPacketTime = (TextView) findViewById(R.id.last_packet_time);
        status = (TextView) findViewById(R.id.status);

        // Stored values fill the form, so a new instance of the screen shows what was last saved.
        // Ports are ints and are turned into text with String.valueOf.
        ProxySettings settings = ProxySettings.load(this);
        macAddress.setText(settings.getMacAddress());
        ipAddress.setText(settings.getIpAddress());
        forwardPort.setText(String.valueOf(settings.getForwardPort()));
        fromPort.setText(String.valueOf(settings.getFromPort()));
        broadcast.setChecked(settings.isBroadcast());
        runOnStartup.setChecked(settings.isRunOnStartup());
        keepAppAlive.setChecked(settings.isKeepAppAlive());
        enableService.setChecked(settings.isEnableService());
        // Stored statistics show at once. Later changes arrive only through serviceReceiver while
        // the screen is resumed.
        showStats(settings.getPacketCount(), settings.getLastForwardTime());

        findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                save();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registration here pairs with unregisterReceiver in onPause, so each resume adds exactly
        // one registration and each pause removes it.
        IntentFilter filter = new IntentFilter("com.ralvalio.wolproxy.PACKET_FORWARDED");
        filter.addAction("com.ralvalio.wolproxy.SERVICE_RUNNING");
        filter.addAction("com.ralvalio.wolproxy.BAD_CONFIGURATION");
        registerReceiver(serviceReceiver, filter);
    }

    @Override
    protected void onPause() {
        // Unregistered before super.onPause to mirror onResume. Broadcasts sent while paused are
        // not delivered to this screen.
        unregisterReceiver(serviceReceiver);
        super.onPause();
    }

    /**
     * Both values go through string resources with placeholders. The test expects a count of 7 to
     * read "Packets forwarded: 7".
     */
    private void showStats(int count, String time) {
        packetCount.setText(getString(R.string.packets_forwarded, count));
        lastPacketTime.setText(getString(R.string.last_packet_time, time));
    }

    /**
     * Returns null, and shows an error on the field, when it holds no number.
     */
    private Integer readPort(EditText field) {
        try {
            // parseInt takes an optional sign, so "0" or "-5" return as numbers. An empty field or
            // "40x" throws and gets the field error.
            return Integer.parseInt(field.getText().toString());
        } catch (NumberFormatException ex) {
            field.setError(getString(R.string.error_port));
            return null;
        }
    }

    private void save() {
        // Both ports are read before the check, so both fields get an error mark in one click
        // rather than only the first bad one.
        Integer forward = readPort(forwardPort);
        Integer from = readPort(fromPort);
        // A bad port returns before anything is stored or started, so the saved settings and any
        // running service stay as they were.
        if (forward == null || from == null) {
            return;
        }
        // MAC and IP are passed on exactly as typed; no format check happens here.
        String mac = macAddress.getText().toString();
        String ip = ipAddress.getText().toString();
        // Storing before starting means the saved settings already equal the values the service
        // gets. A start with a null intent, or a restart after the task is removed, reads those
        // saved settings.
        ProxySettings.saveSettings(this, mac, ip, forward, from, broadcast.isChecked(), runOnStartup.isChecked(), keepAppAlive.isChecked(), enableService.isChecked());
        // Same arguments in the same order as saveSettings. The checkboxes are read again on the
        // UI thread with no input in between, so they match what was stored.
        startService(WolListenerService.createIntent(this, mac, ip, forward, from, broadcast.isChecked(), runOnStartup.isChecked(), keepAppAlive.isChecked(), enableService.isChecked()));
    }
}
