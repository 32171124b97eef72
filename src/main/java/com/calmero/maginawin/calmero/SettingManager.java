/*
 * Keeps user and watch settings in the private SharedPreferences file "setting_manager" and
 * derives distance, calories and durations from them. getInstance(Context) must run first: it
 * creates the single instance and opens preferences and one shared Editor, while getInstance()
 * only returns that instance. Each setter writes through the shared Editor and commits at once,
 * and each getter reads preferences afresh with its own default, so values come back from storage
 * rather than from the fields. getTargetSleepMinutes unpacks a four-byte start and end time, and
 * the calorie and distance helpers build on stored height and weight.
 */
package com.calmero.maginawin.calmero;

import android.content.Context;
import android.content.SharedPreferences;

public class SettingManager {

    private static SettingManager instance = null;

    private Context mContext;

    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;

    private int targetSteps;
    private int height;
    private int weight;
    private int targetSleepMinutes;
    private int timeFormat;
    private int sleepHHMMHHMM;
    private int clockFormat;
    private int clockLast;
    private int clockStateHHMM;
    private int timeDiff;
    private int weidong;
    private int tempFormat;
    private boolean isYinzhi;

    private final String USER_INFO_TARGET_STEPS = "a6watch.USER_INFO_TARGET_STEPS";

    private final String USER_INFO_HEIGHT = "a6watch.USER_INFO_HEIGHT";

    private final String USER_INFO_WEIGHT = "a6watch.USER_INFO_WEIGHT";

    private final String USER_INFO_TARGET_SLEEP_MINUTES = "a6watch.USER_INFO_TARGET_SLEEP_MINUTES";

    private final String USER_INFO_Time_FORMAT = "a6watch.USER_INFO_Time_FORMAT";

    private final String USER_INFO_SLEEP_HHMMHHMM = "a6watch.USER_INFO_SLEEP_HHMMHHMM";

    private final String USER_INFO_CLOCK_FORMAT = "a6watch.USER_INFO_CLOCK_FORMAT";

    private final String USER_INFO_CLOCK_LAST = "a6watch.USER_INFO_CLOCK_LAST";

    private final String USER_INFO_CLOCK_STATEHHMM = "a6watch.USER_INFO_CLOCK_STATEHHMM";

    private final String USER_INFO_TIME_DIFF = "a6watch.USER_INFO_TIME_DIFF";

    private final String USER_INFO_WEIDONG = "a6watch.USER_INFO_WEIDONG";

    private final String USER_INFO_TEMP_FORMAT = "a6watch.USER_INFO_TEMP_FORMAT";

    private final String USER_INFO_UNIT = "a6watch.USER_INFO_UNIT";

    public SettingManager() {

    }

    public static synchronized SettingManager getInstance(Context context) {

        // Only the first call opens preferences; later calls ignore their context.
        if (instance == null) {

            instance = new SettingManager();

            instance.mContext = context;

            // These fields are set only here; the getters read preferences and their own defaults
            // instead.
            instance.targetSteps = 100000;
            instance.height = 175;
            instance.weight = 65;
            instance.targetSleepMinutes = 420;

            // A private preferences file shared by every getter and setter here.
            instance.preferences = context.getSharedPreferences("setting_manager", Context.MODE_PRIVATE);
            // One Editor kept and reused by all setters; each setter commits right after its put.
            instance.editor = instance.preferences.edit();

        }

        return instance;
    }

    public static synchronized SettingManager getInstance() {

        // Returns null until getInstance(Context) has run.
        return instance;
    }

    public int getTargetSteps() {

        // 10000 when no value has been stored.
        int re = preferences.getInt(USER_INFO_TARGET_STEPS, 10000);

        return re;
    }

    public void setTargetSteps(int targetSteps) {
        editor.putInt(USER_INFO_TARGET_STEPS, targetSteps);
        // commit writes to storage synchronously before returning.
        editor.commit();
    }

    public int getHeight() {

        int re = preferences.getInt(USER_INFO_HEIGHT, 175);

        return re;
    }

    public void setHeight(int height) {
        editor.putInt(USER_INFO_HEIGHT, height);
        editor.commit();
    }

    public int getWeight() {

        int re = preferences.getInt(USER_INFO_WEIGHT, 65);

        return re;
    }

    public void setWeight(int weight) {
        editor.putInt(USER_INFO_WEIGHT, weight);
        editor.commit();
    }

