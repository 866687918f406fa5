/*
 * Detects an Android phone plugged in over USB OTG, talks the ADB wire protocol to it directly
 * over its bulk endpoints, pushes an APK through the sync service and installs it with pm through
 * a shell stream. Attach broadcasts, start, handleUsbIntent and forcePushNow lead into
 * checkAndRequestDevice, which either asks for USB permission or calls startPushIfAdb. A
 * granted-permission broadcast calls startPushIfAdb directly. The session runs on a background
 * thread in this order: CNXN/AUTH handshake, APK fetch (network, then cached file, then bundled
 * asset), sync push to a temp path, then install. Progress goes through updateDeviceState to the
 * listener on the main thread, and activeOrDoneDevices stops a device from being handled twice at
 * once.
 */
package com.solrozo.quanlysuachua;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import javax.crypto.Cipher;

public class AdbOtgPushManager {

    /**
     * Receives a display name and a status text each time the tracked phone or its progress
     * changes; both are empty strings when no phone is present. Calls always arrive on the main
     * thread because updateDeviceState posts them through mainHandler.
     */
    public interface DeviceListener {
        void onDeviceChanged(String deviceName, String status);
    }

    /**
     * Action of the permission broadcast. checkAndRequestDevice wraps it in a PendingIntent, and
     * usbReceiver listens for it, so both must use this same value.
     */
    private static final String ACTION_USB_PERMISSION =
            "com.solrozo.quanlysuachua.USB_PERMISSION";

    private static final String ASSET_APK_NAME = "DemoShop.apk";
    /**
     * Temporary location on the phone. The install command removes it again right after pm install
     * runs.
     */
    private static final String REMOTE_APK_PATH = "/data/local/tmp/DemoShop.apk";
    private static final String CUSTOMER_APK_URL = "https://demoshop.example/download/DemoShop.apk";

    /**
     * Protocol version sent in the host's CNXN packet as arg0.
     */
    private static final int ADB_VERSION = 0x01000000;
    /**
     * Maximum payload advertised to the phone in the host CNXN (arg1). Outgoing writes are instead
     * bounded by the phone's own reported value, clamped in pushAndInstallApk.
     */
    private static final int MAX_PAYLOAD = 256 * 1024;     
    /**
     * Timeout for every outgoing bulk transfer in sendPacket; reads use per-call timeouts passed
     * to readPacket.
     */
    private static final int USB_TIMEOUT_MS = 10000;

    // ── ADB protocol commands (little-endian) ─────────────────────────────
    private static final int A_CNXN = 0x4e584e43; // "CNXN"
    private static final int A_AUTH = 0x48545541; // "AUTH"
    private static final int A_OPEN = 0x4e45504f; // "OPEN"
    private static final int A_OKAY = 0x59414b4f; // "OKAY"
    private static final int A_WRTE = 0x45545257; // "WRTE"
    private static final int A_CLSE = 0x45534c43; // "CLSE"

    /**
     * arg0 values of AUTH packets: the phone sends a TOKEN, and the host answers with a SIGNATURE
     * or, if that is rejected, its RSAPUBLICKEY.
     */
    private static final int ADB_AUTH_TOKEN = 1;
    private static final int ADB_AUTH_SIGNATURE = 2;
    private static final int ADB_AUTH_RSAPUBLICKEY = 3;

    /**
     * Prepended to the phone's token before RSA private-key encryption in signAdbToken, so the
     * token bytes are used as the digest itself and are never hashed here.
     */
    private static final byte[] SHA1_DIGEST_INFO_PREFIX = new byte[] {
            0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2b,
            0x0e, 0x03, 0x02, 0x1a, 0x05, 0x00, 0x04, 0x14
    };

    private final Context appContext;
    private final UsbManager usbManager;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Keyed by UsbDevice.getDeviceName(). A name is added when a session starts and stays after a
     * session that returns true, so rescans skip that phone. It is removed on failure, on detach
     * and by forcePushNow. Every access synchronizes on the set because the worker thread and the
     * receiver both touch it.
     */
    private final Set<String> activeOrDoneDevices = new HashSet<>();

    /**
     * Only read and written from start/stop, so it guards against registering usbReceiver twice.
     */
    private boolean registered = false;
    /**
     * Volatile because the worker thread writes these through updateDeviceState while the UI
     * thread reads them via the getters.
     */
    private volatile DeviceListener deviceListener;
    private volatile String connectedDeviceName = "";
    private volatile String connectedStatus = "";

    /**
     * Keeps the application context, so the manager can outlive an Activity. usbManager may be
     * null on hardware without USB host support, and every public entry point checks for that.
     */
    public AdbOtgPushManager(Context context) {
        this.appContext = context.getApplicationContext();
        this.usbManager = (UsbManager) appContext.getSystemService(Context.USB_SERVICE);
    }

