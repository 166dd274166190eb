/*
 * Draws one red circle for the current position on the heart-rate curve, on a transparent surface
 * kept above other views, and turns horizontal drags into seek bar progress. DrawHRPoint uses the
 * same scaling as HeartRateMark: the width is spread over count - 1 steps and the height over 300
 * units around meanHeatRate. It clears the surface before each draw, so only one point shows. Call
 * setSeekBar before any touch arrives, since ACTION_DOWN reads the seek bar's progress. Call
 * setGridPixel before any drag, since moves are divided by mGridPixel.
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
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.SeekBar;

import com.example.hp.xinmimagicmed.Common.DensityUtil;

/**
 * 心率显示的点
 */
public class HeartRatePoint extends SurfaceView implements SurfaceHolder.Callback {

    private final String TAG = HeartRatePoint.class.getSimpleName() + "TAG";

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
    private int meanHeatRate = 0;
    private SeekBar mSeekBar;
    /**
     * lastX and base_pro are captured on ACTION_DOWN. Each move is measured from them, not from
     * the previous move event.
     */
    private int lastX;
    private int base_pro;

    /**构造函数
     * @param context   上下文
     * @param attributeSet  属性列
     */
    public HeartRatePoint(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        mContext  =  context;

        mHolder = getHolder();
        mHolder.addCallback(this);

        setZOrderOnTop(true);//让surfaceview置于顶层的显示
        mHolder.setFormat(PixelFormat.TRANSLUCENT);//设置背景透明

        mPaint = new Paint();
        mPaint.setColor(Color.RED);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(DensityUtil.dip2px(mContext,3));
        mPaint.setAlpha(255);
        mPaint.setAntiAlias(true);
        mPaint.setStrokeJoin(Paint.Join.ROUND);

        mPath =  new Path();
        mCanvas = new Canvas();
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

    public void setGridPixel(float gridPixel){//设置mm的像素值
        this.mGridPixel = gridPixel;
    }

    public void setMeanHeat(int value){
        meanHeatRate = value;
    }

    //设置拖动条
    public void setSeekBar(SeekBar seekBar){
        mSeekBar = seekBar;
    }

    //手动操作拖动条
    public boolean setSeekBarProgress(int value){
        // Returns false when no seek bar is set. Otherwise SeekBar.setProgress clamps the value to
        // the bar's range.
        if(mSeekBar != null){
            mSeekBar.setProgress(value);
            return true;
        }else
            return false;
    }

    public boolean onTouchEvent(MotionEvent event) {
        //当前手指触摸点的坐标
        int eventX = (int) event.getX();
        int eventY = (int) event.getY();
        switch (event.getAction()) {

            case MotionEvent.ACTION_DOWN:

                lastX = eventX;
                base_pro = mSeekBar.getProgress();

                break;
            case MotionEvent.ACTION_MOVE:

                //计算当前手指移动的距离
                int length = eventX - lastX;
                // A drag to the right raises progress by 100 per mGridPixel pixels. With
                // mGridPixel at 10, a 25 px drag adds 250.
                setSeekBarProgress((int)(base_pro + length / mGridPixel * 100));

                break;

            case MotionEvent.ACTION_UP:
                break;
        }
        // Returning true consumes the gesture, so the MOVE events after ACTION_DOWN are delivered
        // to this view.
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = measureWidth(widthMeasureSpec);
        int height = measureHeight(heightMeasureSpec);

        mWidth = width;
        mHeight = height;
        setMeasuredDimension(width, height);
        mBaseLine = mHeight/2;//将基准线定在View高度的中间
    }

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

    /**
     * 绘制点
     * @param count 需要显示的平滑后数据长度
     * @param index 当前点
     * @param Value 当前值（经过平滑）
     */
    public void DrawHRPoint(int count, int index ,int Value){
        // An out-of-range index returns before the surface is locked, so the previous point stays
        // visible.
        if(index >= count) return;
        // With a width of 1000 and a count of 201, each index is 5 px apart and index 200 lands at
        // x = 1000.
        mXCoefficient = (float)mWidth/(count-1);//点与点之间
        mYCoefficient = (float)mHeight/300;

        try {
            mCanvas = mHolder.lockCanvas(new Rect(0, 0, mWidth, mHeight));
            mCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);//每次都将画布清空

            //如果当前点位于前半段，需要移动circle中心
            if(index < count / 2){
                // In the first half the circle is shifted 3 dp right, so a point at index 0 is not
                // clipped by the left edge.
                mCanvas.drawCircle((index) * mXCoefficient + DensityUtil.dip2px(mContext,3), mBaseLine - (Value-meanHeatRate) * mYCoefficient ,DensityUtil.dip2px(mContext,1.5f), mPaint);
            } else if(index >= count / 2 && index < count-1){
                mCanvas.drawCircle((index) * mXCoefficient , mBaseLine - (Value-meanHeatRate) * mYCoefficient , DensityUtil.dip2px(mContext,1.5f), mPaint);
            } else {
                // Only index count - 1 reaches here. It is drawn 3 dp inside the right edge so the
                // whole circle stays visible.
                mCanvas.drawCircle(mWidth-DensityUtil.dip2px(mContext,3), mBaseLine - (Value-meanHeatRate) * mYCoefficient , DensityUtil.dip2px(mContext,1.5f), mPaint);
            }

        }catch (Exception ex){

        }
        finally {
            // Skips posting when lockCanvas gave null; otherwise the canvas is posted even if
            // drawing threw.
            if(mCanvas != null){
                mHolder.unlockCanvasAndPost(mCanvas);
            }
        }
    }
}
