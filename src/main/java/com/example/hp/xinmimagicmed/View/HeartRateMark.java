/*
 * Draws red segments over the smoothed heart-rate curve for each arrhythmia event, on a
 * transparent surface kept above other views, and moves other views to each event's start. Those
 * views are reached through static fields of measure_result. DrawHRMark locks and clears the whole
 * surface, then for each event turns its start time and duration into an index range of hr_buffer
 * and strokes that range. It then updates the point marker, heart-rate text, waveform, time label
 * and seek bar. onMeasure must run before drawing, since it sets the size and baseline that the
 * mapping uses.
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
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.example.hp.xinmimagicmed.Activity.measure_result;
import com.example.hp.xinmimagicmed.Bean.RhyBlockBean;
import com.example.hp.xinmimagicmed.Common.DensityUtil;
import com.zenletro.utils.TimeUtils;
import com.orhanobut.logger.Logger;

import java.util.ArrayList;

/**
 * 心律失常标记的View
 */
public class HeartRateMark extends SurfaceView implements SurfaceHolder.Callback{

    private final String TAG = HeartRateMark.class.getSimpleName() + "TAG";

    private int mWidth;
    private int mHeight;
    private Paint mPaint;

    private float mBaseLine  = 0;
    private Path mPath;
    private Context mContext;
    private Canvas mCanvas;
    private SurfaceHolder mHolder = null;

    private float mGridPixel;//1mm毫米对应的坐标系长度
    private float mXCoefficient, mYCoefficient;
    /**
     * Heart-rate value drawn on mBaseLine; each sample is plotted above or below the baseline by
     * its difference from this value.
     */
    private int meanHeatRate = 0;

    /**构造函数
     * @param context   上下文
     * @param attributeSet  属性列
     */
    public HeartRateMark(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        mContext  =  context;

        // The surface callbacks below are empty, so nothing is drawn until DrawHRMark is called.
        mHolder = getHolder();
        mHolder.addCallback(this);

        setZOrderOnTop(true);//让surfaceview置于顶层的显示
        mHolder.setFormat(PixelFormat.TRANSLUCENT);//设置背景透明

        mPaint = new Paint();
        mPaint.setColor(Color.RED);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(DensityUtil.dip2px(mContext,2));
        mPaint.setAlpha(255);
        mPaint.setAntiAlias(true);
        mPaint.setStrokeJoin(Paint.Join.ROUND);

        mPath =  new Path();
        // DrawHRMark replaces this with the canvas returned by lockCanvas.
        mCanvas = new Canvas();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = measureWidth(widthMeasureSpec);
        int height = measureHeight(heightMeasureSpec);

        mWidth = width;
        mHeight = height;
        setMeasuredDimension(width, height);
        // Integer division, so an odd height rounds down: a height of 301 gives a baseline of 150.
        mBaseLine = mHeight/2;
    }


    /**
     * AT_MOST and EXACTLY both take the offered size, so the view fills its slot. UNSPECIFIED
     * falls back to the current width, which is 0 before the first layout.
     */
    private int measureWidth(int measureSpec) {
        int result = 0;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        switch (specMode) {
            case MeasureSpec.AT_MOST:
                result = specSize;
                break;
            case MeasureSpec.EXACTLY:
                result = specSize;
                break;
            case MeasureSpec.UNSPECIFIED:
                result = getWidth();
                break;
        }
        return result;
    }

