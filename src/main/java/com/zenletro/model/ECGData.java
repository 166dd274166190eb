/*
 * Plain holder for one tb_ecgdata row, with a getter and setter per field and no checks. The
 * screens identify a record by ECGDATA_id together with ECGDIAG_date. They split the date on "-"
 * to get the day and clock time and pass ECGDATA_address to MgcMeasure and the XML reader as the
 * record path.
 */
package com.zenletro.model;

/**
 * tb_ecgdata 中的一条心电记录
 */
public class ECGData {

    private String ECGDATA_id;          // 用户 id（登录手机号）
    /**
     * After splitting on "-", field 2 is the day and fields 3 to 5 are hour, minute and second;
     * 00-01-05 gives 65 seconds into the day.
     */
    private String ECGDIAG_date;        // 测量开始时间 yyyy-MM-dd-HH-mm-ss
    private int ECGDATA_mark;
    /**
     * Complaint text made of "/"-separated tags; an empty value makes showChief skip the record.
     */
    private String ECGDATA_cheifother;
    private String ECGDATA_result;
    private int ECGDATA_time;           // 测量时长（秒）
    private int ECGDATA_collect;
    private int ECGDATA_report;
    private int ECGDATA_diagdoc;
    private int ECGDATA_filepost;
    private int ECGDATA_docdownl;
    /**
     * measure_result opens this path as the record file and also reads the XML report from it.
     */
    private String ECGDATA_address;     // 记录文件路径
    private String EcgDataUnicode;

    public String getECGDATA_id() {
        return ECGDATA_id;
    }

    public void setECGDATA_id(String ECGDATA_id) {
        this.ECGDATA_id = ECGDATA_id;
    }

    public String getECGDIAG_date() {
        return ECGDIAG_date;
    }

    public void setECGDIAG_date(String ECGDIAG_date) {
        this.ECGDIAG_date = ECGDIAG_date;
    }

    public int getECGDATA_mark() {
        return ECGDATA_mark;
    }

    public void setECGDATA_mark(int ECGDATA_mark) {
        this.ECGDATA_mark = ECGDATA_mark;
    }

    public String getECGDATA_cheifother() {
        return ECGDATA_cheifother;
    }

    public void setECGDATA_cheifother(String ECGDATA_cheifother) {
        this.ECGDATA_cheifother = ECGDATA_cheifother;
    }

    public String getECGDATA_result() {
        return ECGDATA_result;
    }

    public void setECGDATA_result(String ECGDATA_result) {
        this.ECGDATA_result = ECGDATA_result;
    }

    public int getECGDATA_time() {
        return ECGDATA_time;
    }

    public void setECGDATA_time(int ECGDATA_time) {
        this.ECGDATA_time = ECGDATA_time;
    }

    public int getECGDATA_collect() {
        return ECGDATA_collect;
    }

    public void setECGDATA_collect(int ECGDATA_collect) {
        this.ECGDATA_collect = ECGDATA_collect;
    }

    public int getECGDATA_report() {
        return ECGDATA_report;
    }

    public void setECGDATA_report(int ECGDATA_report) {
        this.ECGDATA_report = ECGDATA_report;
    }

    public int getECGDATA_diagdoc() {
        return ECGDATA_diagdoc;
    }

    public void setECGDATA_diagdoc(int ECGDATA_diagdoc) {
        this.ECGDATA_diagdoc = ECGDATA_diagdoc;
    }

    public int getECGDATA_filepost() {
        return ECGDATA_filepost;
    }

    public void setECGDATA_filepost(int ECGDATA_filepost) {
        this.ECGDATA_filepost = ECGDATA_filepost;
    }

    public int getECGDATA_docdownl() {
        return ECGDATA_docdownl;
    }

    public void setECGDATA_docdownl(int ECGDATA_docdownl) {
        this.ECGDATA_docdownl = ECGDATA_docdownl;
    }

    public String getECGDATA_address() {
        return ECGDATA_address;
    }

    public void setECGDATA_address(String ECGDATA_address) {
        this.ECGDATA_address = ECGDATA_address;
    }

    public String getEcgDataUnicode() {
        return EcgDataUnicode;
    }

    public void setEcgDataUnicode(String ecgDataUnicode) {
        this.EcgDataUnicode = ecgDataUnicode;
    }
}
