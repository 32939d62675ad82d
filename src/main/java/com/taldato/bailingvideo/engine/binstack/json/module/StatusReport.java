/*
 * Stats for one poll; StatusReportParser builds one per poll and keeps it as the next poll's
 * baseline, so rates here are differences between two polls. Video sends are keyed by track id,
 * and in observer mode statusAudioSend ends up null.
 */
package com.taldato.bailingvideo.engine.binstack.json.module;

import java.util.HashMap;

public class StatusReport{
    /**
     * 发送的视频信息
     */
    public HashMap<String, StatusBean> statusVideoSends = new HashMap<String, StatusBean>();
    /**
     * 发送的音频信息
     */
    public StatusBean statusAudioSend = new StatusBean();
    /**
     * 接收的视频流信息，key为发送方uid
     */
    public HashMap<String, StatusBean> statusVideoRcvs = new HashMap<String, StatusBean>();
    /**
     * 接收的音频流信息，key为发送方uid
     */
    public HashMap<String, StatusBean> statusAudioRcvs = new HashMap<String, StatusBean>();
    /**
     * 当前发送方累计总码率
     */
    long bitRateTotalSend;
    /**
     * 当前接收方累计总码率
     */
    long bitRateTotalRcv;
    /**
     * 实时发送码率
     */
    public long bitRateSend;
    /**
     * 实时接受码率
     */
    public long bitRateRcv;
    /**
     * 延迟
     */
    public int rtt;
}
