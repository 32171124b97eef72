/*
 * Screen for entering height and weight in metric or imperial units. updateUnitTag fills both
 * fields from the metric values in SettingManager, converting them when imperial is chosen. The
 * unit toggle stores the chosen system and refills the fields. The right button runs
 * checkEditTextValue, which converts imperial input, checks ranges, saves and broadcasts
 * ACTION_USER_INFO_SAVED. Only when that succeeds is the calorie coefficient broadcast to
 * MainActivity and the screen closed.
 */
package com.calmero.maginawin.calmero;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.util.Locale;

public class UserInfoActivity extends Activity {

	/**
	 * Sent with no extras after each successful save of height and weight.
	 */
	public static final String ACTION_USER_INFO_SAVED = "a6watch.ACTION_USER_INFO_SAVED";
	
	private TextView titleTextView;
	private ImageButton leftButton;
	private ImageButton rightButton;
	
	private TextView heightTitleTextView;
	private TextView weightTitleTextView;
	
	private TextView heightUnitTextView;
	private TextView weightUnitTextView;
	
	private EditText heightEditText;
	private EditText weightEditText;
	
	private SettingManager settingManager;
	
	private ToggleButton unitToggleButton;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_info);
		
		settingManager = SettingManager.getInstance(this);
		
		setupTextOnCreate();
	}
	
	private void setupTextOnCreate(){
		titleTextView = (TextView) findViewById(R.id.text_view_title);
		titleTextView.setText(R.string.user_info);
		
		leftButton = (ImageButton) findViewById(R.id.image_button_left);
		leftButton.setOnClickListener(new View.OnClickListener() {
	       	 
            @Override
            public void onClick(View v) {
            	// Closes without saving, so any edits in the fields are dropped.
            	UserInfoActivity.this.finish();
            }
        });
		
		rightButton = (ImageButton) findViewById(R.id.image_button_right);
		rightButton.setOnClickListener(new View.OnClickListener() {
	       	 
            @Override
            public void onClick(View v) {
            	// On false the screen stays open; a range error has already shown a toast, while
            	// an empty field shows none.
            	if(checkEditTextValue() == true){
            		Intent intent = new Intent();
                 	intent.setAction(MainActivity.MAIN_OTHER_SEND_ACTION); // 声明BroadcastReceiver特定的Action
                 	// The coefficient is read only after checkEditTextValue has stored the new
                 	// height and weight, and is sent as converted by
                 	// DataHelper.hexStringForCalorieXishu.
                 	intent.putExtra(MainActivity.MAIN_OTHER_SEND_EXTRA_VALUE, DataHelper.hexStringForCalorieXishu(SettingManager.getInstance().getCalorieCoefficient()));
                 	sendBroadcast(intent);
            		
                	UserInfoActivity.this.finish();
            	}
            }
        });
		
		heightTitleTextView = (TextView) findViewById(R.id.text_view_height_title);
		
		weightTitleTextView = (TextView) findViewById(R.id.text_view_weight_title);
		
		heightUnitTextView = (TextView) findViewById(R.id.text_view_height_unit);
		
		weightUnitTextView = (TextView) findViewById(R.id.text_view_weight_unit);
		
		heightEditText = (EditText) findViewById(R.id.edit_text_height);
		
		weightEditText = (EditText) findViewById(R.id.edit_text_weight);
		
		unitToggleButton = (ToggleButton) findViewById(R.id.toggle_button_zhi);
		unitToggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The flag is stored before updateUnitTag reads it back. That refill rewrites both
				// fields from stored values, so unsaved typing is lost on a switch. Its setChecked
				// call passes the state the button already has, and CompoundButton does not notify
				// listeners when the state is unchanged, so this does not loop.
				SettingManager.getInstance().setIsYinzhi(isChecked);
				updateUnitTag();
			}
		});
		
		// Sets the units and values once at start from the stored settings.
		updateUnitTag();
	}
	
	private boolean checkEditTextValue(){
		boolean ret = true;
		
		boolean isYinzhi = settingManager.isYinzhi();
		
		String heightText = heightEditText.getText().toString();
		String weightText = weightEditText.getText().toString();
		
		// An empty field fails here without a toast.
		if(heightText.length() < 1 || weightText.length() < 1){
			ret = false;
		} else {
			float height = Float.parseFloat(heightText);
			float weight = Float.parseFloat(weightText);
			// Imperial input is converted to metric and rounded before the range check: 5.5 ft ×
			// 30.48 = 167.64 cm gives 168, 150 lb × 0.4536 = 68.04 kg gives 68.
			if(isYinzhi == true){
				height = Math.round(height * 30.48f);
				weight = Math.round(weight * 0.4536f);
			}
			
			// Both bounds are inclusive and metric: 30–260 cm, then 5–350 kg. Height is checked
			// first, so at most one toast shows.
			if(height < 30f || height > 260f){
				Toast.makeText(this, this.getResources().getString(R.string.h_err), Toast.LENGTH_SHORT).show();
				ret = false;
			} else if(weight < 5 || weight > 350){
				Toast.makeText(this, this.getResources().getString(R.string.w_err), Toast.LENGTH_SHORT).show();
				ret = false;
			} else {
				// The cast truncates metric input, so 167.6 cm is stored as 167.
				settingManager.setHeight((int)height);
				settingManager.setWeight((int)weight);
				
				Intent intent = new Intent(ACTION_USER_INFO_SAVED);
				this.sendBroadcast(intent);
			}
		}
		
		return ret;
	}
	
	private void updateUnitTag(){
		boolean isYinzhi = SettingManager.getInstance().isYinzhi();
		if(isYinzhi == true){
			unitToggleButton.setChecked(true);
			
			heightUnitTextView.setText(this.getResources().getString(R.string.feet));
			weightUnitTextView.setText(this.getResources().getString(R.string.lb));
			
			// Converted from stored metric with the factors that saving uses, and written with the
			// point that parseFloat reads: 170 cm / 30.48 = 5.58 ft, 70 kg / 0.4536 = 154.32 lb.
			float heightFeet = settingManager.getHeight() / 30.48f;
			float weightPounds = settingManager.getWeight() / 0.4536f;
			heightEditText.setText(String.format(Locale.US, "%.2f", heightFeet));
			weightEditText.setText(String.format(Locale.US, "%.2f", weightPounds));
		} else {
			unitToggleButton.setChecked(false);
			
			heightUnitTextView.setText(this.getResources().getString(R.string.cm));
			weightUnitTextView.setText(this.getResources().getString(R.string.kg));
			
			int height = settingManager.getHeight();
			int weight = settingManager.getWeight();
			// Stored metric values are integers and are shown without decimals.
			heightEditText.setText(String.valueOf(height));
			weightEditText.setText(String.valueOf(weight));
		}
	}
}
