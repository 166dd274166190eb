/*
 * Draws a scatter chart on a white background: one horizontal grid line per row label, one column
 * per x value, and a dot wherever a column's text contains a row's label. The constructor fixes
 * the text sizes, margins, row spacing and paints. setData stores the three lists and switches
 * onDraw from the "No chart data available" placeholder (viewInit) to DrawData. DrawData
 * recomputes left_Margin and mHeight from the labels on every pass. onMeasure reads mHeight, so a
 * height change made while drawing is applied at the next measure pass.
 */
package com.example.hp.xinmimagicmed.View;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.example.hp.xinmimagicmed.Common.DensityUtil;
import com.orhanobut.logger.Logger;

import java.util.ArrayList;

/***********
 * 主诉页面的散点图
 */
public class ChiefScatterView extends View {
    private static final String TAG = ChiefScatterView.class.getSimpleName() + "TAG";
    private Context mContext;

    public ChiefScatterView(Context context, @Nullable AttributeSet attrs) {
        // All sizes come from the local dip2px. At density 3, 12dp becomes 36 px, so left_Margin =
        // 4 * 36 = 144, bottom_Margin = 72 and top_Margin = 60.
        super(context, attrs);
        mContext = context;
        line_Count = 6;
        //设置字体大小
        x_text_size = dip2px(12);
        y_text_size = dip2px(12);
        circleRadius = dip2px(2);

        // One label character is taken as y_text_size wide. Left margins are this width times a
        // character count, and labels are centred at half of that margin.
        width_text = y_text_size;
        height_text = width_text * 3 / 4;
        //左边距为4个字符
        left_Margin = width_text * 4;
        //底部的距离：2个字符
        bottom_Margin = x_text_size * 2;
        top_Margin = dip2px(20);

        right_Margin = 0;

        // The 220dp chart height, converted by DensityUtil, is split into 7 gaps. This spacing
        // stays fixed, and DrawData derives the height from it when labels are set.
        line_Space = (DensityUtil.dip2px(mContext, 220)) / 7;
        mHeight = DensityUtil.dip2px(mContext, 220);
        //设置画笔：
        //背景色+文字+曲线
        mPaint_line = new Paint();
        // Color_line and Color_text are field initializers, so they are already set here even
        // though they are declared further down.
        mPaint_line.setColor(Color.parseColor(Color_line));
        mPaint_line.setStyle(Paint.Style.STROKE);
        mPaint_line.setStrokeWidth(dip2px(1));
        mPaint_line.setAlpha(0xFF);
        mPaint_line.setAntiAlias(true);
        mPaint_line.setStrokeJoin(Paint.Join.ROUND);//设置笔刷样式
        //最下方的文字
        mPaint_xText = new Paint();
        mPaint_xText.setColor(Color.parseColor(Color_text_x));
        mPaint_xText.setStyle(Paint.Style.FILL);
        mPaint_xText.setTextSize(x_text_size);
        mPaint_xText.setAlpha(0xFF);
        mPaint_xText.setAntiAlias(true);
        mPaint_xText.setTextAlign(Paint.Align.CENTER);
        //最左方的文字
        mPaint_yText = new Paint();
        mPaint_yText.setColor(Color.parseColor(Color_text[1]));
        mPaint_yText.setStyle(Paint.Style.FILL);
        mPaint_yText.setTextSize(y_text_size);
        mPaint_yText.setAlpha(0xFF);
        mPaint_yText.setAntiAlias(true);
        mPaint_yText.setStrokeJoin(Paint.Join.ROUND);//设置笔刷样式
        mPaint_yText.setTextAlign(Paint.Align.CENTER);//居中放置文字。

        //默认的文字
        mPaint_text = new Paint();
        mPaint_text.setColor(Color.parseColor(Color_text[0]));
        mPaint_text.setStyle(Paint.Style.FILL);
        mPaint_text.setTextSize(y_text_size);
        mPaint_text.setAlpha(0xFF);
        mPaint_text.setAntiAlias(true);//设置抗锯齿
        mPaint_text.setStrokeJoin(Paint.Join.ROUND);//设置笔刷样式
        mPaint_text.setTextAlign(Paint.Align.CENTER);//居中放置文字。

        //#散点图
        mPaint_scatter = new Paint();
        mPaint_scatter.setStyle(Paint.Style.STROKE);
        // The stroke is twice the radius and is centred on the circle's outline, so each ring
        // fills in to a solid dot of radius 2 * circleRadius.
        mPaint_scatter.setStrokeWidth(circleRadius * 2);
        mPaint_scatter.setAlpha(0xFF);
        mPaint_scatter.setAntiAlias(true);//设置抗锯齿
        mPaint_scatter.setStrokeJoin(Paint.Join.ROUND);//设置笔刷样式

    }

