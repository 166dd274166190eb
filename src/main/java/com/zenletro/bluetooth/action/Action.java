/*
 * A Runnable with a fixed start delay and a cancel flag. run calls perform only if cancel came
 * first, and the volatile flag makes a cancel from another thread visible.
 */
package com.zenletro.bluetooth.action;

/**
 * 一个可调度的任务，perform在调度的线程上执行
 */
public abstract class Action implements Runnable {

    private final long mDelay;
    private volatile boolean mCanceled;

    /**
     * @param delay 开始执行前的延时(ms)
     */
    public Action(long delay) {
        mDelay = delay;
    }

    public long getDelay() {
        return mDelay;
    }

    @Override
    public void run() {
        if (!mCanceled) {
            perform();
        }
    }

    protected abstract void perform();

    public void cancel() {
        mCanceled = true;
    }
}
