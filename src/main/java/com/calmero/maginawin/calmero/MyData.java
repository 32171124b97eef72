/*
 * Keeps one stored record, a date string plus a packed hex string, and decodes the hex into step
 * and sleep totals. The hex must be exactly 120 characters, read as 30 slots of four digits each.
 * getUserInfo folds all slots into one UserInfo and getUserInfors keeps one UserInfo per slot.
 * getEmptyUserInfors returns 30 blank entries so that callers can pad gaps to the same length.
 */
package com.calmero.maginawin.calmero;

import java.util.ArrayList;

public class MyData {
    private String date = "";
    private String values = "";

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getValues() {
        return values;
    }

    public void setValues(String _values) {
        values = _values;
    }

    public UserInfo getUserInfo() {
        UserInfo userInfo = new UserInfo();
        userInfo.setDate(date);
        // Any other length, the empty default included, gives a UserInfo with only the date set.
        // Slot i covers characters 4i to 4i+3. A non-hex character makes parseInt throw
        // NumberFormatException.
        if (values.length() == 120) {
            for (int i = 0; i < 30; i++) {
                int itemInt = Integer.parseInt(values.substring(4 * i, 4 * i + 4), 16);
                // When bit 15 is set, the low 15 bits choose the sleep state. For example "8005"
                // is 32773, its low bits are 5, and deep sleep gains 2. "FFFF" (65535) is skipped.
                if (((itemInt>>15) & 1) == 1) {
                    if (itemInt < 65535) {
                        int sleepTimes = itemInt & 0x7FFF;
                        if (sleepTimes >= 0 && sleepTimes < 9) {
                            userInfo.setDeepSleep(userInfo.getDeepSleep() + 2);
                        } else if (sleepTimes >= 9 && sleepTimes < 20) {
                            userInfo.setLightSleep(userInfo.getLightSleep() + 2);
                        } else {
                            userInfo.setAwake(userInfo.getAwake() + 2);
                        }
                    }
                } else {
                    // When bit 15 is clear, the value is a step count. For example "0064" adds 100
                    // steps and 2 step minutes. A zero slot adds nothing.
                    if (itemInt < 65535 && itemInt > 0) {
                        userInfo.setSteps(userInfo.getSteps() + itemInt);
                        userInfo.setStepMinutes(userInfo.getStepMinutes() + 2);
                    }
                }
            }
        }
        return userInfo;
    }

    public ArrayList<UserInfo> getUserInfors() {
        ArrayList<UserInfo> result = new ArrayList<>();
        // Decodes the same way as getUserInfo but gives each slot its own UserInfo. The list has
        // 30 entries in slot order, or none when the length is not 120.
        if (values.length() == 120) {
            for (int i = 0; i < 30; i++) {
                UserInfo userInfo = new UserInfo();
                userInfo.setDate(date);
                int itemInt = Integer.parseInt(values.substring(4 * i, 4 * i + 4), 16);
                if (((itemInt>>15) & 1) == 1) {
                    if (itemInt < 65535) {
                        int sleepTimes = itemInt & 0x7FFF;
                        if (sleepTimes >= 0 && sleepTimes < 9) {
                            userInfo.setDeepSleep(userInfo.getDeepSleep() + 2);
                        } else if (sleepTimes >= 9 && sleepTimes < 20) {
                            userInfo.setLightSleep(userInfo.getLightSleep() + 2);
                        } else {
                            userInfo.setAwake(userInfo.getAwake() + 2);
                        }
                    }
                } else {
                    if (itemInt < 65535 && itemInt > 0) {
                        userInfo.setSteps(userInfo.getSteps() + itemInt);
                        userInfo.setStepMinutes(userInfo.getStepMinutes() + 2);
                    }
                }
                result.add(userInfo);
            }
        }
        return result;
    }

    public static ArrayList<UserInfo> getEmptyUserInfors() {
        ArrayList<UserInfo> result = new ArrayList<>();
        // These entries have no date set.
        for (int i = 0; i < 30; i++) {
            UserInfo userInfo = new UserInfo();
            result.add(userInfo);
        }
        return result;
    }
}
