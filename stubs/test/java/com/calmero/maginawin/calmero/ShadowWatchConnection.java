/*
 * Stand-in for the pedometer watch, a device that is not rebuilt here: a Robolectric shadow of
 * UsbDeviceConnection (registered in robolectric.properties) that answers the app's control
 * transfers as the watch does. It keeps the watch's 64-byte records (a 4-byte start time in
 * seconds, then 30 two-byte slot values), answers the length (000409ff) and page (00050aNNff)
 * requests on the next IN read, clears the records on 00040eff, and keeps any other frame as the
 * setting under its code.
 */
package com.calmero.maginawin.calmero;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.IUsbSerialReader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

@Implements(UsbDeviceConnection.class)
public class ShadowWatchConnection extends ShadowUsbDeviceConnection {

    private static final int PAGE_RECORDS = 16;
    private static final int RECORD_BYTES = 64;

    private static final List<byte[]> records = new ArrayList<>();
    private static final Map<String, String> settings = new HashMap<>();
    private static final List<String> sentFrames = new ArrayList<>();
    private static byte[] nextRead;
    private static UsbDevice device;

    @Implementation
    @Override
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer,
            int length, int timeout) {
        synchronized (ShadowWatchConnection.class) {
            if ((requestType & 0x80) == 0) {
                receive(DataHelper.hexStringFromBytes(Arrays.copyOf(buffer, length)).toLowerCase());
            } else {
                // nothing asked for: the watch answers ff
                Arrays.fill(buffer, 0, length, (byte) 0xff);
                if (nextRead != null) {
                    System.arraycopy(nextRead, 0, buffer, 0, Math.min(length, nextRead.length));
                    nextRead = null;
                }
            }
            return length;
        }
    }

    private static void receive(String frame) {
        sentFrames.add(frame);
        String code = frame.substring(4, 6);
        if (frame.equals("000409ff")) {
            int length = records.size() * RECORD_BYTES;
            nextRead = new byte[64];
            nextRead[1] = 0x06;
            nextRead[2] = 0x01;
            nextRead[3] = (byte) (length >> 8);
            nextRead[4] = (byte) length;
        } else if (code.equals("0a")) {
            int page = Integer.parseInt(frame.substring(6, 8), 16);
            nextRead = new byte[PAGE_RECORDS * RECORD_BYTES];
            Arrays.fill(nextRead, (byte) 0xff);
            for (int i = 0; i < PAGE_RECORDS && page * PAGE_RECORDS + i < records.size(); i++) {
                System.arraycopy(records.get(page * PAGE_RECORDS + i), 0, nextRead, i * RECORD_BYTES, RECORD_BYTES);
            }
        } else if (frame.equals("00040eff")) {
            records.clear();
        } else {
            settings.put(code, frame);
        }
    }

    /**
     * Loads the records (128 hex digits each), plugs the watch in with or without permission and
     * broadcasts the attachment.
     */
    public static void plugIn(Context context, boolean permission, List<String> hexRecords) {
        synchronized (ShadowWatchConnection.class) {
            records.clear();
            for (String record : hexRecords) {
                records.add(DataHelper.bytesFromHexString(record));
            }
        }
        device = device("/dev/bus/usb/001/002");
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, permission);
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
    }

    public static void unplug(Context context) {
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).removeUsbDevice(device);
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
    }

    /** A device with the watch's one interface at this path, as Android lists it. */
    static UsbDevice device(String path) {
        UsbConfiguration configuration = new UsbConfiguration(1, "watch", 0, 50);
        configuration.setInterfaces(new UsbInterface[]{new UsbInterface(0, 0, "watch", 3, 0, 0)});
        return new UsbDevice.Builder(path, 0x0483, 0x5750, 0, 0, 0, "watch",
                "pedometer watch", "1.0", new UsbConfiguration[]{configuration}, "1", false, false,
                false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "1";
                    }
                });
    }

    /** Every frame the app sent, in order. */
    public static synchronized List<String> sentFrames() {
        return new ArrayList<>(sentFrames);
    }

    /** The frame last sent under this code, or null. */
    public static synchronized String setting(String code) {
        return settings.get(code);
    }

    public static synchronized int recordCount() {
        return records.size();
    }

    @Resetter
    public static synchronized void reset() {
        records.clear();
        settings.clear();
        sentFrames.clear();
        nextRead = null;
        device = null;
    }
}