    public int getTargetSleepMinutes() {

        int re = 0;

        // Reads the packed sleep window, not the value saved by setTargetSleepMinutes.
        re = getSleepHHMMHHMM();

        // Bytes from high to low: start hour, start minute, end hour, end minute.
        int startHH = (re >> 24) & 0x000000FF;
        int startMM = (re >> 16) & 0x000000FF;
        int endHH = (re >> 8) & 0x000000FF;
        int endMM = re & 0x000000FF;

        if (startHH == endHH) {

            // Same start and end hour: 22:10 to 22:40 gives 40 - 10 = 30.
            re = endMM - startMM;

        } else if (startHH < endHH) {

            // End hour later: 6:30 to 8:15 gives (8 - 6) * 60 - 30 + 15 = 105.
            re = (endHH - startHH) * 60 - startMM + endMM;

        } else if (startHH > endHH) {

            // Crosses midnight: 22:30 to 6:15 gives (24 - 22 + 6) * 60 - 30 + 15 = 465.
            re = (24 - startHH + endHH) * 60 - startMM + endMM;

        }

        return re;
    }

    public void setTargetSleepMinutes(int targetSleepMinutes) {
        editor.putInt(USER_INFO_TARGET_SLEEP_MINUTES, targetSleepMinutes);
        editor.commit();
    }

    public int getCalorieCoefficient() {

        int height = getHeight();
        int weight = getWeight();

        float factor = 0.43f;

        float a = factor * height / 100;

        // Truncated to int: 175 cm and 65 kg give 0.7525 * 65 * 1.036, about 50.67, so 50.
        int k = (int) (weight * a * 1.036f);

        return k;
    }

    public int getTimeFormat() {

        int re = preferences.getInt(USER_INFO_Time_FORMAT, 2);

        return re;
    }

    public void setTimeFormat(int timeFormat) {
        editor.putInt(USER_INFO_Time_FORMAT, timeFormat);
        editor.commit();
    }

    public int getSleepHHMMHHMM() {

        // The default is packed in the same layout getTargetSleepMinutes reads.
        int re = preferences.getInt(USER_INFO_SLEEP_HHMMHHMM, 369100544);

        return re;
    }

    public void setSleepHHMMHHMM(int sleepHHMMHHMM) {
        editor.putInt(USER_INFO_SLEEP_HHMMHHMM, sleepHHMMHHMM);
        editor.commit();
    }

    public int getClockFormat() {

        int re = preferences.getInt(USER_INFO_CLOCK_FORMAT, 0);

        return re;
    }

    public void setClockFormat(int clockFormat) {
        editor.putInt(USER_INFO_CLOCK_FORMAT, clockFormat);
        editor.commit();
    }

    public int getClockLast() {

        int re = preferences.getInt(USER_INFO_CLOCK_LAST, 6);

        return re;
    }

    public void setClockLast(int clockLast) {
        editor.putInt(USER_INFO_CLOCK_LAST, clockLast);
        editor.commit();
    }

    public int getClockStateHHMM() {

        int re = preferences.getInt(USER_INFO_CLOCK_STATEHHMM, 1792);

        return re;
    }

    public void setClockStateHHMM(int clockStateHHMM) {
        editor.putInt(USER_INFO_CLOCK_STATEHHMM, clockStateHHMM);
        editor.commit();
    }

    public int getTimeDiff() {

        int re = preferences.getInt(USER_INFO_TIME_DIFF, 0);

        return re;
    }

    public void setTimeDiff(int timeDiff) {
        editor.putInt(USER_INFO_TIME_DIFF, timeDiff);
        editor.commit();
    }

    public int getWeidong() {

        int re = preferences.getInt(USER_INFO_WEIDONG, 5);

        return re;
    }

    public void setWeidong(int weidong) {
        editor.putInt(USER_INFO_WEIDONG, weidong);
        editor.commit();
    }

    public int getTempFormat() {

        int re = preferences.getInt(USER_INFO_TEMP_FORMAT, 1);

        return re;
    }

    public void setTempFormat(int tempFormat) {
        editor.putInt(USER_INFO_TEMP_FORMAT, tempFormat);
        editor.commit();
    }

    /**
     * Reads the stored height. For example, 175 cm and 10000 steps give 0.43 * 175 * 10000 /
     * 100000 = 7.525.
     */
    public float getKM(int stepsM) {

        float factor = 0.43f;

        float re = factor * getHeight() * stepsM / 100000;

        return re;
    }

    public float getKCal(int stepsM) {

        // With a coefficient of 50, 10000 steps give 50 * 10000 * 0.001 = 500.
        return (float) getCalorieCoefficient() * stepsM * 0.001f;
    }

    public float getStepshours(int stepsM) {

        // Divides by 60: 90 gives 1.5.
        float re = (stepsM / 60.0f);

        return re;
    }

    public boolean isYinzhi() {

        // False when nothing has been stored.
        boolean re = preferences.getBoolean(USER_INFO_UNIT, false);

        return re;
    }

    public void setIsYinzhi(boolean isYinzhi) {
        editor.putBoolean(USER_INFO_UNIT, isYinzhi);
        editor.commit();
    }


}
