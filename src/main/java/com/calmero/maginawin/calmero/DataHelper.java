/*
 * Builds command frames as lowercase hex strings, plus two as byte arrays, and converts between
 * hex text and bytes. Each frame is 00, then a byte equal to the frame's total byte count when
 * every field fits its width, then a byte shared by every builder of the same setting, then the
 * fields, then ff; for example hexStringForTempFormat(true) gives "00050601ff", five bytes.
 * Builders with parameters encode them without range checks. The parameterless builders with
 * variable fields read SettingManager's singleton, some clamping first, except
 * hexStringForNowTime, which reads the current Calendar.
 */
package com.calmero.maginawin.calmero;

import java.util.Calendar;

public class DataHelper {

    /**
     * Returns the same frame as hexStringForClearPedoData.
     */
    public static String hexStringForClearSteps() {
        return "00040eff";
    }

    public static String hexStringForTimeFormat(boolean is24) {
        // A 24-hour display sends 02 and a 12-hour display sends 01, the same values
        // bytesForTimeFormat writes.
        return String.format("000501%sff", is24 ? "02" : "01");
    }

    public static String hexStringForTimeCorrect(int diff) {
        // The sign gets its own byte, 03 for negative and 02 otherwise, and the magnitude follows;
        // for example -5 gives "00050305ff". Magnitudes above 255 print more than two hex digits
        // and lengthen the frame.
        String firstStr = diff < 0 ? "03" : "02";
        int diffAbs = Math.abs(diff);
        String diffString = String.format("%02x", diffAbs);

        return String.format("0005%s%sff", firstStr, diffString);
    }

    public static String hexStringForJiggle(int count) {
        // %02x pads to two digits but never truncates, so counts above 255 widen the field, and a
        // negative count prints as eight-digit two's complement.
        String countString = String.format("%02x", count);
        return String.format("000504%sff", countString);
    }

    public static String hexStringForNowTime() {
        Calendar calendar = Calendar.getInstance();
        // The year goes out as an offset from 2000 in one byte, and Calendar months are
        // zero-based, hence the +1 on the next line.
        int year = calendar.get(Calendar.YEAR) - 2000;
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int second = calendar.get(Calendar.SECOND);
        // All six fields are two hex digits in local time from the default Calendar; a minute of
        // 45, for example, becomes 2d.
        return String.format("000a05%02x%02x%02x%02x%02x%02xff",
                year, month, day, hour, minute, second);
    }

    public static String hexStringForTempFormat(boolean isC) {
        return String.format("000506%sff", isC ? "01" : "02");
    }

    public static String hexStringForClockSetting(boolean isON, int hour, int minute) {
        // The on flag takes one byte, 01 or 00, ahead of the hour and minute bytes.
        String is_on = isON ? "01" : "00";
        return String.format("000707%s%02x%02xff", is_on, hour, minute);
    }

    public static String hexStringForSleepSetting(int startHour, int startMinute,int endHour, int endMinute) {
        // hexStringForSleepHHMMHHMM fills these same four byte positions from one packed int.
        return String.format("000808%02x%02x%02x%02xff", startHour, startMinute,endHour,endMinute);
    }

    public static String hexStringForFetchPedoDataLength() {
        return "000409ff";
    }

    public static String hexStringForFetchPedoData(int index) {
        return String.format("00050a%02xff", index);
    }

    public static String hexStringForTimeFormat() {

        int hourFormat = SettingManager.getInstance().getTimeFormat();
        // Only the upper bound is enforced, so a stored value above 2 is sent as 02 while smaller
        // values pass unchanged.
        if (hourFormat > 2) {
            hourFormat = 2;
        }
        String result = String.format("000501%02xff",hourFormat);
        return result;
    }

    public static String hexStringForSleepHHMMHHMM() {

        int sleepTime = SettingManager.getInstance().getSleepHHMMHHMM();
        // %08x writes the int's four bytes high to low, so the top byte lands where
        // hexStringForSleepSetting puts the start hour and the bottom byte where it puts the end
        // minute.
        String result = String.format("000808%08xff", sleepTime);
        return result;
    }

    public static String hexStringForClockStateHHMM() {

        int clockSleep = SettingManager.getInstance().getClockStateHHMM();
        int clockFormat = SettingManager.getInstance().getClockFormat();
        // The third byte is 07 as in hexStringForClockSetting, with the low three bytes of
        // getClockStateHHMM in its flag, hour and minute positions, then two bytes from
        // getClockFormat, so the count byte becomes 09.
        String result = String.format("000907%06x%04xff", clockSleep, clockFormat);
        return result;
    }

    public static String hexStringForClockFormat() {

        int clockFormat = SettingManager.getInstance().getClockFormat();
        // Shares 0d with hexStringForClockType: the stored value's high byte takes the clockAlert
        // position and its low byte the clockNum position.
        String result = String.format("00060d%04xff", clockFormat);
        return result;
    }

