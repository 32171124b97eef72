/*
 * Test screen for the device link. It registers itself as a data observer on MyUsbDeviceManager.
 * The send button runs syncAllData on a new thread, and the fetch button requests the number typed
 * in the field. Each observer callback turns its result into a Message code (0 start failed, 1
 * start ok, 2 fetched value, 3 sync success, 4 sent value). TestDataHandler reads these codes and
 * writes the matching text into messageText.
 */
package com.calmero.maginawin.calmero;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.ref.WeakReference;

public class TestDataActivity extends Activity implements IUsbManagerDataObs {

	/**
	 * Built in onCreate, so it is bound to the main thread's looper, and each callback's text
	 * update happens there.
	 */
	private TestDataHandler mHandler;
	private EditText sendText;
	private EditText fetchText;
	private Button sendButton;
	private Button fetchButton;
	private TextView messageText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_test_data);

		sendText = (EditText) findViewById(R.id.edit_text_send);
		fetchText = (EditText) findViewById(R.id.edit_text_get);
		sendButton = (Button) findViewById(R.id.button_send);
		fetchButton = (Button) findViewById(R.id.button_get);

		messageText = (TextView) findViewById(R.id.text_view_message);

		sendButton.setOnClickListener(sendListener);
		fetchButton.setOnClickListener(fetchListener);

		mHandler = new TestDataHandler(this);

		// The activity joins the shared observer list, so its callbacks come from the device
		// manager and are routed through mHandler. The first call sets the manager up.
		MyUsbDeviceManager.getInstance(getApplicationContext()).getDataObservers().add(this);
	}


	private View.OnClickListener sendListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			// Runs syncAllData on its own thread, off the main thread. Each tap starts another
			// thread.
			Thread tt = new Thread(new Runnable() {

				@Override
				public void run() {
					
					MyUsbDeviceManager.getInstance().syncAllData();
					
				}
			});
			
			tt.start();

		}
	};

	private View.OnClickListener fetchListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			// Empty or non-numeric text makes parseInt throw NumberFormatException, and nothing is
			// fetched.
			try {
				MyUsbDeviceManager
						.getInstance()
						.getFromDevice(
								Integer.parseInt(fetchText.getText().toString()));
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Lets the static handler reach the view through its weak reference.
	 */
	public TextView getMessageText() {
		return messageText;
	}

	@Override
	public void didSendToUsbDevice(boolean isSuccess, String sendValue) {

		Message message = new Message();
		Bundle bundle = new Bundle();
		bundle.putString("Value", sendValue);
		message.setData(bundle);
		// Code 4 makes the handler show "Send " followed by the value.
		message.what = 4;
		mHandler.sendMessage(message);

	}

	@Override
	public void didFetchFromUsbDevice(boolean isSuccess, int fetchLength,
			String fetchValue) {

		Bundle bundle = new Bundle();
		// Success and length are packed as well, but the handler reads only "Value" for code 2.
		bundle.putBoolean("IsSuccess", isSuccess);
		bundle.putInt("Length", fetchLength);
		bundle.putString("Value", fetchValue);
		Message message = new Message();
		message.setData(bundle);
		message.what = 2;
		
		// records of 128 hex chars: 8 chars start seconds, then 30 values of 4 chars
		for (int i = 0; i < fetchValue.length() / 128; i++) {
			
			String item = fetchValue.substring(i*128, (i+1)*128);
			
			long seconds = Long.parseLong(item.substring(0, 8), 16);
			
			MyData myData = new MyData();
			
			for (int j = 0; j < 30; j++) {
				// Value j is stamped 120 seconds after the previous one. Value 29 is at seconds +
				// 3480 and takes characters 124 to 128.
				String dateSS = MyDateTools.getInstance().dateStringFromReceivedSeconds(j * 120 + seconds);
				int steps = Integer.parseInt(
						item.substring(j * 4 + 8, (j + 1) * 4 + 8), 16);
				
				myData.setDate(dateSS);
			}
		}

		mHandler.sendMessage(message);

	}

	@Override
	public void didSyncAllStart(boolean isStarted) {
		if (isStarted) {
			// Code 1 means the sync started and code 0 means it failed to start.
			mHandler.sendEmptyMessage(1);
		} else {
			mHandler.sendEmptyMessage(0);
		}
	}

	@Override
	public void didSyncAllCompletion(boolean isSuccess) {
		// A failed sync sends no message, so the screen keeps its last text.
		if (isSuccess) {
			mHandler.sendEmptyMessage(3);
		}
	}

	static class TestDataHandler extends Handler {

		/**
		 * A weak reference, so queued messages do not keep a closed activity alive.
		 */
		WeakReference<TestDataActivity> _activity;

		public TestDataHandler(TestDataActivity activity) {

			_activity = new WeakReference<TestDataActivity>(activity);

		}

		@Override
		public void handleMessage(Message msg) {

			super.handleMessage(msg);

			TestDataActivity activity = _activity.get();

			switch (msg.what) {
			case 0:

				activity.getMessageText().setText("Sync start failure");

				break;

			case 1:

				activity.getMessageText().setText("Sync start success");

				break;
			case 2:

				// For code 2 only the fetched string is shown.
				String value = msg.getData().getString("Value");

				activity.getMessageText().setText(value);

				break;
			case 3:
				activity.getMessageText().setText("Sync all success");

				break;

			case 4:

				String sentValue = msg.getData().getString("Value");
				activity.getMessageText().setText("Send " + sentValue);

				break;
			}

		}

	}

}
