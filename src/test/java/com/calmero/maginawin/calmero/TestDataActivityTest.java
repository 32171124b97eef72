/*
 * Drives the test-data screen under Robolectric against the watch shadow. Each test opens the
 * screen, plugs in a watch holding one record and follows the message view's history until a
 * wanted message is the newest. The tests check that the frames the shadow received are a length
 * request followed by pages in order. They also cover unplugging mid-sync, another device's detach
 * with a second attach, a resync from the send button and the hex shown by the get button.
 */
package com.calmero.maginawin.calmero;

import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;

import static com.calmero.maginawin.calmero.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TestDataActivityTest {

    private TestDataActivity screen;
    /**
     * Every text the message view has shown, oldest first; awaitMessage reads its last entry and
     * the tests read it by index.
     */
    private List<String> messages;

    /** Opens the screen and plugs the watch in. */
    private void openAndPlugIn(String awaited) throws Exception {
        freshProcess();
        screen = Robolectric.buildActivity(TestDataActivity.class).setup().get();
        messages = textHistory((TextView) screen.findViewById(R.id.text_view_message));
        // One 64-byte record, so the shadow answers the length request with 0x0040 and the whole
        // record fits on page 0.
        ShadowWatchConnection.plugIn(screen, true,
                Collections.singletonList(watchRecord(today() + " 08:00:00", 12, 34)));
        awaitMessage(awaited);
    }

    /** Then waits until the message shows the sync's end. */
    private void openAndPlugIn() throws Exception {
        openAndPlugIn("Sync all success");
    }

    private void awaitMessage(String message) throws Exception {
        // Polls every 100 ms, running pending main-thread work each time, until the newest message
        // equals the wanted one; after 90 seconds it fails and lists the whole history.
        long end = System.currentTimeMillis() + 90000;
        while (!(messages.size() > 0 && messages.get(messages.size() - 1).equals(message))) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no " + message + " in " + messages);
            }
            Thread.sleep(100);
            idle();
        }
    }

    /** The frames sent: the length, then pages 0, 1, ... in order. */
    private static void assertLengthThenPages(List<String> frames) {
        assertEquals("000409ff", frames.get(0));
        assertTrue(frames.size() > 1);
        // The page number is written as two hex digits: page 0 gives 00050a00ff and page 1 gives
        // 00050a01ff.
        for (int page = 0; page < frames.size() - 1; page++) {
            assertEquals(String.format("00050a%02xff", page), frames.get(page + 1));
        }
    }

    @Test
    public void attachingTheWatchConnectsAndSyncsToTheEnd() throws Exception {
        openAndPlugIn();

        assertLengthThenPages(ShadowWatchConnection.sentFrames());
        assertEquals("Sync start success", messages.get(0));
        assertEquals("Send 000409ff", messages.get(1));
        // The third message is the shadow's reply in hex: byte 0 is 00, then the 06 and 01 it
        // sets, then the length, which is 0040 for one record.
        assertTrue(messages.get(2).startsWith("000601"));
        assertTrue(messages.contains("Send 00050a00ff"));
        // the first page holds the record
        assertTrue(messages.get(messages.indexOf("Send 00050a00ff") + 1).toLowerCase()
                .startsWith(watchRecord(today() + " 08:00:00", 12, 34)));
    }

    @Test
    public void unpluggingTheWatchStopsItsSyncWithoutSuccess() throws Exception {
        // The wait stops at the length request, so the unplug comes while the sync runs;
        // afterwards that frame must be the only one sent.
        openAndPlugIn("Send 000409ff");
        ShadowWatchConnection.unplug(screen);
        idle();
        Thread.sleep(5000);
        idle();

        assertEquals(Collections.singletonList("000409ff"), ShadowWatchConnection.sentFrames());
        assertFalse(messages.contains("Sync all success"));
    }

    @Test
    public void anotherDevicesDetachAndASecondAttachLeaveTheOneSync() throws Exception {
        openAndPlugIn("Send 000409ff");
        // The frame check fails on any second length request, so the sync already running must be
        // the only one and must still reach every page.
        detachAnotherDeviceAndAttachAgain(screen);
        awaitMessage("Sync all success");

        assertLengthThenPages(ShadowWatchConnection.sentFrames());
    }

    @Test
    public void theSendButtonSyncsAgain() throws Exception {
        openAndPlugIn();
        // Counting the first sync's frames lets the second sync be checked from that offset, and
        // clearing messages lets its messages be read from index 0.
        int firstSync = ShadowWatchConnection.sentFrames().size();
        messages.clear();

        screen.findViewById(R.id.button_send).performClick();
        awaitMessage("Sync all success");

        assertEquals("Sync start success", messages.get(0));
        assertEquals("Send 000409ff", messages.get(1));
        List<String> frames = ShadowWatchConnection.sentFrames();
        assertLengthThenPages(frames.subList(firstSync, frames.size()));
    }

    @Test
    public void theGetButtonShowsTheFetchedHex() throws Exception {
        openAndPlugIn();
        // A click while the field is still empty leaves the message at the sync's end.
        screen.findViewById(R.id.button_get).performClick();
        assertEquals("Sync all success", text(screen, R.id.text_view_message));
        ((EditText) screen.findViewById(R.id.edit_text_get)).setText("1024");

        screen.findViewById(R.id.button_get).performClick();
        idle();

        String shown = text(screen, R.id.text_view_message);
        // Entering 1024 yields 2048 uppercase hex digits, which is two digits for each of 1024
        // bytes.
        assertEquals(2048, shown.length());
        assertTrue(shown.matches("[0-9A-F]+"));
    }
}
