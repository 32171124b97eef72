/*
 * Runs the step and sleep history screens, the records screen and the storage and date helpers
 * under Robolectric. Most tests call startMain so the managers hold a new database, add rows with
 * insert, and then either drive a screen through press or call MyDataManager, MyData and
 * MyDateTools directly. A row holds 30 slots and the tests count a slot as two minutes, so an hour
 * is 30 slots and a day 720.
 */
package com.calmero.maginawin.calmero;

import android.app.Activity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import static com.calmero.maginawin.calmero.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

    /** Presses the button, draws the chart as the screen does, and returns the date shown. */
    private static String press(Activity screen, int button, int chart) {
        click(screen.findViewById(button));
        draw(screen.findViewById(chart));
        return text(screen, R.id.text_view_date);
    }

    /**
     * Reads the chart's private mData and then its values list by reflection, so renaming either
     * field breaks these tests. The count is the number of chart points: 720 for a day, the days
     * of the month, or 12 for a year.
     */
    private static int chartValues(View chart) throws Exception {
        return ((List<?>) getField(getField(chart, "mData"), "values")).size();
    }

    @Test
    public void stepsHistoryMovesThroughDaysMonthsAndYears() throws Exception {
        // The rows give distinct totals so each view can be told apart: today 100 + 200 = 300,
        // last month 70, and two years back 9.
        MainActivity main = startMain();
        String lastMonth = fromToday(Calendar.MONTH, -1, "yyyy-MM");
        insert(today() + " 08:00:00", 100, 200);
        insert(fromToday(Calendar.MONTH, -1, "yyyy-MM-dd") + " 10:00:00", 70);
        insert(fromToday(Calendar.YEAR, -2, "yyyy-MM-dd") + " 10:00:00", 9);
        click(page(main, R.id.text_view_pedo).findViewById(R.id.button_steps_record));
        StepsRecordActivity screen = openNext(main, StepsRecordActivity.class);
        View chart = screen.findViewById(R.id.chart_view_steps);

        draw(chart);
        assertEquals(today(), text(screen, R.id.text_view_date));
        assertEquals(720, chartValues(chart));
        assertEquals("300", text(screen, R.id.text_view_steps));
        // Calories use factor 50 for the default 175 cm and 65 kg, so 50 × 300 / 1000 = 15.00.
        // Distance is 175 × 300 × 0.0000043 = 0.22575, shown as 0.23.
        assertEquals(f2(50 * 300 / 1000.0f), text(screen, R.id.text_view_consume));
        assertEquals(f2(175 * 300 * 0.0000043f), text(screen, R.id.text_view_dist));
        // Minus steps one day back, where no row exists, so the total falls to 0. Plus returns to
        // today.
        assertEquals(fromToday(Calendar.DATE, -1, "yyyy-MM-dd"), press(screen, R.id.button_minus_date, R.id.chart_view_steps));
        assertEquals("0", text(screen, R.id.text_view_steps));
        assertEquals(today(), press(screen, R.id.button_add_date, R.id.chart_view_steps));
        assertEquals("300", text(screen, R.id.text_view_steps));

        assertEquals(fromToday(Calendar.DATE, 0, "yyyy-MM"), press(screen, R.id.button_month, R.id.chart_view_steps));
        assertEquals(Calendar.getInstance().getActualMaximum(Calendar.DATE), chartValues(chart));
        assertEquals("300", text(screen, R.id.text_view_steps));
        // In month mode, minus moves a whole month back, and that month's only row holds 70 steps.
        assertEquals(lastMonth, press(screen, R.id.button_minus_date, R.id.chart_view_steps));
        assertEquals("70", text(screen, R.id.text_view_steps));

        String year = fromToday(Calendar.DATE, 0, "yyyy");
        assertEquals(year, press(screen, R.id.button_year, R.id.chart_view_steps));
        assertEquals(12, chartValues(chart));
        // The year total includes last month's 70 unless today is in January, when last month
        // belongs to the year before.
        assertEquals(lastMonth.startsWith(year) ? "370" : "300", text(screen, R.id.text_view_steps));
        // The first minus lands on last year. Only the second one reaches the row two years back.
        press(screen, R.id.button_minus_date, R.id.chart_view_steps);
        assertEquals(fromToday(Calendar.YEAR, -2, "yyyy"), press(screen, R.id.button_minus_date, R.id.chart_view_steps));
        assertEquals("9", text(screen, R.id.text_view_steps));
    }

    @Test
    public void sleepHistoryShowsTotalsForTheDayAndAveragesForMonthAndYear() {
        MainActivity main = startMain();
        insert(today() + " 01:00:00", 0x800a, 0x800a, 0x800a, 0x800a, 0x800a, 0x8020, 0x8020, 0x8020);
        click(page(main, R.id.text_view_sleep).findViewById(R.id.button_sleep_record));
        SleepRecordActivity screen = openNext(main, SleepRecordActivity.class);
        int target = 540, light = 10, awake = 6;

        draw(screen.findViewById(R.id.chart_view_sleep));
        assertEquals(today(), text(screen, R.id.text_view_date));
        assertEquals("Sleep (h)", text(screen, R.id.text_view_tag_sleep));
        assertEquals(f2((target - awake) / 60f), text(screen, R.id.text_view_sleep_total));
        assertEquals(f2((target - light - awake) / 60f), text(screen, R.id.text_view_deep_sleep));
        assertEquals(f2(light / 60f), text(screen, R.id.text_view_light_sleep));
        assertEquals(fromToday(Calendar.DATE, -1, "yyyy-MM-dd"), press(screen, R.id.button_minus_date, R.id.chart_view_sleep));
        assertEquals(f2(0), text(screen, R.id.text_view_light_sleep));
        assertEquals(today(), press(screen, R.id.button_add_date, R.id.chart_view_sleep));

        assertEquals(fromToday(Calendar.DATE, 0, "yyyy-MM"), press(screen, R.id.button_month, R.id.chart_view_sleep));
        int days = Calendar.getInstance().getActualMaximum(Calendar.DATE);
        // Month averages count each day without rows as a full target of deep sleep. For a 30-day
        // month, (30 × 540 − 16) / 30 = 539 in integer division, and 10 / 30 light rounds down to
        // 0, so both lines show 8.98.
        int deep = (days * target - light - awake) / days;
        assertEquals("Average sleep (h)", text(screen, R.id.text_view_tag_sleep));
        assertEquals("Average deep (h)", text(screen, R.id.text_view_tag_deep));
        assertEquals(f2(deep / 60f), text(screen, R.id.text_view_deep_sleep));
        assertEquals(f2((light / days + deep) / 60f), text(screen, R.id.text_view_sleep_total));
        assertEquals(fromToday(Calendar.MONTH, -1, "yyyy-MM"), press(screen, R.id.button_minus_date, R.id.chart_view_sleep));

        assertEquals(fromToday(Calendar.DATE, 0, "yyyy"), press(screen, R.id.button_year, R.id.chart_view_sleep));
        // The year average divides by 12 months of 31 days, since 22320 = 372 × 60. So (200880 −
        // 16) / 22320 = 8.9993 shows as 9.00, and the total line also rounds to 9.00.
        int yearDeep = 12 * 31 * target - light - awake;
        assertEquals("Average light (h)", text(screen, R.id.text_view_tag_light));
        assertEquals(f2(yearDeep / 22320f), text(screen, R.id.text_view_deep_sleep));
        assertEquals(f2((yearDeep + light) / 22320f), text(screen, R.id.text_view_sleep_total));
        // In year mode, plus moves past the current year without stopping.
        assertEquals(fromToday(Calendar.YEAR, 1, "yyyy"), press(screen, R.id.button_add_date, R.id.chart_view_sleep));
    }

    @Test
    public void recordsScreenSumsListsAndDeletes() {
        startMain();
        insert("2015-06-01 08:00:00", 100, 0x800a);
        insert("2015-06-01 09:00:00", 50);
        TestSqliteActivity screen = Robolectric.buildActivity(TestSqliteActivity.class).setup().get();
        ((android.widget.EditText) screen.findViewById(R.id.edit_text_date)).setText("2015-06-01");

        click(screen.findViewById(R.id.button_insert));
        assertEquals(" 2015-06-01/ steps 150/ deep 0/ light 2/ awake 0 minutes 4\n", text(screen, R.id.text_view_message));
        // Select lists the rows newest first, each with its own totals.
        click(screen.findViewById(R.id.button_select));
        assertEquals("2015-06-01 09:00:00; steps 50; deep 0; light 0; awake 0\n"
                + "2015-06-01 08:00:00; steps 100; deep 0; light 2; awake 0\n", text(screen, R.id.text_view_message));
        click(screen.findViewById(R.id.button_delete));
        assertEquals("All removed", text(screen, R.id.text_view_message));
        assertTrue(MyDataManager.getInstance().selectAllMyData("").isEmpty());
    }

    @Test
    public void slotsDecodeIntoStepsDeepLightAndAwake() {
        MyData data = new MyData();
        data.setDate("2015-06-01 08:00:00");
        data.setValues(slots(100, 0x8003, 0x8008, 0x8009, 0x8013, 0x8014, 0xFFFF, 0));
        UserInfo info = data.getUserInfo();
        assertEquals(100, info.getSteps());
        assertEquals(2, info.getStepMinutes());
        assertEquals(4, info.getDeepSleep());
        assertEquals(4, info.getLightSleep());
        assertEquals(2, info.getAwake());
        ArrayList<UserInfo> perSlot = data.getUserInfors();
        assertEquals(30, perSlot.size());
        assertEquals(2, perSlot.get(5).getAwake());
        assertEquals(0, perSlot.get(6).getAwake() + perSlot.get(6).getSteps());

        // A values string of one slot is shorter than the 120 digits of 30 slots. It decodes to
        // zero steps and no per-slot entries.
        data.setValues("0064");
        assertEquals(0, data.getUserInfo().getSteps());
        assertTrue(data.getUserInfors().isEmpty());
    }

    @Test
    public void storedRecordsSumByHourDayMonthAndYear() {
        startMain();
        MyDataManager manager = MyDataManager.getInstance();
        int[] deepHour = new int[30];
        java.util.Arrays.fill(deepHour, 0x8001);
        insert("2015-02-03 08:00:00", deepHour);
        insert("2015-02-03 08:30:00", deepHour);
        insert("2015-02-28 23:00:00", 40);
        insert("2015-07-01 00:00:00", 5);

        assertEquals(60, manager.selectHourUserInfo("2015-02-03 08").getDeepSleep());
        assertEquals(120, manager.selectOtherUserInfo("2015-02-03").getDeepSleep());
        assertEquals(45, manager.selectOtherUserInfo("2015").getSteps());
        // With 720 points in a day, the 23:00 row's first slot is index 23 × 30 = 690. Month index
        // 27 is 28 February, and year indexes 1 and 6 are February and July.
        ArrayList<Float> day = manager.selectDayHistory("2015-02-28", true);
        assertEquals(720, day.size());
        assertEquals(40f, day.get(23 * 30), 0);
        ArrayList<Float> month = manager.selectMonthHistory("2015-02", true);
        assertEquals(28, month.size());
        assertEquals(40f, month.get(27), 0);
        ArrayList<Float> year = manager.selectYearHistory("2015", true);
        assertEquals(12, year.size());
        assertEquals(40f, year.get(1), 0);
        assertEquals(5f, year.get(6), 0);
    }

    @Test
    public void theSleepWindowStartsTheDayBeforeAcrossMidnight() {
        startMain();
        insert("2015-02-28 23:00:00", 0x800a);
        insert("2015-03-01 06:00:00", 0x8020);
        insert("2015-03-01 07:00:00", 0x800a);

        ArrayList<ChartSleepView.ChartSleepViewData> window = MyDataManager.getInstance().selectDaySleepHistory("2015-03-01");
        assertEquals(9 * 30, window.size());
        assertEquals(2, window.get(30).getLightSleepMins());
        assertEquals(2, window.get(8 * 30).getAwakeSleepMins());
        int light = 0;
        for (ChartSleepView.ChartSleepViewData slot : window) {
            light += slot.getLightSleepMins();
        }
        assertEquals(2, light);
        assertEquals(2, window.get(0).getDeepSleepMins());
    }

    @Test
    public void monthDeepSleepStopsAtZeroForADayPastTheTarget() {
        startMain();
        int[] lightHour = new int[30];
        java.util.Arrays.fill(lightHour, 0x800a);
        for (int hour = 10; hour < 20; hour++) {
            insert(String.format("2015-02-03 %02d:00:00", hour), lightHour);
        }

        ArrayList<ChartSleepView.ChartSleepViewData> month = MyDataManager.getInstance().selectMonthSleepHistory("2015-02");
        assertEquals(600, month.get(2).getLightSleepMins());
        assertEquals(0, month.get(2).getDeepSleepMins());
        assertEquals(540, month.get(3).getDeepSleepMins());
    }

    @Test
    public void datesShiftByDayMonthAndYearAndReceivedSecondsCountFromTheBase() throws Exception {
        assertEquals("2016-02-29", MyDateTools.changeDateString(0, -1, "2016-03-01"));
        assertEquals("2016-01", MyDateTools.changeDateString(1, 1, "2015-12"));
        assertEquals("2015", MyDateTools.changeDateString(2, -1, "2016"));
        assertEquals("", MyDateTools.changeDateString(3, 1, "2016"));
        try {
            MyDateTools.changeDateString(0, 1, "2016-03");
            fail("a month is no day");
        } catch (ParseException expected) {
        }

        // Received seconds count from the same 315504000000 ms base that watchRecord subtracts, so
        // 3600 is one hour after it in local time. A negative count gives an empty string.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        assertEquals(format.format(new Date(315504000000L + 3600000L)),
                MyDateTools.getInstance().dateStringFromReceivedSeconds(3600));
        assertEquals("", MyDateTools.getInstance().dateStringFromReceivedSeconds(-1));
    }
}
