package com.calmero.maginawin.calmero;

public interface IUsbManagerDataObs {
    /**
     * The succeed flag reports the outcome of each command.
     */
    void didSendToUsbDevice(boolean succeed, String command);

    void didFetchFromUsbDevice(boolean succeed, int cmd, String command);

    void didSyncAllStart(boolean allStart);

    /**
     * isCanceled separates a cancelled sync from a completed one.
     */
    void didSyncAllCompletion(boolean isCanceled);
}
