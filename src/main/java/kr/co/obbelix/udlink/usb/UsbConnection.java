/*
 * Looks for an attached USB device listed in a fixed vendor and product table, picks an interface
 * on it that has both a bulk IN and a bulk OUT endpoint, and opens and claims that interface when
 * permission is already granted. connect runs discovery and then opening. The getters expose the
 * endpoints and connection for callers that do the transfers. release closes everything and resets
 * all state, so the next connect searches again.
 */
package kr.co.obbelix.udlink.usb;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;

import kr.co.obbelix.udlink.HLDS;

public class UsbConnection {

    // supported devices: vendorIds[i] pairs with productIds[i]
    public static int[] vendorIds = {
            0x0E8D, 0x152e, 0x04bb, 0x0789, 0x04bb, 0x0E8D, 0x05e3
    };
    /**
     * Must have the same length as vendorIds, since both lookup loops index the two arrays by
     * productIds.length.
     */
    public static int[] productIds = {
            0x1887, 0x2571, 0x0241, 0x0307, 0x023a, 0x1888, 0x0608
    };
    Context context;
    UsbInterface usbInterface;
    UsbDeviceConnection connection;
    UsbDevice device = null;        //connected USB device
    UsbInterface dataInterface = null;
    UsbEndpoint inEndpoint = null;
    UsbEndpoint outEndpoint = null;
    String tag = "";
    /**
     * 1 after claimInterface succeeded, otherwise 0.
     */
    int claimed = 0;

    public UsbConnection(Context context) {
        this.context = context;
    }

    /**
     * Example: vendor 0x04bb with product 0x023a matches pair 4, and the same vendor with 0x0241
     * matches pair 2.
     */
    public static boolean isSupportedDevice(UsbDevice d) {
        for (int i = 0; i < productIds.length; i++) {
            HLDS.logDebug("UsbConnection", "");
            if (d.getVendorId() == vendorIds[i] && d.getProductId() == productIds[i]) {
                return true;
            }
        }
        return false;
    }

    private void setupConnection() {
        findDeviceAndEndpoints();
        if (device != null) {
            try {
                openConnection();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void findDeviceAndEndpoints() {
        dataInterface = null;
        outEndpoint = null;
        inEndpoint = null;
        // A device found by an earlier connect is kept; only its interface and endpoints are
        // detected again.
        if (device == null) {
            UsbManager mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
            for (UsbDevice d : mUsbManager.getDeviceList().values()) {
                if (Build.VERSION.SDK_INT >= 21) {
                    HLDS.logDebug("UsbConnection", d.getDeviceName() + " : " + d.getProductName() + " " + d.getManufacturerName());
                }
                for (int i = 0; i < productIds.length; i++) {
                    if (d.getVendorId() == vendorIds[i] && d.getProductId() == productIds[i]) {
                        device = d;
                        // The break leaves only the table loop; the device loop goes on, so with
                        // several supported devices attached the last one listed is kept.
                        break;
                    }
                }
            }
        }
        if (device != null) {
            // pick an interface that has both a bulk OUT and a bulk IN endpoint
            for (int i = 0; i < device.getInterfaceCount(); i++) {
                UsbInterface usbIf = device.getInterface(i);
                if (usbIf == null)
                    continue;
                int usbcount = usbIf.getEndpointCount();
                // At least two endpoints are needed to hold one IN and one OUT pair; when several
                // interfaces qualify, the last one is kept.
                if (usbcount >= 2) {
                    UsbEndpoint epIn = null;
                    UsbEndpoint epOut = null;
                    for (int c = 0; c < usbcount; c++) {
                        if (usbIf.getEndpoint(c).getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                            if (usbIf.getEndpoint(c).getDirection() == UsbConstants.USB_DIR_OUT) {
                                epOut = usbIf.getEndpoint(c);
                            } else if (usbIf.getEndpoint(c).getDirection() == UsbConstants.USB_DIR_IN) {
                                epIn = usbIf.getEndpoint(c);
                            }
                        }
                    }
                    if (epOut != null && epIn != null) {
                        dataInterface = usbIf;
                        outEndpoint = epOut;
                        inEndpoint = epIn;
                    }
                }
            }
        }
    }

    /**
     * Does nothing without permission, leaving connection as it was. The outcome is read through
     * getConnection and isClaimed.
     */
    private boolean openConnection() {
        boolean ret = false;
        UsbManager mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (mUsbManager.hasPermission(device)) {
            // Closes any earlier connection before opening a new one on the same device.
            if (connection != null)
                connection.close();
            connection = mUsbManager.openDevice(device);
            if (connection != null && dataInterface != null) {
                // Passing true lets the claim detach a kernel driver already bound to the
                // interface.
                claimed = connection.claimInterface(dataInterface, true) ? 1 : 0;
            }
        }
        return ret;
    }

    public void connect() {
        setupConnection();
    }

    public int isClaimed() {
        return claimed;
    }

    public UsbEndpoint getInEndpoint() {
        return inEndpoint;
    }

    public UsbEndpoint getOutEndpoint() {
        return outEndpoint;
    }

    public UsbDeviceConnection getConnection() {
        return connection;
    }

    public UsbDevice getDevice() {
        return device;
    }

    public void release() {
        if (connection != null) {
            if (dataInterface != null) {
                // The interface is released before the connection is closed, and every field is
                // reset so the next connect scans devices from scratch.
                connection.releaseInterface(dataInterface);
                dataInterface = null;
            }
            connection.close();
            connection = null;
        }
        device = null;
        dataInterface = null;
        inEndpoint = null;
        outEndpoint = null;
        claimed = 0;
        HLDS.onLogsFlushed();
        HLDS.logDebug("UsbConnection", "releaseUsb");
    }
}
