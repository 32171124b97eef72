/*
 * Callbacks reporting a USB device connecting, disconnecting or failing to connect.
 */
package com.calmero.maginawin.calmero;

public interface IUsbManagerConnectionObs {

    void didDisconnectedUsbDevice();

    void didConnectedUsbDevice();

    void didConnectFailure();
}
