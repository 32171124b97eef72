package com.calmero.maginawin.calmero;

public interface IUsbManagerDataObs {
    /**
     * The succeed flag reports the outcome of each command.
     */
    void didSendToUsbDevice(boolean succeed, String command);

    void didFetchFromUsbDevice(boolean succeed, int length, String value);

    void didSyncAllStart(boolean isStarted);

    /**
     * isSuccess is true for a sync that ran to its end and false for a cancelled one.
     */
    void didSyncAllCompletion(boolean isSuccess);
}
