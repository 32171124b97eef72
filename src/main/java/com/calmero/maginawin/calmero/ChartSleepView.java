/*
 * Draws a sleep chart: two axes, three horizontal bands, and one column per sample whose meaning
 * depends on type (0 day, 1 week, 2 month). Each onDraw also totals light, deep and awake values
 * and passes them to the observer, so the observer fires on every redraw. updateChartSleepView
 * swaps data, type and the two time labels, then requests a redraw with postInvalidate. Null data
 * is replaced by one all-zero sample.
 */
package com.calmero.maginawin.calmero;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

/**
 * 睡眠状况 view
 */
public class ChartSleepView extends View {

    private ChartSleepViewObserver observer;

    private ArrayList<ChartSleepViewData> datas;
    // 边距
    private final float bottomMargin = 80.0f;
    /**
     * Inset of the plot area; the y labels sit in the left margin and the time labels in the
     * bottom margin.
     */
    private final float leftMargin   = 120.0f;
    private final float topMargin    = 40.0f;
    private final float rightMargin  = 40.0f;

    // 侧边分 3 个刻度
    private final float maxY   = 3;
    // 0  : 日睡眠/ 1: 周睡眠/ 2: 月睡眠
    int type = 0;
    // 左右相距的时间
    private String startTimeStr = "08:00";
    private String endTimeStr   = "22:00";

    public ChartSleepView(Context context) {
        super(context);
    }

    public ChartSleepView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // 没有数据时使用一条默认数据
        if (datas == null) {
            ChartSleepViewData data = new ChartSleepViewData();
            datas = new ArrayList<ChartSleepViewData>();
            datas.add(data);
        }
        float width = getWidth();
        float height = getHeight();
        // 框架尺寸
        float mainWidth = width - leftMargin - rightMargin;
        float mainHeight = height - topMargin - bottomMargin;
        // 每个刻度线之间的高度
        float perHeight = mainHeight / maxY;
        // 主色调
        canvas.drawColor(Color.TRANSPARENT);
        Paint mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setColor(Color.DKGRAY);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(2.0f);
        // 画左和底
        canvas.drawLine(leftMargin, height - bottomMargin, leftMargin + mainWidth, height - bottomMargin, mPaint);
        // The vertical axis starts at y 0, not at topMargin, so it reaches the top edge of the
        // view.
        canvas.drawLine(leftMargin, 0, leftMargin, height - bottomMargin, mPaint);
        mPaint.setStyle(Paint.Style.FILL);
        int lightSleepMinutes = 0, deepSleepMinutes = 0, awakeSleepMinutes = 0;
        // A non-null empty list skips all bars, leaving every total at 0; the observer is still
        // called with zeros.
        if (datas.size() > 0) {
            // 每个覆盖的矩形宽度
            float perWidth = mainWidth / datas.size();
            float bottomY = height - bottomMargin;
            switch (type) {
            case 0:
                mPaint.setColor(Color.parseColor("#ff192294"));
                // Base band one perHeight tall across the full width; samples that draw nothing
                // leave this band showing.
                canvas.drawRect(leftMargin, height - bottomMargin - perHeight, width - rightMargin, height - bottomMargin, mPaint);
                for (int i = 0; i < datas.size(); i++) {
                    ChartSleepViewData data = datas.get(i);
                    // Light is tested before awake, so a sample with both values is drawn and
                    // counted as light.
                    if (data.lightSleepMins > 0) {
                        mPaint.setColor(Color.parseColor("#ff118df0"));
                        float left = i * perWidth + leftMargin;
                        float top = height - bottomMargin - (2 * perHeight);
                        float right = (i + 1) * perWidth + leftMargin;
                        canvas.drawRect(left, top, right, bottomY, mPaint);
                        // Day mode adds a fixed 2 per sample to the matching total, not the
                        // sample's minute values.
                        lightSleepMinutes += 2;
                    } else if (data.awakeSleepMins > 0) {
                        mPaint.setColor(Color.parseColor("#fff79f24"));
                        float left = i * perWidth + leftMargin;
                        float top = height - bottomMargin - (perHeight * 3);
                        float right = (i + 1) * perWidth + leftMargin;
                        canvas.drawRect(left, top, right, bottomY, mPaint);
                        awakeSleepMinutes += 2;
                    } else {
                        deepSleepMinutes += 2;
                    }
                }
                break;

            // Week mode: column height is (deep + light) / 720 of the plot. Example: 480 minutes
            // gives val 1 − 0.667 = 0.333, so the column fills the lower two-thirds.
            case 1:
                mPaint.setColor(Color.parseColor("#ff118df0"));
                for (int i = 0; i < datas.size(); i++) {
                    ChartSleepViewData data = datas.get(i);
                    int totalMins = data.deepSleepMins + data.lightSleepMins;
                    // Totals above 720 make val negative, and the column then rises above
                    // topMargin.
                    float val = 1 - (totalMins / (12.0f * 60.0f));
                    float left = i * perWidth + leftMargin;
                    float top = topMargin + val * mainHeight;
                    float right = (i + 1) * perWidth + leftMargin;
                    canvas.drawRect(left, top, right, bottomY, mPaint);
                    lightSleepMinutes += data.getLightSleepMins();
                    deepSleepMinutes += data.getDeepSleepMins();
                }
                // Turns the week sums into per-sample averages using integer division; awake stays
                // 0 because this mode never adds to it.
                lightSleepMinutes /= datas.size();
                deepSleepMinutes /= datas.size();
                break;

            // Month mode scales against 31 × 720 = 22320 minutes and reports raw sums, not
            // averages.
            case 2:
                mPaint.setColor(Color.parseColor("#ff118df0"));
                for (int i = 0; i < datas.size(); i++) {
                    ChartSleepViewData data = datas.get(i);
                    int totalMins = data.deepSleepMins + data.lightSleepMins;
                    float val = 1 - totalMins / (31.0f * 12.0f * 60.0f);
                    float left = i * perWidth + leftMargin;
                    float top = topMargin + val * mainHeight;
                    float right = (i + 1) * perWidth + leftMargin;
                    canvas.drawRect(left, top, right, bottomY, mPaint);
                    lightSleepMinutes += data.getLightSleepMins();
                    deepSleepMinutes += data.getDeepSleepMins();
                }
                break;

            default:
                break;
            }
        }
        if (observer != null) {
            observer.didUpdateChartSleepViewData(lightSleepMinutes, deepSleepMinutes, awakeSleepMinutes);
        }
        // 画x轴线 3 等份灰色
        mPaint.setColor(Color.LTGRAY);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(1.0f);
        // Draws lines at topMargin, topMargin + perHeight and topMargin + 2·perHeight; the band
        // bottom is the axis drawn earlier.
        for (int i = 0; i < maxY; i++) {
            float startX = leftMargin;
            float startY = topMargin + (i * perHeight);
            float endX = width - rightMargin;
            float endY = topMargin + (i * perHeight);
            canvas.drawLine(startX, startY, endX, endY, mPaint);
        }
        // 画y轴值的灰色字符
        mPaint.setColor(Color.DKGRAY);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setTextSize(32.0f);
        String deepText = this.getResources().getString(R.string.re_deep);
        String lightText = this.getResources().getString(R.string.re_light);
        String awakeText = this.getResources().getString(R.string.re_awake);
        // Week mode labels the bands in hours 4/8/12, matching its 720-minute full scale; month
        // mode shows no band labels.
        if (type == 1) {
            deepText = "4";
            lightText = "8";
            awakeText = "12";
        } else if (type == 2) {
            deepText = "";
            lightText = "";
            awakeText = "";
        }
        // Right-aligns each label 8 px to the left of the vertical axis.
        float deepX = leftMargin - mPaint.measureText(deepText) - 8;
        float lightX = leftMargin - mPaint.measureText(lightText) - 8;
        float awakeX = leftMargin - mPaint.measureText(awakeText) - 8;
        // Each label's baseline sits on the top edge of its band.
        float deepY = height - 1.0f * perHeight - bottomMargin;
        float lightY = height - 2.0f * perHeight - bottomMargin;
        float awakeY = height - 3.0f * perHeight - bottomMargin;

