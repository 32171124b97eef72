/*
 * Runs the main screen of an app that reads step and sleep records from a USB-attached device and
 * shows today's totals on two swipeable pages. Attach and permission broadcasts lead to
 * connectUsbDevice. A successful claim starts a UsbSyncTask, which writes commands with
 * sendToDevice, reads replies with getFromDevice and stores records through MyDataManager. When
 * the task ends, updateViews redraws both pages from stored data and settings. The USB fields, the
 * isDeviceConnected flag and progressDialog are shared by the receivers, the task and the views.
 * Another receiver forwards hex command strings from other screens straight to the open
 * connection.
 */
package com.calmero.maginawin.calmero;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.autoupdatesdk.BDAutoUpdateSDK;
import com.baidu.autoupdatesdk.UICheckUpdateCallback;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class MainActivity extends Activity {
    /**
     * Action of the broadcast that UsbManager.requestPermission sends back; mUsbReceiver listens
     * for it and reconnects once permission is granted.
     */
    private static final String ACTION_USB_PERMISSION = "com.maginawin.action_usb_permission";
    // 同步时，每次发送命令后等待多少毫秒
    public static final long SLEEP_PERIOD = 1200;

    // 百度自动更新
    private ProgressDialog dialog;

    private ViewPager viewPager;
    private ImageButton leftButton;
    private ImageButton rightButton;
    private TextView titleTextView;

    // Each item of ViewPager
    private List<View> listViews;

    // Date TextView
    private TextView pedoDateTextView;
    private TextView sleepDateTextView;

    // Pedometer UI
    private TextView kcalTextView, kmTextView, timeTextView, pedoStepsTextView, stepsTargetTextView;
    private ColorsCircle pedoCircle;
    private Button stepsRecordButton;
    /**
     * Index of the page now shown, kept up to date by the page-change listener.
     */
    private int currentIndex = 0;

    // Sleep UI
    private TextView sleepHoursTextView, lightTextView, deepTextView, awakeTextView, sleepTargetTextView;
    private ColorsCircle sleepCircle;
    private Button sleepRecordButton;

    private MyAdapter myAdapter;

    /**
     * Holds the activity only weakly, so queued messages do not keep a destroyed activity alive.
     */
    private MainHandler mainHandler;

    private Handler mHandler;

    private int stepsDataCount = 0;
    private int receiveCount = 0;

    // USB设备是否已连接
    public boolean isDeviceConnected = false;

    // Global usb
    private UsbManager usbManager;
    /**
     * Observers told through didConnectFailure when openDevice returns null; nothing in this class
     * adds to these sets.
     */
    private HashSet<IUsbManagerConnectionObs> connectionObservers;
    private HashSet<IUsbManagerDataObs> dataObservers;
    private UsbDevice usbDevice;
    private UsbInterface usbInterface;
    private UsbDeviceConnection usbDeviceConnection;

    // AsyncTask
    private UsbSyncTask asyncTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Every USB step below goes through this manager; connectUsbDevice treats a null manager
        // as not connected.
        usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        connectionObservers = new HashSet<>();
        dataObservers = new HashSet<>();
        PendingIntent mPermissionIntent = PendingIntent
                .getBroadcast(this, 0, new Intent(
                        ACTION_USB_PERMISSION), 0);
        // One receiver handles the permission reply and attach and detach events, so all
        // reconnects go through connectUsbDevice.
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        registerReceiver(mUsbReceiver, filter);

        mainHandler = new MainHandler(this);

        // Init Users
        UserInfoManager.setupInstance(this);
        // The data and setting managers must exist before setupViewPager, because it ends with
        // updateViews, which reads both through getInstance().
        MyDataManager.setupInstance(this);
        SettingManager.getInstance(this);

        setupViewPager(); // iniitalize ViewPager

        MyDateTools.getInstance(); // initalize Date Calculate Tool

        mHandler = new Handler(); // Global UI Handler

        // Registered last, once the views and USB fields are set up, since its callback writes to
        // the connection.
        setupOtherReceiver();

        // Baidu Auto Update
        baiduUpdate();
    }

    // 回到前台时刷新日期和数据
    @Override
    protected void onResume() {
        super.onResume();

        // The date goes into the text views first, because updateViews reads the day to query back
        // from pedoDateTextView.
        setupDateTextView();
        updateViews();
    }

    // 销毁时注销广播接收器
    @Override
    protected void onDestroy() {
        // Both receivers were registered in onCreate and are unregistered here, so they stop
        // getting callbacks once the activity is gone.
        unregisterReceiver(mUsbReceiver);
        unregisterReceiver(otherReceiver);
        super.onDestroy();
    }

    private void setupViewPager() {
        viewPager = (ViewPager) findViewById(R.id.view_pager_main);

        // The two pages are inflated once and kept in this list; MyAdapter adds and removes these
        // same view objects rather than building new ones.
        listViews = new ArrayList<>();
        LayoutInflater lf = getLayoutInflater();
        listViews.add(lf.inflate(R.layout.activity_pedometer, null));
        listViews.add(lf.inflate(R.layout.activity_sleep, null));

        myAdapter = new MyAdapter(listViews);
        viewPager.setAdapter(myAdapter);
        viewPager.setCurrentItem(0);
        // Only page selection matters; the other two callbacks are left empty.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                currentIndex = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // The title and the two header buttons come from the activity layout; the page widgets
        // below are found inside each inflated page.
        titleTextView = (TextView) findViewById(R.id.text_view_title);
        titleTextView.setText(R.string.app_name);

        rightButton = (ImageButton) findViewById(R.id.image_button_right);
        leftButton = (ImageButton) findViewById(R.id.image_button_left);

        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent settingIntent = new Intent(MainActivity.this, SettingActivity.class);
                startActivity(settingIntent);
            }
        });

        //显示USB的连接状况，通过修改这个button的background

        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        // Index 0 is the pedometer page and index 1 the sleep page, matching the order they were
        // added to listViews.
        pedoDateTextView = (TextView) listViews.get(0).findViewById(R.id.text_view_date);
        pedoCircle = (ColorsCircle) listViews.get(0).findViewById(R.id.circle_pedo);
        pedoStepsTextView = (TextView) listViews.get(0).findViewById(R.id.text_view_pedo);
        kcalTextView = (TextView) listViews.get(0).findViewById(R.id.text_view_kcal);
        kmTextView = (TextView) listViews.get(0).findViewById(R.id.text_view_km);
        timeTextView = (TextView) listViews.get(0).findViewById(R.id.text_view_time);
        stepsTargetTextView = (TextView) listViews.get(0).findViewById(R.id.text_view_steps_target);

        stepsRecordButton = (Button) listViews.get(0).findViewById(R.id.button_steps_record);
        stepsRecordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent recordIntent = new Intent(MainActivity.this, StepsRecordActivity.class);
                startActivity(recordIntent);
            }
        });

        // Both pages use the same id text_view_date, so each lookup has to start from its own page
        // view.
        sleepDateTextView = (TextView) listViews.get(1).findViewById(R.id.text_view_date);
        sleepCircle = (ColorsCircle) listViews.get(1).findViewById(R.id.circle_sleep);
        sleepHoursTextView = (TextView) listViews.get(1).findViewById(R.id.text_view_sleep);
        deepTextView = (TextView) listViews.get(1).findViewById(R.id.text_view_deep);
        lightTextView = (TextView) listViews.get(1).findViewById(R.id.text_view_light);
        awakeTextView = (TextView) listViews.get(1).findViewById(R.id.text_view_awake);
        sleepTargetTextView = (TextView) listViews.get(1).findViewById(R.id.text_view_sleep_target);

        sleepRecordButton = (Button) listViews.get(1).findViewById(R.id.button_sleep_record);
        sleepRecordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent recordIntent = new Intent(MainActivity.this, SleepRecordActivity.class);
                startActivity(recordIntent);
            }
        });

        // Fills the date and values right after the widgets exist; onResume repeats the same two
        // calls.
        setupDateTextView();
        updateViews();
    }

    private void setupDateTextView() {
        Date now = new Date();
        // Today's date as yyyy-MM-dd is both the label and the key updateViews uses for its
        // database queries.
        SimpleDateFormat dft = new SimpleDateFormat("yyyy-MM-dd");
        String nowString = dft.format(now);
        pedoDateTextView.setText(nowString);
        sleepDateTextView.setText(nowString);
    }

    /**
     * Serves the fixed list of pre-inflated views, using each view itself as the page key.
     */
    class MyAdapter extends PagerAdapter {

        List<View> viewList;

        public MyAdapter(List<View> list) {
            viewList = list;
        }

        @Override
        public int getCount() {
            return viewList.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }

        /**
         * Detaches the page view but keeps it in viewList, so it can be added again later.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            ((ViewPager) container).removeView(viewList.get(position));
        }

        /**
         * Adds the stored view at child index 0 and returns it as the key checked by
         * isViewFromObject.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ((ViewPager) container).addView(viewList.get(position), 0);
            return viewList.get(position);
        }
    }

    /**
     * Runs on the main thread, so changes to the USB fields and the header button here do not race
     * with other main-thread code.
     */
    BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The permission reply brings EXTRA_PERMISSION_GRANTED; when it is false, nothing
            // happens and the device stays unclaimed.
            if (ACTION_USB_PERMISSION.equals(action)) {
                synchronized (this) {
                    if (intent.getBooleanExtra(
                            UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        // Get available usb devices
                        connectUsbDevice();
                    }
                }

            }
            else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                // On attach, connectUsbDevice looks up the device itself instead of using the
                // intent's extra.
                connectUsbDevice();
            }
            else if(UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action) && usbDevice != null
                    && usbDevice.equals(intent.getParcelableExtra(UsbManager.EXTRA_DEVICE))) {
                // 断开时，关闭UsbDeviceConnection，取消AsyncTask，并设置usbDevice为null
                if (usbDeviceConnection != null) {
                    // Only a detach of the device now held is handled; other devices' detach
                    // events fall through unhandled.
                    usbDeviceConnection.close();
                }
                // Clearing the flag also stops a running sync, because doInBackground checks it
                // before each command.
                isDeviceConnected = false;
                usbInterface = null;
                usbDevice = null;
                stepsDataCount = 0;
                leftButton.setBackgroundResource(R.drawable.a6_no);
                // cancel(true) interrupts the worker thread, cutting short any Thread.sleep in
                // progress; the framework then calls onCancelled(String) instead of onPostExecute.
                if (asyncTask != null) {
                    asyncTask.cancel(true);
                }
            }
        }
    };

    /**
     * Picks a device, checks permission, opens it and claims interface 0, then starts a full sync;
     * without permission it asks for it and ends, and the permission broadcast calls this method
     * again.
     */
    public void connectUsbDevice() {
        if (usbManager == null) {
            isDeviceConnected = false;
        }
        else if (!isDeviceConnected) // 已连接时不再打开第二个连接
        {
            // getDeviceList maps device names to devices; the loop takes whichever value the
            // HashMap yields first, so the choice is not guaranteed when several devices are
            // attached.
            HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();

            if(deviceList != null)
            {
                for (UsbDevice device :
                        deviceList.values()) {
                    usbDevice = device;
                    break;
                }
            }

            if (usbDevice != null) {
                // Only the device's first interface is used for every transfer.
                usbInterface = usbDevice.getInterface(0);
            }
            else
            {
                // 没有可用的设备
                isDeviceConnected = false;
            }

            if(usbInterface != null)
            {
                // hasPermission decides between opening now and asking the user first.
                if (usbManager.hasPermission(usbDevice)) {
                    UsbDeviceConnection conn = usbManager.openDevice(usbDevice);
                    if(conn != null)
                    {
                        // Passing true as the force argument lets the claim detach a kernel driver
                        // bound to the interface; on failure the just-opened connection is closed
                        // so it does not leak.
                        if(conn.claimInterface(usbInterface, true))
                        {
                            usbDeviceConnection = conn;

                            // 选择成功，显示连接图标
                            leftButton.setBackgroundResource(R.drawable.a6_);
                            // 同步数据
                            isDeviceConnected = true;
                            syncAllData();
                        }
                        else
                        {
                            conn.close();
                            isDeviceConnected = false;
                        }
                    }
                    else
                    {
                        // Only a null openDevice result notifies the connection observers; a
                        // failed claim just closes the connection.
                        isDeviceConnected = false;
                        // notify connection failure
                        for (IUsbManagerConnectionObs connObs : connectionObservers) {
                            if (connObs != null) {
                                connObs.didConnectFailure();
                            }
                        }
                    }
                }
                else // 没权限的话，请求权限
                {
                    isDeviceConnected = false;

                    PendingIntent mPermissionIntent = PendingIntent
                            .getBroadcast(this, 0, new Intent(
                                    ACTION_USB_PERMISSION), 0);
                    // The reply comes back as an ACTION_USB_PERMISSION broadcast carrying
                    // EXTRA_PERMISSION_GRANTED.
                    usbManager.requestPermission(usbDevice, mPermissionIntent);
                }
            }
        }
    }

    /**
     * Starts a new task with one command; its prefix "000409" sends doInBackground down the full
     * read-and-configure path.
     */
    public void syncAllData() {
        asyncTask = new UsbSyncTask();
        String[] syncStrs = {"000409ff"};
        asyncTask.execute(syncStrs);
    }

    public int sendToDevice(String data) {
        // Stays -2 when there is no connection or the transfer throws; otherwise it is the value
        // controlTransfer returns, a byte count or a negative number on failure.
        int responseData = -2;

        try {
            if(usbDeviceConnection != null)
            {
                byte[] dataBytes = DataHelper.bytesFromHexString(data);
                // A timeout of 0 makes the transfer wait with no time limit, so this call blocks
                // the thread that makes it.
                responseData = usbDeviceConnection.controlTransfer(
                        UsbConstants.USB_DIR_OUT | UsbConstants.USB_TYPE_CLASS | 0x01, // bmRequestType
                        0x09, // bRequest
                        0x0200, // wValue
                        0, // wIndex
                        dataBytes, // 数据
                        dataBytes.length, // 数据的长度
                        0); //操作的超时时间
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return responseData;
    }

    public byte[] getFromDevice(int length) {

        // The buffer keeps its zero bytes if there is no connection or the read fails, because
        // controlTransfer's return value is ignored; callers always get exactly length bytes.
        byte[] data = new byte[length];

        try {
            if(usbDeviceConnection != null)
            {
                // Control read with the same fixed timeout of 0, run on the sync task's worker
                // thread.
                usbDeviceConnection.controlTransfer(
                        UsbConstants.USB_DIR_IN | UsbConstants.USB_TYPE_CLASS | 0x01, // bmRequestType
                        0x01, // bRequest
                        0x0100, // wValue
                        0, // wIndex
                        data, // 数据
                        data.length, // 数据的长度
                        0); //操作的超时时间
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return data;
    }

    /**
     * Action and extra key that other screens use to send a hex command string, received by
     * otherReceiver.
     */
    public static final String MAIN_OTHER_SEND_ACTION = "a6.main_other_send_action";
    public static final String MAIN_OTHER_SEND_EXTRA_VALUE = "a6.main_other_send_extra_value";
    // Only apps signed like this one hold it, so only this app's screens send to the watch.
    public static final String MAIN_OTHER_SEND_PERMISSION = "com.calmero.maginawin.calmero.permission.MAIN_OTHER_SEND";

    /**
     * Runs a list of commands on a worker thread and reports each step through publishProgress,
     * which drives a horizontal progress dialog on the main thread.
     */
    private class UsbSyncTask extends AsyncTask<String, Integer, String> {
        /**
         * Maximum of the progress bar, set from the number of read rounds before the first
         * progress update creates the dialog.
         */
        private int mCount = 1;
        private String process = "";
        private String result = "";

        @Override
        protected String doInBackground(String... params) {
            try {
                for(int i = 0; i < params.length; i++)
                {
                    // Checked before each command, so a detach during a sync ends the loop with
                    // result "lost".
                    if(!isDeviceConnected)
                    {
                        result = "lost";
                        break;
                    }
                    // 如果params里面第一个能匹配存储的命令
                    String sendStr = params[i];

                    // A command starting with "000409" runs the whole read, clear and configure
                    // sequence; any other command is sent once as is.
                    if(sendStr.substring(0, 6).equalsIgnoreCase("000409"))
                    {
                        // 记步数据长度
                        sendToDevice(DataHelper.hexStringForFetchPedoDataLength());
                        // Each write is followed by a fixed 1200 ms wait before the reply is read
                        // or the next command goes out.
                        Thread.sleep(SLEEP_PERIOD);
                        // The length reply is read as a 64-byte buffer.
                        byte[] bytes = getFromDevice(64);
                        String bytesStr = DataHelper.hexStringFromBytes(bytes);

                        // Only a reply starting with "000601" goes on; otherwise no further
                        // commands are sent and the task returns the result it has so far.
                        if(bytesStr.substring(0, 6).equalsIgnoreCase("000601"))
                        {
                            //步数长度
                            int lengthInt = Integer.parseInt(bytesStr.substring(6, 10), 16);
                            // 一个有多少次取值
                            lengthInt = (int)Math.ceil((lengthInt * 1.0f) / 1024);
                            // Characters 6 to 9 of the reply are a hex byte count, rounded up to
                            // 1024-byte rounds: "0800" gives 2048, which is 2 rounds, so mCount is
                            // 2 + 5 = 7 (the rounds plus the five later commands).
                            mCount = lengthInt + 5;
                            publishProgress(0);
                            // Each round requests block j, waits, reads 1024 bytes and stores the
                            // records in them; with 2 rounds and 5 later commands the sync waits 8
                            // × 1.2 s = 9.6 s in all.
                            for (int j = 0; j < lengthInt; j++) {
                                // 发送，获取，并存数据
                                sendToDevice(DataHelper.hexStringForFetchPedoData(j));
                                Thread.sleep(SLEEP_PERIOD);
                                byte[] receiveData = getFromDevice(1024);
                                String receiveStr = DataHelper.hexStringFromBytes(receiveData);
                                saveDataString(receiveStr);
                                // process holds the last block's hex text; nothing else in this
                                // class reads it.
                                process = receiveStr;
                                publishProgress(j + 1);
                            }

                            // 删除步数
                            sendToDevice(DataHelper.hexStringForClearPedoData());
                            // The clear command is sent only after every block has been read and
                            // saved.
                            Thread.sleep(SLEEP_PERIOD);
                            publishProgress(lengthInt + 1);

                            // 同步时间、卡路里系数、睡眠时间
                            sendToDevice(DataHelper.hexStringForNowTime());
                            Thread.sleep(SLEEP_PERIOD);
                            publishProgress(lengthInt + 2);

                            // The calorie coefficient comes from SettingManager at send time, so a
                            // change made during a sync is picked up by the same sync.
                            sendToDevice(DataHelper.hexStringForCalorieXishu(SettingManager.getInstance().getCalorieCoefficient()));
                            Thread.sleep(SLEEP_PERIOD);
                            publishProgress(lengthInt + 3);

                            sendToDevice(DataHelper.hexStringForSleepHHMMHHMM());
                            Thread.sleep(SLEEP_PERIOD);
                            publishProgress(lengthInt + 4);

                            sendToDevice(DataHelper.hexStringForClockStateHHMM());
                            Thread.sleep(SLEEP_PERIOD);
                            publishProgress(lengthInt + 5);

                            // The success text is set only at the end of this branch; an exception
                            // anywhere earlier skips it.
                            result = getResources().getString(R.string.m_sync_success);

                        }
                    }
                    else
                    {
                        // A plain command is one step, so the bar's maximum is 1.
                        mCount = 1;
                        sendToDevice(sendStr);
                        Thread.sleep(SLEEP_PERIOD);
                        result = getResources().getString(R.string.m_sync_com);
                        publishProgress(1);
                    }
                }
            } catch (Exception e) {

            }

            // Any exception, including the InterruptedException from cancel(true), is caught
            // above, so the loop stops and whatever result was set so far is returned.
            return result;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Runs on the main thread before doInBackground starts.
            Toast.makeText(MainActivity.this, getResources().getString(R.string.m_sync_ready), Toast.LENGTH_SHORT).show();
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // The dialog may never have been created if no progress was published, for example
            // when the length reply did not match.
            if (progressDialog != null) {
                progressDialog.setMessage(getResources().getString(R.string.m_sync_success));
                progressDialog.dismiss();
            }

            // Shows the text returned by doInBackground, which is the success text only when the
            // full sequence finished.
            Toast.makeText(MainActivity.this, s, Toast.LENGTH_SHORT).show();

            // 消失了之后，更新同步产生的数据
            updateViews();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // The first update after start creates a new dialog sized by mCount; later updates
            // just advance it. The value passed to publishProgress is ignored, and each call moves
            // the bar by one.
            if(progressDialog == null || !progressDialog.isShowing())
            {
                showProgressDialog(ProgressDialog.STYLE_HORIZONTAL, mCount);
                progressDialog.setProgress(0);
            }
            progressDialog.incrementProgressBy(1);
        }

        @Override
        protected void onCancelled(String s) {
            // The default onCancelled(String) calls onCancelled(), so on cancel both methods run
            // and the cancel toast is shown once.
            super.onCancelled(s);
            if(progressDialog != null && progressDialog.isShowing())
            {
                progressDialog.dismiss();
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            if(progressDialog != null && progressDialog.isShowing())
            {
                progressDialog.dismiss();
            }

            Toast.makeText(MainActivity.this, getResources().getString(R.string.m_cancal), Toast.LENGTH_SHORT).show();
        }

        /**
         * Splits one block into 16 records of 128 hex characters each (record j covers characters
         * j*128 to j*128+127, so j = 2 is 256 to 383) and stores those whose timestamp is not all
         * zeros or all F's.
         */
        private void saveDataString(String dataStr) {
            // 因为接受数据保证是1024的长度
            // 一个128数据，因此16个128的数据
            String itemStr;
            for(int j = 0; j < 16; j++)
            {
                itemStr = dataStr.substring(j * 128, j * 128 + 128);

                // The first 8 hex characters hold the record time, which MyDateTools turns into a
                // date string.
                String timeStr = itemStr.substring(0, 8);
                boolean isFFOrZero = timeStr.equalsIgnoreCase("00000000") || timeStr.equalsIgnoreCase("FFFFFFFF");
                if(!isFFOrZero) {
                    // Integer.parseInt needs the value to fit in a signed int, so a first digit of
                    // 8 to F throws, and the exception ends the whole sync through the catch in
                    // doInBackground.
                    long timeL = Integer.parseInt(timeStr, 16);
                    String realTime = MyDateTools.getInstance().dateStringFromReceivedSeconds(timeL);
                    // The remaining 120 hex characters are stored unparsed as the record's values
                    // string.
                    String valuesStr = itemStr.substring(8, 128);
                    MyData myData = new MyData();
                    myData.setDate(realTime);
                    myData.setValues(valuesStr);
                    MyDataManager.getInstance().insertMyData(myData);
                }
            }
        }
    }

    /**
     * Redraws the header icon and both pages from stored data for the day shown in the date label;
     * any exception leaves the widgets not yet updated as they were.
     */
    private void updateViews() {
        if (this.isDeviceConnected) {
            leftButton.setBackgroundResource(R.drawable.a6_);
        }
        else {
            leftButton.setBackgroundResource(R.drawable.a6_no);
        }

        try {
            String dayDateString = pedoDateTextView.getText().toString();
            // Reads the day's steps and step minutes; the kcal, km and hours values are worked out
            // from these by SettingManager.
            UserInfo userInfo = MyDataManager.getInstance().selectOtherUserInfo(dayDateString);
            pedoStepsTextView.setText(String.valueOf(userInfo.getSteps()));
            kcalTextView.setText(String.format("%.2f", SettingManager.getInstance().getKCal(userInfo.getSteps())));
            kmTextView.setText(String.format("%.2f", SettingManager.getInstance().getKM(userInfo.getSteps())));
            timeTextView.setText(String.format("%.2f", SettingManager.getInstance().getStepshours(userInfo.getStepMinutes())));

            int targetSteps = SettingManager.getInstance().getTargetSteps();
            // Integer percent of the target: 6500 steps with a target of 10000 gives 65; a target
            // of 0 throws ArithmeticException, which the catch below swallows.
            int per = userInfo.getSteps() * 100 / targetSteps;
            pedoCircle.setmProgress(per);
            stepsTargetTextView.setText(String.format("%s %d", getString(R.string.target), targetSteps));

            // Light and awake minutes are summed over all of the day's sleep entries; an empty
            // list leaves both at 0.
            ArrayList<ChartSleepView.ChartSleepViewData> sleeps = MyDataManager.getInstance().selectDaySleepHistory(dayDateString);

            int lightM = 0, awakeM = 0;
            if (sleeps.size() > 0) {
                for (int i = 0; i < sleeps.size(); i++) {
                    ChartSleepView.ChartSleepViewData aData = sleeps.get(i);

                    lightM += aData.getLightSleepMins();
                    awakeM += aData.getAwakeSleepMins();
                }
            }
            lightTextView.setText(String.format("%.2f", lightM / 60.0f));
            awakeTextView.setText(String.format("%.2f", awakeM / 60.0f));
            // Deep sleep is not read from the data but taken as the target minus light minus
            // awake: a target of 480 with 120 light and 30 awake gives 330.
            int deep = SettingManager.getInstance().getTargetSleepMinutes() - lightM - awakeM;
            deepTextView.setText(String.format("%.2f", deep / 60.0f));

            // Total sleep counts light and deep minutes, so with the numbers above it is 450
            // minutes, shown as 7.50 hours, and the circle shows 450 * 100 / 480 = 93.
            int totalSleep = lightM + deep;
            sleepHoursTextView.setText(String.format("%.2f", totalSleep / 60.0f));
            int perSleep = totalSleep * 100 / SettingManager.getInstance().getTargetSleepMinutes();
            sleepCircle.setmProgress(perSleep);
            sleepTargetTextView.setText(String.format("%s %.2f", getString(R.string.target), SettingManager.getInstance().getTargetSleepMinutes() / 60.0f));
        } catch (Exception e) {

        }
    }

    /**
     * Handles message 4 by toasting the "Result" string from the message bundle, and message 5 by
     * calling updateViews.
     */
    static class MainHandler extends Handler {
        WeakReference<MainActivity> _activity;

        public MainHandler(MainActivity activity) {
            _activity = new WeakReference<MainActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // The weak reference returns null once the activity has been collected.
            MainActivity activity = _activity.get();
            String result;
            Bundle data;

            switch (msg.what) {
                case 4: // show result
                    data = msg.getData();
                    result = data.getString("Result");
                    Toast.makeText(activity, result, Toast.LENGTH_SHORT).show();
                    break;
                case 5: // updateViews
                    activity.updateViews();
                    break;
            }
        }
    }

    /**
     * Called by the auto-update SDK when its check finishes, and dismisses the dialog made in
     * baiduUpdate.
     */
    private class MyUICheckUpdateCallback implements UICheckUpdateCallback {
        @Override
        public void onCheckComplete() {
            dialog.dismiss();
        }
    }

    private void baiduUpdate() {
        // The dialog must exist before the update check starts, because the callback dismisses it.
        dialog = new ProgressDialog(this);
        dialog.setIndeterminate(true);
        BDAutoUpdateSDK.uiUpdateAction(this, new MyUICheckUpdateCallback());
    }

    // 注册接收其他界面发送命令的广播
    private void setupOtherReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(MAIN_OTHER_SEND_ACTION);
        // Passing a permission means only senders holding MAIN_OTHER_SEND_PERMISSION can deliver
        // this action; the null scheduler runs onReceive on the main thread.
        registerReceiver(otherReceiver, intentFilter, MAIN_OTHER_SEND_PERMISSION, null);
    }

    BroadcastReceiver otherReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A null extra is ignored; any other string is sent as hex without checks.
            if (intent.getAction().equalsIgnoreCase(MAIN_OTHER_SEND_ACTION)) {
                String value = intent.getStringExtra(MAIN_OTHER_SEND_EXTRA_VALUE);
                if (value != null) {
                    otherSendToDevice(value);
                }
            }
        }
    };

    /**
     * Same write as sendToDevice but with no return value, used for commands from other screens;
     * it runs on the main thread and can overlap a running sync.
     */
    private void otherSendToDevice(String content) {
        try {
            if (usbDeviceConnection != null) {
                byte[] dataBytes = DataHelper.bytesFromHexString(content);
                usbDeviceConnection.controlTransfer(
                        UsbConstants.USB_DIR_OUT | UsbConstants.USB_TYPE_CLASS | 0x01, // bmRequestType
                        0x09, // bRequest
                        0x0200, // wValue
                        0, // wIndex
                        dataBytes, // 数据
                        dataBytes.length, // 数据的长度
                        0); //操作的超时时间
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 同步进度对话框
    private ProgressDialog progressDialog;

    private Handler progressHandler;
    private int progress;

    /**
     * Builds a new dialog on each call; setCancelable(false) stops the back key from closing it,
     * so it closes only through onPostExecute or onCancelled.
     */
    private void showProgressDialog(int style, int max) {
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(R.string.dialog_ready_sync);
        progressDialog.setMessage(getResources().getString(R.string.dialog_wait));
        progressDialog.setProgressStyle(style);
        progressDialog.setMax(max);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }
}
