/*
 * Stand-in for the USB host side of the optical drive under Robolectric: not app code. Robolectric's
 * own UsbDeviceConnection shadow writes every bulk transfer to one pipe whatever its direction; this
 * shadow routes OUT transfers to the drive's bulk-only transport and answers IN transfers from it.
 * attach() puts a drive with the given vendor/product ids on the USB bus, permission granted.
 */
package standin.drive;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.IUsbSerialReader;
import android.os.Parcelable;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import static org.robolectric.Shadows.shadowOf;

@Implements(UsbDeviceConnection.class)
public class ShadowUsbDrive extends ShadowUsbDeviceConnection {
    private static volatile BulkOnlyDevice device;

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        BulkOnlyDevice d = device;
        if (d == null) return -1;
        return endpoint.getDirection() == UsbConstants.USB_DIR_IN ? d.in(buffer, offset, length) : d.out(buffer, offset, length);
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    /** Puts the drive on the USB bus as vendorId:productId with permission granted. */
    public static UsbDevice attach(Context context, OpticalDrive drive, int vendorId, int productId) {
        device = new BulkOnlyDevice(drive);
        UsbEndpoint in = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0);
        UsbEndpoint out = new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0);
        UsbInterface iface = new UsbInterface(0, 0, "Mass Storage", UsbConstants.USB_CLASS_MASS_STORAGE, 6, 0x50);
        iface.setEndpoints(new Parcelable[]{in, out});
        UsbConfiguration config = new UsbConfiguration(1, "default", 0x80, 250);
        config.setInterfaces(new Parcelable[]{iface});
        UsbDevice usb = new UsbDevice.Builder("/dev/bus/usb/001/002", vendorId, productId, 0, 0, 0,
                "Stand-in", "Optical drive", "1.00", new UsbConfiguration[]{config}, "0001",
                false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override public String getSerial(String packageName) { return "0001"; }
                });
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        shadowOf(manager).addOrUpdateUsbDevice(usb, true);
        Intent attached = new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        attached.putExtra(UsbManager.EXTRA_DEVICE, usb);
        context.sendBroadcast(attached);
        return usb;
    }

    /** Unplugs the drive. */
    public static void detach(Context context, UsbDevice usb) {
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        shadowOf(manager).removeUsbDevice(usb);
        device = null;
        Intent detached = new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED);
        detached.putExtra(UsbManager.EXTRA_DEVICE, usb);
        context.sendBroadcast(detached);
    }
}
