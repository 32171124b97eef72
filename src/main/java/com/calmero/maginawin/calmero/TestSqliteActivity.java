/*
 * Test screen for the local data stores, driven by the date typed in the field. The insert button
 * shows the single hour record that selectHourUserInfo returns. The select button lists every
 * MyData row for that date. The delete button clears both the user info store and the MyData
 * store, then reports whether a lookup still finds a record. Each result replaces the text in
 * messageText.
 */
package com.calmero.maginawin.calmero;

import android.app.Activity;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.List;

public class TestSqliteActivity extends Activity {

	private EditText dateText;
	private EditText stepsText;
	private Button insertButton;
	private Button selectButton;
	private Button deleteButton;
	private TextView messageText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_test_sqlite);

		insertButton = (Button) findViewById(R.id.button_insert);
		selectButton = (Button) findViewById(R.id.button_select);
		deleteButton = (Button) findViewById(R.id.button_delete);

		dateText = (EditText) findViewById(R.id.edit_text_date);
		stepsText = (EditText) findViewById(R.id.edit_text_steps);

		messageText = (TextView) findViewById(R.id.text_view_message);
		// Makes messageText scroll, so long row lists from the select button stay readable.
		messageText.setMovementMethod(new ScrollingMovementMethod());

		insertButton.setOnClickListener(insertListener);
		selectButton.setOnClickListener(selectListener);
		deleteButton.setOnClickListener(deleteListener);

	}

	private View.OnClickListener insertListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			String date = dateText.getText().toString();

			// Despite the button's name, this only reads. It shows one record's steps, sleep
			// fields and step minutes for the typed date.
			UserInfo userInfo = MyDataManager.getInstance().selectHourUserInfo(
					date);

			messageText.setText(" " + userInfo.getDate() + "/ steps "
					+ userInfo.getSteps() + "/ deep "
					+ userInfo.getDeepSleep() + "/ light "
					+ userInfo.getLightSleep() + "/ awake "
					+ userInfo.getAwake() + " " + "minutes "
					+ userInfo.getStepMinutes() + "\n");

		}
	};

	private View.OnClickListener selectListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			String date = dateText.getText().toString();
			StringBuffer sb = new StringBuffer();
			
			// Each row's UserInfo is added as one line. If no rows match, the message becomes
			// empty.
			List<MyData> myDatas = MyDataManager.getInstance().selectAllMyData(date);

			for (MyData myData : myDatas) {
				UserInfo userInfo = myData.getUserInfo();
				sb.append(userInfo.getDate() + "; steps " + userInfo.getSteps()
						+ "; deep " + userInfo.getDeepSleep() + "; light "
						+ userInfo.getLightSleep() + "; awake "
						+ userInfo.getAwake() + "\n");
			}
			
			messageText.setText(sb.toString());

		}
	};

	private View.OnClickListener deleteListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			// Clears both stores, user info first and then MyData.
			UserInfoManager.getInstance().deleteAllUserInfo();
			
			MyDataManager.getInstance().deleteAllMyData();

			UserInfo data = UserInfoManager.getInstance().selectUserInfo(
					"2015");

			// "All removed" shows only when the lookup with the fixed key "2015" returns null.
			if (data == null) {
				messageText.setText("All removed");
			} else {
				messageText.setText("Havn't removed");
			}
		}
	};
}
