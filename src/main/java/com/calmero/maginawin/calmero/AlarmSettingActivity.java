/*
 * Edits one alarm: it unpacks two packed integers from SettingManager into plain fields, shows
 * them on a toggle, a 24-hour time picker, four type radio buttons and seven weekday checkboxes,
 * and lets listeners write user changes back into those fields. The fields must be decoded before
 * any view is seeded, and setupCheckBoxes reads the weekday mask, so it runs after decoding. The
 * confirm button repacks the fields, saves both integers, broadcasts a hex string to
 * MainActivity's action and closes. The back button closes without saving anything.
 */
package com.calmero.maginawin.calmero;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import java.util.ArrayList;

/**
 * 闹钟设置
 */
public class AlarmSettingActivity extends Activity {

    private LinearLayout checksLayout;
    private ToggleButton stateToggleButton;
    private TimePicker   clockTimePicker;
    private RadioGroup   typeRadioGroup;
    private RadioButton  onceButton;
    private RadioButton  workButton;
    private RadioButton  everyButton;
    private RadioButton  defineButton;

    /**
     * Index in this list is the alarm type code, so the add order must match the switch in
     * onCreate and typeGroupListener.
     */
    private ArrayList<RadioButton> radioButtons;
    private ArrayList<CheckBox>    defineCheckboxes;

    // 默认
    private int state;
    private int hour;
    private int aMinute;
    private int type;
    /**
     * Weekday bit mask: bit i is set when checkbox i (Monday = 0 … Sunday = 6) is ticked.
     */
    private int other;

    // 总格式
    private int clockStateHHMM;
    private int format;

