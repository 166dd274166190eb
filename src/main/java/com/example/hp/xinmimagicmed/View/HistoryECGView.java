/*
 * Draws a stretch of stored ECG samples as a black waveform on a transparent surface kept above
 * other views. A text label is drawn under each beat, taken from packed QRS records, and
 * horizontal drags become seek bar progress. setGridPixel sets the pixels-per-mm scale that both
 * axis coefficients and the stroke width come from, so it must be called before DrawData or
 * getViewContainDataCount. onMeasure sets the size and puts the baseline at 60% of the height.
 * DrawData clears the whole surface on every call, so each call replaces the previous frame.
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
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.SeekBar;

import com.example.hp.xinmimagicmed.Common.DensityUtil;

public class HistoryECGView extends SurfaceView implements SurfaceHolder.Callback{

    private final String TAG = HistoryECGView.class.getSimpleName();

    private int mWidth;
    private int mHeight;
    private Paint mPaint, textPaint;

    private int mBaseLine  = 0;
    private Path mPath;
    private Context mContext;
    private Canvas mCanvas;
    private SurfaceHolder mHolder = null;

    /**
     * Label table indexed by beat type minus one. Type 1 is drawn gray and every other type red.
     */
    private String QRStype = "NLRaVFJASEj/Q~ | sT*D\"=pB^t+u?!{}en xf()r";

    private float mGridPixel;//1mm毫米对应的坐标系长度
    private float mXCoefficient, mYCoefficient;
    private SeekBar mSeekBar;
    private int lastX, lastY;
    /**
     * lastX and base_pro hold the touch-down position and seek bar progress that drags are
     * measured from. QRSIndex is rewritten for each record in DrawData.
     */
    private int base_pro, QRSIndex;//存储手指点到相对seekbar的进度


    public HistoryECGView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        mContext  =  context;

        mHolder = getHolder();
        mHolder.addCallback(this);
        mCanvas = new Canvas();


        setZOrderOnTop(true);//让surfaceview置于顶层的显示
        mHolder.setFormat(PixelFormat.TRANSLUCENT);//设置背景透明

        mPaint = new Paint();
        mPaint.setColor(Color.BLACK);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setTextSize(DensityUtil.dip2px(mContext,12));
        mPaint.setAlpha(255);
        mPaint.setAntiAlias(true);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPath =  new Path();

        textPaint = new Paint();
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextSize(DensityUtil.dip2px(mContext,12));
        textPaint.setAlpha(255);
        textPaint.setAntiAlias(true);
        textPaint.setStrokeJoin(Paint.Join.ROUND);
    }

    public void setGridPixel(float gridPixel){//设置mm的像素值
        this.mGridPixel = gridPixel;
        // Each sample spans 0.1 mm and each amplitude unit 0.04 mm. With 10 px per mm that gives 1
        // px per sample and 0.4 px per unit.
        mXCoefficient = this.mGridPixel * 0.1f;
        mYCoefficient = this.mGridPixel * 0.04f;
        mPaint.setStrokeWidth(this.mGridPixel/4);//线条宽度为网格像素的1/4
    }

    public float getmGridPixel(){
        return  this.mGridPixel;
    }

    public int getViewContainDataCount(){
        // Width divided by pixels per sample. A width of 1080 at 10 px per mm holds 1080 samples.
        return (int)(mWidth/mXCoefficient);//view能承载多少个数据
    }

    //设置拖动条
    public void setSeekBar(SeekBar seekBar){
        mSeekBar = seekBar;
    }

    //手动操作拖动条
    public boolean setSeekBarProgress(int value){
        if(mSeekBar != null){
            mSeekBar.setProgress(value);
            return true;
        }else
            return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        //当前手指触摸点的坐标
        int eventX = (int) event.getX();
        int eventY = (int) event.getY();
        switch (event.getAction()) {

            case MotionEvent.ACTION_DOWN:

                lastX = eventX;
                lastY = eventY;
                base_pro = mSeekBar.getProgress();

                break;
            case MotionEvent.ACTION_MOVE:

                //计算当前手指移动的距离
                int length = eventX - lastX;
                    // A drag to the right lowers progress by 10 samples per mm, which is exactly
                    // the horizontal scale, so the waveform follows the finger. With mGridPixel at
                    // 10, a 25 px drag subtracts 25.
                    setSeekBarProgress((int)(base_pro - length / mGridPixel * 10));

                break;

            case MotionEvent.ACTION_UP:
                break;
        }
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = measureWidth(widthMeasureSpec);
        int height = measureHeight(heightMeasureSpec);

        mWidth = width;
        mHeight = height;

        Log.w(TAG, "onMeasureHistoryView = " + width + "  " + height);

        setMeasuredDimension(width, height);
        // A height of 500 puts the baseline at 300, leaving room below it for the labels at 95% of
        // the height.
        mBaseLine = (int)(mHeight * 0.6);//将基准线定在View高度的60%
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

    @Override
    public void surfaceCreated(SurfaceHolder holder) {

    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }

    /**
     * 绘制波形
     * @param data 波形数据
     * @param start 起始数据点
     * @param qrsData   QRS定位信息
     */
    public void DrawData(short[]  data, int start, byte[] qrsData){
        // Logs the number of 40-byte QRS records.
        Log.w(TAG, "DrawDataQRSData = " + (qrsData == null ? 0 : qrsData.length/40));


         if(data == null || data.length <= 0) return;

         try {
             mCanvas = mHolder.lockCanvas(new Rect(0, 0, mWidth, mHeight));
             mCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);//每次都将画布清空

             mPaint.setColor(Color.BLACK);

             mPath.reset();

             boolean first = true;//标志着 是第一个点

             // The path is built from data[1] onward. It starts at x = 0 at the height of data[1],
             // then puts sample i + 1 at (i + 1) * mXCoefficient plus the left padding. With 10 px
             // per mm, a value of 100 sits 100 * 3.3 * 0.4 = 132 px above the baseline. An array
             // of one sample yields an empty path.
             for(int i = 0; i < data.length-1; i++){

                 float Y = (mBaseLine - data[i + 1] * 3.3f * mYCoefficient);//每次多绘制一个点所以移动

                 if(first){
                     mPath.moveTo(0,  Y);
                     first = false;
                 }

                 mPath.lineTo((i + 1) * mXCoefficient + getPaddingLeft(), Y);

             }

             mCanvas.drawPath(mPath,mPaint);

             //绘制QRS
             if(qrsData != null && qrsData.length > 0) {

                 mPaint.setColor(Color.GRAY);
                 // Each record is 40 bytes: bytes 0 to 3 hold the beat position, low byte first,
                 // and byte 4 holds the type. Masking after each shift keeps sign-extended bytes
                 // from spilling into higher bits, so 0x10, 0x27, 0, 0 gives 10000.
                 for (int i = 0; i < qrsData.length; i += 40) {

                     //QRS类型
                     int index = qrsData[i + 4];

                     //计算QRS的位置
                     QRSIndex = ((qrsData[i + 3] << 24) & 0xFF000000)
                             | ((qrsData[i + 2] << 16) & 0x00FF0000)
                             | ((qrsData[i + 1] << 8) & 0x0000FF00)
                             | (qrsData[i] & 0x000000FF);
                     // The label's x is the beat's offset from the window start. With a QRSIndex
                     // of 10300, a start of 10000 and 1 px per sample, it is drawn at x = 300.
                     if (index == 1) {
                         //正常
                         textPaint.setColor(Color.GRAY);
                         mCanvas.drawText(String.valueOf(QRStype.charAt(index -1 )), (QRSIndex - start) * mXCoefficient, (float)(mHeight * 0.95), textPaint);
                     } else {
                         //标记为红色
                         textPaint.setColor(Color.RED);
                         mCanvas.drawText(String.valueOf(QRStype.charAt(index -1)), (QRSIndex - start) * mXCoefficient, (float) (mHeight * 0.95), textPaint);
                     }
                 }
             }

         }catch (Exception ex){

         }
         finally {
             // Posts the canvas whenever a lock succeeded, including after an exception during
             // drawing.
             if(mCanvas != null){
                 mHolder.unlockCanvasAndPost(mCanvas);
             }
         }

    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
    }
}
