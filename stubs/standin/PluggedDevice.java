/*
 * Stand-in for the device on the end of the USB OTG cable (a device is not rebuilt): a customer's
 * phone, or a non-phone such as a receipt printer. It is a real UsbDevice built from the framework's
 * own USB classes, and a phone with USB debugging on runs a small adbd: ADB packets with checksum and
 * magic, RSA auth (token, signature, public key with its user's allow or refuse), the sync service
 * (SEND, DATA, DONE, QUIT into files held in memory) and a shell that runs `pm install -r` and `rm -f`.
 */
package standin;

import android.content.pm.PackageInfo;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.util.Base64;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

public class PluggedDevice {

    private static final int A_CNXN = 0x4e584e43, A_AUTH = 0x48545541, A_OPEN = 0x4e45504f;
    private static final int A_OKAY = 0x59414b4f, A_WRTE = 0x45545257, A_CLSE = 0x45534c43;
    private static final byte[] SHA1_DIGEST_INFO_PREFIX = {
            0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2b, 0x0e, 0x03, 0x02, 0x1a, 0x05, 0x00, 0x04, 0x14};
    private static int nextAddress = 2;

    public final UsbDevice usbDevice;
    /** Its ADB interface matches the app's device filter; null without USB debugging. */
    public final String bannerModel;
    /** The phone's user: true taps "Allow USB debugging", false refuses the prompt. */
    public boolean userAllowsDebugging = true;
    /** Free storage in /data/local/tmp; a larger push ends in a sync FAIL. */
    public long freeBytes = Long.MAX_VALUE;
    /** An adbd that refuses to open the sync service. */
    public boolean refusesSync = false;
    /** Each install that pm made: package name and APK bytes. */
    public final List<Map.Entry<String, byte[]>> installed = new ArrayList<>();
    private final List<PublicKey> trustedKeys = new ArrayList<>();
    public int debuggingPrompts = 0;

    private final Map<String, byte[]> files = new HashMap<>();
    private final LinkedBlockingDeque<byte[]> toHost = new LinkedBlockingDeque<>();
    private final ByteArrayOutputStream fromHost = new ByteArrayOutputStream();
    private final ByteArrayOutputStream syncBuffer = new ByteArrayOutputStream();
    private byte[] token;
    private boolean connected;
    private int syncId, hostSyncId, nextStreamId = 100;
    private String sendPath;
    private ByteArrayOutputStream sendData;

    private PluggedDevice(String manufacturer, String product, String bannerModel, UsbInterface... interfaces) {
        this.bannerModel = bannerModel;
        UsbConfiguration configuration = new UsbConfiguration(1, "", 0x80, 250);
        configuration.setInterfaces(interfaces);
        int address = nextAddress++;
        IUsbSerialReader serial = new IUsbSerialReader.Stub() {
            @Override public String getSerial(String packageName) { return "SN" + address; }
        };
        usbDevice = new UsbDevice.Builder(String.format("/dev/bus/usb/001/%03d", address), 0x18d1, 0x4ee0 + address,
                0, 0, 0, manufacturer, product, "1.0", new UsbConfiguration[] {configuration}, "SN" + address,
                false, false, false, false, false).build(serial);
    }

    /** A phone with USB debugging on: MTP and ADB interfaces. */
    public static PluggedDevice phone(String manufacturer, String product, String bannerModel) {
        UsbInterface adb = new UsbInterface(1, 0, "ADB Interface", 255, 0x42, 1);
        adb.setEndpoints(new UsbEndpoint[] {new UsbEndpoint(0x81, 2, 512, 0), new UsbEndpoint(0x01, 2, 512, 0)});
        return new PluggedDevice(manufacturer, product, bannerModel, mtp(), adb);
    }

    /** A phone with USB debugging off: MTP only. */
    public static PluggedDevice phoneWithoutDebugging(String manufacturer, String product) {
        return new PluggedDevice(manufacturer, product, null, mtp());
    }

    /** A USB receipt printer (interface class 7). */
    public static PluggedDevice printer(String manufacturer, String product) {
        UsbInterface printer = new UsbInterface(0, 0, "Printer", 7, 1, 2);
        printer.setEndpoints(new UsbEndpoint[] {new UsbEndpoint(0x02, 2, 64, 0)});
        return new PluggedDevice(manufacturer, product, null, printer);
    }

    private static UsbInterface mtp() {
        UsbInterface mtp = new UsbInterface(0, 0, "MTP", 6, 1, 1);
        mtp.setEndpoints(new UsbEndpoint[] {new UsbEndpoint(0x82, 2, 512, 0), new UsbEndpoint(0x02, 2, 512, 0)});
        return mtp;
    }

    // ── USB transfers from the host ───────────────────────────────────────

