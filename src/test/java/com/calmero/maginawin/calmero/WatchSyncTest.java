/*
 * Checks the main screen's sync with the watch shadow, from USB attachment to stored data and the
 * figures shown. Each test starts the main activity, plugs in a watch holding hex records, with or
 * without USB permission, and waits for the sync. It then reads the frames the shadow received,
 * the left button's background, toasts, the stored rows and the step and sleep pages. The cases
 * are a full sync with settings, a refused and then granted permission, a detach mid-sync, another
 * device's detach with a reattach, settings broadcasts from two packages, and empty or
 * duplicate-hour records.
 */
package com.calmero.maginawin.calmero;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static com.calmero.maginawin.calmero.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WatchSyncTest {

    /**
     * Returns the drawable resource the left button's background was created from; the tests
     * expect a6_ while the watch is connected and a6_no after a refusal or a detach.
     */
    private static int leftButtonArt(MainActivity main) {
        return shadowOf(main.findViewById(R.id.image_button_left).getBackground()).getCreatedFromResId();
    }

    @Test
    public void attachedWatchWithPermissionSyncsEveryRecordAndSendsTheSettings() throws Exception {
        MainActivity main = startMain();
        List<String> records = new ArrayList<>();
        // Seventeen hourly records need two pages of 16 records each: page 0 holds hours 0 to 15
        // and page 1 only hour 16, so frames 1 and 2 are 00050a00ff and 00050a01ff.
        for (int hour = 0; hour < 17; hour++) {
            records.add(watchRecord(String.format("%s %02d:00:00", today(), hour), 10, hour == 2 ? 0x800a : 0));
        }

        ShadowWatchConnection.plugIn(main, true, records);
        idle();
        assertEquals(R.drawable.a6_, leftButtonArt(main));
        awaitSync(main);

        List<String> frames = ShadowWatchConnection.sentFrames();
        // The clear frame 00040eff makes the shadow empty its records, which is why the record
        // count below is 0.
        assertEquals(Arrays.asList("000409ff", "00050a00ff", "00050a01ff", "00040eff"), frames.subList(0, 4));
        // Frames from index 4 on are neither length, page nor clear requests, so the shadow keeps
        // each one as a setting under its fifth and sixth hex digits.
        assertTrue(frames.get(4).startsWith("000a05"));
        assertEquals(Arrays.asList("00051132ff", "00080816000700ff", "000907000700" + "0000ff"), frames.subList(5, 8));
        assertEquals(0, ShadowWatchConnection.recordCount());
        assertEquals(17, MyDataManager.getInstance().selectAllMyData(today()).size());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Sync complete", ShadowToast.getTextOfLatestToast());
        // 170 is the 17 records times the 10 each was built with.
        assertEquals("170", text(page(main, R.id.text_view_pedo), R.id.text_view_pedo));
        assertEquals(f2(2 / 60f), text(page(main, R.id.text_view_sleep), R.id.text_view_light));
    }

    @Test
    public void withoutPermissionOnlyTheGrantConnects() throws Exception {
        MainActivity main = startMain();
        ShadowWatchConnection.plugIn(main, false, Collections.singletonList(watchRecord(today() + " 05:00:00", 42)));
        idle();
        // The same Intent is broadcast twice; the second putExtra replaces the granted flag.
        Intent answer = new Intent("com.maginawin.action_usb_permission");

        // A refusal leaves the button at not connected and sends no frame.
        main.sendBroadcast(answer.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false));
        idle();
        assertEquals(R.drawable.a6_no, leftButtonArt(main));
        assertTrue(ShadowWatchConnection.sentFrames().isEmpty());

        UsbManager usbManager = (UsbManager) main.getSystemService(Context.USB_SERVICE);
        UsbDevice watch = usbManager.getDeviceList().values().iterator().next();
        // Permission is granted in the shadowed USB manager as well as in the broadcast; the sync
        // then runs and the record's 42 is shown.
        shadowOf(usbManager).addOrUpdateUsbDevice(watch, true);
        main.sendBroadcast(answer.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        awaitSync(main);
        assertEquals(R.drawable.a6_, leftButtonArt(main));
        assertEquals("42", text(page(main, R.id.text_view_pedo), R.id.text_view_pedo));
    }

    @Test
    public void detachingShowsNotConnectedAndCancelsTheSync() throws Exception {
        MainActivity main = startMain();
        ShadowWatchConnection.plugIn(main, true, Collections.singletonList(watchRecord(today() + " 05:00:00", 42)));
        idle();
        // Unplugging right after the attachment cancels the sync before the clear frame, so the
        // one record stays on the watch.
        ShadowWatchConnection.unplug(main);
        awaitSync(main);

        assertEquals(R.drawable.a6_no, leftButtonArt(main));
        assertEquals("Sync cancelled", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowWatchConnection.sentFrames().contains("00040eff"));
        assertEquals(1, ShadowWatchConnection.recordCount());
    }

    @Test
    public void anotherDevicesDetachAndASecondAttachKeepTheOneConnection() throws Exception {
        MainActivity main = startMain();
        ShadowWatchConnection.plugIn(main, true, Collections.<String>emptyList());
        detachAnotherDeviceAndAttachAgain(main);
        awaitSync(main);

        assertEquals(R.drawable.a6_, leftButtonArt(main));
        // Exactly one length request shows that the second attachment started no second sync.
        assertEquals(1, Collections.frequency(ShadowWatchConnection.sentFrames(), "000409ff"));
        assertFalse(ShadowToast.showedToast("Sync cancelled"));
    }

    @Test
    public void onlyThisAppsSettingsFramesReachTheWatchUnchanged() throws Exception {
        MainActivity main = startMain();
        ShadowWatchConnection.plugIn(main, true, Collections.<String>emptyList());
        awaitSync(main);
        PackageInfo otherApp = new PackageInfo();
        otherApp.packageName = "com.example.other";
        otherApp.applicationInfo = new ApplicationInfo();
        otherApp.applicationInfo.packageName = otherApp.packageName;
        shadowOf(main.getPackageManager()).installPackage(otherApp);

        // The same kind of frame sent from another package's context is not passed on, so no
        // setting under code 04 is stored.
        main.createPackageContext(otherApp.packageName, 0).sendBroadcast(new Intent(MainActivity.MAIN_OTHER_SEND_ACTION)
                .putExtra(MainActivity.MAIN_OTHER_SEND_EXTRA_VALUE, "00050408ff"));
        idle();
        assertEquals(null, ShadowWatchConnection.setting("04"));

        main.sendBroadcast(new Intent(MainActivity.MAIN_OTHER_SEND_ACTION)
                .putExtra(MainActivity.MAIN_OTHER_SEND_EXTRA_VALUE, "00050407ff"));
        idle();
        assertEquals("00050407ff", ShadowWatchConnection.setting("04"));
    }

    @Test
    public void emptyRecordsAreSkippedAndAStoredHourIsReplaced() throws Exception {
        MainActivity main = startMain();
        String hour = today() + " 06:00:00";
        insert(hour, 500);
        String empty = slots(7);
        // Records whose 4-byte start is all zeros or all ff are skipped, so only the real 06:00
        // record is stored.
        ShadowWatchConnection.plugIn(main, true, Arrays.asList("00000000" + empty, watchRecord(hour, 30), "ffffffff" + empty));
        awaitSync(main);

        // One row remains: the watch's 30 replaces the stored 500 for the same hour instead of
        // adding a second row.
        List<MyData> stored = MyDataManager.getInstance().selectAllMyData("");
        assertEquals(1, stored.size());
        assertEquals(hour, stored.get(0).getDate());
        assertEquals(slots(30), stored.get(0).getValues().toLowerCase());
        View steps = page(main, R.id.text_view_pedo);
        assertEquals("30", text(steps, R.id.text_view_pedo));
    }
}