    private int measureHeight(int measureSpec) {
        int result = 0;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        switch (specMode) {
            case MeasureSpec.AT_MOST:
                result = specSize;
                break;
            case MeasureSpec.EXACTLY:
                result = specSize;
                break;
            case MeasureSpec.UNSPECIFIED:
                result = getHeight();
                break;
        }
        return result;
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

    public void setMeanHeat(int value){
        meanHeatRate = value;
    }


    /**绘制事件标记
     * @param rhyBlockBean 心律失常事件集合
     * @param hr_buffer 平滑后的数据
     * @param count 需要显示的平滑后数据长度
     * @param compress 数据的压缩倍数
     */
    public void DrawHRMark(RhyBlockBean rhyBlockBean, int[] hr_buffer, int count, int compress){

        // Returns without locking the surface, so whatever was drawn before stays on screen.
        if(rhyBlockBean == null || hr_buffer == null || hr_buffer.length == 0) return;
        ArrayList<RhyBlockBean.Event> eventArrayList = rhyBlockBean.getEVENT();

        Log.w(TAG, "DrawHRMark: " + eventArrayList.size());

        if(eventArrayList.size() == 0) return;

        // The first index maps to x = 0 and the last index to the right edge. For example, a width
        // of 1000 and 201 samples give 5 px per index.
        mXCoefficient = (float)mWidth/(hr_buffer.length-1);
        // The full height spans 300 heart-rate units. With a height of 600, a sample 20 above
        // meanHeatRate is drawn 40 px above the baseline.
        mYCoefficient = (float)mHeight/300;

        try {
            mCanvas = mHolder.lockCanvas(new Rect(0, 0, mWidth, mHeight));
            mCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);//每次都将画布清空

            // Each event overwrites the shared text, marker, waveform and seek bar, so after the
            // loop those views show the last event in the list.
            for (int i = 0; i < eventArrayList.size(); i++) {

                // Without the reset, every earlier event's segment would be stroked again on each
                // drawPath.
                mPath.reset();
                RhyBlockBean.Event event = eventArrayList.get(i);

                //开始时间
                double start_time = Double.parseDouble(event.getTime());
                double duration = Double.parseDouble(event.getDuration());
                Logger.i(event.getTime() + " " + event.getDuration());

                //对应平滑后的索引
                int start = (int) start_time / 10;
                // start casts before dividing, while end casts the sum. With a start of 125.7 and
                // a duration of 30, start is 125 / 10 = 12 and end is 155 / 10 = 15.
                int end = (int)(start_time + duration )/ 10;

                // Clamping keeps an event that runs past the buffer drawn up to the last sample
                // instead of reading beyond it.
                if(start >= hr_buffer.length) start = hr_buffer.length-1;
                if(end >= hr_buffer.length) end = hr_buffer.length-1;

                // The range is inclusive. On the first pass moveTo and lineTo hit the same point,
                // so a one-sample event still yields a path.
                for(int j = start; j <= end; j++){

                    if(j == start) {
                        mPath.moveTo(j * mXCoefficient, mBaseLine - (hr_buffer[j] - meanHeatRate) * mYCoefficient);
                    }

                    // The last sample is pinned to mWidth exactly, so the segment reaches the
                    // right edge whatever the float rounding.
                    if(j == hr_buffer.length-1){
                        mPath.lineTo(mWidth,  mBaseLine - (hr_buffer[j]-meanHeatRate) * mYCoefficient);
                    } else {
                        mPath.lineTo(j * mXCoefficient, mBaseLine - (hr_buffer[j]-meanHeatRate) * mYCoefficient);
                    }

                }
                mCanvas.drawPath(mPath, mPaint);


                //同步标记点
                float time = Float.parseFloat(event.getTime());
                // This index is computed from whole seconds divided by compress, not from the / 10
                // used for the path. With a time of 125.7 and a compress of 5, start_sec is 125
                // and start_hr is 25.
                int start_sec = (int) time;
                int start_hr = start_sec / compress;

                // DrawHRPoint ignores an index at or beyond count, so the marker then keeps its
                // old position.
                measure_result.mHeartRatePoint.DrawHRPoint(count, start_hr, hr_buffer[start_hr]); //标记点
                measure_result.heart_rate.setText("" + hr_buffer[start_hr]);


                //计算 事件在总时间中的比例
                float scale = (time / Float.parseFloat(measure_result.mMeasureTime)) * 100;
                // scale is the event start as a percentage of the total measurement time. An event
                // at 125.7 in a 600 s measurement gives about 20.95.
                Logger.i("总测量时间 = " + measure_result.mMeasureTime+ " 事件开始时间 =" + time + "比例 = " + scale);

                //更新波形
                short[] data = measure_result.mMgcMeasure.rcdReadData(start_sec * 250, measure_result.LimitCount);
                // The QRS data is read from the same offset as the samples, so beat labels line up
                // with the waveform. The seek bar is then set to that offset as well; 125 s gives
                // 31250.
                byte[] qrs = measure_result.mMgcMeasure.rcdGetQRS(start_sec * 250, measure_result.LimitCount);

                //更新波形和QRS
                measure_result.mHistoryView.DrawData(data,start_sec * 250,qrs);

                //更新实时时间显示
                measure_result.text_realtime.setText(TimeUtils.getRealTime(start_sec,measure_result.secondsNow,measure_result.mECGData.getECGDIAG_date()));

                //移动滑块
                measure_result.mSeekBar.setProgress(start_sec * 250);
            }


        }catch (Exception ex){

        }
        finally {
            // lockCanvas can return null while the surface is not ready, and then there is nothing
            // to post. When drawing throws after a successful lock, the canvas is still posted
            // here.
            if(mCanvas != null){
                mHolder.unlockCanvasAndPost(mCanvas);
            }
        }
    }
}
