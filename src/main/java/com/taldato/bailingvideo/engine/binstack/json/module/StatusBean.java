/*
 * Stats for one sent or received stream, filled each poll by StatusReportParser.
 */
package com.taldato.bailingvideo.engine.binstack.json.module;

public class StatusBean{
	/**
	 * 收/发端用户id
	 */
	public String id;
    /**
     * 码率
     */
    public long bitRate;
    /**
     * 丢包率
     */
    public long packetLostRate;
    /**
     * Cumulative totals from one poll, package-private so the parser can diff them; totalBitRate
     * is kilobits so far, not a rate.
     */
    long packets,packetsLost,totalBitRate;
    /**
     * 收/发端编码类型
     */
    public String codecName;
    /**
     * 媒体类型
     */
    public String mediaType;
    /**
     * 帧率
     */
    public int frameRate;
    /**
     * 帧宽
     */
    public int frameWidth;
    /**
     * 帧高
     */
    public int frameHeight;
    /**
     * 延迟(毫秒)
     */
    public int rtt;
    /**
     * 是否是发送方
     */
    public boolean isSend;
}
