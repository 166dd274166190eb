/*
 * Plots ECG samples in real time on a transparent SurfaceView, sweeping left to right and wrapping
 * back to the left edge. Callers pass each batch to ECGDataUpdate, which stores the array and
 * raises a volatile flag. The DrawThread started in surfaceCreated polls that flag and draws the
 * batch with DrawECGRawdata, keeping the pen position in fields from one batch to the next.
 * setGridPixel must run before drawing, because it sets the pixel scales. onMeasure puts the zero
 * line at half the height.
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

import com.orhanobut.logger.Logger;

/**
 * @description: 心电实时数据图
 */
public class ECGDrawSurface extends SurfaceView implements SurfaceHolder.Callback {
    private static final String TAG = "ECGDrawSurface.TAG";
    public ECGDrawSurface(Context context, AttributeSet attrs) {
        super(context, attrs);
        mHolder = getHolder();
        mHolder.addCallback(this);
        setZOrderOnTop(true);
        mHolder.setFormat(PixelFormat.TRANSLUCENT);// 设置背景透明
        setKeepScreenOn(true);
    }
    public void DataInit() {
        // Resets the sweep to x = 0 and makes the next sample only seed the pen. A non-null array
        // is swapped for an empty one, so a pending pass draws nothing.
        Y_index = 0;
        X_index = 0;
        X_old = 0;
        Y_old = 0;
        is_first_point = true;
        if (ECGdata != null)
            ECGdata = new double[0];

    }

    public void setGridPixel(float gridPixel) {
        // Sets the pixels per sample and per scaled unit. With gridPixel 10, each sample advances
        // 0.1 * 10 = 1 px, each unit is 0.04 * 10 = 0.4 px, and the stroke is 2 px. Until this is
        // called both scales are 0.
        mGridPixel = gridPixel;//小格子的格子像素
        mXCoefficient = (float) (HORIZONTAL_STEP * mGridPixel);//格子之间的距离
        Log.w(TAG, "setGridPixel: 间隔= " + mXCoefficient);
        mYCoefficient = (float) (VERTICAL_STEP * mGridPixel);
        mPaint.setStrokeWidth(mGridPixel / 5f);
    }

    public void ECGDataUpdate(double[] result) {
        // The array is used as given. If a second update arrives before the thread picks up the
        // first, the first is never drawn.
        this.ECGdata = result;
        ecg_update_state = true;//更新状态：数据已经更新
    }


    // 用于实时描点
    protected void DrawECGRawdata(SurfaceHolder holder) throws InterruptedException {
        // One array for the whole pass, whatever ECGDataUpdate or DataInit sets meanwhile.
        double[] ECGdata = this.ECGdata;
        // Only a strip is locked, from the pen's x to past the batch's end plus 20 samples of
        // margin. Clearing this strip erases the previous sweep just ahead of the new trace.
        mCanvas = holder.lockCanvas(new Rect((int) (getPaddingLeft() + X_old), 0, (int) (ECGdata.length * mXCoefficient + X_old + getPaddingLeft() + mXCoefficient * 20), mHeight));//关键:获取画布

        mCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        for (int i = 0; i < ECGdata.length; i++) {
            double ecg_result = ECGdata[i];
            // The value is scaled by 280 and then truncated to an int before the vertical scale is
            // applied. For example, 0.5 becomes 140 units, which is 56 px above the baseline at
            // 0.4 px per unit.
            ecg_result = ecg_result * 280;
            X_index = X_old + mXCoefficient;
            Y_index = (int) (topBaseLine - (int) ecg_result * mYCoefficient);
            //非法波形：不绘图
            if (Y_index > mHeight) {
                Y_index = topBaseLine;
            }else if(Y_index <=0){
                Y_index = topBaseLine;
            }
            // The first sample after DataInit only sets the starting height and draws no segment,
            // and X_old does not move.
            if (is_first_point) {
                is_first_point = false;
                Y_old = Y_index;
                continue;
            }
            // When the sweep reaches the right edge, it posts what is drawn, restarts at x =
            // mXCoefficient from x = 0, and locks a new strip sized for the remaining samples.
            // Y_old carries over, so the first segment joins the old height at x = 0.
            if (X_index >= mWidth) {
                X_index = mXCoefficient;
                X_old = 0;

                holder.unlockCanvasAndPost(mCanvas);//边界一次
                mCanvas = holder.lockCanvas(new Rect(getPaddingLeft(), 0, (int) ((ECGdata.length - i - 1) * mXCoefficient + X_old + getPaddingLeft() + 20), mHeight));
                mCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

            }
            mPath.lineTo(X_index, Y_index);//线条绘制

            mCanvas.drawLine(X_old, Y_old, X_index, Y_index, mPaint);
            //起点为原点
             if (i+1< ECGdata.length){
                 X_old = X_index;
                 Y_old = Y_index;
             }

        }
        //边界2
        holder.unlockCanvasAndPost(mCanvas);
    }

