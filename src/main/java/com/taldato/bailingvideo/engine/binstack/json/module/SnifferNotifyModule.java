/*
 * Probe settings kept entirely as strings, so the count, interval, payload size and port arrive
 * unparsed.
 */
package com.taldato.bailingvideo.engine.binstack.json.module;

public class SnifferNotifyModule {
	/**
	 * 探测类型:ICMP,TCP
	 */
	public String Protocal;
	/**
	 * 探测线程的数量
	 */
	public String Count;
	/**
	 * 探测的间隔
	 */
	public String Interval;
	/**
	 * 探测包大小
	 */
	public String PayloadSize;
	/**
	 * 目的IP/域名
	 */
	public String IP;
	/**
	 * 探测端口(在tcp模式中需要携带参数)
	 */
	public String Port;
}
