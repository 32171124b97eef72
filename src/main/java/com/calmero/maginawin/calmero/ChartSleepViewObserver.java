package com.calmero.maginawin.calmero;

/**
 * ChartSleepView calls this on every draw; in week mode the values are per-entry averages.
 */
public interface ChartSleepViewObserver {

    // lightSleepMinutes 浅睡眠分钟
    // deepSleepMinutes 深睡眠分钟
    // awakeSleepMinutes 醒着的分钟
    public void didUpdateChartSleepViewData(int lightSleepMinutes, int deepSleepMinutes, int awakeSleepMinutes);

}
