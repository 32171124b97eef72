/*
 * Edits the bedtime and wake-up time with two 24-hour pickers, starting from the packed int that
 * SettingManager stores. The old* fields hold the last accepted times. Each picker's change
 * listener accepts a new hour only if the forward gap from bedtime to wake-up, wrapping at
 * midnight, is 3 to 12 hours; otherwise it puts the picker back to the last accepted time. Saving
 * packs the four fields back into one int and broadcasts a hex string for MainActivity, while the
 * back button leaves without saving.
 */
package com.calmero.maginawin.calmero;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TimePicker;

public class SleepSettingActivity extends Activity
{

    private ImageButton leftButton;
    private ImageButton rightButton;
    private TimePicker startSleepTP;
    private TimePicker wakeUpTP;

    private int oldSleepHour;
    private int oldSleepMinute;

    private int oldWakeHour;
    private int oldWakeMinute;

    /**
     * Tag 1 (back) discards the edits, and tag 2 (save) stores them before finishing.
     */
    private View.OnClickListener buttonOnClick = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            int tag = (Integer) v.getTag();
            switch (tag)
            {
                case 1://返回

                    finish();
                    break;
                case 2://保存

                    saveSleepHHMMHHMM();
                    finish();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sleep_setting);

        leftButton = (ImageButton) findViewById(R.id.image_button_left);
        leftButton.setTag(1);
        leftButton.setOnClickListener(buttonOnClick);

        rightButton = (ImageButton) findViewById(R.id.image_button_right);
        rightButton.setTag(2);
        rightButton.setOnClickListener(buttonOnClick);

        startSleepTP = (TimePicker) findViewById(R.id.time_picker_start_sleep);
        wakeUpTP = (TimePicker) findViewById(R.id.time_picker_wake_up);

        startSleepTP.setIs24HourView(true);
        wakeUpTP.setIs24HourView(true);

        startSleepTP.setTag(1);
        wakeUpTP.setTag(2);

        int savedData = SettingManager.getInstance().getSleepHHMMHHMM();
        // Unpacks one byte per value, from the top byte down; for example, 0x161E070F gives a
        // bedtime of 22:30 and a wake-up time of 07:15.
        oldSleepHour = (savedData >> 24) & 0x000000ff;
        oldSleepMinute = (savedData >> 16) & 0x000000ff;

        oldWakeHour = (savedData >> 8) & 0x000000ff;
        oldWakeMinute = savedData & 0x000000ff;

        startSleepTP.setCurrentHour(oldSleepHour);
        startSleepTP.setCurrentMinute(oldSleepMinute);

        wakeUpTP.setCurrentHour(oldWakeHour);
        wakeUpTP.setCurrentMinute(oldWakeMinute);

        // Only the hours are checked, and the minutes are accepted with any valid hour. With a
        // wake-up hour of 7, choosing 22 gives 24 - 22 + 7 = 9 and is accepted, but choosing 5
        // gives 7 - 5 = 2 and resets the picker. An hour equal to the wake-up hour is always
        // rejected.
        startSleepTP.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener()
        {
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute)
            {
                if( hourOfDay == oldWakeHour )
                {
                    startSleepTP.setCurrentHour(oldSleepHour);
                    startSleepTP.setCurrentMinute(oldSleepMinute);
                }else if( hourOfDay > oldWakeHour )
                {
                    if( (24-hourOfDay)+oldWakeHour <= 12 && (24-hourOfDay)+oldWakeHour >= 3 )
                    {
                        oldSleepHour = hourOfDay;
                    	oldSleepMinute = minute;
                    }else
                    {
                        startSleepTP.setCurrentHour(oldSleepHour);
                        startSleepTP.setCurrentMinute(oldSleepMinute);
                    }
                }else if( hourOfDay < oldWakeHour )
                {
                    if( oldWakeHour - hourOfDay < 3 || oldWakeHour - hourOfDay > 12 )
                    {
                        startSleepTP.setCurrentHour(oldSleepHour);
                        startSleepTP.setCurrentMinute(oldSleepMinute);
                    }else
                    {
                        oldSleepHour = hourOfDay;
                    	oldSleepMinute = minute;
                    }
                }
            }
        });

        // Applies the same 3-to-12-hour forward gap as seen from the bedtime. With a bedtime hour
        // of 22, a wake-up hour of 8 gives 24 - 22 + 8 = 10 and is accepted, while 11 gives 13 and
        // is rejected.
        wakeUpTP.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener()
        {
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute)
            {
                if( hourOfDay == oldSleepHour )
                {
                    wakeUpTP.setCurrentHour(oldWakeHour);
                    wakeUpTP.setCurrentMinute(oldWakeMinute);
                }else if( hourOfDay > oldSleepHour )
                {
                    if( hourOfDay - oldSleepHour < 3 || hourOfDay - oldSleepHour > 12 )
                    {
                        wakeUpTP.setCurrentHour(oldWakeHour);
                        wakeUpTP.setCurrentMinute(oldWakeMinute);
                    }else
                    {
                        oldWakeHour = hourOfDay;
                    	oldWakeMinute = minute;
                    }
                }else if( hourOfDay < oldSleepHour )
                {
                    if( 24-oldSleepHour + hourOfDay < 3 || 24-oldSleepHour + hourOfDay > 12 )
                    {
                        wakeUpTP.setCurrentHour(oldWakeHour);
                        wakeUpTP.setCurrentMinute(oldWakeMinute);
                    }else
                    {
                        oldWakeHour = hourOfDay;
                    	oldWakeMinute = minute;
                    }
                }
            }
        });
    }

    /**
     * Saves the last accepted times, not the picker values, so a rejected choice that was reset is
     * never stored.
     */
    private void saveSleepHHMMHHMM()
    {
        int sleepHour = oldSleepHour;
        int sleepMinute = oldSleepMinute;
        int wakeHour = oldWakeHour;
        int wakeMinute = oldWakeMinute;
        // Each shift is masked into its own byte; 22, 30, 7 and 15 pack to 0x161E070F, the layout
        // that both activities unpack.
        int sleepData = (sleepHour << 24 & 0xff000000) | (sleepMinute << 16 & 0x00ff0000) | (wakeHour << 8 & 0x0000ff00) | wakeMinute;
        // 保存本地设置
        SettingManager.getInstance().setSleepHHMMHHMM(sleepData);

        // The new value is stored before the broadcast is built. The extra carries the string from
        // DataHelper.hexStringForSleepHHMMHHMM().
        Intent intent = new Intent(MainActivity.MAIN_OTHER_SEND_ACTION);
        intent.putExtra(MainActivity.MAIN_OTHER_SEND_EXTRA_VALUE, DataHelper.hexStringForSleepHHMMHHMM());
        sendBroadcast(intent);

    }
}
