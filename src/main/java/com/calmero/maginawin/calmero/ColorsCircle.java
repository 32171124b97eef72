/*
 * Draws a ring progress indicator: a black full circle as the track, then an arc in the COLORS
 * sweep gradient covering mProgress percent of the circle. The arc starts at the 3 o'clock
 * position and runs clockwise. setmProgress stores the percent and redraws, and onMeasure fixes
 * the size that onDraw insets the ring within.
 */
package com.calmero.maginawin.calmero;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

public class ColorsCircle extends View {

	/**
	 * SweepGradient spreads these stops evenly around the full circle; the first and last entries
	 * are equal, so the colour meets itself where 360° wraps to 0°.
	 */
	private final int[] COLORS = new int[]{	-14504904, -16737980,
				-16737429, -16736618, -16736063, -16736023,
				-16742703, -16750409, -16758883,
				-14868344, -10479226, -7207037, -4325247,
				-1834881, -1769366, -1769393, -1703885, 
				-1703918, -1351424, -813056, -210944,
				-3840, -3155200, -7355617, -14504904};
	
	private int mWidth;
    
    private int mHeight;
	
    private Paint mPaint;
    
    private Paint mTextPaint;

    private int score;
    
    private float maxCount;
    
    private float current;

    /**
     * Share of the ring drawn in COLORS, in percent.
     */
    private int mProgress;
    
    public ColorsCircle(Context context) {
		super(context);
		mPaint = new Paint();
		mTextPaint = new TextPaint();
	}

    public ColorsCircle(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint = new Paint();
		mTextPaint = new TextPaint();
	}

	/**
	 * The value is not range-checked; invalidate() makes onDraw run again with it.
	 */
	public void setmProgress(int percent) {
		mProgress = percent;
		invalidate();
	}
    
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Runs on every draw but leaves the shader alone, which is why onDraw clears the shader
		// itself after the progress arc.
		initPaint();
		
		// The 20 px inset on each side is half the 40 px stroke, so the stroke stays inside the
		// view bounds.
		RectF rectBlackBg = new RectF(20, 20, mWidth - 20,
				mHeight - 20);
		
		int x = mWidth / 2;
		int y = mHeight / 2;
		
		mPaint.setColor(Color.BLACK);

		//画底图
		canvas.drawArc(rectBlackBg, 0, 360, false, mPaint);

		// 画进度: percent × 3.6 degrees over the base ring
		mPaint.setShader(new SweepGradient(x, y, COLORS, null));
		// 25 percent gives 25 × 3.6 = 90°, a quarter ring from 3 o'clock to 6 o'clock; the shader
		// replaces the black colour, so this arc shows only the first share of the gradient.
		canvas.drawArc(rectBlackBg, 0, mProgress * 3.6f, false, mPaint);
		mPaint.setShader(null);
	}
	
	/**
	 * 初始化paint的样式
	 */
	private void initPaint() {

		// 初始化画笔
		mPaint.setAntiAlias(true);
		mPaint.setStrokeWidth(40);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
		//画线透明颜色
		mPaint.setColor(Color.TRANSPARENT);
		
		mTextPaint.setAntiAlias(true);
		mTextPaint.setStrokeWidth(3);
		mTextPaint.setTextAlign(Paint.Align.CENTER);
		mTextPaint.setTextSize(50);
		mTextPaint.setColor(Color.BLACK);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);

        // Width takes the parent's size under EXACTLY and AT_MOST; UNSPECIFIED gives 0.
        if (widthSpecMode == MeasureSpec.EXACTLY || widthSpecMode == MeasureSpec.AT_MOST) {
            mWidth = widthSpecSize;
        } else {
            mWidth = 0;
        }

        // Height uses the spec size only under EXACTLY; otherwise it is a fixed 15 dp.
        if (heightSpecMode == MeasureSpec.AT_MOST || heightSpecMode == MeasureSpec.UNSPECIFIED) {
            mHeight = dipToPx(15);
        } else {
            mHeight = heightSpecSize;
        }
        setMeasuredDimension(mWidth, mHeight);
    }
	
    private int dipToPx(int dip) {
        float density = getContext().getResources().getDisplayMetrics().density;
        // The sign-dependent 0.5 rounds both ways alike: 15 dip at density 1.5 gives 22.5 + 0.5 =
        // 23, and -15 gives -23.
        return (int) (dip * density + .5f * (dip >= 0 ? 1 : -1));
    }
}