    /** A bulk OUT transfer: bytes the host sends to adbd. */
    synchronized int receive(byte[] buffer, int offset, int length) {
        fromHost.write(buffer, offset, length);
        byte[] pending = fromHost.toByteArray();
        ByteBuffer bb = ByteBuffer.wrap(pending).order(ByteOrder.LITTLE_ENDIAN);
        int used = 0;
        while (pending.length - used >= 24) {
            int command = bb.getInt(used), arg0 = bb.getInt(used + 4), arg1 = bb.getInt(used + 8);
            int payloadLength = bb.getInt(used + 12), checksum = bb.getInt(used + 16), magic = bb.getInt(used + 20);
            if (pending.length - used - 24 < payloadLength) break;
            byte[] payload = Arrays.copyOfRange(pending, used + 24, used + 24 + payloadLength);
            used += 24 + payloadLength;
            int sum = 0;
            for (byte b : payload) sum += b & 0xFF;
            if (magic == ~command && sum == checksum) handle(command, arg0, arg1, payload);
        }
        fromHost.reset();
        fromHost.write(pending, used, pending.length - used);
        return length;
    }

    /** A bulk IN transfer: what adbd sent, waiting up to the timeout; -1 when nothing comes. */
    int transmit(byte[] buffer, int offset, int length, int timeoutMs) {
        byte[] chunk;
        try {
            chunk = toHost.poll(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            return -1;
        }
        if (chunk == null) return -1;
        int n = Math.min(length, chunk.length);
        System.arraycopy(chunk, 0, buffer, offset, n);
        if (n < chunk.length) toHost.offerFirst(Arrays.copyOfRange(chunk, n, chunk.length));
        return n;
    }

    // ── adbd ──────────────────────────────────────────────────────────────

    private void handle(int command, int arg0, int arg1, byte[] payload) {
        if (command == A_CNXN) {
            connected = false;
            toHost.clear();
            newToken();
        } else if (command == A_AUTH && arg0 == 2) {
            for (PublicKey key : trustedKeys) {
                if (verifies(key, payload)) {
                    connect();
                    return;
                }
            }
            newToken();
        } else if (command == A_AUTH && arg0 == 3) {
            debuggingPrompts++;
            if (!userAllowsDebugging) return;
            trustedKeys.add(decodeAdbPublicKey(payload));
            connect();
        } else if (!connected) {
            return;
        } else if (command == A_OPEN) {
            String service = new String(payload, StandardCharsets.UTF_8).replace("\0", "");
            int localId = nextStreamId++;
            if (service.equals("sync:") && !refusesSync) {
                syncId = localId;
                hostSyncId = arg0;
                syncBuffer.reset();
                send(A_OKAY, localId, arg0, new byte[0]);
            } else if (service.startsWith("shell:")) {
                send(A_OKAY, localId, arg0, new byte[0]);
                send(A_WRTE, localId, arg0, shell(service.substring(6)).getBytes(StandardCharsets.UTF_8));
                send(A_CLSE, localId, arg0, new byte[0]);
            } else {
                // Any service other than sync: or shell: is closed at once, unlike a real adbd,
                // which also offers others such as reboot: or exec:.
                send(A_CLSE, 0, arg0, new byte[0]);
            }
        } else if (command == A_WRTE && arg1 == syncId) {
            send(A_OKAY, syncId, hostSyncId, new byte[0]);
            syncBuffer.write(payload, 0, payload.length);
            sync();
        } else if (command == A_CLSE && arg1 == syncId) {
            syncId = 0;
        }
    }

    private void newToken() {
        token = new byte[20];
        new SecureRandom().nextBytes(token);
        send(A_AUTH, 1, 0, token);
    }

    private void connect() {
        connected = true;
        String banner = "device::ro.product.name=" + usbDevice.getProductName() + ";ro.product.model=" + bannerModel + ";ro.product.manufacturer="
                + usbDevice.getManufacturerName() + ";";
        // Version 0x01000000 and a 4096-byte maximum payload are fixed here, whereas a real adbd
        // reports the values of its own build.
        send(A_CNXN, 0x01000000, 4096, banner.getBytes(StandardCharsets.UTF_8));
    }

    private boolean verifies(PublicKey key, byte[] signature) {
        try {
            Signature rsa = Signature.getInstance("NONEwithRSA");
            rsa.initVerify(key);
            rsa.update(SHA1_DIGEST_INFO_PREFIX);
            rsa.update(token);
            return rsa.verify(signature);
        } catch (Exception e) {
            return false;
        }
    }

    /** ADB's public key: base64 of word count, n0inv, modulus and R² as little-endian words, exponent. */
    private static PublicKey decodeAdbPublicKey(byte[] payload) {
        String text = new String(payload, StandardCharsets.UTF_8);
        ByteBuffer key = ByteBuffer.wrap(Base64.decode(text.substring(0, text.indexOf(' ')), Base64.DEFAULT))
                .order(ByteOrder.LITTLE_ENDIAN);
        int words = key.getInt();
        key.getInt();
        byte[] modulus = new byte[words * 4];
        for (int i = modulus.length - 1; i >= 0; i--) modulus[i] = key.get();
        key.position(key.position() + words * 4);
        try {
            return KeyFactory.getInstance("RSA").generatePublic(
                    new RSAPublicKeySpec(new BigInteger(1, modulus), BigInteger.valueOf(key.getInt())));
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** The sync service: requests are an id and a little-endian length, and SEND and DATA a body. */
    private void sync() {
        byte[] pending = syncBuffer.toByteArray();
        ByteBuffer bb = ByteBuffer.wrap(pending).order(ByteOrder.LITTLE_ENDIAN);
        int used = 0;
        while (pending.length - used >= 8) {
            String id = new String(pending, used, 4, StandardCharsets.US_ASCII);
            int length = bb.getInt(used + 4);
            // Only SEND, DATA, DONE and QUIT are acted on; any other request, such as STAT or
            // RECV, gets no reply here, whereas a real adbd answers it.
            boolean hasBody = id.equals("SEND") || id.equals("DATA");
            if (hasBody && pending.length - used - 8 < length) break;
            if (id.equals("SEND")) {
                String pathAndMode = new String(pending, used + 8, length, StandardCharsets.UTF_8);
                // The mode after the last comma is dropped and the file is kept only in memory,
                // unlike a real adbd, which creates the file with that mode.
                sendPath = pathAndMode.substring(0, pathAndMode.lastIndexOf(','));
                sendData = new ByteArrayOutputStream();
            } else if (id.equals("DATA")) {
                sendData.write(pending, used + 8, length);
            } else if (id.equals("DONE")) {
                // The length field of DONE, which carries the file's modification time, is ignored
                // here; a real adbd sets it on the file.
                if (sendData.size() > freeBytes) {
                    byte[] message = ("couldn't write " + sendPath + ": No space left on device")
                            .getBytes(StandardCharsets.UTF_8);
                    send(A_WRTE, syncId, hostSyncId, ByteBuffer.allocate(8 + message.length).order(ByteOrder.LITTLE_ENDIAN)
                            .put("FAIL".getBytes(StandardCharsets.US_ASCII)).putInt(message.length).put(message).array());
                } else {
                    files.put(sendPath, sendData.toByteArray());
                    send(A_WRTE, syncId, hostSyncId, ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN)
                            .put("OKAY".getBytes(StandardCharsets.US_ASCII)).putInt(0).array());
                }
            } else if (id.equals("QUIT")) {
                send(A_CLSE, syncId, hostSyncId, new byte[0]);
                syncId = 0;
            }
            used += 8 + (hasBody ? length : 0);
        }
        syncBuffer.reset();
        syncBuffer.write(pending, used, pending.length - used);
    }

    private String shell(String commandLine) {
        StringBuilder out = new StringBuilder();
        // Only `pm install -r` and `rm -f` do anything and the last word is taken as the path; any
        // other command is ignored without output, unlike a real device shell.
        for (String command : commandLine.split(";")) {
            String[] words = command.trim().split("\\s+");
            String path = words[words.length - 1];
            if (command.trim().startsWith("pm install -r ")) {
                out.append(install(path)).append('\n');
            } else if (command.trim().startsWith("rm -f ")) {
                files.remove(path);
            }
        }
        return out.toString();
    }

    private String install(String path) {
        byte[] apk = files.getOrDefault(path, new byte[0]);
        try {
            File copy = File.createTempFile("pm-install", ".apk");
            Files.write(copy.toPath(), apk);
            PackageInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                    .getPackageArchiveInfo(copy.getPath(), 0);
            copy.delete();
            if (info == null) return "Failure [INSTALL_PARSE_FAILED_NOT_APK: Failed to parse " + path + "]";
            installed.add(Map.entry(info.packageName, apk));
            // Installs are only recorded, without the signature and version checks that pm makes
            // against an installed package on a device.
            return "Success";
        } catch (Exception e) {
            return "Failure [INSTALL_FAILED_INTERNAL_ERROR: " + e.getMessage() + "]";
        }
    }

    private void send(int command, int arg0, int arg1, byte[] payload) {
        int sum = 0;
        for (byte b : payload) sum += b & 0xFF;
        toHost.add(ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(command).putInt(arg0).putInt(arg1).putInt(payload.length).putInt(sum).putInt(~command).array());
        if (payload.length > 0) toHost.add(payload);
    }
}
