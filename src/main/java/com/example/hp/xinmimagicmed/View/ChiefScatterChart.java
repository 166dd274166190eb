/*
 * A SurfaceView draws a scatter grid. The rows are tag labels, or six default labels when there
 * are no tags; each row is a horizontal line with a colored label at the left. The columns are the
 * x values, spread evenly across the width. A dot is drawn in a column on every row whose tag text
 * occurs inside that column's y string. Drawing goes straight to the surface through lockCanvas
 * rather than onDraw: surfaceCreated draws placeholder text, and every onMeasure queues a delayed
 * handler message that draws once after each setData. setData must therefore run before a measure
 * pass for the data to appear.
 */
package com.example.hp.xinmimagicmed.View;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.example.hp.xinmimagicmed.Common.DensityUtil;

import java.util.ArrayList;

/**
 * 代码原理：重写onMeasure()改变控件的宽和高。
 */

public class ChiefScatterChart extends SurfaceView implements SurfaceHolder.Callback, View.OnTouchListener {
    private Context mContext;
    private SurfaceHolder mHolder;        //画布
    private Canvas mCanvas;
    private static final String TAG = ChiefScatterChart.class.getSimpleName() + "TAG";
    /**
     * mHeight starts at 220dp and is overwritten by setmHeight and by DrawData; line_Count is
     * replaced by the tag count on each draw.
     */
    private int mWidth, mHeight, line_Count;
    private int left_Margin, bottom_Margin, top_Margin, right_Margin, line_Space, circleRadius; // view  margin

    private Paint mPaint_line, mPaint_xText, mPaint_yText, mPaint_text, mPaint_scatter;    //画笔

    private int x_text_size, y_text_size, width_text, height_text;//文字大小

    // 画笔颜色字符串
    private String Color_text_x = "#666666", Color_line = "#D9D9D9";
    /**
     * Index 0 colors symptom tags, index 1 colors caffeine and alcohol, and index 2 colors
     * exercise tags. In the default six-row layout, each color covers two rows.
     */
    private String[] Color_text = {"#f7931e", "#04d0ff", "#666666"};
    private ArrayList<Integer> xValue;  // x轴坐标
    private ArrayList<String> yValue;  //y轴坐标
    private ArrayList<String> tagList;

    /**
     * Set by setData and cleared by the handler, so each setData produces at most one data draw.
     */
    private boolean drawData = false;


    public ChiefScatterChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;

        mHolder = getHolder();
        mHolder.addCallback(this);    //添加SurfaceHolder.Callback回调接口
        mCanvas = new Canvas();
        mHolder.setFormat(PixelFormat.TRANSLUCENT);  //画布背景透明


        line_Count = 6;
        // 文字大小
        x_text_size = dip2px(12);
        y_text_size = dip2px(12);
        circleRadius = dip2px(2);

        //文字距离边界的距离
        width_text = y_text_size;
        // Example at density 2: 12dp gives 24px text, so height_text = 24*3/4 = 18px.
        height_text = width_text * 3 / 4;

        //画布边距，根据文字宽度长度来设定的
        left_Margin = width_text * 4;
        bottom_Margin = x_text_size * 2;
        top_Margin = dip2px(20);
        right_Margin = 0;
        // Integer division: at density 2, 440px / 7 gives a row spacing of 62px.
        line_Space = (DensityUtil.dip2px(mContext, 220) / 7);
        mHeight = (DensityUtil.dip2px(mContext, 220));
        /**
         * 折线画笔
         */
        mPaint_line = new Paint();
        mPaint_line.setColor(Color.parseColor(Color_line));//颜色
        mPaint_line.setStyle(Paint.Style.STROKE);//设置为空心
        mPaint_line.setStrokeWidth(dip2px(1));//线的宽度
        mPaint_line.setAlpha(0xFF);//透明度
        mPaint_line.setAntiAlias(true);//抗锯齿
        mPaint_line.setStrokeJoin(Paint.Join.ROUND); //线条样式

