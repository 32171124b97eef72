/*
 * Talks to one USB device through control transfers and pulls step data from it page by page,
 * reporting each stage to registered connection and data observers. getInstance(Context) must run
 * before other use: it sets up the UsbManager, the observer sets and a receiver for permission,
 * attach and detach broadcasts. connectUsbDevice opens the first listed device, claims interface 0
 * and starts syncAllData on a new thread. A sync is a chain of nested calls: postToDevice sends a
 * hex command and, by its tag, calls getFromDevice, which sends the next page request from the
 * reply, until no page is left. The shared counters and isSyncing are also changed by
 * cancelSyncAllData and the detach handler.
 */
package com.calmero.maginawin.calmero;

import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

public class MyUsbDeviceManager {

    /**
     * Action of the permission PendingIntent and one of the receiver's filter actions, so the
     * permission result comes back to mUsbReceiver.
     */
    private static final String ACTION_USB_PERMISSION = "com.maginawin.action_usb_permission";

    /**
     * Pause in milliseconds after every transfer in either direction, before any follow-up
     * transfer.
     */
    private static final long USB_MANAGER_SEND_PERIOD = 2000;

    private static MyUsbDeviceManager instance = null;

    private UsbManager usbManager;

    private Context context;

    /**
     * 连接相应的方法，实现了连接接口的方法
     */
    private HashSet<IUsbManagerConnectionObs> connectionObservers;

    /**
     * 数据相应的方法，实现了连接接口的方法
     */
    private HashSet<IUsbManagerDataObs> dataObservers;

    /**
     * Interface 0 of usbDevice, claimed on connect and cleared on detach.
     */
    private UsbInterface usbInterface;

    /**
     * Non-null only while a device is open and its interface claimed; transfers send nothing while
     * it is null, and connectUsbDevice does nothing while it is set.
     */
    private UsbDeviceConnection usbDeviceConnection;

    private UsbDevice usbDevice;

    /**
     * True while syncAllData runs a sync; a second call during it only reports a refused start.
     */
    private boolean isSyncing = false;

    private boolean isYouxiao = false;
    /**
     * Pages still to request in the current sync; once it is below zero, the next 1024-byte read
     * ends the chain.
     */
    private int totalCount = 0;
    /**
     * Page count taken from the length reply; the page requested is stotalCount - totalCount.
     */
    private int stotalCount = 0;

    private StringBuilder sb;

    private ProgressDialog pd;

    private MyUsbDeviceManager() {

    }

