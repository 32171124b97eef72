/*
 * Edits the stored value behind getWeidong with a seek bar and sends it to the device. The seek
 * bar position is the value minus 5, the text view mirrors filterCount, the left button leaves
 * without saving, and the right button saves through SettingManager, then broadcasts the frame
 * from hexStringForWeidong.
 */
package com.calmero.maginawin.calmero;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

public class FilterSettingActivity extends Activity {

    private SeekBar filterSeekBar;
    private TextView filterTextView;
    private ImageButton leftButton, rightButton;

    /**
     * Working copy of the value, saved only when the right button is tapped.
     */
    int filterCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filter_setting);

        filterCount = SettingManager.getInstance().getWeidong();

        filterSeekBar = (SeekBar) findViewById(R.id.seek_bar_filter);
        filterSeekBar.setProgress(filterCount - 5);
        // The listener is attached after setProgress, so that first call fires no callback before
        // filterTextView is assigned below.
        filterSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // Programmatic changes leave filterCount alone; user progress 3, for example,
                // gives 8.
                if (fromUser) {
                    filterCount = progress + 5;
                }

                filterTextView.setText(String.valueOf(filterCount));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        filterTextView = (TextView) findViewById(R.id.text_view_filter);
        filterTextView.setText(String.valueOf(filterCount));

        leftButton = (ImageButton) findViewById(R.id.image_button_left);
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // just finish
                finish();
            }
        });

        rightButton = (ImageButton) findViewById(R.id.image_button_right);
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Saving first matters because hexStringForWeidong reads the value back from
                // SettingManager and clamps it to 5..10.
                SettingManager.getInstance().setWeidong(filterCount);

                Intent intent = new Intent(MainActivity.MAIN_OTHER_SEND_ACTION);
                intent.putExtra(MainActivity.MAIN_OTHER_SEND_EXTRA_VALUE, DataHelper.hexStringForWeidong());
                sendBroadcast(intent);

                finish();
            }
        });

    }
}