    //dp转px
    private int dip2px(float dpValue) {
        // Adding 0.5 before the int cast rounds positive values to the nearest pixel. For example,
        // 12dp at density 2.75 gives 33.0 + 0.5, which truncates to 33.
        final float scale = mContext.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    public void setData(ArrayList<Integer> xValue, ArrayList<String> yValue, ArrayList<String> tagList) {
        // The lists are kept as given, not copied, and nothing here calls invalidate, so the data
        // appears on the next onDraw. xValue, yValue and tagList must all be non-null by then,
        // because DrawData reads each of them.
        this.xValue = xValue;
        this.yValue = yValue;
        this.tagList = tagList;
        drawData = true;//重新绘制界面

    }

    public void setmHeight(int mHeight) {
        // Sets the height that onMeasure reports and the placeholder fills. Both DrawData branches
        // overwrite mHeight, so this value only lasts until data is drawn.
        this.mHeight = mHeight;
    }

    //获取变量
    public int getLeft_Margin() {
        // left_Margin is rewritten in every DrawData pass, so a read before the first data draw
        // returns the constructor's four-character margin.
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

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Width comes from the spec, but height ignores heightMeasureSpec and always uses mHeight.
        mWidth = measureWidth(widthMeasureSpec);
        setMeasuredDimension(mWidth, mHeight);
        Log.w(TAG, "ChiefScatterViewChange = onMeasure");
    }


    /**
     * Only an EXACTLY spec yields the real width. AT_MOST gives min(2, specSize) and UNSPECIFIED
     * gives 2, so the chart is at most 2 px wide in those cases.
     */
    private int measureWidth(int measureSpec) {
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        int result = 2;
        //xml定义的大小
        if (specMode == MeasureSpec.EXACTLY) {
            result = specSize;
        } else {
            if (specMode == MeasureSpec.AT_MOST) {
                //当前总共有多大
                result = Math.min(result, specSize);
            }
        }
        return result;
    }

    private int measureHeight(int measureSpec) {

        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        int result = 2;
        //xml定义的大小
        if (specMode == MeasureSpec.EXACTLY) {
            result = specSize;
        } else {
            if (specMode == MeasureSpec.AT_MOST) {
                //当前总共有多大
                result = Math.min(result, specSize);
            }
        }
        return result;

    }

    //#设置画笔------------------------------------------------------------------------------------
    //默认的6条线：上方2条橙色，中间2条蓝色，下方2条灰色

    private String Color_line = "#D9D9D9";
    /**
     * Index 0 is the orange group (symptoms), 1 the blue group (caffeine, alcohol) and 2 the gray
     * group (exercise). Both label and dot colours are chosen by these indexes.
     */
    private String[] Color_text = {"#f7931e", "#04d0ff", "#666666"};//橙色、蓝色、灰色
    /**
     * These are the row labels used when tagList is empty. Two labels sit in each colour group, in
     * the same order as Color_text.
     */
    private String[] yText = {"心悸", "心痛", "咖啡因", "酒精", "单车", "跑步"};//上面的橙色字体、蓝色，下面的灰色字体
    private String Color_text_x = "#666666";

    //设置表格的颜色
    //line + text文字
    private int line_Space;
    private int left_Margin;
    private int bottom_Margin;
    private int top_Margin;
    private int right_Margin;

    //画笔+字体
    private Paint mPaint_line;
    private Paint mPaint_xText;
    private Paint mPaint_yText;
    private Paint mPaint_text;

    //高可以计算得到，宽在onMeasure中获取
    private int mWidth;
    private int mHeight;

    //线的个数
    private int line_Count;
    private ArrayList<String> tagList;//Y轴上的数据

    //最底部的字体大小
    private int x_text_size;
    //左边的默认字体大小
    private int y_text_size;

    private int width_text;
    private int height_text;

    //数据：
    private ArrayList<Integer> xValue;//底部文字的数据
    private ArrayList<String> yValue;

    private int circleRadius;

    private Paint mPaint_scatter;//#散点图

    /**
     * This flag selects DrawData over the placeholder in onDraw. Only setData sets it, and nothing
     * resets it.
     */
    private boolean drawData = false;//是否已设置数据

    public void DrawData(Canvas canvas) {
        // Clears and repaints the background, then draws the rows and their left labels, then one
        // column per xValue entry with its label and dots. The row count always follows
        // tagList.size(), whether or not any column has data.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        Paint paint = new Paint();
        paint.setColor(Color.parseColor("#ffffff"));
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(0, 0, mWidth, mHeight, paint);//背景调整，随着变化。

        //#画最左边的默认字符串
        line_Count = tagList.size();//由于是按照标签数目显示的坐标，故显示的线的数目只和标签有关。与是否有数据无关

        //#画背景色基本框：Y轴的数据交给用户设置
        if (line_Count == 0) {
            // With no tags, the rows fall back to the six yText labels, a four-character margin
            // and a height of 220dp. They are coloured two per group by row index.
            left_Margin = width_text * 4;
            mHeight = dip2px(220);
            line_Count = 6;
            for (int i = 0; i < line_Count; i++) {//关键就是设置这个坐标的位置
                canvas.drawLine(left_Margin, top_Margin + line_Space * i, mWidth - right_Margin, top_Margin + line_Space * i, mPaint_line);

                //text居中放置:这里要在指定位置居中的话，x、y坐标都需要更改才行啊
                if (i < 2) {
                    mPaint_yText.setColor(Color.parseColor(Color_text[0]));
                } else if (2 <= i && i < 4) {
                    mPaint_yText.setColor(Color.parseColor(Color_text[1]));
                } else {
                    mPaint_yText.setColor(Color.parseColor(Color_text[2]));

                }
                //在y轴方向居中放置：默认y轴的坐标就是下方的坐标。
                Rect bounds = new Rect();
                mPaint_yText.getTextBounds(yText[i], 0, yText[i].length(), bounds);
                // drawText places the baseline at y. Adding a third of the glyph height moves the
                // baseline down so the text sits roughly centred on its grid line.
                canvas.drawText(yText[i], left_Margin / 2, top_Margin + line_Space * i + bounds.height() / 3, mPaint_yText);
            }
        } else {
            // The margin fits the longest tag. The height is set so the last row lands
            // bottom_Margin above the bottom: with 4 tags at 94 px spacing, mHeight = 60 + 72 + 3
            // * 94 = 414.
            Logger.i("DrawData");
            //左边的距离为最长标签的字符数
            left_Margin = width_text * getMaxTagLength(tagList);
            //VIEW的高度=线条间隔*(标签数-1)+上下的距离
            mHeight = top_Margin + bottom_Margin + line_Space * (tagList.size() - 1);
            //判断每一个文字表示的颜色
            for (int i = 0; i < line_Count; i++) {
                //line
                canvas.drawLine(left_Margin, top_Margin + line_Space * i, mWidth - right_Margin, top_Margin + line_Space * i, mPaint_line);

                //字体顏色:
                //最左侧的字符串颜色
                if ("心悸/心痛/呼吸急促/发汗/眩晕/恶心/身体疼痛/焦虑/紧张/失眠/睡眠质量差/疲劳/食欲不振/体重增加/发热".contains(tagList.get(i))) {
                    // A tag belongs to a group when it is a substring of the slash-joined string.
                    // A tag matching no group keeps whatever colour the paint already had, from
                    // the previous row or an earlier pass.
                    mPaint_yText.setColor(Color.parseColor(Color_text[0]));
                } else if ("咖啡因/酒精".contains(tagList.get(i))) {
                    mPaint_yText.setColor(Color.parseColor(Color_text[1]));

                } else if ("单车/跑步/游泳/散步".contains(tagList.get(i))) {
                    mPaint_yText.setColor(Color.parseColor(Color_text[2]));

                }
                //在y轴方向居中放置：默认y轴的坐标就是下方的坐标。
                Rect bounds = new Rect();
                mPaint_yText.getTextBounds(tagList.get(i), 0, tagList.get(i).length(), bounds);
                canvas.drawText(tagList.get(i), left_Margin / 2, top_Margin + line_Space * i + bounds.height() / 3, mPaint_yText);
            }
        }

        //#画最底部的数据文字：X轴，每一个text的间隔相等
        int pSize = xValue.size();
        // Columns split the width right of the labels evenly. For width 1000, left margin 144 and
        // 7 values, each column is 856 / 7 = 122 px. Math.max avoids dividing by zero when xValue
        // is empty.
        int columnWidth = (mWidth - left_Margin - right_Margin) / Math.max(pSize, 1);
        for (int iCount = 0; iCount < pSize; iCount++) {
            // The label is centred in its column (the paint is CENTER-aligned), with its baseline
            // a third of bottom_Margin above the view bottom.
            canvas.drawText(String.valueOf(xValue.get(iCount)), left_Margin + columnWidth * iCount + columnWidth / 2, mHeight - (bottom_Margin) / 3, mPaint_xText);//默认字体的中心点为中心

            // yValue is indexed by the x position, so it needs at least as many entries as xValue.
            // An empty or null entry still gets its x label but no dots.
            String yItem = yValue.get(iCount);
            if (TextUtils.isEmpty(yItem)) {
                continue;//不绘画无意义的图
            }
            //该列包含的每个标签在对应的行上画点
            for (int j = 0; j < line_Count; j++) {
                // With no tags the rows are the six default labels.
                String tag = tagList.isEmpty() ? yText[j] : tagList.get(j);
                // This is a substring test. A column whose text is "咖啡因,跑步" gets a dot on both the
                // 咖啡因 row and the 跑步 row, each in its group colour.
                if (yItem.contains(tag)) {
                    if ("心悸/心痛/呼吸急促/发汗/眩晕/恶心/身体疼痛/焦虑/紧张/失眠/睡眠质量差/疲劳/食欲不振/体重增加/发热".contains(tag)) {
                        mPaint_scatter.setColor(Color.parseColor(Color_text[0]));
                    } else if ("咖啡因/酒精".contains(tag)) {
                        mPaint_scatter.setColor(Color.parseColor(Color_text[1]));
                    } else if ("单车/跑步/游泳/散步".contains(tag)) {
                        mPaint_scatter.setColor(Color.parseColor(Color_text[2]));
                    }
                    // The dot sits at the column's centre x and on row j's grid line, matching
                    // where the label for that row is drawn.
                    canvas.drawCircle(left_Margin + columnWidth * iCount + columnWidth / 2, top_Margin + line_Space * j, circleRadius, mPaint_scatter);
                }


            }

        }

    }

    //获取左边标签的最大字符数
    private int getMaxTagLength(ArrayList<String> tagList) {
        // Reads element 0 first, so the list must be non-empty; DrawData only calls this when
        // tagList has entries. Length is counted in chars, so one Chinese character counts as one.
        int maxLen = tagList.get(0).length();
        for (int index = 0; index < tagList.size(); index++) {
            if (maxLen < tagList.get(index).length()) {
                maxLen = tagList.get(index).length();
            }
        }
        return maxLen;
    }

    //显示没有数据的报告
    private void viewInit(Canvas canvas) {
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        Paint paint = new Paint();
        paint.setColor(Color.parseColor("#ffffff"));
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(0, 0, mWidth, mHeight, paint);//背景调整为白色
        // The placeholder text is centred horizontally by the CENTER-aligned mPaint_text, with its
        // baseline at the vertical middle.
        canvas.drawText("No chart data available", mWidth / 2, mHeight / 2, mPaint_text);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Until setData has run once, only the placeholder is drawn. After that, every redraw goes
        // through DrawData.
        if (drawData) {
            DrawData(canvas);
        } else {
            Logger.i("viewInit");
            viewInit(canvas);
        }
        Log.w(TAG, "ChiefScatterViewChange = onDraw");
    }
}
