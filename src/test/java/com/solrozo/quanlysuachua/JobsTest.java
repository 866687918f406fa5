/*
 * Robolectric tests that drive MainActivity end to end: they open the screen, plug or unplug
 * PluggedDevice phones and printers through UsbHostShadow, press the push button, and then check
 * the status text, the latest toast and what each phone's pm recorded as installed. Before every
 * test the app's APK address is set to a loopback port that the tests treat as a server that is
 * down, so the bundled assets/DemoShop.apk is what gets installed unless a test starts an
 * ApkServer and points the app at it. Each helper below ends with UsbHostShadow.settle, and the
 * assertions come only after it.
 */
package com.solrozo.quanlysuachua;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import standin.ApkServer;
import standin.PluggedDevice;
import standin.UsbHostShadow;

@RunWith(RobolectricTestRunner.class)
public class JobsTest {

    /**
     * Port 1 on loopback; the tests that keep it expect the installed bytes to equal the bundled
     * asset.
     */
    private static final String SERVER_DOWN = "http://127.0.0.1:1/DemoShop.apk";
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> screen;

    @Before
    public void serverDown() {
        // Rewrites the address in the app's preferences before every test, so a server address set
        // by an earlier test does not carry over.
        ApkServer.pointAppAt(SERVER_DOWN);
    }

    private void open() throws Exception {
        // setup() takes the activity through create, start and resume, so the manager is started
        // and has handled the launch intent before the test goes on.
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        UsbHostShadow.settle(() -> {});
    }

    /**
     * True marks a device plugged in while the screen is open;
     * statusNamesPhonesAndPassesOverOtherDevices passes false for devices present before opening.
     */
    private void plug(PluggedDevice device) throws Exception {
        UsbHostShadow.plugIn(device, true);
        UsbHostShadow.settle(() -> {});
    }

    private void unplug(PluggedDevice device) throws Exception {
        UsbHostShadow.unplug(device);
        UsbHostShadow.settle(() -> {});
    }

    private void press() throws Exception {
        screen.get().findViewById(R.id.push_now).performClick();
        UsbHostShadow.settle(() -> {});
    }

    private String shown() {
        return ((TextView) screen.get().findViewById(R.id.device_status)).getText().toString();
    }

    /**
     * The bundled APK's bytes, to compare with what a phone installed when no download was used.
     */
    private byte[] asset() throws Exception {
        try (InputStream in = app.getAssets().open("DemoShop.apk")) {
            return in.readAllBytes();
        }
    }

    /**
     * The test expects a receiver for USB attach only between opening and destroying the screen,
     * and a press with nothing plugged in gives the no-phone toast quoted here.
     */
    @Test
    public void startScreenRunsManagerAndButtonUntilDestroyed() throws Exception {
        Intent attached = new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        open();
        assertTrue(shadowOf(app).hasReceiverForIntent(attached));
        assertEquals("", shown());
        press();
        assertEquals("🔌 Chưa thấy điện thoại khách cắm qua cáp USB OTG!", ShadowToast.getTextOfLatestToast());
        screen.pause().stop().destroy();
        assertFalse(shadowOf(app).hasReceiverForIntent(attached));
    }

    /**
     * A new phone gets one USB permission dialog and one debugging prompt; the status uses the ADB
     * banner's model SM-A155F, not the USB product name Galaxy A15.
     */
    @Test
    public void phonePluggedInFirstTimeGetsBundledApkInstalled() throws Exception {
        open();
        PluggedDevice phone = PluggedDevice.phone("Samsung", "Galaxy A15", "SM-A155F");
        plug(phone);
        assertEquals(1, UsbHostShadow.usb().dialogsShown);
        assertEquals(1, phone.debuggingPrompts);
        assertEquals("Samsung SM-A155F\nĐã cài xong APK", shown());
        assertEquals("✅ Đã cài xong DemoShop.apk vào máy khách!", ShadowToast.getTextOfLatestToast());
        assertEquals(1, phone.installed.size());
        assertArrayEquals(asset(), phone.installed.get(0).getValue());
    }

