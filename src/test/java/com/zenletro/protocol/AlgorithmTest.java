package com.zenletro.protocol;

import static org.junit.Assert.*;

import android.content.Context;

import com.example.hp.xinmimagicmed.AppStart;
import com.example.hp.xinmimagicmed.Bean.RhyBlockBean;
import com.example.hp.xinmimagicmed.Common.XMLParser;
import com.zenletro.database.ECGSQLiteOperate;
import com.zenletro.database.UserSQLiteOperate;
import com.zenletro.model.ECGData;
import com.zenletro.model.UserInfoBean;
import com.zenletro.protocol.parser.MagitorMonitorDataParser;
import com.zenletro.utils.Utils;
import com.zenletro.utils.sp_manager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AlgorithmTest {
    private Context ctx;
    private EcgAlgorithm alg;
    private int lastRate;

    @Before
    public void setUp() {
        EcgAlgorithm.ecgAlgorithm = null;
        ctx = RuntimeEnvironment.getApplication();
        alg = EcgAlgorithm.getInstance(ctx);
        alg.ecgAlgorithmInit();
        alg.ecgMeasureXmlInit();
    }

    /** Pushes the packets as the program does, marking after the packets at the given indexes. */
    private void play(List<byte[]> packets, int... marksAfter) {
        MagitorMonitorDataParser parser = new MagitorMonitorDataParser();
        for (int i = 0; i < packets.size(); i++) {
            int rate = alg.pushDataToAglorithm(parser.BlueDateParser(packets.get(i)));
            if (rate != 0) lastRate = rate;
            for (int m : marksAfter) {
                if (m == i) {
                    alg.mlist++;
                    alg.addMeasurChif(alg.mlist);
                }
            }
        }
    }

    private List<ECGData> rows() {
        return new ECGSQLiteOperate(ctx).selectById(sp_manager.getLoginPhone(ctx));
    }

    @Test
    public void measurementIsSavedAsRowAndReport() throws Exception {
        UserInfoBean user = new UserInfoBean();
        user.setId("u7");
        user.setName("Lina Tester");
        user.setGender("2");
        user.setSmoke("2");
        assertTrue(new UserSQLiteOperate(ctx).insertAccount(user));
        Utils.setStringSharedPreference(ctx, sp_manager.KEY_LOGIN_USER_ID, "u7");

        play(AppStart.packets(new int[]{75, 110}, new int[]{40, 30}), 100, 300);   // marks at 20 s and 60 s
        assertEquals(110, lastRate, 5);
        assertEquals(50 + 55, alg.getEcgHeartCount(), 3);
        String path = alg.filePath;
        assertTrue(alg.ecgMeasureXmlSave());

        List<ECGData> rows = rows();
        assertEquals(1, rows.size());
        ECGData row = rows.get(0);
        assertEquals(2, row.getECGDATA_mark());
        assertEquals(70, row.getECGDATA_time());
        assertEquals(path, row.getECGDATA_address());

        Map<String, Object> xml = XMLParser.getXmlData(row.getECGDATA_address());
        Map<?, ?> info = (Map<?, ?>) xml.get("MeasureInfo");
        assertEquals("70", info.get("MeasureTime"));
        assertEquals(105, Integer.parseInt((String) info.get("TotalBeats")), 3);
        String[] hr = ((String) ((Map<?, ?>) xml.get("HeartRate")).get("HR")).split(",");
        assertEquals(7, hr.length);
        assertEquals(75, Integer.parseInt(hr[1]), 3);
        assertEquals(110, Integer.parseInt(hr[6]), 3);
        List<?> trigs = (List<?>) xml.get("UserTrig");
        assertEquals(2, trigs.size());
        assertEquals("20", ((Map<?, ?>) trigs.get(0)).get("Time"));
        RhyBlockBean tachy = null;
        for (Object b : (List<?>) xml.get("RhythmEvent")) {
            if ("Tachy".equals(((RhyBlockBean) b).getAbbreviate())) tachy = (RhyBlockBean) b;
        }
        assertNotNull(tachy);
        assertEquals(40, Integer.parseInt(tachy.getEVENT().get(0).getTime()), 5);

        String text = new String(Files.readAllBytes(new File(path + ".xml").toPath()), StandardCharsets.UTF_8);
        assertTrue(text.contains("Lina Tester"));

        assertNull(XMLParser.getXmlData(path + "-missing"));   // nothing of the report before
    }

    @Test
    public void shortOrBeatlessRecordingsAreDiscarded() {
        play(AppStart.packets(new int[]{75}, new int[]{59}));
        String path = alg.filePath;
        assertTrue(new File(path).exists());
        assertFalse(alg.ecgMeasureXmlSave());
        assertFalse(new File(path).exists());

        EcgAlgorithm.ecgAlgorithm = null;
        setUp();
        play(AppStart.packets(new int[]{0}, new int[]{65}));   // a single spike, then a flat line
        assertTrue(alg.getCurSmpCounts() >= 60);
        assertFalse(alg.ecgMeasureXmlSave());
        assertFalse(new File(alg.filePath).exists());
        assertTrue(rows().isEmpty());
    }

    @Test
    public void friendMeasurementIsSavedWithoutRow() {
        Utils.setStringSharedPreference(ctx, sp_manager.KEY_FRIEND_TAG, "1");
        play(AppStart.packets(new int[]{75}, new int[]{62}));
        assertTrue(alg.ecgMeasureXmlSave());
        assertTrue(new File(alg.filePath + ".xml").exists());
        assertTrue(rows().isEmpty());
    }
}