    /**
     * Only the first call sets anything up; later calls return the same instance and ignore their
     * context.
     */
    public static synchronized MyUsbDeviceManager getInstance(Context context) {

        if (instance == null) {

            instance = new MyUsbDeviceManager();
            // Kept for the singleton's lifetime and used to build permission requests.
            instance.context = context;
            instance.sb = new StringBuilder();
            instance.usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);

            instance.connectionObservers = new HashSet<IUsbManagerConnectionObs>();
            instance.dataObservers = new HashSet<IUsbManagerDataObs>();

            PendingIntent mPermissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION), 0);

            IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
            filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
            filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);

            // Registered on the first context passed in; the receiver drives connecting on
            // permission or attach, and teardown on detach.
            context.registerReceiver(instance.mUsbReceiver, filter);

        }

        return instance;
    }

    // --------------------- Singleton ---------------------

    public static synchronized MyUsbDeviceManager getInstance() {

        // Returns the instance without setting anything up; if this runs first, the manager has no
        // context, UsbManager or observer sets, and a later getInstance(Context) returns it as is.
        if (instance == null) {

            instance = new MyUsbDeviceManager();

        }

        return instance;
    }

    /**
     * 连接USB
     */
    public void connectUsbDevice() {

        // Uses whichever device the manager lists first, and its interface 0. Without permission
        // this only asks for it, and the permission broadcast then calls this method again through
        // mUsbReceiver. While a connection is open this does nothing, so its sync runs alone.
        if (usbManager != null && usbDeviceConnection == null) {

            HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();

            if (deviceList != null) {

                Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();

                // Only the first entry is taken; if the list is empty, usbDevice keeps any device
                // set earlier.
                if (deviceIterator.hasNext()) {

                    usbDevice = deviceIterator.next();

                }

            }

            if (usbDevice != null) {

                usbInterface = usbDevice.getInterface(0);

            }

            if (usbInterface != null) {

                if (usbManager.hasPermission(usbDevice)) {

                    // Local variable shadowing the field, so the field is set only after the claim
                    // succeeds.
                    UsbDeviceConnection usbDeviceConnection = usbManager.openDevice(usbDevice);

                    if (usbDeviceConnection != null) {


                        // Passing true lets the platform detach a kernel driver that holds the
                        // interface.
                        if (usbDeviceConnection.claimInterface(usbInterface, true)) {

                            this.usbDeviceConnection = usbDeviceConnection;

                            // Observers hear of the connection before the sync starts.
                            for (IUsbManagerConnectionObs connectionObserver : connectionObservers) {

                                if (connectionObserver != null) {

                                    // notify

                                    connectionObserver.didConnectedUsbDevice();

                                }

                            }

                            // Cleared so the new thread's syncAllData starts a fresh sync instead
                            // of reporting a refused start.
                            isSyncing = false;

                            // Runs on its own thread because each transfer blocks and is followed
                            // by a two-second sleep, which would stall a caller on the main thread
                            // such as the receiver.
                            Thread tt = new Thread(new Runnable() {
                                @Override
                                public void run() {

                                    syncAllData();
                                }
                            });

                            tt.start();

                        } else {

                            // claim interface fail

                            usbDeviceConnection.close();

                        }

                    } else {

                        // open device fail;

                        for (IUsbManagerConnectionObs connectionObserver : connectionObservers) {

                            if (connectionObserver != null) {

                                // notify

                                connectionObserver.didConnectFailure();

                            }

                        }

                    }

                } else {

                    PendingIntent mPermissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION), 0);

                    usbManager.requestPermission(usbDevice, mPermissionIntent);

                }

            }

        }

    }

    /**
     * 向设备UsbDevice发送数据（H->D）
     *
     * @param message 需要发送的十六进制字符串
     */
    public void postToDevice(String message) {
        Log.d("UsbDeviceManager", "send" + message);
        // bmRequestType 0x21 means host to device, class request, addressed to an interface.
        int requestType = 0x21;
        int request = 0x09;
        int value = 0x0200;
        int index = 0x00;
        // Any exception, such as the tag check on a message shorter than six characters, is logged
        // and ends this call and any follow-up read.
        try {

            if (usbDeviceConnection != null) {

                byte[] buffer = DataHelper.bytesFromHexString(message);

                // Timeout 0 waits without limit; the result is the byte count or a negative value
                // on failure, which observers get as the success flag.
                int sent = usbDeviceConnection.controlTransfer(requestType, request, value, index, buffer, buffer.length, 0);

                // notify

                for (IUsbManagerDataObs dataObserver : dataObservers) {
                    if (dataObserver != null) {
                        dataObserver.didSendToUsbDevice(sent >= 0, message);
                    }
                }

                Thread.sleep(USB_MANAGER_SEND_PERIOD);

                // The first six characters pick the reply size: one tag gets a 64-byte read,
                // another a 1024-byte read, and any other tag no read.
                String tag = message.substring(0, 6);
                if (tag.equalsIgnoreCase("000409")) {
                    getFromDevice(64);
                } else if (tag.equalsIgnoreCase("00050a")) {
                    getFromDevice(1024);
                }

            }

        } catch (Exception e) {

            e.printStackTrace();

        }

    }

    /**
     * 从设备UsbDevice获取数据（D->H）
     *
     * @param size 需要获取的数据大小
     */
    public byte[] getFromDevice(int size) {
        Log.d("UsbDeviceManager", "fetch" + size);
        byte[] buffer = new byte[size];

        // bmRequestType 0xa1 means device to host, class request, addressed to an interface.
        int requestType = 0xa1;
        int request = 0x01;
        int value = 0x0100;
        int index = 0x00;

        try {

            if (usbDeviceConnection != null) {

                // The whole buffer is hex-encoded and passed on even if fewer bytes, or none, were
                // received.
                int received = usbDeviceConnection.controlTransfer(requestType, request, value, index, buffer, buffer.length, 0);

                String message = DataHelper.hexStringFromBytes(buffer);

                // notify

                for (IUsbManagerDataObs dataObserver : dataObservers) {
                    if (dataObserver != null) {
                        dataObserver.didFetchFromUsbDevice(received >= 0, size, message);
                    }
                }

                Thread.sleep(USB_MANAGER_SEND_PERIOD);

                String tag = message.substring(0, 6);

                if (size == 64) {
                    if (tag.equalsIgnoreCase("000601")) {
                        // The four hex characters after the tag give the data length: "0035" is
                        // 53, so ceil(53 / 16.0) = 4 pages and both counters start at 4. Invalid
                        // hex throws NumberFormatException, which the catch logs.
                        String lengthStr = message.substring(6, 10);
                        int lengthInt = Integer.parseInt(lengthStr, 16);

                        int count = (int) Math.ceil(lengthInt / 16.0);
                        isYouxiao = true;
                        totalCount = count;
                        stotalCount = count;

                        // Page 0 is requested here. Each later 1024-byte read requests page
                        // stotalCount - totalCount while totalCount is still non-negative. Each
                        // request and read nests inside the previous call, so a whole sync is one
                        // chain of calls on this thread, and each count is taken before the nested
                        // request so that its read sees it.
                        totalCount--;
                        postToDevice(DataHelper.hexStringForFetchPedoData(0));
                    }
                } else if (size == 1024) {
                    // With stotalCount 4, page 0 left totalCount at 3; later reads request pages
                    // 1, 2, 3 and 4 as totalCount drops to -1, and the read after that requests
                    // nothing, ending the chain.
                    if (totalCount >= 0) {
                        int diff = stotalCount - totalCount;
                        totalCount--;
                        postToDevice(DataHelper.hexStringForFetchPedoData(diff));
                    }
                }

            }

        } catch (Exception e) {

            e.printStackTrace();

        }
        // Returned only after any nested requests and reads have finished; its bytes stay zero if
        // the transfer failed.
        return buffer;
    }

    /**
     * 同步全部记步数据
     */
    public void syncAllData() {

        // A running sync is not joined; observers are told the start was refused.
        if (isSyncing) {

            for (IUsbManagerDataObs dataObserver : dataObservers) {

                if (dataObserver != null) {

                    // notify

                    dataObserver.didSyncAllStart(false);

                }

            }

        } else {

            isSyncing = true;

            for (IUsbManagerDataObs dataObserver : dataObservers) {

                if (dataObserver != null) {

                    // notify

                    dataObserver.didSyncAllStart(true);

                }

            }

            // Checked right after being set. A sync cancelled during the transfers requests no
            // further page and reports its completion as false.
            if (isSyncing) {

                // Returns only after the whole nested request chain has ended, so the completion
                // below follows the last page.
                postToDevice(DataHelper.hexStringForFetchPedoDataLength());

                for (IUsbManagerDataObs dataObserver : dataObservers) {

                    if (dataObserver != null) {

                        // notify

                        dataObserver.didSyncAllCompletion(isSyncing);

                    }

                }

                // Reset so a later call can start a new sync.
                isSyncing = false;

            } else {

                for (IUsbManagerDataObs dataObserver : dataObservers) {

                    if (dataObserver != null) {

                        // notify

                        dataObserver.didSyncAllCompletion(false);

                    }

                }

            }

        }

    }

    /**
     * 取消同步记步数据操作
     */
    public void cancelSyncAllData() {

        // Clears the flag and the pages left, so no further page is requested. A transfer already
        // underway runs to its end.
        isSyncing = false;
        totalCount = -1;

    }

    /**
     * 获取连接相应的Set
     *
     * @return 连接相应的Set
     */
    public HashSet<IUsbManagerConnectionObs> getConnectionObservers() {
        // Returns the live set itself; observers added or removed through it take part in the next
        // notification.
        return connectionObservers;
    }

    /**
     * 获取数据相应的Set
     *
     * @return 数据相应的Set
     */
    public HashSet<IUsbManagerDataObs> getDataObservers() {
        // Also the live set, iterated on the sync thread during transfers.
        return dataObservers;
    }

    // --------------------- Constants ---------------------

    public static final String MY_USB_DEVICE_MANAGER_EXTRA_OBSERVER = "com.maginawin.MY_USB_DEVICE_MANAGER_EXTRA_OBSERVER";

    public static final String MY_USB_DEVICE_MANAGER_EXTRA_SEND_TYPE = "com.maginawin.MY_USB_DEVICE_MANAGER_EXTRA_SEND_TYPE";

    public static final String MY_USB_DEVICE_MANAGER_EXTRA_SEND_VALUE = "com.maginawin.MY_USB_DEVICE_MANAGER_EXTRA_SEND_VALUE";

    // --------------------- Listeners ---------------------

    BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Connects only when permission was granted; a refusal leaves the device unopened
            // until it is attached again or connectUsbDevice is called.
            if (ACTION_USB_PERMISSION.equals(action)) {

                synchronized (this) {

                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {

                        connectUsbDevice();

                    }

                }

            } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {

                // Opens a device only if no connection is open, and still takes the first listed
                // device, which may not be the one just attached.
                connectUsbDevice();

            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action) && usbDevice != null
                    && usbDevice.equals(intent.getParcelableExtra(UsbManager.EXTRA_DEVICE))) {

                // Stops the page chain before the connection is closed below.
                cancelSyncAllData();

                // 手表断开连接后释放连接资源

                if (usbDeviceConnection != null) {

                    usbDeviceConnection.close();

                }

                // Cleared so that the next connect opens a device from the current list rather
                // than the detached one, and no transfer uses the closed connection.
                usbDeviceConnection = null;
                usbInterface = null;
                usbDevice = null;

                // notify

                for (IUsbManagerConnectionObs connectionObserver : connectionObservers) {

                    if (connectionObserver != null) {

                        connectionObserver.didDisconnectedUsbDevice();

                    }

                }

            }

        }

    };

}
