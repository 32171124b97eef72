/*
 * Callback through which ChartView reports the sum of its bar values on each draw.
 */
package com.calmero.maginawin.calmero;

public interface CharViewObserver {

    public void didUpdateTotalSteps(float totalSteps);
}