    // 返回
    private ImageButton leftButton;
    // 确定
    private ImageButton rightButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm_setting);
        // Example: 0x01071E unpacks to state 1, hour 0x07 = 7 and minute 0x1E = 30, so the alarm
        // is on at 07:30.
        clockStateHHMM = SettingManager.getInstance().getClockStateHHMM();
        // v16 - v23
        state = clockStateHHMM >> 16 & 0xff;
        // v8 - v15
        hour = clockStateHHMM >> 8 & 0xff;
        // v0 - v7
        aMinute = clockStateHHMM & 0xff;
        // Example: 0x031F gives type 3 (custom days) and mask 0x1F, which ticks Monday through
        // Friday in setupCheckBoxes.
        format = SettingManager.getInstance().getClockFormat();
        // v8 - v15
        type = format >> 8 & 0xff;
        // v0 - v7
        other = format & 0xff;

        stateToggleButton = (ToggleButton) findViewById(R.id.toggle_button_clock_state);
        stateToggleButton.setChecked(state > 0);
        stateToggleButton.setOnClickListener(stateToggleButtonListener);

        clockTimePicker = (TimePicker) findViewById(R.id.time_picker_clock_time);
        clockTimePicker.setCurrentHour(hour);
        clockTimePicker.setCurrentMinute(aMinute);
        clockTimePicker.setIs24HourView(true);
        // Attached only after the picker has been seeded, so the setup calls above cannot
        // overwrite hour and aMinute through this listener.
        clockTimePicker.setOnTimeChangedListener(clockTimePickerListener);

        checksLayout = (LinearLayout) findViewById(R.id.layout_check_group);
        typeRadioGroup = (RadioGroup) findViewById(R.id.radio_group_alarm_type);
        onceButton = (RadioButton) findViewById(R.id.radio_button_once);
        workButton = (RadioButton) findViewById(R.id.radio_button_work_day);
        everyButton = (RadioButton) findViewById(R.id.radio_button_every_day);
        defineButton = (RadioButton) findViewById(R.id.radio_button_define);
        radioButtons = new ArrayList<RadioButton>();
        radioButtons.add(onceButton);
        radioButtons.add(workButton);
        radioButtons.add(everyButton);
        radioButtons.add(defineButton);

        // A stored type outside 0–3 leaves no button checked and the weekday row at its layout
        // default visibility.
        switch (type) {
        case 0:
            onceButton.setChecked(true);
            // INVISIBLE rather than GONE keeps the row's space, so the layout does not jump when
            // the custom type is toggled.
            checksLayout.setVisibility(View.INVISIBLE);
            break;

        case 1:
            workButton.setChecked(true);
            checksLayout.setVisibility(View.INVISIBLE);
            break;

        case 2:
            everyButton.setChecked(true);
            checksLayout.setVisibility(View.INVISIBLE);
            break;

        case 3:
            defineButton.setChecked(true);
            checksLayout.setVisibility(View.VISIBLE);
            break;

        default:
            break;
        }

        typeRadioGroup.setOnCheckedChangeListener(typeGroupListener);

        setupCheckBoxes();

        leftButton = (ImageButton) findViewById(R.id.image_button_left);
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves without touching SettingManager, so every edit made on this screen is
                // dropped.
                finish();
            }
        });

        rightButton = (ImageButton) findViewById(R.id.image_button_right);
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Repacks in the same bit layout as onCreate; hour 0–23 and minute 0–59 from the
                // picker fit in one byte each, so fields cannot spill into each other.
                clockStateHHMM = (state << 16) | (hour << 8) | aMinute;
                format = (type << 8) | other;
                SettingManager.getInstance().setClockStateHHMM(clockStateHHMM);
                SettingManager.getInstance().setClockFormat(format);
                // Both values are saved before the broadcast is sent and the activity finishes.
                Intent intent = new Intent(MainActivity.MAIN_OTHER_SEND_ACTION);
                intent.putExtra(MainActivity.MAIN_OTHER_SEND_EXTRA_VALUE, DataHelper.hexStringForClockStateHHMM());
                sendBroadcast(intent);
                finish();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_alarm_setting, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Normalises the toggle to exactly 1 or 0, the only state values this screen writes.
     */
    private View.OnClickListener stateToggleButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            boolean isChecked = stateToggleButton.isChecked();
            if (isChecked) {
                state = 1;
            } else {
                state = 0;
            }
        }
    };

    /**
     * Keeps hour and aMinute in step with the picker, since the confirm button reads the fields
     * and not the picker itself.
     */
    private TimePicker.OnTimeChangedListener clockTimePickerListener = new TimePicker.OnTimeChangedListener() {
        @Override
        public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
            hour = hourOfDay;
            aMinute = minute;
        }
    };

    /**
     * Builds the weekday list Monday to Sunday so list index equals bit index in other. Example:
     * other = 0x41 ticks Monday (bit 0) and Sunday (bit 6).
     */
    private void setupCheckBoxes() {
        defineCheckboxes = new ArrayList<CheckBox>();
        CheckBox monBox = (CheckBox) findViewById(R.id.check_box_mon);
        CheckBox tueBox = (CheckBox) findViewById(R.id.check_box_tue);
        CheckBox wedBox = (CheckBox) findViewById(R.id.check_box_wed);
        CheckBox thuBox = (CheckBox) findViewById(R.id.check_box_thu);
        CheckBox friBox = (CheckBox) findViewById(R.id.check_box_fri);
        CheckBox satBox = (CheckBox) findViewById(R.id.check_box_sat);
        CheckBox sunBox = (CheckBox) findViewById(R.id.check_box_sun);
        defineCheckboxes.add(monBox);
        defineCheckboxes.add(tueBox);
        defineCheckboxes.add(wedBox);
        defineCheckboxes.add(thuBox);
        defineCheckboxes.add(friBox);
        defineCheckboxes.add(satBox);
        defineCheckboxes.add(sunBox);

        for (int i = 0; i < defineCheckboxes.size(); i++) {
            CheckBox box = defineCheckboxes.get(i);
            box.setTag(Integer.valueOf(i));
            int isSel = other >> i & 0x01;
            // Listener is attached after setChecked, so seeding the boxes does not flip bits in
            // other.
            box.setChecked(isSel > 0);
            box.setOnCheckedChangeListener(checksListener);
        }
    }

    /**
     * Flips the bit at the box's position with XOR instead of reading isChecked. Example: other
     * 0x01 and a change on Tuesday (index 1) gives 0x03.
     */
    private CompoundButton.OnCheckedChangeListener checksListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            int tag = defineCheckboxes.indexOf(buttonView);
            other = (1 << tag) ^ other;
        }
    };

    private RadioGroup.OnCheckedChangeListener typeGroupListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // Maps the checked id back to its list position; an id that is not one of the four
            // buttons yields -1, which also hides the weekday row.
            RadioButton rb = (RadioButton) findViewById(checkedId);
            int aIndex = radioButtons.indexOf(rb);
            type = aIndex;
            if (type == 3) {
                checksLayout.setVisibility(View.VISIBLE);
            } else {
                checksLayout.setVisibility(View.INVISIBLE);
            }
        }
    };

}
