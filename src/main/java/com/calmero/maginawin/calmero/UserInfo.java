/*
 * A plain holder for the step and sleep totals of one date key. MyData's decoding and
 * MyDataManager's queries fill it through the setters, which store any value as given, negative
 * included, without checks.
 */
package com.calmero.maginawin.calmero;

/**
 * Step and sleep totals for one date key, as summed from MyData rows.
 */
public class UserInfo {
    private String date;
    private int steps;
    private int deepSleep;
    private int lightSleep;
    private int awake;
    /**
     * Minutes in which steps were counted. The tests expect 2 for each slot holding steps, so
     * three step slots give 6.
     */
    private int stepMinutes;

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public int getSteps() {
        return steps;
    }

    public void setSteps(int steps) {
        this.steps = steps;
    }

    public int getDeepSleep() {
        return deepSleep;
    }

    public void setDeepSleep(int deepSleep) {
        this.deepSleep = deepSleep;
    }

    public int getLightSleep() {
        return lightSleep;
    }

    public void setLightSleep(int lightSleep) {
        this.lightSleep = lightSleep;
    }

    public int getAwake() {
        return awake;
    }

    public void setAwake(int awake) {
        this.awake = awake;
    }

    public int getStepMinutes() {
        return stepMinutes;
    }

    public void setStepMinutes(int stepMinutes) {
        this.stepMinutes = stepMinutes;
    }
}
