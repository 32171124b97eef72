/*
 * Drives the settings screens from MainActivity's settings button and checks each one against
 * SettingManager and the frames it sends. A screen shows the stored values, refuses bad input,
 * saves, broadcasts frames under MAIN_OTHER_SEND_ACTION and finishes. open keeps one
 * SettingActivity per test and opens a row by its tag. frames collects every such broadcast since
 * the test began, so the asserts compare the whole list. The last two tests call DataHelper's
 * frame builders and SettingManager's derived values directly.
 */
package com.calmero.maginawin.calmero;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import static com.calmero.maginawin.calmero.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * A class's index in this array is the tag string its row carries in SettingActivity, so tag 0
     * opens UserInfoActivity. The order must match the rows.
     */
    private static final Class<?>[] ROWS = {UserInfoActivity.class, SleepSettingActivity.class,
            AlarmSettingActivity.class, TimeSettingActivity.class, FilterSettingActivity.class,
            UnitSettingActivity.class};

    /**
     * Null at the start of each test, because JUnit builds a new test instance each time. It is
     * set on the first open, so later opens in the same test reuse that settings screen.
     */
    private SettingActivity settings;

    /** From MainActivity's settings button, through the row with this tag. */
    private <T extends Activity> T open(MainActivity main, Class<T> screen) {
        if (settings == null) {
            click(main.findViewById(R.id.image_button_right));
            settings = openNext(main, SettingActivity.class);
        }
        click(settings.getWindow().getDecorView().findViewWithTag(String.valueOf(Arrays.asList(ROWS).indexOf(screen))));
        return openNext(settings, screen);
    }

    /** The frames that the screens broadcast for the watch. */
    private static List<String> frames() {
        // Reads every broadcast Robolectric recorded for the application and keeps only the frame
        // extra of MAIN_OTHER_SEND_ACTION intents, in the order they were sent.
        List<String> frames = new ArrayList<>();
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (MainActivity.MAIN_OTHER_SEND_ACTION.equals(intent.getAction())) {
                frames.add(intent.getStringExtra(MainActivity.MAIN_OTHER_SEND_EXTRA_VALUE));
            }
        }
        return frames;
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private static void pick(TimePicker picker, int hour, int minute) {
        picker.setHour(hour);
        picker.setMinute(minute);
    }

    private static void pressRight(SeekBar seekBar) {
        // One D-pad right press moves the bar one step, so in the filter test 7 becomes 8. The
        // bar's own maximum stops the value, which the time test relies on.
        seekBar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
    }

    @Test
    public void settingRowsOpenTheirScreensAndBackCloses() {
        MainActivity main = startMain();
        click(main.findViewById(R.id.image_button_right));
        SettingActivity screen = openNext(main, SettingActivity.class);
        assertEquals("Settings", text(screen, R.id.text_view_title));
        for (int tag = 0; tag < ROWS.length; tag++) {
            click(screen.getWindow().getDecorView().findViewWithTag(String.valueOf(tag)));
            assertEquals(ROWS[tag].getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        }
        click(screen.findViewById(R.id.image_button_left));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void userInfoShowsBothUnitsAndSavesImperialAsMetric() {
        MainActivity main = startMain();
        SettingManager.getInstance().setHeight(180);
        SettingManager.getInstance().setWeight(70);
        UserInfoActivity screen = open(main, UserInfoActivity.class);
        assertEquals("180", text(screen, R.id.edit_text_height));
        assertEquals("cm", text(screen, R.id.text_view_height_unit));
        assertEquals("kg", text(screen, R.id.text_view_weight_unit));

        View unit = screen.findViewById(R.id.toggle_button_zhi);
        click(unit);
        assertEquals("5.91", text(screen, R.id.edit_text_height));
        assertEquals("154.32", text(screen, R.id.edit_text_weight));
        assertEquals("ft", text(screen, R.id.text_view_height_unit));
        assertEquals("lb", text(screen, R.id.text_view_weight_unit));
        click(unit);
        assertEquals("70", text(screen, R.id.edit_text_weight));

        click(unit);
        type(screen, R.id.edit_text_height, "6");
        type(screen, R.id.edit_text_weight, "200");
        click(screen.findViewById(R.id.image_button_right));

        assertEquals(183, SettingManager.getInstance().getHeight());
        assertEquals(91, SettingManager.getInstance().getWeight());
        // The saved notice is the second broadcast of the test, and the single frame is checked on
        // the next line.
        assertEquals(UserInfoActivity.ACTION_USER_INFO_SAVED,
                shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(1).getAction());
        assertEquals(Arrays.asList("0005114aff"), frames());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void userInfoSavedUnchangedInImperialKeepsItsValuesInACommaLocale() {
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            MainActivity main = startMain();
            SettingManager.getInstance().setIsYinzhi(true);
            SettingManager.getInstance().setWeight(350);
            UserInfoActivity screen = open(main, UserInfoActivity.class);
            click(screen.findViewById(R.id.image_button_right));

            assertEquals(175, SettingManager.getInstance().getHeight());
            assertEquals(350, SettingManager.getInstance().getWeight());
            assertTrue(screen.isFinishing());
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void userInfoRefusesOutOfRangeAndEmptyValues() {
        MainActivity main = startMain();
        UserInfoActivity screen = open(main, UserInfoActivity.class);
        View save = screen.findViewById(R.id.image_button_right);

        type(screen, R.id.edit_text_height, "261");
        click(save);
        assertEquals("Height must be between 30 and 260 cm", ShadowToast.getTextOfLatestToast());
        type(screen, R.id.edit_text_height, "170");
        type(screen, R.id.edit_text_weight, "4");
        click(save);
        assertEquals("Weight must be between 5 and 350 kg", ShadowToast.getTextOfLatestToast());
        type(screen, R.id.edit_text_weight, "");
        click(save);
        assertEquals(2, ShadowToast.shownToastCount());

        assertEquals(175, SettingManager.getInstance().getHeight());
        assertEquals(65, SettingManager.getInstance().getWeight());
        assertTrue(frames().isEmpty());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void sleepWindowTakesThreeToTwelveHoursAndSavesOnlyOnSave() {
        MainActivity main = startMain();
        SleepSettingActivity screen = open(main, SleepSettingActivity.class);
        TimePicker sleep = screen.findViewById(R.id.time_picker_start_sleep);
        TimePicker wake = screen.findViewById(R.id.time_picker_wake_up);

        pick(sleep, 23, 30);
        sleep.setHour(5);
        assertEquals(23, sleep.getHour());
        wake.setHour(13);
        assertEquals(7, wake.getHour());
        pick(wake, 6, 15);
        click(screen.findViewById(R.id.image_button_right));

        assertEquals(0x171E060F, SettingManager.getInstance().getSleepHHMMHHMM());
        assertEquals(Arrays.asList("000808171e060fff"), frames());
        assertTrue(screen.isFinishing());

        screen = open(main, SleepSettingActivity.class);
        pick((TimePicker) screen.findViewById(R.id.time_picker_start_sleep), 21, 0);
        click(screen.findViewById(R.id.image_button_left));
        assertEquals(0x171E060F, SettingManager.getInstance().getSleepHHMMHHMM());
        assertEquals(1, frames().size());
    }

    @Test
    public void alarmShowsTheStoredOneAndSavesEveryChange() {
        MainActivity main = startMain();
        SettingManager.getInstance().setClockStateHHMM(0x01071E);
        SettingManager.getInstance().setClockFormat(0x0305);
        AlarmSettingActivity screen = open(main, AlarmSettingActivity.class);
        TimePicker time = screen.findViewById(R.id.time_picker_clock_time);
        View days = screen.findViewById(R.id.layout_check_group);
        assertTrue(((ToggleButton) screen.findViewById(R.id.toggle_button_clock_state)).isChecked());
        assertEquals(7, time.getHour());
        assertEquals(30, time.getMinute());
        assertEquals(View.VISIBLE, days.getVisibility());
        assertTrue(((CheckBox) screen.findViewById(R.id.check_box_wed)).isChecked());
        assertFalse(((CheckBox) screen.findViewById(R.id.check_box_tue)).isChecked());

        click(screen.findViewById(R.id.toggle_button_clock_state));
        pick(time, 6, 45);
        // Work day hides the day boxes and define shows them again. Friday is ticked before work
        // day is chosen once more. The result is state 0x00062D, off at 06:45, and format 0x0115.
        click(screen.findViewById(R.id.radio_button_work_day));
        assertEquals(View.INVISIBLE, days.getVisibility());
        click(screen.findViewById(R.id.radio_button_define));
        assertEquals(View.VISIBLE, days.getVisibility());
        click(screen.findViewById(R.id.check_box_fri));
        click(screen.findViewById(R.id.radio_button_work_day));
        click(screen.findViewById(R.id.image_button_right));

        assertEquals(0x00062D, SettingManager.getInstance().getClockStateHHMM());
        assertEquals(0x0115, SettingManager.getInstance().getClockFormat());
        assertEquals(Arrays.asList("00090700062d0115ff"), frames());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void timeFormatAndDifferenceAreSavedAndSentASecondApart() {
        MainActivity main = startMain();
        TimeSettingActivity screen = open(main, TimeSettingActivity.class);
        SeekBar diff = screen.findViewById(R.id.seek_bar_diff);
        // The bar starts at 15, a difference of 0, so the shown value is progress − 15. Thirty
        // right presses stop at +8.
        assertEquals(15, diff.getProgress());

        click(screen.findViewById(R.id.toggle_button_12_24));
        for (int i = 0; i < 30; i++) {
            pressRight(diff);
        }
        int shown = diff.getProgress() - 15;
        assertEquals("the difference ends at +8", 8, shown);
        assertEquals(String.valueOf(shown), text(screen, R.id.text_view_diff));
        click(screen.findViewById(R.id.image_button_right));

        // Save stores format 1 and the difference, and sends the format frame at once. The
        // difference frame, carrying +8 as 08, follows after one second of looper time, and only
        // then does the screen finish.
        assertEquals(1, SettingManager.getInstance().getTimeFormat());
        assertEquals(shown, SettingManager.getInstance().getTimeDiff());
        assertEquals(Arrays.asList("00050101ff"), frames());
        assertFalse(screen.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(Arrays.asList("00050101ff", String.format("000502%02xff", shown)), frames());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void filterShowsFiveToTenAndSavesIt() {
        MainActivity main = startMain();
        SettingManager.getInstance().setWeidong(7);
        FilterSettingActivity screen = open(main, FilterSettingActivity.class);
        SeekBar filter = screen.findViewById(R.id.seek_bar_filter);
        // The bar maps filter values 5 to 10 onto progress 0 to 5, so 7 is progress 2 and one
        // press gives 8.
        assertEquals(2, filter.getProgress());
        assertEquals("7", text(screen, R.id.text_view_filter));

        pressRight(filter);
        assertEquals("8", text(screen, R.id.text_view_filter));
        click(screen.findViewById(R.id.image_button_right));

        assertEquals(8, SettingManager.getInstance().getWeidong());
        assertEquals(Arrays.asList("00050408ff"), frames());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void stepTargetIsStoredAndShownOnTheStepsPage() {
        freshProcess();
        // The controller is kept so pause and resume can be run on the same activity. After
        // resume, the steps page shows the new 8000 target.
        ActivityController<MainActivity> launcher = Robolectric.buildActivity(MainActivity.class).setup();
        UnitSettingActivity screen = open(launcher.get(), UnitSettingActivity.class);
        assertEquals("10000", text(screen, R.id.edit_text_target));

        type(screen, R.id.edit_text_target, "8000");
        click(screen.findViewById(R.id.image_button_right));
        assertTrue(screen.isFinishing());
        launcher.pause().resume();
        assertEquals("Target 8000", text(page(launcher.get(), R.id.text_view_pedo), R.id.text_view_steps_target));
    }

    @Test
    public void stepTargetRefusesEmptyZeroAndNonNumbers() {
        MainActivity main = startMain();
        UnitSettingActivity screen = open(main, UnitSettingActivity.class);
        // Empty, zero and non-numeric input each raise the same toast. Resetting between passes
        // keeps an earlier pass's toast from satisfying the next check.
        for (String target : new String[]{"", "0", "ten"}) {
            type(screen, R.id.edit_text_target, target);
            click(screen.findViewById(R.id.image_button_right));
            assertEquals("The target must be a number above zero", ShadowToast.getTextOfLatestToast());
            ShadowToast.reset();
        }
        assertFalse(screen.isFinishing());
        assertEquals(10000, SettingManager.getInstance().getTargetSteps());
    }

    @Test
    public void frameBuildersClampTheirValues() {
        startMain();
        SettingManager settings = SettingManager.getInstance();
        assertEquals("00050102ff", DataHelper.hexStringForTimeFormat(true));
        assertEquals("00050305ff", DataHelper.hexStringForTimeCorrect(-5));
        settings.setTimeDiff(-5);
        assertEquals("00050305ff", DataHelper.hexStringForTimeDiff());
        settings.setTimeDiff(5);
        assertEquals("00050205ff", DataHelper.hexStringForTimeDiff());
        settings.setTimeFormat(3);
        assertEquals("00050102ff", DataHelper.hexStringForTimeFormat());
        settings.setWeidong(3);
        assertEquals("00050405ff", DataHelper.hexStringForWeidong());
        settings.setWeidong(12);
        assertEquals("0005040aff", DataHelper.hexStringForWeidong());
        settings.setClockLast(2);
        assertEquals("00051306ff", DataHelper.hexStringForClockLast());
        settings.setClockLast(40);
        assertEquals("0005131eff", DataHelper.hexStringForClockLast());
        settings.setTempFormat(0);
        assertEquals("00050601ff", DataHelper.hexStringForTempFormat());
        settings.setTempFormat(5);
        assertEquals("00050602ff", DataHelper.hexStringForTempFormat());
        assertEquals("00050a11ff", DataHelper.hexStringForFetchPedoData(17));
        // The now-time frame carries twelve hex digits between its head and ff. Hex parsing
        // accepts either case, hex output is upper case, and an empty array gives null.
        assertTrue(DataHelper.hexStringForNowTime().matches("000a05[0-9a-f]{12}ff"));
        assertEquals("0A0B", DataHelper.hexStringFromBytes(DataHelper.bytesFromHexString("0a0B")));
        assertNull(DataHelper.hexStringFromBytes(new byte[0]));
    }

    @Test
    public void sleepMinutesCrossMidnightAndCalorieFactorAndDistanceFollowHeightAndWeight() {
        startMain();
        SettingManager settings = SettingManager.getInstance();
        assertEquals(9 * 60, settings.getTargetSleepMinutes());
        settings.setSleepHHMMHHMM(0x161E060F);
        assertEquals(465, settings.getTargetSleepMinutes());
        settings.setSleepHHMMHHMM(0x0D000F1E);
        assertEquals(150, settings.getTargetSleepMinutes());
        assertEquals(50, settings.getCalorieCoefficient());
        settings.setHeight(182);
        settings.setWeight(90);
        assertEquals(72, settings.getCalorieCoefficient());
        assertEquals(0.43f * 182 * 10000 / 100000, settings.getKM(10000), 1e-4f);
    }
}
