package com.calmero.maginawin.calmero;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.usb.UsbManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Shared steps of the tests: a fresh process, the launcher's start, records and waits.
 */
class AppTestSupport {

    /** The managers keep their first context and database: a new process starts without them. */
    static void freshProcess() {
        for (Class<?> c : new Class<?>[]{MyDataManager.class, UserInfoManager.class, SettingManager.class, MyUsbDeviceManager.class}) {
            setStatic(c, "instance", null);
        }
        ShadowWatchConnection.reset();
        MyDataManager.setupInstance(RuntimeEnvironment.getApplication());
        SettingManager.getInstance(RuntimeEnvironment.getApplication());
    }

    /** A fresh process whose launcher starts MainActivity. */
    static MainActivity startMain() {
        freshProcess();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Opens the screen that the activity last started, as Android does. */
    static <T extends Activity> T openNext(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !expected.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("expected " + expected.getSimpleName() + " to start, got " + intent);
        }
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    /** A click that comes after the 500 ms that ButtonUtils drops. */
    static void click(View view) {
        setStatic(ButtonUtils.class, "lastClickTime", 0L);
        view.performClick();
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A value as the screens show it, with two decimals. */
    static String f2(float value) {
        return String.format("%.2f", value);
    }

    static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The page of MainActivity's ViewPager that holds the view with this id. */
    static View page(Activity activity, int id) {
        View view = activity.findViewById(id);
        while (!(view.getParent() instanceof ViewPager)) {
            view = (View) view.getParent();
        }
        return view;
    }

    /** Every text the view is given from now on. */
    static List<String> textHistory(TextView view) {
        final List<String> history = new ArrayList<>();
        view.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                history.add(s.toString());
            }
        });
        return history;
    }

    /** Draws the view once, as the screen does, and returns what it drew. */
    static Bitmap draw(View view) {
        Bitmap bitmap = Bitmap.createBitmap(480, 400, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Another device is detached, then an attach is broadcast again while the watch stays. */
    static void detachAnotherDeviceAndAttachAgain(Context context) {
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED)
                .putExtra(UsbManager.EXTRA_DEVICE, ShadowWatchConnection.device("/dev/bus/usb/001/003")));
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED));
    }

    /** Idles the main looper until MainActivity's sync task has ended. */
    static void awaitSync(MainActivity activity) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            idle();
            AsyncTask<?, ?, ?> task = (AsyncTask<?, ?, ?>) getField(activity, "asyncTask");
            if (task != null && task.getStatus() == AsyncTask.Status.FINISHED) {
                idle();
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("the sync did not end");
    }

    /** 120 hex digits: the given slot values, then zero slots. */
    static String slots(int... values) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < 30; i++) {
            builder.append(String.format("%04x", i < values.length ? values[i] : 0));
        }
        return builder.toString();
    }

    /** A watch record (128 hex digits) starting at this "yyyy-MM-dd HH:mm:ss" time. */
    static String watchRecord(String dateTime, int... values) throws Exception {
        long millis = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(dateTime).getTime();
        return String.format("%08x", (millis - 315504000000L) / 1000) + slots(values);
    }

    static void insert(String dateTime, int... values) {
        MyData data = new MyData();
        data.setDate(dateTime);
        data.setValues(slots(values));
        MyDataManager.getInstance().insertMyData(data);
    }

    static String today() {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    }

    /** Today moved by diff of the Calendar field, in the pattern. */
    static String fromToday(int field, int diff, String pattern) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(field, diff);
        return new SimpleDateFormat(pattern).format(calendar.getTime());
    }

    static Object getField(Object target, String name) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    static void setStatic(Class<?> c, String name, Object value) {
        try {
            Field field = c.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
