/*
 * Edits the daily step target. The field starts with the saved target. The right button validates
 * the entry through checkEditTextValue and closes the screen only when it was saved. The left
 * button closes the screen without saving.
 */
package com.calmero.maginawin.calmero;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

public class UnitSettingActivity extends Activity {

	private ImageButton leftButton;
	private ImageButton rightButton;
	private EditText targetEditText;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_unit_setting);
		
		targetEditText = (EditText) findViewById(R.id.edit_text_target);
		targetEditText.setFocusable(true);
		InputMethodManager imManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		// Toggles the soft keyboard as the screen opens.
		imManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
		targetEditText.setText(String.valueOf(SettingManager.getInstance()
				.getTargetSteps()));
		
		leftButton = (ImageButton) findViewById(R.id.image_button_left);
		leftButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				UnitSettingActivity.this.finish();
				
			}
		});
		rightButton = (ImageButton) findViewById(R.id.image_button_right);
		rightButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// On bad input the screen stays open with its toast so the user can correct the
				// value.
				boolean isRight = checkEditTextValue();
				if (isRight) {
					UnitSettingActivity.this.finish();
				}
				
			}
		});
	}

	private boolean checkEditTextValue() {

		String targetSteps = targetEditText.getText().toString();
		int targetStepsInt;
		try {
			targetStepsInt = Integer.parseInt(targetSteps);
		} catch (NumberFormatException e) {
			// empty or non-numeric input is treated as invalid
			targetStepsInt = 0;
		}
		// Zero, negatives, text that cannot be parsed and values too large for int (which parse to
		// the fallback 0) are all rejected. For example, "8000" is saved and "-5" is refused.
		if (targetStepsInt <= 0) {
			Toast.makeText(this, getResources().getString(R.string.tar_no_zero),
					Toast.LENGTH_SHORT).show();
			return false;
		} else {
			SettingManager.getInstance().setTargetSteps(targetStepsInt);
			return true;
		}

	}
}
