package pl.renrovel.jatrax_kt_mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import standin.ccid.CcidReader;
import standin.ccid.DriverCard;

/**
 * The CCID reader stand-in (stubs/ccid-reader) on the device's USB host port, as a plugged-in
 * reader appears: a device with one interface of class 0x0B (bulk-OUT, bulk-IN and interrupt
 * endpoints) listed by the UsbManager, with the driver's permission or without, and the system's
 * attach broadcast. As a Robolectric shadow of UsbDeviceConnection it hands the bulk transfers of
 * a connection to that device to the stand-in.
 */
@Implements(UsbDeviceConnection.class)
public class UsbCardReader
{
    private static final Map<String, CcidReader> plugged = new ConcurrentHashMap<>();
    /** Most bytes one bulk-IN transfer carries: a whole message, or one 64-byte packet of it. */
    private static volatile int transferSize;

    @RealObject
    private UsbDeviceConnection connection;

    /** The reader with the card of stubs/ccid-reader/card.json in it. */
    static CcidReader withCard() throws Exception
    {
        return new CcidReader(new DriverCard(DriverCard.image(Paths.get("stubs/ccid-reader/card.json"))));
    }

    static UsbDevice plugIn(CcidReader reader, boolean permitted)
    {
        return plugIn(reader, permitted, Integer.MAX_VALUE);
    }

    static UsbDevice plugIn(CcidReader reader, boolean permitted, int transferSize)
    {
        UsbCardReader.transferSize = transferSize;
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, true);
        UsbInterface ccid = new UsbInterface(0, 0, null, 0x0B, 0, 0);
        ccid.setEndpoints(new Parcelable[]{
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x82, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x83, UsbConstants.USB_ENDPOINT_XFER_INT, 16, 24)});
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0x80, 50);
        configuration.setInterfaces(new Parcelable[]{ccid});
        // pid.codes' vendor id with one of its test product ids
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1209, 0x0001, 0, 0, 0, "Stand-in",
                "CCID reader", "1.00", new UsbConfiguration[]{configuration}, null, false, false, false, false, false).build(new IUsbSerialReader.Stub()
        {
            @Override
            public String getSerial(String packageName)
            {
                return "0001";
            }
        });
        plugged.put(device.getDeviceName(), reader);
        shadowOf(app.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(device, permitted);
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        return device;
    }

    private CcidReader reader()
    {
        UsbDevice device = ReflectionHelpers.getField(connection, "mDevice");
        return plugged.get(device.getDeviceName());
    }

    @Implementation
    protected boolean claimInterface(UsbInterface usbInterface, boolean force)
    {
        return reader() != null;
    }

    @Implementation
    protected boolean releaseInterface(UsbInterface usbInterface)
    {
        return reader() != null;
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout)
    {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout)
    {
        CcidReader reader = reader();
        if (reader == null)
            return -1;
        return endpoint.getDirection() == UsbConstants.USB_DIR_IN
                ? reader.bulkIn(buffer, offset, Math.min(length, transferSize), timeout)
                : reader.bulkOut(buffer, offset, length);
    }
}
