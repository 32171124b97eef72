/*
 * Draws a bar chart: each value becomes a red column scaled against max, with five grid lines, six
 * y labels in steps of max/5 and evenly spaced x labels. Every onDraw adds up the raw values and
 * reports the sum through CharViewObserver. updateView swaps the data and asks for a redraw with
 * postInvalidate. When no data is set, a placeholder with one half-height bar is drawn.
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
 * 自定义统计图
 */
public class ChartView extends View {

    private ChartViewData     mData;
    private CharViewObserver observer;
    // 边距
    private final float bottomMargin = 80.0f;
    private final float leftMargin   = 120.0f;
    private final float topMargin    = 40.0f;
    private final float rightMargin  = 40.0f;

    // 侧边分 5 个刻度
    private final float maxY = 5;

    public ChartView(Context context) {
        super(context);
    }

    public ChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The placeholder has one x label, so the x-label pass below is skipped for it.
        if (mData == null) {
            mData = new ChartViewData();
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
        canvas.drawLine(leftMargin, 0, leftMargin, height - bottomMargin, mPaint);
        // 是否有值 绘制各个矩形 从下往上
        float countStep = 0.0f;
        if (mData.values.size() > 0) {
            mPaint.setColor(Color.RED);
            mPaint.setStyle(Paint.Style.FILL);
            // 每个覆盖的矩形宽度
            float perWidth = mainWidth / mData.values.size();
            float bottomY = height - bottomMargin;
            for (int i = 0; i < mData.values.size(); i++) {
                float aValue = mData.values.get(i);
                // The sum uses raw values, so values above max still count in full.
                countStep += aValue;
                // Example: max 10000 and value 2500 give val 0.25, so the top sits 0.75·mainHeight
                // below topMargin. A value above max draws above topMargin.
                float val = aValue / mData.max;
                float left = i * perWidth + leftMargin;
                float top = topMargin + mainHeight - (val * mainHeight);
                float right = (i + 1) * perWidth + leftMargin;
                canvas.drawRect(left, top, right, bottomY, mPaint);
            }
        }
        if (observer != null) {
            observer.didUpdateTotalSteps(countStep);
        }
        // 画x轴刻度线 5 等份灰色
        mPaint.setColor(Color.LTGRAY);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(1.0f);
        // Five lines from topMargin downward; the sixth level is the x axis drawn earlier.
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
        // Integer step. Example: max 12345.6 gives 12345 / 5 = 2469, so the top label reads 12345;
        // any max below 5 makes every label 0.
        int perYValue = (int) mData.max / (int) maxY;
        // Six labels, one at each grid level including the axis at 0.
        for (int i = 0; i < maxY + 1; i++) {
            String valueText = "" + (i * perYValue);
            float textWidth = mPaint.measureText(valueText);
            float x = leftMargin - textWidth - 8;
            float y = height - (i * perHeight) - bottomMargin;
            canvas.drawText(valueText, x, y, mPaint);
        }
        // 画x轴字符
        if (mData.xStrs.size() > 1) {
            float perXwidth = mainWidth / mData.xStrs.size();
            for (int i = 0; i < mData.xStrs.size(); i++) {
                String value = mData.xStrs.get(i);
                float valueWidth = mPaint.measureText(value) / 2.0f;
                // Centres each label in its slot of width mainWidth / count; the first is pinned
                // to the left axis and the last right-aligned to the plot edge.
                float x = leftMargin - valueWidth + ((i + 0.5f) * perXwidth);
                float y = height - bottomMargin + 40;
                if (i == 0) {
                    x = leftMargin;
                } else if (i == (mData.xStrs.size() - 1)) {
                    x = width - (2 * valueWidth) - rightMargin;
                }
                canvas.drawText(value, x, y, mPaint);
            }
        }
    }

    /**
     * Passing null brings back the placeholder on the next draw.
     */
    public void updateView(ChartViewData mData) {
        this.mData = mData;
        this.postInvalidate();
    }

    public CharViewObserver getObserver() {
        return observer;
    }

    public void setObserver(CharViewObserver observer) {
        this.observer = observer;
    }

    public static class ChartViewData {

        /**
         * Private and used only by onDraw's null fallback: max 1, one value 0.5 and one label.
         */
        private ChartViewData() {
            this.max = 1.0f;
            xStrs = new ArrayList<String>();
            xStrs.add("test");
            values = new ArrayList<Float>();
            values.add(0.5f);
        }

        public ChartViewData(float max, ArrayList<String> xStrs, ArrayList<Float> values) {
            this.max = max;
            this.xStrs = xStrs;
            this.values = values;
        }

        private float               max;         // 最大值, 刻度值为 最大值/5 取整
        private ArrayList<String>   xStrs;
        private ArrayList<Float>    values;

    }
}