    /**
     * The printer and the phone without debugging, both present before opening, leave the status
     * empty.
     */
    @Test
    public void statusNamesPhonesAndPassesOverOtherDevices() throws Exception {
        UsbHostShadow.plugIn(PluggedDevice.printer("Xprinter", "XP-58"), false);
        UsbHostShadow.plugIn(PluggedDevice.phoneWithoutDebugging("Honeywell", "Barcode Scanner"), false);
        open();
        assertEquals("", shown());
        // Product "Xiaomi Redmi 13" already starts with maker "Xiaomi", and the status shows it
        // once, not as "Xiaomi Xiaomi Redmi 13".
        plug(PluggedDevice.phoneWithoutDebugging("Xiaomi", "Xiaomi Redmi 13"));
        assertEquals("Xiaomi Redmi 13\nChưa bật Gỡ lỗi USB", shown());
    }

    /**
     * With the permission dialog refused, no ADB connection is made, so the status falls back to
     * the USB maker and product, "Samsung Galaxy A15", and the phone is never prompted.
     */
    @Test
    public void refusedUsbPermissionPushesNothing() throws Exception {
        open();
        UsbHostShadow.usb().dialogAllows = false;
        PluggedDevice phone = PluggedDevice.phone("Samsung", "Galaxy A15", "SM-A155F");
        plug(phone);
        assertEquals("Samsung Galaxy A15\nChưa cấp quyền USB", shown());
        assertEquals(0, phone.debuggingPrompts);
        assertTrue(phone.installed.isEmpty());
    }

    /**
     * After the Oppo is unplugged the status still shows the Vivo; plugging the Oppo in again
     * installs a second time, so an unplugged phone is not remembered as done.
     */
    @Test
    public void unpluggedPhoneIsForgottenAndInstalledAgainWhenBack() throws Exception {
        open();
        PluggedDevice phone = PluggedDevice.phone("Oppo", "A58", "CPH2577");
        plug(phone);
        plug(PluggedDevice.phoneWithoutDebugging("Vivo", "Y17s"));
        unplug(phone);
        assertEquals("Vivo Y17s\nChưa bật Gỡ lỗi USB", shown());
        plug(phone);
        assertEquals(2, phone.installed.size());
    }

    /**
     * The toast names what is missing: first no phone, with only a printer; then debugging off;
     * with a debugging phone the press installs once more, giving two installs.
     */
    @Test
    public void buttonInstallsAgainOrSaysWhatIsMissing() throws Exception {
        open();
        plug(PluggedDevice.printer("Epson", "TM-T82"));
        press();
        assertEquals("🔌 Chưa thấy điện thoại khách cắm qua cáp USB OTG!", ShadowToast.getTextOfLatestToast());
        plug(PluggedDevice.phoneWithoutDebugging("Samsung", "Galaxy A05"));
        press();
        assertEquals("⚠️ Đã cắm điện thoại nhưng máy khách chưa bật [Gỡ lỗi USB] (USB Debugging)!",
                ShadowToast.getTextOfLatestToast());
        PluggedDevice phone = PluggedDevice.phone("Samsung", "Galaxy A15", "SM-A155F");
        plug(phone);
        press();
        assertEquals(2, phone.installed.size());
    }

    /**
     * The second open builds a new activity, yet the phone prompts only once in all, so the test
     * expects the app's ADB key to outlive the activity and match the key the phone trusted.
     */
    @Test
    public void savedKeyIsAcceptedWithoutAskingAgain() throws Exception {
        open();
        PluggedDevice phone = PluggedDevice.phone("Samsung", "Galaxy A15", "SM-A155F");
        plug(phone);
        unplug(phone);
        screen.pause().stop().destroy();
        open();
        plug(phone);
        assertEquals(2, phone.installed.size());
        assertEquals(1, phone.debuggingPrompts);
    }

    /**
     * A push that fails, here through no free storage or a refused sync service, shows the
     * connection-error status and a toast carrying the device's message; delivering the attach
     * intent again with the cause removed installs once.
     */
    @Test
    public void failuresAreReportedAndDeviceCanBeTriedAgain() throws Exception {
        open();
        PluggedDevice full = PluggedDevice.phone("Samsung", "Galaxy A15", "SM-A155F");
        full.freeBytes = 0;
        plug(full);
        assertEquals("Samsung Galaxy A15\nLỗi kết nối OTG", shown());
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("No space left on device"));
        full.freeBytes = Long.MAX_VALUE;
        screen.newIntent(UsbHostShadow.attachIntent(full));
        UsbHostShadow.settle(() -> {});
        assertEquals(1, full.installed.size());

