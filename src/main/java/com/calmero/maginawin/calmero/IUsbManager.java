/*
 * Connects a USB device, sends and fetches commands, and runs full syncs.
 */
package com.calmero.maginawin.calmero;

public interface IUsbManager {

    void connectUsbDevice();

    void sendToDevice(String command);

    void fetchFromDevice(int cmd);

    void syncAllData();

    void cancelSyncAllData();
}
