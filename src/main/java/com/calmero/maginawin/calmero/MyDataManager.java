/*
 * Stores MyData records in a SQLite table keyed by a date string and turns them into step and
 * sleep series for charts. setupInstance must run first, because it opens the database and creates
 * the table. getInstance only returns the shared object, and leaves database unset if setup never
 * ran. Lookups match dates by prefix with LIKE, so passing more or less of the date string selects
 * an hour, a day, a month or a year. Day views pad hours that have no row with 30 empty slots, so
 * each hour keeps a fixed place in the list.
 */
package com.calmero.maginawin.calmero;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class MyDataManager {
    /**
     * Shared by both factory methods. It is created once and never replaced.
     */
    private static MyDataManager instance = null;
    private SQLiteDatabase database;
    private Context context;
    private static final String My_DATA_TABLE = "my_data_table";
    private static final String MY_DATA_DATE = "my_data_date";
    private static final String MY_DATA_VALUES = "my_data_values";

    private MyDataManager() {

    }

    public static synchronized MyDataManager setupInstance(Context _context) {
        if (instance == null) {
            instance = new MyDataManager();
            instance.context = _context;
            // Opened only on the first setupInstance call; later calls ignore their context.
            instance.database = SQLiteDatabase.openOrCreateDatabase(instance.context.getFilesDir().toString() + "/my_data.db3", null);
            try {
                // The date and values columns have no declared type. "if not exists" lets the
                // statement run against an existing table, and any error it raises is swallowed.
                String sql = "create table if not exists " + My_DATA_TABLE + " ("
                        + BaseColumns._ID + " integer primary key autoincrement, "
                        + MY_DATA_DATE + ", "
                        + MY_DATA_VALUES + ")";

                instance.database.execSQL(sql);
            } catch (Exception e) {

            }
        }
        return  instance;
    }

    public static synchronized MyDataManager getInstance() {
        if (MyDataManager.instance == null) {
            MyDataManager.instance = new MyDataManager();
        }

        return MyDataManager.instance;
    }

    /**
     * Upserts by date. If selectMyData finds a prefix match for the date, the record is updated;
     * otherwise it is inserted. Null input does nothing.
     */
    public void insertMyData(MyData _myData) {
        if (_myData != null) {
            MyData myData = selectMyData(_myData.getDate());
            if (myData != null) {
                alterMyData(_myData);
            } else {
                ContentValues contentValues = new ContentValues();
                contentValues.put(MY_DATA_DATE, _myData.getDate());
                contentValues.put(MY_DATA_VALUES, _myData.getValues());
                database.insert(My_DATA_TABLE, null, contentValues);
            }
        }
    }

    public void alterMyData(MyData _myData) {
        if (_myData != null) {
            ContentValues contentValues = new ContentValues();
            contentValues.put(MY_DATA_DATE, _myData.getDate());
            contentValues.put(MY_DATA_VALUES, _myData.getValues());

            // The update matches the date exactly with =, not by the LIKE prefix that selectMyData
            // uses. It rewrites both columns of every row with that date.
            database.update(My_DATA_TABLE, contentValues, MY_DATA_DATE + " = ?", new String[]{_myData.getDate()});
        }
    }

    /**
     * Returns null when date is null, when the database was never opened, or when no row matches.
     */
    public MyData selectMyData(String date) {
        MyData myData = null;
        if (date != null && database != null) {
            String selectDate = String.format("%s%%", date);
            // "%s%%" appends the SQL wildcard, so "yyyy-MM-dd HH" finds every stored date in that
            // hour. Rows are sorted by date ascending, so the earliest match is the one read.
            Cursor cursor = database.query(My_DATA_TABLE, new String[]{MY_DATA_DATE, MY_DATA_VALUES}, MY_DATA_DATE + " like ?", new String[]{selectDate}, null, null, MY_DATA_DATE, null);
            if (!cursor.moveToFirst()) {
                cursor.close();
            } else {
                myData = new MyData();
                cursor.moveToFirst();
                // only the first matching row is read
                if (!cursor.isAfterLast()) {
                    int dateIndex = cursor.getColumnIndex(MY_DATA_DATE);
                    int valuesIndex = cursor.getColumnIndex(MY_DATA_VALUES);

                    String dateStr = cursor.getString(dateIndex);
                    String valuesStr = cursor.getString(valuesIndex);

                    myData.setDate(dateStr);
                    myData.setValues(valuesStr);
                }
                cursor.close();
            }
        }

        return myData;
    }

    /**
     * Sums the decoded totals of every row whose date starts with date. A null date gives an empty
     * UserInfo with no date.
     */
    public UserInfo selectHourUserInfo(String date) {
        UserInfo userInfo;
        if (date == null) {
            userInfo = new UserInfo();
        } else {
            List <MyData> myDatas = selectAllMyData(date);
            userInfo = new UserInfo();
            userInfo.setDate(date);
            for (MyData aData : myDatas) {
                UserInfo aInfo = aData.getUserInfo();
                userInfo.setSteps(aInfo.getSteps() + userInfo.getSteps());
                userInfo.setDeepSleep(aInfo.getDeepSleep() + userInfo.getDeepSleep());
                userInfo.setLightSleep(aInfo.getLightSleep() + userInfo.getLightSleep());
                userInfo.setAwake(aInfo.getAwake() + userInfo.getAwake());
                userInfo.setStepMinutes(aInfo.getStepMinutes() + userInfo.getStepMinutes());
            }

            // Each sleep total is capped at 60, the most one 30-slot row can add at 2 per slot.
            // For example, rows giving 60 and 20 deep sleep end at 60, not 80.
            if (userInfo.getDeepSleep() > 60) {
                userInfo.setDeepSleep(60);
            }

            if (userInfo.getLightSleep() > 60) {
                userInfo.setLightSleep(60);
            }

            if (userInfo.getAwake() > 60) {
                userInfo.setAwake(60);
            }
        }
        return userInfo;
    }

    /**
     * Sums the same way as selectHourUserInfo but without the caps at 60, because day, month and
     * year prefixes cover many rows.
     */
    public UserInfo selectOtherUserInfo(String date) {
        UserInfo userInfo;
        if (date == null) {
            userInfo = new UserInfo();
        } else {
            userInfo = new UserInfo();
            userInfo.setDate(date);
            List <MyData> myDatas = selectAllMyData(date);
            for (MyData aData : myDatas) {
                UserInfo aInfo = aData.getUserInfo();
                userInfo.setSteps(aInfo.getSteps() + userInfo.getSteps());
                userInfo.setDeepSleep(aInfo.getDeepSleep() + userInfo.getDeepSleep());
                userInfo.setLightSleep(aInfo.getLightSleep() + userInfo.getLightSleep());
                userInfo.setAwake(aInfo.getAwake() + userInfo.getAwake());
                userInfo.setStepMinutes(aInfo.getStepMinutes() + userInfo.getStepMinutes());
            }

        }
        return userInfo;
    }

    /**
     * Calls database.query with no null check, so setupInstance must already have run. Returns an
     * empty list for a null date or when nothing matches.
     */
    public List<MyData> selectAllMyData(String date) {
        List<MyData> myDatas = new ArrayList<>();
        if (date != null) {
            String selectDate = String.format("%s%%", date);

            Cursor cursor = database.query(My_DATA_TABLE, new String[]{MY_DATA_DATE, MY_DATA_VALUES}, MY_DATA_DATE + " like ?", new String[]{selectDate}, null, null, MY_DATA_DATE, null);
            if (!cursor.moveToFirst()) {
                cursor.close();
            } else {
                for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                    int dateIndex = cursor.getColumnIndex(MY_DATA_DATE);
                    int valuesIndex = cursor.getColumnIndex(MY_DATA_VALUES);

                    String dateStr = cursor.getString(dateIndex);
                    String valuesStr = cursor.getString(valuesIndex);

                    MyData myData = new MyData();
                    myData.setDate(dateStr);
                    myData.setValues(valuesStr);
                    // Inserting at index 0 reverses the ascending query order. The list therefore
                    // runs from latest date to earliest, and get(0) is the latest match.
                    myDatas.add(0, myData);
                }
                cursor.close();
            }
        }

        return myDatas;
    }

    public void deleteAllMyData() {
        database.delete(My_DATA_TABLE, null, null);
    }

    /**
     * Builds 24 hours × 30 slots = 720 step values, where index = hour*30 + slot. Returns an empty
     * list when isSteps is false.
     */
    public ArrayList<Float> selectDayHistory(String dateStr, boolean isSteps) {
        ArrayList<Float> result = new ArrayList<>();
        List<UserInfo> selUserInfos = new ArrayList<>();

        for (int i = 0; i < 24; i++) {
            // Builds the prefix "dateStr HH", so hour 7 gives "... 07". Only the latest row of
            // each hour is used.
            String selStr = String.format("%s %02d", dateStr, i);
            List<MyData> selDatas = selectAllMyData(selStr);
            if (selDatas.size() > 0){
                MyData aData = selDatas.get(0);
                selUserInfos.addAll(aData.getUserInfors());
            } else {
                // The padding keeps every later hour at its fixed offset.
                selUserInfos.addAll(MyData.getEmptyUserInfors());
            }
        }

        if (isSteps) {
            for (int i = 0; i < selUserInfos.size(); i++) {
                UserInfo userInfo = selUserInfos.get(i);
                result.add((float) userInfo.getSteps());
            }
        }
        return result;
    }

    /**
     * dateStr is "yyyy-MM". Returns one step total per day of that month, or an empty list when
     * isSteps is false.
     */
    public ArrayList<Float> selectMonthHistory(String dateStr, boolean isSteps) {
        ArrayList<Float> result = new ArrayList<>();

        SimpleDateFormat dft = new SimpleDateFormat("yyyy-MM", Locale.getDefault());
        Calendar calendar = Calendar.getInstance();
        // If parsing fails, the calendar keeps the current time, so the day count comes from the
        // current month.
        try {
            java.util.Date aDate = dft.parse(dateStr);
            calendar.setTime(aDate);
        } catch (Exception e) {

        }

        // Number of days in the month, for example 29 for a February in a leap year.
        int count = calendar.getActualMaximum(Calendar.DATE);

        if (isSteps) {
            for (int i = 1; i <= count; i++) {
                // The prefix ends with the space that separates day from hour in the "yyyy-MM-dd
                // HH" layout the day queries use.
                String selStr = String.format("%s-%02d ", dateStr, i);
                UserInfo selDatas = selectOtherUserInfo(selStr);
                result.add((float) selDatas.getSteps());
            }
        }
        return result;
    }

    /**
     * Returns one bar per day of the month. Deep sleep is not read from the data. It is the target
     * sleep minutes minus light and awake, floored at 0.
     */
    public ArrayList<ChartSleepView.ChartSleepViewData> selectMonthSleepHistory(String dateStr) {
        ArrayList<ChartSleepView.ChartSleepViewData> result = new ArrayList<>();

        SimpleDateFormat dft = new SimpleDateFormat("yyyy-MM", Locale.getDefault());
        Calendar calendar = Calendar.getInstance();
        try {
            java.util.Date aDate = dft.parse(dateStr);
            calendar.setTime(aDate);
        } catch (Exception e) {

        }

        int count = calendar.getActualMaximum(Calendar.DATE);
        int target = SettingManager.getInstance().getTargetSleepMinutes();

        for (int i = 1; i <= count; i++) {
            String selStr = String.format("%s-%02d ", dateStr, i);
            UserInfo selDatas = selectOtherUserInfo(selStr);
            ChartSleepView.ChartSleepViewData aData = new ChartSleepView.ChartSleepViewData();
            aData.setAwakeSleepMins(selDatas.getAwake());
            aData.setLightSleepMins(selDatas.getLightSleep());
            // For example, target 480, light 120 and awake 30 give deep 330. Light 400 and awake
            // 100 give -20, which is stored as 0.
            int deepM = target - selDatas.getLightSleep() - selDatas.getAwake();
            if (deepM < 0) {
                deepM = 0;
            }
            aData.setDeepSleepMins(deepM);

            result.add(aData);
        }
        return result;
    }

    /**
     * dateStr is "yyyy". The prefix "yyyy-MM-" sums every row of month i, giving 12 values, or
     * none when isSteps is false.
     */
    public ArrayList<Float> selectYearHistory(String dateStr, boolean isSteps) {
        ArrayList<Float> result = new ArrayList<>();
        if (isSteps) {
            for (int i = 1; i <= 12; i++) {
                String selStr = String.format("%s-%02d-", dateStr, i);
                UserInfo userInfo = selectOtherUserInfo(selStr);
                result.add((float) userInfo.getSteps());
            }
        }
        return result;
    }

    public ArrayList<ChartSleepView.ChartSleepViewData> selectYearSleepHistory(String dateStr) {
        ArrayList<ChartSleepView.ChartSleepViewData> result = new ArrayList<>();
        // Every month uses 31 days of target, so shorter months derive deep sleep from the same
        // figure.
        int target = SettingManager.getInstance().getTargetSleepMinutes() * 31;

        for (int i = 1; i <= 12; i++) {
            String selStr = String.format("%s-%02d-", dateStr, i);
            UserInfo userInfo = selectOtherUserInfo(selStr);
            ChartSleepView.ChartSleepViewData aData = new ChartSleepView.ChartSleepViewData();
            aData.setAwakeSleepMins(userInfo.getAwake());
            aData.setLightSleepMins(userInfo.getLightSleep());
            int deepM = target - userInfo.getLightSleep() - userInfo.getAwake();
            if (deepM < 0) {
                deepM = 0;
            }
            aData.setDeepSleepMins(deepM);

            result.add(aData);
        }
        return result;
    }

    /**
     * Returns one bar per slot across the configured sleep window, 30 slots per hour, starting
     * with the earliest hour.
     */
    public ArrayList<ChartSleepView.ChartSleepViewData> selectDaySleepHistory(String dateStr) {
        ArrayList<ChartSleepView.ChartSleepViewData> result = new ArrayList<>();
        List<UserInfo> selUserInfos = new ArrayList<>();

        int hhmmhhmm = SettingManager.getInstance().getSleepHHMMHHMM();
        // The setting packs start hour, start minute, end hour and end minute into one byte each,
        // from high to low. Only the two hours are read below.
        int shh = (hhmmhhmm>>24)&0xFF;
        int shm = (hhmmhhmm>>16)&0xFF;
        int ehh = (hhmmhhmm>>8)&0xFF;
        int ehm = (hhmmhhmm)&0xFF;
        // A start hour after the end hour means the window crosses midnight, so the evening hours
        // come from the previous day. For example, 22 to 7 reads hours 22–23 of the day before and
        // 0–6 of dateStr, which is 9 hours or 270 slots. Equal hours give an empty list.
        if (shh > ehh){
            try {
                // dateStr must be "yyyy-MM-dd". If it cannot be parsed, the exception skips the
                // evening hours.
                String oldDateStr = MyDateTools.changeDateString(0, -1, dateStr);
                for (int i = shh; i < 24; i++){
                    String oldSelStr = String.format("%s %02d", oldDateStr, i);
                    List<MyData> selDatas = selectAllMyData(oldSelStr);
                    if (selDatas.size() > 0){
                        MyData aData = selDatas.get(0);
                        selUserInfos.addAll(aData.getUserInfors());
                    } else {
                        selUserInfos.addAll(MyData.getEmptyUserInfors());
                    }
                }
            } catch (Exception e) {

            }

        }
        // Hours of dateStr up to ehh−1, from 0 after the hours before midnight, or else from shh;
        // the end hour itself is left out.
        for (int i = shh > ehh ? 0 : shh; i < ehh; i++) {
            String selStr = String.format("%s %02d", dateStr, i);
            List<MyData> selDatas = selectAllMyData(selStr);
            if (selDatas.size() > 0){
                MyData aData = selDatas.get(0);
                selUserInfos.addAll(aData.getUserInfors());
            } else {
                selUserInfos.addAll(MyData.getEmptyUserInfors());
            }
        }

        for (int i = 0; i < selUserInfos.size(); i++) {
            UserInfo userInfo = selUserInfos.get(i);
            ChartSleepView.ChartSleepViewData data = new ChartSleepView.ChartSleepViewData();
            // A slot with no light or awake sleep, including padding and step slots, is drawn as 2
            // minutes of deep sleep. Any other slot keeps its default deep value.
            if (userInfo.getLightSleep() == 0 && userInfo.getAwake() == 0) {
                data.setDeepSleepMins(2);
            }
            data.setLightSleepMins(userInfo.getLightSleep());
            data.setAwakeSleepMins(userInfo.getAwake());

            result.add(data);
        }
        return result;
    }
}
