/*
 * Builds the settings screen: a back button that closes it, a title, and six rows that each open
 * one settings activity. All six rows share one click listener, which reads the clicked row's view
 * tag as an integer and opens the matching screen for 0 to 5, so the order of the cases must match
 * the tags the rows carry. After each click the listener also sends a broadcast, whatever the tag
 * was.
 */
package com.calmero.maginawin.calmero;

import android.app.Activity;
import android.content.Intent;
import android.hardware.usb.UsbDeviceConnection;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * 设置画面的Activity
 */
public class SettingActivity extends Activity {

    private ImageButton leftButton;
    private TextView titleTextView;

    private RelativeLayout userLayout;
    private RelativeLayout sleepLayout;
    private RelativeLayout clockLayout;
    private RelativeLayout dateTimeLayout;
    private RelativeLayout jiggleLayout;
    private RelativeLayout tempLayout;

    public static String ACTION_USB_MESSAGE_POST = "a6watch.ACTION_USB_MESSAGE_POST";
    public static String ACTION_USB_MESSAGE_GET = "a6watch.ACTION_USB_MESSAGE_GET";

    public static String EXTRA_USB_MESSAGE_STRING = "a6watch.EXTRA_USB_MESSAGE_STRING";

    private UsbDeviceConnection conn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        // The back button closes this screen and returns to the previous one.
        leftButton = (ImageButton) findViewById(R.id.image_button_left);
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        titleTextView = (TextView) findViewById(R.id.text_view_title);
        titleTextView.setText(R.string.setting);

        // The six rows share itemClickListener, which tells them apart by view tag, not by id.
        userLayout = (RelativeLayout) findViewById(R.id.layout_user_info);
        userLayout.setOnClickListener(itemClickListener);

        sleepLayout = (RelativeLayout) findViewById(R.id.layout_sleep);
        sleepLayout.setOnClickListener(itemClickListener);

        clockLayout = (RelativeLayout) findViewById(R.id.layout_clock);
        clockLayout.setOnClickListener(itemClickListener);

        dateTimeLayout = (RelativeLayout) findViewById(R.id.layout_date);
        dateTimeLayout.setOnClickListener(itemClickListener);

        jiggleLayout = (RelativeLayout) findViewById(R.id.layout_weidong);
        jiggleLayout.setOnClickListener(itemClickListener);

        tempLayout = (RelativeLayout) findViewById(R.id.layout_temperature);
        tempLayout.setOnClickListener(itemClickListener);

    }

    /**
     * Created with the activity, before onCreate runs, so it is ready when the rows are wired up.
     */
    private View.OnClickListener itemClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            Intent intent = new Intent();

            // Each row's tag must read as an integer; String.valueOf turns a null tag into "null",
            // and parseInt then throws, which is not caught here.
            switch (Integer.parseInt(String.valueOf(v.getTag()))) {

                case 0: {
                    Intent intent1 = new Intent(SettingActivity.this, UserInfoActivity.class);
                    startActivity(intent1);
                    break;
                }

                case 1: {
                    Intent intent2 = new Intent(SettingActivity.this, SleepSettingActivity.class);
                    startActivity(intent2);

                    break;
                }

                case 2: {
                    Intent intent3 = new Intent(SettingActivity.this, AlarmSettingActivity.class);
                    startActivity(intent3);


                    break;
                }

                case 3: {

                    Intent intent5 = new Intent(SettingActivity.this, TimeSettingActivity.class);
                    startActivity(intent5);

                    break;
                }
                case 4: {

                    Intent intent6 = new Intent(SettingActivity.this, FilterSettingActivity.class);
                    startActivity(intent6);

                    break;
                }
                case 5: {

                    Intent intent7 = new Intent(SettingActivity.this, UnitSettingActivity.class);
                    startActivity(intent7);

                    break;
                }


            }
            // Sent after every click, tag 0 to 5 or not, with the intent made at the top, which
            // carries no action or extras.
            sendBroadcast(intent);
        }
    };

}
