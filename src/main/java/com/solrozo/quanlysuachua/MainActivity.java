/*
 * Shows a status text and a push button and leaves the USB work to one AdbOtgPushManager, which is
 * started in onCreate, given the launch intent and each later intent, and stopped in onDestroy;
 * its listener writes the device name and status into the text.
 */
package com.solrozo.quanlysuachua;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

public class MainActivity extends Activity {

    private AdbOtgPushManager adbOtgPushManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        TextView deviceStatus = findViewById(R.id.device_status);
        adbOtgPushManager = new AdbOtgPushManager(this);
        // Trimming makes an empty name and empty status ("\n") show as empty text.
        adbOtgPushManager.setDeviceListener((deviceName, status) ->
                deviceStatus.setText((deviceName + "\n" + status).trim()));
        findViewById(R.id.push_now).setOnClickListener(v -> adbOtgPushManager.forcePushNow());
        adbOtgPushManager.start();
        adbOtgPushManager.handleUsbIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        adbOtgPushManager.handleUsbIntent(intent);
    }

    @Override
    protected void onDestroy() {
        adbOtgPushManager.stop();
        super.onDestroy();
    }
}