    public void cleanScreen() {
        // Only works after the draw thread has created mCanvas. It clears the full width between
        // lock and post.
        if (mCanvas == null || mHolder == null) {
            return;
        }
        try {
            //清屏
            mCanvas = mHolder.lockCanvas(new Rect(getPaddingLeft(), 0, mWidth + getPaddingLeft(), mHeight));

            mCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            mHolder.unlockCanvasAndPost(mCanvas);

        } catch (Exception er) {
            er.printStackTrace();
        }
    }

    private int measureWidth(int widthMeasureSpec) {
        int specMode = MeasureSpec.getMode(widthMeasureSpec);
        int specSize = MeasureSpec.getSize(widthMeasureSpec);
        // Both EXACTLY and AT_MOST take the spec size. UNSPECIFIED keeps the current width.
        int result = getWidth();
        if (specMode == MeasureSpec.EXACTLY) {
            result = specSize;
        } else {
            if (specMode == MeasureSpec.AT_MOST) {
                // AT_MOST takes the spec, the most the view may take.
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
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int measureWidth = measureWidth(widthMeasureSpec);
        int measureHeight = measureHeight(heightMeasureSpec);
        mWidth = measureWidth;
        mHeight = measureHeight;
        setMeasuredDimension(measureWidth, measureHeight);

        //心电信号从中间开始画。
        topBaseLine =  (int) (mHeight * 0.5);
    }

    private SurfaceHolder mHolder = null;
    private Canvas mCanvas = null;
    private Paint mPaint = new Paint();
    private DrawThread mThread = null;
    private Path mPath = new Path();
    /**
     * Set by ECGDataUpdate and cleared by the draw thread before each pass. This lets a batch that
     * arrives mid-draw trigger another pass.
     */
    private volatile boolean ecg_update_state = false;

    private int mHeight;
    private int mWidth;
    private float mXCoefficient;//X轴系数
    private float mYCoefficient;
    private float mGridPixel;
    private int topBaseLine = 0;
    /**
     * Pen state shared across batches: X_old and Y_old are the last drawn point, and X_index and
     * Y_index are the point being drawn.
     */
    private float Y_index = 0, X_index = 0, X_old = 0, Y_old = 0;

    private double[] ECGdata;
    private boolean is_first_point = true;

    private static final float VERTICAL_STEP = 0.04f;//每一格的大小是多少
    private static final float HORIZONTAL_STEP = 0.1f;

    // 绘图线程：用于实时绘图
    public class DrawThread extends Thread { // 内部类
        private SurfaceHolder holder;
        private volatile boolean isRun;//运行状态切换
        private int wait = 5;

        public DrawThread(SurfaceHolder holder) {
            this.holder = holder;
            isRun = true;
        }

        public void cancel() {
            isRun = false;
        }

        public void startRun(boolean isRun) {//重设定
            this.isRun = isRun;
        }

        @Override
        public void run() {
            mCanvas = new Canvas();
            while (isRun) {
                if (ecg_update_state) {
                    // The flag is cleared before drawing. Exceptions from a pass are printed and
                    // the loop keeps polling until cancel or startRun(false).
                    ecg_update_state = false;
                    if (mCanvas == null)
                        return;
                    try {
                        synchronized (holder) {//同步的时候只绘制线条
                            DrawECGRawdata(holder);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (mThread != null) {
            mThread.cancel();//置空运行状态
            try {
                mThread.join();//等待绘图线程结束
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // The pen is not re-seeded on destroy. A recreated surface continues from the stored point
        // until DataInit sets is_first_point back to true.
        is_first_point = false;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Each surface creation starts a fresh thread. surfaceDestroyed cancels and joins the
        // previous one first.
        mThread = new DrawThread(mHolder);
        Logger.i("surfaceCreated");
        if (!mThread.isAlive()) {
            mThread.setName("drawThread");
            mThread.startRun(true);
            mThread.start();
        }


        mPaint.setColor(Color.BLACK);
        mPaint.setStyle(Paint.Style.STROKE);

        mPaint.setAntiAlias(true);       //抗锯齿功能
        mPaint.setDither(true);          //防止抖动
        mPaint.setStrokeJoin(Paint.Join.ROUND); //结合处为圆弧
        mPaint.setAlpha(0xFF);

    }
}