        PluggedDevice noSync = PluggedDevice.phone("Oppo", "A58", "CPH2577");
        noSync.refusesSync = true;
        plug(noSync);
        assertEquals("Oppo A58\nLỗi kết nối OTG", shown());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Máy khách từ chối mở kênh: sync:"));
        noSync.refusesSync = false;
        screen.newIntent(UsbHostShadow.attachIntent(noSync));
        UsbHostShadow.settle(() -> {});
        assertEquals(1, noSync.installed.size());
        // Leaves only the Oppo plugged in, so the press acts on it and the status reads "Oppo
        // CPH2577".
        unplug(full);

        // A kept DemoShop_latest.apk of 100001 zero bytes is installed on the press instead of the
        // asset, and pm's parse failure shows up in both the status and the toast.
        Files.write(new File(app.getFilesDir(), "DemoShop_latest.apk").toPath(), new byte[100001]);
        press();
        assertTrue(shown().startsWith("Oppo CPH2577\nĐã kết nối (Failure [INSTALL_PARSE_FAILED_NOT_APK"));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("⚠️ Kết quả cài đặt trên máy khách: Failure"));
    }

    /** An APK of the bundled manifest and a filler entry of the given size. */
    private Path bigApk(int fillerSize, long seed) throws Exception {
        ByteArrayOutputStream apk = new ByteArrayOutputStream();
        try (ZipInputStream in = new ZipInputStream(app.getAssets().open("DemoShop.apk"));
             ZipOutputStream out = new ZipOutputStream(apk)) {
            // Copies only the first entry of the bundled APK, then adds the filler.
            out.putNextEntry(new ZipEntry(in.getNextEntry().getName()));
            out.write(in.readAllBytes());
            byte[] filler = new byte[fillerSize];
            // Random bytes barely compress, so the file size follows fillerSize: 99000 filler
            // gives about 100000 bytes, as checked below; the same seed gives the same file and
            // ETag, a new seed a new one.
            new Random(seed).nextBytes(filler);
            out.putNextEntry(new ZipEntry("assets/filler"));
            out.write(filler);
        }
        Path file = Files.createTempFile("served", ".apk");
        Files.write(file, apk.toByteArray());
        return file;
    }

    /**
     * Plug, press, press make three requests: the first without If-None-Match gets 200, the second
     * sends the ETag and gets 304 and installs the first file again, and the third, after the file
     * changed, installs the new one.
     */
    @Test
    public void latestApkIsDownloadedThenAskedForWithItsEtag() throws Exception {
        Path first = bigApk(150000, 1);
        try (ApkServer server = new ApkServer(first)) {
            ApkServer.pointAppAt(server.url());
            open();
            PluggedDevice phone = PluggedDevice.phone("Samsung", "Galaxy A15", "SM-A155F");
            plug(phone);
            press();
            server.file = bigApk(150000, 2);
            press();
            assertEquals(3, server.log.size());
            assertTrue(server.log.get(0).equals("none -> 200") && server.log.get(1).endsWith("\" -> 304"));
            assertArrayEquals(Files.readAllBytes(first), phone.installed.get(1).getValue());
            assertArrayEquals(Files.readAllBytes(server.file), phone.installed.get(2).getValue());
        }
    }

    /**
     * An APK of about 100000 bytes from the server is not used, and the plug installs the asset; a
     * 150000-byte one is used on the press, and once the server is closed the next press installs
     * those same bytes again.
     */
    @Test
    public void smallDownloadIsRefusedAndKeptApkServesWhenServerIsDown() throws Exception {
        PluggedDevice phone = PluggedDevice.phone("Samsung", "Galaxy A15", "SM-A155F");
        try (ApkServer server = new ApkServer(bigApk(99000, 1))) {
            assertEquals(100000, Files.size(server.file), 1000);
            ApkServer.pointAppAt(server.url());
            open();
            plug(phone);
            assertArrayEquals(asset(), phone.installed.get(0).getValue());
            server.file = bigApk(150000, 1);
            press();
        }
        press();
        assertArrayEquals(phone.installed.get(1).getValue(), phone.installed.get(2).getValue());
        assertEquals(150000, phone.installed.get(2).getValue().length, 1000);
    }
}
