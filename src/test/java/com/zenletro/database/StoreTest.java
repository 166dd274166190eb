package com.zenletro.database;

import static org.junit.Assert.*;

import com.zenletro.model.ECGData;
import com.zenletro.model.UserInfoBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCloseGuard;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {
    private final ECGSQLiteOperate ecg = new ECGSQLiteOperate(RuntimeEnvironment.getApplication());

    private static ECGData rec(String date, int flag) {
        ECGData d = new ECGData();
        d.setECGDATA_id("u1");
        d.setECGDIAG_date(date);
        d.setECGDATA_mark(flag + 2);
        d.setECGDATA_cheifother("c" + flag);
        d.setECGDATA_result("ok");
        d.setECGDATA_time(60);
        d.setECGDATA_collect(flag);
        d.setECGDATA_report(flag);
        d.setECGDATA_diagdoc(flag);
        d.setECGDATA_filepost(flag);
        d.setECGDATA_docdownl(flag);
        d.setECGDATA_address("/r/" + date);
        d.setEcgDataUnicode("k" + flag);
        return d;
    }

    private static String flat(ECGData d) {
        return Arrays.asList(d.getECGDATA_id(), d.getECGDIAG_date(), d.getECGDATA_mark(), d.getECGDATA_cheifother(),
                d.getECGDATA_result(), d.getECGDATA_time(), d.getECGDATA_collect(), d.getECGDATA_report(),
                d.getECGDATA_diagdoc(), d.getECGDATA_filepost(), d.getECGDATA_docdownl(), d.getECGDATA_address(),
                d.getEcgDataUnicode()).toString();
    }

    private List<String> dates(List<ECGData> rows) {
        List<String> out = new ArrayList<>();
        for (ECGData d : rows) out.add(d.getECGDIAG_date());
        return out;
    }

    @Test
    public void insertKeepsOneRowPerIdAndDate() {
        assertTrue(ecg.insertAccount(rec("d1", 1)));
        assertFalse(ecg.insertAccount(rec("d1", 0)));
        assertTrue(ecg.isExisteByIdandDate("u1", "d1"));
        assertFalse(ecg.isExisteByIdandDate("u1", "d2"));
        ArrayList<ECGData> rows = ecg.selectById("u1");
        assertEquals(1, rows.size());
        assertEquals(flat(rec("d1", 1)), flat(rows.get(0)));
        assertTrue(ecg.selectById("u2").isEmpty());
    }

    @Test
    public void updatesChangeOnlyTheirColumnAndSelectsPickFlags() {
        for (String d : new String[]{"d1", "d2", "d3"}) ecg.insertAccount(rec(d, 0));
        ecg.updateECGMark(rec("d1", 1));
        ecg.updateECGCollect(rec("d1", 1));
        ecg.updateECGFilepost(rec("d1", 1));
        ecg.updateECGReport(rec("d2", 0));
        ecg.updateECGDataUnicode(rec("d2", 1));
        ecg.updateECGDocDownl(rec("d2", 1));
        ecg.updateECGDiagdoc(rec("d3", 1));
        ecg.updateECGFilepost(rec("d3", 1));
        assertTrue(ecg.updateECGDocDownl(rec("d3", 1)));

        List<ECGData> all = ecg.selectById("u1");
        assertEquals("[u1, d1, 3, c1, ok, 60, 1, 0, 0, 1, 0, /r/d1, k0]", flat(all.get(0)));
        assertEquals("[u1, d2, 2, c0, ok, 60, 0, 1, 0, 0, 1, /r/d2, k1]", flat(all.get(1)));
        assertEquals("[u1, d3, 2, c0, ok, 60, 0, 0, 1, 1, 1, /r/d3, k0]", flat(all.get(2)));
        assertEquals(List.of("d1"), dates(ecg.selectById("u1", 0)));
        assertEquals(List.of("d2"), dates(ecg.selectById("u1", 1)));
        assertEquals(List.of("d3"), dates(ecg.selectById("u1", 2)));
        assertEquals(List.of("d2"), dates(ecg.selectReportById("u1")));
        assertEquals(List.of(), ShadowCloseGuard.getErrors());   // every cursor closed
    }

    @Test
    public void deletesByIdAndDate() {
        for (String d : new String[]{"d1", "d2", "d3"}) ecg.insertAccount(rec(d, 0));
        assertTrue(ecg.deleteID(rec("d2", 0)));
        assertEquals(List.of("d1", "d3"), dates(ecg.selectById("u1")));
        assertTrue(ecg.deleteID(new ArrayList<>(List.of(rec("d1", 0), rec("d3", 0)))));
        assertTrue(ecg.selectById("u1").isEmpty());
        assertFalse(ecg.deleteID((ArrayList<ECGData>) null));
        assertFalse(ecg.deleteID(new ArrayList<ECGData>()));
    }

    private static UserInfoBean user(String v) {
        UserInfoBean u = new UserInfoBean();
        u.setId("138");
        u.setName(v + "n");
        u.setBirthday(v + "b");
        u.setHeight(v + "h");
        u.setWeight(v + "w");
        u.setGender(v + "g");
        u.setSmoke(v + "s");
        u.setEmergencyName(v + "en");
        u.setEmergencyPhone(v + "ep");
        u.setIllness(v + "i");
        u.setSerialNumber(v + "sn");
        u.setType(v + "t");
        u.setCreateTime(v + "ct");
        u.setEditTime(v + "et");
        u.setSignEndDate(v + "se");
        u.setSignStartData(v + "ss");
        return u;
    }

    private static String flat(UserInfoBean u) {
        return Arrays.asList(u.getId(), u.getName(), u.getBirthday(), u.getHeight(), u.getWeight(), u.getGender(),
                u.getSmoke(), u.getEmergencyName(), u.getEmergencyPhone(), u.getIllness(), u.getSerialNumber(),
                u.getType(), u.getCreateTime(), u.getEditTime(), u.getSignEndDate(), u.getSignStartDate()).toString();
    }

    @Test
    public void userInsertUpdateSelect() {
        UserSQLiteOperate users = UserSQLiteOperate.getInstance(RuntimeEnvironment.getApplication());
        assertNull(users.selectById("138"));
        assertTrue(users.insertAccount(user("a")));
        assertTrue(users.isExisteById("138"));
        assertEquals(flat(user("a")), flat(users.selectById("138")));
        assertTrue(users.updateAccount(user("b")));
        assertEquals(flat(user("b")), flat(users.selectById("138")));
        assertFalse(users.isExisteById("139"));
        assertNull(users.selectById("139"));
    }
}