        canvas.drawText(deepText, deepX, deepY, mPaint);
        canvas.drawText(lightText, lightX, lightY, mPaint);
        canvas.drawText(awakeText, awakeX, awakeY, mPaint);

        float startTimeX = leftMargin;
        // Both times sit 40 px below the axis: the start is left-aligned to the axis and the end
        // right-aligned to the plot edge.
        float startTimeY = height - bottomMargin + 40;
        float endTimeX = width - rightMargin - mPaint.measureText(endTimeStr);
        canvas.drawText(startTimeStr, startTimeX, startTimeY, mPaint);
        canvas.drawText(endTimeStr, endTimeX, startTimeY, mPaint);
    }

    // 0  : 日状态/ 1: 周状态/ 2: 月状态  - 数组长度
    public void updateChartSleepView(ArrayList<ChartSleepViewData> sleepViewDatas, int type, String startTimeStr, String endTimeStr) {
        this.datas = sleepViewDatas;
        this.type = type;
        this.startTimeStr = startTimeStr;
        this.endTimeStr = endTimeStr;
        this.postInvalidate();
    }

    public ChartSleepViewObserver getObserver() {
        return observer;
    }

    public void setObserver(ChartSleepViewObserver observer) {
        this.observer = observer;
    }

    // 睡眠数据
    public static class ChartSleepViewData {

        public ChartSleepViewData() {

        }

        // 深睡多久
        private int deepSleepMins  = 0;
        /**
         * In day mode only whether these values are positive matters; week and month modes use the
         * deep and light amounts.
         */
        private int lightSleepMins = 0;
        private int awakeSleepMins = 0;

        public int getDeepSleepMins() {
            return deepSleepMins;
        }

        public void setDeepSleepMins(int deepSleepMins) {
            this.deepSleepMins = deepSleepMins;
        }

        public int getLightSleepMins() {
            return lightSleepMins;
        }

        public void setLightSleepMins(int lightSleepMins) {
            this.lightSleepMins = lightSleepMins;
        }

        public int getAwakeSleepMins() {
            return awakeSleepMins;
        }

        public void setAwakeSleepMins(int awakeSleepMins) {
            this.awakeSleepMins = awakeSleepMins;
        }

    }
}
