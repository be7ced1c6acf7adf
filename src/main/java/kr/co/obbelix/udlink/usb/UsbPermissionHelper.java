/*
 * Process-wide singleton that opens a UsbConnection when it is built, remembers the device it
 * found, and asks the user for permission at most once until release. release tears down the
 * connection and clears the singleton, so the next getInstance scans again.
 */
package kr.co.obbelix.udlink.usb;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import kr.co.obbelix.udlink.HLDS;

public class UsbPermissionHelper {

    /**
     * Built from the Context of the first getInstance call; later calls reuse it and ignore their
     * Context.
     */
    private static UsbPermissionHelper instance;
    UsbConnection connection;
    UsbDevice device = null;        //connected USB device
    boolean permissionRequested = false;
    private Context context = null;

    private UsbPermissionHelper(Context context) {
        this.context = context;
        initUsb();
    }

    public static UsbPermissionHelper getInstance(Context context) {
        if (instance == null) {
            instance = new UsbPermissionHelper(context);
        }
        return instance;
    }

    /**
     * connect runs before any permission check, so without permission the device is found but no
     * connection is opened.
     */
    private void initUsb() {
        connection = new UsbConnection(context);
        connection.connect();
        device = connection.getDevice();

        HLDS.logDebug("USBCI", "initUSB device : " + device);
        if (device == null) {
            HLDS.onLogsFlushed();
        }
    }

    public UsbDevice getDevice() {
        return device;
    }

    public UsbConnection getConnection() {
        return connection;
    }

    public boolean hasPermission() {
        boolean permitToRead = false;

        // Without a device the answer is false, and UsbManager is not queried.
        if (device == null) {
            return permitToRead;
        }

        try {
            UsbManager mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
            permitToRead = mUsbManager.hasPermission(device);
            HLDS.logDebug("UsbConnectionInit", "permitToRead : " + permitToRead);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return permitToRead;
    }

    /**
     * The flag is set even when no device was found or permission is already held, so later calls
     * do nothing until release.
     */
    public void requestPermission() {
        if (!permissionRequested) {
            // The user's answer arrives as a broadcast with the action string
            // "ACTION_USB_PERMISSION".
            PendingIntent mPermissionIntent = PendingIntent.getBroadcast(context, 0, new Intent("ACTION_USB_PERMISSION"), 0);
            if (device != null) {
                UsbManager mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
                if (!mUsbManager.hasPermission(device)) {
                    mUsbManager.requestPermission(device, mPermissionIntent);
                }
            }
            permissionRequested = true;
        }
    }

    public void release() {
        permissionRequested = false;
        connection.release();
        // Clearing the static instance makes the next getInstance build a new helper and scan
        // devices again.
        instance = null;
        device = null;
        HLDS.logDebug("UsbConnectionInitial", "device found set null");
    }
}
