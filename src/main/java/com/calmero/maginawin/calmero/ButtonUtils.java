/*
 * Debounces taps: isFastClick returns true within 500 ms of the last accepted tap, and only an
 * accepted tap moves lastClickTime.
 */
package com.calmero.maginawin.calmero;

/**
 * 对快速点击的判断,500ms内点击多次视为一次有效点击
 */
public class ButtonUtils {

    private static long lastClickTime = 0;

    /**
     * @return 是否为快速连续点击
     */
    public synchronized static boolean isFastClick() {
        long time = System.currentTimeMillis();
        if (time - lastClickTime < 500) {
            return true;
        } else {
            lastClickTime = time;
            return false;
        }
    }

}
