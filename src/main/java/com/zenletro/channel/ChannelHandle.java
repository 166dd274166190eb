/*
 * Receives a channel's output: status events with a code and extras, and received bytes with their
 * length.
 */
package com.zenletro.channel;

import android.os.Bundle;

/**
 * 通道的回调：状态事件和收到的数据
 */
public interface ChannelHandle {

    void event(int code, Bundle bundle);

    void onDataChange(byte[] datas, int length);
}
