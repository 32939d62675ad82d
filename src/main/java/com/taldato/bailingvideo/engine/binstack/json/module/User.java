/*
 * Plain user record: an id string plus numeric type and talk mode.
 */
package com.taldato.bailingvideo.engine.binstack.json.module;

public class User {
	/**
	 * 用户ID
	 */
	public String userId;
	/**
	 * 用户类型
	 */
	public long type;
	/**
	 * 用户发言方式
	 */
	public long talktype;
}
