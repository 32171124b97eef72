package com.calmero.maginawin.calmero;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import static com.calmero.maginawin.calmero.AppTestSupport.*;

/**
 * The app's start under Robolectric, its host (README): launches MainActivity as the launcher
 * does and prints what its two pages show. With -Dwatch.records=FILE (one watch record of 128 hex
 * digits a line) it then plugs the stand-in watch in with them, waits until the sync has ended and
 * prints both pages again. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void start() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        print(main);
        String file = System.getProperty("watch.records", "");
        if (!file.isEmpty()) {
            List<String> records = new ArrayList<>();
            for (String line : Files.readAllLines(Paths.get(file))) {
                if (!line.trim().isEmpty()) {
                    records.add(line.trim());
                }
            }
            ShadowWatchConnection.plugIn(main, true, records);
            awaitSync(main);
            System.out.println("Watch plugged in with " + records.size() + " records: " + ShadowToast.getTextOfLatestToast());
            print(main);
        }
    }

    private static void print(MainActivity main) {
        View steps = page(main, R.id.text_view_pedo);
        View sleep = page(main, R.id.text_view_sleep);
        System.out.println(text(main, R.id.text_view_title));
        System.out.printf("Steps page: %s | steps %s | kcal %s | km %s | hours %s | %s%n",
                text(steps, R.id.text_view_date), text(steps, R.id.text_view_pedo), text(steps, R.id.text_view_kcal),
                text(steps, R.id.text_view_km), text(steps, R.id.text_view_time), text(steps, R.id.text_view_steps_target));
        System.out.printf("Sleep page: %s | sleep %s h | deep %s | light %s | awake %s | %s%n",
                text(sleep, R.id.text_view_date), text(sleep, R.id.text_view_sleep), text(sleep, R.id.text_view_deep),
                text(sleep, R.id.text_view_light), text(sleep, R.id.text_view_awake), text(sleep, R.id.text_view_sleep_target));
    }
}
