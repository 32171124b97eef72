/*
 * Charts step history by day, month or year and fills the total labels when the chart calls
 * didUpdateTotalSteps. The shared selectIndex (0 day, 1 month, 2 year) ties the parts together:
 * selectButtonIndex sets it and resets dateText to today in that mode's format. The minus and add
 * buttons step the date by one unit of the same mode, and updateChartViewDatas then reads dateText
 * and runs the matching history query. Each user action first shows a spinner, which a delayed
 * task on mHandler dismisses after 500 ms.
 */
package com.calmero.maginawin.calmero;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.calmero.maginawin.calmero.ChartView.ChartViewData;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Shows step history as a chart by day, month or year, and fills the steps, calorie and distance
 * totals when the chart reports the step total.
 */
public class StepsRecordActivity extends Activity implements CharViewObserver {
	
	/**
	 * Draws the chart and is given this activity as its observer, so drawing new data leads to
	 * didUpdateTotalSteps.
	 */
	private ChartView chartView;
	/**
	 * The spinner currently on screen; showProgressDialog replaces it on every call.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Created in onCreate on the main thread, so the delayed dismissal also runs on the main
	 * thread.
	 */
	private Handler mHandler;
	
	private Button dayButton;
	/**
	 * Each format matches one mode (day, month, year), so dateText always holds text that
	 * MyDateTools.changeDateString and the history queries can parse for the current selectIndex.
	 */
	private DateFormat dftyyyymmdd;
	private Button monthButton;
	private DateFormat dftyyyymm;
	private Button yearButton;
	private DateFormat dftyyyy;
	
	private ImageButton leftButton;
	private ImageButton rightButton;
	private TextView dateText;
	
	private Button minusButton;
	private Button addButton;
	
	private TextView stepsTextView;
	private TextView consumeTextView;
	private TextView distTextView;
	