        /**
         * X 轴刻度字体画笔
         */
        mPaint_xText = new Paint();
        mPaint_xText.setColor(Color.parseColor(Color_text_x));
        mPaint_xText.setStyle(Paint.Style.FILL);
        mPaint_xText.setTextSize(x_text_size);
        mPaint_xText.setAlpha(0xFF);
        mPaint_xText.setAntiAlias(true);
        // Center alignment lets each x label sit at its column's midpoint.
        mPaint_xText.setTextAlign(Paint.Align.CENTER);

        /**
         * Y 轴刻度字体画笔
         */
        mPaint_yText = new Paint();
        mPaint_yText.setColor(Color.parseColor(Color_text[1]));
        mPaint_yText.setStyle(Paint.Style.FILL);
        mPaint_yText.setTextSize(y_text_size);
        mPaint_yText.setAlpha(0xFF);
        mPaint_yText.setAntiAlias(true);
        mPaint_yText.setStrokeJoin(Paint.Join.ROUND); //线条样式
        mPaint_yText.setTextAlign(Paint.Align.CENTER);

        mPaint_text = new Paint();
        mPaint_text.setColor(Color.parseColor(Color_text[0]));
        mPaint_text.setStyle(Paint.Style.FILL);
        mPaint_text.setTextSize(y_text_size);
        mPaint_text.setAlpha(0xFF);
        mPaint_text.setAntiAlias(true);
        mPaint_text.setStrokeJoin(Paint.Join.ROUND); //线条样式
        mPaint_text.setTextAlign(Paint.Align.CENTER);

        /**
         * 散点图画笔
         */
        mPaint_scatter = new Paint();
        mPaint_scatter.setStyle(Paint.Style.STROKE);
        // The stroke is as wide as the circle's diameter and centred on the path of radius
        // circleRadius. It therefore covers from the centre out to twice that radius, so each dot
        // looks filled, 4dp across in radius.
        mPaint_scatter.setStrokeWidth(circleRadius * 2);
        mPaint_scatter.setAlpha(0xFF);
        mPaint_scatter.setAntiAlias(true);
        mPaint_scatter.setStrokeJoin(Paint.Join.ROUND); //线条样式

        Log.w(TAG, "ChiefScatterChartLayout = ChiefScatterChart");
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int widthSize = measureWidth(widthMeasureSpec);

        measureHeight(heightMeasureSpec);
        //如果没给宽高则使用我们指定的宽高
        mWidth = widthSize;

