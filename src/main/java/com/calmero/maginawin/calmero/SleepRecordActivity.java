/*
 * Shows a sleep history chart for a day, a month or a year, along with summary hours for the
 * chosen date. selectIndex (0 day, 1 month, 2 year) is the shared state. It picks the date format
 * of the label, the step unit for the previous and next buttons, the history query, and the
 * chart's axis labels. Every change to the date or the mode ends in updateChartViewDatas, which
 * reads the date back from the dateText label and passes the queried rows to chartSleepView. This
 * activity registers itself as the chart's observer, and didUpdateChartSleepViewData fills the
 * summary labels from the minute totals it receives.
 */
package com.calmero.maginawin.calmero;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class SleepRecordActivity extends Activity implements ChartSleepViewObserver
{
    /**
     * Formats for the label text in day, month and year mode. The label text is the only record of
     * the selected date, and it is parsed again by the step buttons and by updateChartViewDatas.
     */
    private DateFormat dftyyyymmdd;
    private DateFormat dftyyyymm;
    private DateFormat dftyyyy;

    private TextView totalTextView;
    private TextView deepTextView;
    private TextView lightTextView;

    private TextView sleepTag;
    private TextView deepTag;
    private TextView lightTag;

    private ChartSleepView chartSleepView;
    private Button dayButton;
    private Button monthButton;
    private Button yearButton;

    /**
     * Starts at 0 (day), which matches onCreate putting a yyyy-MM-dd date in the label.
     */
    private int selectIndex = 0;

    private TextView dateText;
    private Button addButton;
    private Button minusButton;

    private ImageButton leftButton;

    private ProgressDialog progressDialog;
    private Handler mHandler;

    /**
     * Shared by the day, month and year buttons. The tag set in setupDayMonthYearButton becomes
     * the mode index, and a tap is dropped while ButtonUtils.isFastClick reports true.
     */
    private View.OnClickListener indexbuttonListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if( !ButtonUtils.isFastClick() )
            {
                Integer tag = (Integer) v.getTag();
                selectButtonIndex(tag);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sleep_record);
        mHandler = new Handler();
        dftyyyymmdd = new SimpleDateFormat("yyyy-MM-dd");
        dftyyyymm = new SimpleDateFormat("yyyy-MM");
        dftyyyy = new SimpleDateFormat("yyyy");

        totalTextView = (TextView) findViewById(R.id.text_view_sleep_total);
        deepTextView = (TextView) findViewById(R.id.text_view_deep_sleep);
        lightTextView = (TextView) findViewById(R.id.text_view_light_sleep);

        sleepTag = (TextView) findViewById(R.id.text_view_tag_sleep);
        deepTag = (TextView) findViewById(R.id.text_view_tag_deep);
        lightTag = (TextView) findViewById(R.id.text_view_tag_light);

        chartSleepView = (ChartSleepView) findViewById(R.id.chart_view_sleep);
        chartSleepView.setObserver(this);

        setupDayMonthYearButton();

        dateText = (TextView) findViewById(R.id.text_view_date);
        minusButton = (Button) findViewById(R.id.button_minus_date);
        addButton = (Button) findViewById(R.id.button_add_date);

        // Steps the date back one unit of the current mode; the first argument to changeDateString
        // equals selectIndex. If the label cannot be converted, the exception is swallowed and the
        // label stays unchanged, but the chart is still reloaded with the old date.
        minusButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if( !ButtonUtils.isFastClick() )
                {
                    // 显示对话框

                    showProgressDialog();
                    String dateStr = dateText.getText().toString();
                    try
                    {
                        switch (selectIndex)
                        {
                            case 0:
                            {
                                String dayStr = MyDateTools.changeDateString(0, -1, dateStr);
                                dateText.setText(dayStr);
                                break;
                            }
                            case 1:
                            {
                                String monthStr = MyDateTools.changeDateString(1, -1, dateStr);
                                dateText.setText(monthStr);
                                break;
                            }
                            case 2:
                            {
                                String yearStr = MyDateTools.changeDateString(2, -1, dateStr);
                                dateText.setText(yearStr);
                                break;
                            }
                        }
                    } catch (Exception e)
                    {
                    }
                    updateChartViewDatas();
                }
            }
        });

        // Mirrors the minus button with a step of +1, so in month mode it moves the label to the
        // next month and keeps the yyyy-MM format.
        addButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if( !ButtonUtils.isFastClick() )
                {
                    // 显示对话框
                    showProgressDialog();

                    String dateStr = dateText.getText().toString();
                    try
                    {
                        switch (selectIndex)
                        {
                            case 0:
                            {
                                String dayStr = MyDateTools.changeDateString(0, 1, dateStr);
                                dateText.setText(dayStr);
                                break;
                            }
                            case 1:
                            {
                                String monthStr = MyDateTools.changeDateString(1, 1, dateStr);
                                dateText.setText(monthStr);
                                break;
                            }
                            case 2:
                            {
                                String yearStr = MyDateTools.changeDateString(2, 1, dateStr);
                                dateText.setText(yearStr);
                                break;
                            }
                        }
                    } catch (Exception e)
                    {
                    }
                    updateChartViewDatas();
                }
            }
        });

        leftButton = (ImageButton) findViewById(R.id.image_button_left);
        leftButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });

        // Sets the first label to today in day format, matching the initial selectIndex, so the
        // first chart load below is a day query.
        SimpleDateFormat dft = new SimpleDateFormat("yyyy-MM-dd");
        String dftStr = dft.format(Calendar.getInstance().getTime());
        dateText.setText(dftStr);

        updateChartViewDatas();
    }

    private void setupDayMonthYearButton()
    {
        // Tags 0, 1 and 2 are the mode indexes that indexbuttonListener passes to
        // selectButtonIndex.
        dayButton = (Button) findViewById(R.id.button_day);
        dayButton.setTag(0);
        monthButton = (Button) findViewById(R.id.button_month);
        monthButton.setTag(1);
        yearButton = (Button) findViewById(R.id.button_year);
        yearButton.setTag(2);

        dayButton.setOnClickListener(indexbuttonListener);
        monthButton.setOnClickListener(indexbuttonListener);
        yearButton.setOnClickListener(indexbuttonListener);
    }

    /**
     * Switches the mode. It highlights the chosen button in orange and the other two in blue,
     * resets the label to the current date in that mode's format, and reloads the chart. Any step
     * the user made before switching is discarded.
     */
    private void selectButtonIndex(int index)
    {
        // 显示对话框

        showProgressDialog();

        // index % 3 keeps the mode in 0..2; the tags are already 0, 1 and 2.
        selectIndex = index%3;
        String nowStr;
        Calendar calendar;

        switch (selectIndex)
        {
            case 0://日

            {
                dayButton.setBackgroundResource(android.R.color.holo_orange_dark);
                monthButton.setBackgroundResource(android.R.color.holo_blue_light);
                yearButton.setBackgroundResource(android.R.color.holo_blue_light);

                calendar = Calendar.getInstance();
                nowStr = dftyyyymmdd.format(calendar.getTime());
                dateText.setText(nowStr);
                break;
            }
            case 1://月

            {
                dayButton.setBackgroundResource(android.R.color.holo_blue_light);
                monthButton.setBackgroundResource(android.R.color.holo_orange_dark);
                yearButton.setBackgroundResource(android.R.color.holo_blue_light);

                calendar = Calendar.getInstance();
                nowStr = dftyyyymm.format(calendar.getTime());
                dateText.setText(nowStr);
                break;
            }
            case 2://年

            {
                dayButton.setBackgroundResource(android.R.color.holo_blue_light);
                monthButton.setBackgroundResource(android.R.color.holo_blue_light);
                yearButton.setBackgroundResource(android.R.color.holo_orange_dark);

                calendar = Calendar.getInstance();
                nowStr = dftyyyy.format(calendar.getTime());
                dateText.setText(nowStr);

                break;
            }
        }
        updateChartViewDatas();
    }

    /**
     * Builds the chart from the label text and the current mode. Each mode passes the chart its
     * mode index and a start and end label for the axis.
     */
    private void updateChartViewDatas()
    {
        String dateStr = dateText.getText().toString();
        ArrayList<ChartSleepView.ChartSleepViewData> datas = null;
        switch (selectIndex)
        {
            case 0:
            {
                // The sleep window is packed into one int with a byte each for start hour, start
                // minute, wake hour and wake minute. For example, 0x161E070F unpacks to 22, 30, 7
                // and 15, which gives the labels "22:30" and "07:15".
                int hhmmhhmm = SettingManager.getInstance().getSleepHHMMHHMM();
                // The top byte is not masked, which works because hours below 128 leave the sign
                // bit clear.
                int shh = hhmmhhmm >> 24;
                int smm = (hhmmhhmm >> 16) & 0x00ff;
                int ehh = (hhmmhhmm >> 8) & 0x000000ff;
                int emm = hhmmhhmm & 0x000000ff;
                String shhStr = String.format("%02d", shh);
                String smmStr = String.format("%02d", smm);
                String ehhStr = String.format("%02d", ehh);
                String emmStr = String.format("%02d", emm);
                datas = MyDataManager.getInstance().selectDaySleepHistory(dateStr);
                chartSleepView.updateChartSleepView(datas, 0, shhStr + ":" + smmStr, ehhStr + ":" + emmStr);
                break;
            }
            case 1:
            {
                // Finds how many days the month has, for the axis end. If parsing fails, the
                // calendar stays at the current month. February in a non-leap year gives 28, so
                // the axis runs from "1" to "28".
                SimpleDateFormat dft = new SimpleDateFormat("yyyy-MM", Locale.getDefault());
                Calendar calendar = Calendar.getInstance();
                try
                {
                    Date aDate = dft.parse(dateStr);
                    calendar.setTime(aDate);
                } catch (Exception e)
                {

                }
                int count = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
                datas = MyDataManager.getInstance().selectMonthSleepHistory(dateStr);
                chartSleepView.updateChartSleepView(datas, 1, String.valueOf(1), String.valueOf(count));
                break;
            }
            case 2:
            {
                // The year axis always runs over months "1" to "12".
                datas = MyDataManager.getInstance().selectYearSleepHistory(dateStr);
                chartSleepView.updateChartSleepView(datas, 2, String.valueOf(1), String.valueOf(12));
                break;
            }
        }

    }

    /**
     * Fills the total, deep and light labels from the chart's minute totals as hours with two
     * decimals. The method for turning minutes into hours depends on the mode.
     */
    @Override
    public void didUpdateChartSleepViewData(int lightSleepMinutes, int deepSleepMinutes, int awakeSleepMinutes)
    {
        updateSleepTag();
        switch (selectIndex)
        {
            case 0:
            {
                // Day mode does not use deepSleepMinutes. Deep sleep is the target minus light and
                // awake minutes, and the total is the target minus awake minutes. With a target of
                // 480, light 200 and awake 30, this gives deep "4.17", total "7.50" and light
                // "3.33".
                int target = SettingManager.getInstance().getTargetSleepMinutes();
                int deepM = target - lightSleepMinutes - awakeSleepMinutes;
                deepTextView.setText(String.format("%.2f", deepM / 60.f));
                totalTextView.setText(String.format("%.2f", (target - (awakeSleepMinutes)) / 60.f));
                lightTextView.setText(String.format("%.2f", lightSleepMinutes / 60.f));
                break;
            }
            case 1:
            {
                // Month mode shows the summed light and deep minutes in hours; for example, 600
                // light and 300 deep minutes show total "15.00".
                int totalM = lightSleepMinutes + deepSleepMinutes;
                totalTextView.setText(String.format("%.2f", totalM / 60.f));
                deepTextView.setText(String.format("%.2f", deepSleepMinutes / 60.f));
                lightTextView.setText(String.format("%.2f", lightSleepMinutes / 60.f));
                break;
            }
            case 2:
            {
                int totalM = lightSleepMinutes + deepSleepMinutes;
                // Year mode divides the minutes by 22320 rather than 60, so 44640 minutes show as
                // "2.00".
                totalTextView.setText(String.format("%.2f", totalM / 22320.f));
                deepTextView.setText(String.format("%.2f", deepSleepMinutes / 22320.f));
                lightTextView.setText(String.format("%.2f", lightSleepMinutes / 22320.f));
                break;
            }
        }

    }

    public void updateSleepTag()
    {
        // Day mode uses the per-day captions. Month and year share the average captions, which
        // labels the values filled in didUpdateChartSleepViewData.
        switch (selectIndex)
        {
            case 0:
            {
                sleepTag.setText(getResources().getString(R.string.record_sleep_time));
                deepTag.setText(getResources().getString(R.string.record_sleep_deep));
                lightTag.setText(getResources().getString(R.string.record_sleep_light));
                break;
            }
            case 1:
            case 2:
            {
                sleepTag.setText(getResources().getString(R.string.record_avg_sleep));
                deepTag.setText(getResources().getString(R.string.record_avg_deep));
                lightTag.setText(getResources().getString(R.string.record_avg_light));
                break;
            }
        }
    }

    /**
     * Shows a non-cancelable spinner and first dismisses any dialog that is still showing. The
     * dialog is not tied to the query. It is closed on a fixed 500 ms timer posted to mHandler,
     * which was created on the UI thread in onCreate.
     */
    private void showProgressDialog()
    {
        if( progressDialog != null && progressDialog.isShowing() )
            progressDialog.dismiss();
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getResources().getString(R.string.show_loading));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        progressDialog.show();

        mHandler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                // Dismisses whichever dialog the field holds when the timer fires, then clears the
                // field so the next call starts a fresh one.
                progressDialog.dismiss();
                progressDialog = null;
            }
        }, 500);
    }

}
