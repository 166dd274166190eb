/*
 * Shows one saved recording, selected by the user id and start date passed as extras. onCreate
 * finds the row in the database and opens its record file through MgcMeasure. It then reads the
 * XML report for the average rate, the heart-rate trend and the rhythm-event blocks, and wires up
 * the seek bar, the event spinner and the complaint scatter chart. The seek bar position is a
 * sample index. showAt draws one screen of samples and QRS marks from that index and moves the
 * trend point. The public static fields are shared by every instance, so each onCreate overwrites
 * them.
 */
package com.example.hp.xinmimagicmed.Activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.example.hp.xinmimagicmed.Bean.RhyBlockBean;
import com.example.hp.xinmimagicmed.Common.XMLParser;
import com.example.hp.xinmimagicmed.R;
import com.example.hp.xinmimagicmed.View.ChiefScatterView;
import com.example.hp.xinmimagicmed.View.HeartRateBack;
import com.example.hp.xinmimagicmed.View.HeartRateMark;
import com.example.hp.xinmimagicmed.View.HeartRatePoint;
import com.example.hp.xinmimagicmed.View.HistoryECGView;
import com.zenletro.database.ECGSQLiteOperate;
import com.zenletro.mgclib.MgcMeasure;
import com.zenletro.model.ECGData;
import com.zenletro.utils.TimeUtils;
import com.zenletro.utils.sp_manager;

import java.util.ArrayList;
import java.util.Map;

/**
 * 一条保存的记录的结果页：心率趋势、心律失常事件、波形、主诉散点图
 */
public class measure_result extends Activity {
    /**
     * guide_page sends both extras; a record is found by the id and date pair, not by id alone.
     */
    public static final String EXTRA_ID = "ecgdata_id";
    public static final String EXTRA_DATE = "ecgdata_date";

    // HeartRateMark读取的页面状态
    public static HeartRatePoint mHeartRatePoint;
    public static TextView heart_rate;
    /**
     * Kept as "0" unless the report has a MeasureTime entry.
     */
    public static String mMeasureTime = "0";
    public static MgcMeasure mMgcMeasure;
    public static int LimitCount;
    public static HistoryECGView mHistoryView;
    public static TextView text_realtime;
    public static int secondsNow;   // 记录开始时刻在当天的秒数
    public static ECGData mECGData;
    public static SeekBar mSeekBar;

