/*
 * Stand-in for the USB link of Android's USB host stack (a device driver, not rebuilt): bulk OUT
 * transfers go to the plugged-in stand-in phone's adbd, bulk IN transfers return what it sent,
 * waiting up to the timeout as a real connection does.
 */
package standin;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

@Implements(UsbDeviceConnection.class)
public class UsbConnectionShadow extends ShadowUsbDeviceConnection {

    @RealObject private UsbDeviceConnection realConnection;

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        UsbDevice device = ReflectionHelpers.getField(realConnection, "mDevice");
        PluggedDevice phone = UsbHostShadow.usb().plugged.get(device.getDeviceName());
        if (phone == null) return -1;
        return endpoint.getDirection() == UsbConstants.USB_DIR_IN
                ? phone.transmit(buffer, offset, length, timeout)
                : phone.receive(buffer, offset, length);
    }

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }
}