    /**
     * Registers the receiver once, then scans immediately, so a phone that was already plugged in
     * before start() is handled without waiting for an attach broadcast. On API 33+ an export flag
     * is mandatory for registerReceiver; RECEIVER_EXPORTED is chosen here.
     */
    public void start() {
        if (usbManager == null) return;
        if (!registered) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(ACTION_USB_PERMISSION);
            filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
            filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                appContext.registerReceiver(usbReceiver, filter, Context.RECEIVER_EXPORTED);
            } else {
                appContext.registerReceiver(usbReceiver, filter);
            }
            registered = true;
        }
        scanAndPushIfConnected();
    }

    /**
     * Unregistering an already-removed receiver throws IllegalArgumentException, so it is
     * swallowed. Stopping does not cancel a session thread that is already running.
     */
    public void stop() {
        if (registered) {
            try { appContext.unregisterReceiver(usbReceiver); } catch (Exception ignored) {}
            registered = false;
        }
    }

    /**
     * Routes an externally delivered USB intent. If it carries a device with an ADB interface,
     * that device goes straight to permission/push; otherwise a full scan rebuilds the state from
     * getDeviceList().
     */
    public void handleUsbIntent(Intent intent) {
        if (intent == null) return;
        UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
        if (device != null && findAdbInterface(device) != null) {
            checkAndRequestDevice(device);
        } else {
            scanAndPushIfConnected();
        }
    }

    public void setDeviceListener(DeviceListener deviceListener) {
        this.deviceListener = deviceListener;
    }

    /**
     * The fields are never set to null by updateDeviceState, so the null checks only cover the
     * initial state; callers always get a non-null string.
     */
    public String getConnectedDeviceName() {
        return connectedDeviceName != null ? connectedDeviceName : "";
    }

    public String getConnectedStatus() {
        return connectedStatus != null ? connectedStatus : "";
    }

    /**
     * Takes the listener reference and the two values into locals before posting, so the callback
     * delivers this exact snapshot even if another update changes the fields before the main
     * thread runs it.
     */
    private void updateDeviceState(String deviceName, String status) {
        this.connectedDeviceName = deviceName == null ? "" : deviceName;
        this.connectedStatus = status == null ? "" : status;
        DeviceListener listener = deviceListener;
        if (listener != null) {
            String name = connectedDeviceName;
            String stat = connectedStatus;
            mainHandler.post(() -> listener.onDeviceChanged(name, stat));
        }
    }

    /**
     * Recomputes the status after a detach. It prefers the first phone that exposes ADB (the loop
     * breaks there) and otherwise reports the first non-ADB phone as not having USB debugging on.
     * It does not start any push.
     */
    private void refreshConnectedDeviceInfo() {
        if (usbManager == null) {
            updateDeviceState("", "");
            return;
        }
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        if (deviceList == null || deviceList.isEmpty()) {
            updateDeviceState("", "");
            return;
        }

        UsbDevice adbDevice = null;
        UsbDevice anyDevice = null;
        for (UsbDevice device : deviceList.values()) {
            if (!isPhoneDevice(device)) continue;
            if (anyDevice == null) anyDevice = device;
            if (findAdbInterface(device) != null) {
                adbDevice = device;
                break;
            }
        }

        if (adbDevice != null) {
            updateDeviceState(extractUsbDisplayName(adbDevice), "Đã kết nối ADB");
        } else if (anyDevice != null) {
            updateDeviceState(extractUsbDisplayName(anyDevice), "Chưa bật Gỡ lỗi USB");
        } else {
            updateDeviceState("", "");
        }
    }

    /**
     * Builds a readable label while avoiding a doubled manufacturer. Example: manufacturer "Foo"
     * and product "foo Phone X" gives "foo Phone X", while product "Phone X" gives "Foo Phone X".
     * With neither string, vendor 0x1234 and product 0x5678 give "Android USB (1234:5678)".
     */
    private String extractUsbDisplayName(UsbDevice device) {
        if (device == null) return "";
        String manufacturer = device.getManufacturerName() != null ? device.getManufacturerName().trim() : "";
        String product = device.getProductName() != null ? device.getProductName().trim() : "";
        if (!product.isEmpty() && !manufacturer.isEmpty()) {
            if (product.toLowerCase().startsWith(manufacturer.toLowerCase())) {
                return product;
            }
            return manufacturer + " " + product;
        }
        if (!product.isEmpty()) return product;
        if (!manufacturer.isEmpty()) return manufacturer;
        return String.format("Android USB (%04X:%04X)", device.getVendorId(), device.getProductId());
    }

    /**
     * Parses the device's CNXN banner, split on ';' with NULs stripped. Example:
     * "device::ro.product.name=x;ro.product.model=M1;ro.product.manufacturer=Foo;" gives model
     * "M1" and manufacturer "Foo", so it returns "Foo M1". The first segment never matches because
     * of its "device::" prefix. Without a model, the USB-derived fallback is kept even if a
     * manufacturer was found.
     */
    private String parseAdbBannerName(byte[] payload, String fallback) {
        if (payload == null || payload.length == 0) return fallback;
        String banner = new String(payload, StandardCharsets.UTF_8);
        banner = banner.replace("\0", "");
        String[] segments = banner.split(";");
        String model = "";
        String manufacturer = "";
        for (String segment : segments) {
            if (segment.startsWith("ro.product.model=")) {
                model = segment.substring("ro.product.model=".length()).trim();
            } else if (segment.startsWith("ro.product.manufacturer=")) {
                manufacturer = segment.substring("ro.product.manufacturer=".length()).trim();
            }
        }
        if (!model.isEmpty()) {
            if (!manufacturer.isEmpty() && !model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
                return manufacturer + " " + model;
            }
            return model;
        }
        return fallback;
    }

    /**
     * Runs on the main thread. Every path ends in either a state update or a call that only spawns
     * the worker, so no USB I/O happens here.
     */
    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) return;
            String action = intent.getAction();
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

            if (ACTION_USB_PERMISSION.equals(action)) {
                // A denied or cancelled permission dialog only updates the status; the device is
                // not retried until it is replugged, rescanned or forced.
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false) && device != null) {
                    startPushIfAdb(device);
                } else if (device != null) {
                    updateDeviceState(extractUsbDisplayName(device), "Chưa cấp quyền USB");
                }
            } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                if (device != null && isPhoneDevice(device)) {
                    boolean isAdb = findAdbInterface(device) != null;
                    // The status is set before the permission check, so the UI shows progress
                    // while the system permission dialog is up.
                    updateDeviceState(extractUsbDisplayName(device), isAdb ? "Đang chuẩn bị cài..." : "Chưa bật Gỡ lỗi USB");
                    checkAndRequestDevice(device);
                }
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                if (device != null) {
                    // Forgetting the device here is what lets a replugged phone be installed again
                    // after an earlier success.
                    synchronized (activeOrDoneDevices) {
                        activeOrDoneDevices.remove(device.getDeviceName());
                    }
                }
                refreshConnectedDeviceInfo();
            }
        }
    };

    /**
     * Unlike refreshConnectedDeviceInfo it does not stop at the first match: every ADB phone is
     * passed to checkAndRequestDevice, and the displayed state ends up naming the last one.
     * Devices already in activeOrDoneDevices are skipped inside checkAndRequestDevice.
     */
    public void scanAndPushIfConnected() {
        if (usbManager == null) return;
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        if (deviceList == null || deviceList.isEmpty()) {
            updateDeviceState("", "");
            return;
        }

        boolean foundAdb = false;
        UsbDevice anyPhone = null;
        for (UsbDevice device : deviceList.values()) {
            if (!isPhoneDevice(device)) continue;
            if (anyPhone == null) anyPhone = device;
            if (findAdbInterface(device) != null) {
                foundAdb = true;
                updateDeviceState(extractUsbDisplayName(device), "Đang chuẩn bị cài...");
                checkAndRequestDevice(device);
            }
        }

        if (!foundAdb) {
            if (anyPhone != null) {
                updateDeviceState(extractUsbDisplayName(anyPhone), "Chưa bật Gỡ lỗi USB");
            } else {
                updateDeviceState("", "");
            }
        }
    }

    /**
     * Manual retry. It drops each ADB phone from activeOrDoneDevices before requesting, so a phone
     * that already finished, or has a session still running, can be pushed again. The toasts
     * explain why nothing happened when no phone, or no debugging-enabled phone, is found.
     */
    public void forcePushNow() {
        if (usbManager == null) {
            showToast("⚠️ Máy bán hàng này không hỗ trợ USB OTG.");
            return;
        }
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        if (deviceList == null || deviceList.isEmpty()) {
            showToast("🔌 Chưa thấy điện thoại khách cắm qua cáp USB OTG!");
            return;
        }

        boolean foundPhone = false;
        boolean foundAdb = false;
        for (UsbDevice device : deviceList.values()) {
            if (!isPhoneDevice(device)) continue;
            foundPhone = true;
            if (findAdbInterface(device) != null) {
                foundAdb = true;
                synchronized (activeOrDoneDevices) {
                    activeOrDoneDevices.remove(device.getDeviceName());
                }
                checkAndRequestDevice(device);
            }
        }

        if (!foundPhone) {
            showToast("🔌 Chưa thấy điện thoại khách cắm qua cáp USB OTG!");
        } else if (!foundAdb) {
            showToast("⚠️ Đã cắm điện thoại nhưng máy khách chưa bật [Gỡ lỗi USB] (USB Debugging)!");
        }
    }

    /**
     * Filters again even though most callers already checked, because handleUsbIntent and the
     * attach broadcast pass raw devices. This early check on activeOrDoneDevices only avoids a
     * redundant permission dialog; startPushIfAdb checks the set again atomically.
     */
    private void checkAndRequestDevice(UsbDevice device) {
        if (device == null || !isPhoneDevice(device) || findAdbInterface(device) == null) return;

        synchronized (activeOrDoneDevices) {
            if (activeOrDoneDevices.contains(device.getDeviceName())) return;
        }

        if (usbManager.hasPermission(device)) {
            startPushIfAdb(device);
        } else {
            // On API 31+ the PendingIntent must be mutable so the system can add EXTRA_DEVICE and
            // EXTRA_PERMISSION_GRANTED to it. setPackage keeps the broadcast inside this app, and
            // using the device id as request code gives each device its own PendingIntent instead
            // of FLAG_UPDATE_CURRENT overwriting a shared one.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                flags |= PendingIntent.FLAG_MUTABLE;
            }
            Intent permissionIntent = new Intent(ACTION_USB_PERMISSION);
            permissionIntent.setPackage(appContext.getPackageName());
            PendingIntent pi = PendingIntent.getBroadcast(appContext, device.getDeviceId(), permissionIntent, flags);
            usbManager.requestPermission(device, pi);
        }
    }

    /**
     * Decides in three stages: any ADB interface accepts at once; otherwise a name match on
     * peripherals rejects; otherwise the interfaces decide. A single interface of an excluded
     * class rejects the device even if another interface looks phone-like. Note that "hub" or
     * "tsc" matching anywhere in the combined name, for example inside a product word, also
     * rejects.
     */
    private boolean isPhoneDevice(UsbDevice device) {
        if (device == null) return false;
        if (findAdbInterface(device) != null) return true;

        // Chống nhận nhầm máy in Xprinter, đầu đọc Barcode (Scanner), bàn phím, chuột (HID)
        String mf = (device.getManufacturerName() != null ? device.getManufacturerName() : "") + " " +
                    (device.getProductName() != null ? device.getProductName() : "");
        // Lowercased once so every keyword comparison is case-insensitive.
        String check = mf.toLowerCase();
        if (check.contains("printer") || check.contains("xprinter") || check.contains("epson") ||
            check.contains("bixolon") || check.contains("zebra") || check.contains("tsc") ||
            check.contains("scanner") || check.contains("barcode") || check.contains("honeywell") ||
            check.contains("datalogic") || check.contains("mouse") || check.contains("keyboard") ||
            check.contains("hub") || check.contains("card reader")) {
            return false;
        }

        boolean hasPhoneInterface = false;
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface iface = device.getInterface(i);
            int iClass = iface.getInterfaceClass();
            // Bỏ qua lớp Hub (9), ổ cứng (8), HID (3), âm thanh (1), video (14) và lớp máy in (Printer - 7)
            if (iClass == UsbConstants.USB_CLASS_PRINTER || iClass == UsbConstants.USB_CLASS_HID || iClass == UsbConstants.USB_CLASS_HUB ||
                iClass == UsbConstants.USB_CLASS_MASS_STORAGE || iClass == UsbConstants.USB_CLASS_AUDIO || iClass == UsbConstants.USB_CLASS_VIDEO) {
                return false;
            }
            // Nhận diện chuẩn máy ảnh MTP/PTP (06) hoặc giao diện tùy chỉnh Vendor (255)
            if ((iClass == UsbConstants.USB_CLASS_STILL_IMAGE && iface.getInterfaceSubclass() == 1 && iface.getInterfaceProtocol() == 1) ||
                (iClass == UsbConstants.USB_CLASS_VENDOR_SPEC && iface.getInterfaceSubclass() == 0xFF && iface.getInterfaceProtocol() == 0x00)) {
                hasPhoneInterface = true;
            }
        }
        // A device whose interfaces are all of other classes, such as CDC, ends up false here.
        return hasPhoneInterface;
    }

    /**
     * Matches class 0xFF, subclass 0x42, protocol 0x01, which is the interface a phone only
     * exposes while USB debugging is on. Returns the first match only.
     */
    private UsbInterface findAdbInterface(UsbDevice device) {
        if (device == null) return null;
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface iface = device.getInterface(i);
            if (iface.getInterfaceClass() == UsbConstants.USB_CLASS_VENDOR_SPEC
                    && iface.getInterfaceSubclass() == 0x42
                    && iface.getInterfaceProtocol() == 0x01) {
                return iface;
            }
        }
        return null;
    }

    /**
     * Posted to the main thread because the worker thread also calls this, and Toast needs a
     * Looper thread.
     */
    private void showToast(String message) {
        mainHandler.post(() -> Toast.makeText(appContext, message, Toast.LENGTH_LONG).show());
    }

    /**
     * Check-and-add happens inside one synchronized block, so two broadcasts for the same device
     * cannot both start a session. The name is removed only when the session does not report
     * success, so exceptions and handshake failures allow a retry.
     */
    private void startPushIfAdb(UsbDevice device) {
        UsbInterface adbInterface = findAdbInterface(device);
        if (adbInterface == null) return;

        synchronized (activeOrDoneDevices) {
            if (activeOrDoneDevices.contains(device.getDeviceName())) return;
            activeOrDoneDevices.add(device.getDeviceName());
        }

        new Thread(() -> {
            boolean success = false;
            try {
                // Blocking USB and network I/O runs here, off the main thread; pushAndInstallApk
                // reports its own progress and results.
                success = pushAndInstallApk(device, adbInterface);
            } catch (Exception e) {
                updateDeviceState(extractUsbDisplayName(device), "Lỗi kết nối OTG");
                showToast("⚠️ Chưa cài được DemoShop qua OTG: " + e.getMessage());
            }
            if (!success) {
                synchronized (activeOrDoneDevices) {
                    activeOrDoneDevices.remove(device.getDeviceName());
                }
            }
        }, "AdbOtgPushThread").start();
    }

    /**
     * Runs one full session. It returns true after any install attempt, even when pm did not print
     * "Success", so such a phone still counts as done. It throws on every protocol or I/O failure.
     * The connection and interface are always released in the finally block, even on exceptions.
     */
    private boolean pushAndInstallApk(UsbDevice device, UsbInterface adbInterface) throws Exception {
        // The interface is expected to have one bulk IN and one bulk OUT endpoint. If there are
        // several, the last of each direction wins.
        UsbEndpoint inEp = null, outEp = null;
        for (int i = 0; i < adbInterface.getEndpointCount(); i++) {
            UsbEndpoint ep = adbInterface.getEndpoint(i);
            if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                if (ep.getDirection() == UsbConstants.USB_DIR_IN) inEp = ep;
                else outEp = ep;
            }
        }
        if (inEp == null || outEp == null) throw new IllegalStateException("Không tìm thấy endpoint USB Bulk");

        UsbDeviceConnection conn = usbManager.openDevice(device);
        if (conn == null) throw new IllegalStateException("Không mở được kết nối USB");

        // force=true detaches a kernel driver holding the interface. If the claim fails, the
        // connection is closed here because the try/finally below has not started yet.
        if (!conn.claimInterface(adbInterface, true)) {
            conn.close();
            throw new IllegalStateException("Không chiếm được giao diện ADB");
        }

        try {
            String deviceName = extractUsbDisplayName(device);
            updateDeviceState(deviceName, "Đang kết nối ADB...");
            showToast("🔌 Phát hiện máy khách qua USB OTG — đang đẩy DemoShop.apk...");

            // Bước 1: Bắt tay và xác thực
            KeyPair keyPair = getOrCreateRsaKeyPair();
            boolean signatureSent = false;

            // The banner must end in NUL. The phone answers with CNXN directly if it already
            // trusts this host, or with AUTH otherwise.
            sendPacket(conn, outEp, A_CNXN, ADB_VERSION, MAX_PAYLOAD, "host::demoshop-qlbh\0".getBytes(StandardCharsets.UTF_8));

            // Waits up to 60 s per packet, which leaves time for the user to answer the
            // authorization prompt on the phone after the public key is sent.
            while (true) {
                AdbPacket packet = readPacket(conn, inEp, 60000);
                if (packet.command == A_CNXN) {
                    // Uses the phone's reported max payload clamped to 4096..65536. Example: a
                    // phone reporting 1048576 gives 65536, and one reporting 1024 gives 4096.
                    int maxPayload = Math.max(4096, Math.min(packet.arg1, 65536));
                    String displayName = parseAdbBannerName(packet.payload, deviceName);
                    updateDeviceState(displayName, "Đang cài DemoShop...");

                    // Bước 2: Tải bản APK mới nhất
                    byte[] apkBytes = loadLatestCustomerApkBytes(displayName);
                    updateDeviceState(displayName, "Đang cài DemoShop...");

                    // Bước 3: Đẩy file lên máy khách bằng giao thức sync
                    int syncLocal = openStream(conn, outEp, inEp, 1, "sync:\0");
                    pushFileViaSync(conn, outEp, inEp, 1, syncLocal, REMOTE_APK_PATH, apkBytes, maxPayload);
                    closeStream(conn, outEp, 1, syncLocal);

                    // Bước 4: Gọi pm install và xóa rác remote ngay lập tức
                    String installCmd = "shell:pm install -r " + REMOTE_APK_PATH + " ; rm -f " + REMOTE_APK_PATH + "\0";
                    int shellLocal = openStream(conn, outEp, inEp, 2, installCmd);
                    String installOut = readStreamToClose(conn, outEp, inEp, 2, shellLocal);

                    if (installOut.contains("Success")) {
                        updateDeviceState(displayName, "Đã cài xong APK");
                        showToast("✅ Đã cài xong DemoShop.apk vào máy khách!");
                        return true;
                    }
                    updateDeviceState(displayName, "Đã kết nối (" + installOut.trim() + ")");
                    showToast("⚠️ Kết quả cài đặt trên máy khách: " + installOut.trim());
                    return true;
                } else if (packet.command == A_AUTH && packet.arg0 == ADB_AUTH_TOKEN) {
                    if (!signatureSent) {
                        byte[] signature = signAdbToken(keyPair.getPrivate(), packet.payload);
                        sendPacket(conn, outEp, A_AUTH, ADB_AUTH_SIGNATURE, 0, signature);
                        signatureSent = true;
                    } else {
                        updateDeviceState(deviceName, "Chờ bấm Cho phép USB...");
                        showToast("📱 Hãy bấm [Cho phép gỡ lỗi USB] trên màn hình máy khách!");
                        byte[] publicKey = encodeAdbPublicKey((RSAPublicKey) keyPair.getPublic(), "demoshop@pos");
                        sendPacket(conn, outEp, A_AUTH, ADB_AUTH_RSAPUBLICKEY, 0, publicKey);
                    }
                } else {
                    // Any other command before CNXN ends the session, including AUTH packets of
                    // other types.
                    throw new IllegalStateException("Phản hồi ADB không hợp lệ: 0x" + Integer.toHexString(packet.command));
                }
            }
        } finally {
            try { conn.releaseInterface(adbInterface); } catch (Exception ignored) {}
            conn.close();
        }
    }

    /**
     * Fetch order: network, then the cached file, then the bundled asset. If the cache exceeds
     * 100000 bytes and an ETag is stored, the request is conditional, so a 304 skips the body and
     * falls back to the cached file. All network failures, including a bad URL, are swallowed so
     * the offline fallbacks still run. A download of 100000 bytes or less is discarded and is not
     * cached.
     */
    private byte[] loadLatestCustomerApkBytes(String deviceName) throws Exception {
        File localApk = new File(appContext.getFilesDir(), "DemoShop_latest.apk");
        SharedPreferences prefs = appContext.getSharedPreferences("hd_adb_otg_keys", Context.MODE_PRIVATE);
        String savedEtag = prefs.getString("customer_apk_etag", "");
        HttpURLConnection conn = null;

        try {
            updateDeviceState(deviceName, "Đang tải APK mới nhất...");
            // A URL saved under "customer_apk_url" overrides the built-in one.
            URL url = new URL(prefs.getString("customer_apk_url", CUSTOMER_APK_URL));
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(25000);

            if (localApk.exists() && localApk.length() > 100000 && !savedEtag.isEmpty()) {
                conn.setRequestProperty("If-None-Match", savedEtag);
            }

            int code = conn.getResponseCode();
            if (code == HttpURLConnection.HTTP_OK) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                try (InputStream in = conn.getInputStream()) {
                    byte[] buffer = new byte[16384];
                    int n;
                    while ((n = in.read(buffer)) != -1) baos.write(buffer, 0, n);
                }
                byte[] fresh = baos.toByteArray();
                if (fresh.length > 100000) {
                    // The file is written before the ETag is saved, so a stored ETag never points
                    // at a cache that was not written.
                    try (FileOutputStream fos = new FileOutputStream(localApk)) { fos.write(fresh); }
                    String etag = conn.getHeaderField("ETag");
                    if (etag != null) prefs.edit().putString("customer_apk_etag", etag).apply();
                    return fresh;
                }
            }
        } catch (Exception ignored) {
        } finally {
            if (conn != null) conn.disconnect();
        }

        // The same size threshold as above, so a truncated or empty cache file is never pushed.
        if (localApk.exists() && localApk.length() > 100000) {
            try (FileInputStream fis = new FileInputStream(localApk);
                 ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[16384];
                int n;
                while ((n = fis.read(buffer)) != -1) baos.write(buffer, 0, n);
                return baos.toByteArray();
            }
        }

        // Last resort. It throws if the asset is missing, and that exception ends the session in
        // startPushIfAdb.
        try (InputStream in = appContext.getAssets().open(ASSET_APK_NAME);
             ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[16384];
            int n;
            while ((n = in.read(buffer)) != -1) baos.write(buffer, 0, n);
            return baos.toByteArray();
        }
    }

    /**
     * Sends OPEN with the chosen local id and returns the phone's id for the stream, which is arg0
     * of the OKAY whose arg1 echoes our local id. Packets for other streams are skipped. Silence
     * for 15 s throws from readPacket.
     */
    private int openStream(UsbDeviceConnection conn, UsbEndpoint outEp, UsbEndpoint inEp,
                           int localId, String destination) throws Exception {
        sendPacket(conn, outEp, A_OPEN, localId, 0, destination.getBytes(StandardCharsets.UTF_8));
        while (true) {
            AdbPacket packet = readPacket(conn, inEp, 15000);
            if (packet.command == A_OKAY && packet.arg1 == localId) return packet.arg0;
            if (packet.command == A_CLSE && packet.arg1 == localId) {
                throw new IllegalStateException("Máy khách từ chối mở kênh: " + destination);
            }
        }
    }

    /**
     * Speaks the sync protocol inside an ADB stream. Each request is a 4-byte ASCII id plus a
     * little-endian int: SEND with "path,mode", DATA chunks, then DONE carrying the mtime, with
     * QUIT appended in the same buffer. Example: a 33-byte path string gives a 41-byte SEND
     * request.
     */
    private void pushFileViaSync(UsbDeviceConnection conn, UsbEndpoint outEp, UsbEndpoint inEp,
                                 int localId, int remoteId, String remotePath,
                                 byte[] fileData, int maxPayload) throws Exception {
        byte[] pathData = (remotePath + ",0644").getBytes(StandardCharsets.UTF_8);
        ByteBuffer sendBuf = ByteBuffer.allocate(8 + pathData.length).order(ByteOrder.LITTLE_ENDIAN);
        sendBuf.put("SEND".getBytes(StandardCharsets.US_ASCII));
        sendBuf.putInt(pathData.length);
        sendBuf.put(pathData);
        writeStreamData(conn, outEp, inEp, localId, remoteId, sendBuf.array(), maxPayload);

        // Sizes the sync data chunk from maxPayload. Example: 65536 gives 65520, then capped to
        // 32768. With 4096 the result is max(4096, 4080) = 4096, so each 4104-byte DATA request is
        // split by writeStreamData into WRTE packets of 4096 and 8 bytes.
        int chunkSize = Math.min(32768, Math.max(4096, maxPayload - 16));
        int offset = 0;
        while (offset < fileData.length) {
            int len = Math.min(chunkSize, fileData.length - offset);
            ByteBuffer dataBuf = ByteBuffer.allocate(8 + len).order(ByteOrder.LITTLE_ENDIAN);
            dataBuf.put("DATA".getBytes(StandardCharsets.US_ASCII));
            dataBuf.putInt(len);
            dataBuf.put(fileData, offset, len);
            writeStreamData(conn, outEp, inEp, localId, remoteId, dataBuf.array(), maxPayload);
            offset += len;
        }

        // Seconds since the epoch; the phone uses it as the file's modification time.
        int mtime = (int) (System.currentTimeMillis() / 1000L);
        ByteBuffer doneBuf = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
        doneBuf.put("DONE".getBytes(StandardCharsets.US_ASCII));
        doneBuf.putInt(mtime);
        doneBuf.put("QUIT".getBytes(StandardCharsets.US_ASCII));
        doneBuf.putInt(0);
        writeStreamData(conn, outEp, inEp, localId, remoteId, doneBuf.array(), maxPayload);

        // The reply to DONE is an 8-byte sync header: "OKAY", or "FAIL" followed by a length and
        // the message, which is why the error text starts at offset 8. Each WRTE is acknowledged
        // before it is inspected so the phone can keep sending. Because readPacket throws after 5
        // s without data, a silent phone ends in an exception before the 15 s deadline.
        long deadline = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < deadline) {
            AdbPacket packet = readPacket(conn, inEp, 5000);
            if (packet.command == A_WRTE && packet.arg1 == localId) {
                sendPacket(conn, outEp, A_OKAY, localId, remoteId, new byte[0]);
                if (packet.payload.length >= 4) {
                    String id = new String(packet.payload, 0, 4, StandardCharsets.US_ASCII);
                    if ("OKAY".equals(id)) return;
                    if ("FAIL".equals(id)) {
                        String err = packet.payload.length > 8 ? new String(packet.payload, 8, packet.payload.length - 8, StandardCharsets.UTF_8) : "FAIL";
                        throw new IllegalStateException("Sync lỗi: " + err);
                    }
                }
            } else if (packet.command == A_CLSE && packet.arg1 == localId) {
                return;
            }
        }
    }

    /**
     * Splits data into WRTE packets of at most maxPayload bytes and waits for the matching OKAY
     * before sending the next, so only one write is in flight at a time. Unrelated packets
     * received while waiting are dropped.
     */
    private void writeStreamData(UsbDeviceConnection conn, UsbEndpoint outEp, UsbEndpoint inEp,
                                 int localId, int remoteId, byte[] data, int maxPayload) throws Exception {
        int offset = 0;
        while (offset < data.length) {
            int len = Math.min(maxPayload, data.length - offset);
            byte[] chunk = new byte[len];
            System.arraycopy(data, offset, chunk, 0, len);
            sendPacket(conn, outEp, A_WRTE, localId, remoteId, chunk);
            while (true) {
                AdbPacket packet = readPacket(conn, inEp, 15000);
                if (packet.command == A_OKAY && packet.arg1 == localId) {
                    offset += len;
                    break;
                }
                if (packet.command == A_CLSE && packet.arg1 == localId) {
                    throw new IllegalStateException("Kênh truyền bị đóng giữa chừng");
                }
            }
        }
    }

    /**
     * Collects all WRTE payloads for the stream until the phone sends CLSE, acknowledges each one,
     * and answers the close with its own CLSE. Up to 60 s per packet is allowed because pm install
     * can take a while.
     */
    private String readStreamToClose(UsbDeviceConnection conn, UsbEndpoint outEp, UsbEndpoint inEp,
                                     int localId, int remoteId) throws Exception {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        while (true) {
            AdbPacket packet = readPacket(conn, inEp, 60000);
            if (packet.command == A_WRTE && packet.arg1 == localId) {
                if (packet.payload != null && packet.payload.length > 0) output.write(packet.payload);
                sendPacket(conn, outEp, A_OKAY, localId, remoteId, new byte[0]);
            } else if (packet.command == A_CLSE && packet.arg1 == localId) {
                sendPacket(conn, outEp, A_CLSE, localId, remoteId, new byte[0]);
                return output.toString(StandardCharsets.UTF_8.name());
            }
        }
    }

    /**
     * Best effort: errors are ignored so a failed close does not abort the install step that
     * follows.
     */
    private void closeStream(UsbDeviceConnection conn, UsbEndpoint outEp, int localId, int remoteId) {
        try { sendPacket(conn, outEp, A_CLSE, localId, remoteId, new byte[0]); } catch (Exception ignored) {}
    }

    /**
     * Builds the 24-byte little-endian header: command, arg0, arg1, payload length, sum of
     * unsigned payload bytes, and the command's bitwise complement as the magic. Example: payload
     * {0xFF, 0x01} gives checksum 256. Header and payload go out as two bulk transfers, and a
     * short write throws.
     */
    private void sendPacket(UsbDeviceConnection conn, UsbEndpoint outEp, int command, int arg0, int arg1, byte[] payload) throws Exception {
        int payloadLength = payload == null ? 0 : payload.length;
        int checksum = 0;
        if (payload != null) {
            for (byte b : payload) checksum += (b & 0xFF);
        }

        ByteBuffer header = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN);
        header.putInt(command); header.putInt(arg0); header.putInt(arg1);
        header.putInt(payloadLength); header.putInt(checksum); header.putInt(command ^ 0xFFFFFFFF);

        byte[] headerBytes = header.array();
        if (conn.bulkTransfer(outEp, headerBytes, headerBytes.length, USB_TIMEOUT_MS) != headerBytes.length) throw new IllegalStateException("Gửi header USB thất bại");
        if (payloadLength > 0 && conn.bulkTransfer(outEp, payload, payloadLength, USB_TIMEOUT_MS) != payloadLength) throw new IllegalStateException("Gửi payload USB thất bại");
    }

    /**
     * Reads the header, then exactly payloadLen more bytes, each with the same timeout. The
     * checksum and magic fields are read past without being checked, and the payload is never null
     * on return.
     */
    private AdbPacket readPacket(UsbDeviceConnection conn, UsbEndpoint inEp, int timeoutMs) throws Exception {
        byte[] header = new byte[24];
        int read = readExact(conn, inEp, header, header.length, timeoutMs);
        if (read != header.length) throw new IllegalStateException("Hết thời gian chờ phản hồi từ máy khách");

        ByteBuffer bb = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
        AdbPacket packet = new AdbPacket();
        packet.command = bb.getInt(); packet.arg0 = bb.getInt(); packet.arg1 = bb.getInt();
        int payloadLen = bb.getInt(); bb.getInt(); bb.getInt();

        if (payloadLen > 0) {
            packet.payload = new byte[payloadLen];
            if (readExact(conn, inEp, packet.payload, payloadLen, timeoutMs) != payloadLen) throw new IllegalStateException("Hết thời gian chờ phản hồi từ máy khách");
        } else {
            packet.payload = new byte[0];
        }
        return packet;
    }

    /**
     * Loops because one bulkTransfer may return fewer bytes than asked. A zero or negative result
     * (timeout or error) stops the loop, and the caller detects the short count.
     */
    private int readExact(UsbDeviceConnection conn, UsbEndpoint inEp, byte[] buffer, int length, int timeoutMs) {
        int offset = 0;
        while (offset < length) {
            int n = conn.bulkTransfer(inEp, buffer, offset, length - offset, timeoutMs);
            if (n <= 0) break;
            offset += n;
        }
        return offset;
    }

    /**
     * Keeps one key pair per install in private preferences, encoded as PKCS#8 and X.509 in
     * Base64. Reusing it lets a phone that already trusts this key skip the prompt on later
     * connections.
     */
    private KeyPair getOrCreateRsaKeyPair() throws Exception {
        SharedPreferences prefs = appContext.getSharedPreferences("demoshop_adb_rsa", Context.MODE_PRIVATE);
        String privateKeyEnc = prefs.getString("priv", null);
        String publicKeyEnc = prefs.getString("pub", null);

        if (privateKeyEnc != null && publicKeyEnc != null) {
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            PrivateKey privateKey = keyFactory.generatePrivate(new PKCS8EncodedKeySpec(Base64.decode(privateKeyEnc, Base64.NO_WRAP)));
            PublicKey publicKey = keyFactory.generatePublic(new X509EncodedKeySpec(Base64.decode(publicKeyEnc, Base64.NO_WRAP)));
            return new KeyPair(publicKey, privateKey);
        }

        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keyPair = generator.generateKeyPair();
        prefs.edit().putString("priv", Base64.encodeToString(keyPair.getPrivate().getEncoded(), Base64.NO_WRAP))
                .putString("pub", Base64.encodeToString(keyPair.getPublic().getEncoded(), Base64.NO_WRAP)).apply();
        return keyPair;
    }

    /**
     * Uses raw RSA with PKCS#1 type-1 padding over prefix plus token, which is the signature
     * format the phone checks the AUTH token against. The input must fit within the 2048-bit
     * modulus less the padding overhead.
     */
    private byte[] signAdbToken(PrivateKey privateKey, byte[] token) throws Exception {
        byte[] input = new byte[SHA1_DIGEST_INFO_PREFIX.length + token.length];
        System.arraycopy(SHA1_DIGEST_INFO_PREFIX, 0, input, 0, SHA1_DIGEST_INFO_PREFIX.length);
        System.arraycopy(token, 0, input, SHA1_DIGEST_INFO_PREFIX.length, token.length);
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, privateKey);
        return cipher.doFinal(input);
    }

    /**
     * Builds the phone-side public key structure: word count (64), n0inv = 2^32 - n^-1 mod 2^32,
     * the modulus and R^2 mod n as 64 little-endian 32-bit words, then the exponent. That is
     * 4+4+256+256+4 = 524 bytes, Base64-encoded, followed by a space, the comment and a NUL. It
     * assumes a 2048-bit key, as generated by getOrCreateRsaKeyPair.
     */
    private byte[] encodeAdbPublicKey(RSAPublicKey publicKey, String comment) {
        BigInteger modulus = publicKey.getModulus();
        BigInteger word = BigInteger.ONE.shiftLeft(32);
        BigInteger n0Inv = word.subtract(modulus.modInverse(word));
        BigInteger rr = BigInteger.ONE.shiftLeft(2048).modPow(BigInteger.valueOf(2), modulus);

        ByteBuffer out = ByteBuffer.allocate(524).order(ByteOrder.LITTLE_ENDIAN);
        out.putInt(64);
        out.putInt(n0Inv.intValue());
        putBigIntWords(out, modulus, 64);
        putBigIntWords(out, rr, 64);
        out.putInt(publicKey.getPublicExponent().intValue());

        String pub = Base64.encodeToString(out.array(), Base64.NO_WRAP) + " " + comment + "\0";
        return pub.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Writes the least significant 32-bit word first, for exactly words words, so a value narrower
     * than words*32 bits is zero-padded at the top.
     */
    private void putBigIntWords(ByteBuffer out, BigInteger value, int words) {
        BigInteger mask = BigInteger.valueOf(0xFFFFFFFFL);
        for (int i = 0; i < words; i++) {
            out.putInt(value.and(mask).intValue());
            value = value.shiftRight(32);
        }
    }

    /**
     * One decoded packet. The checksum and magic are not kept, and payload is an empty array
     * rather than null when there is no payload.
     */
    private static class AdbPacket {
        int command, arg0, arg1;
        byte[] payload;
    }
}
