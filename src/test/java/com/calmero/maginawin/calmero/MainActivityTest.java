/*
 * Launches MainActivity over rows inserted after freshProcess, and checks what its steps and sleep
 * pages show and how far their rings are filled. It also checks that each page's button opens its
 * history, that the steps ring draws before any step, and that every screen can be built without
 * finishing itself.
 */
package com.calmero.maginawin.calmero;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;

import java.util.Calendar;

import static com.calmero.maginawin.calmero.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsTodayAndItsTotals() {
        // The rows go in before the launch so the first onCreate reads them. Yesterday's 999 steps
        // must not count, which leaves 100 + 200 + 50 = 350.
        freshProcess();
        insert(today() + " 08:00:00", 100, 200);
        insert(today() + " 09:00:00", 50);
        insert(fromToday(Calendar.DATE, -1, "yyyy-MM-dd") + " 09:00:00", 999);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        View steps = page(main, R.id.text_view_pedo);
        assertEquals("Steps and Sleep Watch", text(main, R.id.text_view_title));
        assertEquals(today(), text(steps, R.id.text_view_date));
        assertEquals("350", text(steps, R.id.text_view_pedo));
        // calorie factor 50 at 175 cm and 65 kg
        assertEquals(f2(50 * 350 * 0.001f), text(steps, R.id.text_view_kcal));
        // 0.43 × 175 × 350 / 100000 = 0.263, shown as 0.26. The time line is three step slots of 2
        // minutes each, 6 / 60 = 0.10 h.
        assertEquals(f2(0.43f * 175 * 350 / 100000), text(steps, R.id.text_view_km));
        assertEquals(f2(6 / 60.0f), text(steps, R.id.text_view_time));
        assertEquals("Target 10000", text(steps, R.id.text_view_steps_target));
    }

    @Test
    public void pagesShowStepsAndSleepOverTheWindowAndOpenTheirHistories() throws Exception {
        freshProcess();
        insert(today() + " 07:00:00", 3000, 2000);
        // the default window runs from 22:00 the day before to 07:00
        insert(fromToday(Calendar.DATE, -1, "yyyy-MM-dd") + " 23:00:00",
                0x800a, 0x800a, 0x800a, 0x800a, 0x800a, 0x8020, 0x8020, 0x8020);
        insert(today() + " 03:00:00", 0x8001, 0x8010);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        View steps = page(main, R.id.text_view_pedo);
        assertEquals("5000", text(steps, R.id.text_view_pedo));
        // The ring's mProgress is read by reflection: 5000 of the 10000 target gives 50.
        assertEquals(50, getField(steps.findViewById(R.id.circle_pedo), "mProgress"));

        View sleep = page(main, R.id.text_view_sleep);
        assertEquals(today(), text(sleep, R.id.text_view_date));
        // The two 03:00 slots add 2 light minutes to yesterday's 10, so deep is 540 − 12 − 6 = 522
        // and sleep is 534 / 60 = 8.90.
        int light = 12, awake = 6, deep = 540 - light - awake;
        assertEquals(f2(light / 60f), text(sleep, R.id.text_view_light));
        assertEquals(f2(awake / 60f), text(sleep, R.id.text_view_awake));
        assertEquals(f2(deep / 60f), text(sleep, R.id.text_view_deep));
        assertEquals(f2((light + deep) / 60f), text(sleep, R.id.text_view_sleep));
        assertEquals("Target " + f2(9), text(sleep, R.id.text_view_sleep_target));
        // Ring progress uses integer division: 534 × 100 / 540 = 98.
        assertEquals((light + deep) * 100 / 540, getField(sleep.findViewById(R.id.circle_sleep), "mProgress"));

        click(steps.findViewById(R.id.button_steps_record));
        openNext(main, StepsRecordActivity.class);
        click(sleep.findViewById(R.id.button_sleep_record));
        openNext(main, SleepRecordActivity.class);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theStepsRingShowsBeforeTheFirstStep() {
        MainActivity main = startMain();
        View ring = main.findViewById(R.id.circle_pedo);
        int size = View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY);
        ring.measure(size, size);
        assertEquals(Color.BLACK, draw(ring).getPixel(100, 20));
    }

    @Test
    public void everyScreenOpens() {
        startMain();
        for (Class<? extends Activity> screen : new Class[]{SettingActivity.class, UserInfoActivity.class,
                SleepSettingActivity.class, AlarmSettingActivity.class, TimeSettingActivity.class,
                FilterSettingActivity.class, UnitSettingActivity.class, StepsRecordActivity.class,
                SleepRecordActivity.class, TestDataActivity.class, TestSqliteActivity.class}) {
            // Each screen is built without an intent and must not finish in onCreate. It then gets
            // a menu so its onCreateOptionsMenu runs too.
            Activity activity = Robolectric.buildActivity(screen).setup().get();
            assertFalse(screen.getSimpleName(), activity.isFinishing());
            activity.onCreateOptionsMenu(new RoboMenu(activity));
        }
    }
}
