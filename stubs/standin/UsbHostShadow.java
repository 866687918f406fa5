/*
 * Stand-in for the parts of Android that the app's USB code talks to (the host system, not rebuilt):
 * plugging a device in and out (the device list and the ATTACHED / DETACHED broadcasts), the USB
 * permission dialog that requestPermission shows (its answer chosen by the caller), and a wait that
 * runs the main looper while the app's push thread works.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowUsbManager;

import java.util.HashMap;
import java.util.Map;

@Implements(UsbManager.class)
public class UsbHostShadow extends ShadowUsbManager {

    final Map<String, PluggedDevice> plugged = new HashMap<>();
    /** The user's answer to the USB permission dialog. */
    public boolean dialogAllows = true;
    public int dialogsShown = 0;

    @Implementation
    protected void requestPermission(UsbDevice device, PendingIntent pi) {
        dialogsShown++;
        if (dialogAllows) grantPermission(device);
        try {
            pi.send(RuntimeEnvironment.getApplication(), 0, new Intent()
                    .putExtra(UsbManager.EXTRA_DEVICE, device)
                    .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, dialogAllows));
        } catch (PendingIntent.CanceledException ignored) {
        }
    }

    public static UsbHostShadow usb() {
        Context app = RuntimeEnvironment.getApplication();
        return (UsbHostShadow) shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE));
    }

    /** The device is on the cable; with broadcast, Android tells the running apps. */
    public static void plugIn(PluggedDevice device, boolean broadcast) {
        usb().plugged.put(device.usbDevice.getDeviceName(), device);
        usb().addOrUpdateUsbDevice(device.usbDevice, false);
        if (broadcast) RuntimeEnvironment.getApplication().sendBroadcast(attachIntent(device));
    }

    public static Intent attachIntent(PluggedDevice device) {
        return new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device.usbDevice);
    }

    public static void unplug(PluggedDevice device) {
        usb().plugged.remove(device.usbDevice.getDeviceName());
        usb().removeUsbDevice(device.usbDevice);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED)
                .putExtra(UsbManager.EXTRA_DEVICE, device.usbDevice));
    }

    /** Runs the main looper, one task at a time with afterEachTask, until no push thread is left. */
    public static void settle(Runnable afterEachTask) throws InterruptedException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        while (true) {
            while (!looper.isIdle()) {
                looper.runOneTask();
                afterEachTask.run();
            }
            boolean pushing = Thread.getAllStackTraces().keySet().stream()
                    .anyMatch(t -> t.getName().equals("AdbOtgPushThread"));
            if (!pushing && looper.isIdle()) return;
            Thread.sleep(10);
        }
    }
}
