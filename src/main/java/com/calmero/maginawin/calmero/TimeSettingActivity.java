/*
 * Edits the 12/24-hour format and a time difference. Both are held in fields until the right
 * button is pressed. The right button saves them to SettingManager and broadcasts two hex strings
 * under MainActivity's send action: the format first, and the difference 1000 ms later. The
 * activity finishes only after the second broadcast. The left button closes the screen without
 * saving.
 */
package com.calmero.maginawin.calmero;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.ToggleButton;

public class TimeSettingActivity extends Activity {

	private ToggleButton timeShowButton;
	private TextView diffTextView;
	private SeekBar diffSeekBar;
	private ImageButton leftButton;
	private ImageButton rightButton;
	/**
	 * 1 when the toggle is checked, 2 when it is not. Only this value is saved, not the toggle
	 * itself.
	 */
	private int mTimeFormat;
	private int mTimeDiff;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_time_setting);
		
		mTimeFormat = SettingManager.getInstance().getTimeFormat();
		mTimeDiff = SettingManager.getInstance().getTimeDiff();
		
		timeShowButton = (ToggleButton) findViewById(R.id.toggle_button_12_24);
		// Any stored format other than 1 shows as unchecked.
		boolean checked = mTimeFormat == 1;
		timeShowButton.setChecked(checked);
		
		timeShowButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				boolean isChecked = timeShowButton.isChecked();
				
				if (isChecked) {
					mTimeFormat = 1;
				} else {
					mTimeFormat= 2;
				}
				
			}
		});
		
		diffTextView = (TextView) findViewById(R.id.text_view_diff);
		// Set before the seek listener is attached, so the first label comes from the stored
		// value.
		diffTextView.setText(String.valueOf(mTimeDiff));
		diffSeekBar = (SeekBar) findViewById(R.id.seek_bar_diff);
		// the seek bar is offset by 15 so that negative differences fit
		diffSeekBar.setProgress(mTimeDiff + 15);
		diffSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				
				if (fromUser) {
					
					// Reverses the offset. Progress 12 gives -3 and progress 15 gives 0.
					mTimeDiff = progress - 15;
				}
				
				// Runs even for changes made in code, but then mTimeDiff is unchanged and only the
				// label is refreshed.
				diffTextView.setText(String.valueOf(mTimeDiff));
			}
		});
		
		leftButton = (ImageButton) findViewById(R.id.image_button_left);
		leftButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
			    
			    finish();
				
			}
		});
		
		rightButton = (ImageButton) findViewById(R.id.image_button_right);
		rightButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Both values are saved before the two hex strings are built.
				SettingManager.getInstance().setTimeFormat(mTimeFormat);
				SettingManager.getInstance().setTimeDiff(mTimeDiff);
				
				Intent formatIntent = new Intent(
						MainActivity.MAIN_OTHER_SEND_ACTION);
				String stFor = DataHelper.hexStringForTimeFormat();
				formatIntent.putExtra(MainActivity.MAIN_OTHER_SEND_EXTRA_VALUE,
						stFor);
				sendBroadcast(formatIntent);
				
				// Uses a new Handler on the main thread. The screen stays open until the delayed
				// difference broadcast is sent.
				new Handler().postDelayed(new Runnable() {
					
					@Override
					public void run() {

						Intent diffIntent = new Intent(
								MainActivity.MAIN_OTHER_SEND_ACTION);
						String stFor = DataHelper.hexStringForTimeDiff();
						diffIntent.putExtra(MainActivity.MAIN_OTHER_SEND_EXTRA_VALUE,
								stFor);
						sendBroadcast(diffIntent);

						finish();
						
					}
				}, 1000);
			}
		});
		
	}
}
