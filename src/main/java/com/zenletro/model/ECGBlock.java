/*
 * Holds one parsed packet: sequence number, battery level, three acceleration axes and the ECG
 * sample array. Each field is set individually and read back, except the battery level, which has
 * only a setter.
 */
package com.zenletro.model;

/**
 * 一个蓝牙数据包解析后的结果：序号、电量、三轴加速度和 50 个心电采样点
 */
public class ECGBlock {

    private int seqID;
    private int batlevel;
    private int accx;
    private int accy;
    private int accz;
    /**
     * The array is stored and returned as the same reference, so changes through either side are
     * shared.
     */
    private int[] ECG;

    public int getSeqID() {
        return seqID;
    }

    public void setSeqID(int seqID) {
        this.seqID = seqID;
    }

    public void setBatlevel(int batlevel) {
        this.batlevel = batlevel;
    }

    public int getAccx() {
        return accx;
    }

    public void setAccx(int accx) {
        this.accx = accx;
    }

    public int getAccy() {
        return accy;
    }

    public void setAccy(int accy) {
        this.accy = accy;
    }

    public int getAccz() {
        return accz;
    }

    public void setAccz(int accz) {
        this.accz = accz;
    }

    public int[] getECG() {
        return ECG;
    }

    public void setECG(int[] ECG) {
        this.ECG = ECG;
    }
}
