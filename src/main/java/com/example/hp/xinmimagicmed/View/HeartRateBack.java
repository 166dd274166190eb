/*
 * Draws an int series, such as heart rates, as one polyline across a transparent SurfaceView. The
 * series is spread evenly over the width and centred vertically on a mean value set through
 * setMeanHeat. onMeasure records the size that DrawHRData uses for scaling. DrawHRData draws on
 * the caller's thread, locking, clearing and posting the whole surface each time. The
 * SurfaceHolder callbacks do nothing, so the caller must call it only while the surface exists.
 */
package com.example.hp.xinmimagicmed.View;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.example.hp.xinmimagicmed.Common.DensityUtil;

public class HeartRateBack extends SurfaceView implements SurfaceHolder.Callback {

    private final String TAG = HeartRateBack.class.getSimpleName() + "TAG";
    private SurfaceHolder mHolder = null;
    private Canvas mCanvas;
    private float mBaseLine = 0;
    private int maxNum = 0;
    private int minNum = 0;
    private float mXCoefficient;//X轴系数
    private float mYCoefficient;
    private float mGridPixel;
    private int meanHeat = 0;
    private Paint mPaint;
    private int mHeight;
    private int mWidth;
    private Path mPath;
    private Context mContext;

    public HeartRateBack(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
        mHolder = getHolder();
        mHolder.addCallback(this);
        setZOrderOnTop(true);
        mHolder.setFormat(PixelFormat.TRANSLUCENT);// 设置背景透明
        mPaint = new Paint();
        mPaint.setColor(Color.parseColor("#4A708B"));
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(DensityUtil.dip2px(mContext, 1));
        mPaint.setAlpha(0xFF);
        mPaint.setAntiAlias(true);       //抗锯齿功能
        mPaint.setStrokeJoin(Paint.Join.ROUND); //结合处为圆弧
        mPath = new Path();
        mCanvas = new Canvas();
    }


    public void setMeanHeat(int meanHeat) {
        this.meanHeat = meanHeat;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int measureWidth = measureWidth(widthMeasureSpec);
        int measureHeight = measureHeight(heightMeasureSpec);
        mWidth = measureWidth;
        mHeight = measureHeight;
        setMeasuredDimension(measureWidth, measureHeight);
        mBaseLine = (float) (mHeight * 0.8);
    }

    private int measureWidth(int widthMeasureSpec) {
        int specMode = MeasureSpec.getMode(widthMeasureSpec);
        int specSize = MeasureSpec.getSize(widthMeasureSpec);
        // EXACTLY and AT_MOST both take the spec size. UNSPECIFIED keeps the current width.
        int result = getWidth();
        if (specMode == MeasureSpec.EXACTLY) {
            result = specSize;
        } else {
            if (specMode == MeasureSpec.AT_MOST) {
                result = specSize;
            }
        }
        return result;
    }

    private int measureHeight(int heightMeasureSpec) {
        int specMode = MeasureSpec.getMode(heightMeasureSpec);
        int specSize = MeasureSpec.getSize(heightMeasureSpec);
        int result = getHeight();
        if (specMode == MeasureSpec.EXACTLY) {
            result = specSize;
        } else {
            if (specMode == MeasureSpec.AT_MOST) {
                result = specSize;
            }
        }
        return result;
    }

    public void DrawHRData(int[] result) {
        // A null or empty array draws nothing and leaves the previous plot on screen.
        if (result == null || result.length <= 0) {
            return;
        }
        boolean flag = true;
        // 每个点间的距离
        mXCoefficient = (float) mWidth / (result.length - 1);
        // 300 units span the full height, with meanHeat drawn at mid-height. For height 600,
        // meanHeat 70 and a value of 100, y = 300 - 30 * 2 = 240.
        mYCoefficient = mHeight / 300f;
        try {
            mCanvas = mHolder.lockCanvas(new Rect(0, 0, mWidth, mHeight));//重新加载画布上的范围：确定长度
            mCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);//每一次都清除状态
            mPath.reset();
            for (int i = 0; i < result.length; i++) {
                int showNum = result[i];
                float hrValueY = mHeight / 2 - (showNum - meanHeat) * mYCoefficient;
                if (flag) {
                    flag = false;
                    // The path starts at the left edge at the first value's height, so the line
                    // begins at x = 0 even when there is left padding.
                    mPath.moveTo(0, hrValueY);
                }
                if (i < result.length - 1) {
                    // The last point is pinned to the right edge. It lands where mXCoefficient *
                    // (n - 1) would have put it, so the line always reaches the full width.
                    mPath.lineTo(mXCoefficient * i + getPaddingLeft(), hrValueY);
                } else {
                    mPath.lineTo(mWidth + getPaddingLeft(), hrValueY);
                }
            }
            mCanvas.drawPath(mPath, mPaint);
        } catch (Exception e) {
            // 绘制失败时忽略，仍在finally中提交画布
        } finally {
            // 保证每次都将绘图的内容提交
            if (mCanvas != null) {
                // Posts whatever was drawn, even after an exception. If lockCanvas returned null,
                // drawColor throws and there is nothing to post.
                mHolder.unlockCanvasAndPost(mCanvas);
            }
        }
    }

    private void getMaxAndMin(int[] hrData) {
        if (hrData == null || hrData.length <= 0) {
            return;
        }
        maxNum = hrData[0];
        minNum = hrData[0];
        for (int i = 0; i < hrData.length; i++) {
            if (hrData[i] > maxNum) {
                maxNum = hrData[i];
            }
            if (hrData[i] < minNum) {
                minNum = hrData[i];
            }
        }
    }


    @Override
    public void surfaceCreated(SurfaceHolder holder) {

    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }


}