	/**
	 * 0 is day, 1 is month, 2 is year. It starts at 0, which matches the day chart drawn in
	 * onCreate.
	 */
	private int selectIndex = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_steps_record);
		
		mHandler = new Handler();
		
		dftyyyymmdd = new SimpleDateFormat("yyyy-MM-dd");
		dftyyyymm = new SimpleDateFormat("yyyy-MM");
		dftyyyy = new SimpleDateFormat("yyyy");
		
		chartView = (ChartView) findViewById(R.id.chart_view_steps);
		chartView.setObserver(this);
		
		dateText = (TextView) findViewById(R.id.text_view_date);
		stepsTextView = (TextView) findViewById(R.id.text_view_steps);
		consumeTextView = (TextView) findViewById(R.id.text_view_consume);
		distTextView = (TextView) findViewById(R.id.text_view_dist);
		
		// This listener field is already set at this point, because field initializers run when
		// the object is built, before onCreate.
		setupDayMonthYearButton();
		
		minusButton = (Button) findViewById(R.id.button_minus_date);
		addButton = (Button) findViewById(R.id.button_add_date);
        minusButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                // A rapid repeat tap is dropped before the spinner shows, so the date moves only
                // once.
                if (ButtonUtils.isFastClick()) {
                    return;
                }

                showProgressDialog();
                String dateStr = dateText.getText().toString();
                try {
                    // The first argument to changeDateString is the mode and the second is the
                    // step. For example, in day mode "2020-03-01" becomes "2020-02-29".
                    switch (selectIndex) {
                    case 0:
                        dateStr = MyDateTools.changeDateString(0, -1, dateStr);
                        dateText.setText(dateStr);
                        break;

                    case 1:

                        dateStr = MyDateTools.changeDateString(1, -1, dateStr);
                        dateText.setText(dateStr);
                        break;

                    case 2:
                        dateStr = MyDateTools.changeDateString(2, -1, dateStr);
                        dateText.setText(dateStr);

                        break;
                    }

                } catch (Exception e) {
                }

                updateChartViewDatas();

            }

        });

        addButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                if (ButtonUtils.isFastClick()) {
                    return;
                }
                showProgressDialog();
                String dateStr = dateText.getText().toString();
                try {
                    switch (selectIndex) {
                    case 0:
                        // Moves forward one day. Month and year mode below step the same way in
                        // their own units.
                        dateStr = MyDateTools.changeDateString(0, 1, dateStr);
                        dateText.setText(dateStr);
                        break;

                    case 1:
                        // 月份加一个月
                        dateStr = MyDateTools.changeDateString(1, 1, dateStr);
                        dateText.setText(dateStr);
                        break;
                    case 2:
                        // 年份加一年
                        dateStr = MyDateTools.changeDateString(2, 1, dateStr);
                        dateText.setText(dateStr);
                        break;
                    }

                } catch (Exception e) {

                }

                updateChartViewDatas();
            }

        });

		leftButton = (ImageButton) findViewById(R.id.image_button_left);
		rightButton = (ImageButton) findViewById(R.id.image_button_right);

		leftButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				StepsRecordActivity.this.finish();

			}
		});

		rightButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

			}
		});

		// Starts in day mode with today's date, repeating the day branch of updateChartViewDatas
		// directly.
		SimpleDateFormat dft = new SimpleDateFormat("yyyy-MM-dd");
        String dftStr = dft.format(Calendar.getInstance().getTime());
        dateText.setText(dftStr);

        // Day mode labels the x axis only at hours 0, 12 and 23, whatever the number of values.
        ArrayList<String> xStrs = new ArrayList<String>();
        xStrs.add("0");
        xStrs.add("12");
        xStrs.add("23");

        String dateStr = dateText.getText().toString();

        try {
            ArrayList<Float> values = MyDataManager.getInstance()
                    .selectDayHistory(dateStr, true);
            ChartViewData datas = new ChartViewData(MyDateTools.STEPS_MAX_2_MIN,
                    xStrs, values);
            chartView.updateView(datas);
        } catch (Exception e) {

        } 

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_steps_record, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();

		// noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) {
			// The settings item is consumed but does nothing.
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	private void setupDayMonthYearButton() {
		dayButton = (Button) findViewById(R.id.button_day);
		// The tags are the mode indexes that indexbuttonListener reads back through getTag.
		dayButton.setTag(0);

		monthButton = (Button) findViewById(R.id.button_month);
		monthButton.setTag(1);

		yearButton = (Button) findViewById(R.id.button_year);
		yearButton.setTag(2);

		dayButton.setOnClickListener(indexbuttonListener);
		monthButton.setOnClickListener(indexbuttonListener);
		yearButton.setOnClickListener(indexbuttonListener);		
	}
	
	private OnClickListener indexbuttonListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
		    
            if (ButtonUtils.isFastClick()) {
                return;
            }

			// Unboxes the Integer tag that setupDayMonthYearButton set, so it only works for the
			// three buttons tagged there.
			int index = (Integer) v.getTag();
			
			selectButtonIndex(index);
		}
	};
	
	private void selectButtonIndex(int index){
		showProgressDialog();
		// Keeps the index within 0 to 2. The tags are already 0 to 2, so it does not change them.
		selectIndex = index % 3;
		switch (selectIndex) {
		case 0:

			// The selected mode's button turns orange and the other two turn blue.
			dayButton.setBackgroundResource(android.R.color.holo_orange_dark);
			monthButton.setBackgroundResource(android.R.color.holo_blue_light);
			yearButton.setBackgroundResource(android.R.color.holo_blue_light);

			Calendar calendar = Calendar.getInstance();

			String nowStr = dftyyyymmdd.format(calendar.getTime());
			// Switching modes always goes back to today, so any date picked with minus or add is
			// dropped.
			dateText.setText(nowStr);

			break;

		case 1:

			dayButton.setBackgroundResource(android.R.color.holo_blue_light);
			monthButton.setBackgroundResource(android.R.color.holo_orange_dark);
			yearButton.setBackgroundResource(android.R.color.holo_blue_light);

			calendar = Calendar.getInstance();

			nowStr = dftyyyymm.format(calendar.getTime());
			dateText.setText(nowStr);

			break;

		case 2:

			dayButton.setBackgroundResource(android.R.color.holo_blue_light);
			monthButton.setBackgroundResource(android.R.color.holo_blue_light);
			yearButton.setBackgroundResource(android.R.color.holo_orange_dark);

			calendar = Calendar.getInstance();

			nowStr = dftyyyy.format(calendar.getTime());
			dateText.setText(nowStr);

			break;
		}
		
		updateChartViewDatas();
	}
	
	private void updateChartViewDatas() {

		String dateStr = dateText.getText().toString();

		// Each branch pairs a query with a y-axis constant from MyDateTools and three x-axis
		// labels.
		switch (selectIndex) {
		case 0:

			ArrayList<String> xStrs = new ArrayList<String>();
			xStrs.add("0");
			xStrs.add("12");
			xStrs.add("23");

			try {
				ArrayList<Float> values = MyDataManager.getInstance()
						.selectDayHistory(dateStr, true);
				ChartViewData datas = new ChartViewData(
						MyDateTools.STEPS_MAX_2_MIN, xStrs, values);

				chartView.updateView(datas);

			} catch (Exception e) {

			}

			break;

		case 1:

			ArrayList<Float> values = MyDataManager.getInstance()
					.selectMonthHistory(dateStr, true);

			xStrs = new ArrayList<String>();
			xStrs.add("1");
			// The labels follow the number of values returned. For example, 31 values give "1",
			// "15" and "31" through integer halving.
			xStrs.add(String.valueOf(values.size() / 2));
			xStrs.add(String.valueOf(values.size()));

			ChartViewData datas = new ChartViewData(
					MyDateTools.STEPS_MAX_DAY, xStrs, values);
			chartView.updateView(datas);

			break;

		case 2:

			// Year mode always labels months 1, 6 and 12.
			xStrs = new ArrayList<String>();
			xStrs.add("1");
			xStrs.add("6");
			xStrs.add("12");

			values = MyDataManager.getInstance().selectYearHistory(dateStr,
					true);

			datas = new ChartViewData(MyDateTools.STEPS_MAX_MONTH, xStrs, values);
			chartView.updateView(datas);

			break;
		}

	}

	@Override
	public void didUpdateTotalSteps(float totalSteps) {

		// The float total is cut to a whole number for display. For example, 8123.7 is shown as
		// "8123".
		stepsTextView.setText(String.format("%d", (int) totalSteps));


		// Scales the setting coefficient by thousands of steps. For example, coefficient 50 and
		// 8000 steps give 400.00.
		float calorie = SettingManager.getInstance()
				.getCalorieCoefficient() * totalSteps / 1000.0f;
		consumeTextView.setText(String.format("%.2f", calorie));

		// Multiplies the height setting by the steps and a fixed factor. For example, 170 and 8000
		// steps give 5.848, shown as "5.85".
		float dist = SettingManager.getInstance().getHeight() * totalSteps * 0.0000043f;
		distTextView.setText(String.format("%.2f", dist));


	}

	private void showProgressDialog() {

		// Closes a spinner that is still visible so that two do not stack.
		if (progressDialog != null && progressDialog.isShowing()) {

			progressDialog.dismiss();
		}

		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getResources().getString(R.string.show_loading));
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// Not cancelable, so the spinner stays until the timed dismissal below.
		progressDialog.setCancelable(false);
		progressDialog.show();

		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				// Reads the field when it runs, not when it was posted. After two quick calls, the
				// first task closes the newer dialog.
				progressDialog.dismiss();
			}
		}, 500);

	}

}