        // The width comes from the spec, but the height is always mHeight, whatever the parent
        // asks for.
        setMeasuredDimension(mWidth, mHeight);
        //确保onDraw（）在onMeasure（）返回后发生绘制
        mHandler.sendMessageDelayed(new Message(), 300);
        Log.w(TAG, "ChiefScatterChartLayout = onMeasure");

    }

    private int measureWidth(int measureSpec) {
        int specMode = MeasureSpec.getMode(measureSpec);   //取出宽度的测量模式
        int specSize = MeasureSpec.getSize(measureSpec);   //取出宽度的确切数值
        // UNSPECIFIED falls back to the current getWidth(), which is 0 before the first layout.
        if (specMode != MeasureSpec.EXACTLY) {
            int width = getWidth();
            // AT_MOST keeps the spec, the most the view may take.
            if (specMode != MeasureSpec.AT_MOST) {
                specSize = width;
            }
        }
        return specSize;
    }

    private int measureHeight(int measureSpec) {
        int specMode = MeasureSpec.getMode(measureSpec);   //取出高度的测量模式
        int specSize = MeasureSpec.getSize(measureSpec);   //取出高度的确切数值
        if (specMode != MeasureSpec.EXACTLY) {
            int height = getHeight();
            if (specMode == MeasureSpec.AT_MOST) {//当控件最多只能占用父控件指定的尺寸时，那么一定不能超过所设定的值
                // Example: AT_MOST 500 with a current height of 600 gives 500.
                specSize = Math.min(height, specSize);
            } else {
                specSize = height;
            }
        }
        return specSize;
    }

    /**
     * 根据手机的分辨率从 dp（设备独立像素） 的单位 转成为 px（像素）
     */
    private int dip2px(float dpValue) {
        final float scale = mContext.getResources().getDisplayMetrics().density;
        // Adding 0.5 rounds to the nearest pixel: 12dp at density 2.75 is 33.0 + 0.5, which
        // truncates to 33.
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * set ChartView  data
     */
    public void setData(ArrayList<Integer> xValue, ArrayList<String> yValue, ArrayList<String> tagList) {
        // The lists are kept by reference, not copied. DrawData needs all three non-null and reads
        // yValue at each xValue index, so yValue must have at least as many entries as xValue.
        this.xValue = xValue;
        this.yValue = yValue;
        this.tagList = tagList;
        drawData = true;
    }

    /**
     * Takes effect at the next measure, unless DrawData recomputes mHeight from the tags first.
     */
    public void setmHeight(int mHeight) {
        this.mHeight = mHeight;

    }

    public int getLeft_Margin() {
        return left_Margin;
    }

    public int getBottom_Margin() {
        return bottom_Margin;
    }

    public int getTop_Margin() {
        return top_Margin;
    }

    public int getRight_Margin() {
        return right_Margin;
    }

    public int getLine_Space() {
        return line_Space;
    }

    /**
     * draw ChartView
     */

    Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (drawData) {
                drawData = false;
                DrawData();
            }
        }

    };


    public void DrawData() {
        // lockCanvas returns null if the surface is not ready. drawData is already cleared by
        // then, so this data is not drawn until setData is called again.
        mCanvas = mHolder.lockCanvas(new Rect(0, 0, mWidth, mHeight));//关键:获取画布
        if (mCanvas == null) {
            return;
        }
        // Clears the previous frame, including the placeholder text, to transparent.
        mCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);  //清除屏幕
        /**
         * 画 Y 轴标签及对应的横线
         */
        line_Count = tagList.size();
        // With no tags, the margin, height and six rows are reset to their construction defaults.
        if (line_Count == 0) {
            left_Margin = width_text * 4;
            mHeight = dip2px(220);
            line_Count = 6;
            for (int i = 0; i < line_Count; i++) {
                //画X轴方向的线
                mCanvas.drawLine(left_Margin, top_Margin + (line_Space * i), mWidth - right_Margin,
                        top_Margin + (line_Space * i), mPaint_line);
                if (i < 2) {
                    mPaint_yText.setColor(Color.parseColor(Color_text[0]));
                } else if (2 <= i && i < 4) {
                    mPaint_yText.setColor(Color.parseColor(Color_text[1]));
                } else {
                    mPaint_yText.setColor(Color.parseColor(Color_text[2]));
                }
                Rect bounds = new Rect();
                mPaint_yText.getTextBounds(yText[i], 0, yText[i].length(), bounds);
                mCanvas.drawText(yText[i], left_Margin / 2, top_Margin + (line_Space * i) + (bounds.height() / 3), mPaint_yText);
            }
        } else {
            // Example: tags of 2 and 3 characters give a left margin of 3 * width_text.
            left_Margin = width_text * getMaxTagLength(tagList);
            // Example: 4 tags give top_Margin + bottom_Margin + 3 * line_Space, so the last row
            // sits bottom_Margin above the bottom edge.
            mHeight = top_Margin + bottom_Margin + (tagList.size() - 1) * line_Space;
            for (int i = 0; i < line_Count; i++) {
                //画X轴方向的线
                mCanvas.drawLine(left_Margin, top_Margin + (line_Space * i), mWidth - right_Margin,
                        top_Margin + (line_Space * i), mPaint_line);

                // Matching is by substring against each slash-joined group. A tag found in no
                // group keeps the color used for the previous row.
                if ("心悸/心痛/呼吸急促/发汗/眩晕/恶心/身体疼痛/焦虑/紧张/失眠/睡眠质量差/疲劳/食欲不振/体重增加/发热".contains(tagList.get(i))) {
                    mPaint_yText.setColor(Color.parseColor(Color_text[0]));
                } else if ("咖啡因/酒精".contains(tagList.get(i))) {
                    mPaint_yText.setColor(Color.parseColor(Color_text[1]));
                } else if ("单车/跑步/游泳/散步".contains(tagList.get(i))) {
                    mPaint_yText.setColor(Color.parseColor(Color_text[2]));

                }
                Rect bounds = new Rect();
                mPaint_yText.getTextBounds(tagList.get(i), 0, tagList.get(i).length(), bounds);
                // The label is centred horizontally in the left margin and moved down a third of
                // its text height so it sits around the row line.
                mCanvas.drawText(tagList.get(i), left_Margin / 2, top_Margin + (line_Space * i) + (bounds.height() / 3), mPaint_yText);
            }
        }
        /**
         * 画散点图
         */
        int columnWidth = (mWidth - left_Margin - right_Margin) / Math.max(xValue.size(), 1);  //获取每段方块散点图的距离，使X轴均分为一样的距离
        for (int i = 0; i < xValue.size(); i++) {
            //在Canvas上写字符串
            mCanvas.drawText(String.valueOf(xValue.get(i)), left_Margin + columnWidth * i + columnWidth / 2, mHeight - bottom_Margin / 3, mPaint_xText);
            String yItem = yValue.get(i);
            if (!TextUtils.isEmpty(yItem)) {
                // A y string that lists two tags, for example both symptom names, gets a dot on
                // each of those two rows in this column.
                for (int k = 0; k < line_Count; k++) {
                    // With no tags the rows are the six default labels.
                    String tag = tagList.isEmpty() ? yText[k] : tagList.get(k);
                    if (yItem.contains(tag)) {
                        if ("心悸/心痛/呼吸急促/发汗/眩晕/恶心/身体疼痛/焦虑/紧张/失眠/睡眠质量差/疲劳/食欲不振/体重增加/发热".contains(tag)) {
                            mPaint_scatter.setColor(Color.parseColor(Color_text[0]));
                        } else if ("咖啡因/酒精".contains(tag)) {
                            mPaint_scatter.setColor(Color.parseColor(Color_text[1]));
                        } else if ("单车/跑步/游泳/散步".contains(tag)) {
                            mPaint_scatter.setColor(Color.parseColor(Color_text[2]));
                        }
                        // The dot is centred on the column midpoint and on the row's horizontal
                        // line.
                        mCanvas.drawCircle(left_Margin + columnWidth * i + columnWidth / 2, top_Margin + line_Space * k, circleRadius, mPaint_scatter);
                    }
                }

            }
        }
        if (mCanvas != null) {
            mHolder.unlockCanvasAndPost(mCanvas);//提交画布
        }

    }

    private int getMaxTagLength(ArrayList<String> list) {
        // Reads the first element, so the list must not be empty; DrawData calls this only in its
        // non-empty branch.
        int size = list.get(0).length();
        for (int i = 0; i < list.size(); i++) {
            if (size < list.get(i).length()) {
                size = list.get(i).length();
            }
        }
        return size;
    }

    /**
     * Field initializers run before the constructor body, so these six default labels exist before
     * any draw. They match the default line_Count of 6.
     */
    private String[] yText = {"心悸", "心痛", "咖啡因", "酒精", "单车", "跑步"};

    private void viewInit() {
        mCanvas = mHolder.lockCanvas(new Rect(0, 0, mWidth, mHeight));//关键:获取画布
        if (mCanvas == null) {
            return;
        }
        mCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);  //清除屏幕
        // mPaint_text is centre-aligned, so the message is centred horizontally at half the width.
        mCanvas.drawText("No chart data available", mWidth / 2, mHeight / 2, mPaint_text);

        if (mCanvas != null) {
            mHolder.unlockCanvasAndPost(mCanvas);//提交画布
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return false;
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        Log.w(TAG, "ChiefScatterChartLayout = draw");

    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.w(TAG, "ChiefScatterChartLayou = surfaceCreated");
        // Only the placeholder is drawn here. Data is drawn later by the handler onto the same
        // surface, replacing it.
        viewInit();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.w(TAG, "ChiefScatterChartLayout = surfaceChanged");

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.w(TAG, "ChiefScatterChartLayout = surfaceDestroyed");

    }
}