    public static String hexStringForClockLast() {

        int clockTime = SettingManager.getInstance().getClockLast();
        // Keeps the value within 6..30, so a stored 40 becomes 30 and gives "0005131eff";
        // hexStringForClockTime builds the same frame without this clamp.
        if (clockTime < 6) {
            clockTime = 6;
        } else if (clockTime > 30) {
            clockTime = 30;
        }
        String result = String.format("000513%02xff", clockTime);
        return result;
    }

    public static String hexStringForTimeDiff() {

        int timeDiff = SettingManager.getInstance().getTimeDiff();
        // Matches hexStringForTimeCorrect for -255..255. For example, 5 becomes 0x0205, giving
        // "00050205ff", and -5 becomes 0x0305.
        if (timeDiff >= 0) {
            timeDiff |= 0x0200;
        } else {
            timeDiff = -timeDiff | 0x0300;
        }
        String result = String.format("0005%04xff", timeDiff);
        return result;
    }

    public static String hexStringForWeidong() {

        int weiDong = SettingManager.getInstance().getWeidong();
        // Clamped to 5..10; the lower bound matches the offset FilterSettingActivity adds to its
        // seek bar progress. A stored 12 gives "0005040aff", the frame hexStringForJiggle(10)
        // builds.
        if (weiDong < 5) {
            weiDong = 5;
        } else if (weiDong > 10) {
            weiDong = 10;
        }
        String result = String.format("000504%02xff", weiDong);
        return result;
    }

    public static String hexStringForTempFormat() {

        int tempValue = SettingManager.getInstance().getTempFormat();
        // Clamped to 1..2, so the frames match hexStringForTempFormat(true) and
        // hexStringForTempFormat(false).
        if (tempValue < 1) {
            tempValue = 1;
        } else if (tempValue > 2) {
            tempValue = 2;
        }
        String result = String.format("000506%02xff", tempValue);
        return result;
    }

    public static String hexStringForClockType(int clockAlert, int clockNum) {

        return String.format("00060d%02x%02xff", clockAlert, clockNum);
    }

    public static String hexStringForClearPedoData() {

        return "00040eff";
    }

    public static String hexStringForCalorieXishu(int xishu) {

        return String.format("000511%02xff", xishu);
    }

    public static String hexStringForClockTime(int clockTime) {

        return String.format("000513%02xff", clockTime);
    }

    /**
     * Byte-array form of hexStringForTimeFormat(boolean); passing the result to hexStringFromBytes
     * gives the same text in upper case.
     */
    public static byte[] bytesForTimeFormat(boolean isShow24) {
        byte[] value = new byte[5];
        value[0] = 0x00;
        value[1] = 0x05;
        value[2] = 0x01;
        value[3] = isShow24 ? (byte) 2 : (byte) 1;
        value[4] = (byte) 0xff;
        return value;
    }

    public static byte[] bytesForTimeCorrect(int diff) {

        return null;
    }

    public static byte[] bytesForJiggle(int count) {
        byte[] value = new byte[5];
        value[0] = 0x00;
        value[1] = 0x05;
        value[2] = 0x04;
        // The cast keeps only the low eight bits, so unlike hexStringForJiggle a count of 256 is
        // sent as 00.
        value[3] = (byte) count;
        value[4] = (byte) 0xff;
        return value;
    }

    public static String hexStringFromBytes(byte b[]) {
        // Null or empty input returns null rather than an empty string.
        String ret = null;
        if (b != null && b.length > 0) {
            StringBuilder stringBuilder = new StringBuilder(b.length);
            for (byte byteChar : b)
                stringBuilder.append(String.format("%02X", byteChar));
            ret = stringBuilder.toString();
        }
        return ret;
    }

    public static byte[] bytesFromHexString(String hexString) {
        byte[] ret = null;
        if (hexString != null) {
            // Upper-casing first lets the lowercase frames built above be looked up in HEX_STRING.
            String hexUpcase = hexString.toUpperCase();
            // Integer division drops a trailing odd character, and an empty string yields an empty
            // array rather than null.
            int len = (hexUpcase.length() / 2);
            char[] hexChars = hexUpcase.toCharArray();
            ret = new byte[len];

            for (int i = 0; i < len; i++) {
                // The high nibble comes from the even index and the low from the odd; "0a" gives 0
                // << 4 | 10 = 0x0a.
                ret[i] = (byte) (byteFromChar(hexChars[i * 2]) << 4 | byteFromChar(hexChars[i * 2 + 1]));
            }
        }
        return ret;
    }

    public static byte byteFromChar(char mChar) {
        // A character not in HEX_STRING yields -1, so in bytesFromHexString an invalid low digit
        // makes the byte 0xff and an invalid high digit sets its upper four bits.
        return (byte) HEX_STRING.indexOf(mChar);
    }

    private static final String HEX_STRING = "0123456789ABCDEF";
}
