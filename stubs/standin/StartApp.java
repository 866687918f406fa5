/*
 * The start command's host (Android and the shop's user, not rebuilt): opens the app's start screen
 * in Robolectric, then does the steps that -Dsteps lists, separated by ';':
 *   phone:MAKER:PRODUCT:MODEL[:refuse,full,nosync]  plug in a phone with USB debugging on (MODEL is
 *       what its ADB banner reports; refuse: its user refuses debugging, full: no free storage,
 *       nosync: its adbd refuses the sync service)
 *   nodebug:MAKER:PRODUCT   plug in a phone with USB debugging off
 *   printer:MAKER:PRODUCT   plug in a receipt printer
 *   unplug:N / plug:N       unplug / plug in again the Nth device plugged in
 *   deny / allow            the answer to the USB permission dialogs that follow (allow at first)
 *   press                   press the screen's button
 *   serve:FILE / serve:off  serve FILE as the latest APK / stop the APK server (down at first)
 *   open                    open the screen here (devices plugged in before are found by its scan)
 * It prints every change of the screen's text, every toast and every APK download, and at the end
 * unplugs all and prints what each phone installed.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import com.solrozo.quanlysuachua.MainActivity;
import com.solrozo.quanlysuachua.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    private final List<PluggedDevice> devices = new ArrayList<>();
    private ActivityController<MainActivity> screen;
    private ApkServer server;
    private int toastsPrinted, requestsPrinted;
    private String screenText;

    @Test
    public void run() throws Exception {
        ApkServer.pointAppAt("http://127.0.0.1:1/DemoShop.apk");
        List<String> steps = Arrays.asList(System.getProperty("steps", "").split(";"));
        if (!steps.contains("open")) step("open");
        for (String step : steps) {
            if (!step.isBlank()) step(step.trim());
        }
        for (PluggedDevice device : devices) {
            if (UsbHostShadow.usb().plugged.containsValue(device)) step("unplug:" + (devices.indexOf(device) + 1));
        }
        for (PluggedDevice device : devices) {
            for (Map.Entry<String, byte[]> apk : device.installed) {
                System.out.println("[" + device.usbDevice.getManufacturerName() + " " + device.usbDevice.getProductName()
                        + "] installed " + apk.getKey() + " (" + apk.getValue().length + " bytes)");
            }
        }
        screen.pause().stop().destroy();
        if (server != null) server.close();
    }

    private void step(String step) throws Exception {
        System.out.println("> " + step);
        String[] f = step.split(":");
        switch (f[0]) {
            case "open":
                screen = Robolectric.buildActivity(MainActivity.class);
                screen.create();
                TextView status = screen.get().findViewById(R.id.device_status);
                print(status);
                status.addTextChangedListener(new TextWatcher() {
                    @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                    @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
                    @Override public void afterTextChanged(Editable s) { print(status); }
                });
                screen.start().resume();
                break;
            case "phone":
                PluggedDevice phone = PluggedDevice.phone(f[1], f[2], f[3]);
                String flags = f.length > 4 ? f[4] : "";
                phone.userAllowsDebugging = !flags.contains("refuse");
                phone.freeBytes = flags.contains("full") ? 0 : Long.MAX_VALUE;
                phone.refusesSync = flags.contains("nosync");
                plug(phone);
                break;
            case "nodebug": plug(PluggedDevice.phoneWithoutDebugging(f[1], f[2])); break;
            case "printer": plug(PluggedDevice.printer(f[1], f[2])); break;
            case "plug": plug(devices.get(Integer.parseInt(f[1]) - 1)); break;
            case "unplug": UsbHostShadow.unplug(devices.get(Integer.parseInt(f[1]) - 1)); break;
            case "deny": UsbHostShadow.usb().dialogAllows = false; break;
            case "allow": UsbHostShadow.usb().dialogAllows = true; break;
            case "press": screen.get().findViewById(R.id.push_now).performClick(); break;
            case "serve":
                if (f[1].equals("off")) {
                    if (server != null) server.close();
                    server = null;
                } else if (server == null) {
                    server = new ApkServer(Path.of(step.substring(6)));
                    requestsPrinted = 0;
                    ApkServer.pointAppAt(server.url());
                } else {
                    server.file = Path.of(step.substring(6));
                }
                break;
            default: throw new IllegalArgumentException("unknown step: " + step);
        }
        UsbHostShadow.settle(this::report);
    }

    private void plug(PluggedDevice device) {
        if (!devices.contains(device)) devices.add(device);
        UsbHostShadow.plugIn(device, screen != null);
        if (screen != null && device.bannerModel != null) screen.newIntent(UsbHostShadow.attachIntent(device));
    }

    private void print(TextView status) {
        String text = (status.length() == 0 ? status.getHint() : status.getText()).toString().replace("\n", " | ");
        if (!text.equals(screenText)) System.out.println("  screen: " + text);
        screenText = text;
    }

    private void report() {
        while (toastsPrinted < ShadowToast.shownToastCount()) {
            toastsPrinted++;
            System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
        }
        if (server == null) return;
        synchronized (server.log) {
            while (requestsPrinted < server.log.size()) {
                System.out.println("  APK server: If-None-Match " + server.log.get(requestsPrinted++));
            }
        }
    }
}
