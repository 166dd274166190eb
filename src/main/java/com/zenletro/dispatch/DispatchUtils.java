/*
 * Schedules an Action on the given RxJava Scheduler after the action's own delay in milliseconds.
 */
package com.zenletro.dispatch;

import com.zenletro.bluetooth.action.Action;

import java.util.concurrent.TimeUnit;

import io.reactivex.Scheduler;

/**
 * 把Action交给RxJava的调度器执行
 */
public class DispatchUtils {

    public static void performAsnycAction(Action action, Scheduler scheduler) {
        scheduler.scheduleDirect(action, action.getDelay(), TimeUnit.MILLISECONDS);
    }
}