    private HeartRateBack mHeartRateBack;
    private HeartRateMark mHeartRateMark;
    /**
     * Starts empty so that showAt and the mark drawing see a length of 0 when the report has no HR
     * entry.
     */
    private int[] mTrend = new int[0];
    private int mMeanHeart;
    /**
     * Empty by default; replaced by the report's RhythmEvent list when one exists.
     */
    private ArrayList<RhyBlockBean> mBlocks = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.measure_result);
        mHeartRateBack = findViewById(R.id.hr_back);
        mHeartRateMark = findViewById(R.id.hr_mark);
        mHeartRatePoint = findViewById(R.id.hr_point);
        heart_rate = findViewById(R.id.heart_rate);
        mHistoryView = findViewById(R.id.history_view);
        text_realtime = findViewById(R.id.text_realtime);
        mSeekBar = findViewById(R.id.seek_bar);

        Intent intent = getIntent();
        String id = intent.getStringExtra(EXTRA_ID);
        String date = intent.getStringExtra(EXTRA_DATE);
        ECGSQLiteOperate operate = new ECGSQLiteOperate(this);
        // selectById returns every record of the user; the loop keeps the one whose start date
        // equals the extra, and the last one if several match.
        ArrayList<ECGData> records = operate.selectById(id);
        mECGData = null;
        for (ECGData data : records) {
            if (data.getECGDIAG_date().equals(date)) {
                mECGData = data;
            }
        }
        // With no matching record the screen closes before any view is configured or the file is
        // opened.
        if (mECGData == null) {
            finish();
            return;
        }
        String[] start = date.split("-");
        // The date splits into yyyy, MM, dd, HH, mm, ss, so fields 3 to 5 give the clock time; for
        // example 08-30-15 gives 8*3600 + 30*60 + 15 = 30615.
        secondsNow = Integer.parseInt(start[3]) * 3600 + Integer.parseInt(start[4]) * 60 + Integer.parseInt(start[5]);

        mMgcMeasure = MgcMeasure.getInstance();
        // The file must be open before getCurSmpCounts and the reads in showAt use it.
        mMgcMeasure.rcdOpen(mECGData.getECGDATA_address());
        readReport(XMLParser.getXmlData(mECGData.getECGDATA_address()));

        // Pixels per millimetre is xdpi divided by 25.4 mm per inch; for example 254 dpi gives 10
        // px/mm.
        float gridPixel = getResources().getDisplayMetrics().xdpi / 25.4f;
        mHistoryView.setGridPixel(gridPixel);
        mHistoryView.setSeekBar(mSeekBar);
        mHeartRatePoint.setGridPixel(gridPixel);
        mHeartRatePoint.setSeekBar(mSeekBar);
        mHeartRatePoint.setMeanHeat(mMeanHeart);
        mHeartRateBack.setMeanHeat(mMeanHeart);
        // The range is the sample count, so every progress value is a sample index into the
        // record.
        mSeekBar.setMax(mMgcMeasure.getCurSmpCounts());
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // This fires for programmatic changes as well as drags, so every position change
                // redraws.
                showAt(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        ArrayList<String> names = new ArrayList<>();
        for (RhyBlockBean block : mBlocks) {
            names.add(block.getType() + " (" + block.getAbbreviate() + ")");
        }
        Spinner chooser = findViewById(R.id.event_chooser);
        chooser.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, names));
        chooser.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // LimitCount is refreshed from the view's current capacity before the event mark
                // is drawn.
                LimitCount = mHistoryView.getViewContainDataCount();
                mHeartRateMark.setMeanHeat(mMeanHeart);
                mHeartRateMark.DrawHRMark(mBlocks.get(position), mTrend, mTrend.length, 10);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Reuses the same database helper to collect all of the logged-in user's records.
        showChief(operate);

        // 尺寸在布局之后才知道
        mHistoryView.post(new Runnable() {
            @Override
            public void run() {
                // Posted so that it runs after layout, when the views have sizes. It draws the
                // trend background and then the first screen at the current progress.
                mHeartRateBack.DrawHRData(mTrend);
                showAt(mSeekBar.getProgress());
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        sendBroadcast(new Intent("com.example.hp.xinmimagicmed.Common.ACTIVITY_RESUME").setPackage(getPackageName()));
    }

    @Override
    protected void onStop() {
        super.onStop();
        sendBroadcast(new Intent("com.example.hp.xinmimagicmed.Common.ACTIVITY_STOP")
                .setPackage(getPackageName()).putExtra("activity", getClass().getName()));
    }

    private void readReport(Map<String, Object> xml) {
        if (xml == null) {
            return;
        }
        // The casts are unchecked. HR_Overall_Avg is parsed only when MeasureTime is present, and
        // a missing or non-numeric value throws from parseInt.
        Map<String, Object> info = (Map<String, Object>) xml.get("MeasureInfo");
        if (info != null && info.get("MeasureTime") != null) {
            mMeasureTime = (String) info.get("MeasureTime");
            mMeanHeart = Integer.parseInt(((String) info.get("HR_Overall_Avg")).trim());
        }
        Map<String, Object> heartRate = (Map<String, Object>) xml.get("HeartRate");
        if (heartRate != null && !TextUtils.isEmpty((String) heartRate.get("HR"))) {
            // HR is comma-separated, so "72, 75,80" becomes {72, 75, 80}; trim removes the spaces
            // around each value.
            String[] values = ((String) heartRate.get("HR")).split(",");
            mTrend = new int[values.length];
            for (int i = 0; i < values.length; i++) {
                mTrend[i] = Integer.parseInt(values[i].trim());
            }
        }
        if (xml.get("RhythmEvent") != null) {
            // Replaces the default empty list with the parsed blocks that feed the spinner.
            mBlocks = (ArrayList<RhyBlockBean>) xml.get("RhythmEvent");
        }
    }

    /**
     * 显示从第progress个点开始的一屏波形、时间和趋势上的点
     */
    private void showAt(int progress) {
        // Both reads start at sample progress and take as many samples as the view holds.
        LimitCount = mHistoryView.getViewContainDataCount();
        short[] data = mMgcMeasure.rcdReadData(progress, LimitCount);
        byte[] qrs = mMgcMeasure.rcdGetQRS(progress, LimitCount);
        mHistoryView.DrawData(data, progress, qrs);
        // This treats the signal as 250 samples per second and each trend value as 10 seconds;
        // progress 7500 gives second 30 and trend index 3.
        int second = progress / 250;
        text_realtime.setText(TimeUtils.getRealTime(second, secondsNow, mECGData.getECGDIAG_date()));
        // Positions past the trend's end draw the waveform and time but no trend point.
        if (second / 10 < mTrend.length) {
            mHeartRatePoint.DrawHRPoint(mTrend.length, second / 10, mTrend[second / 10]);
        }
    }

    /**
     * 主诉散点图：x为记录的日，y为主诉，行为出现过的标签
     */
    private void showChief(ECGSQLiteOperate operate) {
        // days and complaints are parallel, with one entry per record that has a complaint; tags
        // holds each distinct "/"-separated piece in first-seen order.
        ArrayList<Integer> days = new ArrayList<>();
        ArrayList<String> complaints = new ArrayList<>();
        ArrayList<String> tags = new ArrayList<>();
        // The login phone is used as the user id for the lookup.
        for (ECGData data : operate.selectById(sp_manager.getLoginPhone(this))) {
            String complaint = data.getECGDATA_cheifother();
            if (TextUtils.isEmpty(complaint)) {
                continue;
            }
            // Field 2 of yyyy-MM-dd-HH-mm-ss is the day of the month, so "...-07-..." in that
            // position gives 7.
            days.add(Integer.parseInt(data.getECGDIAG_date().split("-")[2]));
            complaints.add(complaint);
            for (String tag : complaint.split("/")) {
                // Empty pieces, such as those from "a//b", are skipped, and each repeated tag is
                // added only once.
                if (!tag.isEmpty() && !tags.contains(tag)) {
                    tags.add(tag);
                }
            }
        }
        // When no record has a complaint, the scatter view keeps its default state.
        if (!days.isEmpty()) {
            ChiefScatterView scatter = findViewById(R.id.chief_scatter);
            scatter.setData(days, complaints, tags);
            scatter.invalidate();
        }
    }
}
